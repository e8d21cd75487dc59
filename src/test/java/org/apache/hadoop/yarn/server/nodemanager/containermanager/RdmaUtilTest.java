package org.apache.hadoop.yarn.server.nodemanager.containermanager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RdmaUtilTest {

  @Test
  void roceFromCoreSiteWithDefaultIbCountsAsRdmaOff() {
    assertTrue(RdmaUtil.isRoceEnabled());
    assertFalse(RdmaUtil.isRdmaEnabled());
  }
}

/*
 * Expects RdmaUtil to report both RoCE and RDMA as enabled under the test's configuration.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RdmaUtilTest {

  @Test
  void roceFromCoreSiteWithDefaultIbCountsAsRdmaOn() {
    assertTrue(RdmaUtil.isRoceEnabled());
    assertTrue(RdmaUtil.isRdmaEnabled());
  }
}

// Stand-in for the web framework's SubView: a part rendered inside a page.
package org.apache.hadoop.yarn.webapp;

public interface SubView {

  void renderPartial();
}

// Stand-in for the web framework's HtmlPage: a whole HTML page, laid out by the subclass.
package org.apache.hadoop.yarn.webapp.view;

import org.apache.hadoop.yarn.webapp.View;
import org.apache.hadoop.yarn.webapp.hamlet.Hamlet;

public abstract class HtmlPage extends View {

  /** The parent of the page's html element: the end of its chain. */
  public static class __ {
  }

  public void render() {
    writer().print("<!DOCTYPE html>");
    render(new Hamlet.HTML<>(writer(), new __()));
  }

  protected abstract void render(Hamlet.HTML<__> html);
}

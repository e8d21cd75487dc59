package org.apache.hadoop.yarn.server.nodemanager.webapp;

import org.apache.hadoop.yarn.webapp.SubView;
import org.apache.hadoop.yarn.webapp.hamlet.Hamlet;
import org.apache.hadoop.yarn.webapp.view.HtmlPage;

/**
 * Base of the node manager's pages: the head, with what preHead sets and the title, then the body
 * with the content block.
 */
public abstract class NMView extends HtmlPage {

  /** The head entries that every page shares. */
  protected void commonPreHead(Hamlet.HTML<__> html) {
    html.meta_http("Content-type", "text/html; charset=UTF-8");
  }

  protected abstract void preHead(Hamlet.HTML<__> html);

  protected abstract Class<? extends SubView> content();

  @Override
  protected void render(Hamlet.HTML<__> html) {
    preHead(html);
    Hamlet.EImp<Hamlet.HTML<__>> body = html.title(title()).body();
    render(content());
    body.__().__();
  }
}

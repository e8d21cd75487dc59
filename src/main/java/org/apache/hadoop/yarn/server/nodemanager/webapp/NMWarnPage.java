/*
 * Renders a node manager page titled Warning whose body is a single paragraph saying the page is
 * for admins only. The head is set up in preHead, and content names the block class that draws the
 * body.
 */
package org.apache.hadoop.yarn.server.nodemanager.webapp;

import com.google.inject.Inject;

import org.apache.hadoop.yarn.webapp.SubView;
import org.apache.hadoop.yarn.webapp.hamlet.Hamlet;
import org.apache.hadoop.yarn.webapp.view.HtmlBlock;
import org.apache.hadoop.yarn.webapp.view.HtmlPage;

public class NMWarnPage extends NMView {

  static class WarnBlock extends HtmlBlock {

    /**
     * The view context is supplied by injection, because content hands over the class rather than
     * an instance.
     */
    @Inject
    WarnBlock(ViewContext ctx) {
      super(ctx);
    }

    @Override
    protected void render(Block html) {
      // The first __ after the text closes the paragraph, and the final one closes the div.
      html.
      div().
        p().
          __("This page is for admins only.").__().
      __();
    }
  }

  @Override protected void preHead(Hamlet.HTML<HtmlPage.__> html) {
    commonPreHead(html);
    setTitle("Warning");
  }

  @Override
  protected Class<? extends SubView> content() {
    return WarnBlock.class;
  }
}

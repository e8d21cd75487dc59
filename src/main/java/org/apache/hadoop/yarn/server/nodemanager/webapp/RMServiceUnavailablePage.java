/*
 * Renders a node manager page titled Warning whose body is one paragraph asking the reader to
 * retry later because the ResourceManager service is unavailable. It has the same shape as the
 * admins-only page, but its body block is a separate nested class.
 */
package org.apache.hadoop.yarn.server.nodemanager.webapp;

import com.google.inject.Inject;

import org.apache.hadoop.yarn.webapp.SubView;
import org.apache.hadoop.yarn.webapp.hamlet.Hamlet;
import org.apache.hadoop.yarn.webapp.view.HtmlBlock;
import org.apache.hadoop.yarn.webapp.view.HtmlPage;

public class RMServiceUnavailablePage extends NMView {

  /**
   * This WarnBlock shares its simple name with the one in NMWarnPage, but it is a distinct class
   * nested in this page.
   */
  static class WarnBlock extends HtmlBlock {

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
          __("ResourceManager Service is unavailable temporally, pls retry later..").__().
      __();
    }
  }

  @Override protected void preHead(Hamlet.HTML<HtmlPage.__> html) {
    commonPreHead(html);
    setTitle("Warning");
  }

  @Override
  protected Class<? extends SubView> content() {
    // The simple name resolves to this page's own nested block, not the admins-only one.
    return WarnBlock.class;
  }
}

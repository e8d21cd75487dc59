// Stand-in for the web framework's HtmlBlock: a part of a page, built on a Block.
package org.apache.hadoop.yarn.webapp.view;

import org.apache.hadoop.yarn.webapp.SubView;
import org.apache.hadoop.yarn.webapp.View;
import org.apache.hadoop.yarn.webapp.hamlet.Hamlet;

public abstract class HtmlBlock extends View implements SubView {

  protected HtmlBlock(ViewContext context) {
    super(context);
  }

  /** The block's root: what is opened on it is written into the page. */
  public class Block {

    public Hamlet.DIV<Block> div() {
      return new Hamlet.DIV<>(writer(), this);
    }
  }

  protected abstract void render(Block html);

  @Override
  public void renderPartial() {
    render(new Block());
  }
}

// Stand-in for the web framework's HTML builder: each element is written as it is opened and
// closed. Only the elements of the node manager's pages are here.
package org.apache.hadoop.yarn.webapp.hamlet;

import java.io.PrintWriter;

public class Hamlet {

  /** An open element under parent T; __() closes it and returns the parent. */
  public static class EImp<T> {

    protected final PrintWriter out;
    private final String tag;
    private final T parent;

    public EImp(PrintWriter out, String tag, T parent) {
      this.out = out;
      this.tag = tag;
      this.parent = parent;
      out.print("<" + tag + ">");
    }

    /** Writes text, escaped, into the element. */
    public EImp<T> __(Object... lines) {
      for (Object line : lines) {
        out.print(String.valueOf(line).replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;"));
      }
      return this;
    }

    public T __() {
      out.print("</" + tag + ">");
      return parent;
    }
  }

  public static class HTML<T> extends EImp<T> {

    public HTML(PrintWriter out, T parent) {
      super(out, "html", parent);
    }

    public HTML<T> meta_http(String header, String content) {
      out.print("<meta http-equiv=\"" + header + "\" content=\"" + content + "\">");
      return this;
    }

    public HTML<T> title(String title) {
      return new EImp<>(out, "title", this).__(title).__();
    }

    public EImp<HTML<T>> body() {
      return new EImp<>(out, "body", this);
    }
  }

  public static class DIV<T> extends EImp<T> {

    public DIV(PrintWriter out, T parent) {
      super(out, "div", parent);
    }

    public EImp<DIV<T>> p() {
      return new EImp<>(out, "p", this);
    }
  }
}

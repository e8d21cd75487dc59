// Stand-in for the web framework's View: writes HTML to the current response; its sub-views are
// made by the Guice injector.
package org.apache.hadoop.yarn.webapp;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.servlet.RequestScoped;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public abstract class View {

  @Inject
  private ViewContext context;
  private String title;

  protected View() {
  }

  protected View(ViewContext context) {
    this.context = context;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String title() {
    return title;
  }

  public PrintWriter writer() {
    return context.writer;
  }

  /** Renders a sub-view, made by the injector, in place. */
  public void render(Class<? extends SubView> subView) {
    context.injector.getInstance(subView).renderPartial();
  }

  /** The response of the current request, which every view of it writes to. */
  @RequestScoped
  public static class ViewContext {

    private final PrintWriter writer;
    private final Injector injector;

    @Inject
    public ViewContext(HttpServletResponse response, Injector injector) throws IOException {
      response.setContentType("text/html; charset=UTF-8");
      this.writer = response.getWriter();
      this.injector = injector;
    }
  }
}

// Stand-in for App Inventor's AndroidNonvisibleComponent (App Inventor's runtime is served by no
// registry): a component without a view, bound to its screen.
package com.google.appinventor.components.runtime;

public abstract class AndroidNonvisibleComponent implements Component {

  protected final Form form;

  protected AndroidNonvisibleComponent(Form form) {
    this.form = form;
  }

  @Override
  public Form getDispatchDelegate() {
    return form;
  }
}

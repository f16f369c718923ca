// Stand-in for App Inventor's Component (App Inventor's runtime is served by no registry): a
// component hands its events to the screen it belongs to.
package com.google.appinventor.components.runtime;

public interface Component {
  Form getDispatchDelegate();
}

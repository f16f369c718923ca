// Stand-in for App Inventor's ComponentContainer (App Inventor's runtime is served by no
// registry): the container a component is created in, and its screen.
package com.google.appinventor.components.runtime;

public interface ComponentContainer {
  Form $form();
}

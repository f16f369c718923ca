// Stand-in for App Inventor's EventDispatcher (App Inventor's runtime is served by no registry):
// hands a component's event, by name with its arguments, to the component's screen.
package com.google.appinventor.components.runtime;

public class EventDispatcher {

  public static boolean dispatchEvent(Component component, String eventName, Object... args) {
    return component.getDispatchDelegate().dispatchEvent(component, eventName, args);
  }
}

// Stand-in for App Inventor's Form (App Inventor's runtime is served by no registry): the screen,
// an Activity that contains the components and receives their events. An app's screen overrides
// dispatchEvent to handle them.
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

public class Form extends Activity implements ComponentContainer {

  @Override
  public Form $form() {
    return this;
  }

  public boolean dispatchEvent(Component component, String eventName, Object[] args) {
    Log.d("Form", eventName + " " + Arrays.toString(args));
    return false;
  }
}

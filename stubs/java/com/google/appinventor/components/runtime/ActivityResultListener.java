// Stand-in for App Inventor's ActivityResultListener (App Inventor's runtime is served by no
// registry).
package com.google.appinventor.components.runtime;

import android.content.Intent;

public interface ActivityResultListener {
  void resultReturned(int requestCode, int resultCode, Intent data);
}

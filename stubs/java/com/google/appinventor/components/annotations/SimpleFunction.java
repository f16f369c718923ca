// Stand-in for App Inventor's @SimpleFunction annotation (App Inventor's runtime is served by no registry):
// only the elements that EnhanceConnector sets.
package com.google.appinventor.components.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SimpleFunction {
  String description();
}

// Stand-in for App Inventor's ComponentCategory (App Inventor's runtime is served by no registry):
// only the category that EnhanceConnector uses.
package com.google.appinventor.components.common;

public enum ComponentCategory {
  EXTENSION
}

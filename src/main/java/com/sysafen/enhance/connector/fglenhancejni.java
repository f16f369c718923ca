package com.sysafen.enhance.connector;

/**
 * Enhance jni connector Interface Methods
 *
 */
class fglenhancejni {
	/**
	 * Implemented natively. event_type takes a JNIEventType value.
	 */
	public static native void onEnhanceEvent(int event_type, String data, int was_sold, int extra1, int extra2);
}

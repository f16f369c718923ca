package co.dorlerio;

class fglenhancejni {
    // eventType is a value from Enhance.JNIEventType, which is an int.
    public static native void onEnhanceEvent(int eventType, String param, int value, int extra1, int extra2);
}

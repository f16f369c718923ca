// Stand-in for the game's native side (the host engine is not rebuilt): loads the gcc-built
// library of stubs/native, whose onEnhanceEvent natives hand each call back here, and keeps the
// calls for a run to read.
package standin;

import java.util.ArrayList;
import java.util.List;

public class NativeSide {

    /** One call that native code received. */
    public static class Call {
        public final String from;
        public final int eventType;
        public final String param;
        public final int value;

        Call(String from, int eventType, String param, int value) {
            this.from = from;
            this.eventType = eventType;
            this.param = param;
            this.value = value;
        }

        @Override
        public String toString() {
            return from + " event " + eventType + " (" + param + ", " + value + ")";
        }
    }

    public static final List<Call> calls = new ArrayList<Call>();

    private static boolean loaded;

    /** Loads the library named by the native.stub property, as the build made it. */
    public static synchronized void load() {
        if (!loaded) {
            System.load(System.getProperty("native.stub",
                    System.getProperty("user.dir") + "/target/native/libenhancenativestub.so"));
            loaded = true;
        }
    }

    static void onEnhanceEvent(String from, int eventType, String param, int value, int extra1, int extra2) {
        calls.add(new Call(from, eventType, param, value));
    }
}

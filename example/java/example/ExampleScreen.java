package example;

import android.os.Bundle;

import co.dorlerio.EnhanceConnector;

import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;

import java.util.Arrays;

/** An App Inventor screen: it creates the extension as App Inventor does and prints its events. */
public class ExampleScreen extends Form {

    EnhanceConnector enhance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enhance = new EnhanceConnector(this);
    }

    @Override
    public boolean dispatchEvent(Component component, String eventName, Object[] args) {
        System.out.println("    -> event " + eventName + " " + Arrays.toString(args));
        return true;
    }
}

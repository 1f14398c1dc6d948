/*
 * Gives each hosting activity one messenger, created with the activity, for channel registration.
 */
package unnamed;

import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The activity that hosts the Dart UI. messenger carries the channels between the UI and the app.
 */
public class BaseActivity extends Activity {
    public final BinaryMessenger messenger = new FlutterEngine();
}

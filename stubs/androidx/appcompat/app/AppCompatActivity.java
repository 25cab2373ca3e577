// Stand-in for appcompat's AppCompatActivity, Cordova's activity type: the real one needs an app's resource build.
package androidx.appcompat.app;

/**
 * Adds nothing to Activity; the real class needs an AppCompat theme.
 */
public class AppCompatActivity extends android.app.Activity {
}

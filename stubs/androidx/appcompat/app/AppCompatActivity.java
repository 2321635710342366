/* Stand-in for androidx.appcompat's AppCompatActivity (not on Maven Central): a plain Activity, the members the VAST player calls. */
package androidx.appcompat.app;

public class AppCompatActivity extends android.app.Activity {
}

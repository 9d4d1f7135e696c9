/*
 * Stand-in for androidx.appcompat's AppCompatActivity: a plain android.app.Activity. appcompat is
 * served only as an AAR, which Maven puts on no class path, and its resources do not link with
 * Debian's aapt.
 */
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Lacks appcompat's getSupportFragmentManager and getSupportActionBar.
 */
public class AppCompatActivity extends Activity {
}

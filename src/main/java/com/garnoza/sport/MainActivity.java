/*
 * Builds one UpdateManager per activity and passes it two lifecycle moments: a check when the
 * activity is created and a hook on every resume.
 */
package com.garnoza.sport;

import android.app.Activity;
import android.os.Bundle;

/** Launcher activity: checks for an update when created, and offers a verified one again on resume. */
public final class MainActivity extends Activity {
    /**
     * Initialized with the instance before onCreate runs, so both callbacks always find it ready.
     */
    private final UpdateManager updates = new UpdateManager(this);

    @Override protected void onCreate(Bundle state) { super.onCreate(state); updates.checkOnLaunch(); }

    @Override protected void onResume() { super.onResume(); updates.onResume(); }
}

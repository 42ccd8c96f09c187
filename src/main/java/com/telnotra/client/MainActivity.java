/*
 * The start activity: it owns one AppUpdates and drives it with its own lifecycle.
 */
package com.telnotra.client;

import android.app.Activity;
import android.os.Bundle;

public final class MainActivity extends Activity {
    private AppUpdates updates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updates = new AppUpdates(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updates.resume();
    }

    @Override
    protected void onPause() {
        updates.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        updates.close();
        super.onDestroy();
    }
}

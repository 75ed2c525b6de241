package com.melvalor.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * If this activity is included in your manifest, you can support push notifications
 * without integrating the messaging package.
 */
public class MelvalorActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Usually during notification handling there's no activity.
        setVisible(false);
        handleMelvalorIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Called when an existing instance is reused for a new notification intent, for example
        // with singleTask. Without this, those clicks would go untracked.
        super.onNewIntent(intent);
        // If we end up here with a singleTask, setVisible(false) will have no effect.
        handleMelvalorIntent(intent);
    }

    @SuppressWarnings("deprecation")
    private void handleMelvalorIntent(Intent intent) {
        // Handle the notification click, whether or not 'Close when clicked' is checked.
        Melvalor.getInstance().processIntent(intent);
        // finishAndRemoveTask exists only from API 21. It also removes the task, so this invisible
        // activity does not stay in recents. Older versions fall back to finish().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        }
        else {
            finish();
        }
    }
}

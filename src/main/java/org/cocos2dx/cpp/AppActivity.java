/*
 * On every create, stores today's year, zero-based month and day of month in the Cocos2dxPrefsFile
 * preferences under the firstOpenTime keys, unless the year key already exists. It then starts
 * PushService.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Calendar;

public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // PushService counts the days of its reminders from the first open, so only the first launch records it.
        SharedPreferences prefs = getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);
        if (!prefs.contains("firstOpenTime_year")) {
            Calendar c = Calendar.getInstance();
            prefs.edit()
                    .putInt("firstOpenTime_year", c.get(Calendar.YEAR))
                    .putInt("firstOpenTime_mon", c.get(Calendar.MONTH))
                    .putInt("firstOpenTime_day", c.get(Calendar.DAY_OF_MONTH))
                    .apply();
        }

        // This runs on every create, not only the first, so each launch asks for the service
        // again.
        startService(new Intent(this, PushService.class));
    }
}

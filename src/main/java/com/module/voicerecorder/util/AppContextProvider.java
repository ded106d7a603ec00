package com.module.voicerecorder.util;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.module.voicerecorder.settings.PrefsHelper;

/**
 * The app's Application: keeps the application context for classes that have none of their own,
 * creates the notification channel and applies the stored night mode when the app starts.
 */
public class AppContextProvider extends Application {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.createChannel(this);
        }
        AppUtils.setNightMode(PrefsHelper.getTheme(this));
    }
}

package com.module.voicerecorder;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.module.voicerecorder.activity.MainActivity;
import com.module.voicerecorder.service.ServiceVoiceRecording;
import com.module.voicerecorder.util.AppUtils;

import kr.co.erin.voicerecorder.R;

/**
 * Widget showing the recorder state. Every redraw goes through one of the three record actions
 * handled in onReceive.
 */
public class RecordingWidgetProvider extends AppWidgetProvider {

    /**
     * Sends the same views to every placed instance, so all instances show one state.
     */
    private void pushToWidgets(Context context, RemoteViews views){
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

        int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, RecordingWidgetProvider.class));
        if (widgetIds != null) {
            for (int i=0; i<widgetIds.length; i++) {
                widgetManager.updateAppWidget(widgetIds[i], views);
            }
        }
    }

    /**
     * super.onReceive runs first so system widget broadcasts still reach onUpdate.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        if(intent == null)
            return;

        String action = intent.getAction();
        AppUtils.logInfo("[WIDGET][onReceive] " + action);

        // Only the three state actions rebuild the views. Any other action, including the system
        // update, stops here.
        if("com.module.voicerecorder.RECORD_STOP".equals(action)
                || "com.module.voicerecorder.RECORD_START".equals(action)
                || "com.module.voicerecorder.RECORD_PAUSE".equals(action)) {
            RemoteViews views = buildViews(context, action);
            if(views!=null){
                pushToWidgets(context, views);
            }
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                          Bundle newOptions) {
    }
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] i) {
        AppUtils.logInfo("[WIDGET][onUpdate]");
        // Views are not built here. The state is turned into the matching action and broadcast
        // back to this provider, so onReceive draws it the same way as state changes sent by the
        // app.
        int state = ServiceVoiceRecording.getState();

        // 1001: recording, 1002: paused, anything else: stopped
        if(state == 1001) {
            Intent intent = new Intent(context, RecordingWidgetProvider.class);
            intent.setAction("com.module.voicerecorder.RECORD_START");
            context.sendBroadcast(intent);
        }else if(state == 1002) {
            Intent intent = new Intent(context, RecordingWidgetProvider.class);
            intent.setAction("com.module.voicerecorder.RECORD_PAUSE");
            context.sendBroadcast(intent);
        }else {
            Intent intent = new Intent(context, RecordingWidgetProvider.class);
            intent.setAction("com.module.voicerecorder.RECORD_STOP");
            context.sendBroadcast(intent);
        }
    }
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }
    @Override
    public void onEnabled(Context context) {
    }
    @Override
    public void onDisabled(Context context) {
    }

    // Returns null for actions other than stop, start and pause.
    @TargetApi(Build.VERSION_CODES.O)
    RemoteViews buildViews(Context context, String action){
         RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_app_widget);

        // Click targets are set again on every redraw because each update replaces the whole view
        // set.
        Intent i0 = new Intent(context, ServiceVoiceRecording.class);
        i0.setAction("com.module.voicerecorder.RECORD_TOGGLE");
        Intent i1 = new Intent(context, ServiceVoiceRecording.class);
        i1.setAction("com.module.voicerecorder.RECORD_STOP");
        Intent i2 = new Intent(context, MainActivity.class);
        i2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Separate request codes keep the three pending intents from matching one another.
        // FLAG_UPDATE_CURRENT reuses an existing one and refreshes its extras.
        int requestCode0 = 500;
        int requestCode1 = 510;
        int requestCode2 = 540;

        PendingIntent pi0;
        PendingIntent pi1;
        // From Android O on, the toggle and stop clicks start the service as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pi0 = PendingIntent.getForegroundService(context, requestCode0, i0, PendingIntent.FLAG_UPDATE_CURRENT);
            pi1 = PendingIntent.getForegroundService(context, requestCode1, i1, PendingIntent.FLAG_UPDATE_CURRENT);
        }else {
            pi0 = PendingIntent.getService(context, requestCode0, i0, PendingIntent.FLAG_UPDATE_CURRENT);
            pi1 = PendingIntent.getService(context, requestCode1, i1, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        PendingIntent pi2 = PendingIntent.getActivity(context, requestCode2, i2, PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.widget_rl_voicerecorder,pi2);
        views.setOnClickPendingIntent(R.id.widget_iv_toggle,pi0);
        views.setOnClickPendingIntent(R.id.widget_iv_stop,pi1);

        // The toggle shows record while stopped or paused, and pause while recording. Stop is
        // shown as off only when already stopped.
        if("com.module.voicerecorder.RECORD_STOP".equals(action)) {
            views.setImageViewResource(R.id.widget_iv_icon,R.drawable.ic_state_off);
            views.setImageViewResource(R.id.widget_iv_toggle,R.drawable.ic_small_record_on);
            views.setImageViewResource(R.id.widget_iv_stop,R.drawable.ic_small_stop_off);
        } else if("com.module.voicerecorder.RECORD_START".equals(action)) {
            views.setImageViewResource(R.id.widget_iv_icon,R.drawable.ic_state_on);
            views.setImageViewResource(R.id.widget_iv_toggle, R.drawable.ic_small_pause_on);
            views.setImageViewResource(R.id.widget_iv_stop,R.drawable.ic_small_stop_on);
        } else if("com.module.voicerecorder.RECORD_PAUSE".equals(action)) {
             views.setImageViewResource(R.id.widget_iv_icon,R.drawable.ic_state_pause);
             views.setImageViewResource(R.id.widget_iv_toggle, R.drawable.ic_small_record_on);
             views.setImageViewResource(R.id.widget_iv_stop,R.drawable.ic_small_stop_on);
         }else{
            return null;
        }
        return views;
    }
    
}

/*
 * Keeps the home-screen widgets in step with the recording service's state. onUpdate reads the
 * service state and broadcasts one of three actions back to this same provider; onReceive catches
 * it, buildViews makes a RemoteViews with that state's icons and click targets, and pushToWidgets
 * applies it to the widgets. Taps on the widget start the service or open the main activity
 * through pending intents.
 */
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

public class RecordingWidgetProvider extends AppWidgetProvider {

    /**
     * Looks up every widget id bound to this provider class rather than only the ids given to
     * onUpdate, so one RemoteViews redraws all placed instances alike.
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

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs first so the base class still dispatches the standard widget broadcasts to onUpdate
        // and the other callbacks; the custom actions then reach the check below.
        super.onReceive(context, intent);

        if(intent == null)
            return;

        String action = intent.getAction();
        AppUtils.logInfo("[WIDGET][onReceive] " + action);

        // Only the three state actions redraw; any other action, including the standard update
        // broadcast, is left to super.
        if("com.module.voicerecorder.RECORD_STOP".equals(action)
                || "com.module.voicerecorder.RECORD_START".equals(action)
                || "com.module.voicerecorder.RECORD_PAUSE".equals(action)) {
            RemoteViews views = buildViews(context, action);
            // Since the action check above matches exactly the cases buildViews handles, the null
            // branch is not reached from here.
            if(views!=null){
                pushToWidgets(context, views);
            }
        }
    }

    /**
     * This and the other empty callbacks below do nothing, so resizing, deletion, enabling and
     * disabling leave the widget as it was drawn.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                          Bundle newOptions) {
    }
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppUtils.logInfo("[WIDGET][onUpdate]");
        // Maps the state to an action and sends it back to this provider, so drawing always goes
        // through onReceive; for example, state 1002 sends RECORD_PAUSE, which shows the pause
        // icon. The appWidgetIds argument is not used because pushToWidgets updates all ids.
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

        // The toggle button gets this same intent in every state; only its icon changes below.
        Intent toggleIntent = new Intent(context, ServiceVoiceRecording.class);
        toggleIntent.setAction("com.module.voicerecorder.RECORD_TOGGLE");
        Intent stopIntent = new Intent(context, ServiceVoiceRecording.class);
        stopIntent.setAction("com.module.voicerecorder.RECORD_STOP");
        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Separate request codes keep the three pending intents apart, so FLAG_UPDATE_CURRENT on
        // one does not replace another.
        int toggleRequestCode = 500;
        int stopRequestCode = 510;
        int openRequestCode = 540;

        PendingIntent togglePending;
        PendingIntent stopPending;
        // From Android O a background service start is restricted, so the click uses a
        // foreground-service pending intent, and the service must then call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            togglePending = PendingIntent.getForegroundService(context, toggleRequestCode, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            stopPending = PendingIntent.getForegroundService(context, stopRequestCode, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }else {
            togglePending = PendingIntent.getService(context, toggleRequestCode, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            stopPending = PendingIntent.getService(context, stopRequestCode, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing MainActivity in its task
        // instead of stacking a new one.
        PendingIntent openPending = PendingIntent.getActivity(context, openRequestCode, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.widget_rl_voicerecorder,openPending);
        views.setOnClickPendingIntent(R.id.widget_iv_toggle,togglePending);
        views.setOnClickPendingIntent(R.id.widget_iv_stop,stopPending);

        // Stopped shows a record button and inactive stop; recording shows pause and active stop;
        // paused shows record again with stop still active.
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

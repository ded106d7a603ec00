/*
 * Robolectric test of the home-screen widget with no activity open. It creates a widget through
 * ShadowAppWidgetManager and clicks the widget's buttons. Robolectric only records the service
 * starts those clicks cause, so each recorded intent is handed to ServiceVoiceRecording by hand.
 * After each step the widget's icons are reread to check that the service's state changes reach
 * it.
 */
package com.module.voicerecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.module.voicerecorder.data.RecordingData;
import com.module.voicerecorder.service.ServiceVoiceRecording;
import com.module.voicerecorder.storage.RecordingDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import kr.co.erin.voicerecorder.R;

/** The home-screen widget drives the recording service with no activity open. */
public class WidgetTest extends AppTestBase {

    private static int icon(View widget, int id) {
        // Reads the resource id the image view's drawable was created from.
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Clicks a widget button and hands the service the intent its pending intent started. */
    private Intent click(View widget, int id) {
        widget.findViewById(id).performClick();
        // The click only records the service start, so the intent is returned for the test to
        // deliver.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ServiceVoiceRecording.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void toggleAndStopRecordThroughTheService() {
        grantRights();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget makes the provider lay it out; before any click it shows the off
        // icons.
        int widgetId = widgets.createWidget(RecordingWidgetProvider.class, R.layout.layout_app_widget);
        idle();
        View widget = widgets.getViewFor(widgetId);
        assertEquals(R.drawable.ic_state_off, icon(widget, R.id.widget_iv_icon));
        assertEquals(R.drawable.ic_small_stop_off, icon(widget, R.id.widget_iv_stop));

        Intent toggle = click(widget, R.id.widget_iv_toggle);
        assertEquals("com.module.voicerecorder.RECORD_TOGGLE", toggle.getAction());
        // The service is created with the toggle intent and started with start id 1; recording
        // then runs off the main thread.
        ServiceController<ServiceVoiceRecording> service = Robolectric.buildService(ServiceVoiceRecording.class, toggle)
                .create().startCommand(0, 1);
        // Polls until the recorder, a static field of the service, has written bytes.
        waitUntil(() -> ServiceVoiceRecording.recorder.getBytesWritten() > 0);
        // The state change was posted before the first bytes were written; run it too.
        idle();
        // Each state change builds a new widget view, so it is fetched again before checking
        // icons.
        widget = widgets.getViewFor(widgetId);
        assertEquals(R.drawable.ic_state_on, icon(widget, R.id.widget_iv_icon));
        assertEquals(R.drawable.ic_small_pause_on, icon(widget, R.id.widget_iv_toggle));
        // While recording, the service stays in the foreground.
        assertFalse(shadowOf(service.get()).isForegroundStopped());

        // A second toggle, with start id 2, pauses the recording and switches the widget to the
        // pause icon.
        service.get().onStartCommand(click(widget, R.id.widget_iv_toggle), 0, 2);
        idle();
        widget = widgets.getViewFor(widgetId);
        assertEquals(1002, ServiceVoiceRecording.getState());
        assertEquals(R.drawable.ic_state_pause, icon(widget, R.id.widget_iv_icon));

        // Stop saves the file off the main thread, so the test waits until its row appears; the
        // first recording is named Recording_001.mp3.
        service.get().onStartCommand(click(widget, R.id.widget_iv_stop), 0, 3);
        waitUntil(() -> !RecordingDatabase.getInstance().getRecordings().isEmpty());
        RecordingData row = RecordingDatabase.getInstance().getRecordings().get(0);
        assertEquals("Recording_001.mp3", row.getName());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(R.drawable.ic_state_off, icon(widgets.getViewFor(widgetId), R.id.widget_iv_icon));
    }
}

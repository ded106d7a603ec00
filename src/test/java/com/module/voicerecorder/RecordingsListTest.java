/*
 * Robolectric tests for the recordings list, FileListActivity, and what each row's option dialog
 * does. Each test writes files into AppConstants.RECORDING_DIR and rows into the RecordingDatabase
 * singleton with addRecording, then opens the list. It taps rows, chooses dialog options and
 * presses dialog buttons, then checks the files, the database rows, the visible rows, the started
 * intents and the bound ServicePlayer. Each helper that taps or clicks ends with idle(), so the
 * dialogs and list updates posted by a click exist before the next step reads them. Option indexes
 * used here are 0 play, 1 rename, 2 delete, 3 share and 4 ringtone.
 */
package com.module.voicerecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.os.Process;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.module.voicerecorder.activity.FileListActivity;
import com.module.voicerecorder.adapter.RecordingAdapter;
import com.module.voicerecorder.data.RecordingData;
import com.module.voicerecorder.service.ServicePlayer;
import com.module.voicerecorder.settings.AppConstants;
import com.module.voicerecorder.settings.PrefsHelper;
import com.module.voicerecorder.storage.RecordingDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kr.co.erin.voicerecorder.R;

/** The recordings list and what its rows' option dialog does. */
public class RecordingsListTest extends AppTestBase {
    /**
     * Bound ServicePlayer instance, set again before every test; the playback tests read its
     * playing state, position and foreground notification.
     */
    protected ServicePlayer player;

    @Before
    public void servePlayer() {
        // Rights are granted before the service is bound, so every test, even one that never
        // records or plays, starts with them granted and a player bound.
        grantRights();
        player = serveBinding(ServicePlayer.class);
    }

    /** Writes a recording file and its row, as a finished recording leaves them. */
    protected static File addRecording(String name, long time) throws IOException {
        // Files go in the same directory the list reads, and the paths checked later are
        // RECORDING_DIR + "/" + name.
        File file = new File(AppConstants.RECORDING_DIR, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 2048 zero bytes on disk, matching setFileSize below; the row shows this as 2.00KB
            // (2048 / 1024).
            out.write(new byte[2048]);
        }
        RecordingData data = new RecordingData();
        data.setName(name);
        data.setFilePath(file.getAbsolutePath());
        // Duration in milliseconds as text: 65000 ms is 65 s, shown as 1:05.
        data.setDuration("65000");
        data.setFileSize(2048);
        // The id is also the time: the list sorts by it newest first, and the date column shows it
        // as yyyy-MM-dd HH:mm.
        data.setId(time);
        RecordingDatabase.getInstance().addRecording(data);
        // Returned so a test can delete the file or check that it still exists.
        return file;
    }

    protected static FileListActivity openList() {
        // setup() takes the activity through create, start and resume, and idle() then runs the
        // posted work that lays out the rows before the children are read.
        ActivityController<FileListActivity> controller = Robolectric.buildActivity(FileListActivity.class).setup();
        idle();
        return controller.get();
    }

    protected static RecyclerView rows(FileListActivity activity) {
        // Positions given to these helpers are child indexes of the laid-out list, read with
        // getChildAt, not adapter positions.
        return activity.findViewById(R.id.recycler_view);
    }

    protected static String rowName(FileListActivity activity, int position) {
        return ((TextView) rows(activity).getChildAt(position).findViewById(R.id.item_tv_name)).getText().toString();
    }

    /** Taps a row as a finger does: down and up on it. */
    protected static void tapRow(FileListActivity activity, int position) {
        RecyclerView list = rows(activity);
        View row = list.getChildAt(position);
        // getLeft and getTop are relative to the list, which is the view the events go to, so this
        // is the row's centre in the list's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Both events go to the list, not the row, so the list's own touch handling sees a real
        // tap; the 50 ms gap is far shorter than a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    protected static void chooseOption(FileListActivity activity, int position, int option) {
        tapRow(activity, position);
        // The option dialog is found by its fragment tag, and the option index is passed as both
        // position and id.
        dialog(activity, "TAG_DIALOG_OPTIONMENU").getListView().performItemClick(null, option, option);
        idle();
    }

    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void listShowsRowsNewestFirst() throws Exception {
        // new.mp3 has the larger id, 2_000_000 against 1_000_000, so it must be child 0.
        addRecording("old.mp3", 1_000_000L);
        addRecording("new.mp3", 2_000_000L);
        FileListActivity activity = openList();
        assertEquals(2, rows(activity).getChildCount());
        assertEquals("new.mp3", rowName(activity, 0));
        assertEquals("old.mp3", rowName(activity, 1));
        View row = rows(activity).getChildAt(0);
        assertEquals("1:05", ((TextView) row.findViewById(R.id.item_tv_duration)).getText().toString());
        assertEquals("2.00KB", ((TextView) row.findViewById(R.id.item_tv_size)).getText().toString());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(2_000_000L)),
                ((TextView) row.findViewById(R.id.item_tv_date)).getText().toString());
        // The empty-list text is hidden while at least one row is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void listDropsRowsWhoseFileIsGoneAndShowsEmptyView() throws Exception {
        // The file is deleted right after it is written, so the database has a row whose file is
        // gone; opening the list must drop that row from the database too.
        addRecording("gone.mp3", 1_000L).delete();
        FileListActivity activity = openList();
        assertEquals(0, rows(activity).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
        assertTrue(RecordingDatabase.getInstance().getRecordings().isEmpty());
        // An adapter given a null list counts zero items.
        assertEquals(0, new RecordingAdapter(null).getItemCount());
    }

    /** Types a name into the first row's rename dialog and confirms it. */
    private static void confirmName(FileListActivity activity, String typed) {
        chooseOption(activity, 0, 1);
        AlertDialog input = dialog(activity, "TAG_DIALOG_RENAME");
        ((EditText) input.findViewById(R.id.edittext)).setText(typed);
        press(input, DialogInterface.BUTTON_POSITIVE);
    }

    /** Types a name into the rename dialog of the only row, first.mp3, and confirms it. */
    private static FileListActivity rename(String typed) throws IOException {
        // first.mp3 is the only row, so it is child 0.
        addRecording("first.mp3", 1_000L);
        FileListActivity activity = openList();
        confirmName(activity, typed);
        return activity;
    }

    @Test
    public void renameMovesFileAndRow() throws Exception {
        FileListActivity activity = rename("meeting");
        assertFalse(new File(AppConstants.RECORDING_DIR, "first.mp3").exists());
        assertTrue(new File(AppConstants.RECORDING_DIR, "meeting.mp3").exists());
        RecordingData row = RecordingDatabase.getInstance().getRecordings().get(0);
        assertEquals("meeting.mp3", row.getName());
        assertEquals(AppConstants.RECORDING_DIR + "/meeting.mp3", row.getFilePath());
        assertEquals("meeting.mp3", rowName(activity, 0));
    }

    @Test
    public void renameWithEmptyInputLeavesIt() throws Exception {
        // Confirming an empty name changes neither the file nor its row.
        rename("");
        assertTrue(new File(AppConstants.RECORDING_DIR, "first.mp3").exists());
        assertEquals("first.mp3", RecordingDatabase.getInstance().getRecordings().get(0).getName());
    }

    @Test
    public void renameLeavesFileAndRowWhenTheFileCannotMove() throws Exception {
        File file = addRecording("first.mp3", 1_000L);
        // The id 500 is older than first.mp3's 1_000, so first.mp3 stays at child 0 and is the row
        // renamed both times.
        addRecording("meeting.mp3", 500L);
        FileListActivity activity = openList();
        // A name that another recording holds.
        confirmName(activity, "meeting");
        assertTrue(file.exists());
        // The file removed by another app while the list shows it.
        file.delete();
        advance(1000);
        confirmName(activity, "talk");
        // When the move fails, neither the database row nor the shown name changes, even though
        // the file no longer exists.
        assertEquals("first.mp3", RecordingDatabase.getInstance().getRecordings().get(0).getName());
        assertEquals("first.mp3", rowName(activity, 0));
    }

    @Test
    public void deleteOneRemovesFileAndRow() throws Exception {
        File keep = addRecording("keep.mp3", 1_000L);
        File drop = addRecording("drop.mp3", 2_000L);
        // Media store entry 7 for drop.mp3; deleting the recording must also remove it, as checked
        // at the end.
        mediaStore.addAudio(7, drop.getAbsolutePath());
        FileListActivity activity = openList();
        // drop.mp3 is newer, so it is child 0.
        chooseOption(activity, 0, 2);
        AlertDialog confirm = dialog(activity, "TAG_DIALOG_DELETE");
        // Back does not close the delete confirmation; only a button does.
        confirm.onBackPressed();
        assertTrue(confirm.isShowing());
        press(confirm, DialogInterface.BUTTON_POSITIVE);

        assertFalse(drop.exists());
        assertTrue(keep.exists());
        ArrayList<RecordingData> left = RecordingDatabase.getInstance().getRecordings();
        assertEquals(1, left.size());
        assertEquals("keep.mp3", left.get(0).getName());
        assertEquals(1, rows(activity).getChildCount());
        assertTrue(mediaStore.rows.isEmpty());
    }

    @Test
    public void deleteSeveralThroughSelection() throws Exception {
        File a = addRecording("a.mp3", 1_000L);
        File b = addRecording("b.mp3", 2_000L);
        // Newest first gives c at child 0, b at 1 and a at 2, so tapping children 0 and 2 selects
        // c and a and keeps b.
        File c = addRecording("c.mp3", 3_000L);
        FileListActivity activity = openList();
        // The delete menu item starts selection mode; pressing delete with nothing selected gives
        // the select-a-file toast and opens no dialog.
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        idle();
        activity.findViewById(R.id.button_delete).performClick();
        assertEquals(activity.getString(R.string.snackbar_select_file), ShadowToast.getTextOfLatestToast());

        tapRow(activity, 0);
        tapRow(activity, 2);
        activity.findViewById(R.id.button_delete).performClick();
        idle();
        press(dialog(activity, "TAG_DIALOG_DELETES"), DialogInterface.BUTTON_POSITIVE);

        assertFalse(c.exists());
        assertTrue(b.exists());
        assertFalse(a.exists());
        assertEquals(1, RecordingDatabase.getInstance().getRecordings().size());
        assertEquals("b.mp3", rowName(activity, 0));
    }

    @Test
    public void selectAllDeletesEverythingAndEndsSelection() throws Exception {
        addRecording("a.mp3", 1_000L);
        addRecording("b.mp3", 2_000L);
        FileListActivity activity = openList();
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        idle();
        // In selection mode this button marks every row, as the deletion of both files below
        // shows.
        activity.findViewById(R.id.action_mode_close_button).performClick();
        idle();
        activity.findViewById(R.id.button_delete).performClick();
        idle();
        press(dialog(activity, "TAG_DIALOG_DELETES"), DialogInterface.BUTTON_POSITIVE);

        // The directory is left with no entries at all, and the database is left with no rows.
        assertEquals(0, new File(AppConstants.RECORDING_DIR).list().length);
        assertTrue(RecordingDatabase.getInstance().getRecordings().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
        // The hidden button bar shows that selection mode has ended.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_buttons).getVisibility());
    }

    @Test
    public void shareSendsTheFilesContentUri() throws Exception {
        addRecording("talk.mp3", 1_000L);
        FileListActivity activity = openList();
        chooseOption(activity, 0, 3);
        // Share goes through a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's file provider, not a file path; its path ends
        // with the file name.
        assertEquals("content", uri.getScheme());
        assertEquals("kr.co.erin.voicerecorder.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/talk.mp3"));
    }

    @Test
    public void playThroughThePlayerBarAndTheNotification() throws Exception {
        File file = addRecording("song.mp3", 1_000L);
        // MediaInfo(5000, 0) gives 5000 ms of duration and no preparation delay, so playback
        // starts at once and the bar shows 0:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The controller is kept so the activity can be paused later.
        ActivityController<FileListActivity> controller = Robolectric.buildActivity(FileListActivity.class).setup();
        idle();
        FileListActivity activity = controller.get();
        chooseOption(activity, 0, 0);
        assertTrue(player.isPlaying());
        assertEquals("0:05", ((TextView) activity.findViewById(R.id.tv_duration)).getText().toString());
        ImageButton toggle = activity.findViewById(R.id.ib_toggle);
        assertEquals(R.drawable.ic_pause, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        SeekBar progress = activity.findViewById(R.id.sb_progress);
        // The bar's progress is in milliseconds: the seek is applied only when tracking stops, and
        // then lands at 2000 ms.
        progress.setProgress(2000);
        shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
        idle();
        assertEquals(2000, player.getCurrentPosition());

        toggle.performClick();
        idle();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        toggle.performClick();
        idle();
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_pause, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        // While the activity is paused, the player runs with a foreground notification.
        controller.pause();
        assertNotNull(shadowOf(player).getLastForegroundNotification());
        assertFalse(shadowOf(player).isForegroundStopped());
        // The PLAY_STOP action is handed straight to onStartCommand, as the notification's button
        // would send it. It stops playback and the foreground state, and the paused activity's
        // toggle still returns to the play icon.
        player.onStartCommand(new Intent("com.module.voicerecorder.PLAY_STOP"), 0, 1);
        idle();
        assertFalse(player.isPlaying());
        assertTrue(shadowOf(player).isForegroundStopped());
        assertEquals(R.drawable.ic_play, shadowOf(toggle.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void externalPlayerGetsTheContentUri() throws Exception {
        PrefsHelper.setExternalPlayer(app, true);
        addRecording("song.mp3", 1_000L);
        FileListActivity activity = openList();
        assertEquals(View.GONE, activity.findViewById(R.id.rl_player).getVisibility());
        chooseOption(activity, 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/*", view.getType());
        assertEquals("kr.co.erin.voicerecorder.provider", view.getData().getAuthority());
        assertFalse(player.isPlaying());
    }

    @Test
    public void ringtoneAsksForWriteSettingsWhenNotAllowed() throws Exception {
        addRecording("tone.mp3", 1_000L);
        // With the WRITE_SETTINGS app op errored, the app may not write system settings. Option 4
        // first shows an explanation, and its positive button opens the manage-write-settings
        // screen for this package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        FileListActivity activity = openList();
        chooseOption(activity, 0, 4);
        press(dialog(activity, "TAG_DIALOG_WRITESETTINGS"), DialogInterface.BUTTON_POSITIVE);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
        assertEquals("package:kr.co.erin.voicerecorder", request.getDataString());
    }

    @Test
    public void ringtoneSetsTheDefaultTone() throws Exception {
        File file = addRecording("tone.mp3", 1_000L);
        FileListActivity activity = openList();
        // Not yet in the media store: nothing is set.
        chooseOption(activity, 0, 4);
        // Item 1 of the ringtone dialog is the one that sets the alarm tone, which is the type
        // checked below.
        dialog(activity, "TAG_DIALOG_RINGTONE").getListView().performItemClick(null, 1, 1);
        idle();
        // Before the file has a media store entry, no alarm tone is set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        // Media store entry 42 for the file; after this the same choice sets the alarm tone.
        mediaStore.addAudio(42, file.getAbsolutePath());
        advance(1000);
        chooseOption(activity, 0, 4);
        dialog(activity, "TAG_DIALOG_RINGTONE").getListView().performItemClick(null, 1, 1);
        idle();
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM);
        assertEquals("42", alarm.getLastPathSegment());
        // The media store row's fourth column is set to true by setting the tone.
        assertEquals(true, mediaStore.rows.get(0)[3]);
    }
}

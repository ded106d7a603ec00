/*
 * Shows the saved voice recordings as a list and lets the user play, rename, delete, share or set
 * one as a ringtone. Records come from RecordingDatabase; rows whose file is gone are pruned, and
 * the rest are sorted by id, newest first, into one list that the adapter and the player service
 * share. Tapping a row stores its position in selectedPosition and opens an option dialog; each
 * dialog reaches back through a listener holding a weak reference and then reads that stored
 * position. The delete menu item starts an action mode for multi-select. When the in-app player is
 * chosen, the service is started in onCreate, bound in onStart, unbound in onStop and stopped in
 * onDestroy, and its callbacks are turned into handler messages that update the player bar.
 */
package com.module.voicerecorder.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.module.voicerecorder.adapter.RecordingAdapter;
import com.module.voicerecorder.callbacks.PlayerListener;
import com.module.voicerecorder.callbacks.RecyclerItemClickListener;
import com.module.voicerecorder.data.RecordingData;
import com.module.voicerecorder.dialog.ConfirmDialogFragment;
import com.module.voicerecorder.dialog.InputDialogFragment;
import com.module.voicerecorder.dialog.ListDialogFragment;
import com.module.voicerecorder.service.ServicePlayer;
import com.module.voicerecorder.settings.AppConstants;
import com.module.voicerecorder.settings.PrefsHelper;
import com.module.voicerecorder.storage.RecordingDatabase;
import com.module.voicerecorder.util.AppUtils;
import com.module.voicerecorder.util.FileNameUtils;
import com.module.voicerecorder.util.MediaHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kr.co.erin.voicerecorder.R;

/**
 * @description 記録ファイルリスト
 */
public class FileListActivity extends BaseActivity implements ActionMode.Callback,
		ServiceConnection, View.OnClickListener, PlayerListener {
	/**
	 * Message codes that processMessage handles. Their values only need to differ from one
	 * another.
	 */
	private static final int MSG_INIT_LIST = 300;
	private static final int MSG_UPDATE_LIST = 310;
	private static final int MSG_INIT_PLAYER = 320;
	private static final int MSG_CHANGE_BTNSTATE = 330;
	private static final int MSG_SEEK_CHANGE = 340;

	private RecyclerView recyclerView;
	private RecordingAdapter adapter;
	private LinearLayoutManager layoutManager;

	/**
	 * This one list object is passed to the adapter and to the player service as its playlist.
	 * MSG_INIT_LIST refills it with clear and addAll rather than replacing it, so both keep seeing
	 * the current rows.
	 */
	private ArrayList<RecordingData> recordings = new ArrayList<>();

	private ActivityHandler handler = null;

	private TextView emptyView;
	/*Player*/
	private RelativeLayout playerLayout;
	private LinearLayout buttonLayout;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView durationView;
	private ImageButton toggleButton;
	/**
	 * Set in onServiceConnected and cleared in onStop, onBackPressed and onServiceDisconnected.
	 * Every use checks it for null first.
	 */
	private ServicePlayer.LocalBinder playerBinder;

	private ActionMode actionMode;
	/**
	 * The action mode's close view, looked up by id and reused as a select-all checkbox. The casts
	 * to AppCompatCheckBox depend on the layout supplying that type.
	 */
	private View closeButton;
	/**
	 * The adapter position of the last row tapped outside selection mode. The play, rename,
	 * delete, share and ringtone handlers all read it after their dialog returns.
	 */
	private int selectedPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_filelist);

		setToolbar(R.id.toolbar);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.action_label_list);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		handler = new ActivityHandler(this);

		emptyView = findViewById(R.id.tv_empty);
		playerLayout = findViewById(R.id.rl_player);
		buttonLayout = findViewById(R.id.ll_buttons);

		progressBar = findViewById(R.id.sb_progress);
		// Stays disabled until MSG_INIT_PLAYER or MSG_SEEK_CHANGE reports that playback is active.
		progressBar.setEnabled(false);
		currentTimeView = findViewById(R.id.tv_current);
		durationView = findViewById(R.id.tv_duration);
		toggleButton = findViewById(R.id.ib_toggle);
		toggleButton.setOnClickListener(this);
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeks only when the user lets go of the bar, so a drag sends one seek and not
				// one per step. The progress uses the same units as the maximum, which is set from
				// the recording's duration.
				if (playerBinder != null) {
					playerBinder.getService().seekTo(seekBar.getProgress());
				}
			}
		});
		// Only queued here. It runs after onCreate returns, by which time the adapter created
		// below already exists.
		handler.sendEmptyMessage(MSG_INIT_LIST);

		findViewById(R.id.button_delete).setOnClickListener(this);
		recyclerView = findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(false);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		adapter = new RecordingAdapter(recordings);
		recyclerView.setAdapter(adapter);
		recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(
				this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// In selection mode a tap toggles the row, and the select-all checkbox follows
				// whether every row is now selected.
				if (adapter.isSelectionMode()) {
					boolean isSelected = adapter.isItemSelected(position);
					adapter.setItemSelected(position, !isSelected);

					// The refresh is delayed by 100 ms rather than applied inside the touch
					// callback.
					handler.sendEmptyMessageDelayed(MSG_UPDATE_LIST, 100);
					if (closeButton != null) {
						((AppCompatCheckBox) closeButton).setChecked(adapter.isAllSelected());
					}
				} else {
					// Outside selection mode the position is saved first, because the option
					// dialog answers later and needs to know which row was tapped.
					selectedPosition = position;
					showOptionMenuDialog();
				}
			}

			@Override
			public void onItemLongClick(View view, int position) { // Not Use
			}
		}));

		// Starting the service, and not only binding to it, keeps it running between onStop's
		// unbind and the next onStart's bind.
		if (!PrefsHelper.isExternalPlayer(this)) {
			startService(new Intent(this, ServicePlayer.class));
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		AppUtils.logInfo("[onCreateActionMode]");
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_actionmode_option, menu);

		// The adapter draws checkboxes in this mode. The player bar is hidden while the delete
		// buttons are visible.
		adapter.setSelectionMode(true);

		Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
		buttonLayout.startAnimation(animation);
		buttonLayout.setVisibility(View.VISIBLE);
		if (!PrefsHelper.isExternalPlayer(this)) {
			playerLayout.setVisibility(View.GONE);
		}

		handler.sendEmptyMessage(MSG_UPDATE_LIST);

		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the action mode that the menu did not change.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Calling finish leads to onDestroyActionMode, which undoes the selection UI.
		if (item.getItemId() == R.id.menu_cancel) {
			mode.finish();
		}
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Reverses onCreateActionMode: it drops the references, leaves selection mode, hides the
		// buttons and shows the player bar again.
		actionMode = null;
		if (closeButton != null) {
			((AppCompatCheckBox) closeButton).setChecked(false);
			closeButton = null;
		}

		adapter.setSelectionMode(false);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.shrink_from_bottom);
		buttonLayout.startAnimation(animation);
		buttonLayout.setVisibility(View.GONE);

		if (!PrefsHelper.isExternalPlayer(this)) {
			playerLayout.setVisibility(View.VISIBLE);
		}

		handler.sendEmptyMessage(MSG_UPDATE_LIST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 400 is the request code used in onWriteSettingsConfirmed. The permission is checked
		// again because the user may have left the settings screen without granting it.
		if (requestCode == 400) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (Settings.System.canWrite(this)) {
					showRingtoneDialog();
				} else {
					// Permission Denied
					Toast.makeText(FileListActivity.this,
							R.string.snackbar_permission_deny_write_settings, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		AppUtils.logInfo("[onBackPressed]");
		// Uses the same teardown as onStop. The callback is cleared before unbinding so the
		// service stops calling into this activity.
		if (playerBinder != null) {
			playerBinder.getService().setCallback(null);
			unbindService(this);
			playerBinder = null;
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.ib_toggle) {
			if (playerBinder != null) {
				playerBinder.getService().togglePlayback();
			}
		} else if (view.getId() == R.id.button_delete) {
			// The selection array can hold keys whose value is false, so it is scanned for any
			// true entry instead of relying on its size.
			SparseBooleanArray selectArray = adapter.getSelectedItems();
			int size = selectArray.size();
			boolean isExist = false;
			for (int i = size - 1; i >= 0; i--) {
				if (selectArray.get(selectArray.keyAt(i))) {
					isExist = true;
					break;
				}
			}

			if (!isExist) { // 선택된 파일이 없습니다.
				Toast.makeText(this, R.string.snackbar_select_file, Toast.LENGTH_SHORT).show();
				return;
			}

			showDeleteConfirmDialog();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_filelist, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.menu_delete) {
			// Selection mode only starts when there are rows to select.
			if (recordings != null && recordings.size() > 0) {
				startSelectionMode();
			} else {
				Toast.makeText(this, R.string.snackbar_empty_recording_file,
						Toast.LENGTH_SHORT).show();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		AppUtils.logInfo("[onPause]");
		// Updates the service notification only when the playlist has entries.
		if (playerBinder != null) {
			final ServicePlayer player = playerBinder.getService();
			if (player.getPlaylist().size() > 0) {
				player.updateNotification(true);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AppUtils.logInfo("[onResume]");
		// The player preference can change while this screen is away, so the bar's visibility is
		// set again on each resume.
		if (PrefsHelper.isExternalPlayer(this)) {
			playerLayout.setVisibility(View.GONE);
		} else {
			playerLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppUtils.logInfo("[onStart]");
		// Binding is paired with the unbind in onStop and onBackPressed. With an external player,
		// nothing is bound and playerBinder stays null.
		if (!PrefsHelper.isExternalPlayer(this)) {
			// Bind to the service
			bindService(new Intent(this, ServicePlayer.class), this, BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppUtils.logInfo("[onStop]");
		if (playerBinder != null) {
			playerBinder.getService().setCallback(null);
			unbindService(this);
			playerBinder = null;
		}
	}

	@Override
	protected void onDestroy() {
		AppUtils.logInfo("[onDestroy]");
		// Matches the startService call in onCreate.
		if (!PrefsHelper.isExternalPlayer(this)) {
			stopService(new Intent(this, ServicePlayer.class));
		}
		super.onDestroy();
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The order matters. The callback is set first so events are not lost, then the shared
		// list becomes the playlist, and MSG_INIT_PLAYER then syncs the bar with whatever the
		// service is already playing.
		playerBinder = (ServicePlayer.LocalBinder) service;
		ServicePlayer player = playerBinder.getService();
		player.setCallback(this);
		player.setPlaylist(recordings);
		player.updateNotification(false);
		handler.sendEmptyMessage(MSG_INIT_PLAYER);
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		AppUtils.logInfo("[onServiceDisconnected]");
		playerBinder = null;
	}

	@Override
	public void onFileSelected(String name) {
		AppUtils.logInfo("[onPlayingFile] NAME = " + name);
		// Marks the playing name in the adapter and redraws the list on the handler's thread.
		adapter.setSelectedName(name);
		handler.sendEmptyMessage(MSG_UPDATE_LIST);
	}

	@Override
	public void onPlaybackChanged(boolean enable, int duration, int position) {
		// These keys must match the ones read back in the MSG_SEEK_CHANGE branch of
		// processMessage.
		Bundle data = new Bundle();
		data.putBoolean("KEYS_BUNDLE_ENABLE", enable);
		data.putInt("KEYS_BUNDLE_DURATION", duration);
		data.putInt("KEYS_BUNDLE_POSITION", position);
		handler.sendMessage(handler.obtainMessage(MSG_SEEK_CHANGE, data));
	}

	@Override
	public void onPlayStateChanged(int state) {
		// The state is boxed as an Integer and unboxed by the MSG_CHANGE_BTNSTATE branch.
		handler.sendMessage(handler.obtainMessage(MSG_CHANGE_BTNSTATE, state));
	}

	/**
	 * Pauses any playback before entering selection mode. The close button can only be found after
	 * startSupportActionMode has built the bar. Tapping it flips select-all: with three rows and
	 * two selected, isAllSelected is false, so all three get selected; tapping again clears them.
	 */
	private void startSelectionMode() {
		AppUtils.logInfo("[startActionMode]");
		if (playerBinder != null) {
			final ServicePlayer player = playerBinder.getService();
			if (player.isPlaying()) {
				player.togglePlayback();
			}
		}

		actionMode = startSupportActionMode(FileListActivity.this);
		closeButton = findViewById(R.id.action_mode_close_button);
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					boolean isAllSelected = adapter.isAllSelected();
					adapter.selectAll(!isAllSelected);
					handler.sendEmptyMessage(MSG_UPDATE_LIST);
				}
			});
		}
		actionMode.setTitle(R.string.action_label_delete);
		buttonLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Walks the selected keys from highest to lowest, so removing one row does not shift the
	 * positions still waiting to be removed. For example, with rows 1 and 4 selected, 4 goes first
	 * and row 1 keeps its index. Only files that File.delete actually removes are taken out of the
	 * database and the list.
	 */
	private void deleteSelectedRecordings(DialogInterface dialogInterface, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			SparseBooleanArray selectArray = adapter.getSelectedItems();
			boolean isDeleted = false;
			ArrayList<String> deletedPaths = new ArrayList<>();
			for (int i = selectArray.size() - 1; i >= 0; i--) {
				if (selectArray.get(selectArray.keyAt(i))) {
					RecordingData data = adapter.getItem(selectArray.keyAt(i));
					final String filePath = data.getFilePath();
					File file = new File(filePath);
					if (file.delete()) {
						if (playerBinder != null) {
							ServicePlayer player = playerBinder.getService();
							RecordingData nowData = player.getCurrentRecording();
							// If the deleted file is the one loaded in the player, the player is
							// released and reset to index 0, and the bar is zeroed.
							if (nowData != null && filePath.equalsIgnoreCase(nowData.getFilePath())) {
								player.release();
								player.setCurrentIndex(0);
								currentTimeView.setText("0:00");
								durationView.setText("0:00");
								progressBar.setProgress(0);
							}
						}

						RecordingDatabase.getInstance().deleteRecording(data.getId());
						deletedPaths.add(data.getFilePath());
						adapter.removeItem(selectArray.keyAt(i));
						isDeleted = true;
					}
				}
			}
			// The selection is cleared even when no file could be deleted.
			adapter.clearSelection();

			if (isDeleted) {
				Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show();
				// The media store entries are removed in one call for all the deleted paths.
				MediaHelper.deleteFiles(this, deletedPaths.toArray(new String[deletedPaths.size()]));
				// When the list ends up empty, selection mode ends and the empty message is shown.
				if (adapter.getItemCount() > 0) {
					handler.sendEmptyMessage(MSG_UPDATE_LIST);
				} else {
					if (actionMode != null) {
						actionMode.finish();
					}
					emptyView.setVisibility(View.VISIBLE);
				}
			}
		}
		// Every button, including cancel, closes the dialog.
		dialogInterface.dismiss();
	}

	private void processMessage(Message message) {
		if (message.what == MSG_INIT_LIST) {
			ArrayList<RecordingData> dataList = RecordingDatabase.getInstance().getRecordings();
			// Iterates backwards so that removing an entry does not skip the next one. Records
			// whose file no longer exists are also deleted from the database.
			for (int i = dataList.size() - 1; i >= 0; i--) {
				RecordingData data = dataList.get(i);
				File file = new File(data.getFilePath());
				if (!file.exists()) {
					RecordingDatabase.getInstance().deleteRecording(data.getId());
					dataList.remove(data);
				}
			}

			recordings.clear();
			recordings.addAll(dataList);
			// Uses dateComparator, which orders rows by id, highest first.
			Collections.sort(recordings, dateComparator);
			if (recordings.size() > 0) {
				adapter.notifyDataSetChanged();
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
		} else if (message.what == MSG_UPDATE_LIST) {
			adapter.notifyDataSetChanged();
		} else if (message.what == MSG_INIT_PLAYER) {
			// Runs after binding, so the bar reflects a recording the service may already have
			// loaded or be playing.
			if (playerBinder != null) {
				ServicePlayer player = playerBinder.getService();
				RecordingData data = player.getCurrentRecording();
				if (data != null) {
					int duration = 0;
					try {
						// If getDuration() does not parse, duration stays 0, so the label shows a zero
						// length and the bar maximum is 0.
						duration = Integer.parseInt(data.getDuration());
					} catch (NumberFormatException e) {
					}

					durationView.setText(AppUtils.formatDuration(duration));
					progressBar.setMax(duration);
					progressBar.setProgress(player.getCurrentPosition());
					// The seek bar is usable only while playing.
					if (player.isPlaying()) {
						toggleButton.setImageResource(R.drawable.ic_pause);
						progressBar.setEnabled(true);
					} else {
						toggleButton.setImageResource(R.drawable.ic_play);
						progressBar.setEnabled(false);
					}
				}
			}
		} else if (message.what == MSG_SEEK_CHANGE) {
			Bundle data = (Bundle) message.obj;
			boolean isEnable = data.getBoolean("KEYS_BUNDLE_ENABLE");
			int duration = data.getInt("KEYS_BUNDLE_DURATION");
			int position = data.getInt("KEYS_BUNDLE_POSITION");

			progressBar.setEnabled(isEnable);
			// A duration of zero or less keeps the previous maximum and label, but the position is
			// always applied. For example, duration 0 with position 1500 moves only the thumb and
			// the current-time label.
			if (duration > 0) {
				progressBar.setMax(duration);
				durationView.setText(AppUtils.formatDuration(duration));
			}
			progressBar.setProgress(position);
			currentTimeView.setText(AppUtils.formatDuration(position));
		} else if (message.what == MSG_CHANGE_BTNSTATE) {
			// States 2001 and 2002 show the play icon and 2000 shows the pause icon. Any other
			// value leaves the icon as it is.
			int state = (Integer) message.obj;
			if (state == 2001 || state == 2002) {
				toggleButton.setImageResource(R.drawable.ic_play);
			} else if (state == 2000) {
				toggleButton.setImageResource(R.drawable.ic_pause);
			}
		}
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a finished activity alive. A
	 * message that arrives after the activity has been collected is dropped. It is created without
	 * a Looper on the main thread, so processMessage runs there whatever thread a service callback
	 * comes from.
	 */
	public static class ActivityHandler extends Handler {
		private final WeakReference<FileListActivity> activityRef;

		public ActivityHandler(FileListActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final FileListActivity activity = activityRef.get();
			if (activity != null) {
				activity.processMessage(msg);
			}
		}
	}

	/**
	 * `which` is the row index in the five-entry list built by showOptionMenuDialog: 0 play, 1
	 * rename, 2 delete, 3 share, 4 ringtone.
	 */
	private void handleOptionSelected(int which) {
		if (which == 0) {
			/* Play */
			RecordingData data = adapter.getItem(selectedPosition);
			// An external player receives a FileProvider content URI under the authority
			// packageName + ".provider", with a read grant. If no app can open it, a toast is
			// shown.
			if (PrefsHelper.isExternalPlayer(this)) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					File file = new File(data.getFilePath());
					Uri contentUri = FileProvider.getUriForFile(this,
							this.getPackageName() + ".provider", file);
					intent.setDataAndType(contentUri, "audio/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, R.string.snackbar_exception_activity_not_found,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// The adapter position is used as the playlist index, which works because the
				// playlist was set from this same recordings list.
				if (playerBinder != null) {
					playerBinder.getService().playAt(selectedPosition);
				}
			}
		} else if (which == 1) {
			/* Rename */
			showRenameDialog();
		} else if (which == 2) {
			/* Delete */
			showSingleDeleteDialog();
		} else if (which == 3) {
			/* Share */
			RecordingData data = adapter.getItem(selectedPosition);
			// Shares through a chooser with the same FileProvider URI and a read grant.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			File file = new File(data.getFilePath());
			Uri uri = FileProvider.getUriForFile(this,
					this.getPackageName() + ".provider", file);
			intent.setType("audio/mp3");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(intent, getString(R.string.choose_sendto)));
		} else if (which == 4) {
			/* Ringtone */
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!Settings.System.canWrite(this)) {
					showWriteSettingsDialog();
				} else {
					showRingtoneDialog();
				}
			} else {
				showRingtoneDialog();
			}
		}
	}

	/**
	 * `which` follows the order of showRingtoneDialog: 0 ringtone, 1 alarm, 2 notification. Other
	 * values do nothing.
	 */
	private void applyRingtoneType(int which) {
		RecordingData data = adapter.getItem(selectedPosition);
		if (which == 0) {
			MediaHelper.setAsRingtone(this, RingtoneManager.TYPE_RINGTONE, data.getFilePath());
		} else if (which == 1) {
			MediaHelper.setAsRingtone(this, RingtoneManager.TYPE_ALARM, data.getFilePath());
		} else if (which == 2) {
			MediaHelper.setAsRingtone(this, RingtoneManager.TYPE_NOTIFICATION, data.getFilePath());
		}
	}

	/**
	 * Deletes the file first. The database, the media store and the shared list are updated only
	 * when File.delete succeeds, and the player is reset the same way as in
	 * deleteSelectedRecordings.
	 */
	private void deleteSingleRecording(DialogInterface dialogInterface, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			RecordingData data = adapter.getItem(selectedPosition);
			final String filePath = data.getFilePath();
			File file = new File(filePath);
			if (file.delete()) {
				if (playerBinder != null) {
					ServicePlayer player = playerBinder.getService();
					RecordingData nowData = player.getCurrentRecording();
					if (nowData != null && filePath.equalsIgnoreCase(nowData.getFilePath())) {
						player.release();
						player.setCurrentIndex(0);
						currentTimeView.setText("0:00");
						durationView.setText("0:00");
						progressBar.setProgress(0);
					}
				}

				RecordingDatabase.getInstance().deleteRecording(data.getId());
				MediaHelper.deleteFiles(this, filePath);
				long removeId = data.getId();
				// Removes only the first entry with a matching getId().
				for (int i = 0; i < recordings.size(); i++) {
					if (removeId == recordings.get(i).getId()) {
						recordings.remove(i);
						break;
					}
				}
				Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show();
				if (adapter.getItemCount() > 0) {
					handler.sendEmptyMessage(MSG_UPDATE_LIST);
				} else {
					emptyView.setVisibility(View.VISIBLE);
				}
			}
		}
		dialogInterface.dismiss();
	}

	/**
	 * Like the other dialog listeners, it holds the activity weakly and does nothing if the
	 * activity has been collected.
	 */
	private static class OptionMenuDialogListener implements DialogInterface.OnClickListener {
		WeakReference<FileListActivity> activityRef;

		OptionMenuDialogListener(FileListActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			FileListActivity activity = activityRef.get();
			if (activity != null) {
				activity.handleOptionSelected(which);
			}
			dialogInterface.dismiss();
		}
	}

	private static class RingtoneDialogListener implements DialogInterface.OnClickListener {
		WeakReference<FileListActivity> activityRef;

		RingtoneDialogListener(FileListActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			FileListActivity activity = activityRef.get();
			if (activity != null) {
				activity.applyRingtoneType(which);
			}
			dialogInterface.dismiss();
		}
	}

	/**
	 * The tag lookup stops a second tap from stacking another dialog on top of one that is already
	 * showing.
	 */
	private void showOptionMenuDialog() {
		ListDialogFragment fragment = (ListDialogFragment)
				getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_OPTIONMENU");
		if (fragment == null) {
			fragment = ListDialogFragment.newInstance(0,
					new String[]{
							getString(R.string.quick_play),
							getString(R.string.quick_rename),
							getString(R.string.quick_delete),
							getString(R.string.quick_share),
							getString(R.string.quick_ringtone)
					});
			fragment.setListener(new OptionMenuDialogListener(this));
			fragment.show(getSupportFragmentManager(), "TAG_DIALOG_OPTIONMENU");
		}
	}

	/**
	 * The input is prefilled with the name minus its extension. The listener is attached after the
	 * if block, so a dialog already found by tag gets a listener pointing at this activity too.
	 */
	private void showRenameDialog() {
		InputDialogFragment fragment = (InputDialogFragment)
				getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_RENAME");
		if (fragment == null) {
			RecordingData record = adapter.getItem(selectedPosition);
			String name = FileNameUtils.stripExtension(record.getName());
			fragment = InputDialogFragment.newInstance(
					R.string.quick_rename, name,
					0, InputType.TYPE_CLASS_TEXT,
					R.string.dialog_btn_ok, R.string.dialog_btn_cancel, true);
			fragment.show(getSupportFragmentManager(), "TAG_DIALOG_RENAME");
		}
		fragment.setListener(new RenameDialogListener(this));
	}

	private static class RenameDialogListener implements InputDialogFragment.OnInputListener {
		WeakReference<FileListActivity> activityRef;

		RenameDialogListener(FileListActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onInput(DialogInterface dialogInterface, int which, String input) {
			FileListActivity activity = activityRef.get();
			if (activity != null) {
				activity.onRenameConfirmed(dialogInterface, which, input);
			}
		}
	}

	/**
	 * Example: for the file "memo.mp3" with input "call", oriName is "memo" and the target is
	 * RECORDING_DIR/call.mp3. Empty input, or a name equal to oriName, just closes the dialog.
	 */
	private void onRenameConfirmed(DialogInterface dialogInterface, int which, String input) {
		if (which != DialogInterface.BUTTON_POSITIVE) {
			dialogInterface.dismiss();
			return;
		}

		if (input != null && input.length() > 0) {
			RecordingData data = adapter.getItem(selectedPosition);
			String oriName = FileNameUtils.stripExtension(data.getName());
			if (!oriName.equals(input)) {
				File oldFile = new File(AppConstants.RECORDING_DIR, data.getName());
				File newFile = new File(AppConstants.RECORDING_DIR, input + ".mp3");
				// A name that another file holds, or a file that cannot be moved, leaves it all.
				if (newFile.exists() || !oldFile.renameTo(newFile)) {
					dialogInterface.dismiss();
					return;
				}
				// The record is changed in place, so the shared list sees the new name before
				// addRecording stores it.
				data.setName(input + ".mp3");
				data.setFilePath(AppConstants.RECORDING_DIR + "/" + (input + ".mp3"));
				RecordingDatabase.getInstance().addRecording(data);

				// Moves the media store entry from the old path to the new one.
				MediaHelper.updateMediaTitles(this,
						new String[]{oldFile.getAbsolutePath()},
						new String[]{newFile.getAbsolutePath()});
				handler.sendEmptyMessage(MSG_UPDATE_LIST);
				// The playlist is handed over again so the service picks up the changed path.
				if (playerBinder != null) {
					playerBinder.getService().setPlaylist(recordings);
				}
			}
		}
		dialogInterface.dismiss();
	}

	/**
	 * The ringtone choice dialog follows the same tag lookup as the option menu. Its listener maps
	 * the tapped index through applyRingtoneType.
	 */
	private void showRingtoneDialog() {
		ListDialogFragment fragment = (ListDialogFragment)
				getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_RINGTONE");
		if (fragment == null) {
			fragment = ListDialogFragment.newInstance(0,
					new String[]{
							getString(R.string.label_ringtone),
							getString(R.string.label_alarm),
							getString(R.string.label_notification)
					});
			fragment.setListener(new RingtoneDialogListener(this));
			fragment.show(getSupportFragmentManager(), "TAG_DIALOG_RINGTONE");
		}
	}

	private static class WriteSettingsDialogListener implements DialogInterface.OnClickListener {
		WeakReference<FileListActivity> activityRef;

		WriteSettingsDialogListener(FileListActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			FileListActivity activity = activityRef.get();
			if (activity != null) {
				activity.onWriteSettingsConfirmed(dialogInterface, which);
			}
		}
	}

	/**
	 * Opens the system write-settings screen for this package, and the result returns under
	 * request code 400.
	 */
	private void onWriteSettingsConfirmed(DialogInterface dialogInterface, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
					Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, 400);
		}
		dialogInterface.dismiss();
	}

	/**
	 * The listener is set on every call, so a dialog found by tag also reports to this activity.
	 */
	private void showWriteSettingsDialog() {
		ConfirmDialogFragment fragment = (ConfirmDialogFragment)
				getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_WRITESETTINGS");
		if (fragment == null) {
			fragment = ConfirmDialogFragment.newInstance(
					R.string.dialogalert_info, R.string.snackbar_permission_require_write_settings,
					R.string.dialog_btn_ok, R.string.dialog_btn_cancel, false);
			fragment.show(getSupportFragmentManager(), "TAG_DIALOG_WRITESETTINGS");
		}
		fragment.setClickListener(new WriteSettingsDialogListener(this));
	}

	private static class SingleDeleteDialogListener implements DialogInterface.OnClickListener {
		WeakReference<FileListActivity> activityRef;

		SingleDeleteDialogListener(FileListActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			FileListActivity activity = activityRef.get();
			if (activity != null) {
				activity.deleteSingleRecording(dialogInterface, which);
			}
		}
	}

	/**
	 * The confirmation message is filled in with the tapped row's file name.
	 */
	private void showSingleDeleteDialog() {
		ConfirmDialogFragment fragment = (ConfirmDialogFragment)
				getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DELETE");
		if (fragment == null) {
			RecordingData data = adapter.getItem(selectedPosition);
			String message = String.format(getString(R.string.format_delete), data.getName());
			fragment = ConfirmDialogFragment.newInstanceWithMessage(
					R.string.dialogalert_delete, message,
					R.string.dialog_btn_ok, R.string.dialog_btn_cancel, false);
			fragment.show(getSupportFragmentManager(), "TAG_DIALOG_DELETE");
		}
		fragment.setClickListener(new SingleDeleteDialogListener(this));
	}

	private static class DeleteDialogListener implements DialogInterface.OnClickListener {
		WeakReference<FileListActivity> activityRef;

		DeleteDialogListener(FileListActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			FileListActivity activity = activityRef.get();
			if (activity != null) {
				activity.deleteSelectedRecordings(dialogInterface, which);
			}
		}
	}

	/**
	 * Asks for confirmation before deleting multiple rows, and routes the answer to
	 * deleteSelectedRecordings.
	 */
	private void showDeleteConfirmDialog() {
		ConfirmDialogFragment fragment = (ConfirmDialogFragment)
				getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DELETES");
		if (fragment == null) {
			fragment = ConfirmDialogFragment.newInstance(
					R.string.dialogalert_delete, R.string.dialogalert_delete_desc,
					R.string.dialog_btn_ok, R.string.dialog_btn_cancel, false);
			fragment.show(getSupportFragmentManager(), "TAG_DIALOG_DELETES");
		}
		fragment.setClickListener(new DeleteDialogListener(this));
	}

	/**
	 * Orders by getId() descending: values 7, 3, 9 sort as 9, 7, 3; equal values compare as 0.
	 */
	private final Comparator<RecordingData> dateComparator = new Comparator<RecordingData>() {
		public int compare(RecordingData obj1, RecordingData obj2) {
			return (obj1.getId() > obj2.getId()) ? -1 : (obj1.getId() < obj2.getId()) ? 1 : 0;
		}
	};
}

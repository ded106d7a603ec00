/*
 * Registers the low-importance "message" notification channel that ServicePlayer's notifications
 * use on Android O and later. It must run before such a notification is posted. Registering an
 * existing id again only updates its name and description, so repeated calls are harmless.
 */
package com.module.voicerecorder.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import kr.co.erin.voicerecorder.R;

public class NotificationChannelHelper {

	@TargetApi(Build.VERSION_CODES.O)
	public static void createChannel(Context context) {
		final String NOTIFICATION_CHANNEL_ID = "message";
		NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getString(R.string.notification_channel_message_title),
				NotificationManager.IMPORTANCE_LOW);
		channel.setDescription(context.getString(R.string.notification_channel_message_description));
		channel.enableLights(false);
		// The color is stored, but lights were just disabled on this channel.
		channel.setLightColor(Color.YELLOW);
		channel.enableVibration(false);
		// Private visibility hides the notification's content on a secure lock screen.
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		getNotificationManager(context).createNotificationChannel(channel);
	}

	private static NotificationManager getNotificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}

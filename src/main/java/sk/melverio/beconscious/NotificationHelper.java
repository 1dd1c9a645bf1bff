/*
 * Posts a notification showing when the last signal happened. Tapping it opens MainActivity, and
 * its action button opens SignalEvaluationShortcutActivity. Android 8.0 and later use a
 * notification channel, and earlier versions use a builder without one. Both paths build the same
 * content and post it under id 2568, so each new signal replaces the previous notification rather
 * than adding another.
 */
package sk.melverio.beconscious;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

	public static void showLastSignalNotification(Context context, long signalTime) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			showLegacyNotification(context, signalTime);
		}
		else
		{
			showChannelNotification(context, signalTime);
		}
	}


	@TargetApi(Build.VERSION_CODES.O)
	public static void showChannelNotification(Context context, long signalTime) {
		String channelId = "sk.melverio.beconscious.NOTIF_CHANNEL";
		String channelName = "Be conscious channel";
		// Creating a channel whose id already exists does not add a second one, so running this on
		// every call keeps a single channel. IMPORTANCE_LOW shows the notification without sound.
		NotificationChannel notifChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
		NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifManager.createNotificationChannel(notifChannel);

		String text = "";
		Intent intent = new Intent(context, MainActivity.class);
		// Both PendingIntents use request code 0 but target different activities, so they stay
		// separate. FLAG_UPDATE_CURRENT replaces the extras of an existing one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Intent evalIntent = new Intent(context, SignalEvaluationShortcutActivity.class);
		// Passes along the same id, 2568, that the notification is posted under.
		evalIntent.putExtra("notification_id", 2568);
		PendingIntent evalPendingIntent = PendingIntent.getActivity(context, 0, evalIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
	    builder.setSmallIcon(R.drawable.ic_stat_head);
	    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
	    builder.setContentIntent(pendingIntent);
	    // Tapping the body dismisses the notification; pressing the action button does not dismiss
	    // it by itself.
	    builder.setAutoCancel(true);
	    builder.setContentTitle(context.getResources().getString(R.string.app_name));
	    // The text is the localized label followed by signalTime as formatted by
	    // DateUtils.formatDateTime.
	    text = context.getResources().getString(R.string.notification_last_signal) + " " + DateUtils.formatDateTime(signalTime);
	    builder.setContentText(text);
        builder.addAction(R.drawable.ic_action_evaluate, context.getString(R.string.bt_evaluate), evalPendingIntent);
	    notifManager.notify(2568, builder.build());
	}


	/**
	 * Builds the same content as showChannelNotification for versions before Android 8.0, where
	 * the builder takes no channel id.
	 */
	private static void showLegacyNotification(Context context, long signalTime) {
		String text = "";
		Intent intent = new Intent(context, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Intent evalIntent = new Intent(context, SignalEvaluationShortcutActivity.class);
		evalIntent.putExtra("notification_id", 2568);
		PendingIntent evalPendingIntent = PendingIntent.getActivity(context, 0, evalIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
	    builder.setSmallIcon(R.drawable.ic_stat_head);
	    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
	    builder.setContentIntent(pendingIntent);
	    builder.setAutoCancel(true);
	    builder.setContentTitle(context.getResources().getString(R.string.app_name));
	    text = context.getResources().getString(R.string.notification_last_signal) + " " + DateUtils.formatDateTime(signalTime);
	    builder.setContentText(text);
        builder.addAction(R.drawable.ic_action_evaluate, context.getString(R.string.bt_evaluate), evalPendingIntent);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(2568, builder.build()); 
	}


}

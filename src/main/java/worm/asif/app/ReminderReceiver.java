/*
 * Turns a broadcast alarm into a system notification. The title and text come from the intent's
 * EXTRA_TITLE and EXTRA_TEXT extras, and tapping the notification opens AndroidLauncher.
 */
package worm.asif.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Posts the come-back reminder that an alarm of AndroidLauncher.NotificationsSender carries.
 */
public class ReminderReceiver extends BroadcastReceiver {

	/**
	 * Intent extra keys that the alarm's sender fills and onReceive reads; a missing extra gives a
	 * null title or text.
	 */
	public static final String EXTRA_TITLE = "worm.asif.app.title";
	public static final String EXTRA_TEXT = "worm.asif.app.text";
	private static final String CHANNEL_ID = "reminders";
	private static final int NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification.Builder builder;
		// Android O and later drop notifications that have no channel; re-creating an existing
		// channel on each alarm leaves it in place.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Reminders", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		final PendingIntent openGame = PendingIntent.getActivity(context, 0,
				new Intent(context, AndroidLauncher.class), PendingIntent.FLAG_IMMUTABLE);
		// One fixed id, so a new reminder replaces any reminder still shown instead of stacking;
		// auto-cancel removes it when tapped.
		manager.notify(NOTIFICATION_ID, builder
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(intent.getStringExtra(EXTRA_TITLE))
				.setContentText(intent.getStringExtra(EXTRA_TEXT))
				.setContentIntent(openGame)
				.setAutoCancel(true)
				.build());
	}
}

/*
 * Posts status-bar notifications through the system NotificationManager, either with the standard
 * title and text or with a custom RemoteViews layout of up to three text rows and an image. The
 * manager is fetched lazily and cached in a static field shared by all instances. That first fetch
 * also builds the channel id and name from the desktop_name string and, on Android O and later,
 * registers a low-importance channel. Both posting methods fetch the manager before creating a
 * builder, because the builder reads CHANNEL_ID, which is null until then. Icons pass through
 * checkForLImage, which prefers a drawable whose name ends in "_l".
 */
package com.oblezo.android.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.mvutil.Log;

public class NotificationUtilsL implements NotificationUtilsInterface {

	/**
	 * Shared by every instance; once it is non-null, CHANNEL_ID and CHANNEL_NAME have also been
	 * set.
	 */
	private static NotificationManager notificationManager = null;

	private static String TAG = "NotificationUtilsL";

	/**
	 * Package-visible and null until getNotificationManager first runs; a desktop_name of "Abc"
	 * makes it "Abc_id".
	 */
	static String CHANNEL_ID;
	private static String CHANNEL_NAME;

	@Override
	public NotificationManager getNotificationManager() {

		if (notificationManager == null) {
			String desktopName = AndroidAdapter.getContext().getString(R.string.desktop_name);
			CHANNEL_ID = desktopName + "_id";
			CHANNEL_NAME = desktopName + "_name";

			notificationManager =
					(NotificationManager) AndroidAdapter.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

			// Channels exist only from API 26, so older releases skip registration. On O and
			// later, IMPORTANCE_LOW governs the channel, and the PRIORITY_HIGH set on each builder
			// matters only below O.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

				NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
						NotificationManager.IMPORTANCE_LOW);

				notificationManager.createNotificationChannel(notificationChannel);
			}
		}

		return notificationManager;
	}

	@Override
	public Notification addDefaultNotification(Class<?> activityClass, String text1, String text2, int iconRes,
											   Boolean onlyAlertOnce, Boolean isOngoing, int notificationId, int color) {
		Context notificationContext = AndroidAdapter.getContext();
		Intent intent = new Intent(notificationContext, activityClass);
		// Wraps the activity class in an explicit intent and delegates with no large icon.
		return addDefaultNotification(new Intent(notificationContext, activityClass), text1, text2, iconRes,
				onlyAlertOnce, isOngoing, notificationId, color, null);
	}

	@Override
	public Notification addDefaultNotification(Intent intent, String text1, String text2, int iconRes,
											   Boolean onlyAlertOnce, Boolean isOngoing, int notificationId, int color, Bitmap largeIcon) {

		// Called first for its side effect of setting CHANNEL_ID, which the builder on the next
		// statement needs.
		NotificationManager notificationManager = getNotificationManager();

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(AndroidAdapter.getContext(), CHANNEL_ID);

		builder.setContentTitle(text1);
		builder.setContentText(text2);
		builder.setAutoCancel(true);
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		// A null Boolean counts as false for both flags.
		builder.setOngoing(isOngoing == null ? false : isOngoing);
		builder.setOnlyAlertOnce(onlyAlertOnce != null ? onlyAlertOnce : false);

		builder.setPriority(NotificationCompat.PRIORITY_HIGH);

		// -1 means no accent colour; any other value, including 0, is applied.
		if (color != -1) {
			builder.setColor(color);
		}

		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}

		if (intent != null) {
			// setFlags discards any flags the caller had set before REORDER_TO_FRONT is added, so
			// a tap brings an existing instance of the activity forward rather than stacking a new
			// one.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			// The notification id doubles as the request code, so each id gets its own
			// PendingIntent; FLAG_CANCEL_CURRENT drops an earlier one with the same id and intent
			// before making the new one.
			PendingIntent pendingAlarmIntent
					= PendingIntent.getActivity(AndroidAdapter.getContext(), notificationId,
					intent, PendingIntent.FLAG_CANCEL_CURRENT);

			builder.setContentIntent(pendingAlarmIntent);
		}

		// 0 means no icon was given, and the launcher icon stands in because every notification
		// needs a small icon.
		if (iconRes == 0) {
			int smallIcon = R.drawable.ic_launcher;
			builder.setSmallIcon(smallIcon);
		} else {
			int smallIconL = checkForLImage(iconRes);
			builder.setSmallIcon(smallIconL);
		}

		Notification notification = builder.build();
		// Posting under an id that is already shown replaces that notification.
		getNotificationManager().notify(notificationId, notification);
		return notification;
	}

	/**
	 * Looks up the drawable's name, appends "_l", and returns that drawable's id when the lookup
	 * gives a positive id; otherwise it returns the id passed in. For a drawable named icon_call,
	 * it tries icon_call_l.
	 */
	private int checkForLImage(int drawableRes) {
		String drawableName = ResourceManager.getInstance().getRDrawableKey(drawableRes) + "_l";
		int lDrawableId = ResourceManager.getInstance().getRDrawableValue(drawableName);
		if (lDrawableId > 0) {
			Log.d(TAG, "found l file name: " + drawableName);
			return lDrawableId;
		} else {
			Log.d(TAG, "l file name was not found: " + drawableName);
			return drawableRes;
		}
	}

	@Override
	public Notification addCustomNotification(Class<?> activityClass, String text1, String text2, String text3,
											  int iconRes, Boolean onlyAlertOnce, Boolean isOngoing, int notificationId) {

		// getNotificationManager() sets CHANNEL_ID on a first call, so it comes before the builder.
		getNotificationManager();
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(AndroidAdapter.getContext(), CHANNEL_ID);

		RemoteViews notificationView =
				new RemoteViews(PicoUtils.getMenifestPackageName(), R.layout.custom_notification);

		// Each null text hides its row instead of leaving it blank.
		if (text1 == null) {
			notificationView.setViewVisibility(R.id.notification_main_text, View.GONE);
		} else {
			notificationView.setTextViewText(R.id.notification_main_text, text1);
		}

		if (text2 == null) {
			notificationView.setViewVisibility(R.id.notification_subtext1, View.GONE);
		} else {
			notificationView.setTextViewText(R.id.notification_subtext1, text2);
		}

		if (text3 == null) {
			notificationView.setViewVisibility(R.id.notification_subtext2, View.GONE);
		} else {
			notificationView.setTextViewText(R.id.notification_subtext2, text3);
		}

		// With no icon, the layout's image is hidden and the launcher icon is the small icon;
		// otherwise the same resolved drawable fills both.
		if (iconRes == 0) {
			notificationView.setViewVisibility(R.id.notification_iv, View.GONE);
			int smallIcon = R.drawable.ic_launcher;
			builder.setSmallIcon(smallIcon);
		} else {
			int smallIconL = checkForLImage(iconRes);
			notificationView.setImageViewResource(R.id.notification_iv, smallIconL);
			builder.setSmallIcon(smallIconL);
		}

		if (activityClass != null) {
			Intent intent = new Intent(AndroidAdapter.getContext(), activityClass);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			PendingIntent pendingAlarmIntent
					= PendingIntent.getActivity(AndroidAdapter.getContext(), notificationId,
					intent, PendingIntent.FLAG_CANCEL_CURRENT);

			builder.setContentIntent(pendingAlarmIntent);
		}

		builder.setAutoCancel(true);
		// The custom view takes the place of the standard title and text, which are never set on
		// this builder.
		builder.setContent(notificationView);
		builder.setOngoing(isOngoing == null ? false : isOngoing);
		builder.setOnlyAlertOnce(onlyAlertOnce != null ? onlyAlertOnce : false);
		Notification notification = builder.build();
		getNotificationManager().notify(notificationId, notification);
		return notification;

	}

}

/*
 * Posts status-bar notifications with either the standard title and text or a custom layout of up
 * to three text rows and an image, through a NotificationManager that is fetched lazily and cached
 * in a static field. Builders are created from the context alone, with no channel id, and no
 * channel is registered. The icon resource is used as given, with the launcher icon when it is 0.
 * Each posting method builds the notification, posts it under the caller's id and returns it.
 */
package com.oblezo.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;

public class NotificationUtilsOrig implements NotificationUtilsInterface {

	/**
	 * Shared by all instances and fetched once from the application context.
	 */
	private static NotificationManager notificationManager = null;

	@Override
	public NotificationManager getNotificationManager() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager)AndroidAdapter.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return notificationManager;
	}

	@Override
	public Notification addDefaultNotification(Class<?> activityClass, String text1, String text2, int iconRes,
			Boolean onlyAlertOnce, Boolean isOngoing, int notificationId, int color) {
		Context notificationContext = AndroidAdapter.getContext();
		Intent intent = new Intent(notificationContext, activityClass);
		// Delegates with an explicit intent for the activity class and no large icon.
		return addDefaultNotification(new Intent(notificationContext, activityClass), text1, text2, iconRes, onlyAlertOnce, isOngoing, notificationId, color, null);
	}


	@Override
	public Notification addDefaultNotification(Intent intent, String text1, String text2, int iconRes, Boolean onlyAlertOnce, Boolean isOngoing, int notificationId, int color, Bitmap largeIcon) {

		Context context = AndroidAdapter.getContext();

		android.support.v4.app.NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		// A null intent leaves the notification with no tap action.
		if(intent != null) {
			// setFlags replaces any caller flags; with REORDER_TO_FRONT added, a tap brings an
			// existing activity instance forward.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			// The notification id is also the request code, so each id keeps its own
			// PendingIntent; FLAG_CANCEL_CURRENT cancels a matching earlier one first.
			PendingIntent pendingAlarmIntent
				= PendingIntent.getActivity(context, notificationId,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);

			builder.setContentIntent(pendingAlarmIntent);
		}

		builder.setContentTitle(text1);

		builder.setContentText(text2);

		// Null Boolean flags count as false.
		builder.setOngoing(isOngoing == null ? false : isOngoing);

		builder.setOnlyAlertOnce(onlyAlertOnce != null ? onlyAlertOnce : false);

		// 0 selects the launcher icon; any other id is used unchanged.
		if (iconRes == 0) {
			int smallIcon = R.drawable.ic_launcher;
			builder.setSmallIcon(smallIcon);
		} else {
			builder.setSmallIcon(iconRes);
		}
		Notification notification = builder.build();
		// Reposting under an id that is already shown replaces it.
		getNotificationManager().notify(notificationId, notification);
		return notification;
	}


	@Override
	public Notification addCustomNotification(Class<?> activityClass, String text1, String text2, String text3, int iconRes, Boolean onlyAlertOnce, Boolean isOngoing, int notificationId) {

		Context context = AndroidAdapter.getContext();
		// The layout comes from the package named in the manifest; below, each null text hides its
		// row and a 0 icon hides the image.
		RemoteViews notificationView = new RemoteViews(PicoUtils.getMenifestPackageName(), R.layout.custom_notification);

		android.support.v4.app.NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		if (activityClass != null) {
			Intent intent = new Intent(context, activityClass);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			PendingIntent pendingAlarmIntent
				= PendingIntent.getActivity(context, notificationId,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);

			builder.setContentIntent(pendingAlarmIntent);
		}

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

		// The same icon id fills the layout's image and the small status-bar icon.
		if (iconRes == 0) {
			notificationView.setViewVisibility(R.id.notification_iv, View.GONE);
			int smallIcon = R.drawable.ic_launcher;
			builder.setSmallIcon(smallIcon);
		} else {
			notificationView.setImageViewResource(R.id.notification_iv, iconRes);
			builder.setSmallIcon(iconRes);
		}

		builder.setOngoing(isOngoing == null ? false : isOngoing);

		builder.setOnlyAlertOnce(onlyAlertOnce != null ? onlyAlertOnce : false);

		// The custom view stands in for the title and text, which are never set on this builder.
		builder.setContent(notificationView);
		Notification notification = builder.build();
		getNotificationManager().notify(notificationId, notification);
		return notification;
	}
}

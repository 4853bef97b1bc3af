/*
 * Contract for the SDK-specific notification back ends: one method exposes the system
 * NotificationManager, and three build and post a notification from an activity class or intent
 * under a caller-given id, returning the built Notification.
 */
package com.oblezo.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;

public interface NotificationUtilsInterface
{
	public NotificationManager getNotificationManager();
	public Notification addDefaultNotification(Class<?> c, String title, String content, int icon, Boolean ongoing, Boolean autocancel, int notificationID, int color);
	public Notification addDefaultNotification(Intent intent, String title, String content, int icon, Boolean ongoing, Boolean autocancel, int notificationID, int color, Bitmap largeIcon);
	public Notification addCustomNotification(Class<?> c, String title, String content, String ticker, int icon, Boolean ongoing, Boolean autocancel, int notificationID);
}

/*
 * Keeps the last badge count for each launcher entry in a static map and broadcasts the badge
 * count intent, with this package and the entry's class, on every change. setPackageBadge records
 * the count and sends it. resetPackageBadge sends zero for one entry. resetAllBadges sends zero
 * for every entry already in the map. All public methods lock the class, so map updates and
 * broadcasts never interleave.
 */
package com.oblezo.android.notification;

import android.content.Context;
import android.content.Intent;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the unread counts shown as launcher badges, one per launcher entry of the app (e.g.
 * "PhoneIntentActivity" for missed calls, "ChatIntentActivity" for unread chats), and tells the
 * launcher of each change with the badge count broadcast.
 */
public class BadgeManager {

	private static final String TAG = "BadgeManager";
	public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";
	public static final String EXTRA_BADGE_COUNT = "badge_count";
	public static final String EXTRA_BADGE_PACKAGE = "badge_count_package_name";
	public static final String EXTRA_BADGE_CLASS = "badge_count_class_name";

	/**
	 * Keys are activity names exactly as callers pass them, so a name that was never set is not
	 * reached by resetAllBadges.
	 */
	private static final Map<String, Integer> badges = new HashMap<String, Integer>();

	public static synchronized void setPackageBadge(String activityName, int count) {
		badges.put(activityName, count);
		sendBadge(activityName, count);
	}

	public static synchronized void resetPackageBadge(String activityName) {
		setPackageBadge(activityName, 0);
	}

	/**
	 * Putting over an existing key during the keySet loop leaves the map's structure unchanged, so
	 * the iteration is not disturbed.
	 */
	public static synchronized void resetAllBadges() {
		for (String activityName : badges.keySet()) {
			badges.put(activityName, 0);
			sendBadge(activityName, 0);
		}
	}

	/**
	 * Without a context the count stays in the map but no broadcast goes out. The class extra is
	 * the package name plus the activity name, e.g. package "a.b" with "ChatIntentActivity" gives
	 * "a.b.ChatIntentActivity".
	 */
	private static void sendBadge(String activityName, int count) {
		Context context = AndroidAdapter.getContext();
		if (context == null) {
			return;
		}
		Log.d(TAG, "badge " + activityName + ": " + count);
		Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
		intent.putExtra(EXTRA_BADGE_COUNT, count);
		intent.putExtra(EXTRA_BADGE_PACKAGE, context.getPackageName());
		intent.putExtra(EXTRA_BADGE_CLASS, context.getPackageName() + "." + activityName);
		context.sendBroadcast(intent);
	}
}

/*
 * Tracks active call sessions by call id and runs one background thread. Once a second while any
 * session remains, the thread formats elapsed times for the current session and for one other
 * session. It passes both labels to the registered listener and refreshes the ongoing call
 * notification. addSession starts the thread when none runs, and removeSession or
 * cancelTimerDuration empty the map, which ends the loop. All state is static and shared between
 * callers and the thread, but only addSession and cancelTimerDuration are synchronized.
 */
package com.oblezo.android.pico.data;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.CallingActivity;
import com.oblezo.android.pico.ConnectedActivity;
import com.oblezo.android.pico.IncomingCallActivity;
import com.oblezo.android.pico.R;
import com.oblezo.miniphone.Session;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DurationTimer {

    private static String TAG = "DurationTimer";

    private static final int PERIOD = 1000;

    /**
     * Keyed by the call id of each session's dialog.
     */
    private static HashMap<String, Session> sessions = new HashMap<String,Session>();
    /**
     * Call id shown as the primary time; set by the first addSession, by setCurrentSession, or to
     * the only key when one session remains.
     */
    private static String currentSession;
    private static ArrayList<DurationTimerListener> dtListeners = new ArrayList<DurationTimerListener>();
    /**
     * Non-null while a loop thread exists; the thread clears it when its loop ends, and
     * cancelTimerDuration clears it immediately.
     */
    private static Thread thread;

   /**
    * Clears existing listeners first, so at most one listener is registered at a time.
    */
   public static void registerDurationTimerListener(DurationTimerListener dtListener) {
        dtListeners.clear(); // TODO - currently we support one listener only
        dtListeners.add(dtListener);
   }

   /**
    * Besides removing the given listener, clears all listeners once MVPhoneCommands reports no
    * sessions.
    */
   public static void unregisterDurationTimerListener(DurationTimerListener dtListener) {
       dtListeners.remove(dtListener);
       if (MVPhoneCommands.getSessions().isEmpty())
           dtListeners.clear(); // TODO - currently we support one listener only
   }


    /**
     * time1 is the current session's label and time2 the other session's, or the same label when
     * there is only one.
     */
    private static void onTime(String secondTime1, String secondTime2) {
        for (DurationTimerListener dtListener :dtListeners) {
            dtListener.onTime(secondTime1, secondTime2);
        }
    }


    // In case that there are a couple of active calls
    // this thread wiil track the first call that started
    private static void setDurationCallTime() {
        // A second call while a thread exists returns here, so only one loop thread runs at a
        // time.
        if (thread != null)
            return;
        
        // The thread implementation - the UI is updated dirctly from the thread
        thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The loop ends once the map is empty, which removeSession or
                    // cancelTimerDuration bring about.
                    while (!sessions.isEmpty()) {
                        try {
                            long today = System.currentTimeMillis();
                            Session session = getCurrentSession();
                            if (session != null) {
                                // Elapsed milliseconds since the call started, formatted by
                                // GeneralUtils.convertTime.
                                String label = GeneralUtils.convertTime(today - MVPhoneCommands.getCallStartTime(session));
                                Session passiveSession = getPassiveSession();
                                // Falls back to the primary label when there is no second session,
                                // so listeners always receive two strings.
                                String passiveLabel;
                                if (passiveSession != null)
                                    passiveLabel = GeneralUtils.convertTime(today - MVPhoneCommands.getCallStartTime(passiveSession));
                                else
                                    passiveLabel = label;
                                
                                onTime(label, passiveLabel);
                              Class activity;
                              
                              // The notification opens IncomingCallActivity for an incoming call,
                              // CallingActivity while dialling, and ConnectedActivity otherwise.
                              if (MVPhoneCommands.isIncomingCall())
                                  activity = IncomingCallActivity.class;
                              else                                  
                                    if (MVPhoneCommands.isCalling()) // TODO - need to be able to support more active calls
                                        activity = CallingActivity.class;
                                    else
                                        activity = ConnectedActivity.class;
                              NotificationUtils.getInstance().addCustomNotification(activity, AndroidAdapter.getContext().getString(R.string.app_name), MVPhoneCommands.getUserName(session).getUserName(),
                                      label, R.drawable.icon_connected_phone, true, true, NotificationUtils.NOTIFICATION_CALL);
                                try {
                                    // Subtracts the time this pass took to keep a one-second tick:
                                    // if the work took 120 ms the thread sleeps 880 ms, and if it
                                    // took 1000 ms or more it sleeps a full PERIOD.
                                    long sleepTime = ( PERIOD - System.currentTimeMillis() + today);
                                    if (sleepTime <= 0)
                                        sleepTime = PERIOD;
                                    Thread.sleep(sleepTime);
                                } catch (InterruptedException e) {
                                }
                            }
                        } catch (Throwable e) {
                            // Errors in one pass are logged and the loop continues with the next
                            // pass.
                            Log.e(TAG, "Thread", e);
                        }
                    }
                    // Clearing the reference lets the next addSession start a new thread.
                    thread = null;
                    Log.d(TAG, "finish");
                } catch (Throwable e) {
                }
            }
        });
        thread.start();
    }

    /**
     * The first session added to an empty map becomes current; a call id already present is
     * ignored, and otherwise the timer thread is started if none runs.
     */
    public static synchronized void addSession(Session session) {
        String callId = session.getDialog().getDialogId().getCallId();
        if (sessions.isEmpty())
            currentSession = callId;

        if (sessions.containsKey(callId))
            return;

        sessions.put(callId, session);

        setDurationCallTime();
    }

    /**
     * Sessions without a dialog or dialog id are ignored; emptying the map also clears the current
     * id, and the loop stops at its next check.
     */
    public static void removeSession(Session session) {
        if (session.getDialog() == null || session.getDialog().getDialogId() == null)
            return;
        
        String callId = session.getDialog().getDialogId().getCallId();
        sessions.remove(callId);
        if (sessions.isEmpty())
            currentSession = null;
    }

    /**
     * The interrupt wakes the thread from its sleep, and with the map cleared its loop exits.
     */
    public static synchronized void cancelTimerDuration() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        currentSession = null;
        sessions.clear();
        Log.d(TAG, "cancelTimerDuration");
    }

    /**
     * With exactly one session it becomes current whatever the earlier id was, so when the current
     * call ends the remaining call takes over.
     */
    private static Session getCurrentSession() {
        if (sessions.size() == 1) {
            Iterator<String> it = sessions.keySet().iterator();
            currentSession = it.next();
        }
        if (currentSession == null)
            return null;
        return sessions.get(currentSession);
    }

    /**
     * Returns the first non-current session in HashMap iteration order, so with three calls which
     * one is picked is not fixed.
     */
    private static Session getPassiveSession() {
        if (currentSession == null)
            return null;

        Iterator<String> it = sessions.keySet().iterator();
        while (it.hasNext()) {
            String next = it.next();
            if (!next.equals(currentSession))
                return sessions.get(next);
        }
        return null;
    }


    /**
     * The id is not checked against the map; if it is absent and more than one session exists,
     * getCurrentSession returns null.
     */
    public static void setCurrentSession(String operationDialogId) {
        currentSession = operationDialogId;
    }

    /**
     * Receives the current session's time as time1 and the other session's time as time2.
     */
    public interface DurationTimerListener{

        public void onTime(String time1, String time2);
    }
}

/*
 * Bound Android service that exposes the IAcNlpService binder and forwards every call except play
 * to the AcNlpEngine singleton, returning the engine's result unchanged. A client binds, calls
 * init with a JSON string and a UI callback, and then issues list, parameter and recognition
 * calls. The engine, not the service, keeps state between calls. Removing the app task asks the
 * service to stop, and destroying it ends the hosting process.
 */
package com.ixlator.android.media.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.ixlator.android.media.acnlp.AcNlpEngine;

public class AcNlpService extends Service {
    private static final String TAG = "AcNlpService";

    /**
     * One Stub instance is created per service and onBind returns it to every client, so all
     * clients reach the same engine singleton.
     */
    private final IBinder mBinder = new IAcNlpService.Stub() {

        @Override
        public int init(String initStringJson, IAcNlpUICallback callback)
                throws RemoteException {
            // The UI callback is handed to the engine before init runs, so it is already set while
            // initialisation takes place.
            AcNlpEngine.getInstance().setUICallback(callback);
            return AcNlpEngine.getInstance().init(initStringJson, AcNlpService.this);
        }

        @Override
        public int terminate(int timeOut) throws RemoteException {
            return AcNlpEngine.getInstance().terminate(timeOut);
        }

        @Override
        public int listSet(String strJson) throws RemoteException {
            return AcNlpEngine.getInstance().listSet(strJson);
        }

        @Override
        public int parameterSet(String strJson) throws RemoteException {
            return AcNlpEngine.getInstance().parameterSet(strJson);
        }

        @Override
        public int recognizePrepare(int timeout, String recognizePrepare)
                throws RemoteException {
            return AcNlpEngine.getInstance().recognizePrepare(timeout, recognizePrepare);
        }

        @Override
        public int recognize(String recognize) throws RemoteException {
            return AcNlpEngine.getInstance().recognize(recognize);
        }

        @Override
        public int recognizeEnd(String recognizeEnd) throws RemoteException {
            return AcNlpEngine.getInstance().recognizeEnd(recognizeEnd);
        }

        @Override
        public String getEngineState() throws RemoteException {
            return AcNlpEngine.getInstance().getEngineState();
        }

        @Override
        public int play(int timeout, String strJson) throws RemoteException {
            // playback is not supported by this service
            return -1;
        }


    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "AcNlpService - onTaskRemoved ( " + rootIntent.getAction() + " )");
        // Requests a stop when the user removes the task; onDestroy runs only once the system
        // actually destroys the service.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "AcNlpService - onDestroy");
        // Killing this process discards the AcNlpEngine singleton and all other in-memory state,
        // so a later bind starts in a new process with a new engine instance.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}

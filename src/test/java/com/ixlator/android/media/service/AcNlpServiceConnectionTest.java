/*
 * Runs AcNlpServiceConnection through its whole engine lifecycle against AcNlpService, with the
 * recognizer API replaced by ShadowAcNlpApi. Robolectric is told which binder bindService hands
 * back, so startAudioService connects once the main looper runs. Callbacks arrive on other threads
 * and are pushed as strings into a blocking queue; next() takes them in order, so each assertion
 * checks both which callback came and when. The steps must run in order: connect, init, private
 * list set, recognition, then stop, after which recognition is refused.
 */
package com.ixlator.android.media.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.ixlator.android.media.acnlp.EngineConfiguration;
import com.ixlator.android.media.acnlp.data.AcNlpListSetResult;
import com.ixlator.android.media.acnlp.data.AcNlpRecParamList;
import com.ixlator.android.media.acnlp.data.AcNlpRecognitionResult;
import com.ixlator.android.media.interfaces.IAcNlpRecognitionCallback;
import com.ixlator.android.media.interfaces.IAcnlpGeneralCallback;
import com.ixlator.android.media.standin.acnlp.ShadowAcNlpApi;
import com.ixlator.android.media.vreModels.VREBaseContactObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The voice dialling client binds AcNlpService and drives the recognizer through it: init, a
 * private contact list, one recognition, terminate. The recognizer is the stand-in of stubs/,
 * which hears no speech.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowAcNlpApi.class)
public class AcNlpServiceConnectionTest {

	/**
	 * Filled from callback threads and drained by next(). It must be empty at the end, so no
	 * callback goes unchecked.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	/**
	 * volatile because the callbacks write these fields on another thread and the test thread
	 * reads them after taking the matching event.
	 */
	private volatile AcNlpListSetResult listSetResult;
	private volatile AcNlpRecognitionResult recognitionResult;

	private String next() throws InterruptedException {
		// Waits up to 10 s for the next callback and fails the test on timeout instead of hanging.
		String event = events.poll(10, TimeUnit.SECONDS);
		assertNotNull("callback expected", event);
		return event;
	}

	private static VREBaseContactObject contact(String id, String first, String last) {
		VREBaseContactObject c = new VREBaseContactObject();
		c.setContactId(id);
		c.setFirstName(first);
		c.setLastName(last);
		return c;
	}

	@Test
	public void bindsServiceAndRunsInitListSetRecognizeTerminate() throws Exception {
		// Clears the shadow's static state so that earlier tests cannot leak into this one.
		ShadowAcNlpApi.reset();
		Application app = RuntimeEnvironment.getApplication();
		AcNlpServiceConnection connection = AcNlpServiceConnection.getInstance();
		connection.setAppContext(app);

		// what Android does when the client binds: create the service and hand over its binder
		IBinder binder = Robolectric.buildService(AcNlpService.class).create().get().onBind(new Intent(app, AcNlpService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AcNlpService.class), binder);

		AcnlpServiceConnectionSettings settings = new AcnlpServiceConnectionSettings();
		connection.setAcnlpSettings(settings);
		// Private contacts are enabled, and one en-US language pack is installed and current. The
		// engine folder must not exist yet, which mkdirs confirms by returning true.
		settings.setCmsPrivateSupported(true);
		settings.setInstalledResourcesFilenames("lp_en-US_12.tar.gz");
		settings.setCurrentRecognitionResource(EngineConfiguration.parseEngineResource("lp_en-US_12.tar.gz"));
		assertTrue(new File(EngineConfiguration.getFolderName()).mkdirs());

		connection.setGeneralCallbackListener(new IAcnlpGeneralCallback() {
			public void listSetStarted(LIST_SET_TYPE type) {
				events.add("listSetStarted " + type);
			}

			public void listSetFinished(LIST_SET_TYPE type, boolean isSuccess, AcNlpListSetResult result) {
				listSetResult = result;
				events.add("listSetFinished " + type + " " + isSuccess);
			}
		});
		connection.setRecognitionCallback(new IAcNlpRecognitionCallback() {
			public void listening() {
				events.add("listening");
			}

			public void prepared(boolean has3Lists, UICallbackError error) {
				events.add("prepared " + has3Lists + " " + error);
			}

			public void recognizedContacts(UICallbackError error, AcNlpRecognitionResult result) {
				recognitionResult = result;
				events.add("recognizedContacts " + error);
			}

			public void recognizedDevices(UICallbackError error, String commandError) {
				events.add("recognizedDevices " + error);
			}

			public void recognizedDynamic(UICallbackError error, AcNlpRecognitionResult result) {
				events.add("recognizedDynamic " + error);
			}
		});

		connection.startAudioService();
		// Runs the queued main-looper work, which delivers the service connection, so the engine
		// then reports connected.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(connection.isEngineConnected());

		assertEquals(0, connection.initACNLP());
		assertTrue(connection.isEngineInitialized());

		List<VREBaseContactObject> book = new ArrayList<VREBaseContactObject>();
		book.add(contact("1", "Dana", "Levi"));
		book.add(contact("2", "Avi", "Cohen"));
		// The return of 0 only means the list set started. The callbacks then report the start,
		// then success, with both contacts counted in the total.
		assertEquals(0, connection.initPrivateContacts(book, false));
		assertEquals("listSetStarted PRIVATE", next());
		assertEquals("listSetFinished PRIVATE true", next());
		assertEquals(2, listSetResult.summary.total);
		assertTrue(settings.isPrivateEnabled());
		assertNotNull("checksum of the list kept", settings.getLastPrivateContactsCheckSumMD5());
		assertTrue(connection.isPABExists());
		// the same book again needs no list set
		assertEquals(0, connection.initPrivateContacts(book, false));

		// With no speech heard, the sequence is prepared, then listening, then a contacts result
		// with no results and operation 2.
		assertEquals(0, connection.recognizeContacts(new AcNlpRecParamList()));
		assertEquals("prepared true NONE", next());
		assertEquals("listening", next());
		assertEquals("recognizedContacts RECOGNIZE_NO_RESULTS", next());
		assertEquals(2, recognitionResult.getOperation());
		// The recognize state may still be set after the result callback, so the test polls it for
		// up to 10 s instead of checking once.
		long until = System.currentTimeMillis() + 10000;
		while (connection.isInRecognizeState() && System.currentTimeMillis() < until)
			Thread.sleep(20);
		assertFalse(connection.isInRecognizeState());

		connection.stopServiceInBackground();
		// Stopping runs through the main looper; idling it for a second lets the unbind and engine
		// termination finish.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		// After the stop, recognition returns a non-zero code and fires no callback, which the
		// empty queue confirms.
		assertNotEquals("terminated engine refuses to recognize", 0, connection.recognizeContacts(new AcNlpRecParamList()));
		assertTrue(events.isEmpty());
	}
}

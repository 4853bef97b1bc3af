/*
 * Checks how AcNlpServiceConnection chooses the resource packs to fetch for a dialect from the
 * supported and installed lists in AcnlpServiceConnectionSettings, and how downloadFilesFinished
 * updates those settings. The settings are attached to the singleton connection before any call.
 * The two downloads are finished in order, so each assertion sees the installed list the previous
 * step left.
 */
package com.ixlator.android.media.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixlator.android.media.acnlp.EngineConfiguration;
import com.ixlator.android.media.acnlp.EngineDownloadResult;
import com.ixlator.android.media.acnlp.EngineResource;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Which recognition resource packs are fetched for a dialect, and what a finished download does
 * to the installed list, the current pack and the engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AcNlpResourceDownloadTest {

	@Test
	public void newPackReplacesTheOlderOfItsDialectAndALanguagePackRestartsTheEngine() {
		Application app = RuntimeEnvironment.getApplication();
		AcNlpServiceConnection connection = AcNlpServiceConnection.getInstance();
		connection.setAppContext(app);
		AcnlpServiceConnectionSettings settings = new AcnlpServiceConnectionSettings();
		connection.setAcnlpSettings(settings);
		settings.setCmsEnterpriseSupported(true);
		// Supported are newer en-US language and enterprise packs plus a he-IL pack. Installed are
		// older en-US versions, with language pack 11 as the current resource.
		settings.setSupportedResourcesFileNames("lp_en-US_12.tar.gz,lp_he-IL_5.tar.gz,ep_en-US_4.tar.gz");
		settings.setInstalledResourcesFilenames("lp_en-US_11.tar.gz,ep_en-US_3.tar.gz");
		settings.setCurrentRecognitionResource(EngineConfiguration.parseEngineResource("lp_en-US_11.tar.gz"));

		// The dialect is given as en_us here and as en-US below, and both select the en-US packs.
		// Only packs newer than the installed ones are listed, in the order of the supported list.
		ArrayList<EngineResource> toFetch = connection.getFilesToDownloadBySupportedDialects("en_us");
		assertEquals("[lp_en-US_12.tar.gz, ep_en-US_4.tar.gz]", toFetch.toString());

		// Finishing the language pack drops version 11 from the installed list and appends version
		// 12 at the end. It also makes version 12 the current resource and asks for an engine
		// restart and a forced PAB update.
		EngineDownloadResult result = connection.downloadFilesFinished(toFetch.get(0));
		assertTrue(result.shouldRestartEngine());
		assertTrue(result.shouldForcePABUpdate());
		assertEquals("ep_en-US_3.tar.gz,lp_en-US_12.tar.gz", settings.getInstalledResourcesFilenames());
		assertEquals("lp_en-US_12.tar.gz", settings.getCurrentRecognitionResource().fileName);

		// The enterprise pack likewise drops version 3 and appends version 4 at the end, while the
		// current resource stays the language pack.
		result = connection.downloadFilesFinished(toFetch.get(1));
		assertFalse("an enterprise pack needs no restart", result.shouldRestartEngine());
		assertEquals("lp_en-US_12.tar.gz,ep_en-US_4.tar.gz", settings.getInstalledResourcesFilenames());
		assertEquals("lp_en-US_12.tar.gz", settings.getCurrentRecognitionResource().fileName);

		// With both en-US packs installed, nothing is left to fetch for en-US, while he-IL still
		// lists its single pack.
		assertTrue("all installed", connection.getFilesToDownloadBySupportedDialects("en-US").isEmpty());
		assertEquals("[lp_he-IL_5.tar.gz]", connection.getFilesToDownloadBySupportedDialects("he-IL").toString());
	}
}

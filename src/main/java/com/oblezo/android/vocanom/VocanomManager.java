/*
 * Drives a speech-recognition engine through a singleton service connection. It configures and
 * starts that service, copies bundled asset files into the engine folder, and downloads and
 * installs resource packs for a dialect. It also feeds the device's contacts to the engine and
 * starts recognitions. Downloads, contact-change callbacks and waitInit set the static flags
 * shouldRestartEngine and shouldForcePABUpdate, and updateChanges consumes them: it restarts the
 * engine first, then resends contacts, then notifies the registered engine-initialized listener.
 * initVocanom must run before waitInit, so that settings, the contact hook and asset files are in
 * place when the engine connects.
 */
package com.oblezo.android.vocanom;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.RemoteException;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.ixlator.android.downloadutilities.DownloadUtils;
import com.ixlator.android.downloadutilities.IDownloadProgressListener;
import com.ixlator.android.media.acnlp.EngineConfiguration;
import com.ixlator.android.media.acnlp.EngineDownloadResult;
import com.ixlator.android.media.acnlp.EngineResource;
import com.ixlator.android.media.acnlp.data.AcNlpListSetResult;
import com.ixlator.android.media.acnlp.data.AcNlpRecParamList;
import com.ixlator.android.media.interfaces.IAcnlpGeneralCallback;
import com.ixlator.android.media.service.AcNlpServiceConnection;
import com.ixlator.android.media.service.AcnlpServiceConnectionSettings;
import com.ixlator.android.media.vreModels.VREBaseContactObject;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeContactUtils;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class VocanomManager
{
	private static final String TAG = "VocanomManager";
	/**
	 * Set by the no-argument initVocanom so that later calls return at once; the overload taking
	 * settings neither reads nor sets it.
	 */
	public static boolean isManagerInitlalized = false;
	/**
	 * Cleared when a restart is requested or begins, then reset in updateChanges from the
	 * connection's own isEngineInitialized report.
	 */
	public static boolean isEngineInitlalized = false;
	/**
	 * Starts true so that no list set counts as pending before any contacts are sent;
	 * listSetCallback sets it false on start and true on finish.
	 */
	public static boolean isListSetFinished = true;
	/**
	 * Pending request to resend the contact list, consumed and cleared by updateChanges.
	 */
	private static boolean shouldForcePABUpdate = false;
	/**
	 * Pending request to restart the engine, for example after a dialect switch or newly installed
	 * files; consumed and cleared by updateChanges.
	 */
	private static boolean shouldRestartEngine = false;
	
	public static VocaContactListSetCallback vocaContactListSetCallback = null;
	public static VocaEngineInitiliazedCallback vocaEngineInitiliazedCallback = null;
	
	/**
	 * Installed with BaseSyncContacts in init. On a contact change it requests both a restart and
	 * a contact resend on a new thread, but only once the engine reports initialized, so changes
	 * that arrive earlier are dropped rather than queued.
	 */
	private static BaseSyncContacts.VocaCallBack vocaCallback = new BaseSyncContacts.VocaCallBack()
	{
		@Override
		public void onChange()
		{
			Log.d(TAG,"onChange vocacallback");
			Log.d(TAG, "isEngineConnected: " + AcNlpServiceConnection.getInstance().isEngineConnected());
			Log.d(TAG, "isEngineInitialized: " + AcNlpServiceConnection.getInstance().isEngineInitialized());
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					AcNlpServiceConnection.getInstance().isEngineConnected();
					
					if (AcNlpServiceConnection.getInstance().isEngineInitialized() == false)
					{
						Log.d(TAG,"Callback is called before engine is initialized");
						return;
					}
					
					shouldForcePABUpdate = true;
					shouldRestartEngine = true;
					updateChanges();
				}
			}).start();
		}
	};
	
	/**
	 * Installed by updateVocanomContacts before contacts are sent. It forwards every finished list
	 * set to the registered listener, whether or not it succeeded.
	 */
	private static IAcnlpGeneralCallback listSetCallback = new IAcnlpGeneralCallback()
	{
		
		@Override
		public void listSetStarted(LIST_SET_TYPE what)
		{
			isListSetFinished = false;
		}
		
		@Override
		public void listSetFinished(LIST_SET_TYPE what, boolean success, AcNlpListSetResult result)
		{
			isListSetFinished = true;
			if(vocaContactListSetCallback != null)
			{
				vocaContactListSetCallback.contactListSet();
			}
		}
	};
	
	/**
	 * Only one listener is held, so registering replaces any earlier one.
	 */
	public static void registerVocaContactListSetCallback(VocaContactListSetCallback vocaContactListSetCallback)
	{
		VocanomManager.vocaContactListSetCallback = vocaContactListSetCallback;
	}
	
	/**
	 * Clears the held listener whatever argument is passed.
	 */
	public static void unregisterVocaContactListSetCallback(VocaContactListSetCallback vocaContactListSetCallback)
	{
		VocanomManager.vocaContactListSetCallback = null;
	}
	
	public static void registerVocaEngineInitiliazedCallback(VocaEngineInitiliazedCallback vocaEngineInitiliazedCallback)
	{
		VocanomManager.vocaEngineInitiliazedCallback = vocaEngineInitiliazedCallback;
	}
	
	/**
	 * Clears the held listener whatever argument is passed.
	 */
	public static void unregisterVocaEngineInitiliazedCallback(VocaEngineInitiliazedCallback vocaEngineInitiliazedCallback)
	{
		VocanomManager.vocaEngineInitiliazedCallback = null;
	}
	
	
	/**
	 * Enables CMS enterprise and private support and private lists on the connection's current
	 * settings, puts an empty name list where none is set, and asks for settings to be saved
	 * locally. It then runs the shared init once per process.
	 */
	public static void initVocanom()
	{
		if(isManagerInitlalized){
			return;
		}
		isManagerInitlalized = true;
		Log.d(TAG, "initVocanom");
		AcNlpServiceConnection.getInstance().setAppContext(AndroidAdapter.getContext());
		AcnlpServiceConnectionSettings acnlpSettings = AcNlpServiceConnection.getInstance().getAcnlpSettings();
		acnlpSettings.setCmsEnterpriseSupported(true);
		acnlpSettings.setCmsPrivateSupported(true);
		if (acnlpSettings.getSupportedResourcesFileNames() == null)
		{
			acnlpSettings.setSupportedResourcesFileNames("");
		}
		acnlpSettings.setPrivateEnabled(true);
		if (acnlpSettings.getSupportedResourcesFileNames() == null)
		{
			acnlpSettings.setInstalledResourcesFilenames("");
		}
		AcnlpServiceConnectionSettings.setSaveSettingsLocaly(true);
		init(acnlpSettings);
	}
	
	/**
	 * Uses the caller's settings as given, with no once-only guard, so each call restarts the
	 * audio service and copies the assets again.
	 */
	public static void initVocanom(AcnlpServiceConnectionSettings acnlpSettings)
	{
		AcNlpServiceConnection.getInstance().setAppContext(AndroidAdapter.getContext());
		init(acnlpSettings);
	}
	
	/**
	 * The order matters: the context is set before the audio service starts, settings are applied
	 * before the contact hook can trigger a restart, and the assets are copied last into the
	 * folder that EngineConfiguration names.
	 */
	private static void init(AcnlpServiceConnectionSettings acnlpSettings)
	{
		AcNlpServiceConnection.getInstance().setAppContext(AndroidAdapter.getContext());
		AcNlpServiceConnection.getInstance().startAudioService();
		AcNlpServiceConnection.getInstance().setAcnlpSettings(acnlpSettings);
		BaseSyncContacts.setVocaCallBack(vocaCallback);
		
		// Copy the bundled voca asset files into the engine folder
		String destination = EngineConfiguration.getFolderName();
		copyVocanomAssets(destination);
	}
	
	/**
	 * The dialect comes from the enabled keyboard locales, weighed by the connection in
	 * getRecommendedRecognitionLanguage.
	 */
	public static boolean downloadLanguageFiles(IDownloadProgressListener downloadProgressListener)
	{
		String dialect = VocanomManager.getRecommendedRecognitionLanguage();
		Log.d(TAG, "dialect = " + dialect);
		return downloadLanguageFiles(dialect, downloadProgressListener);
	}
	
	/**
	 * Returns true when the dialect needs no files or every file was downloaded, extracted and
	 * copied. It returns false at the first failed download or on a failed copy. This method only
	 * raises flags; the caller must run updateChanges to restart the engine or resend contacts.
	 */
	public static boolean downloadLanguageFiles(String dialect,IDownloadProgressListener downloadProgressListener)
	{

		List<EngineResource> filesToDownload = AcNlpServiceConnection.getInstance().getFilesToDownloadBySupportedDialects(dialect);
		
		for(EngineResource er: filesToDownload)
		{
			Log.d(TAG, "resource lang: " + er.getLanguageAsString());
			Log.d(TAG, "resource getUnformatedDialect: " + er.getUnformatedDialect());
			Log.d(TAG, "resource getFullLanguageString: " + er.getFullLanguageString());
			Log.d(TAG, "resource getEnterpriseListPath: " + er.getEnterpriseListPath());
			Log.d(TAG, "resource resourceType: " + er.resourceType);
		}
		
		// No missing files means the dialect is already installed; it still has to become the
		// current resource if it differs from the one in use.
		if(filesToDownload.size() == 0)
		{
			if (!dialect.equals(AcNlpServiceConnection.getInstance().getAcnlpSettings().getCurrentRecognitionResource().getDialect()))
			{
				Log.d(TAG,"Dialect different, need to restart engine");
				// Takes the first installed resource of any type for the dialect, so the installed
				// list must not be empty here, or get(0) throws.
				EngineConfiguration.setCurrentConfiguration2(EngineConfiguration.getInstalledResourcesForTypeAndDialect(EngineResource.ResourceType.any,
						dialect).get(0));
				shouldForcePABUpdate = true;
				shouldRestartEngine = true;
			} else
			{
				Log.d(TAG,"Dialect the same, no need to restart engine");
			}
			Log.d(TAG,"No files to download for dialects " + dialect);
			return true;
		}
		
		int numberOfFiles = filesToDownload.size();
		
		String dataPath = null;
		String authUsername = null;
		String authPassword = null;
		
		boolean downloadSucceeded = false;
		for (EngineResource erTmp: filesToDownload)
		{
			//Decide what should the user and password be
			if(erTmp.resourceType == EngineResource.ResourceType.lp)
			{
				dataPath = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.VOCA_LANGUAGE_PACK_PATH);
				authUsername = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.VOCA_LANGUAGE_PACK_DOWNLOAD_AUTH_USERNAME);
				authPassword = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.VOCA_LANGUAGE_PACK_DOWNLOAD_AUTH_PASSWORD);
			}else
			{
				dataPath = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.VOCA_ENTERPRISE_PACK_PATH);
				authUsername = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.VOCA_ENTERPRISE_PACK_DOWNLOAD_AUTH_USERNAME);
				authPassword = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.VOCA_ENTERPRISE_PACK_DOWNLOAD_AUTH_PASSWORD);
			}
			
			
			// The base path and file name are joined with a single slash, so a path ending in
			// /packs and a file named en.tar give .../packs/en.tar.
			String srcUrl = dataPath + "/" + erTmp.fileName;
			Log.d(TAG, "Downloading file = " + srcUrl);
			downloadSucceeded = DownloadUtils.downloadAndExtractTarFile(AndroidAdapter.getContext(), srcUrl, authUsername, authPassword,downloadProgressListener);
			if(downloadSucceeded == false)
			{
				Log.e(TAG, "Error downloading / extracting file : " + srcUrl);
				return false;
			}
		}
		
		
		//Copy downloaded files to download folder
		if(downloadSucceeded)
		{
			Log.d(TAG, "All files downloaded successfully");
			boolean copyFilesSucceeded = DownloadUtils.copyExtractedFileToFolder(AndroidAdapter.getContext(), EngineConfiguration.getFolderName());
			if(copyFilesSucceeded)
			{
				Log.d(TAG, "All files copied successfully");
				// Tells the connection which resources arrived; its result decides whether a
				// restart or a contact resend is needed.
				EngineDownloadResult edr = AcNlpServiceConnection.getInstance().downloadFilesFinished(filesToDownload.toArray(new EngineResource[filesToDownload.size()]));
				// Flags are only raised here, never cleared, so a request already pending from an
				// earlier step survives.
				if(edr.shouldForcePABUpdate())
				{
					shouldForcePABUpdate = true;
				}
				if(edr.shouldRestartEngine())
				{
					shouldRestartEngine = true;
				}
			}
			return copyFilesSucceeded;
		}
		
		return downloadSucceeded;
	}
	
	/**
	 * Joins the names with a comma, so "a,b" and "ent" give "a,b,ent". A null first argument gives
	 * "" and drops the enterprise pack; a null enterprise pack leaves the list unchanged.
	 */
	public static void setSupportedResourcesFileNames(String discreteFilesForSupportedLanguages, String enterprisePack)
	{
		if(discreteFilesForSupportedLanguages == null)
		{
			discreteFilesForSupportedLanguages = "";
		}
		else if(enterprisePack != null)
		{
			discreteFilesForSupportedLanguages += "," + enterprisePack;
		}
		AcNlpServiceConnection.getInstance().getAcnlpSettings().setSupportedResourcesFileNames(discreteFilesForSupportedLanguages);
	}
	
	public static boolean cancelRecognition()
	{
		Log.d(TAG,"cancelRecognition");
		int res = AcNlpServiceConnection.getInstance().cancelRecognition();
		Log.d(TAG, "Test: " + res);
		// The service reports success as 0, so any other code, negative ones included, maps to
		// false.
		return (res == 0);
	}
	
	/**
	 * @return return true if the recognition started successfully, and false
	 *         otherwise
	 */
	public static boolean recognizeContacts()
	{
		Log.d(TAG,"recognizeContacts");
		
		AcNlpRecParamList recParams = new AcNlpRecParamList();
		
		// A RemoteException leaves this at -1, so the method reports false instead of throwing.
		int test = -1;
		try
		{
			test = AcNlpServiceConnection.getInstance().recognizeContacts(recParams);
			Log.d(TAG, "Test: " + test);
		} catch (RemoteException e)
		{
			Log.d(TAG, "oops: " + e.getMessage());
		}
		return (test == 0);
	}
	
	/**
	 * Follows the same pattern as recognizeContacts, but for the dynamic list, with default
	 * parameters.
	 */
	public static boolean recognizeDynamicContacts()
	{
		Log.d(TAG, "recognizeDynamicContacts");
		AcNlpRecParamList recParams = new AcNlpRecParamList();
		
		int test = -1;
		try
		{
			test = AcNlpServiceConnection.getInstance().
					recognizeDynamic(recParams);
		} catch (RemoteException e)
		{
			Log.d(TAG, "oops: " + e.getMessage());
		}
		return (test == 0);
	}
	
	/**
	 * Follows the same pattern as recognizeContacts, but for devices; a RemoteException yields
	 * false.
	 */
	public static boolean recognizeDevices()
	{
		Log.d(TAG, "recognizeDevices");
		AcNlpRecParamList recParams = new AcNlpRecParamList();
		
		int test = -1;
		try
		{
			test = AcNlpServiceConnection.getInstance().recognizeDevices(recParams);
		} catch (RemoteException e)
		{
			Log.d(TAG, "oops: " + e.getMessage());
		}
		
		return (test == 0);
	}
	
	/**
	 * Builds the engine's contact list from the native contacts and sends it as the private list.
	 * Each contact keeps its id as a string and its three name parts with symbol characters
	 * stripped.
	 */
	public static void updateVocanomContacts()
	{
		Log.d(TAG, "Start updateVocanomContacts");
		List<NativeContactObject> ldapContacts = NativeContactUtils.getContactList(true);
		ArrayList<VREBaseContactObject> contacts = new ArrayList<VREBaseContactObject>();
		for (NativeContactObject contactObj : ldapContacts)
		{
			VREBaseContactObject vreBaseContactObject = new VREBaseContactObject();
			
			// Remove emojis (Unicode category So) from the name parts
			String nameMidle = contactObj.getNameMiddle();
			if(nameMidle != null)
			{
				// \p{So} is the Unicode "Symbol, other" category, which covers most emoji, so
				// "Ann😀" becomes "Ann". Joiners and modifiers outside that category stay.
				nameMidle = nameMidle.replaceAll("\\p{So}+","");
			}
			vreBaseContactObject.setMiddleName(nameMidle);
			

			String itemGiven = contactObj.getNameGiven();
			if(itemGiven != null)
			{
				itemGiven = itemGiven.replaceAll("\\p{So}+","");
			}
			vreBaseContactObject.setFirstName(itemGiven);
			
			String itemFamily = contactObj.getNameFamily();
			if(itemFamily != null)
			{
				itemFamily = itemFamily.replaceAll("\\p{So}+","");
			}
			vreBaseContactObject.setLastName(itemFamily);
			
			vreBaseContactObject.setContactId("" + contactObj.getContactId());
			contacts.add(vreBaseContactObject);
		}

		// The callback is set before sending so that listSetStarted and listSetFinished for this
		// list are reported.
		AcNlpServiceConnection.getInstance().setGeneralCallbackListener(listSetCallback);
		AcNlpServiceConnection.getInstance().initPrivateContacts(contacts, true);
		Log.d(TAG, "End updateVocanomContacts");
	}
	
	
	/**
	 * On a new thread, polls every 50 ms until the engine connects, with no timeout and ignoring
	 * interrupts. It then initializes the engine and runs updateChanges with a restart forced.
	 */
	public static void waitInit()
	{
		new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{
				Log.d(TAG, "Init start");
				while(AcNlpServiceConnection.getInstance().isEngineConnected() == false)
				{
					try
					{
						Thread.sleep(50);
					} catch (InterruptedException e)
					{
					}
				}
				isEngineInitlalized = false;
				shouldRestartEngine = true;
				AcNlpServiceConnection.getInstance().initACNLP();
				updateChanges();
			}
		}).start();
	}
	
	/**
	 * Each flag is cleared before its work runs, so a request raised meanwhile by another thread
	 * stays pending for the next call. The restart comes before the contact resend so that the
	 * contacts reach the restarted engine.
	 */
	public static void updateChanges()
	{
		Log.d(TAG,"Update changes, shouldForcePABUpdate: " + shouldForcePABUpdate + " , shouldRestartEngine: " +shouldRestartEngine);
		if(shouldRestartEngine)
		{
			shouldRestartEngine = false;
			isEngineInitlalized = false;
			AcNlpServiceConnection.getInstance().restartEngine(true);
		}
		if(shouldForcePABUpdate)
		{
			shouldForcePABUpdate = false;
			updateVocanomContacts();
		}
		// The listener is notified on every call, even when the engine is not initialized, so it
		// should read isEngineInitlalized.
		isEngineInitlalized = AcNlpServiceConnection.getInstance().isEngineInitialized();
		if(vocaEngineInitiliazedCallback!= null)
		{
			vocaEngineInitiliazedCallback.engineInitialized();
		}
		Log.d(TAG, "Init end");
	}
	
	/**
	 * Copies every file in the bundled asset folder into the destination, overwriting files of the
	 * same name. A failure on one file is logged and the remaining files are still copied.
	 */
	private static void copyVocanomAssets(String destination)
	{
		AssetManager assetManager = AndroidAdapter.getContext().getAssets();
		String[] files = null;
		try
		{
			files = assetManager.list("tmp_voca_files");
		} catch (IOException e)
		{
			Log.e("tag", "Failed to get asset file list.", e);
		}
		for (String filename : files)
		{
			Log.d(TAG, "Copying file: " + filename);
			InputStream in = null;
			OutputStream out = null;
			try
			{
				in = assetManager.open("tmp_voca_files/" + filename);
				File outFile = new File(destination, filename);
				out = new FileOutputStream(outFile);
				copyFile(in, out);
				in.close();
				out.flush();
				out.close();
				Log.d(TAG, "Copied file: " + filename + " to " + destination);
			} catch (IOException e)
			{
				Log.e("tag", "Failed to copy asset file: " + filename, e);
			}
		}
	}
	
	/**
	 * Copies in 1 KB chunks until read returns -1, writing only the bytes actually read. It leaves
	 * closing the streams to the caller.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
	}
	
	/**
	 * Notified from listSetCallback each time the engine finishes setting a contact list.
	 */
	public interface VocaContactListSetCallback
	{
		public void contactListSet();
	}
	
	/**
	 * Notified at the end of every updateChanges call.
	 */
	public interface VocaEngineInitiliazedCallback
	{
		public void engineInitialized();
	}

	/**
	 * Gathers the lowercase locale of each enabled keyboard-mode subtype of each enabled input
	 * method, so "en_US" becomes "en_us". This happens only when a current subtype exists. The
	 * set, the app's language and an empty last-used dialect are passed to the connection.
	 */
	public static String getRecommendedRecognitionLanguage(){
		String localLanguage = ResourceManager.getLocalLanguage();
		String lastUsedDialect = "";
		Set<String> dialects = new HashSet<String>();
		InputMethodManager inputMethodManager = (InputMethodManager) AndroidAdapter.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		InputMethodSubtype ims = inputMethodManager.getCurrentInputMethodSubtype();
		if(ims != null)
		{
			String locale = ims.getLocale();
			List<InputMethodInfo> ims2 = inputMethodManager.getEnabledInputMethodList();
			for(InputMethodInfo imsi : ims2) {
				List<InputMethodSubtype> listSubTypes = inputMethodManager.getEnabledInputMethodSubtypeList(imsi, true);
				for(InputMethodSubtype imst : listSubTypes) {

					if(imst.getMode().equals("keyboard")) {
						dialects.add(imst.getLocale().toLowerCase(Locale.US));
					}
				}
			}
		}

		return AcNlpServiceConnection.getInstance().getRecommendedRecognitionLanguage(localLanguage, lastUsedDialect, dialects);
	}
	
	/**
	 * Keeps the connection's dialect order, so index i of the result names the language of the
	 * i-th available dialect.
	 */
	public static String[] getAvailableLanguages(){
		List<String> dialects = AcNlpServiceConnection.getInstance().getAvailableDialects();
		
		String[] lngArr = new String[dialects.size()];
		
		for(int i = 0 ; i < dialects.size() ; ++i)
		{
			lngArr[i] = EngineResource.getLanguageAsString(dialects.get(i));
		}
		return lngArr;
	}
	
	/**
	 * Inverse of getAvailableLanguages: a linear search that returns the first dialect whose
	 * language string equals the argument, so the first listed dialect wins when several share a
	 * language. It returns null for a null argument or no match.
	 */
	public static String getDialectByLanguage(String language){
		
		if(language == null)
		{
			return null;
		}
		
		List<String> dialects = AcNlpServiceConnection.getInstance().getAvailableDialects();
		
		for(String dialect : dialects)
		{
			String lang = EngineResource.getLanguageAsString(dialect);
			if(language.equals(lang))
			{
				return dialect;
			}
		}
		return null;
	}
	
	/**
	 * Reads the current recognition resource from the live connection settings, which updates such
	 * as downloadLanguageFiles change.
	 */
	public static EngineResource getUsedLanguage(){
		return AcNlpServiceConnection.getInstance().getAcnlpSettings().getCurrentRecognitionResource(); 
	}
}

/*
 * Keeps one shared connection to the bound AcNlpService and turns each engine request into a JSON
 * string sent over the IAcNlpService binder: engine start, enterprise and private contact-list
 * loading, recognition, and shutdown. Engine events come back through acNlpUICallback, which
 * updates the shared settings and flags and then forwards results to the registered general and
 * recognition callbacks. The expected order is setAppContext, startAudioService (the binder
 * arrives later, in onServiceConnected), initACNLP, and then listSet or recognize calls; most
 * remote wrappers return -1 or IDLE while no binder is held. The class also picks resource files
 * to download and a recognition dialect from the backend file list, the SIM operator's country and
 * a bundled countries resource, and it passes playback calls through to AcmveApi.
 */
package com.ixlator.android.media.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ixlator.android.media.R;
import com.ixlator.android.media.acnlp.AcNlpEngine.AcNlpEngineState;
import com.ixlator.android.media.acnlp.EngineConfiguration;
import com.ixlator.android.media.acnlp.EngineDownloadResult;
import com.ixlator.android.media.acnlp.EngineResource;
import com.ixlator.android.media.acnlp.data.AcNlpContactList;
import com.ixlator.android.media.acnlp.data.AcNlpContactLists;
import com.ixlator.android.media.acnlp.data.AcNlpInitParams;
import com.ixlator.android.media.acnlp.data.AcNlpListSetResult;
import com.ixlator.android.media.acnlp.data.AcNlpRawList;
import com.ixlator.android.media.acnlp.data.AcNlpRecAndPrepParamList;
import com.ixlator.android.media.acnlp.data.AcNlpRecEndParamList;
import com.ixlator.android.media.acnlp.data.AcNlpRecParamList;
import com.ixlator.android.media.acnlp.data.AcNlpRecognitionResult;
import com.ixlator.android.media.acnlp.data.AcNlpUserResult;
import com.ixlator.android.media.auxiliary.AcmveApi;
import com.ixlator.android.media.auxiliary.EndOfFileWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.EngineConfigurationParamsAC;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.countries.Countries;
import com.ixlator.android.media.interfaces.IAcNlpRecognitionCallback;
import com.ixlator.android.media.interfaces.IAcnlpGeneralCallback;
import com.ixlator.android.media.interfaces.IAcnlpGeneralCallback.LIST_SET_TYPE;
import com.ixlator.android.media.mccUtils.MccTable;
import com.ixlator.android.media.vreModels.VREBaseContactObject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.vdurmont.emoji.EmojiParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Process-wide singleton: all engine state lives in the fields of the one instance from
 * getInstance, plus the static handler and playback fields.
 */
public class AcNlpServiceConnection {
	private static final String TAG = AcNlpServiceConnection.class.getSimpleName();	
	/**
	 * Created eagerly when the class loads; the private constructor stops any other instance from
	 * being made.
	 */
	private static AcNlpServiceConnection s_instance = new AcNlpServiceConnection();
	/**
	 * Binder proxy to the engine service. It is null until onServiceConnected and again after a
	 * disconnect or unbindAudioService, and every remote wrapper checks it before use.
	 */
	private IAcNlpService service;
	private AcNlpListener listener = null;
	/**
	 * Filled lazily by getAcnlpSettings from loadOldSettings when no settings were set explicitly.
	 */
	private AcnlpServiceConnectionSettings acnlpSettings;
	private Context appContext;
	/**
	 * initACMVE reads this unconditionally, so it must be set before that call; initACNLP passes
	 * null as ext_dir when it is unset.
	 */
	private File acnlpExternalFolder = null;
	/**
	 * True once a prepare step has succeeded, either here or through the engine's prepared
	 * callback; recognize skips its own prepare while it is true and clears it after every
	 * recognize call.
	 */
	private boolean recognizePrepare = false;
	private boolean isEngineInitialized = false;
	private boolean isPABChangedSinceLastSave = false;
	/**
	 * Re-entry guard for initPrivateContacts. It is cleared on each early exit and error path
	 * there, and in listSetFinished when a private-type result arrives.
	 */
	private boolean isPrivateInitializationInProgress = false;
	private boolean isPabListSetInProgress = false;
	private boolean isEngineConnected = false;
	private IAcnlpGeneralCallback generalCallbackListener;
	private IAcNlpRecognitionCallback recognitionCallback;
	/**
	 * Set by cancelRecognition. The recognized callback reads it to skip its automatic
	 * recognizeEnd and to report USER_ABORT, then resets it.
	 */
	private boolean userCanceledRecognition = false;
	private List<EngineResource> lastFilesToDownloadList = null;
	private Map<String, ? extends VREBaseContactObject> privateAddressBookCopy = null;
	private Countries countries = null;
	/**
	 * Hex MD5 of the latest address-book JSON, computed in isPABCHangedSinceLastSave. It is
	 * written to settings only when a private listSet finishes successfully, and cleared after
	 * that write.
	 */
	private String pabCheckSum = null;
	/**
	 * Created in startAudioService on the calling thread; the service-start listener posts the
	 * isEngineConnected update through it.
	 */
	private static Handler handler;
	private static boolean playFileWait = false;
	private static Object playFileLock = new Object();

	public Map<String, ? extends VREBaseContactObject> getPrivateAddressBookCopy() {
		return privateAddressBookCopy;
	}

	public void setPrivateAddressBookCopy(Map<String, ? extends VREBaseContactObject> privateAddressBookCopy) {
		this.privateAddressBookCopy = privateAddressBookCopy;
	}

	public void setAcnlpSettings(AcnlpServiceConnectionSettings acnlpSettings) {
		this.acnlpSettings = acnlpSettings;
	}

	/**
	 * Lazy getter: the first call without explicit settings loads the stored ones, and later calls
	 * return that same object.
	 */
	public AcnlpServiceConnectionSettings getAcnlpSettings() {
		if (acnlpSettings == null){
			acnlpSettings = AcnlpServiceConnectionSettings.loadOldSettings();
		}

		return acnlpSettings;
	}

	public void setAcnlpExternalFolder(File acnlpExternalFolder) {
		this.acnlpExternalFolder = acnlpExternalFolder;
	}

	private AcNlpServiceConnection(){}
	
	public static AcNlpServiceConnection getInstance() {
        return s_instance;
    }

	public void setAppContext(Context appContext) {
		this.appContext = appContext;
	}

	public Context getAppContext() {
		return this.appContext;
	}

	public boolean isEngineInitialized(){
		return isEngineInitialized;
	}

	public boolean isEngineConnected() {
		return isEngineConnected;
	}

	/**
	 * Performs a synchronous remote status query through listSetInfo. It returns true only when
	 * the code is exactly 4194304; any other code, including the 2097152 default kept when the
	 * remote call throws, gives false. When no binder is held, listSet returns -1, so the result
	 * is false.
	 */
	public boolean isPABExists(){
		int result = 2097152;

		try {
			result = this.listSetInfo();
		} catch (RemoteException e) {
		}
		return result == 4194304;
	}

	/**
	 * Falls back to IDLE when the remote call throws or no service is bound, so it reports false
	 * instead of failing.
	 */
	public boolean isInRecognizeState() {
		AcNlpEngineState acNlpStateEngine = AcNlpEngineState.IDLE;

		try {
			acNlpStateEngine = this.getEngineState();
		} catch (RemoteException e) {
		}

		return acNlpStateEngine == AcNlpEngineState.RECOGNIZE;
	}

	//region AcMVE generic functions
	public int initACMVE(){
		// Configures verbose console logging and takes the calibration path from
		// acnlpExternalFolder, which must already be non-null. Only the init return code is
		// returned; the audio mode, end-of-file callback and channel 0 are set up whatever that
		// code is.
		EngineConfigurationParamsAC engineConfigurationParamsAC = new EngineConfigurationParamsAC();
		engineConfigurationParamsAC.auxData = getAppContext();
		engineConfigurationParamsAC.date = null;
		engineConfigurationParamsAC.license = null;
		engineConfigurationParamsAC.logLevel = EnumsAC.LogLevel.AC_LOG_LEVEL_VERBOSE.getValue();
		engineConfigurationParamsAC.logMethod = EnumsAC.LogMethod.AC_LOG_METHOD_CONSOLE.getValue();
		engineConfigurationParamsAC.logFilePath = null;
		engineConfigurationParamsAC.audiocalFilePath = acnlpExternalFolder.getAbsolutePath();

		int rc = AcmveApi.initExtended(engineConfigurationParamsAC);
		AcmveApi.setAudioManagementMode(EnumsAC.audioManagementMode.VE_AUDIO_MASTER);
		AcmveApi.registerEndOfFileWrapperCallback(endOfFileWrapperCallbackAC);
		AcmveApi.createAudioChannel(0);
		return rc;
	}

	public void registerEndOfFileWrapperCallback(EndOfFileWrapperCallbackAC callback){
		AcmveApi.registerEndOfFileWrapperCallback(callback);
	}

	public EndOfFileWrapperCallbackAC endOfFileWrapperCallbackAC = new EndOfFileWrapperCallbackAC() {
		@Override
		public void EndOfFileWrapperCallback() {
			synchronized (playFileLock){
			}
		}
	};

	/**
	 * Raises the static playFileWait flag before delegating, and returns the AcmveApi result code
	 * unchanged.
	 */
	public int playFile(String filePath, EnumsAC.FileType fileTypeFromByteEnum, EnumsAC.MixOption mixOption, int loopNum) {
		playFileWait = true;
		return AcmveApi.playFile(filePath, fileTypeFromByteEnum, mixOption, loopNum);
	}

	//endregion

	//region ACNLP ASR service

	public int initACNLP() {
		// Uses the dialect of the current recognition resource, so settings must already hold one.
		// The read-only and read-write directories are the same engine folder. The result is 0 on
		// success, which also marks the engine initialized; it is -1 when the binder is missing
		// (through init) or the remote call throws.
		Log.d(TAG, "initACNLP...");
		int rc = -1;
		AcNlpInitParams initParams = new AcNlpInitParams();
		initParams.dialect = getAcnlpSettings().getCurrentRecognitionResource().getUnformatedDialect();
		initParams.ro_dir = EngineConfiguration.getFolderName();
		initParams.rw_dir = EngineConfiguration.getFolderName();
		initParams.log_level = "DEBUG";
		initParams.ext_dir = acnlpExternalFolder != null ? acnlpExternalFolder.getAbsolutePath(): null;

		try {
			rc = init(initParams);
			if (rc == 0) {
				isEngineInitialized = true;
			}
		} catch (RemoteException oops) {
			Log.d(TAG, "oops: " + oops.getMessage());
			return -1;
		}

		Log.d(TAG, "init result = " + rc);

		return rc;
	}

	/**
	 * When CMS does not support enterprise contacts, this disables them and returns true, since
	 * there is nothing to load. Otherwise it loads the installed enterprise resource whose dialect
	 * matches the current recognition resource. For example, with current dialect he_il and
	 * installed enterprise resources for en_us and he_il, it picks he_il. The return value and the
	 * enterpriseEnabled setting both reflect only whether listSet accepted the request.
	 */
	public boolean updateEnterpriseContacts() {
		if (!getAcnlpSettings().isCmsEnterpriseSupported()) {
			Log.d(TAG, "Enterprise address book is not supported");
			getAcnlpSettings().setEnterpriseEnabled(false);
			return true;
		}
		EngineResource current = getAcnlpSettings().getCurrentRecognitionResource();

		boolean result = false;
		List<EngineResource> installedResources = EngineConfiguration.getInstalledResourcesForTypeAndDialect(EngineResource.ResourceType.ep, null);
		if (installedResources == null || installedResources.size() == 0) {
			Log.d(TAG, "updateEnterpriseContacts(): No installed enterprises, cannot update enterprise contacts");
			return false;
		}

		// With no current resource, the first installed resource's dialect is used, and the loop
		// below then matches at least that entry.
		if (current == null) {
			current = installedResources.get(0);
		}
		EngineResource epResource = null;
		for (EngineResource item : installedResources) {
			if (current.resourceDialect.equals(item.resourceDialect)){
				epResource = item;
				break;
			}
		}

		if (epResource == null) {
			Log.d(TAG, "updateEnterpriseContacts(): No installed enterprises for dialect " + current.resourceDialect +  ", cannot update enterprise contacts");
			getAcnlpSettings().setEnterpriseEnabled(false);
			return false;
		}

		result = initEnterpriseContacts(epResource) == 0;
		if (result) {
			Log.d(TAG, "Setting ep resource to: " + epResource.fileName);
		}
		getAcnlpSettings().setEnterpriseEnabled(result);
		return result;
	}

	/**
	 * Tags the request with user "E" and maps a RemoteException to -1, so callers compare only
	 * against 0.
	 */
	private int initEnterpriseContacts(EngineResource epResource) {
		int iret = 0;
		AcNlpContactLists grammarList = getEnterpriseList(epResource);
		grammarList.user = "E";
		try {
			iret = listSet(grammarList);
			Log.d(TAG, "enterprise listSet result = :" + iret);
		} catch (RemoteException oops) {
			iret = -1;
			Log.d(TAG, "enterprise listSet oops: " + oops.getMessage());
		}
		return iret;
	}

	/**
	 * Serializes the list with Gson, hashes the UTF-8 bytes with MD5 and compares the hex digest
	 * with the one stored in settings. A missing stored checksum counts as a change. As a side
	 * effect, it keeps the new digest in pabCheckSum, which listSetFinished persists later.
	 */
	private boolean isPABCHangedSinceLastSave(List<VREBaseContactObject> privateContactsList){
		Log.d(TAG, "isPABCHangedSinceLastSave - Started");
		Gson gson = new Gson();
		long start = System.currentTimeMillis();
		String storageContactsString = gson.toJson(privateContactsList, privateContactsList.getClass());
		if (storageContactsString == null || storageContactsString.isEmpty()) {
			//Contacts = null or empty - need to initiate listSet
			//if jsonContacts is null or empty - current contacts are empty - might need to call listSet with empty list
			isPABChangedSinceLastSave = true;
		} else {
			byte[] contactsBytes;
			try {
				contactsBytes = storageContactsString.getBytes("UTF-8");
				// A 16-byte MD5 digest becomes a 32-character lowercase hex string.
				this.pabCheckSum = new String(Hex.encodeHex(DigestUtils.md5(contactsBytes)));
				String oldPabCheckSum = getAcnlpSettings().getLastPrivateContactsCheckSumMD5();
				//if old is null or pab just changed - run again
				Log.d(TAG, "isPABCHangedSinceLastSave() : " + "Old PAB checkSUM : " + oldPabCheckSum);
				this.isPABChangedSinceLastSave = oldPabCheckSum==null || this.pabCheckSum==null || !this.pabCheckSum.equals(oldPabCheckSum);
				long duration = (System.currentTimeMillis() - start);
				Log.d(TAG, "isPABCHangedSinceLastSave()" + ": " + "Contact list checksum : "
						+ this.pabCheckSum + " ; Time to run isPABCHangedSinceLastSave: " + duration);
			} catch (UnsupportedEncodingException e) {
				this.isPABChangedSinceLastSave = true;
			}
		}
		Log.d(TAG, "isPABCHangedSinceLastSave()" + ": " + "Ended " + "(" + "Something changed - "
				+ this.isPABChangedSinceLastSave + " )");
		return this.isPABChangedSinceLastSave;
	}

	public boolean isPabListSetInProgress() {
		return isPabListSetInProgress;
	}

	public void setPabListSetInProgress(boolean pabListSetInProgress) {
		isPabListSetInProgress = pabListSetInProgress;
	}
	/**
	 * Returns 0 for every case it skips: already in progress, unsupported by CMS, empty list, or
	 * already up to date. Otherwise it returns the listSet code, or -1 on a RemoteException. A 0
	 * from listSet means only that the request was accepted; completion arrives later through
	 * acNlpUICallback.listSetFinished, which clears the in-progress flag and saves the checksum.
	 */
	public int initPrivateContacts(List<? extends VREBaseContactObject> addressBook, boolean forceUpdate) {

		if (this.isPrivateInitializationInProgress){
			Log.d(TAG, "Private Address book initialization in progress - not running again");
			return 0;
		}

		if (!getAcnlpSettings().isCmsPrivateSupported()) {
			Log.d(TAG, "Private Address book is not supported according to cms attribute");
			getAcnlpSettings().setPrivateEnabled(false);
			this.isPrivateInitializationInProgress = false;
			this.isPabListSetInProgress = false;
			return 0;
		}

		// Set before any remote work, so a second call made while this load is running returns at
		// the guard above.
		this.isPrivateInitializationInProgress = true;
		AcNlpContactList grammar = new AcNlpContactList();
		grammar.setType(AcNlpContactList.ASR_TYPE_PRIVATE);

		AcNlpRawList rawPrivateList = new AcNlpRawList();
		// The cast does not copy the list; the raw list refers to the caller's list object.
		rawPrivateList.contacts = (List<VREBaseContactObject>) addressBook;

		//Convert the privateContactsList to acNlpContactsList
		if (rawPrivateList.contacts == null || rawPrivateList.contacts.isEmpty()) {
			Log.d(TAG, "Private contacts are empty - initializing canceled");
			getAcnlpSettings().setPrivateEnabled(false);
			this.isPrivateInitializationInProgress = false;
			this.isPabListSetInProgress = false;

			// An empty address book is reported to the listener as a successful private load with
			// result "ok", even though no listSet is sent.
			AcNlpListSetResult resultList = new AcNlpListSetResult();
			resultList.type = AcNlpContactList.ASR_TYPE_PRIVATE;
			resultList.result = "ok";

			if (this.generalCallbackListener != null) {
				this.generalCallbackListener.listSetFinished(LIST_SET_TYPE.PRIVATE, true, resultList);
			}

			return 0;
		}

		// Both checks run before the decision; isPABExists makes its own synchronous remote call.
		boolean isPabChanged = isPABCHangedSinceLastSave((List) addressBook);
		boolean isPabExists = isPABExists();
		Log.d(TAG, "initPrivateContacts() : " +
				"force update pab : " + forceUpdate + " ; " +
				"PAB has changed : " + isPabChanged + " ; " +
				"engine has pab saved : " + isPabExists);
		// The load is skipped only when all three hold: no forced update, an unchanged checksum,
		// and an engine that reports a saved list. For example, with the same contacts but an
		// engine that lost its list, isPabExists is false, so the list is sent again.
		if (!forceUpdate && !isPabChanged && isPabExists) {
			Log.d(TAG, "No need to call listSet - pab is up to date ...");
			getAcnlpSettings().setPrivateEnabled(true);
			this.isPrivateInitializationInProgress = false;
			this.isPabListSetInProgress = false;
			return 0;
		}

		grammar.raw = rawPrivateList;

		AcNlpContactLists grammarList = new AcNlpContactLists();

		grammarList.grammars.add(grammar);
		grammarList.user = "private";

		int ilRet = 0;

		try {
			if (this.generalCallbackListener != null) {
				// Listeners get listSetStarted before the remote call, so they hear of the load
				// even if that call fails.
				this.generalCallbackListener.listSetStarted(LIST_SET_TYPE.PRIVATE);
			}
			long start = System.currentTimeMillis();
			Log.d(TAG, "initPrivateContacts - calling listSet");
			ilRet = listSet(grammarList);
			isPabListSetInProgress = true;
			long duration = (System.currentTimeMillis() - start);

			Log.d(TAG, "initPrivateContacts - AcNlpServiceConnection.listSet sync was ended" +
					" ; Time : " + duration +
					" ; Err - " + ilRet);
			// A nonzero synchronous code is handled as the end of this attempt: private contacts
			// are disabled, both flags are cleared, and failure is reported to the listener right
			// away.
			if (ilRet != 0) {
				getAcnlpSettings().setPrivateEnabled(false);
				AcNlpListSetResult resultList = new AcNlpListSetResult();
				resultList.type = AcNlpContactList.ASR_TYPE_PRIVATE;
				resultList.result = "error";
				this.isPrivateInitializationInProgress = false;
				this.isPabListSetInProgress = false;
				Log.d(TAG, "initPrivateContacts - error starting listSet" +
						" ; Err - " + ilRet);

				if (this.generalCallbackListener != null) {
					this.generalCallbackListener.listSetFinished(LIST_SET_TYPE.PRIVATE, false, resultList);
				}
			}
			return ilRet;

		} catch (RemoteException e) {
			Log.d(TAG, "caught exception " + e.getMessage(), e);
			getAcnlpSettings().setPrivateEnabled(false);
			ilRet = -1;

			AcNlpListSetResult resultList = new AcNlpListSetResult();
			resultList.type = AcNlpContactList.ASR_TYPE_PRIVATE;
			resultList.result = "error";
			if (this.generalCallbackListener != null) {
				this.generalCallbackListener.listSetFinished(LIST_SET_TYPE.PRIVATE, false,
						resultList);
			}

			this.isPrivateInitializationInProgress = false;
			this.isPabListSetInProgress = false;

		}

		return ilRet;

	}

	/**
	 * Builds a one-grammar request that points the engine at the resource's enterprise list file;
	 * the caller sets the user tag.
	 */
	private AcNlpContactLists getEnterpriseList(EngineResource epResource) {
		AcNlpContactLists grammarList = new AcNlpContactLists();
		AcNlpContactList grammar = new AcNlpContactList();
		grammar.setType(AcNlpContactList.ASR_TYPE_ENTERPRISE);
		grammar.path = epResource.getEnterpriseListPath();

		grammarList.grammars.add(grammar);
		return grammarList;
	}

	//endregion

	public void startAudioService() {
		// Does nothing if a binder is already held. new Handler() binds to the calling thread's
		// Looper, so this must run on a thread that has one. The installed listener replaces any
		// previous one and flips isEngineConnected on that thread once the service connects.
		Log.d(TAG, "startAudioService()");
		if (service != null) {
			return;
		}
		handler = new Handler();

		setListener(new AcNlpListener() {
			@Override
			public void onServiceStart() {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							isEngineConnected = true;
						}
					});
				}
			}
		});

		Context context = getAppContext();

		Intent intent = new Intent(context, AcNlpService.class);
		// The service is started as well as bound, so under Android's rules it keeps running after
		// unbinding until stopService is called.
		context.startService(intent);
		// Binding completes asynchronously; service is set only in connection.onServiceConnected,
		// and wrappers called before then return -1.
		context.bindService(intent, connection, Context.BIND_IMPORTANT);
	}

	/**
	 * Unbinds only while a binder is held, then drops it, so a second call is a no-op.
	 */
	public void unbindAudioService(){
		Context context = getAppContext();
		if (this.connection != null ) {
			if (this.service != null) {
				try {
					context.unbindService(this.connection);
				} catch (Exception e) {
					Log.e(TAG, "Unbind service exception", e);
				}
				this.service = null;
			}
		}
	}

	/**
	 * Runs stopService about one second later on the calling thread's Looper; the Handler needs a
	 * Looper on that thread.
	 */
	public void stopServiceInBackground(){
		Handler handler = new Handler();
		Runnable r = new Runnable() {
			public void run() {
				Log.d(TAG, "Calling : " + "AcNlpServiceConnection.stopService()");
				AcNlpServiceConnection.this.stopService();
			}
		};
		handler.postDelayed(r, 1000);
	}

	/**
	 * Ends an active recognition, terminates the engine with flags -1, then stops the Android
	 * service. Any failure in the remote steps is logged and the Android service is still stopped.
	 * A missing binder makes service.terminate throw, which the broad catch absorbs.
	 */
	private void stopService() {
		Log.i(TAG, "stopService()");
		AcNlpEngineState engineState = AcNlpEngineState.IDLE;
		try {
			engineState = getEngineState();
			if (engineState == AcNlpEngineState.RECOGNIZE) {
				Log.d(TAG, "AcNlpServiceConnection.recognizeEnd() - start");

				this.recognizeEnd();
				Log.d(TAG, "AcNlpServiceConnection.recognizeEnd() - end");


			}
			Log.d(TAG, "service.terminate(-1) - start");
			service.terminate(-1);
			Log.d(TAG, "service.terminate(-1) - end");
		} catch (Exception oops) {
			Log.d(TAG, "oops: " + oops.getMessage());
		}

		Context context = this.getAppContext();
		if (context != null) {
			Intent intent = new Intent(context, AcNlpService.class);
			Boolean rc = context.stopService(intent);
			Log.d(TAG, "stopService rc: " + rc);
		}

	}

	/**
	 * The callback object passed here is the one through which the engine delivers every later
	 * event: prepared, listening, recognized and listSetFinished.
	 */
	private int init(AcNlpInitParams initParams) throws RemoteException {
		if (service == null) {
			Log.d(TAG, "Service not yet initiated");
			return -1;
		}
		Gson gson = new Gson();

		// Convert the Java Object to JSON
		String jsonGrammars = gson.toJson(initParams);
		return service.init(jsonGrammars, acNlpUICallback);
	}

	/**
	 * Clears the listener only when the given one equals the registered one, and returns whether
	 * it did; a different or null argument leaves the registration in place.
	 */
	public boolean removeGeneralCallBackListener(IAcnlpGeneralCallback generalCallBackListener){
		if (isGeneralCallBackListenerEquals(generalCallBackListener)) {
			this.setGeneralCallbackListener(null);
			return true;
		}
		return false;
	}

	/**
	 * Same rule as removeGeneralCallBackListener, applied to the recognition callback.
	 */
	public boolean removeRecognitionCallbackListener(IAcNlpRecognitionCallback recognitionCallbackListener) {
		if (isRecognitionCallBackEquals(recognitionCallbackListener)) {
			this.setRecognitionCallback(null);
			return true;
		}
		return false;
	}

	/**
	 * Either side being null yields false, so passing null never clears a registration.
	 */
	private boolean isGeneralCallBackListenerEquals(IAcnlpGeneralCallback compareTo) {
		if (this.generalCallbackListener==null) {
			return false;
		}
		if (compareTo == null) {
			return false;
		}

		return this.generalCallbackListener.equals(compareTo);
	}

	private boolean isRecognitionCallBackEquals(IAcNlpRecognitionCallback compareTo){
		if (this.recognitionCallback==null) {
			return false;
		}
		if (compareTo==null) {
			return false;
		}

		return this.recognitionCallback.equals(compareTo);
	}

	public IAcnlpGeneralCallback getGeneralCallbackListener() {
		return generalCallbackListener;
	}

	public void setGeneralCallbackListener(IAcnlpGeneralCallback generalCallbackListener) {
		this.generalCallbackListener = generalCallbackListener;
	}

	public IAcNlpRecognitionCallback getRecognitionCallback() {
		return recognitionCallback;
	}

	public void setRecognitionCallback(IAcNlpRecognitionCallback recognitionCallback) {
		this.recognitionCallback = recognitionCallback;
	}

	/**
	 * Bridge from engine events to this class. It updates shared flags and settings, then forwards
	 * each event to whichever app callback is registered at that moment.
	 */
	private IAcNlpUICallback acNlpUICallback = new IAcNlpUICallback() {
		@Override
		public void prepared(boolean state, String message) throws RemoteException {
			// Storing the state lets the next recognize skip its own prepare. The message must be
			// the exact name of a UICallbackError constant, or valueOf throws.
			recognizePrepare = state;
			if (recognitionCallback != null) {
				recognitionCallback.prepared(state, IAcNlpRecognitionCallback.UICallbackError.valueOf(message));
			}
		}

		@Override
		public void listening() throws RemoteException {
			if (recognitionCallback != null) {
				recognitionCallback.listening();
			}
		}

		@Override
		public void recognized(boolean state, String result, String operation) throws RemoteException {

			// Unless the user canceled, which already sent recognizeEnd, the session is ended on a
			// new thread, so this callback does not wait on that remote call; a failure there is
			// ignored.
			if (!userCanceledRecognition) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							recognizeEnd();
						} catch (RemoteException e) {

						}
					}
				}).start();
			}
			if (recognitionCallback != null) {
				Gson gson = new Gson();

				// The operation JSON carries the operation code and results; a null parse result
				// means nothing is forwarded.
				AcNlpRecognitionResult acNlpRecognitionResult = gson.fromJson(operation, AcNlpRecognitionResult.class);
				if (acNlpRecognitionResult != null) {
					int resultOp = acNlpRecognitionResult.getOperation();
					// Later checks overwrite earlier ones, so USER_ABORT beats
					// RECOGNIZE_NO_RESULTS, which beats RECOGNIZE_ERROR. For example, a failed
					// state with an empty result list reports RECOGNIZE_NO_RESULTS.
					IAcNlpRecognitionCallback.UICallbackError uiCallbackError = IAcNlpRecognitionCallback.UICallbackError.NONE;
					if (!state){
						uiCallbackError = IAcNlpRecognitionCallback.UICallbackError.RECOGNIZE_ERROR;
					}

					if (acNlpRecognitionResult.getResults() ==null || acNlpRecognitionResult.getResults().size()==0){
						uiCallbackError = IAcNlpRecognitionCallback.UICallbackError.RECOGNIZE_NO_RESULTS;
					}

					if (userCanceledRecognition) {
						uiCallbackError = IAcNlpRecognitionCallback.UICallbackError.USER_ABORT;
						userCanceledRecognition = false;
					}

					// The codes match the request flags: 2, 4 and 6 come from
					// getRecognitionContactsFlag (private, enterprise, both), 8 from
					// recognizeDynamic and 16 from recognizeDevices. Any other code is not
					// forwarded.
					switch (resultOp) {
						case 2:
						case 4:
						case 6:
							recognitionCallback.recognizedContacts(uiCallbackError, acNlpRecognitionResult);
							break;
						case 16:
							// Only the first result's device is reported, or null when there are
							// no results.
							AcNlpUserResult devicesUserResult = null;
							if (acNlpRecognitionResult.getResults() != null && acNlpRecognitionResult.getResults().size() > 0) {
								devicesUserResult = acNlpRecognitionResult.getResults().get(0);
							}

							recognitionCallback.recognizedDevices(uiCallbackError, devicesUserResult != null ? devicesUserResult.device : null);
							break;
						case 8:
							recognitionCallback.recognizedDynamic(uiCallbackError, acNlpRecognitionResult);
							break;
					}
				}
			}

		}

		@Override
		public void listSetFinished(boolean state, String message) throws RemoteException {
			// For a private-type result, a success saves the result and the pending checksum.
			// Private stays enabled if either this load succeeded or the engine still reports a
			// saved list. Enterprise results, including type 5, set enterpriseEnabled from state.
			// Every other type is forwarded as PRIVATE, the default.
			AcNlpListSetResult result;
			IAcnlpGeneralCallback.LIST_SET_TYPE listSetType = IAcnlpGeneralCallback.LIST_SET_TYPE.PRIVATE;

			Log.d(TAG, "listSet finished with results : " + message + " ; success : " + state);

			//Convert the listSetResult JSON to AcNlpListSetResult
			Gson gson = new Gson();
			result = gson.fromJson(message, AcNlpListSetResult.class);

			if (result != null) {
				result.result.equalsIgnoreCase("ok");
				//Handle private contacts
				if (result.type == AcNlpContactList.ASR_TYPE_PRIVATE){
					if (state) {
						AcNlpServiceConnection.this.getAcnlpSettings().setLastPrivateListSetResult(result);
						if (AcNlpServiceConnection.this.pabCheckSum != null) {
							String currentPabCheckSum = AcNlpServiceConnection.this.getAcnlpSettings().getLastPrivateContactsCheckSumMD5();
							Log.d(TAG, "Setting new PAB checksum ; Old : " + currentPabCheckSum + " ; New : " + AcNlpServiceConnection.this.pabCheckSum);
							AcNlpServiceConnection.this.getAcnlpSettings().setLastPrivateContactsCheckSumMD5(AcNlpServiceConnection.this.pabCheckSum);
							// Cleared after saving, so a later result cannot write the same digest
							// again without a new comparison.
							AcNlpServiceConnection.this.pabCheckSum = null;
						}
						Log.d(TAG, "private contacts set");
					}

					// A fresh synchronous status query. For example, a failed reload (state false)
					// while an older list is still saved keeps private contacts enabled.
					boolean isPabExists = isPABExists();
					Log.d(TAG, "LIST_SET_INFO pab already exist : " + isPabExists);
					AcNlpServiceConnection.this.getAcnlpSettings().setPrivateEnabled(state || isPabExists);
					Log.d(TAG, "PRIVATE_CONTACTS_MODE : " + AcNlpServiceConnection.this.getAcnlpSettings().isPrivateEnabled());
				}
				else if (result.type == AcNlpContactList.ASR_TYPE_ENTERPRISE || result.type == 5) {
					listSetType = LIST_SET_TYPE.ENTERPRISE;
					AcNlpServiceConnection.this.getAcnlpSettings().setEnterpriseEnabled(state);
				}
				if (generalCallbackListener != null) {
					generalCallbackListener.listSetFinished(listSetType, state, result);
				}

				// Cleared after the listener runs, so a new initPrivateContacts started inside
				// that callback still hits the guard.
				if (result.type == AcNlpContactList.ASR_TYPE_PRIVATE) {
					isPrivateInitializationInProgress = false;
				}
			}
		}

		@Override
		public void hotwordRecognized(String keyword) throws RemoteException {

		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	};

	/**
	 * onServiceConnected wraps the raw binder with the AIDL Stub and fires the listener installed
	 * by startAudioService. A disconnect drops the proxy, so wrappers return -1 or IDLE until the
	 * service reconnects.
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder ibinder) {
			Log.i(TAG, "AcNlpServiceConnection service connected");
			service = IAcNlpService.Stub.asInterface(ibinder);

			if (AcNlpServiceConnection.this.getListener()!=null)
			{
				AcNlpServiceConnection.this.getListener().onServiceStart();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "AcNlpServiceConnection service disconnected");
			service = null;
		}
	};

	/**
	 * Marks the engine uninitialized only when the remote call returns; a RemoteException is
	 * logged and rethrown, and the flag keeps its value.
	 */
	private int terminate(int flags) throws RemoteException {
		if (service == null) {
			return -1;
		}
		int rc;
		try {
			rc = service.terminate(flags);
			isEngineInitialized = false;
		} catch (RemoteException e) {
			Log.e(TAG, "Error terminating engine service", e);
			throw e;
		}

		return rc;
	}

	/**
	 * With initializeEngine set, this ends any active recognition (errors ignored), terminates
	 * with flags 0 and initializes again. Enterprise contacts are reloaded in both cases. A
	 * RemoteException from terminate skips both initACNLP and the enterprise reload, with no
	 * report.
	 */
	public void restartEngine(boolean initializeEngine){
		try {
			if (initializeEngine) {
				try {
					AcNlpEngineState acNlpEngineState = AcNlpServiceConnection.this.getEngineState();
					if (acNlpEngineState == AcNlpEngineState.RECOGNIZE){
						AcNlpServiceConnection.this.recognizeEnd();
					}
				} catch (Exception ex){

				}

				Log.d(TAG, "Calling terminate");
				AcNlpServiceConnection.this.terminate(0);
				Log.d(TAG, "Calling initACNLP");
				AcNlpServiceConnection.this.initACNLP();
			}
			Log.d(TAG, "Calling updateEngine");
			this.updateEnterpriseContacts();

		} catch (RemoteException oops) {

		}
	}

	private int listSet(AcNlpContactLists grammarList) throws RemoteException {
		if (service == null) {
			return -1;
		}

		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

		// Convert the Java Object to JSON
		String jsonGrammarList = gson.toJson(grammarList, AcNlpContactLists.class);
		jsonGrammarList = EmojiParser.removeAllEmojis(jsonGrammarList);

		Log.d(TAG, "listSet grammarList: " + jsonGrammarList);

		return listSet(jsonGrammarList);
	}

	/**
	 * A fixed status query whose numeric return code is what isPABExists compares against.
	 */
	private int listSetInfo() throws RemoteException {
		String paramListInfo = "{\"grammars\": [{\"type\": 2,\"info\": \"status\"}]}";
		return listSet(paramListInfo);
	}

	private int listSet(String jsonListSet) throws RemoteException {
		if (service == null) {
			return -1;
		}
		return service.listSet(jsonListSet);
	}

	/**
	 * Maps the engine's state string onto the enum; an unknown or null string makes valueOf throw,
	 * and the catch leaves IDLE.
	 */
	private AcNlpEngineState getEngineState() throws RemoteException {
		if (service == null) {
			return AcNlpEngineState.IDLE;
		}

		AcNlpEngineState result = AcNlpEngineState.IDLE;

		String state = service.getEngineState();
		try {
			result = AcNlpEngineState.valueOf(state);
		} catch (Exception oops) {
		}

		return result;
	}

	/**
	 * Picks a dialect from the SIM country's supported list in four steps, and falls back to en_us
	 * when that list is missing or empty. First, a non-English app language is matched by prefix:
	 * "fr_fr" matches supported "FR_FR" once lowercased. Next, the device locale is normalized
	 * ("fr-FR" becomes "fr_fr") and matched exactly unless it is English. Then the first
	 * non-English supported dialect already downloaded is used. Last, the first supported entry is
	 * returned. currentLocalLanguage must be non-null.
	 */
	public String getRecommendedRecognitionLanguage(String currentLocalLanguage, String currentDeviceLocale, Set<String> deviceResourceDownloaded){

		String[] supportedLanguagesArray = getCountriesResource().getCountry(getSimCountryIso()).getSupportedLanguages();
		if (supportedLanguagesArray==null || supportedLanguagesArray.length==0){
			return "en_us";
		}

		boolean isEnglish = currentLocalLanguage.equalsIgnoreCase("en");
		if (!isEnglish) {
			for (String supportedDialect : supportedLanguagesArray) {
				supportedDialect = supportedDialect.toLowerCase(Locale.US);

				if (currentLocalLanguage.startsWith(supportedDialect)) {
					return supportedDialect;
				}
			}
		}

		//Backup condition - use device
		if (currentDeviceLocale != null) {
			currentDeviceLocale = currentDeviceLocale.toLowerCase(Locale.US);
			currentDeviceLocale = currentDeviceLocale.replaceAll("-", "_");
			isEnglish = currentDeviceLocale.startsWith("en");
			if (!isEnglish){
				for (String supportedDialect: supportedLanguagesArray){
					supportedDialect = supportedDialect.toLowerCase(Locale.US);
					if (currentDeviceLocale.equals(supportedDialect)){
						return supportedDialect;
					}
				}
			}
		}

		//Third backup - use downloaded resources
		for (String supportedDialect: supportedLanguagesArray) {
			supportedDialect = supportedDialect.toLowerCase(Locale.US);

			if (supportedDialect.startsWith("en")) {
				continue;
			}
			if (deviceResourceDownloaded.contains(supportedDialect)) {
				return supportedDialect;
			}
		}

		// Unlike the other returns, this entry is returned as stored, without lowercasing.
		return supportedLanguagesArray[0];
	}

	/**
	 * Merges the downloaded resources into the installed list, saves it as comma-separated file
	 * names, and syncs the current recognition resource. On a first install, the list is just the
	 * downloaded files, with restart and first-time both true. Otherwise each new file replaces
	 * installed files of the same type and dialect. For example, installed [lp he_il v1, ep he_il]
	 * plus downloaded lp he_il v2 gives [ep he_il, lp he_il v2] with restart set.
	 */
	public EngineDownloadResult downloadFilesFinished(EngineResource... downloadedResources) {

		if (downloadedResources==null){
			return null;
		}

		List<EngineResource> filesToDownloadList = null;
		boolean restartEngine = false;
		boolean firstTimeDownload = false;
		//Handling updated files - remove old files if necessary and update the installed files pref.
		ArrayList<EngineResource> installedFiles = EngineConfiguration
				.getInstalledResources(getAcnlpSettings().getInstalledResourcesFilenames());

		if (installedFiles == null || installedFiles.size() == 0) {
			//First time download
			firstTimeDownload = true;
			restartEngine = true;
			filesToDownloadList = Arrays.asList(downloadedResources);
		} else {
			// A shallow copy, so removing from the new list does not disturb installedFiles while
			// the loop below iterates it.
			filesToDownloadList = (List<EngineResource>) installedFiles.clone();
			Log.d(TAG, "downloadFilesFinished() -> Installed resource files : " + installedFiles);
			Log.d(TAG, "downloadFilesFinished() -> Downloaded resource files : " + downloadedResources);
			for (EngineResource newFile : downloadedResources) {
				// Uses EngineResource.equals, so a file already installed leaves the list and the
				// restart flags unchanged.
				if (!installedFiles.contains(newFile)) {
					//Files need to be refreshed
					for (EngineResource oldFile : installedFiles) {
						if (newFile.resourceType == oldFile.resourceType && newFile.getDialect().equals(oldFile.getDialect())) {
							//Old file is replaced by the new file - remove it from the list
							filesToDownloadList.remove(oldFile);
						}
					}

					filesToDownloadList.add(newFile);
					if (newFile.resourceType == EngineResource.ResourceType.lp) {
						//New LP files was downloaded - engine will need to restart (with all resource files)
						restartEngine = true;
						firstTimeDownload = true;
					}
				}
			}
		}
		Log.d(TAG, "downloadFilesFinished() -> Updated installed resource files : " + filesToDownloadList);
		StringBuilder sbFilesToDownloadListBuilder = new StringBuilder();
		for (EngineResource resource : filesToDownloadList) {
			if (sbFilesToDownloadListBuilder.length() > 0) {
				sbFilesToDownloadListBuilder.append(",");
			}
			sbFilesToDownloadListBuilder.append(resource.fileName);
		}

		String installedResources = sbFilesToDownloadListBuilder.toString();
		getAcnlpSettings().setInstalledResourcesFilenames(installedResources);

		//Refresh current enginesettings.

		EngineResource currentRecognitionEngine = getAcnlpSettings().getCurrentRecognitionResource();
		// Requires at least one downloaded resource and at least one installed resource for its
		// dialect; the first entry found becomes the dialect's primary engine.
		List<EngineResource> specificDialectResources = EngineConfiguration.getInstalledResourcesForTypeAndDialect(EngineResource.ResourceType.any, downloadedResources[0].getDialect());

		EngineResource currentDialectPrimaryEngine = specificDialectResources.get(0);

		// The current resource is replaced when it is missing, or when its dialect or resrouceId
		// differs from the primary engine's.
		boolean diffRecEngine = currentRecognitionEngine == null || !currentDialectPrimaryEngine.getDialect().equals(currentRecognitionEngine.getDialect())
				|| !currentDialectPrimaryEngine.resrouceId.equals(currentRecognitionEngine.resrouceId);
		if (diffRecEngine) {
			getAcnlpSettings().setCurrentRecognitionResource(currentDialectPrimaryEngine);
		}

		return new EngineDownloadResult(installedResources, restartEngine, firstTimeDownload);
	}

	/**
	 * Chooses backend (CMS) files for the requested dialects and drops those already installed.
	 * Enterprise files are filtered only when CMS disables enterprise but supports private.
	 * Matching compares lowercase dialects with '-' turned into '_', so a request for "en-US"
	 * matches a file whose dialect is "en_us". The result is null when CMS lists no files.
	 */
	public ArrayList<EngineResource> getFilesToDownloadBySupportedDialects(String ... supportedDialects){
		boolean filterEp = true;
		if (getAcnlpSettings().isCmsEnterpriseSupported() || !getAcnlpSettings().isCmsPrivateSupported()) {
			filterEp = false;
		}

		String supportedDialect = getAcnlpSettings().getSupportedResourcesFileNames();
		if (supportedDialect == null || supportedDialect.equals("")) {
			Log.e(TAG, "No available languages by back end (CMS) are set - will not be able to download - return null");
			return null;
		}

		String[] dialectFiles = supportedDialect.split(",");
		StringBuilder sbDesiredFiles = new StringBuilder();
		for (int i = 0; i < dialectFiles.length; i++) {
			String fileName = dialectFiles[i];
			EngineResource engineResource = EngineConfiguration.parseEngineResource(fileName);
			if (filterEp && engineResource.resourceType == EngineResource.ResourceType.ep) {
				continue;
			}
			String desiredDialect = engineResource.getDialect().toLowerCase(Locale.US).replace("-", "_");

			for (String localeDialect : supportedDialects) {
				localeDialect = localeDialect.toLowerCase(Locale.US).replaceAll("-", "_");
				if (desiredDialect.equals(localeDialect)) {
					if (sbDesiredFiles.length() > 0) {
						sbDesiredFiles.append(",");
					}
					sbDesiredFiles.append(fileName);
					break;
				}
			}
		}

		//No file matched the given dialects - use country card according to ISO code
		if (sbDesiredFiles.length() == 0 ) {
			String simCountryIso = getSimCountryIso();

			if (simCountryIso == null || simCountryIso.isEmpty()) {
				simCountryIso = "il";
			}

			String[] country_supportLanguages = getCountriesResource().getCountry(simCountryIso).getSupportedLanguages();
			// A country with at most one listed language takes every English file instead.
			if (country_supportLanguages == null || country_supportLanguages.length <= 1){
				for (String fileName : dialectFiles) {
					EngineResource engineResource = EngineConfiguration.parseEngineResource(fileName);
					String dialect = engineResource.getDialect().toLowerCase(Locale.US).replace("-", "_");
					if (dialect.startsWith("en")) {
						if (sbDesiredFiles.length() > 0) {
							sbDesiredFiles.append(",");
						}
						sbDesiredFiles.append(fileName);
					}
				}
			} else {
				boolean foundDialect = false;

				// Languages are tried in country order, and every file matching the first language
				// that matches anything is taken.
				for (String countrySupportedLanguage : country_supportLanguages) {
					countrySupportedLanguage = countrySupportedLanguage.toLowerCase(Locale.US);
					for (String fileName : dialectFiles) {
						EngineResource engineResource = EngineConfiguration.parseEngineResource(fileName);
						String desiredDialect = engineResource.getDialect().toLowerCase(Locale.US).replace("-", "_");
						if (countrySupportedLanguage.equals(desiredDialect)) {
							foundDialect = true;
							if (sbDesiredFiles.length() > 0) {
								sbDesiredFiles.append(",");
							}
							sbDesiredFiles.append(fileName);
						}
					}
					if (foundDialect) {
						break;
					}
				}
			}
		}

		//Backup if nothing was found - return first file from supported files
		if (sbDesiredFiles.length() == 0){
			// Final fallback: splitting a non-empty string yields at least one element, so the
			// first CMS file is always available here.
			sbDesiredFiles.append(dialectFiles[0]);
		}

		ArrayList<EngineResource> filesToDownloadList = EngineConfiguration.getInstalledResources(sbDesiredFiles.toString());
		ArrayList<EngineResource> filesInstalledInPhone = EngineConfiguration.getInstalledResources(getAcnlpSettings().getInstalledResourcesFilenames());
		// A shallow copy, so removals are safe while iterating filesToDownloadList.
		ArrayList<EngineResource> updatedDownloadFileList = (ArrayList<EngineResource>)filesToDownloadList.clone();

		// With nothing recorded as installed, the full selection is returned and
		// lastFilesToDownloadList is not updated.
		if (filesInstalledInPhone == null){
			return updatedDownloadFileList;
		}
		//Checking if fileToDownload exists in phone and marking for removal if required
		for (EngineResource resourceFile : filesToDownloadList){
			for (EngineResource filesInPhone : filesInstalledInPhone){
				if (resourceFile != null && filesInPhone != null) {
					if (resourceFile.equals(filesInPhone)){
						updatedDownloadFileList.remove(resourceFile);
					}
				}
			}
		}

		Log.d(TAG, "getFilesToDownloadBySupportedDialects() : " + "Those are the installed files : " + filesInstalledInPhone);
		Log.d(TAG, "getFilesToDownloadBySupportedDialects() : " + "The following files should be downloaded : " + updatedDownloadFileList);
		lastFilesToDownloadList = updatedDownloadFileList;
		return updatedDownloadFileList;
	}

	/**
	 * Derives the country from the first three digits of the SIM operator code, which are the
	 * mobile country code, looked up in MccTable. The TelephonyManager country ISO is only logged.
	 * For example, an operator code "42501" becomes 425 for the lookup. Fixed fallbacks apply when
	 * the operator code or the lookup result is empty.
	 */
	public String getSimCountryIso(){
		TelephonyManager tm = (TelephonyManager) this.appContext.getSystemService(Context.TELEPHONY_SERVICE);
		String currentDetectedCountryCode = tm.getSimCountryIso();
		String operatorCode = tm.getSimOperator();
		String operatorCountryCode;


		if (operatorCode == null || operatorCode.isEmpty()) {
			Log.d(TAG, "No SIM operator code available - fallback to 425 - Israel");
			operatorCode = "425";
		}

		String operatorCodeStr = operatorCode.substring(0,3);


		operatorCountryCode = MccTable.countryCodeForMccUpperCase(Integer.parseInt(operatorCodeStr));

		if (operatorCountryCode == null || operatorCountryCode.isEmpty()) {
			operatorCountryCode = "il";
		}

		Log.d(TAG, "TelephonyManager / getSimCountryIso() : " +
				"operator code - " + operatorCodeStr + " ; " +
				"Operator countryCode - " + operatorCountryCode + " ; " +
				"Current country iso code - " + currentDetectedCountryCode);

		return operatorCountryCode;
	}

	/**
	 * Parses the bundled countries JSON once, sorts it and caches it. If the resource is missing,
	 * this returns null and tries again on the next call.
	 */
	public Countries getCountriesResource(){

		if (countries == null) {
			Gson gson = new Gson();
			try {
				Resources resources = getAppContext().getResources();
				InputStream inputStream = resources.openRawResource(R.raw.countries);

				Reader reader = new InputStreamReader(inputStream);

				countries = gson.fromJson(reader, Countries.class);
				countries.sortCountries();
			} catch (Resources.NotFoundException e) {
				Log.e(TAG, "Error reading countries from resources", e);
				countries = null;
			}
		}

		return countries;

	}

	/**
	 * Returns backend dialects that appear in the SIM country's language list, in country order
	 * and without duplicates. For example, country languages [he-IL, en-US] with backend files for
	 * en_us and he_il give [he_il, en_us].
	 */
	public List<String> getAvailableDialects(){
		List<String> dialects = new ArrayList<String>();

		String countryCode = AcNlpServiceConnection.getInstance().getSimCountryIso();

		/*
			Dialects are taken from the country card that corresponds to phone country code,
			limited to the dialects of the back end resources
		 */
		if (countryCode == null || countryCode.isEmpty()) {
			countryCode = "il";
		}

		String[] countryDialects = getCountriesResource().getCountry(countryCode).getSupportedLanguages();
		String[] backEndResources = getAcnlpSettings().getSupportedResourcesFileNames().split(",");

		for (String countryLocale : countryDialects){
			countryLocale = countryLocale.toLowerCase(Locale.US).replaceAll("-", "_");
			for (String backEndResourceFileName : backEndResources){
				EngineResource engineResource = EngineConfiguration.parseEngineResource(backEndResourceFileName);
				String backEndResourceDialect = engineResource.getDialect().toLowerCase(Locale.US).replaceAll("-", "_");
				if (countryLocale.equals(backEndResourceDialect) && !dialects.contains(backEndResourceDialect)){
					dialects.add(backEndResourceDialect);
					break;
				}
			}
		}

		return dialects;
	}

	//region Recognition Functions
	private int recognizePrepare(final int lNLPType, final AcNlpRecAndPrepParamList paramList) throws RemoteException {
		// Sends the prepare parameters as JSON and sets recognizePrepare when the engine returns
		// 0; -1 when no binder is held.
		Log.d(TAG, "recognizePrepare() : " + "lNLPType-" + lNLPType + " ; " + "AcNlpRecAndPrepParamList-" + paramList);
		if (service == null) {
			return -1;
		}
		Gson gson = new Gson();
		// Convert the Java Object to JSON
		String paramListStr = gson.toJson(paramList);

		Log.d(TAG, "recognizePrepare paramList: " + paramListStr);

		int rc = service.recognizePrepare(lNLPType, paramListStr);
		if (rc == 0) {
			recognizePrepare = true;
		}
		return rc;
	}

	/**
	 * Adds 4 when enterprise is enabled by both engine state and the user, and 2 for private under
	 * the same rule, giving 0, 2, 4 or 6. A 0 is passed on to recognize unchanged.
	 */
	private int getRecognitionContactsFlag(){
		int lNLPType = 0;
		if (getAcnlpSettings().isEnterpriseEnabled() && getAcnlpSettings().isUserEnterpriseEnabled()){
			lNLPType = lNLPType + 4;
		}
		if (getAcnlpSettings().isPrivateEnabled() && getAcnlpSettings().isUserPrivateEnabled()){
			lNLPType = lNLPType + 2;
		}

		Log.d(TAG, "Contact ASR Flag is: " + lNLPType);
		return lNLPType;
	}


	/**
	 * 16 is the operation code the recognized callback routes to recognizedDevices.
	 */
	public int recognizeDevices(AcNlpRecParamList paramList) throws RemoteException {
		return recognize(16, paramList);
	}

	/**
	 * 8 is the operation code the recognized callback routes to recognizedDynamic.
	 */
	public int recognizeDynamic(AcNlpRecParamList paramList) throws RemoteException {
		return recognize(8, paramList);
	}

	public int recognizeContacts(AcNlpRecParamList paramList) throws RemoteException {
		int rc_private = getRecognitionContactsFlag();
		return recognize(rc_private, paramList);
	}

	/**
	 * Prepares with default, empty parameters unless a prepare already succeeded, and returns the
	 * prepare error without recognizing. The caller's paramList goes only to the recognize call.
	 * The prepared flag is cleared on every path that reaches the engine, so each recognition
	 * needs a fresh prepare.
	 */
	private int recognize(final int _flags, final AcNlpRecParamList paramList) throws RemoteException {
		AcNlpRecAndPrepParamList recPrepParamList = new AcNlpRecAndPrepParamList();

		Log.d(TAG, "recognize() : " + "Calling recognizePrepare & Recognize : lNLPType-" + _flags + " ; " + "AcNlpRecParamList-" + paramList);
		if (service == null) {
			return -1;
		}

		if (recognizePrepare == false) {
			int lrc = recognizePrepare(_flags, recPrepParamList);
			recognizePrepare = false;
			if (lrc != 0) {
				Log.d(TAG, "recognize prepare error");
				return lrc;
			}
		}

		Gson gson = new Gson();
		// Convert the Java Object to JSON
		String paramListStr = gson.toJson(paramList);

		Log.d(TAG, "calling recognize with paramList: " + paramListStr);

		int ilRet = service.recognize(paramListStr);
		Log.d(TAG, "Recognize return " + ilRet);
		recognizePrepare = false;
		return ilRet;
	}

	private int recognizeEnd() throws RemoteException {
		AcNlpRecEndParamList recEndParamList = new AcNlpRecEndParamList();
		// The end request asks the engine to return no text results.
		recEndParamList.results = "false"; //We don't want to return text results

		if (service == null) {
			return -1;
		}
		Gson gson = new Gson();
		// Convert the Java Object to JSON
		String paramListStr = gson.toJson(recEndParamList);

		Log.d(TAG, "recognizeEnd() : " + "AcNlpRecParamList - " + paramListStr);

		return service.recognizeEnd(paramListStr);
	}

	/**
	 * The flag is set before ending, so the resulting recognized callback reports USER_ABORT and
	 * skips its own recognizeEnd. A RemoteException returns -1.
	 */
	public int cancelRecognition() {
		userCanceledRecognition = true;
		try {
			return this.recognizeEnd();
		} catch (RemoteException e) {
			return -1;
		}
	}

	//endregion

	public AcNlpListener getListener() {
		return listener;
	}

	/**
	 * startAudioService calls this and replaces whatever listener was set before.
	 */
	public void setListener(AcNlpListener listener) {
		this.listener = listener;
	}



}

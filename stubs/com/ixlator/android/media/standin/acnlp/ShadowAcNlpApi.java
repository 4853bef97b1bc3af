package com.ixlator.android.media.standin.acnlp;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixlator.android.media.acnlpauxiliary.AcNlpApi;
import com.ixlator.android.media.acnlpauxiliary.AcNlpCallbackEventReport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native speech recognizer behind AcNlpApi, which is not part of this build. It
 * is a Robolectric shadow of AcNlpApi that lets AcNlpEngine, AcNlpService and
 * AcNlpServiceConnection run under Robolectric. It keeps what the recognizer would hold: whether
 * it is initialised and with which dialect, the private contact list set through ACNLPListSet, and
 * the prepared recognition type. Events go to the AcNlpCallbackEventReport given at init: prepare,
 * listening and end before the call that causes them returns, list set and recognition results
 * later from the recognizer's own thread.
 *
 * It has no microphone input and no acoustic models, so a recognition hears no speech and its
 * result lists no match, unless a test hands it the words spoken (hear): a recognition of the
 * private list then lists each contact whose first and last name are those words. A list set
 * checks each contact the way the result reports it: a name word is usable when it is made of
 * letters; digits at a word's edge or inside it and other characters are marked.
 *
 * Register it with {@code @Config(shadows = ShadowAcNlpApi.class)} or the shadows line of
 * robolectric.properties.
 */
@Implements(value = AcNlpApi.class, isInAndroidSdk = false)
public class ShadowAcNlpApi {

	private static final String TAG = "ACNLP_STANDIN";

	private static final int ERR_NOT_INITIALIZED = AcNlpApi.ACNLP_ERR_FLAG | AcNlpApi.ACNLP_WRONG_USAGE;
	private static final int ERR_PARAM = AcNlpApi.ACNLP_ERR_FLAG | AcNlpApi.ACNLP_PARAM_INAVLID;
	private static final int ERR_BUSY = AcNlpApi.ACNLP_ERR_FLAG | AcNlpApi.ACNLP_ERR_BUSY;

	private static final ExecutorService events = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "acnlp-standin-events");
			t.setDaemon(true);
			return t;
		}
	});

	private static AcNlpCallbackEventReport callback;
	private static String dialect;
	private static List<JsonObject> privateContacts;
	private static int preparedType = -1;
	private static boolean recognizing;
	private static String heard;

	/**
	 * Forgets the recognizer's state, as a new process would; tests call it before each run.
	 */
	public static synchronized void reset() {
		callback = null;
		dialect = null;
		privateContacts = null;
		preparedType = -1;
		recognizing = false;
		heard = null;
	}

	/**
	 * The words the next recognition hears, e.g. a contact's name.
	 */
	public static synchronized void hear(String words) {
		heard = words;
	}

	/**
	 * The init JSON must name a dialect; ro_dir, when given, must be an existing folder.
	 */
	@Implementation
	protected int ACNLPInit(String iniJsonFile, AcNlpCallbackEventReport report, Context context) {
		JsonObject init = parse(iniJsonFile);
		if (init == null || report == null || !init.has("dialect") || init.get("dialect").isJsonNull())
			return ERR_PARAM;
		if (init.has("ro_dir") && !init.get("ro_dir").isJsonNull() && !new File(init.get("ro_dir").getAsString()).isDirectory())
			return AcNlpApi.ACNLP_ERR_FLAG | AcNlpApi.ACNLP_FILE_ERR;
		synchronized (ShadowAcNlpApi.class) {
			callback = report;
			dialect = init.get("dialect").getAsString();
			preparedType = -1;
			recognizing = false;
		}
		Log.d(TAG, "initialised for " + dialect);
		return AcNlpApi.ACNLP_NO_ERR;
	}

	@Implementation
	protected int ACNLPParameterSet(String json) {
		synchronized (ShadowAcNlpApi.class) {
			if (callback == null)
				return ERR_NOT_INITIALIZED;
		}
		return parse(json) == null ? ERR_PARAM : AcNlpApi.ACNLP_NO_ERR;
	}

	/**
	 * A grammar with "info": "status" asks whether a private list is stored: ACNLP_ERR_ALREADY_EXISTS
	 * if it is, ACNLP_FILE_ERR if not. Otherwise each grammar is loaded and its result reported
	 * through an ACNLP_EVENT_LIST_SET event: type 2 is a private list of contacts in raw, type 4
	 * an enterprise list at path.
	 */
	@Implementation
	protected int ACNLPListSet(String json) {
		JsonObject request = parse(json);
		final AcNlpCallbackEventReport report;
		synchronized (ShadowAcNlpApi.class) {
			if (callback == null)
				return ERR_NOT_INITIALIZED;
			report = callback;
		}
		if (request == null || !request.has("grammars") || !request.get("grammars").isJsonArray())
			return ERR_PARAM;
		JsonArray grammars = request.getAsJsonArray("grammars");
		for (JsonElement element : grammars) {
			JsonObject grammar = element.getAsJsonObject();
			if (grammar.has("info")) {
				synchronized (ShadowAcNlpApi.class) {
					return privateContacts != null ? AcNlpApi.ACNLP_ERR_ALREADY_EXISTS : AcNlpApi.ACNLP_FILE_ERR;
				}
			}
		}
		for (JsonElement element : grammars) {
			JsonObject grammar = element.getAsJsonObject();
			int type = grammar.has("type") ? grammar.get("type").getAsInt() : -1;
			final JsonObject result;
			final int rc;
			if (type == AcNlpApi.ACNLP_ASR_PRIVATE) {
				List<JsonObject> contacts = new ArrayList<JsonObject>();
				if (grammar.has("raw") && grammar.getAsJsonObject("raw").has("contacts")) {
					for (JsonElement c : grammar.getAsJsonObject("raw").getAsJsonArray("contacts"))
						contacts.add(c.getAsJsonObject());
				}
				result = checkContacts(contacts);
				synchronized (ShadowAcNlpApi.class) {
					privateContacts = contacts;
				}
				rc = AcNlpApi.ACNLP_NO_ERR;
			} else if (type == AcNlpApi.ACNLP_ASR_ENTERPRISE) {
				boolean found = grammar.has("path") && new File(grammar.get("path").getAsString()).exists();
				result = new JsonObject();
				result.addProperty("result", found ? "ok" : "error");
				result.addProperty("type", type);
				rc = found ? AcNlpApi.ACNLP_NO_ERR : AcNlpApi.ACNLP_ERR_FLAG | AcNlpApi.ACNLP_FILE_ERR;
			} else {
				return ERR_PARAM;
			}
			report(report, AcNlpApi.ACNLP_EVENT_LIST_SET, rc, result.toString());
		}
		return AcNlpApi.ACNLP_NO_ERR;
	}

	/**
	 * The type is the ASR flag mask; private (2) needs a private list set first. The command must
	 * be a JSON object. The prepare event is reported before this returns.
	 */
	@Implementation
	protected int ACNLPRecognizePrepare(int type, String json) {
		final AcNlpCallbackEventReport report;
		int rc = AcNlpApi.ACNLP_NO_ERR;
		synchronized (ShadowAcNlpApi.class) {
			if (callback == null)
				return ERR_NOT_INITIALIZED;
			if (recognizing)
				return ERR_BUSY;
			if (parse(json) == null)
				return ERR_PARAM;
			report = callback;
			if (type <= 0 || ((type & AcNlpApi.ACNLP_ASR_PRIVATE) != 0 && privateContacts == null))
				rc = AcNlpApi.ACNLP_ERR_FLAG | AcNlpApi.ACNLP_WRONG_USAGE;
			preparedType = rc == AcNlpApi.ACNLP_NO_ERR ? type : -1;
		}
		report.iAcNlpCallbackEventReport(AcNlpApi.ACNLP_EVENT_RECOGNIZE_PREPARE, rc, null, "");
		return rc;
	}

	/**
	 * Listens for speech of the prepared type; the command must be a JSON object. Listening is
	 * reported before this returns, the result later from the recognizer's thread. With no audio
	 * input nothing is heard, so the result lists no match.
	 */
	@Implementation
	protected int ACNLPRecognize(int type, String json) {
		final AcNlpCallbackEventReport report;
		synchronized (ShadowAcNlpApi.class) {
			if (callback == null)
				return ERR_NOT_INITIALIZED;
			if (recognizing)
				return ERR_BUSY;
			if (parse(json) == null)
				return ERR_PARAM;
			if (preparedType != type)
				return AcNlpApi.ACNLP_ERR_FLAG | AcNlpApi.ACNLP_WRONG_USAGE;
			recognizing = true;
			report = callback;
		}
		JsonObject result = new JsonObject();
		result.addProperty("operation", type);
		result.addProperty("model", Build.MODEL);
		result.addProperty("osVersion", Build.VERSION.RELEASE);
		result.add("results", matches(type));
		report.iAcNlpCallbackEventReport(AcNlpApi.ACNLP_EVENT_RECOGNIZE_LISTENING, AcNlpApi.ACNLP_NO_ERR, null, "");
		report(report, AcNlpApi.ACNLP_EVENT_RECOGNIZE, AcNlpApi.ACNLP_NO_ERR, result.toString());
		return AcNlpApi.ACNLP_NO_ERR;
	}

	@Implementation
	protected int ACNLPRecognizeEnd(int type, String json) {
		final AcNlpCallbackEventReport report;
		synchronized (ShadowAcNlpApi.class) {
			if (callback == null)
				return ERR_NOT_INITIALIZED;
			report = callback;
			recognizing = false;
			preparedType = -1;
		}
		report.iAcNlpCallbackEventReport(AcNlpApi.ACNLP_EVENT_RECOGNIZE_END, AcNlpApi.ACNLP_NO_ERR, null, "");
		return AcNlpApi.ACNLP_NO_ERR;
	}

	@Implementation
	protected int ACNLPTerminate(int clientHandle) {
		synchronized (ShadowAcNlpApi.class) {
			if (callback == null)
				return ERR_NOT_INITIALIZED;
			callback = null;
			recognizing = false;
			preparedType = -1;
		}
		return AcNlpApi.ACNLP_NO_ERR;
	}

	private static void report(final AcNlpCallbackEventReport report, final int event, final int rc, final String text) {
		events.execute(new Runnable() {
			@Override
			public void run() {
				report.iAcNlpCallbackEventReport(event, rc, null, text);
			}
		});
	}

	/**
	 * The private contacts whose "first last" name is what was heard, each as a result of its own
	 * with the contact's id as its option; what was heard is used up.
	 */
	private static synchronized JsonArray matches(int type) {
		JsonArray results = new JsonArray();
		String words = heard;
		heard = null;
		if (words == null || (type & AcNlpApi.ACNLP_ASR_PRIVATE) == 0 || privateContacts == null)
			return results;
		for (JsonObject contact : privateContacts) {
			String first = text(contact, "firstName"), last = text(contact, "lastName");
			if (!words.trim().equalsIgnoreCase((first + " " + last).trim()))
				continue;
			JsonObject option = new JsonObject();
			option.addProperty("contactId", text(contact, "contactId"));
			option.addProperty("displayname", (first + " " + last).trim());
			JsonArray options = new JsonArray();
			options.add(option);
			JsonObject match = new JsonObject();
			match.addProperty("type", "P");
			match.addProperty("firstname", first);
			match.addProperty("lastname", last);
			match.add("options", options);
			results.add(match);
		}
		return results;
	}

	private static String text(JsonObject object, String name) {
		return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
	}

	private static JsonObject parse(String json) {
		try {
			JsonElement element = JsonParser.parseString(json);
			return element.isJsonObject() ? element.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Builds the list set result of a private list: a contact is ok when every name word is made
	 * of letters, a warning when some word is marked but one is usable, critical when none is.
	 */
	private static JsonObject checkContacts(List<JsonObject> contacts) {
		int ok = 0, warning = 0, critical = 0;
		JsonArray reported = new JsonArray();
		for (JsonObject contact : contacts) {
			JsonObject entry = new JsonObject();
			boolean usable = false, marked = false;
			for (String part : new String[] {"firstName", "middleName", "lastName"}) {
				JsonArray marks = new JsonArray();
				if (contact.has(part) && !contact.get(part).isJsonNull()) {
					for (String word : contact.get(part).getAsString().trim().split("\\s+")) {
						if (word.isEmpty())
							continue;
						int mark = wordMark(word);
						marks.add(mark);
						usable |= mark == AcNlpApi.WORD_MARK_OK;
						marked |= mark != AcNlpApi.WORD_MARK_OK;
					}
				}
				entry.add(part, marks);
			}
			int status = !usable ? AcNlpApi.CONTACT_STATUS_CRITICAL : marked ? AcNlpApi.CONTACT_STATUS_WARNING : AcNlpApi.CONTACT_STATUS_OK;
			if (status == AcNlpApi.CONTACT_STATUS_OK) {
				ok++;
				continue;
			}
			if (status == AcNlpApi.CONTACT_STATUS_WARNING)
				warning++;
			else
				critical++;
			if (contact.has("contactId") && !contact.get("contactId").isJsonNull())
				entry.addProperty("contactId", contact.get("contactId").getAsString());
			entry.addProperty("contactStatus", status);
			reported.add(entry);
		}
		JsonObject statusCounts = new JsonObject();
		statusCounts.addProperty("ok", ok);
		statusCounts.addProperty("warning", warning);
		statusCounts.addProperty("critical", critical);
		statusCounts.addProperty("overflow", 0);
		JsonObject summary = new JsonObject();
		summary.addProperty("total", contacts.size());
		summary.addProperty("invalid", critical);
		summary.addProperty("unhandled", 0);
		summary.add("status", statusCounts);
		JsonObject result = new JsonObject();
		result.addProperty("result", "ok");
		result.addProperty("type", AcNlpApi.ACNLP_ASR_PRIVATE);
		result.add("summary", summary);
		result.add("contacts", reported);
		return result;
	}

	private static int wordMark(String word) {
		int mark = AcNlpApi.WORD_MARK_OK;
		for (int i = 0; i < word.length(); i++) {
			char c = word.charAt(i);
			if (Character.isDigit(c))
				mark |= (i == 0 || i == word.length() - 1) ? AcNlpApi.WORD_MARK_DIGIT_EDGE : AcNlpApi.WORD_MARK_DIGIT_MIDDLE;
			else if (!Character.isLetter(c) && c != '\'' && c != '-')
				mark |= AcNlpApi.WORD_MARK_INVALID_CHARS;
		}
		return mark;
	}
}

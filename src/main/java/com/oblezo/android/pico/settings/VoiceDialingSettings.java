/*
 * Shows a list of three voice-dialing settings: an auto-dial switch, a language choice and a
 * suspension duration. Their values come from Prefs2 and VocanomManager. Each row's listener
 * writes its preference and calls refresh, which rebuilds every row from current values. Picking a
 * language stores its dialect in dialectChosen, opens a horizontal progress dialog and starts
 * DownloadVocaFilesTask. That task downloads the dialect's files in the background and feeds
 * percentages through iDownloadProgressListener into the dialog. When it finishes, the list is
 * refreshed and the dialog dismissed, so the dialog must exist before the task runs.
 */
package com.oblezo.android.pico.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import com.ixlator.android.downloadutilities.IDownloadProgressListener;
import com.ixlator.android.media.acnlp.EngineResource;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.paltel.PaltelLoginGuiListener;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.vocanom.VocanomManager;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public class VoiceDialingSettings extends BaseToolbarActivity {

	private static final String TAG = "VoiceDialingSettings";
	private Resources resource;
	/**
	 * Because test starts true and nothing here changes it, addRow adds every row whatever its
	 * always flag says.
	 */
	private boolean test = true;
	private SettingsAdapter adapter;
	/**
	 * Set by the language dialog just before the download task starts; the task reads it on its
	 * background thread.
	 */
	private String dialectChosen = null;
	/**
	 * Created by showDownloadDialog; the progress listener and hideDownloadDialog both use it, so
	 * showDownloadDialog has to run first.
	 */
	public ProgressDialog downloadProgressDialog;
	
	/**
	 * Only percentage updates reach the dialog, whose bar has a maximum of 100; title and message
	 * updates are ignored.
	 */
	public IDownloadProgressListener iDownloadProgressListener = new IDownloadProgressListener() {

		@Override
		public void updateDownloadProgressTitle(String title) {
		}

		@Override
		public void updateDownloadProgress(int progress) {
			downloadProgressDialog.setProgress(progress);
		}

		@Override
		public void updateDownloadProgressMessage(String message) {
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.voice_dialing_settings_activity);

		resource = AndroidAdapter.getContext().getResources();

		ListView lv = (ListView) findViewById(R.id.settings_voice_list);
		List<SettingsBaseRow> data = getList();
		adapter = new SettingsAdapter(this, data);
		lv.setAdapter(adapter);

	}

	/**
	 * Builds new row objects on each call, so preferences and the current language are read again;
	 * the order of the addRow calls is the display order.
	 */
	private List<SettingsBaseRow> getList() {
		List<SettingsBaseRow> rv = new ArrayList<SettingsBaseRow>();

		addRow(rv, autoDial(), true, "autoDial");
		addRow(rv, language(), true, "language");
		addRow(rv, suspension(), true, "suspension");

		return rv;
	}

	/**
	 * Called after every preference change and after each download, replacing all of the adapter's
	 * rows at once.
	 */
	public void refresh() {
		adapter.updateList(getList());
		adapter.notifyDataSetChanged();
	}

	private void addRow(List<SettingsBaseRow> rv, SettingsBaseRow row,
			boolean always, String tag) {
		if (always || test) {
			// Tags get the class name as a prefix, e.g. "language" becomes
			// "VoiceDialingSettings-language".
			tag = "VoiceDialingSettings" + "-" + tag;
			Log.d(TAG, "addRow: " + tag);
			row.setTag(tag);
			rv.add(row);
		}
	}

	/**
	 * Toggling saves the new value and refreshes, so the suspension row, built with the same flag,
	 * is rebuilt to match.
	 */
	private SettingsSwitchRow autoDial() {

		return new SettingsSwitchRow(resource
				.getString(R.string.voca_autodial))
				.acSwitch(Prefs2.getBoolean(Prefs2.PF.VOCA_AUTODIAL),
						new SettingsSwitchRow.SettingsSwitchListener() {
							@Override
							public void onChange(SettingsSwitchRow row,
									boolean sel) {
								Prefs2.setBoolean(Prefs2.PF.VOCA_AUTODIAL, sel);
								refresh();
							}
						}).subtitle(
						resource.getString(R.string.voca_autodial_subtext));
	}

	private SettingsPopupRow suspension() {

		// Captured when the row is built; the dialog preselects the value stored at the last
		// rebuild.
		final int duration = Prefs2.getInt(Prefs2.PF.VOCA_DURATION);

		return new SettingsPopupRow(resource
				.getString(R.string.voca_suspension_selection),
				duration
						+ " "
						+ resource.getString(R.string.voca_seconds),
				Prefs2.getBoolean(Prefs2.PF.VOCA_AUTODIAL),
				new SettingsPopupRow.SettingsButtonListener() {
					@Override
					public void onClick(SettingsPopupRow row) {
						final int[] list = resource
								.getIntArray(R.array.voca_suspentions);
						String suspensionList[] = new String[list.length];
						int suspensionIndex = 0;
						// Each allowed duration gets a label, e.g. 5 becomes "5 " plus the seconds
						// string, and the stored value's index is found; if the stored value is
						// not in the array, item 0 is preselected.
						for (int i = 0; i < list.length; i++) {
							suspensionList[i] = list[i]
									+ " "
									+ resource.getString(R.string.voca_seconds);
							if (list[i] == duration) {
								suspensionIndex = i;
							}
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(
								VoiceDialingSettings.this);
						builder.setTitle(resource
								.getString(R.string.voca_popup_suspension_headline));
						builder.setSingleChoiceItems(suspensionList,
								suspensionIndex,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int item) {
										// The clicked position indexes the same int array, mapping
										// the label straight back to its duration.
										Prefs2.setInt(Prefs2.PF.VOCA_DURATION,
												list[item]);
										refresh();
										dialog.dismiss();
									}
								});

						AlertDialog alert = builder.create();

						alert.show();
					}
				});
	}

	private SettingsPopupRow language() {

		final EngineResource data = VocanomManager.getUsedLanguage();
		Log.d(TAG, "Current language = " + data.getLanguageAsString());
		return new SettingsPopupRow(resource
				.getString(R.string.voca_language_selection),
				data.getLanguageAsString(),
				true, new SettingsPopupRow.SettingsButtonListener() {
					@Override
					public void onClick(SettingsPopupRow pop) {

						final String[] items = VocanomManager
								.getAvailableLanguages();
						EngineResource currentSelectedResourcePosition = VocanomManager
								.getUsedLanguage();
						Log.d(TAG,
								"Current resource = "
										+ currentSelectedResourcePosition
												.getDialect());

						// Stays at 0 when the current language name is not among the available
						// names.
						int currentSelection = 0;
						for (int i = 0; i < items.length; i++) {
							String item = items[i];
							Log.d(TAG, "Language item: " + item);

							if (item
									.equals(currentSelectedResourcePosition
											.getLanguageAsString())) {
								currentSelection = i;
								break;
							}
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(
								VoiceDialingSettings.this);
						builder.setTitle(resource
								.getString(R.string.voca_popup_language_headline));
						builder.setSingleChoiceItems(items, currentSelection,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int item) {
										Log.d(TAG, "Language choosen : "
												+ items[item]);
										// The chosen language name is turned into a dialect here,
										// and the dialect is what gets downloaded.
										String dialect = VocanomManager
												.getDialectByLanguage(items[item]);
										Log.d(TAG, "dialect choosen : "
												+ dialect);
										dialectChosen = dialect;
										dialog.dismiss();
										// The progress dialog is shown before the task starts so
										// that progress callbacks find downloadProgressDialog
										// already set.
										showDownloadDialog(VoiceDialingSettings.this);

										new DownloadVocaFilesTask()
												.execute(iDownloadProgressListener);
									}

								});

						AlertDialog alert = builder.create();

						alert.show();

					}
				});
	}

	/**
	 * doInBackground runs on a worker thread, and onPostExecute runs back on the UI thread, where
	 * refresh and dismissing the dialog are done.
	 */
	private class DownloadVocaFilesTask extends
			AsyncTask<IDownloadProgressListener, Void, Void> {

		private boolean res;
		private int errorCode = -1;

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

			// Only the outcome is logged; the list is refreshed whether the download succeeded or
			// not.
			Log.d(
					TAG,
					"DownloadVocaFilesTask: "
							+ (res ? PaltelLoginGuiListener.ResultState.SUCCESS
									: PaltelLoginGuiListener.ResultState.FAILURE));

			refresh();
			hideDownloadDialog();

		}

		@Override
		protected Void doInBackground(IDownloadProgressListener... params) {

			try {
				// params[0] is the listener passed to execute. updateChanges runs only after a
				// successful download, and an exception from the download leaves res at its
				// initial false.
				res = VocanomManager.downloadLanguageFiles(dialectChosen,
						params[0]);
				if (res)
					VocanomManager.updateChanges();
			} catch (Exception e) {
			}
			return null;
		}

	}
	
	/**
	 * A new dialog is created on each call, with a horizontal 0–100 bar that the user can cancel.
	 */
	public void showDownloadDialog(Activity activity) {
		downloadProgressDialog = new ProgressDialog(activity);
		downloadProgressDialog.setMessage(getString(R.string.voca_download_files_message));
		downloadProgressDialog.setIndeterminate(false);
		downloadProgressDialog.setMax(100);
		downloadProgressDialog
				.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadProgressDialog.setCancelable(true);
		downloadProgressDialog.show();
		
	}
	
	public void hideDownloadDialog() {
		downloadProgressDialog.dismiss();
	}
		
}

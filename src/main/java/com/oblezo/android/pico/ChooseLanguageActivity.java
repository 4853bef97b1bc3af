/*
 * Lists the domain's languages with the current one highlighted. A tap marks the row, stores the
 * chosen code as the user's language, calls updateLanguage and closes the screen. A null list
 * becomes an empty list, and a null current id becomes the empty string, so the adapter never gets
 * null.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.oblezo.android.pico.listadapter.ChooseLanguageAdapter;
import com.oblezo.android.pico.resource.LanguageManager;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the languages of the domain; choosing one makes it the user's language.
 */
public class ChooseLanguageActivity extends BaseToolbarActivity {

	private static final String TAG = "ChooseLanguageActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<LanguageManager.DomainLanguage> languages = LanguageManager.getInstance().getDomainLanguages();
		if (languages == null) {
			languages = new ArrayList<LanguageManager.DomainLanguage>();
		}
		// A final reference so the click listener can read the same list the adapter shows.
		final List<LanguageManager.DomainLanguage> list = languages;
		String current = LanguageManager.getInstance().getCurrentLanguageID();
		final ChooseLanguageAdapter adapter = new ChooseLanguageAdapter(this, list, current == null ? "" : current,
				android.R.color.holo_blue_light, false);
		ListView listView = new ListView(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.setSelectedPosition(position);
				adapter.notifyDataSetChanged();
				// position indexes the same list given to the adapter, so the tapped row and the
				// code always match.
				String code = list.get(position).languageCode;
				Log.d(TAG, "language chosen: " + code);
				LanguageManager.getInstance().setUserChosenLanguage(code);
				LanguageManager.getInstance().updateLanguage();
				finish();
			}
		});
		setContentView(listView);
	}
}

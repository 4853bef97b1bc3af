/*
 * Shows a help-style HTML page in a WebView for the content page type and string array given by
 * the subclass constructor. onCreate first looks for a stored page keyed by the page type's enum
 * name and splits its text into lines. If none is stored, it renders the lines of the string-array
 * resource instead. Both paths go through the same HTML conversion and load as UTF-8 text/html.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.text.Spanned;
import android.util.Xml;
import android.webkit.WebView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;

public class BaseWebViewActivity extends BaseToolbarActivity {

	protected static final int MENU_EXIT = 1091;

	protected final DistributionEnums.ContentPageType pageType;
	protected final int stringArrayId;

	protected BaseWebViewActivity(final DistributionEnums.ContentPageType _pageType,
								  final int _stringArrayId) {
		super();
		this.pageType = _pageType;
		this.stringArrayId = _stringArrayId;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help);
		final String title = pageType.name();

		WebView content  = (WebView)findViewById(R.id.unique_help_tv);

		//check if we have a stored help page
		Spanned htmlContent = PicoUtils.getHelpAbout(title);

		if(htmlContent != null){
			String toWebStrings = htmlContent.toString();
			// Splitting on newlines gives the stored page the same line array shape as the
			// string-array fallback, so one converter handles both.
			String[] stringArray = toWebStrings.split("\n");
			content.loadData(GeneralUtils.convertStringArrayToHtml(this, stringArray), "text/html", Xml.Encoding.UTF_8.toString());

		}
		else{
			//getting the fallback help
			content.loadData(GeneralUtils.convertStringArrayToHtml(this, AndroidAdapter.getContext().getResources().getStringArray( stringArrayId ) ), "text/html", Xml.Encoding.UTF_8.toString());
		}
	}
}

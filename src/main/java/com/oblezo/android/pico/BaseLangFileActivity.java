/*
 * Gives every subclass the app-wide custom Resources and, for right-to-left interface languages,
 * swaps each requested layout for an "_rtl" variant. setContentView resolves the layout id through
 * getCorrectLayout, inflates it and passes the root to LayoutManager for parsing. The current
 * language comes from ResourceManager's current Sto, and layout names are looked up through
 * ResourceManager too.
 */
package com.oblezo.android.pico;

import android.content.res.Resources;
import android.view.View;

import com.oblezo.android.pico.resource.LayoutManager;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.mvutil.Log;

public class BaseLangFileActivity extends BaseActionBarActivity {

	/**
	 * Id of the layout last inflated, which may be the RTL variant rather than the key passed in.
	 */
	private int layoutViewId = -1;
	public static final String RTL_LAYOUT_SUFFIX = "_rtl";

	private static final String TAG = "BaseLangFileActivity";

	/**
	 * Language codes treated as right-to-left, compared against the lowercased current language
	 * ID.
	 */
	private static String[] rtlLanguages = {
			"iw",
			"he",
			"ar",};

	@Override
	protected void onResume()
	{

		super.onResume();

	}

	@Override
	public Resources getResources()
	{
		// All resource lookups in subclasses go to PhApp.customResource instead of the platform's
		// own.
		return PhApp.customResource;
	}

	@Override
	public void setContentView(int layoutKey)
	{

		layoutViewId = getCorrectLayout(layoutKey);
		View root = View.inflate(this, layoutViewId, null);
		setContentView(root);
		LayoutManager.layoutParser(root, layoutViewId);
	}

	public static int getCorrectLayout(int layoutKey)
	{
		if (checkIfRTLView()) {
			Log.d(TAG, "change layout to rtl layout if posible");
			return changeIfRTLView(layoutKey);
		} else {
			return layoutKey;
		}
	}

	/**
	 * Returns false when the language is not listed or when any lookup throws, such as on a null
	 * language ID.
	 */
	public static boolean checkIfRTLView()
	{
		boolean isReturn = false;
		try {
			final String currentLanguageID = ResourceManager.getInstance().getCurrentSto().getLanguageID();

			for (String string : rtlLanguages) {
				if (string.equals(currentLanguageID.toLowerCase())) {
					isReturn = true;
					break;
				}
			}

		} catch (Exception e) {
		}

		return isReturn;
	}

	/**
	 * Maps a layout id to its name, appends "_rtl" and looks the result up, so a layout named
	 * call_screen tries call_screen_rtl. A missing name, a lookup result of 0 or an exception all
	 * keep the original id.
	 */
	private static int changeIfRTLView(int layoutKey)
	{
		int viewId = layoutKey;
		try {

			String layoutName = ResourceManager.getInstance().getRLayoutKey(layoutKey);

			if (layoutName == null || layoutName.equals(""))
				return viewId;

			int newLayoutId = ResourceManager.getInstance().getRLayoutValue(layoutName + RTL_LAYOUT_SUFFIX);

			if (newLayoutId != 0) {
				Log.d(TAG, "changed layout to rtl layout");
				viewId = newLayoutId;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return viewId;
	}

}

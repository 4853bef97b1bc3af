/*
 * Fills a list of domains with one row per entry, showing the country name and a flag found by
 * country code, and gives the chosen row its own background. getView takes the entry and gets a
 * row through getHolder. getHolder either reuses a recycled row or has createHolder inflate a new
 * one with a ViewHolder as its tag. getView then sets the text, the flag and the background. The
 * selected index in currentSelectedPosition is read only during getView, so after
 * setSelectedPosition the list must be redrawn before the highlight moves.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.DomainListObject;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.resource.ResourceManager;

import java.util.List;

public class SBBDomainSelectionAdapter extends BaseAdapter {

	public final static String COUNTRY_IMAGE_PREFIX = "country_selection_";
	private static final String TAG = SBBDomainSelectionAdapter.class.getSimpleName();

	/**
	 * -1 matches no row index, so nothing is highlighted until setSelectedPosition is called.
	 */
	private int currentSelectedPosition=-1;

	private Context context;

	private class ViewHolder {
		TextView name;
		ImageView flagImage;
	}

	protected LayoutInflater mInflater;
	private List<DomainListObject> domainList;
	/**
	 * This is a colour resource id, not a colour value; getView resolves it through the context's
	 * resources.
	 */
	private int selectionColor;

	public SBBDomainSelectionAdapter(Context context, List<DomainListObject> domainList, int selectionColor) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.domainList = domainList;
		this.selectionColor= selectionColor;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		DomainListObject domainListObject = domainList.get(position);
		View v = getHolder(convertView, position);
		ViewHolder holder = (ViewHolder) v.getTag();

		holder.name.setText(domainListObject.getCountryName());
		String countryCode = domainListObject.getCountryCode().toLowerCase();
		// The drawable name is the prefix plus the lower-cased code, so code "DE" looks up
		// "country_selection_de"; a result of 0 means no such drawable exists.
		int imageId = ResourceManager.getInstance().getRDrawableValue(COUNTRY_IMAGE_PREFIX + countryCode);
		if (imageId == 0)
			imageId = R.drawable.country_selection_bosnia;
		
		holder.flagImage.setImageDrawable(AndroidAdapter.getContext().getResources().getDrawable(imageId));
		
		// Both branches set the background because a recycled view keeps the colour of the row it
		// last showed.
		if (position == currentSelectedPosition){
			v.setBackgroundColor(context.getResources().getColor(selectionColor));
		}else{
			v.setBackgroundColor(Color.TRANSPARENT);
		}
		return v;
	}

	private View getHolder(View convertView, int position) {
		boolean createHolder = (convertView == null);
		View outputView = null;
		ViewHolder holder = null;

		// Need to create new holder
		if (createHolder) {
			// createHolder ignores the null convertView it is given and always inflates a fresh
			// row.
			outputView = createHolder(convertView, position);
			holder = (ViewHolder) outputView.getTag();
		}
		// Reuse existing holder
		else {
			outputView = convertView;
			holder = (ViewHolder) convertView.getTag();
		}

		return outputView;
	}

	private View createHolder(View convertView, int position) {
		int layout = BaseToolbarActivity.getCorrectLayout(R.layout.sbb_domain_selection_row);
		convertView = mInflater.inflate(layout, null);

		ViewHolder holder = new ViewHolder();
		holder.flagImage = (ImageView) convertView.findViewById(R.id.sbb_country_selection_row_iv);
		holder.name = (TextView) convertView.findViewById(R.id.sbb_selection_row_textview);
		convertView.setTag(holder);

		return convertView;
	}

	@Override
	public int getCount() {
		return domainList.size();
	}

	@Override
	public Object getItem(int position) {
		return domainList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is also the id, so ids change whenever entries are inserted or removed.
		return position;
	}

	/**
	 * This only stores the index and does not call notifyDataSetChanged.
	 */
	public void setSelectedPosition(int selectedPosition) {
		this.currentSelectedPosition =selectedPosition;
	}
}

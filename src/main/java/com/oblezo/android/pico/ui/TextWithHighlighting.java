/*
 * Builds a spannable copy of the shown text in which each match of the search text, found in the
 * searchable form, gets colour spans. Colours, the search text and the type are set first.
 * highlightText then rebuilds the spans from scratch, and getSpanned returns the result.
 */
package com.oblezo.android.pico.ui;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

/**
 * Marks every place where the search text occurs. The search runs on a searchable form of the text
 * (e.g. lower case, or the dial pad digits of a name) that has the same length as the shown text,
 * so the marks land on the shown text at the same positions.
 */
public class TextWithHighlighting {

	public enum HighlightType {
		FOREGROUND_AND_BACKGROUND
	}

	private final String text;
	private final String searchableText;
	private String searchText;
	private int foreColor;
	private int backColor;
	private HighlightType highlightType = HighlightType.FOREGROUND_AND_BACKGROUND;
	private SpannableString spanned;

	public TextWithHighlighting(String text) {
		this(text, text);
	}

	public TextWithHighlighting(String text, String searchableText) {
		this.text = text == null ? "" : text;
		// A null shown text becomes empty, and a null searchable text falls back to the shown
		// text.
		this.searchableText = searchableText == null ? this.text : searchableText;
		spanned = new SpannableString(this.text);
	}

	public void setForeColor(int foreColor) {
		this.foreColor = foreColor;
	}

	public void setBackColor(int backColor) {
		this.backColor = backColor;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public void setHighlightType(HighlightType highlightType) {
		this.highlightType = highlightType;
	}

	public void highlightText() {
		spanned = new SpannableString(text);
		// A null or empty search text leaves a fresh copy with no spans.
		if (searchText == null || searchText.length() == 0) {
			return;
		}
		int from = 0;
		int index;
		while ((index = searchableText.indexOf(searchText, from)) >= 0) {
			// end is clipped to the shown text, so a longer searchable text cannot place a span
			// past its end. A match that starts at or after that end stops the loop.
			int end = Math.min(index + searchText.length(), text.length());
			if (index >= end) {
				break;
			}
			if (highlightType == HighlightType.FOREGROUND_AND_BACKGROUND) {
				spanned.setSpan(new ForegroundColorSpan(foreColor), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanned.setSpan(new BackgroundColorSpan(backColor), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// Searching resumes after the whole match, so matches never overlap: "aa" in "aaa" is
			// marked once, at 0.
			from = index + searchText.length();
		}
	}

	public Spanned getSpanned() {
		return spanned;
	}
}

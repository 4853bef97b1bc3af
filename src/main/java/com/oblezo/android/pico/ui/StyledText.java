/*
 * Appends pieces of text to one growing spannable buffer, spans each piece with its own size and
 * an optional colour, and hands out that same buffer.
 */
package com.oblezo.android.pico.ui;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

/**
 * Builds one text from parts that each have their own size and colour.
 */
public class StyledText {

	private final SpannableStringBuilder builder = new SpannableStringBuilder();

	public void addStyledText(String text, int size) {
		int start = builder.length();
		builder.append(text);
		// The true flag makes the size a dip value rather than pixels.
		builder.setSpan(new AbsoluteSizeSpan(size, true), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	public void addStyledText(String text, int size, int color) {
		int start = builder.length();
		// start is taken before delegating, so the colour span covers exactly the same range as
		// the size span.
		addStyledText(text, size);
		builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	public Spanned getSpanned() {
		return builder;
	}
}

package ru.beldelix;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A link drawn in the given colour, underlined or not.
 */
public class URLColorSpan extends URLSpan {

	private final int color;
	private final boolean underline;

	public URLColorSpan(String url, int color, boolean underline) {
		super(url);
		this.color = color;
		this.underline = underline;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(color);
		ds.setUnderlineText(underline);
	}
}

/*
 * Callback that receives the tapped link span and the view it was tapped in.
 */
package ru.beldelix;

import android.text.style.URLSpan;
import android.view.View;

public interface IOnLinkClick {
	void onLinkClick(URLSpan url, View view);
}

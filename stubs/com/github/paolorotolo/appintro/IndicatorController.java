package com.github.paolorotolo.appintro;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the intro library's page indicator (its served versions have other members):
 * the dots under the intro's pages.
 */
public interface IndicatorController {

    void newInstance(Context context, LinearLayout container);

    void initialize(int slideCount, int selectedDrawable, int unselectedDrawable);

    void selectPosition(int index);
}

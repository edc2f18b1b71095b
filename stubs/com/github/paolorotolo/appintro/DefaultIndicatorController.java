/*
 * Puts one ImageView dot per slide in the container newInstance received, so newInstance must come
 * first; selectPosition redraws every dot.
 */
package com.github.paolorotolo.appintro;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Stand-in for the intro library's indicator: one dot a page in the given layout, the selected
 * one drawn with the selected drawable.
 */
public class DefaultIndicatorController implements IndicatorController {

    private Context context;
    private LinearLayout container;
    private int selectedDrawable;
    private int unselectedDrawable;

    @Override
    public void newInstance(Context context, LinearLayout container) {
        this.context = context;
        this.container = container;
    }

    @Override
    public void initialize(int slideCount, int selectedDrawable, int unselectedDrawable) {
        this.selectedDrawable = selectedDrawable;
        this.unselectedDrawable = unselectedDrawable;
        container.removeAllViews();
        for (int i = 0; i < slideCount; i++) {
            ImageView dot = new ImageView(context);
            dot.setPadding(8, 8, 8, 8);
            container.addView(dot);
        }
        selectPosition(0);
    }

    @Override
    public void selectPosition(int index) {
        for (int i = 0; i < container.getChildCount(); i++) {
            ((ImageView) container.getChildAt(i)).setImageResource(i == index ? selectedDrawable : unselectedDrawable);
        }
    }
}

package ru.cymevo;

import android.widget.LinearLayout;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void opensOnFirstPageWithTwoDots() {
        IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.indicator)).getChildCount());
    }
}

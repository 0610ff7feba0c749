package com.garlario.parktrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.garlario.parktrack.activity.FTUEActivity;
import com.garlario.parktrack.activity.ParkMapActivity;
import com.garlario.parktrack.activity.ParktrackApplication;
import com.parse.ParseTestHelper;

import org.junit.Test;

public class FTUEActivityTest extends AppHarness
{
    private static String pageText(ViewPager pager)
    {
        return ((TextView) pager.getChildAt(pager.getCurrentItem() - Math.max(0, pager.getCurrentItem() - 1))).getText().toString();
    }

    private static boolean highlighted(FTUEActivity activity, int dotId)
    {
        // white_circle is filled, clear_circle only outlined
        return ((GradientDrawable) activity.findViewById(dotId).getBackground()).getColor() != null;
    }

    @Test
    public void firstLaunchShowsTheTutorial()
    {
        FTUEActivity activity = launch();

        assertTrue(mApp instanceof ParktrackApplication);
        assertTrue(ParseTestHelper.isInitialized());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        System.out.println("children " + pager.getChildCount() + " w=" + pager.getWidth());
        assertTrue(highlighted(activity, R.id.dot1));
        assertFalse(highlighted(activity, R.id.dot2));
        assertEquals("Next", ((TextView) activity.findViewById(R.id.skip_text)).getText().toString());
    }
}

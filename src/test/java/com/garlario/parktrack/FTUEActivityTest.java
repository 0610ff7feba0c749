/*
 * Checks the tutorial shown on first launch. As the skip_text button steps through five pages, it
 * checks the pager's current item, the page text in view, which indicator dot is filled and the
 * button's label; it also checks that back moves one page and that a later launch goes straight to
 * the map. Each test starts from the launch made in start().
 */
package com.garlario.parktrack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlario.parktrack.activity.FTUEActivity;
import com.garlario.parktrack.activity.ParkMapActivity;
import com.garlario.parktrack.activity.ParktrackApplication;
import com.parse.ParseTestHelper;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

public class FTUEActivityTest extends AppHarness
{
    /**
     * One dot per page, in page order.
     */
    private static final int[] DOTS = { R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4, R.id.dot5 };

    private FTUEActivity mActivity;
    private ViewPager mPager;

    @Before
    public void start()
    {
        mActivity = launch();
        mPager = (ViewPager) mActivity.findViewById(R.id.pager);
    }

    /** Lets the page scroll run out; ViewPager scrolls only in computeScroll, which Robolectric never draws for. */
    private void settle()
    {
        // A second of fake time lets the scroll finish, and computeScroll then moves the pager to
        // its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mPager.computeScroll();
    }

    private String pageText()
    {
        for (int i = 0; i < mPager.getChildCount(); i++)
        {
            ViewGroup page = (ViewGroup) mPager.getChildAt(i);
            // The page in view is the child whose left edge equals the pager's scroll offset; null
            // means no page is aligned, e.g. when settle was skipped.
            if (page.getLeft() == mPager.getScrollX())
            {
                return ((TextView) page.getChildAt(0)).getText().toString();
            }
        }
        return null;
    }

    private void assertPage(int page, String skip)
    {
        assertEquals(page, mPager.getCurrentItem());
        assertEquals(mActivity.getResources().getStringArray(R.array.ftue_pages)[page], pageText());
        // getColor returns null for a drawable that has only a stroke, so a non-null colour marks
        // the filled dot, and only the current page's dot may be filled.
        for (int i = 0; i < DOTS.length; i++)
        {
            // white_circle is filled, clear_circle only outlined
            assertEquals(i == page, ((GradientDrawable) mActivity.findViewById(DOTS[i]).getBackground()).getColor() != null);
        }
        // The label reads Next on pages 0 to 3 and Finish on the last page.
        assertEquals(skip, ((TextView) mActivity.findViewById(R.id.skip_text)).getText().toString());
    }

    @Test
    public void theFirstLaunchShowsTheTutorial()
    {
        assertTrue(mApp instanceof ParktrackApplication);
        // Parse was set up by the manifest's Application; resetParse undoes that after each test,
        // so this holds for every test.
        assertTrue(ParseTestHelper.isInitialized());
        assertPage(0, "Next");
    }

    @Test
    public void nextWalksThePagesAndFinishOpensTheMap()
    {
        for (int page = 1; page < 5; page++)
        {
            click(mActivity, R.id.skip_text);
            settle();
            assertPage(page, page < 4 ? "Next" : "Finish");
        }
        // A click on the last page starts the map instead of moving the pager further.
        click(mActivity, R.id.skip_text);
        assertEquals(ParkMapActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void backReturnsAPage()
    {
        click(mActivity, R.id.skip_text);
        settle();
        mActivity.onBackPressed();
        settle();
        assertPage(0, "Next");
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void aSecondLaunchGoesToTheMap()
    {
        // start() already made the first launch, so this one is the second.
        FTUEActivity second = launch();
        assertEquals(ParkMapActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());
    }
}

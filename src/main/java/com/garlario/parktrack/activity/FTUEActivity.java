/*
 * Runs a five-page first-launch walkthrough in a ViewPager, or sends the user straight on to
 * ParkMapActivity when the stored launch count is already above zero. The inner adapter builds
 * each page as a ScreenSlidePageFragment and passes it its index as an argument. As the pager
 * scrolls, its listener repaints five dot views and switches the bottom label between "Next" and
 * "Finish". Tapping that label advances one page, or on the last page opens the map and finishes.
 * Back steps to the previous page until the first, where the system default applies.
 */
package com.garlario.parktrack.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.garlario.parktrack.R;
import com.garlario.parktrack.fragment.ScreenSlidePageFragment;
import com.garlario.parktrack.utility.SharedPrefs;

/**
 * Hosts the walkthrough pager and counts launches through SharedPrefs, so later launches skip past
 * it.
 */
public class FTUEActivity extends FragmentActivity {

    /**
     * Page count. The five dot fields, the switch cases 0 to 4 and the "< 4" check in the skip
     * handler all assume exactly this value, so they must change together.
     */
    private static final int NUM_PAGES = 5;

    private ViewPager       mPager;
    private PagerAdapter    mPagerAdapter;

    private View            mDot1;
    private View            mDot2;
    private View            mDot3;
    private View            mDot4;
    private View            mDot5;
    private TextView        mSkipText;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A count above zero means an earlier launch already passed through here. finish() does
        // not end this method, so the increment and the layout setup below still run on this path
        // too.
        if (SharedPrefs.getLaunchCount(this) > 0)
        {
            Intent i = new Intent(this, ParkMapActivity.class);
            startActivity(i);
            finish();
        }
        // The count is incremented on every launch, so the walkthrough only shows while the count
        // is still zero.
        SharedPrefs.incrementLaunchCount(this);

        setContentView(R.layout.activity_ftue);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        // getSupportFragmentManager matches the support FragmentActivity base class and the
        // support pager adapter.
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels)
            {
                // All five dots are reset to clear first so that only the dot for pos ends up
                // white. Without the reset, dots lit on earlier pages would stay lit.
                mDot1.setBackgroundDrawable(getResources().getDrawable(R.drawable.clear_circle));
                mDot2.setBackgroundDrawable(getResources().getDrawable(R.drawable.clear_circle));
                mDot3.setBackgroundDrawable(getResources().getDrawable(R.drawable.clear_circle));
                mDot4.setBackgroundDrawable(getResources().getDrawable(R.drawable.clear_circle));
                mDot5.setBackgroundDrawable(getResources().getDrawable(R.drawable.clear_circle));
                
                // Dots 1 to 5 and the label correspond to page positions 0 to 4.
                switch (pos)
                {
                case 0:
                {
                    mSkipText.setText("Next");
                    mDot1.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_circle));
                    break;
                }
                case 1:
                {
                    mSkipText.setText("Next");
                    mDot2.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_circle));
                    break;
                }
                case 2:
                {
                    mSkipText.setText("Next");
                    mDot3.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_circle));
                    break;
                }
                case 3:
                {
                    mSkipText.setText("Next");
                    mDot4.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_circle));
                    break;
                }
                case 4:
                {
                    // Page 4 is the last page, so the label reads "Finish" and the click handler
                    // below opens the map instead of advancing.
                    mSkipText.setText("Finish");
                    mDot5.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_circle));
                    break;
                }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }

            @Override
            public void onPageSelected(int position)
            {

            }
        });
        
        mDot1 = findViewById(R.id.dot1);
        mDot2 = findViewById(R.id.dot2);
        mDot3 = findViewById(R.id.dot3);
        mDot4 = findViewById(R.id.dot4);
        mDot5 = findViewById(R.id.dot5);
        mSkipText = (TextView) findViewById(R.id.skip_text);
        
        mSkipText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // 4 is NUM_PAGES - 1. For example, a tap on page 2 scrolls smoothly to page 3,
                // while a tap on page 4 leaves the walkthrough.
                if (mPager.getCurrentItem() < 4)
                { 
                    // Go to the next page
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
                }
                else // Last page, if we push finish, go to map activity
                {
                    Intent i = new Intent(FTUEActivity.this, ParkMapActivity.class);
                    FTUEActivity.this.startActivity(i);
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() 
    {
        if (mPager.getCurrentItem() == 0) 
        {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } 
        else 
        {
            // Otherwise, select the previous step.
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }
    
    /**
     * A simple pager adapter that represents 5 ScreenSlidePageFragment objects, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter 
    {
        /**
         * This adapter keeps only the saved state of off-screen pages, so getItem can be called
         * again for the same position.
         */
        public ScreenSlidePagerAdapter(FragmentManager fm) 
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) 
        {
            ScreenSlidePageFragment frag = new ScreenSlidePageFragment();

            Bundle args = new Bundle();
            // The page index travels in the arguments bundle under the key "pos". Arguments are
            // kept when the framework recreates the fragment, so the page survives being destroyed
            // and rebuilt.
            args.putInt("pos", position); // Our object is just an integer :-P
            frag.setArguments(args);

            return frag;
        }

        @Override
        public int getCount() 
        {
            return NUM_PAGES;
        }
    }
}

/*
 * Launches FTUEActivity through the harness, pulls the first pager page's text and the skip label
 * from its views, and prints them on one line.
 */
package com.garlario.parktrack;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlario.parktrack.activity.FTUEActivity;

import org.junit.Test;

/** The README's start: runs the app as Android would and prints what its first screen shows. */
public class Start extends AppHarness
{
    @Test
    public void start()
    {
        FTUEActivity activity = launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        TextView page = (TextView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0);
        TextView skip = (TextView) activity.findViewById(R.id.skip_text);
        // getLocalClassName drops the app package, so the line reads activity.FTUEActivity: "page
        // text" [skip text].
        System.out.println(activity.getLocalClassName() + ": \"" + page.getText() + "\" [" + skip.getText() + "]");
    }
}

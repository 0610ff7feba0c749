/*
 * Builds one tutorial page in code as a centred TextView in opaque white at 22 sp, with no layout
 * file.
 */
package com.garlario.parktrack.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlario.parktrack.R;

/**
 * One page of the tutorial: the line of the "pos" argument from the tutorial's string-array.
 */
public class ScreenSlidePageFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        TextView page = new TextView(getActivity());
        // A missing "pos" reads as 0, the first page; any value must be below the array's length.
        page.setText(getResources().getStringArray(R.array.ftue_pages)[getArguments().getInt("pos")]);
        page.setGravity(Gravity.CENTER);
        page.setTextColor(0xFFFFFFFF);
        page.setTextSize(22);
        return page;
    }
}

/*
 * Keeps the scroll position of a subclass's list or grid across state saves, and gives subclasses
 * a one-call way to swap the main fragment container with back-stack support. Subclasses assign
 * listView or gridView in onCreateView, which runs before onActivityCreated restores the saved
 * first-visible index and its top offset.
 */
package com.pelnenia.pelnenia.fragments.base;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.github.ksoichiro.android.observablescrollview.ObservableGridView;
import com.noticesoftware.PelneNia.R;

public class BaseFragment extends BaseArticleFragment {
    public ListView listView;
    public ObservableGridView gridView;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only restores after recreation; index falls back to -1 when absent, and grid restore
        // needs API 21 or newer.
        if (savedInstanceState != null) {
            int index = savedInstanceState.getInt("index", -1);
            int top = savedInstanceState.getInt("top", 0);

            if(listView != null)
                listView.setSelectionFromTop(index, top);

            if(gridView != null && Build.VERSION.SDK_INT >= 21)
                gridView.setSelectionFromTop(index, top);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        int firstVisibleItem = 0;
        int firstVisibleTop = 0;

        if(listView != null)
        {
            firstVisibleItem = listView.getFirstVisiblePosition();
            View firstView = listView.getChildAt(0);
            // Pixel offset of the first visible child, so restoring returns to the exact partial
            // scroll and not just the row; 0 when there are no children.
            firstVisibleTop = (firstView == null ? 0 : firstView.getTop());
        }

        // If both views are set, the grid's position overwrites the list's.
        if(gridView != null)
        {
            firstVisibleItem = gridView.getFirstVisiblePosition();
            View firstView = gridView.getChildAt(0);
            firstVisibleTop = (firstView == null ? 0 : firstView.getTop());
        }

        outState.putInt("index", firstVisibleItem);
        outState.putInt("top", firstVisibleTop);
    }

    public void replaceFragment(Fragment fragment, String tag)
    {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.fragment_container, fragment, tag);
        // Adding to the back stack lets Back return to the replaced fragment.
        transaction.addToBackStack(null);

        transaction.commit();
    }
}

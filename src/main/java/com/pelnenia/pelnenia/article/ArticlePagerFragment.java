/*
 * Shows a list of posts as swipeable pages, one WebFragment per page, built on demand by a
 * FragmentStatePagerAdapter over the articles list. The adapter is attached to the pager in
 * onCreateView below Lollipop, and on Lollipop and later in the first onResume after each view
 * creation, guarded by pendingPagerSetup. currentPage is saved in onPause and restored when the
 * adapter is attached. The menu's text-size item cycles the stored size code. Back navigation and
 * text-size refresh are passed to currentFragment, which each WebFragment sets on itself when it
 * builds its options menu.
 */
package com.pelnenia.pelnenia.article;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.pelnenia.fragments.base.BaseArticleFragment;
import com.pelnenia.pelnenia.util.AnalyticsTracker;
import com.pelnenia.pelnenia.util.Preferences;
import com.noticesoftware.PelneNia.R;

import java.util.List;

public class ArticlePagerFragment extends BaseArticleFragment {
    /**
     * Maps each size to the short code kept in Preferences. fromCode and toString round-trip S, M,
     * L and XL, and any other code falls back to Medium.
     */
    public enum TextSize {
        Small,
        Medium,
        Large,
        XLarge;

        public static TextSize fromCode(String code) {
            switch (code) {
                case "S":
                    return Small;
                case "L":
                    return Large;
                case "XL":
                    return XLarge;
                default:
                    return Medium;
            }
        }

        @Override
        public String toString() {
            switch (this) {
                case Small:
                    return "S";
                case Large:
                    return "L";
                case XLarge:
                    return "XL";
                default:
                    return "M";
            }
        }
    }

    /**
     * Must be set before the pager asks for pages, because getItem indexes it directly; getCount
     * treats null as an empty list.
     */
    public List<Post> articles;
    /**
     * Page index saved in onPause and passed to setCurrentItem whenever the adapter is attached.
     */
    public int currentPage = 0;
    /**
     * Points to the page whose options menu was built most recently; it stays null until a
     * WebFragment builds its menu.
     */
    public WebFragment currentFragment = null;
    ViewPager pager;
    FragmentStatePagerAdapter pagerAdapter;
    /**
     * True from view creation until the deferred adapter setup in onResume has run, so that setup
     * happens once per view.
     */
    boolean pendingPagerSetup = true;

    public ArticlePagerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_article_page, null);

        // Prepare Pager
        createAdapter();
        // Reset on every view creation, so a recreated view also gets its adapter attached in the
        // next onResume.
        pendingPagerSetup = true;

        pager = (ViewPager) view.findViewById(R.id.article_pager);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // If below Lollipop, do pager setup directly...
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(currentPage);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_text_size, menu);
        menu.findItem(R.id.menu_text_size).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Analytics
        AnalyticsTracker.trackScreen("Article");

        // Navigation
        ((LeftMenuActivity) getActivity()).setNavTitle(null);
        ((LeftMenuActivity) getActivity()).setSwipeEnabled(true);

        // Prepare Pager Delayed for Lollipop+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Runs only on the first resume after the view is created; later resumes leave the
            // pager at the page the user is on.
            if (pendingPagerSetup) {
                pager.setAdapter(pagerAdapter);
                pager.setCurrentItem(currentPage);

                pendingPagerSetup = false;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        ((LeftMenuActivity) getActivity()).setSwipeEnabled(false);

        // Stored so that a recreated view reopens at the same page.
        currentPage = pager.getCurrentItem();
    }

    private void cycleTextSize() {
        // Get Next Text Size
        TextSize nextTextSize = TextSize.Medium;

        // Cycles M -> L -> XL -> S -> M. Small, and any unknown code read back as Medium, both
        // move to Medium because of the initial value.
        TextSize textSize = TextSize.fromCode(Preferences.getArticleTextSize());
        if (textSize == TextSize.Medium) {
            nextTextSize = TextSize.Large;
        }
        else if (textSize == TextSize.Large) {
            nextTextSize = TextSize.XLarge;
        }
        else if (textSize == TextSize.XLarge) {
            nextTextSize = TextSize.Small;
        }

        // Update Preference
        Preferences.setArticleTextSize(nextTextSize.toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_text_size:
                cycleTextSize();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns true only when the current page's web view had history to step back through; false
     * when no page is set or it has no history.
     */
    public boolean goBack() {
        if (currentFragment != null) {
           return currentFragment.goBack();
        }

        return false;
    }

    public void onTextSizeChanged() {
        if (currentFragment != null) {
            currentFragment.updateTextSize();
        }
    }

    // region Adapter

    private void createAdapter() {
        // Uses the child fragment manager so each page is nested under this fragment, which lets
        // WebFragment reach it through getParentFragment.
        pagerAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                WebFragment fragment = new WebFragment();
                fragment.article = articles.get(position);
                return fragment;
            }

            @Override
            public int getCount() {
                return articles == null ? 0 : articles.size();
            }
        };
    }

    // endregion
}

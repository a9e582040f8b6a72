/*
 * Shows the settings entries from the local Setting table, followed by a blank spacer and a
 * version footer. A tap opens the notifications, theme or restore screen, or a browser fragment
 * for any other entry whose support URL parses. loadSettings rebuilds the three ordered sections
 * and passes them to the adapter. It runs when the view is created, when a
 * "SettingsUpdatedNotification" local broadcast arrives, and after a successful pull-to-refresh.
 * The receiver is registered in onResume only while WebServiceHelper reports settings not yet
 * loaded, and it is unregistered in onPause and when a refresh starts.
 */
package com.pelnenia.pelnenia.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavonix.adapters.CellItem;
import com.quavonix.adapters.SectionedAdapter;
import com.quavonix.database.modelobjects.OrderClause;
import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.api.WebServiceHelper;
import com.pelnenia.pelnenia.database.modelobjects.Setting;
import com.pelnenia.pelnenia.fragments.base.BaseFragment;
import com.pelnenia.pelnenia.helpers.ImageLoader;
import com.pelnenia.pelnenia.util.AnalyticsTracker;
import com.pelnenia.pelnenia.util.FontUtils;
import com.pelnenia.pelnenia.util.ThemeColors;
import com.google.gson.internal.LinkedTreeMap;
import com.noticesoftware.PelneNia.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsFragment extends BaseFragment implements
        AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    SwipeRefreshLayout refreshLayout;
    /**
     * Ignores the intent's contents and always rebuilds the list from the local table.
     */
    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            loadSettings();
        }
    };

    /**
     * Left as a raw type because the sections use different holder types; indices 0, 1 and 2
     * follow the insertion order in loadSettings.
     */
    private SectionedAdapter adapter = new SectionedAdapter() {

        @Override
        public View createView(int position, int section, View convertView) {
            if (section == 0) {
                return getActivity().getLayoutInflater().inflate(
                        R.layout.cell_settings, null);
            } else if (section == 1) {
                // The spacer row is an empty view with no holder, since createHolder returns null
                // for section 1 and bindCell skips it.
                return new View(AppDelegate.getAppContext());
            }
            return getActivity().getLayoutInflater().inflate(R.layout.cell_version_footer, null);
        }

        @Override
        public CellItem createHolder(int position, int section, View convertView) {
            int color = ThemeColors.getPrimaryColor();
            if (section == 0) {
                SettingViewHolder holder = new SettingViewHolder();
                holder.icon = (ImageView) convertView
                        .findViewById(R.id.cell_settings_icon);
                holder.title = (TextView) convertView
                        .findViewById(R.id.cell_settings_title);
                holder.disclosure = (ImageView) convertView
                        .findViewById(R.id.cell_settings_disclosure);
                // The icon is tinted with the settings color resource, and the disclosure arrow
                // with the theme primary color.
                holder.icon.setColorFilter(getActivity().getResources().getColor(R.color.settings), PorterDuff.Mode.SRC_IN);
                holder.disclosure.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                holder.title.setTypeface(FontUtils
                        .getLightTypeface(getActivity()));
                holder.title.setTextColor(ThemeColors.getPrimaryColor());
                return holder;
            } else if (section == 2) {
                FooterViewHolder footerViewHolder = new FooterViewHolder();
                footerViewHolder.title = (TextView) convertView.findViewById(R.id.cell_version_footer_title);
                footerViewHolder.title.setTextColor(color);
                footerViewHolder.title.setTypeface(FontUtils.getLightTypeface(getActivity()));
                // TextView.setTextSize with a bare float uses scaled pixels, so this is 18sp.
                footerViewHolder.title.setTextSize(18);
                return footerViewHolder;
            }
            // Reached for the spacer section, whose cell needs no binding.
            return null;
        }

        @Override
        public void bindCell(int position, int sect, int row, CellItem holder,
                         View convertView) {
            if (sect == 0) {
                SettingViewHolder h = (SettingViewHolder) holder;
                // getItem is indexed by the flat position across all sections.
                Setting s = (Setting) this.getItem(position);

                h.title.setText(s.name);
                // Cleared first so a recycled cell does not keep an earlier row's icon while the
                // logo loads.
                h.icon.setImageDrawable(null);
                // The restore entry uses a bundled drawable instead of loading its logo.
                if (s.isUrl(Setting.getRestoreType())) {
                    h.icon.setImageResource(R.drawable.settings);
                } else {
                    ImageLoader.loadImage(s.logo, false, h.icon, getActivity());
                }
            } else if (sect == 2) {
                FooterViewHolder h = (FooterViewHolder) holder;
                // Fills the settings_version format string with a fixed version string and build
                // number.
                h.title.setText(String.format(getActivity().getString(R.string.settings_version), "5.4.11", 1278));
            }
        }

        // The spacer in section 1 stays enabled, but onItemClick ignores every section other than
        // 0.
        @Override
        public boolean isEnabled(int i) {
            // The version footer section is not clickable.
            return (getRowInfo(i).section != 2);
        }

        public boolean hideSectionHeaders() {
            return true;
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group,
                             Bundle args) {
        View view = inflater.inflate(R.layout.fragment_settings, null);

        // The refresh listener is attached before the first load, so a swipe always goes to
        // onRefresh.
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.settings_refreshControl);
        refreshLayout.setOnRefreshListener(this);

        // Works before listView is set up because loadSettings only touches the adapter, which is
        // created when the field is initialized.
        loadSettings();

        listView = (ListView) view.findViewById(R.id.settings_list);
        listView.setDivider(new ColorDrawable(ThemeColors.getPrimaryColor()));
        listView.setDividerHeight(1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen("Settings");
        ((LeftMenuActivity) getActivity())
                .setNavTitleRes(R.string.fragment_settings);
        // When settings are already loaded, no receiver is registered and the list relies on the
        // load done in onCreateView.
        if (!WebServiceHelper.getInstance().settingsLoaded) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(settingsReceiver,
                    new IntentFilter("SettingsUpdatedNotification"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // LocalBroadcastManager ignores a receiver that is not registered, so this call does
        // nothing when onResume skipped registration.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(settingsReceiver);
    }

    private void loadSettings() {
        Map<String, List<?>> returnMap = new LinkedTreeMap<String, List<?>>();

        // Selects rows whose settingsGroup, lowercased, equals "settings", ordered by sortOrder.
        returnMap.put("Settings", new Setting().findList(
                Arrays.asList(new OrderClause("sortOrder", true)),
                "lower(settingsGroup) == \"settings\""));
        // Each one-element list gives the spacer and the footer exactly one row; the strings
        // themselves are never shown.
        returnMap.put("Spacer", Arrays.asList("Spacer"));
        returnMap.put("Footer", Arrays.asList("Footer"));

        adapter.setSections(returnMap);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
        // Only settings rows navigate; a spacer tap falls through and does nothing.
        if (this.adapter.getRowInfo(position).section == 0) {
            Setting s = (Setting) adapter.getItem(position);
            // Type checks run in order: notifications, then theme, then restore; any other setting
            // goes to the browser branch.
            if (s.isUrl(Setting.getNotificationsType())) {
                replaceFragment(new NotificationsFragment(),
                        "Push Notifications");
            } else if (s.isUrl(Setting.getThemeType())) {
                replaceFragment(new ThemeFragment(),
                        "Theme");
            } else if (s.isUrl(Setting.getRestoreType())) {
                replaceFragment(new RestoreFragment(),
                        "Restore");
            } else {
                try {
                    // The URL object only checks that the built address parses and is then
                    // discarded. When it does not parse, the tap is ignored, and the browser
                    // builds the URL again itself.
                    new URL(s.buildSupportUrl());
                    WebBrowserFragment newFragment = new WebBrowserFragment();
                    newFragment.setting = s;
                    replaceFragment(newFragment, "Browser");
                } catch (MalformedURLException err) {}
            }
        }
    }

    @Override
    public void onRefresh() {
        // With the receiver removed, the reload for this refresh comes only from onDone; onResume
        // registers it again if settings are still reported as not loaded.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(settingsReceiver);
        WebServiceHelper.getInstance().loadSettings(false, false,
                new WebServiceHelper.DoneCallback() {
                    @Override
                    public void onDone() {
                        // On success the list is rebuilt from the updated table before the spinner
                        // stops.
                        loadSettings();
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onResult(boolean isTimeout) {
                        // On failure the spinner stops, then a timeout gets its own dialog and
                        // every other error gets the refresh error dialog.
                        refreshLayout.setRefreshing(false);
                        if (isTimeout) {
                            AppDelegate.showErrorDialog(R.string.global_timeout_title, R.string.global_timeout_message, getActivity());
                        } else {
                            AppDelegate.showErrorDialog(R.string.settings_refresh_error_title, R.string.settings_refresh_error_message, getActivity());
                        }
                    }
                });

    }

    @Override
    public List<HashMap<String, String>> getApiRequests() {
        List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        String settingsUrl = WebServiceHelper.getInstance().getSettingsUrl();
        if (settingsUrl != null) {
            HashMap<String, String> row = new HashMap<String, String>();
            row.put("Settings URL",
                    settingsUrl);
            rows.add(row);
        }

        return rows;
    }

    /**
     * Holder for the version footer cell in section 2.
     */
    private static class FooterViewHolder implements CellItem {
        public TextView title;
    }

    /**
     * Holder for the settings rows in section 0.
     */
    private static class SettingViewHolder implements CellItem {
        public ImageView icon;
        public TextView title;
        public ImageView disclosure;
    }

}

/*
 * Lists the restore points returned by RestoreHelper and acts on them through confirmation
 * dialogs. Tapping an item offers to restore it or to email it as a JSON file. Restoring first
 * saves an automatic restore point of the current state. The backup button saves a user-created
 * restore point, and the clear menu action removes all of them. Each action that changes the
 * stored set calls loadRestoreItems afterwards, so the adapter shows RestoreHelper's current
 * items.
 */
package com.pelnenia.pelnenia.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quavonix.adapters.CellItem;
import com.quavonix.adapters.SectionedAdapter;
import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.database.RestoreItem;
import com.pelnenia.pelnenia.fragments.base.BaseFragment;
import com.pelnenia.pelnenia.util.FontUtils;
import com.pelnenia.pelnenia.util.AnalyticsTracker;
import com.pelnenia.pelnenia.util.RestoreHelper;
import com.pelnenia.pelnenia.util.ThemeColors;
import com.noticesoftware.PelneNia.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class RestoreFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * A single section of RestoreItem rows, each shown only by its display name.
     */
    private SectionedAdapter<RestoreViewHolder> adapter = new SectionedAdapter<RestoreViewHolder>() {

        @Override
        public View createView(int position, int section, View convertView) {
            return getActivity().getLayoutInflater().inflate(R.layout.cell_restore, null);
        }

        @Override
        public RestoreViewHolder createHolder(int position, int section, View convertView) {
            RestoreViewHolder holder = new RestoreViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.cell_restore_title);

            holder.title.setTypeface(FontUtils
                    .getLightTypeface(getActivity()));
            holder.title.setTextColor(ThemeColors.getPrimaryColor());
            return holder;
        }

        @Override
        public void bindCell(int position, int section, int row, RestoreViewHolder holder, View view) {
            // getItem is indexed by the flat list position.
            RestoreItem item = (RestoreItem) getItem(position);
            holder.title.setText(item.getDisplayName());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group,
                             Bundle args) {
        View view = inflater.inflate(R.layout.fragment_restore, null);
        listView = (ListView) view.findViewById(R.id.restore_list);
        // Same one-pixel primary-colored divider style as the other settings lists.
        listView.setDivider(new ColorDrawable(ThemeColors.getPrimaryColor()));
        listView.setDividerHeight(1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Kept in a field because onClick identifies the clicked view by comparing it with this
        // reference.
        backupButton = (Button) view.findViewById(R.id.restore_backup_button);
        backupButton.setOnClickListener(this);

        // The first load happens after the adapter is attached to the list.
        loadRestoreItems();
        return view;
    }

    Button backupButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked and the clear action does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen("Restore");
        ((LeftMenuActivity) getActivity()).setNavTitleRes(R.string.fragment_restore);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_clear, menu);
        // Keeps the clear action in the action bar instead of the overflow menu.
        menu.findItem(R.id.menu_clear).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void loadRestoreItems() {
        // Replaces the adapter's whole item list; it is called again after every create, clear and
        // restore.
        adapter.setItems(RestoreHelper.getRestoreItems());
    }

    private static class RestoreViewHolder implements CellItem {
        public TextView title;
    }

    private void shareBackup(RestoreItem item) {
        // Gson writes every field of the item, and date fields come out as text in the pattern
        // "MMM dd, yyyy HH:mm:ss" rather than Gson's default form.
        String jsonString = new com.google.gson.GsonBuilder().setDateFormat("MMM dd, yyyy HH:mm:ss").create().toJson(item);

        File outputFile = null;
        try {
            // createTempFile adds a unique part to the name, so repeated emails never overwrite an
            // earlier file. Every name starts with "PelneNiaRestore" and ends in ".pelnenia".
            outputFile = File.createTempFile("PelneNiaRestore", ".pelnenia", AppDelegate.getAppContext().getExternalCacheDir());

            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(outputFile));
            bufferedWriter.write(jsonString);
            // Closing flushes the buffered text, so the file is complete before it is attached.
            bufferedWriter.close();
        } catch (IOException e) {
            // On any write failure the stack trace is printed and no email is started, so the user
            // sees nothing.
            e.printStackTrace();
            return;
        }

        Uri uri = Uri.fromFile(outputFile);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The JSON file is attached as EXTRA_STREAM, and the type and subject are aimed at email
        // apps.
        emailIntent.setType("vnd.android.cursor.dir/email");
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "PelneNia Restore");
        // createChooser shows the app picker every time, with "Send email..." as its title.
        startActivity(Intent.createChooser(emailIntent , "Send email..."));
    }

    private void showBackupDialog() {
        // Only the positive button saves a backup and reloads the list; cancel only closes the
        // dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.restore_create_backup_title)
                .setMessage(R.string.restore_create_backup_message)
                .setPositiveButton(R.string.restore_create_backup,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                RestoreHelper.saveUserCreated();
                                loadRestoreItems();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void showClearDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.restore_clear_title)
                .setMessage(R.string.restore_clear_message)
                .setPositiveButton(R.string.global_clear,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The list is reloaded so it shows whatever RestoreHelper returns
                                // after clearing.
                                RestoreHelper.clearAll();
                                loadRestoreItems();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
        // Looked up once and captured as final, so each dialog button acts on the item that was
        // tapped.
        final RestoreItem item = (RestoreItem) adapter.getItem(position);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.restore_alert_title)
                .setMessage(R.string.restore_alert_message)
                .setPositiveButton(R.string.restore_alert_positivie,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Saving the current state before applying means the state
                                // replaced by the restore can itself be restored later. The reload
                                // then shows that new automatic point.
                                RestoreHelper.saveAutomatic();
                                RestoreHelper.applyRestore(item);
                                loadRestoreItems();
                            }
                        })
                .setNeutralButton("Email",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Emailing leaves the stored items unchanged, so the list is not
                                // reloaded.
                                shareBackup(item);
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    public void onClick(View view) {
        // Only the backup button is registered with this listener, and it is matched by identity.
        if (view == backupButton) {
            showBackupDialog();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the clear item is handled here; any other menu item goes to the base class.
        switch (item.getItemId()) {
            case R.id.menu_clear:
                showClearDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

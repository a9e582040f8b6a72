/*
 * Gives fragments a debug dialog listing their API requests, where tapping a row copies that
 * request's value to the clipboard. Subclasses supply the requests by overriding getApiRequests,
 * whose default returns null so no dialog appears.
 */
package com.pelnenia.pelnenia.fragments.base;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.noticesoftware.PelneNia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaseArticleFragment extends Fragment {
    // Lists the API requests of this screen; tapping one copies its value to the clipboard.
    public void showRequestsDialog()
    {
        final List<HashMap<String, String>> requests = this.getApiRequests();

        if (requests != null && requests.size() > 0)
        {
            List<CharSequence> titles = new ArrayList<CharSequence>();

            final List<String> values = new ArrayList<>();

            // Each map entry becomes one row, so titles and values stay index-aligned and which in
            // the click handler picks the matching value; a map holding Get Topics URL gives a row
            // reading Get Topics URL: followed by the URL.
            for (final HashMap<String, String> map : requests)
            {
                for (final String key : map.keySet())
                {
                    titles.add(key+": "+map.get(key));
                    values.add(map.get(key));
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setTitle("API Requests");
            builder.setNegativeButton(R.string.global_cancel, null);
            builder.setItems(titles.toArray(new CharSequence[titles.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text", values.get(which));
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), "Copied To Clipboard ", Toast.LENGTH_SHORT).show();
                }
            });
            AlertDialog dialog = builder.create();
            // Touches outside the dialog do not dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Default for screens without requests; null makes showRequestsDialog do nothing.
     */
    public List<HashMap<String, String>> getApiRequests() {
        return null;
    }

}

/*
 * Drives a newsletter sign-up cell with a horizontal strip of subscribed-topic logos, an email
 * field and two buttons. The caller assigns the public view field, calls setup to wire the list
 * and buttons, and calls setSource to load the topics and record where the cell is shown. Signing
 * up validates the email and shows a progress dialog while the web service runs. On success, and
 * also from the already-subscribed button, it stores the sign-up flag and sends a local
 * NewsletterChangedNotification broadcast.
 */
package com.pelnenia.pelnenia.cells;

import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavonix.database.modelobjects.OrderClause;
import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.api.WebServiceHelper;
import com.pelnenia.pelnenia.database.modelobjects.Topic;
import com.pelnenia.pelnenia.helpers.ImageLoader;
import com.pelnenia.pelnenia.util.AnalyticsTracker;
import com.pelnenia.pelnenia.util.FontUtils;
import com.pelnenia.pelnenia.util.Preferences;
import com.noticesoftware.PelneNia.R;

import java.util.Arrays;
import java.util.List;

public class NewsletterView {
    /**
     * Passed as the label of the analytics signup event.
     */
    public String source = null;

    public View view;

    /**
     * Stays null until setSource runs, and getItemCount treats that as an empty list.
     */
    private List<Topic> topics = null;

    private RecyclerView.Adapter<TopicViewHolder> adapter = new RecyclerView.Adapter<TopicViewHolder>() {
        @Override
        public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TopicViewHolder viewHolder = new TopicViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_newsletter_topic, parent, false));
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(TopicViewHolder h, int p) {
            // Only each topic's logo is bound, loaded without the icon transformation.
            ImageLoader.loadImage(topics.get(p).logo, false, h.icon, AppDelegate.getResumedActivity());
        }

        @Override
        public int getItemCount() {
            if(topics == null) {
                return 0;
            }

            return topics.size();
        }
    };

    /**
     * Must run after view is assigned, since every lookup goes through it. The adapter can be
     * attached now because it reports no items until setSource.
     */
    public void setup() {
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(AppDelegate.getResumedActivity(), LinearLayoutManager.HORIZONTAL, false);
        RecyclerView topicsView = (RecyclerView) view.findViewById(R.id.cell_newsletter_topics);
        topicsView.setLayoutManager(horizontalLayoutManager);
        topicsView.setAdapter(adapter);

        Button signUp = (Button) view.findViewById(R.id.cell_newsletter_sign_up);
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signUp();
            }
        });

        Button alreadySubscribed = (Button) view.findViewById(R.id.cell_newsletter_already_subscribed);
        alreadySubscribed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets the same flag and sends the same broadcast as a successful sign-up, but
                // makes no server call and logs no analytics event.
                Preferences.setSignedUpForNewsletter(true);
                LocalBroadcastManager.getInstance(AppDelegate.getAppContext()).sendBroadcast(new Intent("NewsletterChangedNotification"));
            }
        });

        signUp.setTypeface(FontUtils.getBoldTypeface(AppDelegate.getAppContext()));
        alreadySubscribed.setTypeface(FontUtils.getLightTypeface(AppDelegate.getAppContext()));
        ((TextView)view.findViewById(R.id.newsletter_headline)).setTypeface(FontUtils.getBoldTypeface(AppDelegate.getAppContext()));
        ((TextView)view.findViewById(R.id.newsletter_subheadline)).setTypeface(FontUtils.getLightTypeface(AppDelegate.getAppContext()));
    }

    /**
     * Reloads the topics marked subscribed and not hidden, ordered by the topic column, and
     * refreshes the strip, so calling it again picks up changed subscriptions.
     */
    public void setSource(String source) {
        this.source = source;
        this.topics = new Topic()
                .findList(Arrays.asList(new OrderClause[]{new OrderClause("topic", true)}), "hidden = 0 AND subscription = 1");

        adapter.notifyDataSetChanged();
    }

    private void signUp() {
        String email = ((EditText) this.view.findViewById(R.id.cell_newsletter_email)).getText().toString();
        // Patterns.EMAIL_ADDRESS must match the whole text, so an empty field or stray spaces show
        // the invalid-email dialog and nothing is sent.
        if(email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            AppDelegate.showErrorDialog(R.string.newsletter_invalid_email_title, R.string.newsletter_invalid_email_message, AppDelegate.getResumedActivity());
            return;
        }

        // Both callbacks dismiss this dialog first, so it closes whichever way the request ends.
        final ProgressDialog progress = ProgressDialog.show(AppDelegate.getResumedActivity(), null, AppDelegate.getResumedActivity().getString(R.string.newsletter_signing_up));
        WebServiceHelper.getInstance().subscribeNewsletter(email, new WebServiceHelper.DoneCallback() {

            @Override
            public void onDone() {
                progress.dismiss();
                AppDelegate.showErrorDialog(R.string.newsletter_success_title,
                        R.string.newsletter_success_message, AppDelegate.getResumedActivity());
                // The flag, the broadcast and the analytics event happen only on success; a
                // failure shows a dialog and changes nothing else.
                Preferences.setSignedUpForNewsletter(true);
                LocalBroadcastManager.getInstance(AppDelegate.getAppContext()).sendBroadcast(new Intent("NewsletterChangedNotification"));
                AnalyticsTracker.trackEvent("Newsletter", "Signup", source, null);
            }

            @Override
            public void onResult(boolean timeout) {
                progress.dismiss();

                // timeout picks the global timeout message, and any other failure gets the
                // newsletter send error.
                if(timeout){
                    AppDelegate.showErrorDialog(R.string.global_timeout_title, R.string.global_timeout_message, AppDelegate.getResumedActivity());
                } else {
                    AppDelegate.showErrorDialog(R.string.newsletter_send_error_title, R.string.newsletter_send_error_message, AppDelegate.getResumedActivity());
                }
            }
        });
    }

    /**
     * Holds the single icon view of a cell_newsletter_topic row.
     */
    private static class TopicViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;

        public TopicViewHolder(View v) {
            super(v);
            this.icon = (ImageView) v.findViewById(R.id.cell_newsletter_topic_icon);
        }
    }
}

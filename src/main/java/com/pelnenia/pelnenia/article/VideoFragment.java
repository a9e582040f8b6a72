/*
 * Plays the video for one post. onCreateView assigns the inherited player view and then calls
 * loadVideo. loadVideo checks the post's account id, policy key and guid in that order, and asks a
 * Catalog built from those values for the video with that guid. The video is added to the player
 * and started when it arrives. A missing post presses back, and the first missing field shows a
 * matching error dialog and stops. Resume and pause turn swiping on and off in the host activity,
 * and resume also records the screen view.
 */
package com.pelnenia.pelnenia.article;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brightcove.player.edge.Catalog;
import com.brightcove.player.edge.VideoListener;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.pelnenia.fragments.base.BaseMediaFragment;
import com.pelnenia.pelnenia.util.AnalyticsTracker;
import com.noticesoftware.PelneNia.R;

public class VideoFragment extends BaseMediaFragment {
    /**
     * Must be set before the view is created, since loadVideo reads it during onCreateView.
     */
    public Post article;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_article_video, null);

        // Video View
        videoView = (BrightcoveExoPlayerVideoView) view.findViewById(R.id.brightcove_video_view);

        super.onCreateView(inflater, container, savedInstanceState);

        // Load Video
        loadVideo();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Analytics
        AnalyticsTracker.trackScreen("Video");

        // Navigation
        ((LeftMenuActivity) getActivity()).setNavTitle(null);
        ((LeftMenuActivity) getActivity()).setSwipeEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        ((LeftMenuActivity) getActivity()).setSwipeEnabled(false);
    }

    private void loadVideo() {
        // Without a post there is nothing to play, so the screen is closed through the activity's
        // back handling.
        if (this.article == null) {
            getActivity().onBackPressed();
            return;
        }

        // Null and empty values are treated the same. Each check shows its own message and
        // returns, so at most one dialog appears.
        if (article.accountId == null || article.accountId.isEmpty()) {
            AppDelegate.showErrorDialog(R.string.video_error_title, R.string.video_error_account_id_message, getActivity());
            return;
        }

        if (article.policyKey == null || article.policyKey.isEmpty()) {
            AppDelegate.showErrorDialog(R.string.video_error_title, R.string.video_error_policy_key_message, getActivity());
            return;
        }

        if (article.guid == null || article.guid.isEmpty()) {
            AppDelegate.showErrorDialog(R.string.video_error_title, R.string.video_error_video_id_message, getActivity());
            return;
        }

        // The Catalog sends its events through the player's own emitter, so it is created only
        // after every required field has passed.
        EventEmitter eventEmitter = videoView.getEventEmitter();
        Catalog catalog = new Catalog(eventEmitter, article.accountId, article.policyKey);

        catalog.findVideoByID(article.guid, new VideoListener() {
            @Override
            public void onVideo(Video video) {
                // Runs when the lookup returns: the video is queued on the player and playback
                // starts at once.
                videoView.add(video);
                videoView.start();
            }

            @Override
            public void onError(String error) {

            }
        });
    }
}

package com.pelnenia.pelnenia.fragments.base;

import com.brightcove.player.view.BrightcoveExoPlayerVideoView;

/**
 * Base for screens that play a video: holds the player view that the subclass assigns before
 * calling super.onCreateView.
 */
public class BaseMediaFragment extends BaseArticleFragment {
    public BrightcoveExoPlayerVideoView videoView;
}

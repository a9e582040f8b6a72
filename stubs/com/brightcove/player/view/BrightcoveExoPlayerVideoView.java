// Stand-in for the Brightcove player SDK: no registry here serves it. It plays nothing; it keeps what it is given.
package com.brightcove.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Video;

import java.util.ArrayList;
import java.util.List;

public class BrightcoveExoPlayerVideoView extends FrameLayout {
    private final EventEmitter eventEmitter = new EventEmitter();
    private final List<Video> playlist = new ArrayList<>();
    private boolean playing = false;

    public BrightcoveExoPlayerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    public void add(Video video) {
        playlist.add(video);
    }

    public List<Video> getList() {
        return playlist;
    }

    /**
     * Sets playing and emits "play" for a non-empty list, but unlike the real view it plays
     * nothing.
     */
    public void start() {
        playing = !playlist.isEmpty();
        if (playing) {
            eventEmitter.emit("play");
        }
    }

    public boolean isPlaying() {
        return playing;
    }
}

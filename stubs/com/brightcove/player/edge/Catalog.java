// Stand-in for the Brightcove player SDK: no registry here serves it. It plays nothing; it keeps what it is given.
package com.brightcove.player.edge;

import android.os.Handler;
import android.os.Looper;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Video;

/**
 * Looks a video up by id for an account: with no catalog server to ask, the video is the id itself.
 */
public class Catalog {
    private final EventEmitter eventEmitter;
    private final String policyKey;

    public Catalog(EventEmitter eventEmitter, String accountId, String policyKey) {
        this.eventEmitter = eventEmitter;
        this.policyKey = policyKey;
    }

    public void findVideoByID(final String videoId, final VideoListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (videoId == null || videoId.isEmpty() || policyKey == null || policyKey.isEmpty()) {
                    listener.onError("Video not found");
                } else {
                    eventEmitter.emit("didFindVideo");
                    listener.onVideo(new Video(videoId));
                }
            }
        });
    }
}

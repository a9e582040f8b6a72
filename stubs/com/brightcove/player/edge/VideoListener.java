// Stand-in for the Brightcove player SDK: no registry here serves it. It plays nothing; it keeps what it is given.
package com.brightcove.player.edge;

import com.brightcove.player.model.Video;

public abstract class VideoListener {
    public abstract void onVideo(Video video);

    public void onError(String error) {
    }
}

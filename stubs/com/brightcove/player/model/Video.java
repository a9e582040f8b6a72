// Stand-in for the Brightcove player SDK: no registry here serves it. It plays nothing; it keeps what it is given.
package com.brightcove.player.model;

public class Video {
    private final String id;

    public Video(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

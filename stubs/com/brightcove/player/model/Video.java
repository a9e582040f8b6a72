// Stand-in for the Brightcove player SDK: no registry here serves it. It plays nothing; it keeps what it is given.
package com.brightcove.player.model;

public class Video {
    private final String id;
    private final String accountId;

    public Video(String id, String accountId) {
        this.id = id;
        this.accountId = accountId;
    }

    public String getId() {
        return id;
    }

    public String getAccountId() {
        return accountId;
    }
}

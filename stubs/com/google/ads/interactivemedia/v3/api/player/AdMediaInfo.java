// Stand-in for the Google IMA SDK: no registry here serves it. No ad is fetched: requests answer no fill.
package com.google.ads.interactivemedia.v3.api.player;

public class AdMediaInfo {
    private final String url;

    public AdMediaInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}

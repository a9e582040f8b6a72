/*
 * Wraps another selector of the same interface and adds extra selections before delegating. For
 * the period at periodIndex, it reports entries that pass isAudioTrack to output, but only when at
 * least one such entry has a d list with more than one element. It then always calls the wrapped
 * selector with the same arguments.
 */
package com.brightcove.player.render;

import com.google.android.a.c.a.f;
import com.google.android.a.c.a.h;
import com.google.android.a.c.c_2;
import com.google.android.a.j.w;

import java.io.IOException;

public class DashAudioTrackSelector implements c_2 {
    private c_2 delegate;

    public DashAudioTrackSelector(c_2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public void selectTracks(f manifest, int periodIndex, c_2.a_2 output) throws IOException {
        h period = manifest.a(periodIndex);

        // see if any audio adaptation set has more than one representation
        boolean hasAudioChoice = false;
        for (com.google.android.a.c.a.a_2 adaptation : period.c) {
            if (isAudioTrack(adaptation) && adaptation.d.size() > 1) {
                hasAudioChoice = true;
                break;
            }
        }

        if (hasAudioChoice) {
            // i counts every entry of period.c, not only audio ones, so the index passed to output
            // is the entry's position in the list; with entries [video, audio, audio], output is
            // called with 1 and then 2.
            int i=0;
            for (com.google.android.a.c.a.a_2 adaptation : period.c) {
                if (isAudioTrack(adaptation)) {
                    output.a(manifest, periodIndex, i, w.a(adaptation.d.size()));
                }
                i++;
            }
        }

        // Runs whether or not the loop above reported anything, so the delegate's selections come
        // after this class's own.
        this.delegate.selectTracks(manifest, periodIndex, output);
    }

    private boolean isAudioTrack(com.google.android.a.c.a.a_2 adaptation) {
        return adaptation.b == 1;
    }
}

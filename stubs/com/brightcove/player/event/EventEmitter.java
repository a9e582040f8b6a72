// Stand-in for the Brightcove player SDK: no registry here serves it. It plays nothing; it keeps what it is given.
package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.List;

public class EventEmitter {
    public final List<String> emitted = new ArrayList<>();

    public void emit(String eventType) {
        emitted.add(eventType);
    }
}

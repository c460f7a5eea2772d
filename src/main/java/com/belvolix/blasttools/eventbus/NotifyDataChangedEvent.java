package com.belvolix.blasttools.eventbus;

/**
 * Event whose tag tells subscribers which data changed.
 */
public class NotifyDataChangedEvent {
    private String Tag;

    public NotifyDataChangedEvent(String tag) {
        this.Tag = tag;
    }

    public String getTag() {
        return Tag;
    }
}

/*
 * Event payload carrying one tag string, set at construction and read through getTag.
 */
package com.belvolix.blasttools.eventbus;

public class NotifyDataChangedEvent {
    private String tag;

    public NotifyDataChangedEvent(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}

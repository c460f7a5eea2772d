/*
 * Event payload that holds a list of string-to-string maps, a blaster ID and an online flag. All
 * three are set once in the constructor and read through getters, and the list reference is stored
 * and returned as given.
 */
package com.belvolix.blasttools.eventbus;

import java.util.HashMap;
import java.util.List;

public class DetUnauthorizedEvent {
    private List<HashMap<String, String>> mDetUnauthorizedList;
    private String mBlasterId;
    private boolean mOnline;

    public DetUnauthorizedEvent(List<HashMap<String, String>> detUnauthorizedList
            , String blasterId, boolean online) {
        mDetUnauthorizedList = detUnauthorizedList;
        mBlasterId = blasterId;
        mOnline = online;
    }

    public List<HashMap<String, String>> getDetUnauthorizedList() {
        return mDetUnauthorizedList;
    }

    public String getBlasterId() {
        return mBlasterId;
    }

    public boolean isOnline() {
        return mOnline;
    }
}

/*
 * Remembers the last boolean seen, plus an unset state, so statusIsChanged can report whether a
 * new value differs from it; it compares and then stores, so after the no-argument constructor the
 * first call always reports a change.
 */
package com.belvolix.blasttools.utils;

public class ThreeStatus {

    private int IS_NOT_INIT = 0;
    private int IS_TRUE = 1;
    private int IS_FALSE = 2;
    private int mStatus = IS_NOT_INIT;

    public ThreeStatus() {
        mStatus = IS_NOT_INIT;
    }

    public ThreeStatus(boolean boolVal) {
        if (boolVal) {
            mStatus = IS_TRUE;
        } else {
            mStatus = IS_FALSE;
        }
    }

    public boolean statusIsChanged(boolean boolVal) {

        boolean ret = false;
        if ((mStatus == IS_NOT_INIT) ||
                (mStatus == IS_TRUE && boolVal == false) ||
                (mStatus == IS_FALSE && boolVal == true)) {
            ret = true;
        }

        if (boolVal) {
            mStatus = IS_TRUE;
        } else {
            mStatus = IS_FALSE;
        }

        return ret;
    }
}

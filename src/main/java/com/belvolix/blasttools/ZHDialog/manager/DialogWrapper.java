/*
 * Holds one mutable reference to a ZHDialog builder so the builder can be passed around and
 * replaced through the setter, with no other state or logic.
 */
package com.belvolix.blasttools.ZHDialog.manager;

import com.belvolix.blasttools.ZHDialog.ZHDialog;

public class DialogWrapper {
    private ZHDialog.Builder dialog;

    public DialogWrapper(ZHDialog.Builder dialog) {
        this.dialog = dialog;
    }

    public ZHDialog.Builder getDialog() {
        return dialog;
    }

    public void setDialog(ZHDialog.Builder dialog) {
        this.dialog = dialog;
    }
}

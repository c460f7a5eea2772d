/*
 * Declares a minimal dialog contract (its context and dismissal) plus three callback interfaces,
 * each handed the dialog it fires for.
 */
package com.belvolix.blasttools.ZHDialog;

import android.content.Context;
import android.view.View;

public interface IDialog {

    Context getContext();

    void dismiss();

    interface OnClickListener {
        void onClick(IDialog dialog);
    }

    interface OnDismissListener {
        void onDismiss(IDialog dialog);
    }

    interface OnBuildListener {
        void onBuildChildView(IDialog dialog, View view, int layoutRes);
    }
}

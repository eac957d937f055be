/*
 * Click handler for the update dialog's Cancel button; it only dismisses the dialog.
 */
package com.symevan.utils;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {

    public CancelClickListener() {
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

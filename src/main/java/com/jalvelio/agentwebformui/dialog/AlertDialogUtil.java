/*
 * Shows a titled hint dialog with one OK button, in two forms. The first can be dismissed by the
 * back key or an outside touch, and its OK button only closes it. The second cannot be cancelled,
 * so the user must press OK, which runs the caller's listener.
 */
package com.jalvelio.agentwebformui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.jalvelio.agentwebformui.R;

public class AlertDialogUtil {

    public static void showSimpleText(Context context, String text) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.hint)
                .setMessage(text)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    public static void showSimpleText(Context context, String text, DialogInterface.OnClickListener clickListener){
        new AlertDialog.Builder(context)
                .setTitle(R.string.hint)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, clickListener)
                .show();
    }
}

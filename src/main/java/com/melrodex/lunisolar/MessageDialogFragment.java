/*
 * Builds an AlertDialog from the icon, title and message resource IDs stored in the arguments by
 * newInstance. The message string is rendered as HTML through fromHtml, which picks the API that
 * suits the Android release. The OK button calls the listener, if one is set, and the dialog then
 * closes.
 */
package com.melrodex.lunisolar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;

import java.util.HashMap;

/**
 * This class shows a message dialog and notifies
 * the listener, if one is set, on confirm.
 */

public final class MessageDialogFragment extends DialogFragment {

    public interface ConfirmListener {
        void onConfirm();
    }

    public static final Statics Companion = new Statics();
    private ConfirmListener listener;
    /**
     * Only cleared, on onDestroyView.
     */
    private HashMap cache;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCache();
    }

    public void clearCache() {
        if (cache != null) {
            cache.clear();
        }
    }

    public final void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String title;
        String message;
        Spanned spanned;
        // Without arguments, the icon is 0, the title is empty and the message is an empty string.
        int icon = (getArguments() != null) ? getArguments().getInt("ic") : 0;
        if ((title = (getArguments() != null
                ? getString(getArguments().getInt("title")) : null)) == null) {
            title = "";
        }
        message = (getArguments() != null)
                ? getString(getArguments().getInt("message")) : null;
        // A null message becomes an empty string before parsing, so fromHtml never gets null.
        spanned = Companion.fromHtml(message != null ? message : "");

        AlertDialog dialog = new AlertDialog.Builder(getActivity())

                .setIcon(icon)
                .setTitle(title)
                .setMessage(spanned)
                .setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // The listener is read when the button is pressed, so setListener
                                // may come after the dialog is built. It lives only in a field, so
                                // a fragment rebuilt by the system has none, and OK then just
                                // closes the dialog.
                                ConfirmListener listener =
                                        MessageDialogFragment.this.listener;
                                if (listener != null) {
                                    listener.onConfirm();
                                }
                            }
                        }
                )
                .create();
        return dialog;
    }

    public static final class Statics {

        /**
         * IDs rather than strings go into the arguments, and onCreateDialog resolves them with
         * getString each time it builds the dialog.
         */
        public final MessageDialogFragment newInstance(int Icon, int titleResID, int msgResID) {

            MessageDialogFragment fragment = new MessageDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("ic", Icon);
            bundle.putInt("title", titleResID);
            bundle.putInt("message", msgResID);
            fragment.setArguments(bundle);
            return fragment;
        }

        private Statics() {
        }

        /**
         * From Nougat on, the overload with flags is used, 0 being the legacy mode; earlier
         * releases only offer the one-argument form.
         */
        public final Spanned fromHtml(String source) {

            Spanned html;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                html = Html.fromHtml(source, 0);
            } else {

                html = Html.fromHtml(source);
            }
            return html;
        }
    }
}

/*
 * Shows a message in a DialogFragment. show packs the message into the fragment's arguments and
 * hands over the callback. onCreateDialog then builds an AlertDialog with just OK when there is no
 * callback, or with OK and Cancel, where OK calls the callback.
 */
package com.naver.glink.android.sdk.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Message dialogs of the SDK's screens: a notice with OK, or a question whose OK runs a callback.
 */
public class DialogHelper {
    /**
     * Fragment tag under which every dialog of this class is added.
     */
    private static final String TAG = DialogHelper.class.getSimpleName();
    private static final String ARG_MESSAGE = "com.naver.glink.ARG_MESSAGE";

    public interface Callback {
        void onClick(DialogInterface dialog, int which);
    }

    public static void show(FragmentManager fragmentManager, String message) {
        show(fragmentManager, message, null);
    }

    /**
     * @param callback called on OK; with a callback the dialog also has Cancel
     */
    public static void show(FragmentManager fragmentManager, String message, Callback callback) {
        MessageDialogFragment dialog = new MessageDialogFragment();
        Bundle args = new Bundle();
        // The message goes in the arguments, which the fragment manager keeps when it recreates
        // the fragment.
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        dialog.callback = callback;
        dialog.show(fragmentManager, TAG);
    }

    public static class MessageDialogFragment extends DialogFragment {
        private Callback callback;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(getArguments().getString(ARG_MESSAGE));
            if (callback == null) {
                return builder.setPositiveButton(android.R.string.ok, null).create();
            }
            return builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel has no listener and only closes the dialog, so the callback hears
                    // only OK.
                    callback.onClick(dialog, which);
                }
            }).setNegativeButton(android.R.string.cancel, null).create();
        }
    }
}

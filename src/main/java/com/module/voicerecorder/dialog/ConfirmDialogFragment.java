/*
 * Builds a themed alert dialog from arguments that one of two factory methods stores in a Bundle,
 * then relays button clicks and cancels to listeners set by the host. The factories differ only in
 * whether the message is a resource id or a literal string; onCreateDialog reads both keys and
 * applies whichever is present. Listeners are held in plain fields, not in the arguments, so a
 * fragment recreated from its arguments starts with none set.
 */
package com.module.voicerecorder.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import kr.co.erin.voicerecorder.R;

public class ConfirmDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Argument keys: the factories write them, and onCreateDialog reads them back.
     */
    private static final String BUNDLE_TITLE_RES_ID = "BUNDLE_TITLE_RES_ID";
    private static final String BUNDLE_MESSAGE_RES_ID = "BUNDLE_MESSAGE_RES_ID";
    private static final String BUNDLE_MESSAGE_STRING = "BUNDLE_MESSAGE_STRING";
    private static final String BUNDLE_POSITIVE_BUTTON_RES_ID = "BUNDLE_POSITIVE_BUTTON_RES_ID";
    private static final String BUNDLE_NEGATIVE_BUTTON_RES_ID = "BUNDLE_NEGATIVE_BUTTON_RES_ID";
    private static final String BUNDLE_CANCELABLE = "BUNDLE_CANCELABLE";

    /**
     * Both listeners may be null; clicks and cancels then get only the dialog's own handling.
     */
    private DialogInterface.OnClickListener clickListener;
    private DialogInterface.OnCancelListener cancelListener;

    /**
     * Stores resource ids only. Passing 0 for the title, the message or a button leaves that part
     * out, because onCreateDialog skips zero ids.
     */
    public static ConfirmDialogFragment newInstance(int titleResId, int messageResId, int positiveButtonResId, int negativeButtonResId, boolean cancelable) {
        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();

        // set arguments
        Bundle args = new Bundle();
        args.putInt(BUNDLE_TITLE_RES_ID, titleResId);
        args.putInt(BUNDLE_MESSAGE_RES_ID, messageResId);

        args.putInt(BUNDLE_POSITIVE_BUTTON_RES_ID, positiveButtonResId);
        args.putInt(BUNDLE_NEGATIVE_BUTTON_RES_ID, negativeButtonResId);

        args.putBoolean(BUNDLE_CANCELABLE, cancelable);

        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The base handling runs first, and the host listener is called afterwards if one is set.
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Forwards the button id unchanged, so the host can tell positive from negative.
        if (clickListener != null) {
            clickListener.onClick(dialogInterface, i);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int titleResId, messageResId;
        String messageString;
        int positiveButtonResId, negativeButtonResId;
        boolean cancelable;

        titleResId = args.getInt(BUNDLE_TITLE_RES_ID, 0);
        messageResId = args.getInt(BUNDLE_MESSAGE_RES_ID, 0);
        // Defaults to empty, so when no string was stored the resource message set below stays in
        // place.
        messageString = args.getString(BUNDLE_MESSAGE_STRING, "");

        positiveButtonResId = args.getInt(BUNDLE_POSITIVE_BUTTON_RES_ID, 0);
        negativeButtonResId = args.getInt(BUNDLE_NEGATIVE_BUTTON_RES_ID, 0);

        // A missing key counts as cancelable.
        cancelable = args.getBoolean(BUNDLE_CANCELABLE, true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog);

        if (titleResId != 0) {
            builder.setTitle(titleResId);
        }
        if (messageResId != 0) {
            builder.setMessage(messageResId);
        }
        // This runs after the resource message, so a non-empty string replaces it if both are
        // present.
        if (!messageString.isEmpty()) {
            builder.setMessage(messageString);
        }
        if (positiveButtonResId != 0) {
            builder.setPositiveButton(positiveButtonResId, this);
        }
        if (negativeButtonResId != 0) {
            builder.setNegativeButton(negativeButtonResId, this);
        }

        builder.setCancelable(cancelable);
        // The fragment hands its own flag to the dialog, so it must hold the same value.
        setCancelable(cancelable);

        return builder.create();
    }

    /**
     * Like newInstance, but stores the message as text. Because getString with a default returns
     * "" for a null value, a null or empty message shows no message.
     */
    public static ConfirmDialogFragment newInstanceWithMessage(int titleResId,
                                                               String message,
                                                               int positiveButtonResId,
                                                               int negativeButtonResId,
                                                               boolean cancelable) {
        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();

        // set arguments
        Bundle args = new Bundle();
        args.putInt(BUNDLE_TITLE_RES_ID, titleResId);
        args.putString(BUNDLE_MESSAGE_STRING, message);

        args.putInt(BUNDLE_POSITIVE_BUTTON_RES_ID, positiveButtonResId);
        args.putInt(BUNDLE_NEGATIVE_BUTTON_RES_ID, negativeButtonResId);

        args.putBoolean(BUNDLE_CANCELABLE, cancelable);

        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Must be called on each new instance before it is shown, or clicks reach nobody.
     */
    public void setClickListener(DialogInterface.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
    }
}

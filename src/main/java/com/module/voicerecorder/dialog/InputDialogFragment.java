/*
 * Shows a text-entry dialog built from Bundle arguments, keeps its confirm button disabled while
 * the field is empty, and hands the entered text and the pressed button to an OnInputListener.
 * onCreateDialog inflates the input view and stores its EditText in a field that the click
 * handler, the text-watcher callbacks and onDismiss all share. Focus and the keyboard are handled
 * after a 300 ms delay. The confirm state is first set in onResume, once the dialog's buttons
 * exist, and then again on every text change.
 */
package com.module.voicerecorder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import kr.co.erin.voicerecorder.R;

public class InputDialogFragment extends DialogFragment implements TextWatcher, DialogInterface.OnClickListener {

    private static final String BUNDLE_TITLE_RES_ID = "BUNDLE_TITLE_RES_ID";
    private static final String BUNDLE_MESSAGE_RES_ID = "BUNDLE_MESSAGE_RES_ID";
    private static final String BUNDLE_POSITIVE_BUTTON_RES_ID = "BUNDLE_POSITIVE_BUTTON_RES_ID";
    private static final String BUNDLE_NEGATIVE_BUTTON_RES_ID = "BUNDLE_NEGATIVE_BUTTON_RES_ID";
    private static final String BUNDLE_INPUT_INIT_TEXT = "BUNDLE_INPUT_INIT_TEXT";
    private static final String BUNDLE_INPUT_HINT_TEXT = "BUNDLE_INPUT_HINT_TEXT";
    private static final String BUNDLE_INPUT_TYPE = "BUNDLE_INPUT_TYPE";
    private static final String BUNDLE_SELECTION = "BUNDLE_SELECTION";

    public interface OnInputListener {
        /**
         * Receives the dialog, the id of the pressed button and the current text.
         */
        void onInput(DialogInterface dlg, int which, String text);
    }

    private EditText editText;
    private OnInputListener listener;

    @Override
    public void onClick(DialogInterface dlg, int which) {
        // The keyboard is hidden before the listener is notified, so it does not linger after the
        // dialog closes.
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        if (listener != null) {
            String value = editText != null ? editText.getText().toString() : null;
            listener.onInput(dlg, which, value);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
        Bundle args = getArguments();
        int titleResId, messageResId;
        int positiveButtonResId, negativeButtonResId;

        // With no default given, a missing title reads as 0 and the dialog shows no title.
        titleResId = args.getInt(BUNDLE_TITLE_RES_ID);
        messageResId = args.getInt(BUNDLE_MESSAGE_RES_ID, 0);

        positiveButtonResId = args.getInt(BUNDLE_POSITIVE_BUTTON_RES_ID, 0);
        negativeButtonResId = args.getInt(BUNDLE_NEGATIVE_BUTTON_RES_ID, 0);

        // Must not be null, because its length is used below to place the cursor.
        String initString = args.getString(BUNDLE_INPUT_INIT_TEXT);
        int hintTextResId = args.getInt(BUNDLE_INPUT_HINT_TEXT, 0);
        int inputType = args.getInt(BUNDLE_INPUT_TYPE, 0);
        boolean selection = args.getBoolean(BUNDLE_SELECTION, false);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.dlg_input, null, false);
        editText = view.findViewById(R.id.edittext);
        editText.setText(initString);
        // Puts the cursor after the preset text; for example, with "Memo 3" the cursor lands at
        // position 6.
        editText.setSelection(initString.length());

        if (hintTextResId != 0) {
            editText.setHint(hintTextResId);
        }

        if (inputType != 0) {
            editText.setInputType(inputType);
        }

        // Stops the keyboard from replacing the dialog with its full-screen extract editor.
        editText.setImeOptions(editText.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.requestFocus();
        // select all text when asked to and show the keyboard once the dialog is laid out
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may already be detached when the delay ends, and getActivity would
                // then have nothing to return.
                if (!isAdded()) {
                    return;
                }
                if (selection) {
                    editText.setSelection(0, editText.getText().length());
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
            }
        }, 300);
        // Registered after setText, so filling in the preset text fires no change callback.
        editText.addTextChangedListener(this);

        builder.setView(view);
        if (titleResId != 0) builder.setTitle(titleResId);
        if (messageResId != 0) builder.setMessage(messageResId);
        if (positiveButtonResId != 0)   builder.setPositiveButton(positiveButtonResId, this);
        if (negativeButtonResId != 0)   builder.setNegativeButton(negativeButtonResId, this);

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Removes the watcher added in onCreateDialog, so later edits no longer touch the button.
        editText.removeTextChangedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The AlertDialog creates its buttons when it is shown, so this is the first point where
        // the positive button can reflect the preset text.
        updateConfirmEnabled();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        updateConfirmEnabled();
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    public void setListener(OnInputListener listener) {
        this.listener = listener;
    }

    /**
     * A hint, input type or button id of 0 keeps the default or omits that button. If selection is
     * true, all preset text is selected when the keyboard appears.
     */
    public static InputDialogFragment newInstance(int titleTextResId, String initString, int hintTextResId,
                                                  int inputType, int positiveButtonResId, int negativeButtonResId, boolean selection) {
        InputDialogFragment dialogFragment = new InputDialogFragment();

        // set arguments
        Bundle args = new Bundle();
        args.putInt(BUNDLE_TITLE_RES_ID, titleTextResId);
        args.putString(BUNDLE_INPUT_INIT_TEXT, initString);
        args.putInt(BUNDLE_INPUT_HINT_TEXT, hintTextResId);
        args.putInt(BUNDLE_INPUT_TYPE, inputType);

        args.putInt(BUNDLE_POSITIVE_BUTTON_RES_ID, positiveButtonResId);
        args.putInt(BUNDLE_NEGATIVE_BUTTON_RES_ID, negativeButtonResId);
        args.putBoolean(BUNDLE_SELECTION, selection);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Enables confirm only when the text is non-empty, so a single space counts as input. Does
     * nothing if the dialog or its positive button does not exist yet.
     */
    private void updateConfirmEnabled() {
        AlertDialog dlg = (AlertDialog) getDialog();
        if (dlg != null) {
            Button btnConfirm = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            if (btnConfirm != null) {
                btnConfirm.setEnabled(editText.getText().length() > 0);
            }
        }
    }
}

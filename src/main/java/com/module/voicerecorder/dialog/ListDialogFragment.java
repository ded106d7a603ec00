/*
 * Shows a list of strings in a themed AlertDialog, optionally with radio buttons that mark a
 * preselected item, and passes the tapped index to a host listener. Two factories store the title,
 * the items and, in the single-choice form, the selected index as arguments. onCreateDialog reads
 * them back and picks the row layout through createAdapter. SingleChoiceAdapter checks each row's
 * radio button from its own selectedIndex, which it receives once when the dialog is built.
 */
package com.module.voicerecorder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import kr.co.erin.voicerecorder.R;

public class ListDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String BUNDLE_TITLE_RES_ID = "BUNDLE_TITLE_RES_ID";
    private static final String BUNDLE_ARRAY = "BUNDLE_ARRAY";
    private static final String BUNDLE_SELECTED_INDEX = "BUNDLE_SELECTED_INDEX";
    private static final String BUNDLE_SINGLE_CHOICE = "BUNDLE_SINGLE_CHOICE";

    private DialogInterface.OnClickListener listener;

    /**
     * Stores no single-choice flag and no index, so onCreateDialog reads the index as 0 and uses
     * the plain row layout.
     */
    public static ListDialogFragment newInstance(int titleResId, String[] itemList) {
        ListDialogFragment dialogFragment = new ListDialogFragment();
        // set arguments
        Bundle args = new Bundle();
        args.putInt(BUNDLE_TITLE_RES_ID, titleResId);
        args.putStringArray(BUNDLE_ARRAY, itemList);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (listener != null) {
            listener.onClick(dialogInterface, i);
        } else {
            dialogInterface.dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog);

        Bundle args = getArguments();
        if (args != null) {
            int titleResId = args.getInt(BUNDLE_TITLE_RES_ID, 0);
            String[] arrayItem = args.getStringArray(BUNDLE_ARRAY);
            // Reads as 0 when the key is absent.
            int selectedIndex = args.getInt(BUNDLE_SELECTED_INDEX);
            boolean singleChoice = args.getBoolean(BUNDLE_SINGLE_CHOICE, false);

            if (titleResId != 0) {
                builder.setTitle(titleResId);
            }
            // A null or empty array gives a dialog that shows only its title.
            if (arrayItem != null && arrayItem.length > 0) {
                if (singleChoice) {
                    SingleChoiceAdapter adapter = createAdapter(getContext(), arrayItem, true);
                    // The adapter needs the index as well, because its getView sets the radio
                    // state from its own field.
                    adapter.setSelectedIndex(selectedIndex);
                    builder.setSingleChoiceItems(adapter, selectedIndex, this);
                } else {
                    // Both branches go through setSingleChoiceItems; they differ only in the row
                    // layout.
                    builder.setSingleChoiceItems(createAdapter(getContext(), arrayItem, false),
                            selectedIndex,
                            this);
                }
            }
        }
        return builder.create();
    }

    /**
     * Each row shows its text in android.R.id.text1. When that view is a RadioButton, it is
     * checked only in the row whose position equals selectedIndex.
     */
    protected class SingleChoiceAdapter extends ArrayAdapter<String> {
        private int selectedIndex;

        public SingleChoiceAdapter(@NonNull Context context, String[] textArray, boolean singleChoice) {
            super(context, singleChoice ? R.layout.dlg_item_single_choice : R.layout.dlg_item,
                    android.R.id.text1, textArray);
        }

        void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            View child = view.findViewById(android.R.id.text1);
            // Rows whose text view is not a RadioButton are left as inflated.
            if (child instanceof RadioButton) {
                ((RadioButton) child).setChecked(position == selectedIndex);
            }

            return view;
        }
    }

    /**
     * Subclasses can override this to supply a different adapter.
     */
    protected SingleChoiceAdapter createAdapter(Context context, String[] arrayItem, boolean singleChoice) {
        return new SingleChoiceAdapter(context, arrayItem, singleChoice);
    }

    /**
     * A selectedIndex outside itemList, such as -1, leaves every row unchecked.
     */
    public static ListDialogFragment newSingleChoiceInstance(int titleResId, String[] itemList, int selectedIndex) {
        ListDialogFragment dialogFragment = new ListDialogFragment();
        // set arguments
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_SINGLE_CHOICE, true);
        args.putInt(BUNDLE_TITLE_RES_ID, titleResId);
        args.putStringArray(BUNDLE_ARRAY, itemList);
        args.putInt(BUNDLE_SELECTED_INDEX, selectedIndex);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    public void setListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }
}

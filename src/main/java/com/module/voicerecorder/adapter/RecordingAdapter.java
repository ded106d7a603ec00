/*
 * RecyclerView adapter that shows a list of RecordingData rows with name, duration, date and file
 * size. A selection mode shows checkboxes whose state is kept in a SparseBooleanArray keyed by
 * position. The row whose name matches selectedName, ignoring case, gets a highlight background.
 * Callers switch modes, select rows and remove items through the public methods, and must send any
 * change notifications themselves.
 */
package com.module.voicerecorder.adapter;

import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.module.voicerecorder.data.RecordingData;
import com.module.voicerecorder.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kr.co.erin.voicerecorder.R;

public class RecordingAdapter extends RecyclerView.Adapter<RecordingAdapter.RecordingViewHolder> {
    private ArrayList<RecordingData> recordings;
    /**
     * Keys are adapter positions, not recordings, so a stored check stays on its position when the
     * list changes. A missing key reads as false.
     */
    protected SparseBooleanArray selectedItems = new SparseBooleanArray();
    private boolean selectionMode = false;
    /**
     * Name of the row to highlight. A null value matches no row, because equalsIgnoreCase(null)
     * returns false.
     */
    private String selectedName = "";

    public RecordingAdapter(@Nullable final ArrayList<RecordingData> items) {
        recordings = items;
    }

    @Override
    public void onBindViewHolder(final @NonNull RecordingViewHolder holder, final int position) {
        final RecordingData item = recordings.get(position);

        if (item == null) {
            return;
        }

        // The checkbox is set on every bind, because a recycled holder still carries the previous
        // row's visibility and checked state.
        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(isItemSelected(position));

        } else {
            holder.checkBox.setVisibility(View.GONE);

        }

        AppUtils.logInfo("NAME = " + item.getName());
        // The background is also reset for non-matching rows, so a recycled highlighted view does
        // not keep its colour.
        if (item.getName().equalsIgnoreCase(selectedName)) {
            holder.root.setBackgroundColor(ResourcesCompat.getColor(holder.root.getResources(), R.color.bg_selected, null));

        } else {
            holder.root.setBackgroundColor(Color.TRANSPARENT);

        }

        holder.nameView.setText(item.getName());

        // Skips null, empty and the literal text "null". Text that is not a whole number leaves
        // the duration view empty, so a recycled row does not keep another recording's duration.
        holder.durationView.setText("");
        if (item.getDuration() != null && !item.getDuration().equals("null") && item.getDuration().length() > 0) {
            try {
                holder.durationView.setText(AppUtils.formatDuration(Long.parseLong(item.getDuration())));
            } catch (NumberFormatException e) {
                // are not parsable to long
            }
        }

        String format = holder.dateView.getContext().getString(R.string.format_call_date);
        // getId() is taken as epoch milliseconds. The pattern comes from a string resource, so it can
        // differ per locale.
        String strDate = new SimpleDateFormat(format).format(new Date(item.getId()));
        holder.dateView.setText(strDate);

        // The byte count is turned into display text by AppUtils.formatFileSize.
        holder.sizeView.setText(AppUtils.formatFileSize(item.getFileSize()));
    }

    /**
     * Writes an entry for each position from 0 to size-1, false as well as true, so deselecting
     * stores false entries instead of removing keys.
     */
    public void selectAll(boolean bSelect) {
        if (selectedItems == null || recordings == null) {
            return;
        }

        int count = recordings.size();

        for (int i = 0; i < count; i++) {
            selectedItems.put(i, bSelect);

        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * An empty list counts as all selected: the loop never runs and true is returned.
     */
    public boolean isAllSelected() {
        if (selectedItems == null || recordings == null) {
            return false;
        }

        int count = recordings.size();

        for (int i = 0; i < count; i++) {
            if (!selectedItems.get(i)) {
                return false;
            }
        }

        return true;
    }

    public RecordingData getItem(int index) {
        return recordings.get(index);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return recordings == null ? 0 : recordings.size();
    }

    @NonNull
    @Override
    public RecordingViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_item_file, parent, false);
        return new RecordingViewHolder(itemView);
    }

    /**
     * Positions past the end are ignored, and a negative one makes ArrayList throw. The selection
     * keys are not shifted here, and no notify call is made.
     */
    public void removeItem(int position) {
        if (recordings != null) {
            if (recordings.size() > position) {
                recordings.remove(position);
            }
        }
    }

    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    /**
     * Leaving selection mode clears every check; entering it keeps whatever was stored before.
     */
    public void setSelectionMode(boolean mode) {
        selectionMode = mode;
        if (!selectionMode) {
            clearSelection();
        }
    }

    public void setItemSelected(int position, boolean checked) {
        if (selectedItems != null) {
            selectedItems.put(position, checked);
        }
    }

    public boolean isItemSelected(int position) {
        if (selectedItems != null) {
            return selectedItems.get(position);
        }

        return false;
    }

    public void clearSelection() {
        if (selectedItems != null) {
            selectedItems.clear();
        }
    }

    public void setSelectedName(@Nullable String name) {
        selectedName = name;
    }

    public static class RecordingViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final TextView durationView;
        public final TextView dateView;
        public final TextView sizeView;
        public final CheckBox checkBox;
        public final RelativeLayout root;

        public RecordingViewHolder(final @NonNull View itemView) {
            super(itemView);

            root = itemView.findViewById(R.id.rl_item);
            checkBox = itemView.findViewById(R.id.item_cb_choose);
            nameView = itemView.findViewById(R.id.item_tv_name);
            durationView = itemView.findViewById(R.id.item_tv_duration);
            dateView = itemView.findViewById(R.id.item_tv_date);
            sizeView = itemView.findViewById(R.id.item_tv_size);
        }
    }
}

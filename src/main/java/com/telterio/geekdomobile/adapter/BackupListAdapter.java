/*
 * Shows a flat list of backup items, each as a label, a count in parentheses and a checkbox. The
 * adapter keeps its own list and the running total checkedCount. BackupCheckListener, created per
 * row, changes that total on every checkbox toggle and then reports isAllChecked() through the
 * BooleanCallback. setItems must therefore recount from the items' own selected flags so that the
 * total matches the new data before any toggles arrive.
 */
package com.telterio.geekdomobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.BooleanCallback;
import com.telterio.geekdomobile.model.BackupItem;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Adapter for collapsed list of backup items.
 */
public final class BackupListAdapter extends BaseAdapter {
    /**
     * Callback listener for data changed.
     */
    BooleanCallback listener;
    
    /**
     * Adapter context
     */
    private Context context;
    
    /**
     * Data of backup items
     */
    private ArrayList items;
    
    /**
     * Total amount of checked items
     */
    int checkedCount;
    
    /**
     * Constructor
     */
    public BackupListAdapter(Context context) {
        this.context = context;
        items = new ArrayList();
        checkedCount = 0;
    }
    
    /**
     * Set callback listener
     */
    public final void setListener(BooleanCallback listener) {
        this.listener = listener;
    }
    
    /**
     * load backup items
     * 
     * @param items
     */
    public final void setItems(ArrayList items) {
        // The caller's list is copied into the adapter's own list, so later changes to the
        // caller's list object don't change the rows.
        this.items.clear();
        this.items.addAll(items);
        // calculate total amount of checked items
        checkedCount = 0;
        BackupItem item;
        final Iterator iterator = this.items.iterator();
        while (iterator.hasNext()) {
            item = (BackupItem) iterator.next();
            if (item.isSelected()) {
                checkedCount++;
            }
        }
        this.notifyDataSetChanged();
    }
    
    /**
     * Check if all item are checked
     */
    public final boolean isAllChecked() {
        // Compares the running total with the row count. An empty list gives 0 == 0, so it reports
        // true.
        return checkedCount == items.size();
    }
    
    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final View getView(int position, View view, ViewGroup group) {
        // A fresh row is inflated on every call and the recycled view is ignored, so no old
        // checkbox listener carries over.
        View row = LayoutInflater.from(context).inflate(R.layout.backup_list_item, null);
        TextView text = (TextView) row.findViewById(R.id.backup_type);
        TextView countText = (TextView) row.findViewById(R.id.backup_quantity);
        CheckBox box = (CheckBox) row.findViewById(R.id.backup_checkbox);

        BackupItem item = (BackupItem) items.get(position);
        text.setText(item.getLabel());
        countText.setText("(" + item.getCount() + ")");
        // The checked state is set before the listener is attached. Setting it afterwards would
        // fire the listener and count an item that was already counted in setItems.
        box.setChecked(item.isSelected());
        box.setOnCheckedChangeListener(new BackupCheckListener(this, item));
        
        return row;
    }
}

package com.telterio.geekdomobile.adapter;

import android.widget.CompoundButton;

import com.telterio.geekdomobile.model.BackupItem;

/**
 * Handles check changes of the checkbox of a backup list item.
 */
final class BackupCheckListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Owning adapter.
     */
    final BackupListAdapter adapter;
    
    /**
     * Data of view item
     */
    private final BackupItem item;
    
    /**
     * Constructor
     * 
     * @param adapter - Owning adapter
     * @param item - Data of view item
     */
    BackupCheckListener(BackupListAdapter adapter, BackupItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    /**
     * Trigger callback function when check status changed.
     */
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The count moves by one per toggle instead of being recounted. The listener is told
        // afterwards, so isAllChecked sees the new count.
        item.setSelected(isChecked);
        if (isChecked) {
            adapter.checkedCount = adapter.checkedCount + 1;
        } else {
            adapter.checkedCount = adapter.checkedCount - 1;
        }
        if (adapter.listener != null) {
            adapter.listener.onResult(adapter.isAllChecked());
        }
    }
}

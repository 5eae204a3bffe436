package com.telterio.geekdomobile.adapter;

import android.widget.CompoundButton;

import com.telterio.geekdomobile.model.BackupCategory;

/**
 * Handles check changes of the checkbox of a backup child item.
 */
final class ChildCheckListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Owning adapter.
     */
    final ExpandableBackupAdapter owner;
    
    /**
     * Data of view item
     */
    private final BackupCategory item;
    
    /**
     * Constructor
     * 
     * @param owner - Owning adapter
     * @param item - Data of view item
     */
    ChildCheckListener(final ExpandableBackupAdapter owner, 
            final BackupCategory item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Trigger callback function when check status changed.
     */
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the category's flag changes. No count is kept and nothing is redrawn, because the
        // checkbox already shows the new state.
        item.setSelected(isChecked);
    }
}

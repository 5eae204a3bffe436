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
     * @param arg0 - Owning adapter
     * @param arg1 - Data of view item
     */
    ChildCheckListener(final ExpandableBackupAdapter arg0, 
            final BackupCategory arg1) {
        owner = arg0;
        item = arg1;
    }

    /**
     * Trigger callback function when check status changed.
     */
    @Override
    public final void onCheckedChanged(CompoundButton arg0, boolean arg1) {
        // Only the category's flag changes. No count is kept and nothing is redrawn, because the
        // checkbox already shows the new state.
        item.setSelected(arg1);
    }
}

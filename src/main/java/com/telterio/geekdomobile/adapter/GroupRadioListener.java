package com.telterio.geekdomobile.adapter;

import android.widget.CompoundButton;

import com.telterio.geekdomobile.model.BackupScanner;

/**
 * register onChecked events of radioButton in group item, and update data when onChecked changed.
 */
final class GroupRadioListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Owning adapter.
     */
    final ExpandableBackupAdapter owner;
    
    /**
     * Data of view item
     */
    private final BackupScanner group;
    
    /**
     * The position captured at bind time. It must still match this group's index in the list when
     * the radio button is toggled.
     */
    private final int groupIndex;
    
    /**
     * Constructor
     * 
     * @param owner - Owning adapter
     * @param group - Data of view item
     * @param position - Position of the group
     */
    GroupRadioListener(final ExpandableBackupAdapter owner, 
            final BackupScanner group, final int position) {
        this.owner = owner;
        this.group = group;
        groupIndex = position;
    }

    /**
     * Trigger callback function when check status changed.
     */
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        group.setSelectAll(isChecked);
        // Selecting one group clears select-all on every other group, so at most one stays
        // selected. Unchecking leaves selectedGroup as it was.
        if(isChecked){
            owner.selectedGroup = group;
            for(int i=0; i < owner.groups.size(); i++){
                if(i != groupIndex){
                    ((BackupScanner) this.owner.groups.get(i)).setSelectAll(false);
                }
            }
        }
        
        // A redraw is needed so each group's child checkboxes become enabled or disabled.
        owner.notifyDataSetChanged();
    }
}

/*
 * Lists backup sets as an expandable list for restoring. Each group is a BackupScanner for one
 * subdirectory of GeekdoPaths.BACKUP_DIR, and its children are that scanner's BackupCategory
 * items. A group's radio button goes through GroupRadioListener, which sets selectedGroup and
 * clears select-all on every other group, so at most one radio stays checked. Child checkboxes are
 * enabled only inside that group. Loading, removing and deleting all send message 0 to the parent
 * handler so the owner can react to the changed group list.
 */
package com.telterio.geekdomobile.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.GeekdoPaths;
import com.telterio.geekdomobile.model.BackupCategory;
import com.telterio.geekdomobile.model.BackupScanner;
import com.telterio.geekdomobile.util.DeviceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Adapter for expandable list of backup items.
 */
public final class ExpandableBackupAdapter extends BaseExpandableListAdapter {
    /**
     * Adapter context
     */
    private Context context;
    
    /**
     * data group of backup items
     */
    ArrayList groups;
    
    /**
     * Current radio selected group.
     */
    BackupScanner selectedGroup;
    
    /**
     * Parent handler
     */
    private Handler handler;
    
    /**
     * Constructor
     */
    public ExpandableBackupAdapter(Context context, Handler handler) {
        this.context = context;
        groups = new ArrayList();
        selectedGroup = null;
        this.handler = handler;
    }
       
    /**
     * Get selected group to restore.
     */
    public final BackupScanner getSelectedGroup() {
        return selectedGroup;
    }
    
    /**
     * Remove group of backup items
     */
    public final void removeGroup(int position) {
        if (groups == null || groups.isEmpty()) {
            return;
        }
        // The position must be a valid index; the empty check above does not cover an out-of-range
        // position. The backup directory is deleted from disk before the group leaves the list.
        BackupScanner group = (BackupScanner) groups.get(position);
        DeviceUtil.deleteDir(group.getDirectory());
        groups.remove(group);
        this.notifyDataSetChanged();
        handler.sendEmptyMessage(0);
    }
    
    @Override
    public final boolean areAllItemsEnabled() {
        // Returning false tells the list that some rows may be disabled.
        return false;
    }
    
    /**
     * Load all valid item groups for adapter.
     */
    public final void loadGroups() {
        groups.clear();
        
        // listFiles returns null when the directory is missing or cannot be read. In that case
        // groups stays empty and only the handler message is sent.
        final File files[] = 
                GeekdoPaths.BACKUP_DIR.listFiles();

        if (files != null) {
            // Names are sorted in descending order. For example, directories "b" and "a" appear as
            // "b" then "a".
            Arrays.sort(files, new ReverseFileNameComparator(this));

            for (int i = 0; i < files.length; i++) {
                final File file = files[i];
                // Plain files in the backup directory are skipped. Each subdirectory becomes one
                // group.
                if (!file.isDirectory()) {
                    // Only deal with directory
                    continue;
                } else {
                    groups.add(new BackupScanner(context, file));
                }
            }
        }
        // Unlike removeGroup and deleteAllGroups, this method does not call notifyDataSetChanged.
        // The owner is told of the change only through this message.
        handler.sendEmptyMessage(0);
    }
    
    /**
     * Delete all groups
     */
    public final void deleteAllGroups() {
        BackupScanner group;
        final Iterator iterator = groups.iterator();
        while (iterator.hasNext()) {
            group = (BackupScanner) iterator.next();
            // Every group's directory is deleted from disk before the list is cleared.
            DeviceUtil.deleteDir(group.getDirectory());
        }
        groups.clear();
        this.notifyDataSetChanged();
        handler.sendEmptyMessage(0);
    }
    
    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        return ((BackupScanner) groups.get(groupPosition)).getItems().get(childPosition);
    }

    @Override
    public final long getChildId(int i, int j) {
        return j;
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(R.layout.backup_list_item, parent, false);
        TextView text = (TextView) row.findViewById(R.id.backup_type);
        TextView countText = (TextView) row.findViewById(R.id.backup_quantity);
        CheckBox box = (CheckBox) row.findViewById(R.id.backup_checkbox);
        
        BackupScanner group = (BackupScanner) groups.get(groupPosition);
        BackupCategory category = (BackupCategory) group.getItems().get(childPosition);
        
        text.setText(category.getLabel());
        countText.setText("(" + category.getCount() + ")");
        box.setChecked(category.isSelected());
        // A child checkbox is editable only when its group is the radio-selected one and the
        // category is enabled. Children of other groups show their state but cannot be changed.
        if (group.isSelectAll() && category.isEnabled()) {
            box.setEnabled(true);
        } else {
            box.setEnabled(false);
        }
        
        // The listener is attached after setChecked, so setting the initial state does not write
        // back into the category.
        box.setOnCheckedChangeListener(new ChildCheckListener(this, category));
        return row;
    }

    @Override
    public final int getChildrenCount(int i) {
        return ((BackupScanner) groups.get(i)).getItems().size();
    }

    /**
     * Every child and group gets combined id 0, and hasStableIds returns false.
     */
    @Override
    public final long getCombinedChildId(long i, long j) {
        return 0L;
    }

    @Override
    public final long getCombinedGroupId(long i) {
        return 0L;
    }

    @Override
    public final Object getGroup(int i) {
        return groups.get(i);
    }

    @Override
    public final int getGroupCount() {
        return groups.size();
    }

    @Override
    public final long getGroupId(int i) {
        return i;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View group = LayoutInflater.from(context).inflate(R.layout.restore_group_item, parent, false);
        TextView text = (TextView) group.findViewById(R.id.restore_item_title);
        RadioButton button = (RadioButton) group.findViewById(R.id.restore_item_radio);
        
        BackupScanner scanner = (BackupScanner) groups.get(groupPosition);
        
        text.setText(scanner.getName());
        // The radio reflects the group's select-all flag. GroupRadioListener clears that flag on
        // the other groups and calls notifyDataSetChanged, so those radios redraw unchecked.
        button.setChecked(scanner.isSelectAll());   
        // The position is passed so that the listener can skip this group while it clears the
        // others.
        button.setOnCheckedChangeListener(new GroupRadioListener(this, scanner, groupPosition));
        return group;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    @Override
    public final boolean isChildSelectable(int i, int j) {
        return true;
    }

    @Override
    public final boolean isEmpty() {
        // An adapter with no groups counts as empty.
        return groups.size() <= 0;
    }

    @Override
    public final void onGroupCollapsed(int i) {
    }

    @Override
    public final void onGroupExpanded(int i) {
    }

    @Override
    public final void registerDataSetObserver(DataSetObserver dataSetObserver) {
        super.registerDataSetObserver(dataSetObserver);
    }

    @Override
    public final void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        super.unregisterDataSetObserver(dataSetObserver);
    }
}

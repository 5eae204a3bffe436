/*
 * Shows a growing list of progress steps, each a TypedName with an int type and a text. addItem
 * appends a step, and replaceLastItem swaps the newest one. Both refresh the list. getView maps
 * the type to an icon, a state label and a label color using the same groups each time: 0 and 1
 * are running, 2 and 3 are success, and 4 is failed. Any other value shows the running icon and
 * color with the unknown label.
 */
package com.telterio.geekdomobile.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.model.TypedName;

import java.util.ArrayList;

/**
 * Adapter for flash detail view.
 */
public final class FlashDetailAdapter extends BaseAdapter {
    /**
     * context
     */
    private Context context;
    
    /**
     * Array data of progress
     */
    private final ArrayList items;

    
    /**
     * constructor
     *@param context adapter context
     */
    public FlashDetailAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList();
    }
    
    /**
     * Add progress data to array
     * 
     * @param item message item to add
     */
    public final void addItem(TypedName item) {
        this.items.add(item);
        this.notifyDataSetChanged();
    }
    
    /**
     * Replace last progress item
     * 
     * @param item message item to add
     */
    public final void replaceLastItem(TypedName item) {
        // The list must be non-empty. On an empty list, remove(-1) throws
        // IndexOutOfBoundsException.
        this.items.remove(this.items.size() - 1);
        this.items.add(item);
        this.notifyDataSetChanged();
    }
    
   
    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated for every position, and the recycled view is not used.
        View view = LayoutInflater.from(this.context).inflate(R.layout.flash_detail_item, null);
        ImageView icon = (ImageView) view.findViewById(R.id.detail_icon);
        TextView desc = (TextView) view.findViewById(R.id.detail_desc);
        TextView status = (TextView) view.findViewById(R.id.detail_state);
        
        int type = ((TypedName) items.get(position)).getType();
        String name = ((TypedName) items.get(position)).getName();
        
        int drawableId;
        // For example, type 3 selects the success icon here, the success label below and the
        // success color last.
        switch (type) {
            case 0:
            case 1:
                drawableId = R.drawable.indicator_running;
                break;
            case 2:
            case 3:
                drawableId = R.drawable.indicator_success;
                break;
            case 4:
                drawableId = R.drawable.indicator_failed;
                break;
            default:
                drawableId = R.drawable.indicator_running;
                break;
        }
        icon.setImageResource(drawableId);
        desc.setText(name);
        
        int stringId;
        switch (type) {
            case 0:
            case 1:
                stringId = R.string.state_running;
                break;
            case 2:
            case 3:
                stringId = R.string.state_success;
                break;
            case 4:
                stringId = R.string.state_failed;
                break;
            default:
                // An unknown type gets its own label, while the icon and color switches fall back
                // to the running values.
                stringId = R.string.state_unknown;
                break;
        }
        status.setText(stringId);
        
        int colorId;
        switch (type) {
            case 0:
            case 1:
                colorId = R.color.color_running;
                break;
            case 2:
            case 3:
                colorId = R.color.color_success;
                break;
            case 4:
                colorId = R.color.color_failed;
                break;
            default:
                colorId = R.color.color_running;
                break;
        }
        
        Resources resources = context.getResources();
        // The color id is resolved to an actual color through the context's resources before it is
        // applied to the label.
        status.setTextColor(resources.getColor(colorId));
        return view;
    }

}

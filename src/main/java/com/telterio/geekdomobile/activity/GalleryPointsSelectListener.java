package com.telterio.geekdomobile.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.telterio.flashmachine.R;

final class GalleryPointsSelectListener implements AdapterView.OnItemSelectedListener {

    GalleryPointsSelectListener(RomDetailsActivity activity) {
        this.activity = activity;
    }

    /**
     * The selected position is taken from the gallery, not from the position argument. Removing
     * and re-adding every point keeps the row in list order, with only the point at the selected
     * position highlighted.
     */
    public final void onItemSelected(AdapterView adapterview, View view, int position, long id) {
        if(activity.pointViews != null && activity.pointViews.size() > 0) {
            activity.pointLayout.removeAllViews();
            int count = activity.pointViews.size();
            for(int i = 0; i < count; i++) {
                if(activity.screenShotGallery.getSelectedItemPosition() == i)
                    ((ImageView)activity.pointViews.get(i)).setImageResource(R.drawable.ic_shotscreen_point_selected);
                else
                    ((ImageView)activity.pointViews.get(i)).setImageResource(R.drawable.ic_shotscreen_point_normal);
                activity.pointLayout.addView((View)activity.pointViews.get(i));
            }

        }
    }

    public final void onNothingSelected(AdapterView adapterview) {
    }

    final RomDetailsActivity activity;
}

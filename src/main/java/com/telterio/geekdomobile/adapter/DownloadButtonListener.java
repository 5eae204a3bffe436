/*
 * Handles clicks on the flash, pause and continue buttons of a download row that
 * DownloadCursorAdapter builds. The listener branches on the clicked view's id. Flash opens
 * ChooseRomActivity with the rom's zip path and name. Pause and continue hide the clicked button,
 * show the row's wait button and write a new status for the rom through RomDao. Continue also
 * starts DownloadService for the rom when the stored status calls for it.
 */
package com.telterio.geekdomobile.adapter;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.activity.ChooseRomActivity;
import com.telterio.geekdomobile.db.RomDao;
import com.telterio.geekdomobile.service.DownloadService;
import com.telterio.geekdomobile.util.DebugLog;

/**
 * Implement onclick interface for buttons in download item.
 */
final class DownloadButtonListener implements View.OnClickListener {
    
    final DownloadCursorAdapter adapter;
    
    private String romId;
    
    private String romName;
    
    /**
     * Only the four-argument constructor sets this field. The pause and continue branches read it,
     * so those buttons must use that constructor.
     */
    private Button waitButton;

    /**
    * @param romName name of the rom
    */
    public DownloadButtonListener(final DownloadCursorAdapter adapter, 
            final String romId, final String romName) {
    	this.adapter = adapter;
        this.romId = romId;
        this.romName = romName;
    }

    public DownloadButtonListener(final DownloadCursorAdapter adapter, 
            final String romId, final String romName, final Button waitButton) {
    	this.adapter = adapter;
        this.romId = romId;
        this.romName = romName;
        this.waitButton = waitButton;
    }
    
    /**
     * Define onClick function for buttons
     */
    @Override
    public final void onClick(View view) {
        // A new RomDao is created on each click, but bind() is called only in the branches that
        // read or write the status.
        RomDao dao = new RomDao(adapter.context);
        Intent intent;
        switch (view.getId()) {
            case R.id.btn_flash:
                // The zip path is built from the rom id under the external storage directory. For
                // example, id 42 gives ".../Telterio/Geekdo/rom/42.zip".
                final String filePath = Environment.getExternalStorageDirectory() + "/Telterio/Geekdo/rom/" + romId +".zip";
                intent = new Intent(adapter.context, ChooseRomActivity.class);
                intent.putExtra("rom_path", filePath);
                intent.putExtra("rom_name", romName);
                adapter.context.startActivity(intent);
                break;
                // Pause swaps the clicked button for the wait button and stores status
                // STATUSES[3]. DownloadCursorAdapter shows the wait button again for that status
                // on the next bind.
                case R.id.btn_pause:
                	DebugLog.verbose("btn_pause");
                	view.setVisibility(View.GONE);
                	waitButton.setVisibility(View.VISIBLE);
                	dao.bind();
                	dao.updateStatus(romId, RomDao.STATUSES[3]);
                    break;
                case R.id.btn_continue:
                	DebugLog.verbose("btn_continue");
                	view.setVisibility(View.GONE);
                	waitButton.setVisibility(View.VISIBLE);
                	dao.bind();
                	// The service is started only when the stored status is neither STATUSES[4]
                	// nor STATUSES[0]. The cursor adapter shows those statuses with the wait or
                	// pause button, so a second start request is not sent for a rom that already
                	// has one of them.
                	if (!(dao.queryStatus(romId).equals(RomDao.STATUSES[4])) 
                			&& !(dao.queryStatus(romId).equals(RomDao.STATUSES[0]))) {
                		dao.updateStatus(romId, RomDao.STATUSES[4]);
                		// The intent carries the DOWNLOAD_ROM action and the rom id as the "romId"
                		// extra. setClass points the intent at DownloadService directly.
                		Intent intent1 = new Intent("com.telterio.geekdomobile.DOWNLOAD_ROM");
                		intent1.putExtra("romId", romId);
                		intent1.setClass(adapter.context, DownloadService.class);
                		adapter.context.startService(intent1);
                	}
                	RomDao.prepare(); 
                    break;
                default:
                	break;
        }
    }
}

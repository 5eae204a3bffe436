/*
 * Handles a tap on a rom row's download button: it records the rom in the database with status
 * RomDao.STATUSES[4], then asks DownloadService to download it by id. On the next bind,
 * RomListAdapter shows that status as the disabled downloading state.
 */
package com.telterio.geekdomobile.adapter;

import android.content.Intent;
import android.view.View;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.db.RomDao;
import com.telterio.geekdomobile.model.DownloadTask;
import com.telterio.geekdomobile.service.DownloadService;

final class DownloadClickListener implements View.OnClickListener {

	final RomListAdapter adapter;
	
	private DownloadTask rom;
	
	public DownloadClickListener(RomListAdapter adapter, DownloadTask rom) {
		this.adapter = adapter;
		this.rom = rom;
	}

	@Override
	public void onClick(View v) {
		// The listener acts only for the btn_download view id; clicks on any other view it is
		// attached to do nothing.
		if (v.getId() == R.id.btn_download) {
			RomDao romDao = new RomDao(adapter.context).bind();
			// Inserts a row the first time and updates it afterwards, so repeated taps never
			// create duplicate rows for one romId.
			boolean isRom = romDao.existsRom(rom.getRomId());
			if (!isRom) {
				romDao.insertRom(rom.getRomId(), RomDao.STATUSES[4], rom.getRomName(), 
						rom.getMd5(), rom.getDownloadedSize(), 
						rom.getImageUrl(), rom.getRemark());
			} else {
				romDao.updateRom(rom.getRomId(), RomDao.STATUSES[4], rom.getRomName(), 
						rom.getMd5(), 
						rom.getDownloadedSize(), rom.getImageUrl(), rom.getRemark());
			}
			RomDao.prepare();
			final Intent intent = new Intent("com.telterio.geekdomobile.DOWNLOAD_ROM");
			intent.putExtra("romId", rom.getRomId());
			intent.setClass(adapter.context, DownloadService.class);
			adapter.context.startService(intent);
		}
	}

}

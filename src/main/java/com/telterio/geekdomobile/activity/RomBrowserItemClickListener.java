/*
 * Handles taps in the ROM file browser. A directory opens in place, while a file ends the browser
 * and returns its absolute path to the caller under the rom_path extra.
 */
package com.telterio.geekdomobile.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

final class RomBrowserItemClickListener implements AdapterView.OnItemClickListener {
	final RomBrowserActivity activity;

	RomBrowserItemClickListener(RomBrowserActivity activity) {
		this.activity = activity;
	}

	public final void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		Object obj = adapterView.getItemAtPosition(position);
		if (obj != null) {
			File file = (File) obj;
			if (file.isDirectory())
				activity.showDirectory(file);
			else {
				Intent intent = new Intent();
				intent.putExtra("rom_path", file.getAbsolutePath());
				// Result code 0 is the value of Activity.RESULT_CANCELED, so the caller has to
				// read the path from the intent rather than test for RESULT_OK.
				activity.setResult(0, intent);
				activity.finish();
			}
		}
	}
}

/*
 * Flashes the ROM named by the rom_path extra and shows step details while it runs. onCreate takes
 * a dimming wake lock and starts the Installer with a FlashProgressListener. The static helpers
 * let that listener, FlashMessageHandler and FlashWorkerThread build state messages, post them to
 * the handler, run the next step and mark the flash finished. Until finished is set, pressing back
 * asks for confirmation instead of leaving.
 */
package com.telterio.geekdomobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.adapter.FlashDetailAdapter;
import com.telterio.geekdomobile.flow.Installer;
import com.telterio.geekdomobile.flow.StepListener;
import com.telterio.geekdomobile.util.DeviceUtil;

public class FlashActivity extends Activity {
	
	PowerManager.WakeLock wakeLock;
	FlashDetailAdapter detailsAdapter;
	Installer flashTask;
	
	private ListView detailsList;
	private String romPath; // rom on sdcard ex: /sdcard/morning.zip
	private TextView titleView;
	boolean finished;
	
	private StepListener statusListener = new FlashProgressListener(this);
	Handler handler = new FlashMessageHandler(this);

	// what is 0 for state 0 and 1 for any other state
	static Message createStateMessage(int state, String desc) {
		Message message = new Message();
		if (state == 0) {
			message.what = 0;
		} else {
			message.what = 1;
		}
		Bundle bundle = new Bundle();
		bundle.putInt("state", state);
		// A null desc is left out of the bundle, so readers find no desc key at all.
		if (desc != null) {
			bundle.putString("desc", desc);
		}
		message.setData(bundle);
		return message;
	}

	static void sendHandlerMessage(FlashActivity activity, Message message) {
		activity.handler.sendMessage(message);
	}

	static void startWorkerThread(FlashActivity activity, String text, int code) {
		// The downloaded flash tools are dropped before every worker thread starts.
		DeviceUtil.clearSolutionCache();
		new FlashWorkerThread(activity, text, code).start();
	}

	static void markFinished(FlashActivity activity) {
		activity.finished = true;
	}

	static boolean executeNextStep(FlashActivity activity) {
		return activity.flashTask.executeNext();
	}
	
	@Override
	public void onBackPressed() {
		// The Cancel button has a null listener, so it only closes the dialog and the flash goes
		// on.
		if (!finished) {
			String cancelMsg = getString(R.string.cancel_task_msg);			
			DialogInterface.OnClickListener cancelListener = new FlashCancelListener(this);
			DeviceUtil.createAlertDialogBuilder(this)							
			.setTitle(R.string.cancel_task_title)
			.setMessage(cancelMsg)
			.setPositiveButton(R.string.ok, cancelListener)
			.setNegativeButton(R.string.cancel, null)
			.show();
		} else {
			super.onBackPressed();
		}		
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_flash);
		titleView = (TextView) findViewById(R.id.flash_title);
		titleView.setText(R.string.flash);
		
		romPath = getIntent().getStringExtra("rom_path");
		finished = false;
		
		// The lock is created before the ROM check but is acquired only once a path exists.
		// SCREEN_DIM keeps the screen on but dimmed, and ON_AFTER_RELEASE resets the screen
		// timeout when the lock is released.
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK 
						| PowerManager.ON_AFTER_RELEASE),
						"FlashActivity");
		
		// ChooseRomActivity forwards its romPath, which may be null; without a path this activity
		// shows a toast and finishes at once.
		if (this.romPath == null) {
			Toast.makeText(this, R.string.error_no_rom, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		this.detailsList = (ListView) findViewById(R.id.flash_details);
		detailsAdapter = new FlashDetailAdapter(this);
		detailsList.setAdapter(detailsAdapter);

		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		flashTask = new Installer(this, statusListener, romPath);
		flashTask.executeCurrent();
	}
	
	
}

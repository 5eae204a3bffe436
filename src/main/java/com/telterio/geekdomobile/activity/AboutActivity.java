/*
 * Shows an about screen with the app version from DeviceUtil, three clickable link labels and an
 * OK button. onCreate wires every link label to this activity's onClick, which opens the label's
 * text as a URI through an ACTION_VIEW intent. The OK button gets a separate AboutCloseListener.
 */
package com.telterio.geekdomobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.util.DeviceUtil;

public class AboutActivity extends Activity implements View.OnClickListener {

	private Button okButton;
	private TextView versionText;
	private TextView weiboLink;
	private TextView homepage1Link;
	private TextView homepage2Link;


	@Override
	public void onClick(View view) {
		// The three link ids share one branch; any other view id that reaches here does nothing.
		switch (view.getId()) {
		case R.id.homepage1:
		case R.id.homepage2:
		case R.id.weibo: {
			// the link text itself is the address to open
			String url = ((TextView) view).getText().toString();
			Uri uri = Uri.parse(url);
			// ACTION_VIEW lets the system pick an app that can show the parsed URI.
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			break;
		}
		}
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
		((TextView) findViewById(R.id.about_title)).setText(R.string.about);
		this.versionText = ((TextView) findViewById(R.id.version_text));
		String version = DeviceUtil.getVersionName(this);
		// version_text is a format string, and the version name fills its placeholder.
		this.versionText
				.setText(getString(R.string.version_text, version));
		this.homepage1Link = ((TextView) findViewById(R.id.homepage1));
		this.homepage1Link.setOnClickListener(this);
		this.homepage2Link = ((TextView) findViewById(R.id.homepage2));
		this.homepage2Link.setOnClickListener(this);
		this.weiboLink = ((TextView) findViewById(R.id.weibo));
		this.weiboLink.setOnClickListener(this);
		this.okButton = (Button) findViewById(R.id.btn_about_ok);
		this.okButton.setOnClickListener(new AboutCloseListener(this));
	}
}

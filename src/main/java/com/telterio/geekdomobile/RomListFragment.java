/*
 * Shows a paged list of ROMs inside a ViewFlipper whose children are the list, a loading view, a
 * network error view, an empty view and a timeout view. Loads run on RomListLoader threads,
 * parseRomList turns a JSON array response into DownloadTask entries, and RomListHandler copies
 * fetchedRoms into roms and switches the flipper on its thread. Scrolling to the loading footer
 * requests the next page of 10, a receiver reloads on reconnect and redraws on download status
 * changes, and a tapped row reaches RomDetailsActivity through the static selectedRom.
 */
package com.telterio.geekdomobile;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import app.json.Json;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.activity.RomDetailsActivity;
import com.telterio.geekdomobile.adapter.RomListAdapter;
import com.telterio.geekdomobile.model.DownloadTask;
import com.telterio.geekdomobile.util.DebugLog;
import com.telterio.geekdomobile.util.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

public class RomListFragment extends Fragment implements View.OnClickListener,
		AbsListView.OnScrollListener, android.widget.AdapterView.OnItemClickListener {

	Context context;
	/**
	 * The latest fetched page waits here for RomListHandler to copy it into roms; roms is the list
	 * the adapter shows, so row positions index into it.
	 */
	List fetchedRoms;
	List roms;
	/**
	 * Static handoff of the tapped ROM to RomDetailsActivity, set just before that activity
	 * starts.
	 */
	public static DownloadTask selectedRom;
	/**
	 * Last visible list position from the latest scroll callback, with the footer counted.
	 */
	private int lastVisibleIndex;
	/**
	 * Once set by a next-page load, it blocks both re-adding the footer and starting another page
	 * load.
	 */
	boolean loading;
	private int pageIndex;
	/**
	 * These are child indices of viewFlipper; onCreateView adds the children in exactly this
	 * order, so changing a value means reordering the addView calls.
	 */
	static int VIEW_LIST = 0;
	private static int VIEW_LOADING = 1;
	static int VIEW_NETWORK_ERROR = 2;
	static int VIEW_EMPTY = 3;
	static int VIEW_TIMEOUT = 4;
	/**
	 * Child shown when the view is built; nothing here reassigns it, so it stays VIEW_LOADING.
	 */
	private int currentView;
	private BroadcastReceiver downloadReceiver;
	ListView listView;
	RomListAdapter adapter;
	RomSelectionListener attachedListener;
	RomSelectionListener selectionListener;
	LinearLayout loadingFooter;
	Handler handler;
	ViewFlipper viewFlipper;

	/**
	 * The receiver and handler are created here so that both exist before onActivityCreated
	 * registers the receiver.
	 */
	public RomListFragment() {
		fetchedRoms = new ArrayList();
		roms = new ArrayList();
		lastVisibleIndex = 0;
		loading = false;
		pageIndex = 0;
		currentView = VIEW_LOADING;
		downloadReceiver = new RomListReceiver(this);
		handler = new RomListHandler(this);
	}

	/**
	 * Builds one DownloadTask per JSON object in the response array; a null parse result gives an
	 * empty list and null elements are skipped.
	 */
	static List parseRomList(final String response) {
		List roms = new ArrayList();
		JSONArray jsonarray = (JSONArray) Json.parse(response);
		if (jsonarray == null)
			return roms;
		int romcount = jsonarray.size();
		for (int i = 0; i < romcount; i++) {
			try {
				JSONObject j = (JSONObject) jsonarray.get(i);
				if (j != null) {

					// A missing key makes toString fail and a value of the wrong type fails its
					// cast; either throws inside the try, which drops only that entry and keeps
					// the rest.
					String id = j.get("id").toString();
					String name = j.get("name").toString();
					String versionName = j.get("versionname").toString();
					String versionCode = j.get("versioncode").toString();
					long createTime = ((Long) j.get("createtime")).longValue();
					// File size, path and md5 all come from the nested romfile object, and the
					// cover path comes from the nested cover object.
					long fileSize = ((Long) ((JSONObject) j.get("romfile"))
							.get("filesize")).longValue();
					long downloadNum = ((Long) j.get("downloadnum"))
							.longValue();
					String filepath = ((JSONObject) j.get("romfile")).get(
							"filepath").toString();
					String cover = ((JSONObject) j.get("cover")).get(
							"filepath").toString();
					double scorestar = ((Double) j.get("score_star"))
							.doubleValue();
					String md5 = (((JSONObject) j.get("romfile"))
							.get("md5")).toString();
					// Packs recommand into the tens and flag into the units: recommand 1 and flag
					// 2 give 12.
					int flag = 10 * Integer.parseInt(j.get("recommand")
							.toString());
					flag += Integer.parseInt(j.get("flag").toString());

					roms.add(new DownloadTask(id, name, versionName,
							versionCode, createTime, fileSize, downloadNum,
							filepath, cover, scorestar, md5, flag));
				}
			} catch (Exception e) {
				DebugLog
						.verbose("exception in getRomInfoList() RomListFragment.java");
				continue;
			}
		}
		return roms;
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		DebugLog.verbose("onCreateView in RomListFragment");
		context = getActivity();
		View view = inflater
				.inflate(R.layout.fragment_romlist, container, false);
		((TextView) view.findViewById(R.id.romlist_title))
				.setText(R.string.romlist_title);
		viewFlipper = ((ViewFlipper) view.findViewById(R.id.romViewFlipper));
		// The list and the layouts are inflated without a parent because the flipper and ListView
		// attach them later. The loading layout is inflated twice since one view can have only one
		// parent, so one copy serves as the footer and the other as a flipper child.
		listView = (ListView) inflater.inflate(R.layout.romlist_view, null);
		loadingFooter = (LinearLayout) inflater.inflate(
				R.layout.romlist_loading_view, null);

		LinearLayout loadingViewLayout = (LinearLayout) inflater.inflate(
				R.layout.romlist_loading_view, null);
		LinearLayout NetworkErrorViewLayout = (LinearLayout) inflater.inflate(
				R.layout.romlist_network_disable_view, null);
		LinearLayout TimeoutLayout = (LinearLayout) inflater.inflate(
				R.layout.romlist_connect_outtime_view, null);
		((Button) TimeoutLayout.findViewById(R.id.romlist_btn_tryagain))
				.setOnClickListener(this);

		LinearLayout EmptyLayout = (LinearLayout) inflater.inflate(
				R.layout.romlist_null_view, null);

		// Each addView index must equal the number of children already added, for example
		// VIEW_LOADING 1 right after the list at 0, or the flipper indices stop matching the
		// constants.
		viewFlipper.addView(listView, VIEW_LIST);
		viewFlipper.addView(loadingViewLayout, VIEW_LOADING);
		viewFlipper.addView(NetworkErrorViewLayout, VIEW_NETWORK_ERROR);
		viewFlipper.addView(EmptyLayout, VIEW_EMPTY);
		viewFlipper.addView(TimeoutLayout, VIEW_TIMEOUT);
		viewFlipper.setDisplayedChild(currentView);
		return view;
	}

	@Override
	public final void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 is logged; no other action is taken on activity results.
		switch (resultCode) {
		case 1:
			DebugLog
					.verbose("onActivityResult in RomListFragment.java resultCode = "
							+ resultCode);
			break;
		default:
			break;
		}
	}

	@Override
	public final void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			// Created on attach so that attachedListener exists before RomListHandler builds an
			// adapter with it.
			attachedListener = new RomListSelectionListener(this);
		} catch (ClassCastException e) {
			DebugLog.verbose("onAttach in RomListFragment ClassCastException");
			throw new ClassCastException((new StringBuilder())
					.append(activity.toString())
					.append("must implement OnArticleSelectedListener")
					.toString());
		}
	}

	public final void setSelectionListener(RomSelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		DebugLog.verbose("onActivityCreated in RomListFragment");
		// The footer is added here, before RomListHandler sets any adapter, because older ListView
		// versions accept footers only before setAdapter.
		listView.addFooterView(loadingFooter);
		listView.setDivider(getResources().getDrawable(
				R.drawable.ic_romlist_line));

		listView.setDividerHeight(2);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		IntentFilter filter = new IntentFilter();
		// One receiver covers reconnection and the four download status actions; it stays
		// registered until onDestroy.
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction("intent_download_CANCEL");
		filter.addAction("intent_download_ING");
		filter.addAction("intent_download_COMPLETE");
		filter.addAction("intent_download_PAUSE");
		context.registerReceiver(downloadReceiver, filter);
		viewFlipper.setDisplayedChild(VIEW_LOADING);
		// Starts the first-page load while the loading view is shown.
		new RomListLoader(this).start();
	}

	@Override
	public final void onResume() {
		super.onResume();
		DebugLog.verbose("RomListFragment onResume");
	}

	@Override
	public final void onPause() {
		super.onPause();
		DebugLog.verbose("RomListFragment onPause");
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		DebugLog.verbose("RomListFragment onDestroy");
		// Unregistering throws if registration never happened, for example when onActivityCreated
		// did not run; that exception is swallowed.
		try {
			if (downloadReceiver != null) {
				context.unregisterReceiver(downloadReceiver);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.romlist_btn_tryagain:
			DebugLog.verbose("tryagain");
			// Retrying from the timeout view restarts from the first page, like the initial load.
			viewFlipper.setDisplayedChild(VIEW_LOADING);
			new RomListLoader(this).start();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int position,
			long id) {
		// An offline tap sends code 1 with arg1 1, which RomListHandler answers with a toast and
		// footer removal while the list stays visible.
		if (!DeviceUtil.isNetworkConnected(context)) {
			Message message = new Message();
			message.what = 1;
			message.arg1 = 1;
			handler.sendMessage(message);
			return;
		}
		// Positions at or past roms.size() belong to the loading footer, so tapping the footer
		// does nothing.
		if (position < roms.size()) {
			selectedRom = (DownloadTask) roms.get(position);
			Intent intent = new Intent(context, RomDetailsActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, first 10 with 6 visible gives 15; with 15 rows at positions 0 to 14, the
		// footer sits at position 15.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A count that is a multiple of 10, zero included, means the last page came back full and
		// more may exist, so a removed footer is re-added once scrolling stops; 17 rows leave it
		// off.
		if (!loading && adapter.getCount() % 10 == 0
				&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& listView != null && listView.getFooterViewsCount() <= 0
				&& loadingFooter != null) {
			listView.addFooterView(loadingFooter);
		}
		// The last visible position equals the adapter count only when the footer after the last
		// row is on screen, for example with 20 rows and positions 15 to 20 visible.
		if (!loading && lastVisibleIndex == adapter.getCount()
				&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			loading = true;
			// With 20 rows, pageIndex becomes 2 and the loader is asked for page 3; with 10 rows,
			// it is asked for page 2.
			pageIndex = adapter.getCount() / 10;
			new RomListLoader(this, pageIndex + 1).start();
		}
	}

}

/*
 * Checks the market page of GeekdoMain: the first page of ROMs from ProviderServer with their
 * details and icons, the next page loaded on scrolling, and the error views for no network and a
 * failed request. Each test opens the activity on page 1 with openMarket. It then waits with
 * idleUntilShown until the fragment's view flipper shows the expected child, since loading
 * finishes off the main thread. Row text comes from fresh adapter views. Icons are compared with
 * RomListAdapter.bitmapCache, which is static, so setUp clears it before each test.
 */
package com.telterio.geekdomobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.adapter.RomListAdapter;
import com.telterio.geekdomobile.model.DownloadTask;
import com.telterio.geekdomobile.util.DeviceUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class RomListFragmentTest {
    /** The stand-in's ROMs of the device's product, recommended ones first, ten a page. */
    private static final String[] PAGE_ONE = { "Plain Stock", "Quiet Blue", "Battery Saver", "Lean Build",
            "Night Owl", "Classic Look", "Speed Tune", "Family Edition", "Green Leaf", "Developer Base" };
    /**
     * The scroll test expects exactly these after the first ten rows, and after them no footer.
     */
    private static final String[] PAGE_TWO = { "Travel Pack", "Music Box", "Last Light" };

    /**
     * Set by openMarket, which each test calls first.
     */
    private RomListFragment market;

    @Before
    public void setUp() {
        Phone.setUp();
        ProviderServer.start();
        RomListAdapter.bitmapCache.clear(); // a new process has no icons in memory
    }

    @After
    public void tearDown() {
        ProviderServer.stop();
    }

    /** Opens GeekdoMain on its market tab (the page its "id" extra names). */
    private void openMarket() {
        // The "id" extra picks the starting page; 1 matches the ":1" in the fragment tag below.
        GeekdoMain main = Robolectric.buildActivity(GeekdoMain.class, new Intent().putExtra("id", 1)).setup().get();
        market = (RomListFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.content + ":1");
    }

    private void idleUntilShown(int child) {
        // Drains the looper until the flipper shows the given VIEW_ child, failing after 20 s.
        Phone.idleUntil(() -> market.viewFlipper.getDisplayedChild() == child);
    }

    private String[] rowTitles() {
        // getCount includes footer views, so they are subtracted to leave only ROM rows.
        String[] titles = new String[market.listView.getCount() - market.listView.getFooterViewsCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = text(row(i), R.id.titleTextView);
        }
        return titles;
    }

    private View row(int position) {
        // Passes no convertView, so the row is built from the item alone and not from an on-screen
        // child's last state.
        return market.listView.getAdapter().getView(position, null, market.listView);
    }

    /** A slow finger drag from the bottom of the list to its top, then lifted. */
    private static void dragUp(View list) {
        // Moves up 10 px every 50 ms from the bottom pixel row; an 800 px list, for example, gets
        // 80 moves over 4 s.
        float x = list.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, list.getHeight() - 1, 0));
        long time = down;
        for (int y = list.getHeight() - 1; y >= 0; y -= 10) {
            time += 50;
            list.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // Lifts the finger at the top edge 500 ms after the last move.
        list.dispatchTouchEvent(MotionEvent.obtain(down, time + 500, MotionEvent.ACTION_UP, x, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void marketListsTheFirstTenRomsOfTheProductWithIcons() throws Exception {
        openMarket();
        idleUntilShown(RomListFragment.VIEW_LIST);

        assertArrayEquals(PAGE_ONE, rowTitles());
        View first = row(0);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The creation day is read as UTC midnight and formatted in the JVM's default zone, so the
        // expected "yy-MM-dd" text depends on the zone the run uses.
        Date created = day.parse("2013-03-02");
        assertEquals("Version: 4.0.4-a1", text(first, R.id.versionTextView));
        assertEquals("Date: " + new SimpleDateFormat("yy-MM-dd").format(created), text(first, R.id.dateTextView));
        // Compared with formatSize of the zip the server returns for ROM 5101, so the expectation
        // follows that zip's real length.
        assertEquals("Size: " + DeviceUtil.formatSize(ProviderServer.romZip("5101").length),
                text(first, R.id.sizeTextView));
        assertEquals("8.7", text(first, R.id.scoreTextView));
        // Uses the bound on-screen child, because the icon arrives later into that view and must
        // end up as the very bitmap in the cache.
        ImageView icon = (ImageView) market.listView.getChildAt(0).findViewById(R.id.romIconImageView);
        Phone.idleUntil(() -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap() == RomListAdapter.bitmapCache.get("5101"));
    }

    @Test
    public void aRowReusedWhileItsIconLoadsKeepsTheNewRomsIcon() throws Exception {
        openMarket();
        idleUntilShown(RomListFragment.VIEW_LIST);
        // Waits for the first load to finish; removing the entry afterwards makes row 0's next
        // bind start a load that is still running when the view is reused.
        Phone.idleUntil(() -> RomListAdapter.bitmapCache.get("5101") != null);

        // The first rom's icon is still loading when its row is scrolled away and reused.
        RomListAdapter.bitmapCache.remove("5101");
        // Binds ROM 5101 into a new view, which starts a fresh icon load since its cache entry is
        // gone.
        View reused = market.adapter.getView(0, null, market.listView);
        Bitmap second = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // ROM 1's icon is cached ahead of time, so rebinding the view to position 1 sets it at
        // once.
        RomListAdapter.bitmapCache.put(((DownloadTask) market.adapter.getItem(1)).getRomId(), second);
        market.adapter.getView(1, reused, market.listView);
        // Waits for the stale 5101 load to finish, then gives its result half a second and a
        // looper drain to reach the view, if it were going to.
        Phone.idleUntil(() -> RomListAdapter.bitmapCache.get("5101") != null);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        ImageView icon = (ImageView) reused.findViewById(R.id.romIconImageView);
        // The late 5101 bitmap must not replace the icon of the ROM that the view now shows.
        assertSame(second, ((BitmapDrawable) icon.getDrawable()).getBitmap());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        openMarket();
        idleUntilShown(RomListFragment.VIEW_LIST);

        // At most five drags, stopping early once the last row is visible, so a list that never
        // ends can't hang the test.
        for (int i = 0; i < 5 && market.listView.getLastVisiblePosition() < market.listView.getCount() - 1; i++) {
            dragUp(market.listView);
        }
        // More than ten items means the second page has arrived.
        Phone.idleUntil(() -> market.adapter.getCount() > 10);

        String[] titles = rowTitles();
        assertArrayEquals(PAGE_TWO, Arrays.copyOfRange(titles, 10, titles.length));
        // The footer is gone once the last page is in.
        assertEquals(0, market.listView.getFooterViewsCount());
    }

    @Test
    public void withoutNetworkTheNetworkErrorViewShows() {
        // The network is reported down before the activity opens.
        Phone.setNetwork(false);
        openMarket();
        idleUntilShown(RomListFragment.VIEW_NETWORK_ERROR);
    }

    @Test
    public void afterAFailedRequestRetryLoadsAgain() {
        // Read before stop(), because it is set again afterwards along with the host.
        String port = System.getProperty("http.proxyPort");
        ProviderServer.stop();
        // The servers' names still lead to the stand-in's port, where nothing answers now.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        openMarket();
        // The request goes to a port where nothing listens, and the fragment shows its timeout
        // child.
        idleUntilShown(RomListFragment.VIEW_TIMEOUT);

        ProviderServer.start();
        // The retry button is inside the displayed timeout view, so it is found through
        // getCurrentView.
        market.viewFlipper.getCurrentView().findViewById(R.id.romlist_btn_tryagain).performClick();
        idleUntilShown(RomListFragment.VIEW_LIST);
        assertArrayEquals(PAGE_ONE, rowTitles());
    }
}

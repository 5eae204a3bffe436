/*
 * Robolectric checks of GeekdoMain's frame: the labels, selection and background colour of the
 * four bottom tabs, and the wake lock held while the activity lives. A last test checks that every
 * layout in R.layout inflates.
 */
package com.telterio.geekdomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telterio.flashmachine.R;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeekdoMainTest {

    @Before
    public void setUp() {
        Phone.setUp();
    }

    @Test
    public void mainScreenShowsFourLabelledTabs() {
        Activity main = Robolectric.buildActivity(GeekdoMain.class).setup().get();
        LinearLayout panel = (LinearLayout) main.findViewById(R.id.bottom_panel);
        String[] labels = new String[4];
        // Each tab is a child of the bottom panel that holds a TextView with id title.
        for (int i = 0; i < 4; i++) {
            labels[i] = ((TextView) panel.getChildAt(i).findViewById(R.id.title)).getText().toString();
        }
        assertEquals(main.getString(R.string.flash), labels[0]);
        assertEquals(main.getString(R.string.rom_market), labels[1]);
        assertEquals(main.getString(R.string.downloads), labels[2]);
        assertEquals(main.getString(R.string.others), labels[3]);

        // the tab of the page shown is selected, and its background stands apart from the others
        panel.getChildAt(1).performClick();
        for (int i = 0; i < 4; i++) {
            // After its click, tab 1 alone is selected; the message names any tab that fails.
            assertEquals("tab " + i, i == 1, panel.getChildAt(i).isSelected());
        }
        assertNotEquals(color(panel.getChildAt(1)), color(panel.getChildAt(0)));
    }

    @Test
    public void mainScreenKeepsTheScreenOnUntilClosed() {
        ActivityController<GeekdoMain> main = Robolectric.buildActivity(GeekdoMain.class).setup();
        // Takes the wake lock most recently created and expects it held after setup. Destroying
        // the activity must release it.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        main.pause().stop().destroy();
        assertFalse(lock.isHeld());
    }

    private static int color(View tab) {
        // Reads the colour of the background's current state drawable. It throws
        // ClassCastException if that drawable is not a GradientDrawable.
        return ((GradientDrawable) tab.getBackground().getCurrent()).getColor().getDefaultColor();
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Walks R.layout by reflection, reading each static int field as a layout id with
        // getInt(null). Inflating with a null parent attaches the view nowhere.
        for (Field field : R.layout.class.getFields()) {
            assertNotNull(field.getName(), inflater.inflate(field.getInt(null), null));
        }
    }
}

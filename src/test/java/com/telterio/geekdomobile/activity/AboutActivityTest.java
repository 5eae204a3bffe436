/*
 * Builds AboutActivity and checks its version line, then checks that clicking the homepage2 text
 * starts ACTION_VIEW for the address that the text shows.
 */
package com.telterio.geekdomobile.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.telterio.flashmachine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 11: About shows the version and opens its links. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsVersionNameAndOpensTappedLink() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version_text)).getText().toString());

        TextView link = (TextView) about.findViewById(R.id.homepage2);
        link.performClick();
        // The click starts a view intent whose data is the URI parsed from the link's own text.
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(link.getText().toString()), view.getData());
        // Pins the shown address as well, so both what is displayed and what opens are checked.
        assertEquals("http://geekdo.telterio.example/", link.getText().toString());
    }
}

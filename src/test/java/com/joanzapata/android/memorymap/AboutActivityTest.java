/*
 * Opens the about screen through the map's about menu item, then checks the version text, the
 * title typeface, the intent or toast each clickable text produces, and that home finishes the
 * screen. Each click's result is read back as the next activity started on the application. The
 * host is torn down after each test.
 */
package com.joanzapata.android.memorymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.jzap.memorymap.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private AppHost host;

    @After
    public void tearDown() {
        // Destroying the map's controller keeps later tests in this JVM from seeing its lifecycle.
        host.destroy();
    }

    private Intent clickAndGetIntent(AboutActivity_ about, int id) {
        // Reading the next started activity pops it from the queue, so each call sees only the
        // intent of its own click.
        about.findViewById(id).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aboutShowsTheVersionAndEachLinkOpensItsPage() throws Exception {
        host = new AppHost(tmp.getRoot(), null);
        host.launch();
        host.click(R.id.menu_about);
        // The about menu item starts the screen, and the same intent builds the tested activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AboutActivity_ about = Robolectric.buildActivity(AboutActivity_.class, intent).setup().get();

        assertEquals("1.0", ((TextView) about.findViewById(R.id.detail_version)).getText().toString());
        // assertSame requires the very same Typeface object, so the helper has to hand back one
        // shared instance.
        assertSame(com.joanzapata.android.treemap.Utils.getSlabTypeface(about),
                ((TextView) about.findViewById(R.id.detailTitle)).getTypeface());

        // No market app is installed here, so rating shows a toast instead of starting anything.
        about.findViewById(R.id.rateIt).performClick();
        assertEquals("Could not open the market", ShadowToast.getTextOfLatestToast());
        // Featured and profile links open as view intents whose data is the page address.
        assertEquals("http://www.tuttoandroid.net/applicazioni/memory-map-disk-cleaner-android-171238/",
                clickAndGetIntent(about, R.id.detail_featured_tuttoandroid).getDataString());
        assertEquals("http://appllio.com/20140125-4791-app-file-manager-memory-map",
                clickAndGetIntent(about, R.id.detail_featured_appllio).getDataString());
        assertEquals("https://twitter.com/ExampleDeveloper",
                clickAndGetIntent(about, R.id.detail_developedBy).getDataString());
        // The label, not the value, is clicked here, which checks that both halves of the row lead
        // to the same handler.
        assertEquals("https://plus.google.com/+ExampleTranslator",
                clickAndGetIntent(about, R.id.detail_russian_label).getDataString());
        assertEquals("https://plus.google.com/u/0/100000000000000000000/posts",
                clickAndGetIntent(about, R.id.detail_polish).getDataString());
        // The Italian row starts a mail: the address is the data's scheme-specific part, and the
        // subject carries the version.
        Intent mail = clickAndGetIntent(about, R.id.detail_italian);
        assertEquals("translator@mail.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Memory Map v1.0 Italian Traduction Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Home goes through onOptionsItemSelected, which turns it into back and so finishes the
        // screen.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}

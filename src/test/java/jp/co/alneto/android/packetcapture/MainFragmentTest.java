/*
 * Tests the MAIN page's options menu. About and help open their dialogs, pro opens a chooser for
 * the store page of the pro package, and refresh fills the storage sizes from df output.
 */
package jp.co.alneto.android.packetcapture;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainFragmentTest extends AppTestBase {

    @Test
    public void aboutShowsNameVersionAndLinks() {
        launch();
        // Page 0 is MAIN, whose menu holds these items.
        clickMenu(0, R.id.menu_about);
        AlertDialog about = dialog("aboutDialog");
        // The name and version are joined by two spaces.
        assertEquals("Packet Capture  1.0", shadowOf(about).getTitle());
        TextView url = (TextView) about.findViewById(R.id.url);
        assertEquals(activity.getString(R.string.about_url), url.getText().toString());
        assertNotNull(about.findViewById(R.id.privacyPolicy));
    }

    @Test
    public void helpShowsItsDialog() {
        launch();
        clickMenu(0, R.id.menu_help);
        assertEquals(activity.getString(R.string.help_dialog_title),
                shadowOf(dialog("helpDialog")).getTitle());
    }

    @Test
    public void proOpensChooserForStorePageOfProPackage() {
        launch();
        // The pro item must be visible before it is clicked.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_pro).isVisible());
        clickMenu(0, R.id.menu_pro);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=jp.co.alneto.android.packetcapturepro",
                view.getDataString());
    }

    @Test
    public void refreshShowsStorageSizesFromDf() throws Exception {
        launch();
        ((TextView) activity.findViewById(R.id.totalStorageSizeTextView)).setText("");
        ((TextView) activity.findViewById(R.id.freeStorageSizeTextView)).setText("");
        // The size fields were blanked above, so what the assertions see must come from this
        // refresh.
        clickMenu(0, R.id.menu_refresh);

        // Runs df on the host for the same path. Line two splits into fields where 1 is the total
        // and 3 the available size, as the app shows them.
        Process df = new ProcessBuilder("df", Environment.getExternalStorageDirectory().toString()).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(df.getInputStream()));
        out.readLine();
        String[] fields = out.readLine().split("\\s+");
        assertEquals(fields[1], text(R.id.totalStorageSizeTextView));
        assertEquals(fields[3], text(R.id.freeStorageSizeTextView));

        // A path that df can't report gives its header line only; the sizes stay as they were.
        ShadowEnvironment.setExternalStorageDirectory(new File(captureDir(), "missing").toPath());
        clickMenu(0, R.id.menu_refresh);
        // The total keeps the value from the first refresh.
        assertEquals(fields[1], text(R.id.totalStorageSizeTextView));
    }
}

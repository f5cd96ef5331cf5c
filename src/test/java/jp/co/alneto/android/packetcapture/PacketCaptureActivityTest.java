/*
 * Checks the activity's frame. Two tabs, MAIN and FILE LIST, stay in step with the pager both
 * ways, and the home item returns to MAIN. With no capture folder a dialog is shown, and its OK
 * finishes the activity.
 */
package jp.co.alneto.android.packetcapture;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PacketCaptureActivityTest extends AppTestBase {

    @Test
    public void tabsAndPagesStayInStepAndHomeReturnsToMain() {
        launch();
        ActionBar bar = activity.getActionBar();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals("MAIN", bar.getTabAt(0).getText());
        assertEquals("FILE LIST", bar.getTabAt(1).getText());
        assertEquals(0, pager.getCurrentItem());
        assertEquals("none", text(R.id.capturePcapFileNameTextView));
        // With storage mounted, no missing-folder dialog is added.
        assertNull(activity.getFragmentManager().findFragmentByTag("notAvailableExternalDir"));

        // Tab to page, then page to tab, in both directions.
        bar.selectTab(bar.getTabAt(1));
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, bar.getSelectedNavigationIndex());
        pager.setCurrentItem(1);
        assertEquals(1, bar.getSelectedNavigationIndex());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, bar.getSelectedNavigationIndex());
    }

    @Test
    public void noCaptureFolderShowsDialogWhoseOkFinishes() {
        // Built without launch(), which would set the state to mounted; unknown counts as not
        // mounted.
        ShadowEnvironment.setExternalStorageState("unknown");
        activity = Robolectric.buildActivity(PacketCaptureActivity.class).setup().get();
        idle();
        AlertDialog dialog = dialog("notAvailableExternalDir");
        assertEquals(activity.getString(R.string.not_available_external_dir_dialog_title),
                shadowOf(dialog).getTitle());
        // OK finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}

/*
 * Checks the file list page. It shows only the .pcap files in the capture folder, in descending
 * name order with readable sizes, or an empty text. A tap opens a file, a multi-choice mode shares
 * or deletes the checked files, and delete-all asks first. Files are made with writeFile and
 * picked up by the refresh item on the file list page.
 */
package jp.co.alneto.android.packetcapture;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FileListFragmentTest extends AppTestBase {

    private ListView list() {
        return fragment(FileListFragment.class).getListView();
    }

    private String row(int position, int viewId) {
        // Builds a fresh row view for the position from the adapter, so a row's text can be read
        // without scrolling.
        View row = list().getAdapter().getView(position, null, list());
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    private void refresh() {
        clickMenu(PacketCaptureActivity.VIEW_PAGER_POSITION_FILE_LIST_FRAGMENT, R.id.menu_refresh);
    }

    @Test
    public void listsPcapFilesNamesDescendingWithSizesOrEmptyText() throws Exception {
        launch();
        assertEquals(0, list().getCount());
        assertEquals(View.VISIBLE, list().getEmptyView().getVisibility());
        assertEquals("No capture files", ((TextView) list().getEmptyView()).getText().toString());

        // A capture path that can't be listed reads as no files, also when a capture stops.
        File dir = captureDir();
        // A plain file in place of the folder makes listing fail.
        assertTrue(dir.delete() && dir.createNewFile());
        refresh();
        assertEquals(0, list().getCount());
        // Reporting running, then stopped, across two resumes triggers the list's automatic
        // reload.
        reportRunning(true);
        controller.pause().resume();
        reportRunning(false);
        controller.pause().resume();
        idle();
        assertEquals(0, list().getCount());
        // Restores a folder for the files below.
        assertTrue(dir.delete() && dir.mkdir());

        writeFile("2024_01_01_000000.pcap", 10);
        writeFile("2024_01_02_000000.pcap", 1536);
        writeFile("2024_01_03_000000.pcap", 3 * 1024 * 1024);
        // notes.txt is left out, so three rows remain.
        writeFile("notes.txt", 5);
        refresh();
        assertEquals(3, list().getCount());
        // Names sort descending, so the highest name comes first. 3 × 1024 × 1024 bytes reads 3.0
        // MB, 1536 bytes reads 1.5 KB and 10 bytes reads 10 B.
        assertEquals("2024_01_03_000000.pcap", row(0, R.id.fileNameTextView));
        assertEquals("3.0 MB", row(0, R.id.fileSizeTextView));
        assertEquals("1.5 KB", row(1, R.id.fileSizeTextView));
        assertEquals("2024_01_01_000000.pcap", row(2, R.id.fileNameTextView));
        assertEquals("10 B", row(2, R.id.fileSizeTextView));
    }

    @Test
    public void tapOpensFileAsTextOrToastsWhenMissing() throws Exception {
        launch();
        File f = writeFile("a.pcap", 1);
        refresh();
        // Position 0 with no row view taps the only file.
        list().performItemClick(null, 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals(Uri.fromFile(f), view.getData());

        // A file gone since the last refresh gives a toast instead of an intent.
        assertTrue(f.delete());
        list().performItemClick(null, 0, 0);
        assertEquals("The file was not found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectedFilesAreSharedOrDeletedAndMainForgetsDeletedFile() throws Exception {
        launch();
        File a = writeFile("a.pcap", 1);
        File b = writeFile("b.pcap", 1);
        File c = writeFile("c.pcap", 1);
        refresh();
        ((TextView) activity.findViewById(R.id.capturePcapFileNameTextView)).setText("b.pcap");
        ((TextView) activity.findViewById(R.id.capturePcapFileSizeTextView)).setText("1 B");

        // MAIN now shows b.pcap, so deleting b below can be seen resetting it.
        list().setItemChecked(0, true);
        // Checking row 0 starts the list's multi-choice action mode, which is read through
        // ListView's private field mChoiceActionMode.
        ActionMode mode = ReflectionHelpers.getField(list(), "mChoiceActionMode");
        assertEquals("1 item selected", mode.getSubtitle().toString());
        list().setItemChecked(1, true);
        assertEquals("2 items selected", mode.getSubtitle().toString());

        mode.getMenu().performIdentifierAction(R.id.menu_share, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Rows 0 and 1 are c and b in the descending list, and the shared URIs follow row order.
        assertEquals(Arrays.asList(Uri.fromFile(c), Uri.fromFile(b)), uris);

        list().setItemChecked(0, true);
        list().setItemChecked(1, true);
        // The mode is read again after the rows are checked once more, before deleting.
        mode = ReflectionHelpers.getField(list(), "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        idle();
        assertFalse(c.exists());
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertEquals(1, list().getCount());
        // Deleting the file that MAIN showed resets its name to none and clears the size.
        assertEquals("none", text(R.id.capturePcapFileNameTextView));
        assertEquals("", text(R.id.capturePcapFileSizeTextView));
    }

    @Test
    public void deleteAllAsksFirstAndDeletesOnlyOnOk() throws Exception {
        launch();
        File a = writeFile("a.pcap", 1);
        File b = writeFile("b.pcap", 1);
        refresh();

        clickMenu(PacketCaptureActivity.VIEW_PAGER_POSITION_FILE_LIST_FRAGMENT, R.id.menu_delete_all);
        // Cancel keeps every file.
        confirmDeleteAll(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.exists() && b.exists());

        clickMenu(PacketCaptureActivity.VIEW_PAGER_POSITION_FILE_LIST_FRAGMENT, R.id.menu_delete_all);
        confirmDeleteAll(DialogInterface.BUTTON_POSITIVE);
        // OK removes all the files, and the list empties.
        assertFalse(a.exists() || b.exists());
        assertEquals(0, list().getCount());
    }

    private void confirmDeleteAll(int button) {
        // Clicks a button of the shown confirmation dialog and lets its work finish on the main
        // looper.
        dialog("deleteAllFilesDialog").getButton(button).performClick();
        idle();
    }
}

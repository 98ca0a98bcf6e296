/*
 * Tests GalleryImagePicker against a fake MediaStore provider. images() fills the static row list
 * and registers Media under MediaStore's authority, so it must run before a picker opens. open()
 * builds the picker with a LIMIT and a PHOTO_TITLE, tap() clicks a grid cell by adapter position,
 * and results() reads the PICKER_RESULTS list from the RESULT_OK intent. The first test checks
 * picking with LIMIT 1 and LIMIT 2; the second checks the long-press viewer and that the next
 * picker keeps the scroll position.
 */
package com.calteto.calteto.calteto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** The picker lists the device's images newest first and returns the ones tapped, up to LIMIT. */
@RunWith(RobolectricTestRunner.class)
public class GalleryImagePickerTest {
    @Before
    public void freshProcess() {
        AppTestSupport.freshProcess();
    }


    /** The device's image table: path, id and date taken, answered in the order the query asks for. */
    public static class Media extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates reads the rows images() stored;
         * each images call clears it first.
         */
        static final List<Object[]> rows = new ArrayList<>();

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<Object[]> sorted = new ArrayList<>(rows);
            // Sorts by date taken, ascending, only when the sort order is exactly DATE_TAKEN; any
            // other order keeps insertion order.
            if (MediaStore.Images.Media.DATE_TAKEN.equals(sortOrder))
                sorted.sort(Comparator.comparingLong(row -> (Long) row[2]));
            // Column order must match the row arrays: path, id, date taken.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN});
            for (Object[] row : sorted) cursor.addRow(row);
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Images taken at the given times, stored in that order. */
    private static void images(long... taken) {
        Media.rows.clear();
        for (int i = 0; i < taken.length; i++)
            Media.rows.add(new Object[]{"/sdcard/DCIM/" + taken[i] + ".jpg", i, taken[i]});
        // Registered again on each call; the rows are read when the query runs.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    private static GalleryImagePicker open(int limit) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryImagePicker.class)
                .putExtra("LIMIT", limit).putExtra("PHOTO_TITLE", "Front");
        return AppTestSupport.open(intent);
    }

    private static void tap(GalleryImagePicker picker, int position) {
        GridView grid = (GridView) picker.findViewById(R.id.gallery_gridview);
        // getChildAt takes an index among the visible children, so the adapter position is offset
        // by the first visible one.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, 0);
    }

    private static List<String> results(Activity picker) {
        // Fails unless the picker set RESULT_OK before the list is read.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent().getStringArrayListExtra("PICKER_RESULTS");
    }

    /** LIMIT 1 returns the first tap; a higher LIMIT counts in the title, refuses more and returns the taps in order. */
    @Test
    public void returnsTheTappedImagesNewestFirstUpToTheLimit() {
        // Stored as 2000, 3000, 1000; newest first puts 3000 at position 0, 2000 at 1 and 1000 at
        // 2.
        images(2000, 3000, 1000);
        GalleryImagePicker single = open(1);
        // With LIMIT 1 a single tap finishes the picker with that image.
        tap(single, 0);
        assertTrue(single.isFinishing());
        assertEquals(Collections.singletonList("file:///sdcard/DCIM/3000.jpg"), results(single));
        // with no LIMIT given, a tap returns as with LIMIT 1
        single = AppTestSupport.open(new Intent(RuntimeEnvironment.getApplication(), GalleryImagePicker.class).putExtra("PHOTO_TITLE", "Front"));
        tap(single, 0);
        assertTrue(single.isFinishing());

        GalleryImagePicker picker = open(2);
        // Traced: tap 2 picks 1000 (1/2), tap 0 picks 3000 (2/2), tap 1 is refused; tap 0 then
        // drops 3000 and tap 1 picks 2000, so the result is 1000 and then 2000.
        tap(picker, 2);
        assertEquals("Pick photos (1/2)", picker.getTitle().toString());
        tap(picker, 0);
        tap(picker, 1);
        assertEquals("Pick photos (2/2)", picker.getTitle().toString());
        tap(picker, 0);
        tap(picker, 1);
        // With LIMIT above 1, reaching the limit doesn't finish the picker; the done item does.
        assertFalse(picker.isFinishing());
        shadowOf(picker).clickMenuItem(R.id.action_done);
        assertEquals(Arrays.asList("file:///sdcard/DCIM/1000.jpg", "file:///sdcard/DCIM/2000.jpg"), results(picker));
    }

    /** A long press shows the image in the viewer, without a save item; the next picker opens where this one was left. */
    @Test
    public void longPressShowsTheImageAndTheScrollPositionIsKept() {
        // Sixty images taken at times 0 to 59, so newest first puts 58 at position 1.
        long[] taken = new long[60];
        for (int i = 0; i < taken.length; i++) taken[i] = i;
        images(taken);
        // As on a phone's touch screen, where the grid keeps a selection set before its first layout
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        GalleryImagePicker picker = open(3);
        GridView grid = (GridView) picker.findViewById(R.id.gallery_gridview);
        // Child 1 is position 1 because the grid starts at the top.
        grid.getChildAt(1).performLongClick();
        Intent viewer = AppTestSupport.nextStarted(picker);
        assertEquals(Collections.singletonList("file:///sdcard/DCIM/58.jpg"), viewer.getStringArrayListExtra("IMAGE_PATHS"));
        ImageDisplayWithZoom display = AppTestSupport.open(viewer);
        assertEquals("Front", display.getTitle().toString());
        // The viewer opened from the picker has no save item in its menu.
        assertNull(display.findViewById(R.id.action_save));

        grid.setSelection(30);
        // The scroll lands after layout passes on the main looper, so the test waits for it.
        AppTestSupport.waitFor("the scroll", () -> grid.getFirstVisiblePosition() == 30);
        // Finishes with nothing picked; a picker opened afterwards must still start at position
        // 30.
        shadowOf(picker).clickMenuItem(R.id.action_done);
        GridView next = (GridView) open(3).findViewById(R.id.gallery_gridview);
        AppTestSupport.waitFor("the kept position", () -> next.getFirstVisiblePosition() == 30);
    }
}

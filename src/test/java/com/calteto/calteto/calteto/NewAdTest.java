/*
 * Drives NewAd and then UploadPhotos under Robolectric against the server AppTestSupport starts,
 * through the same events a user causes. Picker fields open a dialog whose ListView fills from the
 * server; text fields take focus and get one character appended at a time; the IME done action
 * runs a field's checks. clickDone returns the intent carrying the built NewAdInfos, and pick
 * answers each UploadPhotos place's GalleryImagePicker request with file URIs. The published ad is
 * then read back through AppTestSupport.ws, and the failure paths stop the server with
 * StubServer.stop to get network_error.
 */
package com.calteto.calteto.calteto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** NewAd's form, then UploadPhotos publishing the ad it built. */
@RunWith(RobolectricTestRunner.class)
public class NewAdTest {
    @Before
    public void freshProcess() {
        // Runs before every test method, so each test begins from AppTestSupport.freshProcess.
        AppTestSupport.freshProcess();
    }

    /** Ads' new-ad item opens NewAd; the pickers fill from the server; done sends the built infos to UploadPhotos. */
    @Test
    public void doneOpensUploadPhotosWithTheInfosBuilt() {
        // A registered number is needed before Ads opens; the tests here that skip this only start
        // the server.
        ceo();
        Ads ads = AppTestSupport.open(new Intent(RuntimeEnvironment.getApplication(), Ads.class));
        AppTestSupport.waitFor("Ads", () -> true);
        shadowOf(ads).clickMenuItem(R.id.action_new_ad);
        // The intent Ads started for its menu item builds NewAd, and the controller is kept so the
        // turn below is applied to this same activity.
        ActivityController<NewAd> controller = Robolectric.buildActivity(NewAd.class, AppTestSupport.nextStarted(ads)).setup();
        NewAd newAd = controller.get();
        fill(newAd);
        // The server's "**Altro**" is shown as the app's "other"
        ListView makes = picker(newAd, R.id.make_editText);
        // The dialog's search field is the first EditText in its view tree; "o" narrows the makes
        // so that row 0 is the one checked next.
        find(makes.getRootView(), EditText.class).setText("o");
        pick(makes, 0);
        // The make's id rides on the field's tag, and it is what reaches the infos as makerid
        // "99".
        assertEquals("Other 99", text(newAd, R.id.make_editText) + " " + newAd.findViewById(R.id.make_editText).getTag());
        ((CheckBox) newAd.findViewById(R.id.vatfree_checkBox)).setChecked(true);
        // The spaces around the plate are typed on purpose: the infos carry "AB123CD" trimmed, as
        // the model "Focus " typed by fill arrives as "Focus".
        type(newAd, R.id.licenceplate_editText, " AB123CD ");
        // The phone turned keeps the screen and its values
        RuntimeEnvironment.setQualifiers("+land");
        // Robolectric's configurationChange keeps the instance only when the activity handles the
        // change itself, otherwise it recreates it; assertSame checks the former.
        controller.configurationChange();
        assertSame(newAd, controller.get());

        Intent upload = clickDone(newAd);
        assertEquals(UploadPhotos.class.getName(), upload.getComponent().getClassName());
        NewAdInfos infos = (NewAdInfos) upload.getSerializableExtra("NewAdInfos");
        // Km arrives ungrouped as "1234567" and the month unpadded as "3", though shown as
        // "1,234,567" and "03"; vatfree is "1" from the checkbox.
        assertArrayEquals(new String[]{"MPV", "Diesel", "99", "Focus", "1234567", "3", "2015", "15000", "AB123CD", "1", "0", "us"},
                new String[]{infos.vehicletype, infos.fueltype, infos.makerid, infos.model, infos.km, infos.mm, infos.yyyy,
                        infos.price, infos.plate, infos.vatfree, infos.servicebook, infos.language});
    }

    /** validateInput and the min/max filters; done stays off until every mandatory field is filled. */
    @Test
    public void fieldRules() {
        // Only the server is started: this form needs its lists, not a registered number.
        AppTestSupport.startServer();
        ActivityController<NewAd> controller = Robolectric.buildActivity(NewAd.class).setup();
        NewAd newAd = controller.get();
        // A leading 0 and a 13th month are refused; the month is padded
        type(newAd, R.id.mm_editText, "073");
        // Typed "0", "7", "3" in turn: the leading 0 is refused, "7" kept, and "73" refused as a
        // month past 12, leaving "7".
        assertEquals("7", text(newAd, R.id.mm_editText));
        done(newAd, R.id.mm_editText);
        assertEquals("07", text(newAd, R.id.mm_editText));
        // A year past this one is refused, one before 1900 blanked
        type(newAd, R.id.yyyy_editText, "1899");
        // The blanking of a year before 1900 happens while typing, with no done; 2999 is emptied
        // only once done is sent.
        assertEquals("", text(newAd, R.id.yyyy_editText));
        type(newAd, R.id.yyyy_editText, "2999");
        done(newAd, R.id.yyyy_editText);
        assertEquals("", text(newAd, R.id.yyyy_editText));
        // A valid year is needed by the last-service checks below, which compare against 07/2015.
        type(newAd, R.id.yyyy_editText, "2015");
        // The km are grouped; the last-service km can't pass them
        type(newAd, R.id.km_editText, "50000");
        done(newAd, R.id.km_editText);
        // 50000 becomes "50,000" on done; the last-service km then takes 6, 60, 600 and 6000 but
        // refuses 60000 for passing 50000, and done groups it as "6,000".
        assertEquals("50,000", text(newAd, R.id.km_editText));
        type(newAd, R.id.lskm_editText, "60000");
        done(newAd, R.id.lskm_editText);
        assertEquals("6,000", text(newAd, R.id.lskm_editText));
        // Refocusing the km clears the last-service km
        type(newAd, R.id.km_editText, "7");
        // Km itself restarts empty here too: the "0000" typed next turns this "7" into 70000.
        assertEquals("", text(newAd, R.id.lskm_editText));
        // Also where the locale groups the km with a space: 70 000 here
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        // Under Locale.FRANCE km is grouped with a space, yet 80000 is still refused at the fifth
        // digit, leaving "8000" without done.
        type(newAd, R.id.km_editText, "0000");
        done(newAd, R.id.km_editText);
        type(newAd, R.id.lskm_editText, "80000");
        assertEquals("8000", text(newAd, R.id.lskm_editText));
        // Locale.setDefault changes the whole JVM, so the default is put back for the steps and
        // tests that follow.
        Locale.setDefault(locale);
        // A last-service month needs its year, which can't come before the registration date
        type(newAd, R.id.lsmm_editText, "5");
        done(newAd, R.id.lsmm_editText);
        // With no last-service year yet, the month "5" is blanked on done.
        assertEquals("", text(newAd, R.id.lsmm_editText));
        type(newAd, R.id.lsyyyy_editText, "2014");
        // 2014 comes before the registration year 2015 and is refused; 2015 stays.
        assertEquals("", text(newAd, R.id.lsyyyy_editText));
        type(newAd, R.id.lsyyyy_editText, "2015");
        type(newAd, R.id.lsmm_editText, "5");
        done(newAd, R.id.lsmm_editText);
        // May 2015 is before the registration date 07/2015, so it is blanked; August passes and is
        // padded to "08".
        assertEquals("", text(newAd, R.id.lsmm_editText));
        type(newAd, R.id.lsmm_editText, "8");
        done(newAd, R.id.lsmm_editText);
        assertEquals("08", text(newAd, R.id.lsmm_editText));

        // Vehicle, fuel, make, model and price are still empty here, so done is disabled and a
        // click starts no activity.
        assertFalse(newAd.findViewById(R.id.action_done).isEnabled());
        newAd.findViewById(R.id.action_done).performClick();
        assertNull(shadowOf(newAd).getNextStartedActivity());
        // Text restored on a new create, while no field is being edited
        type(newAd, R.id.price_editText, "15000");
        done(newAd, R.id.price_editText);
        // recreate gives a new NewAd, hence controller.get(); the price shows formatted, with a
        // non-breaking space before the euro sign.
        controller.recreate();
        assertEquals("15.000,00\u00a0€", text(controller.get(), R.id.price_editText));
    }

    /** Without the server's lists the form can't be filled: network_error, whose OK closes it. */
    @Test
    public void listsMissingCloseTheForm() {
        AppTestSupport.startServer();
        // Stopped right after being started, so NewAd cannot load its lists.
        StubServer.stop();
        NewAd newAd = AppTestSupport.open(new Intent(RuntimeEnvironment.getApplication(), NewAd.class));
        assertEquals(newAd.getString(R.string.network_error), AppTestSupport.nextDialogMessage(null));
        AppTestSupport.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The form may close after the click returns, so the test waits on isFinishing.
        AppTestSupport.waitFor("the form to close", newAd::isFinishing);
    }

    /**
     * UploadPhotos takes a photo per place from the picker and publishes the ad with them in
     * place order; a failure keeps the screen; success returns OK, with which NewAd closes.
     */
    @Test
    public void pickedPhotosPublishTheAd() throws Exception {
        // The number is kept so the same ceo can be registered again once the server restarts
        // below.
        String number = ceo();
        NewAd newAd = AppTestSupport.open(new Intent(RuntimeEnvironment.getApplication(), NewAd.class));
        fill(newAd);
        Intent uploadIntent = clickDone(newAd);
        UploadPhotos upload = AppTestSupport.open(uploadIntent);
        // Three 8 by 8 JPEGs, each with a different coloured pixel, so their bytes differ; front
        // and other2 are compared byte for byte with what the server holds.
        File front = jpeg("front.jpg", 0xff0000), other1 = jpeg("o1.jpg", 0x00ff00), other2 = jpeg("o2.jpg", 0x0000ff);
        pick(upload, 0, "Front", 1, front);
        // Place 0, Front, takes at most 1 photo; place 7, Other details, takes up to 5, and two
        // are given.
        pick(upload, 7, "Other details", 5, other1, other2);
        // AdDetails names the pictures by position, so an empty fixed place is refused
        AlertDialog before = AppTestSupport.latestDialog();
        upload.findViewById(R.id.action_done).performClick();
        assertEquals(upload.getString(R.string.up_missing_places), AppTestSupport.nextDialogMessage(before));
        String[] places = {"Right side", "Rear", "Left side", "Cockpit", "Gear shift", "Chassis number"};
        // Places 1 to 6 take one photo each, coloured 0x202020 times the place: 0x202020 for place
        // 1 up to 0xC0C0C0 for place 6.
        for (int i = 1; i <= places.length; i++)
            pick(upload, i, places[i - 1], 1, jpeg("place" + i + ".jpg", 0x202020 * i));

        // All seven fixed places are now filled, so done uploads; with the server stopped the
        // please-wait dialog gives way to network_error and the screen stays open for another try.
        StubServer.stop();
        upload.findViewById(R.id.action_done).performClick();
        AlertDialog progress = AppTestSupport.latestDialog();
        assertEquals(upload.getString(R.string.up_please_wait), shadowOf(progress).getMessage());
        assertEquals(upload.getString(R.string.network_error), AppTestSupport.nextDialogMessage(progress));
        assertFalse(upload.isFinishing());

        AppTestSupport.startServer();
        // The restarted server is given the same ceo again before the retry.
        AppTestSupport.registerCeo(number, "IT" + number.substring(3));
        upload.findViewById(R.id.action_done).performClick();
        AppTestSupport.waitFor("the upload", upload::isFinishing);
        // On success UploadPhotos finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());

        JSONArray ads = AppTestSupport.ws().getAds();
        assertEquals(1, ads.length());
        JSONObject ad = ads.getJSONObject(0);
        assertEquals("Ford Focus 2015 1", ad.getString("brand") + " " + ad.getString("title") + " " + ad.getString("year") + " " + ad.getString("enabled"));
        JSONArray pictures = ad.getJSONArray("pictures");
        // Nine pictures: front, the six places and two others, in place order, so index 0 is front
        // and index 8 is other2.
        assertEquals(9, pictures.length());
        assertArrayEquals(Files.readAllBytes(front.toPath()), read(pictures.getJSONObject(0).getString("url")));
        assertArrayEquals(Files.readAllBytes(other2.toPath()), read(pictures.getJSONObject(8).getString("url")));

        // The two activities were built apart, so UploadPhotos' result is handed to NewAd by hand;
        // with RESULT_OK NewAd finishes and returns OK as well.
        shadowOf(newAd).receiveResult(uploadIntent, Activity.RESULT_OK, shadowOf(upload).getResultIntent());
        assertTrue(newAd.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(newAd).getResultCode());
    }

    /**
     * Starts the server and registers a new number, with "IT" plus that number from its fourth
     * character, then returns the number.
     */
    private static String ceo() {
        AppTestSupport.startServer();
        String number = AppTestSupport.newNumber();
        AppTestSupport.registerCeo(number, "IT" + number.substring(3));
        return number;
    }

    /** Fills the mandatory fields: pickers for vehicle, fuel and a searched make, typing for the rest. */
    private static void fill(NewAd newAd) {
        // Vehicle row 2 and fuel row 1 give MPV and Diesel; "f" leaves two makes, of which row 1
        // is Ford.
        pick(picker(newAd, R.id.vehicle_editText), 2);
        pick(picker(newAd, R.id.fuel_editText), 1);
        ListView makes = picker(newAd, R.id.make_editText);
        find(makes.getRootView(), EditText.class).setText("f");
        assertEquals(2, makes.getAdapter().getCount());
        pick(makes, 1);
        type(newAd, R.id.model_editText, "Focus ");
        // Only the price gets done, yet km and month show "1,234,567" and "03" once focus moves on
        // to the next field.
        type(newAd, R.id.km_editText, "1234567");
        type(newAd, R.id.mm_editText, "3");
        type(newAd, R.id.yyyy_editText, "2015");
        type(newAd, R.id.price_editText, "15000");
        done(newAd, R.id.price_editText);
        assertEquals("MPV Diesel Ford 1,234,567 03 15.000,00\u00a0€", text(newAd, R.id.vehicle_editText) + " " + text(newAd, R.id.fuel_editText)
                + " " + text(newAd, R.id.make_editText) + " " + text(newAd, R.id.km_editText) + " " + text(newAd, R.id.mm_editText)
                + " " + text(newAd, R.id.price_editText));
    }

    /** Taps the picker field and waits for its dialog's list to hold the server's rows. */
    private static ListView picker(NewAd newAd, int field) {
        // The dialog's first ListView is found in its decor view; its rows come from the server
        // later, so the count is waited on.
        newAd.findViewById(field).performClick();
        ListView list = find(AppTestSupport.latestDialog().getWindow().getDecorView(), ListView.class);
        AppTestSupport.waitFor("the list", () -> list.getAdapter().getCount() > 0);
        return list;
    }

    private static void pick(ListView list, int position) {
        // performItemClick needs the row's view, so the list must have laid out more children than
        // the position; the position also serves as the id.
        AppTestSupport.waitFor("rows", () -> list.getChildCount() > position);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** Focuses the field and types the characters one by one, as the keyboard does. */
    private static void type(Activity activity, int field, String text) {
        EditText edit = (EditText) activity.findViewById(field);
        // Robolectric's getCurrentFocus answers what it is told: null while focus moves, as
        // Android's does, then the focused field
        shadowOf(activity).setCurrentFocus(null);
        edit.requestFocus();
        shadowOf(activity).setCurrentFocus(edit);
        // Appending to the Editable runs its input filters and text watchers for each character,
        // so the per-keystroke checks apply as on a device.
        for (char c : text.toCharArray())
            edit.getText().append(c);
    }

    /**
     * onEditorAction with IME_ACTION_DONE reaches the field's editor action listener, as the
     * keyboard's done key does.
     */
    private static void done(Activity activity, int field) {
        ((EditText) activity.findViewById(field)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static String text(Activity activity, int field) {
        return ((EditText) activity.findViewById(field)).getText().toString();
    }

    private static Intent clickDone(NewAd newAd) {
        // action_done exists only once the options menu is built; it must be enabled, and the
        // intent NewAd starts on the click is returned.
        AppTestSupport.waitFor("the menu", () -> newAd.findViewById(R.id.action_done) != null);
        assertTrue(newAd.findViewById(R.id.action_done).isEnabled());
        newAd.findViewById(R.id.action_done).performClick();
        return AppTestSupport.nextStarted(newAd);
    }

    /** Taps the place, checks what it asks the picker for, and answers with the files. */
    private static void pick(UploadPhotos upload, int place, String title, int limit, File... files) {
        ((ViewGroup) upload.findViewById(R.id.upload_linearLayout)).getChildAt(place).performClick();
        Intent picker = AppTestSupport.nextStarted(upload);
        assertEquals(GalleryImagePicker.class.getName(), picker.getComponent().getClassName());
        // Each place asks GalleryImagePicker for its title and its photo limit, read here as
        // "PHOTO_TITLE" and "LIMIT".
        assertEquals(title + " " + limit, picker.getStringExtra("PHOTO_TITLE") + " " + picker.getIntExtra("LIMIT", 0));
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) paths.add("file://" + file.getAbsolutePath());
        // The picker is created with the place's intent, though the result reaches UploadPhotos
        // through receiveResult.
        AppTestSupport.open(picker);
        shadowOf(upload).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("PICKER_RESULTS", paths));
        View photos = ((ViewGroup) upload.findViewById(R.id.upload_linearLayout)).getChildAt(place);
        // The place's row shows one child per photo received.
        assertEquals(files.length, ((ViewGroup) photos.findViewById(R.id.uploadPhotosPlaceItemLinearLayout)).getChildCount());
    }

    private static File jpeg(String name, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        // Only pixel (0, 0) gets the colour; the rest stay black.
        image.setRGB(0, 0, rgb);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(image, "jpg", file);
        return file;
    }

    private static byte[] read(String url) throws Exception {
        // The picture's url is fetched directly, and try-with-resources closes the stream.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Depth-first in child order, the root itself included; returns the first view of the type, or
     * null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}

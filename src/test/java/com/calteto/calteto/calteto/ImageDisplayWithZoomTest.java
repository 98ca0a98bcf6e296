/*
 * Checks that tapping the second picture in AdDetails starts ImageDisplayWithZoom with the ad's
 * picture URLs and the tapped index, and that the viewer's save writes whichever page is current.
 * The ad gets nine uploaded pictures, solid red at indexes 0 and 8 and blue elsewhere, so the
 * colour of a saved file shows which page was written. The helpers tap save and locate its file,
 * sample a pixel's colour, and draw the uploads.
 */
package com.calteto.calteto.calteto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

/** A picture tapped in AdDetails opens the viewer there; the viewer follows the pages and saves the shown one. */
@RunWith(RobolectricTestRunner.class)
public class ImageDisplayWithZoomTest {
    @Before
    public void freshProcess() {
        // JUnit runs this before every test method, so the test starts from what
        // AppTestSupport.freshProcess sets up rather than from an earlier test's leftovers.
        AppTestSupport.freshProcess();
    }


    @Test
    public void tappedPictureOpensTheViewerWhichSavesTheShownPicture() throws Exception {
        AppTestSupport.startServer();
        String number = AppTestSupport.newNumber();
        // The second argument is "IT" followed by the number without its first three characters.
        AppTestSupport.registerCeo(number, "IT" + number.substring(3));
        WebService ws = AppTestSupport.ws();
        NewAdInfos infos = new NewAdInfos();
        // Every public field of NewAdInfos is set to "1" by reflection, so none is left null; each
        // must accept a String or set throws. Only the make and model are overridden after.
        for (Field field : NewAdInfos.class.getFields()) field.set(infos, "1");
        infos.makerid = "5";
        infos.model = "Focus";
        String adId = ws.newAdWithInfos(infos);
        // Red at Front and at the second of the two Other details pictures, blue elsewhere
        for (int i = 0; i < 9; i++)
            assertEquals(1, ws.uploadPictureForAdWithId(adId, jpeg(i == 0 || i == 8 ? Color.RED : Color.BLUE)));

        // What Ads sends when the ad is tapped in Mine
        JSONObject ad = ws.getAds().getJSONObject(0);
        Ads.selectedSegmentedButton = R.id.buttonMine;
        Bundle bundle = new Bundle();
        bundle.putSerializable("AdDetails", ad.toString());
        // The ad goes in as its JSON text under the key "AdDetails"; Ads.selectedSegmentedButton
        // is set before this activity is created.
        AdDetails details = AppTestSupport.open(new Intent(RuntimeEnvironment.getApplication(), AdDetails.class).putExtras(bundle));
        ((ViewGroup) details.findViewById(R.id.myLinearLayout)).getChildAt(1).performClick();
        // The click was on child 1 of myLinearLayout, so START_INDEX is 1 while IMAGE_PATHS still
        // starts at picture 0, the front one's url.
        Intent intent = AppTestSupport.nextStarted(details);
        assertEquals(1, intent.getIntExtra("START_INDEX", -1));
        String front = ad.getJSONArray("pictures").getJSONObject(0).getString("url");
        assertEquals(front, intent.getStringArrayListExtra("IMAGE_PATHS").get(0));

        // The pager opens at the intent's index, and the title follows the current page: page 1
        // shows "Right side", page 0 "Front".
        ImageDisplayWithZoom viewer = AppTestSupport.open(intent);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.imagedisplay_pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Right side", viewer.getTitle().toString());
        pager.setCurrentItem(0);
        assertEquals("Front", viewer.getTitle().toString());

        // The red front picture, not the blue one it was opened at
        assertTrue(isRed(save(viewer, "1 - Front")));
        // The two Other details pictures save to two files
        pager.setCurrentItem(7);
        // Pages 7 and 8 share the title "Other details", but the saved name starts with the page
        // number plus one, 8 and 9, so the blue and the red picture land in two files.
        assertFalse(isRed(save(viewer, "8 - Other details")));
        pager.setCurrentItem(8);
        assertTrue(isRed(save(viewer, "9 - Other details")));
    }

    /** Taps save, waits for its toast, and returns the file that it names. */
    private static File save(ImageDisplayWithZoom viewer, String name) {
        // The count taken before the tap lets the wait tell the save's toast from earlier ones;
        // the saving can end after performClick returns.
        int toasts = ShadowToast.shownToastCount();
        viewer.findViewById(R.id.action_save).performClick();
        AppTestSupport.waitFor("the toast", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(viewer.getString(R.string.idz_saved), ShadowToast.getTextOfLatestToast());
        // The path is built here, not read from the app: for "1 - Front" it is
        // "calteTo/Media/calteTo Images/Ford Focus - 1 - Front.jpg" under external storage.
        return new File(Environment.getExternalStorageDirectory(), "calteTo/Media/calteTo Images/Ford Focus - " + name + ".jpg");
    }

    private static boolean isRed(File saved) throws Exception {
        // Pixel (8, 6) lies inside the 16 by 12 picture; JPEG shifts colours a little, so red
        // above 200 with blue below 80 counts as red and the blue pictures fail.
        Color pixel = new Color(ImageIO.read(saved).getRGB(8, 6));
        return pixel.getRed() > 200 && pixel.getBlue() < 80;
    }

    private static String jpeg(Color color) throws Exception {
        // A solid 16 by 12 picture written to a temp file in the app's cache; its path is what
        // uploadPictureForAdWithId takes.
        BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 16, 12);
        File file = File.createTempFile("picture", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        ImageIO.write(image, "jpg", file);
        return file.getPath();
    }
}

/*
 * Shows one ad passed in as a JSON string under the "AdDetails" extra. onCreate parses it, fills
 * seven description text views, builds a strip of picture thumbnails that open a zoomable gallery,
 * and picks at most one action for the single button. That choice depends on the ad fields and the
 * static Ads.selectedSegmentedButton. The button then confirms and runs a background buy request,
 * sends a re-publish request with the price from the edit field, or opens a popup to email, text
 * or call the other party. validatePrice turns what the user typed into Italian-locale currency
 * text, which the button handler parses back into whole units.
 */
package com.calteto.calteto.calteto;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdDetails extends ActionBarActivity{



    /**
     * Parallel lists indexed by picture position: full-size URL, thumbnail URL and caption. They
     * are filled together in onCreate and copied into the gallery intent when a thumbnail is
     * tapped.
     */
    private ArrayList<String> imgUrl;
    private ArrayList<String> imgThumbUrl;
    private ArrayList<String> imgDescription;
    /**
     * Id of the shown ad, read from the JSON in onCreate and sent by both background requests; it
     * stays empty if parsing fails before it is read.
     */
    private String adId = "";
    /**
     * Each flag pairs an ad field with the list tab read from Ads.selectedSegmentedButton. Each
     * flag compares that one value with a different tab id, so at most one is true, and it chooses
     * the button's label and click behaviour.
     */
    private boolean extendNow, buyNow, contactBuyerNow, contactSellerNow;

    /**
     * Contact details and price copied out of the JSON so the click handlers can reach them; they
     * stay empty when parsing stops before they are read. currentPrice is what re-publishing sends
     * when no price was typed.
     */
    private String buyerMobile = "", buyerEmail = "", sellerMobile = "", sellerEmail = "", currentPrice = "";

    /**
     * Finishes without setting a result, so the caller receives the default RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        finish();

    }

    /**
     * Runs the buy request off the main thread and reports back on the main thread. Only a return
     * of exactly 1 counts as success; any other value shows the warning and leaves the activity
     * open.
     */
    private void buyNowAction() {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                WebService ws = new WebService();
                ws.Context(AdDetails.this);
                return ws.buyNowAdWithId(adId);
            }

            @Override
            protected void onPostExecute(Integer ret) {
                if (ret!=1) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(AdDetails.this);
                    alertDialog.setTitle(getResources().getString(R.string.warning));
                    alertDialog.setMessage(getResources().getString(R.string.add_buy_now_problem));
                    alertDialog.setPositiveButton(getResources().getString(R.string.ok),null);
                    alertDialog.show();
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(AdDetails.this);
                    alertDialog.setTitle(getResources().getString(R.string.congrats));
                    alertDialog.setMessage(getResources().getString(R.string.add_buy_now_success));
                    // Only pressing OK on the success dialog returns RESULT_OK and closes the
                    // screen, so the caller can tell a completed purchase from a plain back press.
                    alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent returnIntent = new Intent();
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }
                    });
                    alertDialog.show();
                }
            }
        }.execute();
    }

    /**
     * Same flow as buyNowAction but for re-publishing. newprice is sent as given: a whole-number
     * string from the button handler, either derived from the typed euro text or taken from the
     * ad's current price.
     */
    private void publishAgainAction(final String newprice) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                WebService ws = new WebService();
                ws.Context(AdDetails.this);
                return ws.extendExpirationForAdWithId(adId,newprice);
            }

            @Override
            protected void onPostExecute(Integer ret) {
                if (ret!=1) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(AdDetails.this);
                    alertDialog.setTitle(getResources().getString(R.string.warning));
                    alertDialog.setMessage(getResources().getString(R.string.add_extend_problem));
                    alertDialog.setPositiveButton(getResources().getString(R.string.ok),null);
                    alertDialog.show();
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(AdDetails.this);
                    alertDialog.setTitle(getResources().getString(R.string.congrats));
                    alertDialog.setMessage(getResources().getString(R.string.add_extend_success));
                    alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent returnIntent = new Intent();
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }
                    });
                    alertDialog.show();
                }
            }
        }.execute();
    }

    /**
     * Normalises the price field after editing. Text already holding the euro sign is treated as
     * formatted output: all non-digits are stripped and the result is divided by 100 to drop the
     * two decimal digits, so text showing 1.234,00 gives 123400 and then 1234. Other text keeps
     * only its digits, so "12a3" becomes "123". A non-empty result is reformatted with the Italian
     * currency format; empty text stays empty.
     */
    private void validatePrice (EditText v) {

        // The min/max filter has to go first because setText runs input filters, and formatted
        // text with a euro sign and separators would fail the integer parse and be rejected.
        v.setFilters(new InputFilter[] {  }); // Remove Filter for price
        String curvalue = v.getText().toString();

        if (curvalue.contains("\u20ac")) // €
            curvalue = String.valueOf((int) (Double.parseDouble(curvalue.replaceAll("[^0-9]+", ""))/100));
        else
            curvalue = curvalue.replaceAll("[^0-9]+", "");

        if (!curvalue.equals(""))
            curvalue = NumberFormat.getCurrencyInstance(Locale.ITALY).format(Double.parseDouble(curvalue));

        v.setText(curvalue);
        // Clearing focus fires the focus listener, which calls this method again on the already
        // formatted text. The euro branch then yields the same number, so the text is unchanged.
        v.clearFocus();

        //Hide keyboard
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through whichever view holds focus now; if none does, it is left
        // as is.
        View vv = getCurrentFocus();
        if (vv!=null) {
            inputManager.hideSoftInputFromWindow(vv.getWindowToken(), 0);
        }

    }

    /**
     * Opens an email composer addressed to recipient; the message/rfc822 type limits the choice to
     * apps that handle email. If no app accepts the intent, nothing happens.
     */
    private void emailNow (String recipient) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{recipient});
        try {
            startActivity(i);
        } catch (ActivityNotFoundException ex) {
        }
    }

    /**
     * Opens a messaging app on an sms: URI for phoneNr; without a matching app the tap does
     * nothing.
     */
    private void smsNow (String phoneNr) {
        Intent i = new Intent(Intent.ACTION_VIEW);

        i.setData(Uri.parse("sms:" + phoneNr));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException ex) {
        }
    }

    /**
     * ACTION_CALL starts the call directly instead of showing the dialer, which Android only
     * allows with the CALL_PHONE permission. A missing handler is ignored as in the other contact
     * methods.
     */
    private void callNow (String phoneNr) {
        Intent i = new Intent(Intent.ACTION_CALL);

        i.setData(Uri.parse("tel:" + phoneNr));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException ex) {
        }
    }

    /**
     * Reformats a server timestamp in the pattern yyyy-MM-dd HH:mm:ss as the device's short date
     * plus medium time, both in the default locale. A string that does not parse gives an empty
     * result after the stack trace is printed.
     */
    private String convertDate(String date) {
        String retvalue = "";
        //Convert date locally
        try {
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = serverFormat.parse(date);
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
            DateFormat dt = DateFormat.getTimeInstance(DateFormat.MEDIUM);
            retvalue = df.format(d) + " " + dt.format(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retvalue;
    }

    /**
     * Upper-cases the first non-whitespace character of each word and lower-cases every other
     * character, keeping the whitespace itself, so "hELLO  wORLD" becomes "Hello  World". A null
     * input returns null.
     */
    private String toTitleCase(String str) {

        if(str == null) {
            return null;
        }

        // Starts true so the first character of the string is treated as a word start.
        boolean space = true;
        StringBuilder builder = new StringBuilder(str);
        final int len = builder.length();

        for(int i = 0; i < len; ++i) {
            char c = builder.charAt(i);
            if(space) {
                if(!Character.isWhitespace(c)) {
                    builder.setCharAt(i, Character.toTitleCase(c));
                    space = false;
                }
            } else if(Character.isWhitespace(c)) {
                space = true;
            } else {
                builder.setCharAt(i, Character.toLowerCase(c));
            }
        }

        return builder.toString();
    }

    /**
     * Input filter that allows an edit only when the whole resulting text parses as an int between
     * the two bounds, inclusive. The string constructor lets callers pass the bounds as text.
     */
    private class InputFilterMinMax implements InputFilter {

        private int min, max;

        private InputFilterMinMax(int min, int max) {
            this.min = min;
            this.max = max;
        }

        private InputFilterMinMax(String min, String max) {
            this.min = Integer.parseInt(min);
            this.max = Integer.parseInt(max);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // The candidate value is the text the edit would leave: the inserted characters in
                // place of dest's dstart..dend. Non-digits, or a value past the int range, throw
                // and the edit is dropped. With the range 1 to 9999999, "999999" plus "9" is
                // accepted, one more "9" is not, and a lone leading "0" is rejected.
                int input = Integer.parseInt(dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) { }
            // Returning an empty string replaces the inserted characters with nothing, so the
            // field keeps its previous text; returning null above accepts the edit unchanged.
            return "";
        }

        /**
         * Accepts bounds in either order: with min 10 and max 1, the second branch checks 1 <=
         * value <= 10, so 5 passes. Equal bounds allow only that one value.
         */
        private boolean isInRange(int min, int max, int value) {
            return max > min ? value >= min && value <= max : value >= max && value <= min;
        }
    }


    /**
     * Builds the whole screen in one pass. It sets up the image loader, parses the JSON into local
     * description strings and the fields, and wires the listeners. Then it fills the views and
     * removes the controls the current case does not use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_details);

        ImageLoader imageLoader = null;

        // Options shared by the loader configuration and each thumbnail request: images are cached
        // on disk and in memory, EXIF orientation is honoured, scaling fits the view exactly, and
        // bitmaps are decoded as RGB_565, which uses two bytes per pixel instead of four.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true).cacheInMemory(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        try {
            // Creates a hidden directory under the external storage root. The loader's disk cache
            // uses the directory that StorageUtils.getOwnCacheDirectory returns for the same name.
            String CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp_tmp";
            new File(CACHE_DIR).mkdirs();

            File cacheDir = StorageUtils.getOwnCacheDirectory(AdDetails.this, ".temp_tmp");

            // Five loader threads, a disk cache with no size limit, and a memory cache capped at
            // 16 MB that evicts the least often used bitmaps.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(AdDetails.this)
                    .defaultDisplayImageOptions(defaultOptions)
                    .threadPoolSize(5)
                    .diskCache(new UnlimitedDiscCache(cacheDir))
                    .memoryCache(new UsingFreqLimitedMemoryCache(16 * 1024 * 1024)) // 16 Mb
                    .build();

            // ImageLoader is a process-wide singleton; a failure while configuring it is only
            // printed.
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);
        } catch (Exception e) {
            e.printStackTrace();
        }

        imgUrl = new ArrayList<>();
        imgThumbUrl = new ArrayList<>();
        imgDescription = new ArrayList<>();

        String desc1 = "", desc2 = "", desc3 = "", desc4 = "", desc5 = "", desc6 = "", desc7 = "", action = "";
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String extra = "";
        // With no extras the string stays empty, which the JSONObject constructor rejects, so the
        // catch below leaves every description empty and the button is removed.
        if (extras != null) {
            extra = (String) extras.getSerializable("AdDetails");
        }
        try {

            JSONObject adDetails = new JSONObject(extra);

            adId = adDetails.getString("idAdv");
            // The literal **Altro** brand marker is shown as the R.string.other text, both in this
            // album name for the gallery and in desc3 below.
            final String albumName = adDetails.getString("brand").replace("**Altro**",getResources().getString(R.string.other))+" "+adDetails.getString("title");

            // Captions for eight shot positions, in the order the pictures are expected.
            String imgdescarray[] = new String[8];
            imgdescarray[0] = getResources().getString(R.string.up_desc_front);
            imgdescarray[1] = getResources().getString(R.string.up_desc_right);
            imgdescarray[2] = getResources().getString(R.string.up_desc_rear);
            imgdescarray[3] = getResources().getString(R.string.up_desc_left);
            imgdescarray[4] = getResources().getString(R.string.up_desc_cockpit);
            imgdescarray[5] = getResources().getString(R.string.up_desc_gearshift);
            imgdescarray[6] = getResources().getString(R.string.up_desc_chassis);
            imgdescarray[7] = getResources().getString(R.string.up_desc_custom);

            JSONArray imgarray = adDetails.getJSONArray("pictures");

            for (int i = 0; i < imgarray.length(); i++) {

                imgUrl.add(((JSONObject) imgarray.get(i)).getString("url"));
                // Each thumbnail URL is the picture URL with every .jpg replaced by .png. The
                // thumbnails are shown here, while the gallery receives the unchanged URLs.
                imgThumbUrl.add(((JSONObject) imgarray.get(i)).getString("url").replace(".jpg",".png"));
                // The first seven pictures take the caption at their own index and every later one
                // takes the last caption: with nine pictures, indexes 7 and 8 both get caption 7.
                imgDescription.add(i<7?imgdescarray[i]:imgdescarray[7]);

                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                // Each picture inflates its own cell, which is appended to myLinearLayout in JSON
                // order.
                View myCell = inflater.inflate(R.layout.custom_addetails_gridview_item, null);
                ImageView img = (ImageView) myCell.findViewById(R.id.addetailsGridViewItemImageView);
                imageLoader.displayImage(imgThumbUrl.get(i), img, defaultOptions);

                LinearLayout layout = (LinearLayout) findViewById(R.id.myLinearLayout);
                layout.addView(myCell);
                // The loop counter is not final and can't be captured by the listener, so the tag
                // carries the index: a tap on the third cell reads 2 and opens the gallery there.
                myCell.setTag(i);
                myCell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int index = (int) v.getTag();

                        Intent i = new Intent(AdDetails.this, ImageDisplayWithZoom.class);
                        // Copies of the lists go into the intent as serializable ArrayLists, along
                        // with the tapped index, the save flag and the album name.
                        ArrayList<String> IMAGE_PATHS = new ArrayList<String>(imgUrl);
                        ArrayList<String> TITLES = new ArrayList<String>(imgDescription);
                        i.putExtra("IMAGE_PATHS", IMAGE_PATHS);
                        i.putExtra("TITLES", TITLES);
                        i.putExtra("START_INDEX", index);
                        i.putExtra("CAN_SAVE", true);
                        i.putExtra("ALBUM_NAME", albumName);
                        startActivity(i);
                    }
                });

            }

            //Ads Tags

            extendNow = adDetails.getString("inScadenza").equals("1") && Ads.selectedSegmentedButton==R.id.buttonMine;
            // An empty buyerMobile enables buying, but only under buttonAll. A non-empty
            // buyerMobile enables contacting, but only under buttonSold or buttonPurchased.
            // extendNow above needs inScadenza to equal "1" under buttonMine.
            buyNow = adDetails.getString("buyerMobile").equals("") && Ads.selectedSegmentedButton==R.id.buttonAll;
            contactBuyerNow = !adDetails.getString("buyerMobile").equals("") && Ads.selectedSegmentedButton==R.id.buttonSold;
            contactSellerNow = !adDetails.getString("buyerMobile").equals("") && Ads.selectedSegmentedButton==R.id.buttonPurchased;

            ////// DESCRIPTION TEXTVIEWS
            String publisher = Launcher.getContactName(AdDetails.this, adDetails.getString("mobile"));
            // Both phone numbers are looked up through Launcher.getContactName. The publisher name
            // appears in desc2 only outside buttonAll, and the buyer name only under
            // buttonPurchased.
            String buyer = Launcher.getContactName(AdDetails.this, adDetails.getString("buyerMobile"));
            buyerMobile = adDetails.getString("buyerMobile");
            buyerEmail = adDetails.getString("buyerEmail");
            sellerMobile = adDetails.getString("mobile");
            sellerEmail = adDetails.getString("email");
            currentPrice = adDetails.getString("price");

            desc1 = getResources().getString(R.string.add_vehicle_type) + ": " + adDetails.getString("categoria") + "\n" +
                    getResources().getString(R.string.ads_adid) + ": " + adDetails.getString("idAdv");

            // desc2 always starts with the publication time and adds lines by tab. Outside
            // buttonAll it adds the publisher, and it adds a pending note when enabled is not "1".
            // buttonSold adds the sale time and the buyer's details; buttonPurchased adds the
            // purchase time, the buyer name and the seller's details. Each skipped part adds an
            // empty string, so no blank lines appear.
            desc2 = getResources().getString(R.string.add_published_on)+": "+convertDate(adDetails.getString("pubDate")) +
                            (Ads.selectedSegmentedButton==R.id.buttonAll?"":"\n"+getResources().getString(R.string.add_by)+": "+publisher) +
                            (adDetails.getString("enabled").equals("1")?"":"\n"+getResources().getString(R.string.validation_pending)) +
                            (Ads.selectedSegmentedButton==R.id.buttonSold?"\n"+getResources().getString(R.string.add_sold_on)+": "+convertDate(adDetails.getString("buyDate")):"") +
                            (Ads.selectedSegmentedButton==R.id.buttonSold?"\n"+getResources().getString(R.string.add_buyer_details)+": "+adDetails.getString("buyerRagione"):"") +
                            (Ads.selectedSegmentedButton==R.id.buttonSold?"\n"+toTitleCase(getResources().getString(R.string.nu_vatnrt))+": "+adDetails.getString("buyerPI"):"") +
                            (Ads.selectedSegmentedButton==R.id.buttonSold?"\n"+toTitleCase(getResources().getString(R.string.nu_address))+": "+adDetails.getString("buyerCitta")+" - "+adDetails.getString("buyerRegione")+" ("+adDetails.getString("buyerNazione").toUpperCase()+")":"") +
                            (Ads.selectedSegmentedButton==R.id.buttonSold?"\n"+toTitleCase(getResources().getString(R.string.nu_email))+": "+adDetails.getString("buyerEmail"):"") +
                            (Ads.selectedSegmentedButton==R.id.buttonSold?"\n"+getResources().getString(R.string.add_mobile)+": "+adDetails.getString("buyerMobile"):"") +
                            (Ads.selectedSegmentedButton==R.id.buttonPurchased?"\n"+getResources().getString(R.string.add_purchased_on)+": "+convertDate(adDetails.getString("buyDate")):"") +
                            (Ads.selectedSegmentedButton==R.id.buttonPurchased?"\n"+getResources().getString(R.string.add_by)+": "+buyer:"") +
                            (Ads.selectedSegmentedButton==R.id.buttonPurchased?"\n"+getResources().getString(R.string.add_seller_details)+": "+adDetails.getString("ragione"):"") +
                            (Ads.selectedSegmentedButton==R.id.buttonPurchased?"\n"+toTitleCase(getResources().getString(R.string.nu_vatnrt))+": "+adDetails.getString("pi"):"") +
                            (Ads.selectedSegmentedButton==R.id.buttonPurchased?"\n"+toTitleCase(getResources().getString(R.string.nu_address))+": "+adDetails.getString("citta")+" - "+adDetails.getString("regione")+" ("+adDetails.getString("nazione").toUpperCase()+")":"") +
                            (Ads.selectedSegmentedButton==R.id.buttonPurchased?"\n"+toTitleCase(getResources().getString(R.string.nu_email))+": "+adDetails.getString("email"):"") +
                            (Ads.selectedSegmentedButton==R.id.buttonPurchased?"\n"+getResources().getString(R.string.add_mobile)+": "+adDetails.getString("mobile"):"");

            desc3 = adDetails.getString("brand").replace("**Altro**",getResources().getString(R.string.other));

            desc4 = adDetails.getString("title");

            // The month is zero-padded to two digits ("3" gives "03"), and km is grouped with the
            // default locale's separators. The licence plate line appears only when the plate is
            // non-empty and the tab is not buttonAll.
            desc5 = getResources().getString(R.string.add_fuel_type)+": " + adDetails.getString("carburante") + "\n" +
                    getResources().getString(R.string.ads_year) + ": " + adDetails.getString("year") + "  " +
                    getResources().getString(R.string.add_month) + ": " + String.format("%02d",Integer.parseInt(adDetails.getString("month"))) + "  " +
                    getResources().getString(R.string.ads_km) + ": " + NumberFormat.getInstance().format(Integer.parseInt(adDetails.getString("km"))) +
                    (adDetails.getString("licensePlate").equals("")?"":(Ads.selectedSegmentedButton==R.id.buttonAll?"":"\n"+toTitleCase(getResources().getString(R.string.na_licence_plate))+": " + adDetails.getString("licensePlate"))) + "\n" +
                    getResources().getString(R.string.add_place) + ": " + adDetails.getString("regione") + " ("+adDetails.getString("nazione").toUpperCase()+")";

            // The price always uses the Italian currency format, whatever the device locale,
            // matching what validatePrice produces. The vat text is appended only when vat equals
            // "1".
            desc6 = getResources().getString(R.string.add_price)+": " + NumberFormat.getCurrencyInstance(Locale.ITALY).format(Double.parseDouble(adDetails.getString("price"))) + "  " +
                    (adDetails.getString("vat").equals("1")?getResources().getString(R.string.na_vat_free):"");

            // Each optional line is left out when its field is empty, and service km also when it
            // is "0". For the last service date, an empty month leaves just the year; otherwise
            // the month is padded and followed by " / " before the year. Damages and notes get a
            // blank line before them.
            desc7 =
                    toTitleCase(getResources().getString(R.string.na_service_book)) + ": " + (adDetails.getString("librettoService").equals("1")?getResources().getString(R.string.add_yes):getResources().getString(R.string.add_no)) +
                    (adDetails.getString("kmUltimoSerivce").equals("") || adDetails.getString("kmUltimoSerivce").equals("0")?"":"\n"+toTitleCase(getResources().getString(R.string.na_ls_km)) + ": " + NumberFormat.getInstance().format(Integer.parseInt(adDetails.getString("kmUltimoSerivce")))) +
                    (adDetails.getString("annoLastService").equals("")?"":"\n"+getResources().getString(R.string.add_last_service_date)+": " + (adDetails.getString("meseLastService").equals("")?"":String.format("%02d",Integer.parseInt(adDetails.getString("meseLastService")))+" / ") + adDetails.getString("annoLastService") ) +
                    (adDetails.getString("damages").equals("")?"":"\n\n"+getResources().getString(R.string.add_damages)+": " + adDetails.getString("damages")) +
                    (adDetails.getString("note").equals("")?"":"\n\n"+toTitleCase(getResources().getString(R.string.na_notes))+": " + adDetails.getString("note"));

            // At most one flag is true, so this chain only maps it to a label. With none, action
            // stays empty and the button is removed below.
            if (extendNow) action = getResources().getString(R.string.add_publish_again);
            else if (buyNow) action = getResources().getString(R.string.add_buy_now);
            else if (contactBuyerNow) action = getResources().getString(R.string.add_contact_buyer);
            else if (contactSellerNow) action = getResources().getString(R.string.add_contact_seller);

        } catch (JSONException e) {
        }
        ///////////////////   DESCRIPTION TEXTVIEW
        final TextView text1 = (TextView) findViewById(R.id.desc_textView1);
        final TextView text2 = (TextView) findViewById(R.id.desc_textView2);
        final TextView text3 = (TextView) findViewById(R.id.desc_textView3);
        final TextView text4 = (TextView) findViewById(R.id.desc_textView4);
        final TextView text5 = (TextView) findViewById(R.id.desc_textView5);
        final TextView text6 = (TextView) findViewById(R.id.desc_textView6);
        final TextView text7 = (TextView) findViewById(R.id.desc_textView7);
        final EditText newprice = (EditText) findViewById(R.id.add_editText);
        // Gaining focus starts a fresh entry: the field is cleared and limited by
        // InputFilterMinMax to whole numbers from 1 to 9999999. Losing focus formats whatever was
        // typed.
        newprice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    newprice.setText("");
                    newprice.setFilters(new InputFilter[]{new InputFilterMinMax("1", "9999999")});
                } else {
                    validatePrice(newprice);
                }
            }
        });
        // The Done key formats the price the same way as losing focus.
        newprice.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true for every action also stops the keyboard's default handling.
                if (actionId== EditorInfo.IME_ACTION_DONE) {
                    validatePrice(newprice);
                }
                return true;
            }
        });
        final Button button = (Button) findViewById(R.id.add_button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {

                // Formatting first means the extend branch reads either euro-formatted text or an
                // empty field. It also runs for the other actions, where the price field has been
                // taken out of the layout but still holds its text.
                validatePrice(newprice);

                if(buyNow) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(AdDetails.this);
                    alertDialog.setTitle(getResources().getString(R.string.app_name));
                    alertDialog.setMessage(getResources().getString(R.string.add_buy_now_question));
                    alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            buyNowAction();
                        }
                    });
                    alertDialog.setNegativeButton(getResources().getString(R.string.cancel),null);
                    alertDialog.show();
                } else if (extendNow) {
                    // Formatted text is turned back into whole units as in validatePrice, so text
                    // showing 1.234,00 yields 1234. An empty field means nothing was typed, so the
                    // ad's current price is sent instead.
                    String curvalue = newprice.getText().toString();
                    if (curvalue.contains("\u20ac")) // €
                        curvalue = String.valueOf((int) (Double.parseDouble(curvalue.replaceAll("[^0-9]+", ""))/100));
                    else
                        curvalue = currentPrice;
                    publishAgainAction(curvalue);
                } else if (contactBuyerNow) {
                    // Both contact branches use the same popup menu. They differ only in whose
                    // email and mobile are used: the buyer's here, the seller's below.
                    PopupMenu popup = new PopupMenu (AdDetails.this, v);
                    popup.getMenuInflater().inflate(R.menu.menu_popup_contact_seller_buyer, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.send_email:
                                    emailNow(buyerEmail);
                                    break;
                                case R.id.send_sms:
                                    smsNow(buyerMobile);
                                    break;
                                case R.id.call_now:
                                    callNow(buyerMobile);
                                    break;
                            }
                            // Returns true for every item, marking the click as handled even for
                            // items outside the three cases.
                            return true;
                        }
                    });
                    popup.show();
                } else if (contactSellerNow) {
                    PopupMenu popup = new PopupMenu (AdDetails.this, v);
                    popup.getMenuInflater().inflate(R.menu.menu_popup_contact_seller_buyer, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.send_email:
                                    emailNow(sellerEmail);
                                    break;
                                case R.id.send_sms:
                                    smsNow(sellerMobile);
                                    break;
                                case R.id.call_now:
                                    callNow(sellerMobile);
                                    break;
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            }

        });

        // The views are filled after the try block, so a parsing failure still shows the strings
        // built before the failing key and leaves the rest empty.
        text1.setText(desc1);
        text2.setText(desc2);
        text3.setText(desc3);
        text4.setText(desc4);
        text5.setText(desc5);
        text6.setText(desc6);
        text7.setText(desc7);
        button.setText(action);

        // The button is removed from its parent, not hidden, so it takes no space; an empty action
        // means no case applied.
        if (action.equals("")) ((ViewManager)button.getParent()).removeView(button);
        // The price field is kept only for re-publishing. In that case a warning dialog about
        // extending is shown as soon as the screen opens.
        if (!extendNow) ((ViewManager) newprice.getParent()).removeView(newprice);
        else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(AdDetails.this);
            alertDialog.setTitle(getResources().getString(R.string.warning));
            alertDialog.setMessage(getResources().getString(R.string.add_extend));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), null);
            alertDialog.show();
        }


    }

    /**
     * Returns true without inflating anything, so the action bar shows no menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Any selected item, including the home button, finishes the activity like the back key,
     * without setting a result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();

        return super.onOptionsItemSelected(item);
    }
}

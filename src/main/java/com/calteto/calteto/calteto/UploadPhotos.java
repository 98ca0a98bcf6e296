package com.calteto.calteto.calteto;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class UploadPhotos extends ActionBarActivity {

    /**
     * The places in the order AdDetails labels the ad's pictures: seven single photos, then the
     * custom place, which takes up to CUSTOM_LIMIT photos.
     */
    private int[] placeDescriptions = {R.string.up_desc_front, R.string.up_desc_right, R.string.up_desc_rear,
            R.string.up_desc_left, R.string.up_desc_cockpit, R.string.up_desc_gearshift,
            R.string.up_desc_chassis, R.string.up_desc_custom};
    private static final int CUSTOM_LIMIT = 5;

    private NewAdInfos infos;
    /**
     * The "file://" paths picked for each place, index-aligned with placeDescriptions.
     */
    private ArrayList<ArrayList<String>> placePhotos = new ArrayList<>();
    private LinearLayout placesLayout;
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_photos);

        infos = (NewAdInfos) getIntent().getSerializableExtra("NewAdInfos");

        // GalleryImagePicker, whose picks it shows, set up the process-wide loader and its display
        // options.
        imageLoader = ImageLoader.getInstance();

        placesLayout = (LinearLayout) findViewById(R.id.upload_linearLayout);
        for (int i = 0; i < placeDescriptions.length; i++) {
            placePhotos.add(new ArrayList<String>());
            View place = getLayoutInflater().inflate(R.layout.custom_uploadphotos_place_item, placesLayout, false);
            ((TextView) place.findViewById(R.id.uploadPhotosPlaceItemTextView)).setText(placeDescriptions[i]);
            // The tag carries the place index, which is also the picker's request code.
            place.setTag(i);
            place.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    Intent intent = new Intent(UploadPhotos.this, GalleryImagePicker.class);
                    intent.putExtra("LIMIT", index < 7 ? 1 : CUSTOM_LIMIT);
                    intent.putExtra("PHOTO_TITLE", getResources().getString(placeDescriptions[index]));
                    startActivityForResult(intent, index);
                }
            });
            placesLayout.addView(place);
        }
    }

    /**
     * A new pick replaces the place's photos; a cancelled picker leaves them as they were.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            ArrayList<String> photos = data.getStringArrayListExtra("PICKER_RESULTS");
            placePhotos.set(requestCode, photos);
            LinearLayout photosLayout = (LinearLayout) placesLayout.getChildAt(requestCode).findViewById(R.id.uploadPhotosPlaceItemLinearLayout);
            photosLayout.removeAllViews();
            for (String photo : photos) {
                ImageView img = (ImageView) getLayoutInflater().inflate(R.layout.custom_uploadphotos_photo_item, photosLayout, false);
                imageLoader.displayImage(photo, img);
                photosLayout.addView(img);
            }
        }
    }

    /**
     * Creates the ad, then sends the pictures in place order. Any failure stops the sending and
     * keeps the screen; the ad created so far stays on the server.
     */
    private void publish() {
        final ProgressDialog progressDialog = new ProgressDialog(UploadPhotos.this);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                progressDialog.setMessage(getResources().getString(R.string.up_please_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                WebService ws = new WebService();
                ws.Context(UploadPhotos.this);
                String adId = ws.newAdWithInfos(infos);
                if (adId == null) return false;
                for (ArrayList<String> photos : placePhotos) {
                    for (String photo : photos) {
                        // The picker answers "file://" paths; the upload takes the plain path.
                        if (ws.uploadPictureForAdWithId(adId, photo.replace("file://", "")) != 1) return false;
                    }
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                progressDialog.dismiss();
                if (result) {
                    setResult(RESULT_OK, new Intent());
                    finish();
                } else {
                    warn(R.string.network_error);
                }
            }
        }.execute();
    }

    private void warn(int message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(UploadPhotos.this);
        alertDialog.setTitle(getResources().getString(R.string.warning));
        alertDialog.setMessage(getResources().getString(message));
        alertDialog.setPositiveButton(getResources().getString(R.string.ok), null);
        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_upload_photos, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            // AdDetails names the pictures by their position, so each of the seven fixed places
            // needs its picture before anything is sent; the custom place is optional.
            for (int i = 0; i < 7; i++) {
                if (placePhotos.get(i).isEmpty()) {
                    warn(R.string.up_missing_places);
                    return true;
                }
            }
            publish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Lets the user pick one or more photos from the device's media store and returns their file paths
 * to the calling activity. onCreate reads the pick limit and title from the intent extras and sets
 * up the shared image loader. It then fills allPhotos with the newest photo first and wires taps,
 * long presses and scrolling on a grid whose adapter draws straight from allPhotos. Each tap flips
 * an ItemModel's isSelected flag and mirrors the change in activityResults, which setResults packs
 * into the result before finishing. The first visible grid position is saved on finishing through
 * setResults and restored on the next onCreate.
 */
package com.calteto.calteto.calteto;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class GalleryImagePicker extends ActionBarActivity {
    /**
     * Maximum number of photos selected at once. With 1, a single tap picks and returns at once
     * and no check marks are drawn; any larger value shows check marks and a running count in the
     * title.
     */
    private int LIMIT = 1;
    /**
     * Title handed to the zoom viewer on long press; stays null when the intent has no extras or
     * no "PHOTO_TITLE" entry.
     */
    private String PHOTO_TITLE;
    private GridView galleryGridview;
    private galleryImageAdapter galleryImgAdapter;
    private ImageLoader imageLoader;

    /**
     * Loading, empty-URI and failed images all show the same placeholder. RGB_565 uses two bytes
     * per pixel instead of four, halving bitmap memory at the cost of alpha. These options are
     * also set as the loader's defaults in initializeImageLoader.
     */
    private DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_picture_image)
            .showImageForEmptyUri(R.drawable.default_picture_image)
            .showImageOnFail(R.drawable.default_picture_image)
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565).build();

    /**
     * Backing list for the grid; grid positions index straight into it, so changes to it go
     * together with notifyDataSetChanged.
     */
    private ArrayList<ItemModel> allPhotos = new ArrayList<ItemModel>();
    /**
     * Paths of the selected photos in the order they were picked. The item click listener keeps it
     * in step with the isSelected flags, and setResults returns it.
     */
    private ArrayList<String> activityResults = new ArrayList<String>();

    public class ItemModel {
        public String mPath;
        public boolean isSelected = false;
    }

    public ArrayList<ItemModel> getGalleryPhotos(ContentResolver resolver) {
        ArrayList<ItemModel> galleryList = new ArrayList<>();
        try {
            final String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
            //get all columns of type images
            Cursor imagecursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    columns, null, null, MediaStore.Images.Media.DATE_TAKEN);

            //loop through cursor and add to list
            if (imagecursor != null) {
                while (imagecursor.moveToNext()) {
                    ItemModel item = new ItemModel();
                    item.mPath = "file://" + imagecursor.getString(imagecursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                    galleryList.add(item);
                }

                imagecursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Collections.reverse(galleryList);
        return galleryList;
    }

    /**
     * Reads allPhotos and LIMIT from the enclosing activity. getItem and getItemId return fixed
     * values, so the listeners look photos up in allPhotos by position.
     */
    public class galleryImageAdapter extends BaseAdapter {
        private Context mContext;

        public galleryImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return allPhotos.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View myCell;
            //Check to see if it has been created before
            if (convertView == null) {
                myCell = inflater.inflate(R.layout.custom_galleryimagepicker_gridview_item, null);
            } else {
                myCell = convertView;
            }

            ImageView img = (ImageView) myCell.findViewById(R.id.galleryImagePickerGridViewItemImageView);
            ImageView chk = (ImageView) myCell.findViewById(R.id.galleryImagePickerGridViewItemCheckMarkImageView);

            if (LIMIT > 1) {
                if (allPhotos.get(position).isSelected) {
                    chk.setImageDrawable(getResources().getDrawable(R.drawable.gallery_image_picker_item_checked));
                } else {
                    chk.setImageDrawable(getResources().getDrawable(R.drawable.gallery_image_picker_item_unchecked));
                }
            } else {
                // With a single pick no check mark is shown, since the first tap ends the
                // activity.
                chk.setImageDrawable(null);
            }


            // Loads asynchronously; the placeholder from the options covers a recycled cell until
            // its new image arrives.
            imageLoader.displayImage(allPhotos.get(position).mPath, img, defaultOptions);

            return myCell;
        }
    }

    private boolean initializeImageLoader() {

        imageLoader = null;

        try {

            // Makes a .temp_tmp folder at the external storage root, then asks StorageUtils for
            // the app's own cache directory of that name, which backs the unlimited disk cache.
            String CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp_tmp";
            new File(CACHE_DIR).mkdirs();
            File cacheDir = StorageUtils.getOwnCacheDirectory(this, ".temp_tmp");


            // Five loader threads. Images are resized to at most 480 by 320 before being written
            // to disk. The memory cache holds up to 16 * 1024 * 1024 = 16,777,216 bytes, evicting
            // the least frequently used bitmaps.
            ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this)
                    .defaultDisplayImageOptions(defaultOptions)
                    .threadPoolSize(5)
                    .diskCache(new UnlimitedDiscCache(cacheDir))
                    .diskCacheExtraOptions(480, 320, null)
                    .memoryCache(new UsingFreqLimitedMemoryCache(16 * 1024 * 1024));
            ImageLoaderConfiguration config = builder.build();
            // ImageLoader is a process-wide singleton. Once it has been configured, a later init
            // from a new instance of this activity keeps the earlier configuration.
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);


        } catch (Exception ex) {

        }


        // Exceptions above are swallowed, so true only means the singleton was obtained;
        // imageLoader stays null if the failure came before getInstance.
        if (imageLoader != null) {
            return true;
        } else {

            return false;
        }
    }

    private void unselectAllPhotos() {
        for (int i = 0; i < allPhotos.size(); i++) {
            allPhotos.get(i).isSelected = false;
        }
    }

    /**
     * Full scan of allPhotos, run on every tap and title refresh.
     */
    private int getSelectedPhotoCount() {
        int count = 0;
        for (int i = 0; i < allPhotos.size(); i++) {
            if (allPhotos.get(i).isSelected)
                count++;
        }
        return count;
    }

    /**
     * An empty selection gives RESULT_CANCELED with no extras, so callers only find
     * "PICKER_RESULTS" when at least one path was picked. The scroll position is saved before
     * finish while the grid is still live.
     */
    private void setResults() {
        Intent returnIntent = new Intent();
        if (activityResults.size() > 0) {
            returnIntent.putExtra("PICKER_RESULTS", activityResults);
            setResult(RESULT_OK, returnIntent);
        } else setResult(RESULT_CANCELED, returnIntent);

        saveOffset();
        finish();
    }

    /**
     * Example: with LIMIT 5 and two photos selected, the title is the base title followed by "
     * (2/5)"; with LIMIT 1 only the base title is shown.
     */
    private void updateActionBarAccordingly() {
        setTitle(getResources().getString(R.string.title_activity_gallery_image_picker)
                + (LIMIT > 1 ? (" (" + getSelectedPhotoCount() + "/" + LIMIT + ")") : ""));
    }

    @Override
    public void onBackPressed() {
        // Finishes without setResults, so the caller gets the default RESULT_CANCELED and the
        // scroll position is not saved.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_image_picker);


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing "LIMIT" key keeps the single pick.
            LIMIT = extras.getInt("LIMIT", LIMIT);
            PHOTO_TITLE = extras.getString("PHOTO_TITLE");
        }

        // Runs before the adapter can draw and before the scroll listener is built, since both use
        // imageLoader.
        initializeImageLoader();
        galleryGridview = (GridView) findViewById(R.id.gallery_gridview);
        galleryImgAdapter = new galleryImageAdapter(this);
        galleryGridview.setAdapter(galleryImgAdapter);
        galleryGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Flip first, then undo if the count now passes LIMIT. With LIMIT 3 and three
                // photos selected, a fourth tap sets its flag, the count reaches 4, and the flag
                // is reset to false. The removal loop then finds no matching path and changes
                // nothing.
                allPhotos.get(position).isSelected = !allPhotos.get(position).isSelected;
                if (getSelectedPhotoCount() > LIMIT) allPhotos.get(position).isSelected = false;

                if (!allPhotos.get(position).isSelected) {
                    // Removes only the first entry with this path, matching the single add made
                    // when it was selected.
                    for (int i = 0; i < activityResults.size(); i++) {
                        if (activityResults.get(i).equals(allPhotos.get(position).mPath)) {
                            activityResults.remove(i);
                            break;
                        }
                    }
                } else {
                    activityResults.add(allPhotos.get(position).mPath);
                }

                galleryImgAdapter.notifyDataSetChanged();


                // With a single pick, the first selection ends the activity with that one path.
                if (LIMIT == 1) setResults();
                else updateActionBarAccordingly();
            }
        });

        galleryGridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Opens the pressed photo alone in the zoom viewer with saving off. Returning true
            // consumes the long press, so the click listener does not also toggle the selection.
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

                Intent intent = new Intent(getApplicationContext(), ImageDisplayWithZoom.class);
                ArrayList<String> IMAGE_PATHS = new ArrayList<>(Arrays.asList(allPhotos.get(position).mPath));
                ArrayList<String> TITLES = new ArrayList<>(Arrays.asList(PHOTO_TITLE));
                intent.putExtra("IMAGE_PATHS", IMAGE_PATHS);
                intent.putExtra("TITLES", TITLES);
                intent.putExtra("START_INDEX", 0);
                intent.putExtra("CAN_SAVE", false);
                intent.putExtra("ALBUM_NAME", "");
                startActivity(intent);

                return true;
            }
        });

        // Pauses image loading while the grid scrolls or flings and resumes it when scrolling
        // stops.
        galleryGridview.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));


        // The media store query runs synchronously on the main thread during onCreate.
        allPhotos.addAll(getGalleryPhotos(getContentResolver()));
        galleryImgAdapter.notifyDataSetChanged();

        // Same preferences file and key as saveOffset; the two must stay in step.
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.calteTo.calteTo.zaUserInfo", Context.MODE_PRIVATE);
        int index = prefs.getInt("ImagePickerFirstVisiblePosition", 0);
        galleryGridview.setSelection(index);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gallery_image_picker, menu);
        return true;
    }

    private void saveOffset() {

        SharedPreferences sharedPref = getSharedPreferences("com.calteTo.calteTo.zaUserInfo", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        // Saves an adapter position, not a pixel offset, so the restore starts at that item.
        // commit writes synchronously before finish.
        int index = galleryGridview.getFirstVisiblePosition();
        editor.putInt("ImagePickerFirstVisiblePosition", index);
        editor.commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item returns the current selection and closes the picker.
        setResults();
        return true;
    }
}

package com.calteto.calteto.calteto;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ImageDisplayWithZoom extends ActionBarActivity {

    /**
     * An ImageView that pinch zooms itself between 1x and 4x around its centre.
     */
    private static class ZoomImageView extends ImageView {
        private ScaleGestureDetector scaleDetector;

        public ZoomImageView(Context context) {
            super(context);
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float scale = Math.max(1f, Math.min(getScaleX() * detector.getScaleFactor(), 4f));
                    setScaleX(scale);
                    setScaleY(scale);
                    return true;
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // While two fingers are down the pager must not take the gesture as a swipe.
            getParent().requestDisallowInterceptTouchEvent(event.getPointerCount() > 1);
            scaleDetector.onTouchEvent(event);
            return true;
        }
    }

    private ArrayList<String> imagePaths;
    private ArrayList<String> titles;
    private boolean canSave;
    private String albumName;
    private ViewPager viewPager;
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_display_with_zoom);

        Bundle extras = getIntent().getExtras();
        imagePaths = extras.getStringArrayList("IMAGE_PATHS");
        titles = extras.getStringArrayList("TITLES");
        int startIndex = extras.getInt("START_INDEX");
        canSave = extras.getBoolean("CAN_SAVE");
        albumName = extras.getString("ALBUM_NAME");

        // AdDetails and GalleryImagePicker, the screens that open it, set up the process-wide loader
        // and its display options.
        imageLoader = ImageLoader.getInstance();

        viewPager = (ViewPager) findViewById(R.id.imagedisplay_pager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imagePaths.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ZoomImageView img = new ZoomImageView(ImageDisplayWithZoom.this);
                imageLoader.displayImage(imagePaths.get(position), img);
                container.addView(img);
                return img;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTitle(titles.get(position));
            }
        });
        viewPager.setCurrentItem(startIndex);
        // Selecting the first page calls no listener, so the title is set here too.
        setTitle(titles.get(startIndex));
    }

    /**
     * Saves the shown picture as a JPEG named after the album, the picture's position and its
     * title, since several pictures share the title "Other details". The name ends in ".jpg", so
     * Launcher's clean-up of names ending in "tmp" leaves it.
     */
    private void saveShownPicture() {
        final int position = viewPager.getCurrentItem();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/calteTo/Media/calteTo Images";
                new File(dir).mkdirs();
                Bitmap bitmap = imageLoader.loadImageSync(imagePaths.get(position));
                if (bitmap == null) return false;
                try {
                    // A "/" typed in the brand or model would otherwise make a folder of the name.
                    String name = (albumName + " - " + (position + 1) + " - " + titles.get(position)).replace("/", "-") + ".jpg";
                    FileOutputStream out = new FileOutputStream(new File(dir, name));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Toast.makeText(getApplicationContext(), getResources().getString(result ? R.string.idz_saved : R.string.error), Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    /**
     * The save item exists only when the caller allows saving.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (canSave) getMenuInflater().inflate(R.menu.menu_image_display_with_zoom, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            saveShownPicture();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

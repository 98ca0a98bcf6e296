/*
 * Presents a five-page swipeable tutorial and lets the user turn it off. The activity's ViewPager
 * gets a state-saving fragment adapter that builds one TabFragment per page and passes the page
 * index as an argument. Each fragment picks its text and image from that index. exitTutorial
 * writes flags to the same shared preferences file that TermsAndConditions uses, then closes the
 * screen.
 */
package com.calteto.calteto.calteto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class Tutorial extends FragmentActivity {
    CollectionPagerAdapter mCollectionPagerAdapter;
    ViewPager mViewPager;

    /**
     * Returns true without inflating anything, so no menu items appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Public with a single View parameter, which is the signature Android needs to call it from a
     * layout's onClick attribute. Sets Tutorial to false and resets all five help counters to 0 in
     * one commit, then closes.
     */
    public void exitTutorial(View v) {
        //disable tutorial
        SharedPreferences sharedPref = getSharedPreferences("com.calteTo.calteTo.zaUserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("Tutorial", false);
        editor.putInt("help_01", 0);
        editor.putInt("help_02", 0);
        editor.putInt("help_03", 0);
        editor.putInt("help_04", 0);
        editor.putInt("help_05", 0);
        // commit writes synchronously, so the flags are stored before finish runs.
        editor.commit();

        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // The support fragment manager is needed because the adapter works with support-library
        // fragments.
        mCollectionPagerAdapter = new CollectionPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mCollectionPagerAdapter);
    }

    public class CollectionPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Must match the number of cases in TabFragment's switch; a larger value would show pages
         * holding only the layout's default content.
         */
        final int NUM_ITEMS = 5;

        public CollectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // A new fragment is created per request; FragmentStatePagerAdapter keeps only nearby
            // pages alive and saves the state of the others.
            Fragment fragment = new TabFragment();
            Bundle args = new Bundle();
            args.putInt(TabFragment.ARG_OBJECT, i);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions are zero-based, so position 2 yields the title 3/5.
            return Integer.toString(position + 1) + "/" + Integer.toString(NUM_ITEMS);
        }
    }

    /**
     * Static so that the framework can recreate it through its no-argument constructor; the page
     * index travels in the arguments bundle, which survives recreation.
     */
    public static class TabFragment extends Fragment {
        public static final String ARG_OBJECT = "object";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // This is the index set in getItem; it selects one of the five text and image pairs
            // below.
            int position = getArguments().getInt(ARG_OBJECT);
            int tabLayout = R.layout.tutorial_content_page;
            ImageView image;
            TextView label;

            View rootView = inflater.inflate(tabLayout, container, false);
            label = (TextView) rootView.findViewById(R.id.tutorialTextView);
            image = (ImageView) rootView.findViewById(R.id.tutorialImageView);

            switch (position) {
                case 0:
                    label.setText(getResources().getString(R.string.tutorial_1));
                    image.setImageResource(R.drawable.tutorial_1);
                    break;
                case 1:
                    label.setText(getResources().getString(R.string.tutorial_2));
                    image.setImageResource(R.drawable.tutorial_2);
                    break;
                case 2:
                    label.setText(getResources().getString(R.string.tutorial_3));
                    image.setImageResource(R.drawable.tutorial_3);
                    break;
                case 3:
                    label.setText(getResources().getString(R.string.tutorial_4));
                    image.setImageResource(R.drawable.tutorial_4);
                    break;
                case 4:
                    label.setText(getResources().getString(R.string.tutorial_5));
                    image.setImageResource(R.drawable.tutorial_5);
                    break;
            }
            return rootView;
        }
    }
}

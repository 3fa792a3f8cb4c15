/*
 * Builds the handset home screen: four sections (main menu, gallery, favorites, about) in a
 * ViewPager that is mirrored by compat tabs. Selecting a tab moves the pager, and swiping a page
 * selects the matching tab, so the two stay in step. Reaching the gallery or favorites page
 * invalidates that fragment's list adapter. onCreate sets the pager adapter before building the
 * tabs, because tab count, text and icons come from it. An optional TAB_POSITION extra picks the
 * starting tab, onResume makes pages rebuild, and the options menu handles search, home and a
 * conditional reset item.
 */
package com.obvetra.miniatlas.activities.handset;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.fenlenex.utils.tabs.CompatTab;
import com.fenlenex.utils.tabs.CompatTabListener;
import com.fenlenex.utils.tabs.TabCompatActivity;
import com.fenlenex.utils.tabs.TabHelper;
import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.Utils;
import com.obvetra.miniatlas.fragments.AboutFragment;
import com.obvetra.miniatlas.fragments.FavoritesFragment;
import com.obvetra.miniatlas.fragments.GalleryFragment;
import com.obvetra.miniatlas.fragments.MainMenuFragment;
import com.flurry.android.FlurryAgent;

public final class MainHandsetActivity extends TabCompatActivity {
    /**
     * Intent extra key for the tab to open first. A missing value reads as -1, and onCreate
     * ignores it.
     */
    public static final String TAB_POSITION = "TAB POSITION " + MainHandsetActivity.class.getCanonicalName();

    private AppSectionsPagerAdapter mAppSectionsPagerAdapter;

    private ViewPager mViewPager;

    /**
     * Reads mViewPager, which is assigned in onCreate before any tab is added with this listener.
     */
    private CompatTabListener mTabListener = new CompatTabListener() {

        @Override
        public void onTabUnselected(CompatTab tab, FragmentTransaction fragmentTransaction) {

        }

        @Override
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        public void onTabSelected(CompatTab tab, FragmentTransaction fragmentTransaction) {
            mViewPager.setCurrentItem(tab.getPosition());

            // setHomeButtonEnabled needs API 14. The home button is disabled on the first tab
            // because home only jumps back to position 0, where the user already is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (tab.getPosition() == 0) {
                    getActionBar().setHomeButtonEnabled(false);
                } else {
                    getActionBar().setHomeButtonEnabled(true);
                }
            }
        }

        @Override
        public void onTabReselected(CompatTab tab, FragmentTransaction fragmentTransaction) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_handset);
        mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());

        final TabHelper tabHelper = getTabHelper();

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(mAppSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the tab bar in step with swipes. Tab selection drives the pager in the
                // opposite direction.
                tabHelper.setSelectedPosition(position);
                if (position == 1) {
                    // The lookup uses the same "tab " + i name given to newTab below. The cast
                    // relies on getItem placing GalleryFragment at position 1, and
                    // FavoritesFragment at 2 in the next branch.
                    GalleryFragment fragment = (GalleryFragment) tabHelper.getFragmentTab("tab 1");
                    if (fragment != null) {
                        fragment.getBaseAdapter().notifyDataSetInvalidated();
                    }
                } else if (position == 2) {
                    FavoritesFragment fragment = (FavoritesFragment) tabHelper.getFragmentTab("tab 2");
                    if (fragment != null) {
                        fragment.getBaseAdapter().notifyDataSetInvalidated();
                    }
                }
            }
        });

        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
            // Create a tab with the title and icon defined by the adapter,
            // using mTabListener as the callback for when this tab is selected.
            CompatTab tab = tabHelper.newTab("tab " + i);
            tab.setText(mAppSectionsPagerAdapter.getPageTitle(i));
            tab.setTabListener(mTabListener);
            tab.setIcon(mAppSectionsPagerAdapter.getIconResource(i));
            tabHelper.addTab(tab);
        }

        // Only non-negative values select a tab. Without the extra, the tab helper's own initial
        // selection stands.
        int tabPosition = getIntent().getIntExtra(TAB_POSITION, -1);
        if (tabPosition >= 0) {
            tabHelper.setSelectedPosition(tabPosition);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Together with getItemPosition returning POSITION_NONE, this makes the pager drop and
        // re-create each page's view when the activity resumes, so lists show current data.
        mAppSectionsPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The reset item is added only when Utils.askResetProfessional returns true. Its selection
        // is handled in onOptionsItemSelected.
        if (Utils.askResetProfessional(this)) {
            menu.add(Menu.NONE, R.id.menu_reset_professional, Menu.NONE, R.string.menu_reset_professional);
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Positions 0 to 3 must mean the same section in getItem, getPageTitle and getIconResource,
     * since tabs and pages are matched by index.
     */
    public class AppSectionsPagerAdapter extends FragmentPagerAdapter {

        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new MainMenuFragment();
                    break;
                case 1:
                    fragment = new GalleryFragment();
                    break;
                case 2:
                    fragment = new FavoritesFragment();
                    break;
                default:
                    fragment = new AboutFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every item as changed forces the ViewPager to tear down and re-instantiate
            // its pages on each notifyDataSetChanged, instead of keeping existing views.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Fixes the number of pages and, through the loop in onCreate, the number of tabs.
            // Position 3 reaches the default branches, which give the about section.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
                case 0:
                    title = getString(R.string.miniatlas);
                    break;
                case 1:
                    title = getString(R.string.gallery);
                    break;
                case 2:
                    title = getString(R.string.favorites);
                    break;
                default:
                    title = getString(R.string.about);
                    break;
            }
            return title;
        }

        public int getIconResource(int position) {
            int icon;
            switch (position) {
                case 0:
                    icon = R.drawable.tab_books;
                    break;
                case 1:
                    icon = R.drawable.tab_gallery;
                    break;
                case 2:
                    icon = R.drawable.tab_favs;
                    break;
                default:
                    icon = R.drawable.tab_info;
                    break;
            }
            return icon;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        int id = item.getItemId();
        if (id == R.id.menu_search) {
            // On API 14 and above nothing is done here, yet the item is still reported as handled
            // because success stays true.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                onSearchRequested();
            }
        } else if (id == android.R.id.home) {
            // Jumping the pager to 0 also selects the first tab through the page change listener,
            // which then disables the home button.
            mViewPager.setCurrentItem(0);
        } else if (id == R.id.menu_reset_professional) {
            Utils.resetProfessionalStatus(this);
        } else {
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }
}

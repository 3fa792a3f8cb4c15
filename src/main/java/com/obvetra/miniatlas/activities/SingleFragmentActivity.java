/*
 * Shows one fragment, chosen by an integer code in the launching intent, and copies that intent's
 * extras into the fragment's arguments under the fragment's own keys. When the is_handset boolean
 * resource is false, this exact class instead forwards all extras to TabletSingleFragmentActivity
 * and closes itself. Callers set INITIAL_FRAGMENT_PARAMETER to one of the *_FRAGMENT codes, plus
 * the extras that case reads. The fragment is added only on first creation. Back presses reach an
 * EditFragment first if one is tagged, and a Flurry session runs from onStart to onStop.
 */
package com.obvetra.miniatlas.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.activities.tablet.TabletSingleFragmentActivity;
import com.obvetra.miniatlas.fragments.AboutFragment;
import com.obvetra.miniatlas.fragments.ArticlePagerFragment;
import com.obvetra.miniatlas.fragments.ChapterMenuFragment;
import com.obvetra.miniatlas.fragments.EditFragment;
import com.obvetra.miniatlas.fragments.ImageFragment;
import com.obvetra.miniatlas.fragments.ImagePagerFragment;
import com.obvetra.miniatlas.fragments.SearchFragment;
import com.obvetra.miniatlas.fragments.VideoFragment;
import com.flurry.android.FlurryAgent;

import java.io.Serializable;

public class SingleFragmentActivity extends FragmentActivity {
    /**
     * Codes passed under INITIAL_FRAGMENT_PARAMETER to choose the fragment in onCreate; any value
     * not listed here falls through to the default case.
     */
    public static final int INFO_FRAGMENT = 3;
    public static final int CHAPTER_MENU_FRAGMENT = 4;
    public static final int ARTICLE_PAGER_FRAGMENT = 8;
    public static final int IMAGE_FRAGMENT = 9;
    public static final int EDIT_FRAGMENT = 10;
    public static final int SEARCH_FRAGMENT = 11;
    public static final int IMAGE_PAGER_FRAGMENT = 17;
    public static final int VIDEO_FRAGMENT = 18;

    /**
     * Default used when the intent carries no INITIAL_FRAGMENT_PARAMETER extra, so it always
     * reaches the default branch of the switch.
     */
    private static final int ILEGAL_FRAGMENT = -1;
    /**
     * Prefixing every extra key with the class's canonical name keeps these keys apart from extras
     * other components put in the same intent.
     */
    private static final String BASE_PARAM = SingleFragmentActivity.class.getCanonicalName();

    public static final String INITIAL_FRAGMENT_PARAMETER = BASE_PARAM + ".INITIAL_FRAGMENT";
    public static final String CHAPTER_TITLE_PARAMETER = BASE_PARAM + ".CHAPTER_TITLE";
    public static final String BOOK_PARAMETER = BASE_PARAM + ".BOOK";
    public static final String CHAPTER_PARAMETER = BASE_PARAM + ".CHAPTER";
    public static final String ARTICLE_PARAMETER = BASE_PARAM + ".ARTICLE";
    public static final String IMAGE_PARAMETER = BASE_PARAM + ".IMAGE";
    public static final String PAGE_PARAMETER = BASE_PARAM + ".PAGE";
    public static final String IMAGE_FILE_PARAMETER = BASE_PARAM + ".IMAGE_FILE";
    public static final String EDITED_IMAGE_PARAMETER = BASE_PARAM + ".EDITED_IMAGE";
    public static final String MY_IMAGE_PARAMETER = BASE_PARAM + ".MY_IMAGE";
    public static final String SEARCH_QUERY_PARAMETER = BASE_PARAM + ".SEARCH_QUERY";
    public static final String FAVORITES_PARAMETER = BASE_PARAM + ".FAVORITE";
    public static final String VIDEO_PARAMETER = BASE_PARAM + ".VIDEO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Comparing the exact class lets subclasses run this onCreate without being redirected.
        // Without that check, a subclass running on a tablet would launch another activity again.
        if (getClass() == SingleFragmentActivity.class && !getResources().getBoolean(R.bool.is_handset)) {
            Intent intent = new Intent(this, TabletSingleFragmentActivity.class);
            // Copying every extra from the incoming intent means the tablet activity receives the
            // same fragment code and parameters.
            intent.putExtras(getIntent());
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.single_fragment_activity);
            // On recreation the fragment manager restores the fragment it already holds, so adding
            // another here would stack a duplicate in R.id.frame.
            if (savedInstanceState == null) {
                int fragmentID = getIntent().getIntExtra(INITIAL_FRAGMENT_PARAMETER, ILEGAL_FRAGMENT);
                // A tag is set only for fragments that are looked up later: onBackPressed finds
                // EditFragment by its tag.
                String tag = null;
                Fragment fragment;
                Bundle arguments = new Bundle();
                switch (fragmentID) {
                    case INFO_FRAGMENT:
                        fragment = new AboutFragment();
                        break;
                    // A missing BOOK_PARAMETER becomes book 0 here. The default case instead
                    // passes an empty bundle with no book at all.
                    case CHAPTER_MENU_FRAGMENT: {
                        fragment = new ChapterMenuFragment();
                        int book = getIntent().getIntExtra(BOOK_PARAMETER, 0);
                        arguments.putInt(ChapterMenuFragment.BOOK_PARAMETER, book);
                    }
                    break;
                    case ARTICLE_PAGER_FRAGMENT: {
                        fragment = new ArticlePagerFragment();
                        tag = ArticlePagerFragment.TAG;
                        int chapter = getIntent().getIntExtra(CHAPTER_PARAMETER, 0);
                        int article = getIntent().getIntExtra(ARTICLE_PARAMETER, 0);
                        boolean favorite = getIntent().getBooleanExtra(FAVORITES_PARAMETER, false);
                        // getStringExtra yields null when the query is absent, and putString
                        // stores that null unchanged.
                        String searchQuery = getIntent().getStringExtra(SEARCH_QUERY_PARAMETER);
                        arguments.putInt(ArticlePagerFragment.CHAPTER_PARAMETER, chapter);
                        arguments.putInt(ArticlePagerFragment.ARTICLE_PARAMETER, article);
                        arguments.putBoolean(ArticlePagerFragment.FAVORITES_PARAMETER, favorite);
                        arguments.putString(ArticlePagerFragment.SEARCH_QUERY_PARAMETER, searchQuery);
                    }
                    break;
                    case IMAGE_PAGER_FRAGMENT: {
                        fragment = new ImagePagerFragment();
                        // Whether IMAGE_PARAMETER is present decides which image key the pager
                        // gets. With neither extra present, it gets MY_IMAGE_PARAMETER 0.
                        if (getIntent().hasExtra(IMAGE_PARAMETER)) {
                            int image = getIntent().getIntExtra(IMAGE_PARAMETER, 0);
                            arguments.putInt(ImagePagerFragment.IMAGE_PARAMETER, image);
                        } else {
                            int image = getIntent().getIntExtra(MY_IMAGE_PARAMETER, 0);
                            arguments.putInt(ImagePagerFragment.MY_IMAGE_PARAMETER, image);
                        }
                        tag = ImagePagerFragment.TAG;
                    }
                    break;
                    case IMAGE_FRAGMENT: {
                        fragment = new ImageFragment();
                        // PAGE_PARAMETER is always copied, defaulting to 0. The image source is
                        // picked in priority order: IMAGE_PARAMETER, then IMAGE_FILE_PARAMETER,
                        // then MY_IMAGE_PARAMETER.
                        int page = getIntent().getIntExtra(PAGE_PARAMETER, 0);
                        arguments.putInt(ImageFragment.PAGE_PARAMETER, page);
                        if (getIntent().hasExtra(IMAGE_PARAMETER)) {
                            int image = getIntent().getIntExtra(IMAGE_PARAMETER, 0);
                            arguments.putInt(ImageFragment.IMAGE_PARAMETER, image);
                        } else if (getIntent().hasExtra(IMAGE_FILE_PARAMETER)) {
                            Serializable path = getIntent().getSerializableExtra(IMAGE_FILE_PARAMETER);
                            arguments.putSerializable(ImageFragment.IMAGE_FILE_PARAMETER, path);
                        } else {
                            int image = getIntent().getIntExtra(MY_IMAGE_PARAMETER, 0);
                            arguments.putInt(ImageFragment.MY_IMAGE_PARAMETER, image);
                        }
                    }
                    break;
                    case EDIT_FRAGMENT: {
                        fragment = new EditFragment();
                        tag = EditFragment.TAG;
                        // Having a page selects the page to edit. Otherwise EDITED_IMAGE_PARAMETER
                        // is used, defaulting to 0 when it is also missing.
                        if (getIntent().hasExtra(PAGE_PARAMETER)) {
                            int page = getIntent().getIntExtra(PAGE_PARAMETER, 0);
                            arguments.putInt(EditFragment.PAGE_PARAMETER, page);
                        } else {
                            int image = getIntent().getIntExtra(EDITED_IMAGE_PARAMETER, 0);
                            arguments.putInt(EditFragment.EDITED_IMAGE_PARAMETER, image);
                        }
                    }
                    break;
                    case SEARCH_FRAGMENT:
                        fragment = new SearchFragment();
                        String searchQuery = getIntent().getStringExtra(SEARCH_QUERY_PARAMETER);
                        arguments.putString(SearchFragment.SEARCH_QUERY_PARAMETER, searchQuery);
                        break;
                    case VIDEO_FRAGMENT: {
                        fragment = new VideoFragment();
                        tag = VideoFragment.TAG;
                        // The video extra is read as a Uri parcelable. It is null when absent and
                        // is passed on as is.
                        Uri video = getIntent().getParcelableExtra(VIDEO_PARAMETER);
                        arguments.putParcelable(VideoFragment.VIDEO_PARAMETER, video);
                    }
                    break;
                    default:
                        // For example, an intent without INITIAL_FRAGMENT_PARAMETER gives -1,
                        // which lands here and shows a ChapterMenuFragment with no arguments.
                        fragment = new ChapterMenuFragment();
                        break;
                }
                fragment.setArguments(arguments);
                // The tag is null for the cases that set none.
                getSupportFragmentManager().beginTransaction().add(R.id.frame, fragment, tag).commit();
            }
            // Runs on both fresh and restored creation, because the action bar setting is not kept
            // by the fragment manager.
            setHomeEnabled();
        }
    }

    /**
     * Shows the home button as "up" in the ActionBar on API 11 and above.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setHomeEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        EditFragment editFragment = (EditFragment) getSupportFragmentManager().findFragmentByTag(EditFragment.TAG);
        // The EditFragment returns true when it consumed the back press itself. With no
        // EditFragment tagged, or when it declines, the default behaviour runs.
        if (editFragment == null || !editFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the analytics session with the key from resources. It is paired with onEndSession
        // in onStop.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }


}

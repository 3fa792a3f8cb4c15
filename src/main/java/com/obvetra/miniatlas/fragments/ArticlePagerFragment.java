/*
 * Shows a swipeable series of articles taken from one chapter, from the favorites list or from
 * search results, with one page per article, a footer giving its place in the series, previous and
 * next arrows, text size and article mode buttons, and an options menu for favorites, sharing and
 * editing. onCreate fills the shared state (mArticles, mArticleIndex, mArticleCount,
 * mCurrentArticle), and onCreateView then builds the pager from it, so the two must run in that
 * order. Swiping, the arrow buttons and rebuildPager each update the index, the footer, the
 * current article and the action bar title. ArticlePagerAdapter creates an ArticleFragment or an
 * ImageFragment for each position and keeps weak references to them, which isFragmentValid checks.
 */
package com.obvetra.miniatlas.fragments;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.Utils;
import com.obvetra.miniatlas.ViewPagerHack;
import com.obvetra.miniatlas.activities.SingleFragmentActivity;
import com.obvetra.miniatlas.modeldata.ModelData;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that handles display of a series of articles
 */
public class ArticlePagerFragment extends Fragment implements ViewPagerHack {

    /**
     * Base param name
     */
    private final static String BASE_PARAM =
            ArticlePagerFragment.class.getCanonicalName();
    /**
     * Name of the parameter within the arguments bundle that contains
     * the article chapter to display
     */
    public final static String CHAPTER_PARAMETER = BASE_PARAM + ".CHAPTER";

    /**
     * Name of the parameter within the arguments bundle that contains
     * the article's position to display
     */
    public final static String ARTICLE_PARAMETER = BASE_PARAM + ".ARTICLE";

    /**
     * Name of the parameter within the arguments that indicates whether
     * articles should be fetched from the favorites list or not
     */
    public final static String FAVORITES_PARAMETER = BASE_PARAM + ".FAVORITE";

    /**
     * Name of the parameter containing the search query to use to get articles
     */
    public final static String SEARCH_QUERY_PARAMETER =
            BASE_PARAM + ".SEARCH_QUERY";

    /**
     * Bundle parameter name for saved article index
     */
    public final static String ARTICLE_INDEX_SAVE_STATE =
            BASE_PARAM + ".ARTICLE_INDEX";

    /**
     * Tag for this fragment
     */
    public static final String TAG = BASE_PARAM + ".TAG";

    /**
     * The number of articles shown
     */
    private int mArticleCount;

    /**
     * The article index relative to the list (zero-based)
     */
    private int mArticleIndex;

    /**
     * THe model data instance
     */
    private ModelData mModelData;

    /**
     * Our pager adapter
     */
    private ArticlePagerAdapter mArticlePagerAdapter;

    /**
     * Our set of articles
     */
    private List<ModelData.Article> mArticles;

    /**
     * Indicates whether this pager is for the favorites list
     */
    private boolean mFavorites;

    /**
     * Whether we are issuing a search query or not
     */
    private boolean mSearch;

    /**
     * The current article
     */
    private ModelData.Article mCurrentArticle;

    /**
     * Set in onPrepareOptionsMenu on Ice Cream Sandwich and later when the current page is an
     * image. While it is null, updateShareActionIntent does nothing.
     */
    private ShareActionProvider mShareActionProvider;

    /**
     * The page change listener.
     * We use this listener to detect when the page is changed so that we
     * can update the header about the number of article.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener =
            new ViewPager.SimpleOnPageChangeListener() {
        // Position is zero-based, so the footer gets position + 1. For example, position 0 in a
        // list of 12 gives the arguments 1 and 12.
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onPageSelected(int position) {
            mArticleIndex = position;

            TextView pagerText = (TextView)getView()
                    .findViewById(R.id.simple_pager_text);
            String text = getResources().
                    getString(R.string.pager_footer,
                            position + 1,
                            mArticleCount);
            pagerText.setText(text);

            //set the current article
            mCurrentArticle = mArticles.get(position);

            // We need to rebuild the menu
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // mCurrentArticle is updated above before this call, because the menu rebuilt by
                // invalidateOptionsMenu reads it to decide the favorite star and the share and
                // edit items.
                getActivity().invalidateOptionsMenu();
                //set the current list item on the other fragments
                setSplitViewListClue(position);
            }

            // Reads mCurrentArticle, so it must come after the assignment above.
            setArticleNameOnActionBar();
        }
    };

    /**
     * OnClickListener for the previous and next arrows handling.
     */
    private View.OnClickListener mOnArrowClick = new View.OnClickListener()
    {
        // Moves one step and clamps the index to 0..mArticleCount-1. Pressing previous at index 0
        // stays at 0, and pressing next at index 11 of 12 stays at 11. The footer, current
        // article, menu and title are then refreshed here directly, in the same way as
        // onPageSelected.
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onClick(View v) {
            // Any other view id leaves mArticleIndex unchanged, and the refresh below then repeats
            // the current page.
            switch(v.getId()) {
                case R.id.previous:
                    mArticleIndex--;
                    if (mArticleIndex < 0) {
                        mArticleIndex = 0;
                    }
                    break;
                case R.id.next:
                    mArticleIndex++;
                    if (mArticleIndex >= mArticleCount) {
                        mArticleIndex = mArticleCount - 1;
                    }
                    break;
            }

            ViewPager pager = (ViewPager)getView()
                    .findViewById(R.id.simple_pager_pager);
            pager.setCurrentItem(mArticleIndex);
            TextView pagerText = (TextView)getView()
                    .findViewById(R.id.simple_pager_text);
            String text = getResources().
                    getString(R.string.pager_footer,
                            mArticleIndex + 1, mArticleCount);
            pagerText.setText(text);

            //set the current article
            mCurrentArticle = mArticles.get(mArticleIndex);

            // We need to rebuild the menu
            if (android.os.Build.VERSION.SDK_INT >=
                    android.os.Build.VERSION_CODES.HONEYCOMB) {
                getActivity().invalidateOptionsMenu();
                //set the current list item on the other fragments
                setSplitViewListClue(mArticleIndex);
            }

            setArticleNameOnActionBar();
        }
    };

    /**
     * OnClickListener for the text size change handler
     */
    private View.OnClickListener mOnTextSizeClick =
            new View.OnClickListener() {
        // Steps the stored size one level up or down through the TextSize methods, sets the
        // enabled state and tint of the two buttons for the new size, stores the size in ModelData
        // and recreates the pages.
        @Override
        public void onClick(View view) {

            ModelData.TextSize textSize = mModelData.getTextSize();

            switch (view.getId()) {
                case R.id.font_text_greater:
                    textSize = textSize.getGreaterTextSize();
                    break;
                case R.id.font_text_smaller:
                    textSize = textSize.getSmallerTextSize();
                    break;
            }

            //enable disable buttons
            ImageButton smaller = (ImageButton)
                    getView().findViewById(R.id.font_text_smaller);
            ImageButton greater = (ImageButton)
                    getView().findViewById(R.id.font_text_greater);

            // SMALL disables the smaller button and LARGE disables the greater button, and each
            // disabled button is tinted with the disabled color. This table is repeated in
            // onCreateView, so both copies must change together.
            switch (textSize) {
                case SMALL:
                    smaller.setEnabled(false);
                    smaller.setColorFilter(getResources()
                            .getColor(R.color.disabled));
                    greater.setEnabled(true);
                    greater.setColorFilter(getResources()
                            .getColor(R.color.white));
                    break;
                case MEDIUM:
                    smaller.setEnabled(true);
                    smaller.setColorFilter(getResources()
                            .getColor(R.color.white));
                    greater.setEnabled(true);
                    greater.setColorFilter(getResources()
                            .getColor(R.color.white));
                    break;
                case LARGE:
                    smaller.setEnabled(true);
                    smaller.setColorFilter(getResources()
                            .getColor(R.color.white));
                    greater.setEnabled(false);
                    greater.setColorFilter(getResources()
                            .getColor(R.color.disabled));
                    break;
            }

            // Stored in the shared ModelData before rebuildPager resets the adapter, so the pages
            // created afterwards are made under the new setting.
            mModelData.setTextSize(textSize);
            rebuildPager();
        }
    };

    /**
     * Only one of the two mode buttons is visible at a time. The clicked button hides itself and
     * shows the other one. Full article mode also shows the text size buttons, and image-only mode
     * hides them. rebuildPager then recreates the pages, because getItem chooses the fragment type
     * from getShowFullArticle.
     */
    private View.OnClickListener mOnArticleModeClickListener = new View
            .OnClickListener() {
        @Override
        public void onClick(View view) {
            view.setVisibility(View.GONE);
            int viewID = view.getId();
            if (viewID == R.id.full_article_mode) {
                mModelData.setShowFullArticle(true);
                getView().findViewById(R.id.font_text_smaller)
                        .setVisibility(View.VISIBLE);
                getView().findViewById(R.id.font_text_greater)
                        .setVisibility(View.VISIBLE);
                getView().findViewById(R.id.image_only_article_mode)
                        .setVisibility(View.VISIBLE);

                rebuildPager();
            }
            else if (viewID == R.id.image_only_article_mode) {
                mModelData.setShowFullArticle(false);
                getView().findViewById(R.id.font_text_smaller).
                        setVisibility(View.GONE);
                getView().findViewById(R.id.font_text_greater).
                        setVisibility(View.GONE);
                getView().findViewById(R.id.full_article_mode)
                        .setVisibility(View.VISIBLE);

                rebuildPager();
            }
        }
    };

    private View.OnLongClickListener mOnLongClickListener = new View
            .OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The long press shows the view's content description as a toast.
            Toast.makeText(getActivity(), v.getContentDescription(),
                    Toast.LENGTH_SHORT).show();
            // Returning true marks the long press as consumed.
            return true;
        }
    };

    /**
     * The source list is chosen from the arguments: the favorites flag first, then a search query,
     * otherwise the chapter. For favorites and search results, the chapter and in-chapter position
     * are turned into a list index by counting the entries before the first article in that
     * chapter at that position. For example, with favorites [chapter 2 pos 5, chapter 1 pos 3],
     * chapter 1 article 3 gives index 1.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mModelData = ModelData.getInstance();

        int chapter = getArguments().getInt(CHAPTER_PARAMETER, 0);
        int articleIndexInChapter = getArguments().getInt(ARTICLE_PARAMETER, 0);
        mFavorites = getArguments().getBoolean(FAVORITES_PARAMETER, false);
        String searchQuery =
                getArguments().getString(SEARCH_QUERY_PARAMETER);
        // Any non-null query selects search mode, and only a missing parameter means no search.
        mSearch = searchQuery != null;

        // Favorites are checked first, so a favorites flag wins over a search query given in the
        // same arguments.
        if (mFavorites) {
            mArticles = mModelData.getFavorites();

            //find the position that corresponds to the article
            mArticleIndex = 0;
            for (ModelData.Article article : mArticles) {
                if (article.chapter == chapter) {
                    int pos = mModelData.getArticlePositionInChapter(article);
                    if (pos == articleIndexInChapter) {
                        break;
                    }
                }
                mArticleIndex++;
            }

        }
        else if (mSearch)
        {

            mArticles = mModelData.findArticles(searchQuery);

            //find the position that corresponds to the article
            mArticleIndex = 0;
            for (ModelData.Article article : mArticles) {
                if (article.chapter == chapter) {
                    int pos = mModelData.getArticlePositionInChapter(article);
                    if (pos == articleIndexInChapter) {
                        break;
                    }
                }
                mArticleIndex++;
            }
        }
        else {
            // In chapter mode the argument is already an index into the chapter list and is used
            // as is.
            mArticles = mModelData.getArticlesForChapter(chapter);
            mArticleIndex = articleIndexInChapter;
        }

        //restore index number if there's one
        if (savedInstanceState != null) {
            // A saved index replaces the one computed from the arguments. The computed one is the
            // default when the key is missing.
            mArticleIndex = savedInstanceState
                    .getInt(ARTICLE_INDEX_SAVE_STATE, mArticleIndex);
        }

        mArticleCount = mArticles.size();

        // get needs a non-empty list and an index below mArticleCount, and throws
        // IndexOutOfBoundsException otherwise.
        mCurrentArticle = mArticles.get(mArticleIndex);

        //tell the action bar we have a menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Read back in onCreate, which keeps the shown article across recreation because the
        // pager's own state saving is turned off.
        savedState.putInt(ARTICLE_INDEX_SAVE_STATE, mArticleIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // A fresh adapter for each view, backed by the child fragment manager. onDestroyView drops
        // it.
        mArticlePagerAdapter = new ArticlePagerAdapter();

        View rootView = inflater.inflate(R.layout.simple_pager, null);
        ViewPager viewPager = (ViewPager)rootView.findViewById(R.id
                .simple_pager_pager);
        // The pager keeps no state of its own: pages restored from it would be the old instances,
        // which remove themselves as invalid, so it would show nothing. mArticleIndex is saved.
        viewPager.setSaveEnabled(false);
        viewPager.setAdapter(mArticlePagerAdapter);
        viewPager.setCurrentItem(mArticleIndex);
        // The listener is attached after setCurrentItem, so selecting the initial page does not go
        // through onPageSelected. The footer and list highlight are therefore set by hand below.
        viewPager.setOnPageChangeListener(mOnPageChangeListener);

        TextView text = (TextView)rootView.findViewById(R.id.simple_pager_text);
        String footer = getResources().
                getString(R.string.pager_footer,
                        mArticleIndex + 1, mArticleCount);
        text.setText(footer);

        // Highlights the matching row in a side list on tablets right away, before any page
        // change.
        setSplitViewListClue(mArticleIndex);

        //handle button clicks
        rootView.findViewById(R.id.previous).setOnClickListener(mOnArrowClick);
        rootView.findViewById(R.id.previous).setOnLongClickListener(
                mOnLongClickListener);
        rootView.findViewById(R.id.next).setOnClickListener(mOnArrowClick);
        rootView.findViewById(R.id.next).setOnLongClickListener(
                mOnLongClickListener);

        ImageButton smaller = (ImageButton)rootView.
                findViewById(R.id.font_text_smaller);
        ImageButton greater = (ImageButton)rootView.
                findViewById(R.id.font_text_greater);

        smaller.setOnClickListener(mOnTextSizeClick);
        greater.setOnClickListener(mOnTextSizeClick);
        smaller.setOnLongClickListener(mOnLongClickListener);
        greater.setOnLongClickListener(mOnLongClickListener);

        // Same enabled and tint table as in mOnTextSizeClick, applied to the stored text size.
        switch (mModelData.getTextSize()) {
            case SMALL:
                smaller.setEnabled(false);
                smaller.setColorFilter(getResources().getColor(R.color.disabled));
                greater.setEnabled(true);
                greater.setColorFilter(getResources().getColor(R.color.white));
                break;
            case MEDIUM:
                smaller.setEnabled(true);
                smaller.setColorFilter(getResources().getColor(R.color.white));
                greater.setEnabled(true);
                greater.setColorFilter(getResources().getColor(R.color.white));
                break;
            case LARGE:
                smaller.setEnabled(true);
                smaller.setColorFilter(getResources().getColor(R.color.white));
                greater.setEnabled(false);
                greater.setColorFilter(getResources().getColor(R.color.disabled));
                break;
        }

        View imageOnly = rootView.findViewById(R.id.image_only_article_mode);
        View fullArticle = rootView.findViewById(R.id.full_article_mode);
        imageOnly.setOnClickListener(mOnArticleModeClickListener);
        fullArticle.setOnClickListener(mOnArticleModeClickListener);

        imageOnly.setOnLongClickListener(mOnLongClickListener);
        fullArticle.setOnLongClickListener(mOnLongClickListener);

        // Only VISIBLE is set here: in full article mode the image-only button and the size
        // buttons, otherwise the full article button. The other controls keep the visibility the
        // layout gives them.
        if (mModelData.getShowFullArticle()) {
            imageOnly.setVisibility(View.VISIBLE);
            smaller.setVisibility(View.VISIBLE);
            greater.setVisibility(View.VISIBLE);
        }
        else {
            fullArticle.setVisibility(View.VISIBLE);
        }


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter goes with the view, and the next onCreateView makes a new one.
        mArticlePagerAdapter = null;
    }

    /**
     * The favorite, share and edit items are removed and added again on every call, so repeated
     * calls after invalidateOptionsMenu never duplicate them. The favorite item's id (favorite or
     * favorited) tells onOptionsItemSelected whether to add or remove. Share and edit appear only
     * when the current page is an image.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onPrepareOptionsMenu(Menu menu) {
        menu.removeItem(R.id.favorite);
        menu.removeItem(R.id.favorited);

        MenuItem favorite;
        if (mModelData.getFavorites().contains(mCurrentArticle)) {
            favorite = menu.add(Menu.NONE, R.id.favorited, 4,
                    R.string.unmark_favorite);
            favorite.setIcon(R.drawable.star_filled);
        }
        else {
            favorite = menu.add(Menu.NONE, R.id.favorite, 4,
                    R.string.mark_favorite);
            favorite.setIcon(R.drawable.star);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            putInActionBar(favorite);
        }

        menu.removeItem(R.id.menu_share);
        if (Utils.pageIsImage(getActivity(), mCurrentArticle.page)) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.image_pager_share, menu);

            if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Taken from the item just inflated from image_pager_share. Its listener only logs
                // a share event through FlurryAgent.
                mShareActionProvider = (ShareActionProvider)
                    menu.findItem(R.id.menu_share).getActionProvider();
                mShareActionProvider.setOnShareTargetSelectedListener(
                        new ShareActionProvider.OnShareTargetSelectedListener() {
                    @Override
                    public boolean onShareTargetSelected(
                            ShareActionProvider source, Intent intent) {
                        FlurryAgent.logEvent(getString(R.string.flurry_share));
                        return false;
                    }
                });
            }
            // Refreshes the intent for the current article each time the menu is prepared, so
            // sharing follows page changes.
            updateShareActionIntent();
        }

        menu.removeItem(R.id.edit);
        if (Utils.pageIsImage(getActivity(), mCurrentArticle.page)) {
            MenuItem editItem = menu.add(Menu.NONE, R.id.edit, 3,
                    R.string.edit_image);
            editItem.setIcon(R.drawable.action_edit);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                putInActionBar(editItem);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns null when Utils.getImageFile finds no file for the page. Otherwise it returns an
     * ACTION_SEND intent of type image/jpg with the article title as subject, the email body text
     * built with the app name, and the file URI as the stream. Callers treat null as nothing to
     * share.
     */
    private Intent createShareIntent() {
        Intent shareIntent = null;

        File imageFile = Utils
                .getImageFile(getActivity(), mCurrentArticle.page);
        if (imageFile != null) {
            String emailBody = getString(R.string.email_body,
                    getString(R.string.app_name));
            try {

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpg");
                intent.putExtra(Intent.EXTRA_SUBJECT, mCurrentArticle.title);
                intent.putExtra(Intent.EXTRA_TEXT,
                        emailBody);
                intent.putExtra(Intent.EXTRA_STREAM,
                        Uri.fromFile(imageFile));
                shareIntent = intent;
            } catch (Exception e) {e.printStackTrace();}
        }
        return shareIntent;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void updateShareActionIntent() {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(createShareIntent());
        }
    }

    /**
     * Inflated once here. The per-article items are added in onPrepareOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.article_pager, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        setArticleNameOnActionBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        Utils.hideSearch(this);
    }

    /**
     * Sets the article name as the title on the action bar (Honeycomb and up)
     * or as the window title for previous systems
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setArticleNameOnActionBar() {
        // On handsets only the article title is shown. On other layouts it is prefixed by the book
        // and chapter names, so book A, chapter B and article C give "A > B > C". Before Honeycomb
        // the window title is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (getResources().getBoolean(R.bool.is_handset)) {
                getActivity().getActionBar().setTitle(mCurrentArticle.title);
            }
            else {
                ModelData.Chapter chapter = mModelData.getChapter
                        (mCurrentArticle);
                String bookName = mModelData.getBook(chapter).name;

                getActivity().getActionBar().setTitle(bookName +
                        " > " + chapter.name +
                        " > " + mCurrentArticle.title);
            }
        }
        else {
            getActivity().getWindow().setTitle(mCurrentArticle.title);
        }

    }

    public int getCurrentChapter() { return mCurrentArticle.chapter; }

    /**
     * This is an index into mArticles. For favorites or search lists it differs from the article's
     * position in its chapter.
     */
    public int getCurrentArticleIndex() { return mArticleIndex; }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void putInActionBar(MenuItem item) {
        // SHOW_AS_ACTION_IF_ROOM lets the item sit on the action bar when it fits and fall back to
        // the overflow otherwise.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * Returns true when the item was handled here. It returns false for home on non-handset
     * layouts and for share on Ice Cream Sandwich and later, where the ShareActionProvider does
     * the work. Adding or removing a favorite rebuilds the menu so the star flips, and refreshes
     * an attached FavoritesFragment's list.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean ret = true;
        int itemID = menuItem.getItemId();

        if (android.R.id.home == itemID) {
            ret = onHome();
        }
        else if (R.id.favorite == itemID) {
            mModelData.addFavorite(mCurrentArticle);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getActivity().invalidateOptionsMenu();
            }

            //tell the favorite fragment to update the UI
            FavoritesFragment favoritesFragment = (FavoritesFragment)
                    getFragmentManager()
                            .findFragmentByTag(FavoritesFragment.TAG);
            if (favoritesFragment != null) {
                favoritesFragment.getBaseAdapter().notifyDataSetChanged();
            }

        }
        else if (R.id.favorited == itemID) {
            mModelData.removeFavorite(mCurrentArticle);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getActivity().invalidateOptionsMenu();
            }

            //tell the favorite fragment to update the UI
            FavoritesFragment favoritesFragment = (FavoritesFragment)
                    getFragmentManager()
                            .findFragmentByTag(FavoritesFragment.TAG);
            if (favoritesFragment != null) {
                favoritesFragment.getBaseAdapter().notifyDataSetChanged();
            }
        }
        else if (R.id.edit == itemID) {
            // Handsets replace the frame container with an EditFragment for this page and add it
            // to the back stack. Other layouts open SingleFragmentActivity with the edit fragment
            // and the page number.
            if (getResources().getBoolean(R.bool.is_handset)) {
                Fragment editFragment = new EditFragment();
                Bundle args = new Bundle();
                args.putInt(EditFragment.PAGE_PARAMETER,
                        mCurrentArticle.page);
                editFragment.setArguments(args);

                getFragmentManager().beginTransaction().
                        replace(R.id.frame, editFragment, EditFragment.TAG)
                        .addToBackStack(null).commit();
                }
            else {
                Intent intent = new Intent(getActivity(),
                        SingleFragmentActivity.class);
                intent.putExtra(
                        SingleFragmentActivity.INITIAL_FRAGMENT_PARAMETER,
                        SingleFragmentActivity.EDIT_FRAGMENT);
                intent.putExtra(SingleFragmentActivity.PAGE_PARAMETER,
                        mCurrentArticle.page);
                startActivity(intent);
            }
        }
        else if (R.id.menu_share == itemID) {
            if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                //handled by provider
                ret = false;
            }
            else {
                // This older path builds the same intent by hand, and does nothing when there is
                // no image file.
                Intent intent = createShareIntent();
                if (intent != null) {
                    startActivity(intent);
                    FlurryAgent.logEvent(getString(R.string.flurry_share));
                }
            }
        }
        else {
            ret = super.onOptionsItemSelected(menuItem);
        }

        return ret;
    }

    /**
     * On handsets, Up pops the back stack, or finishes the activity when the stack is empty.
     * Elsewhere it returns false so the event is not consumed here.
     */
    private boolean onHome() {
        boolean ret = true;

        if (getResources().getBoolean(R.bool.is_handset)) {
            FragmentManager fm = getFragmentManager();
            if (fm.getBackStackEntryCount() == 0) {
                getActivity().finish();
            } else {
                fm.popBackStack();
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Switches the pager to the articles of the given chapter, whatever list it showed before,
     * with article as the index in that chapter. The index must be below the chapter's size or get
     * throws. Setting the adapter again recreates the pages, then the footer and title are
     * updated.
     */
    public void rebuildPager(int chapter, int article) {
        mArticleIndex = article;
        // Fetched again here rather than relying on the field set in onCreate.
        mModelData = ModelData.getInstance();
        mArticles = mModelData.getArticlesForChapter(chapter);
        mArticleCount = mArticles.size();
        mCurrentArticle = mArticles.get(mArticleIndex);
        ViewPager pager = (ViewPager)getView()
                .findViewById(R.id.simple_pager_pager);
        pager.setAdapter(mArticlePagerAdapter);
        pager.setCurrentItem(mArticleIndex);
        TextView pagerText = (TextView)getView()
                .findViewById(R.id.simple_pager_text);
        String text = getResources().
                getString(R.string.pager_footer,
                        mArticleIndex + 1, mArticleCount);
        pagerText.setText(text);

        setArticleNameOnActionBar();
    }

    /**
     * The reset is posted to the pager's message queue, so it runs after the current click handler
     * returns. Setting the same adapter again makes the ViewPager destroy its pages and request
     * new ones from getItem, which then read the current mode and text size.
     */
    private void rebuildPager() {

        final ViewPager viewPager = (ViewPager)getView()
                .findViewById(R.id.simple_pager_pager);
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setAdapter(mArticlePagerAdapter);
                viewPager.setCurrentItem(mArticleIndex);
                TextView pagerText = (TextView)getView()
                        .findViewById(R.id.simple_pager_text);
                String text = getResources().
                        getString(R.string.pager_footer,
                                mArticleIndex + 1, mArticleCount);
                pagerText.setText(text);
            }
        });

    }

    /**
     * Tells the other fragment (except this one) to select the appropriate
     * item for the given index
     * @param position The position
     */
    private void setSplitViewListClue(int position) {

        if (!getResources().getBoolean(R.bool.is_handset)) {
            //tell the article menu fragment that we have changed selection
            ArticleMenuFragment menuFragment = (ArticleMenuFragment)
                    getFragmentManager()
                            .findFragmentByTag(ArticleMenuFragment.TAG);

            View view = null;

            if (menuFragment != null) {
                //make sure we have the right chapter
                if (menuFragment.getChapter() == mCurrentArticle.chapter) {
                    view = menuFragment.getView();
                }
            }
            else {
                FavoritesFragment favoritesFragment = (FavoritesFragment)
                        getFragmentManager()
                                .findFragmentByTag(FavoritesFragment.TAG);
                if (favoritesFragment != null) {
                    view = favoritesFragment.getView();
                }

            }

            if (view != null) {
                ListView listView = (ListView) view.findViewById(R.id.list_view);
                // Checking the row needs a choice mode on the ListView to show as selected.
                listView.setItemChecked(position, true);
            }
        }
    }

    /**
     * Returns true only when the fragment is one of the pages created by the current adapter and
     * is still reachable. The comparison is by identity. Pages from an earlier view's adapter are
     * not in the list, so they give false.
     */
    @Override
    public boolean isFragmentValid(Fragment fragment) {

        boolean ret = false;

        for (WeakReference<Fragment> reffed : mArticlePagerAdapter.mCreatedFragments) {
            if (reffed.get() == fragment) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Implements the pager adapter for the articles
     */
    private class ArticlePagerAdapter
            extends FragmentStatePagerAdapter {

        /**
         * Weak references let the pager's discarded pages be garbage collected. Entries are only
         * ever appended, by addFragmentToList.
         */
        private ArrayList<WeakReference<Fragment>> mCreatedFragments = new ArrayList<WeakReference<Fragment>>();
        private ArticlePagerAdapter() {
            super(getChildFragmentManager());
        }

        @Override
        public int getCount() {
            // Read live, so it follows any change that rebuildPager(int, int) makes to
            // mArticleCount.
            return mArticleCount;
        }

        /**
         * Full article mode always gives an ArticleFragment. Image-only mode gives an
         * ImageFragment when the page is an image and falls back to an ArticleFragment otherwise.
         * Each new page is recorded for isFragmentValid.
         */
        @Override
        public Fragment getItem(int position) {

            boolean showFullArticle = false;
            Fragment fragment;
            ModelData.Article article = mArticles.get(position);
            // Only passed on when no image file was found.
            int imageID = 0; //default
            File imageFile = null;

            if (mModelData.getShowFullArticle()) {
                showFullArticle = true;
            }
            else {
                int page = article.page;
                if (Utils.pageIsImage(getActivity(), page)) {
                    imageID = Utils.getImageResource(getActivity(), page);
                    imageFile = Utils.getImageFile(getActivity(), page);
                }
                else {
                    showFullArticle = true;
                }
            }

            if (showFullArticle) {
                //return a single article
                fragment = new ArticleFragment();
                Bundle args = new Bundle();
                args.putInt(ArticleFragment.CHAPTER_PARAMETER,
                        article.chapter);
                // ArticleFragment receives the chapter and the in-chapter position rather than the
                // list index, so pages built from favorites or search lists still find their
                // article.
                int articlePosition = mModelData.getArticlePositionInChapter
                        (article);
                args.putInt(ArticleFragment.ARTICLE_PARAMETER, articlePosition);
                fragment.setArguments(args);

                addFragmentToList(fragment);
            }
            else {
                //return an image fragment
                fragment = new ImageFragment();
                Bundle args = new Bundle();
                args.putInt(ImageFragment.PAGE_PARAMETER, article.page);


                // An image file takes precedence over the resource id, and only one of the two
                // arguments is set.
                if (imageFile == null) {
                    args.putInt(ImageFragment.IMAGE_PARAMETER, imageID);
                }
                else {
                    args.putSerializable(ImageFragment.IMAGE_FILE_PARAMETER,
                            imageFile);
                }
                fragment.setArguments(args);

                addFragmentToList(fragment);
            }

            return fragment;
        }

        private void addFragmentToList(Fragment fragment) {
            WeakReference<Fragment> ref = new WeakReference<Fragment>(fragment);
            mCreatedFragments.add(ref);
        }
    }
}

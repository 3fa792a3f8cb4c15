/*
 * Shows the articles of one chapter as a list and sends a tapped row to an article pager. On
 * handsets the pager replaces the whole frame; on tablets it goes into the content pane, and an
 * existing pager there is rebuilt instead. onCreate reads the chapter number and loads mArticles
 * before the view and adapter read them. On tablets the row for the pager's current article starts
 * out checked. Home either pops back to the chapter menu or builds one for the chapter's book, and
 * the ad bitmap made with the view is recycled when the view is destroyed.
 */
package com.obvetra.miniatlas.fragments;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.Utils;
import com.obvetra.miniatlas.modeldata.ModelData;

import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class ArticleMenuFragment extends Fragment {

    /**
     * Prefixing the canonical class name keeps the keys distinct from other classes, e.g. TAG
     * becomes "TAG com.obvetra.miniatlas.fragments.ArticleMenuFragment".
     */
    private static final String BASE_PARAM = ArticleMenuFragment.class.getCanonicalName();
    /**
     * ChapterMenuFragment uses this both as the fragment tag and as the back-stack entry name, and
     * onHome pops by that name.
     */
    public static final String TAG = "TAG " + BASE_PARAM;

    /**
     * Bundle key for the chapter number; ChapterMenuFragment stores the chapter's own number under
     * it, not a list position.
     */
    public static final String CHAPTER_PARAMETER = "CHAPTER " + BASE_PARAM;

    private ModelData mModelData;
    private List<ModelData.Article> mArticles;
    private int mChapter;

    /**
     * Kept so onDestroyView can recycle the bitmap once the ad view no longer shows it.
     */
    private Bitmap mBitmapAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must have been set before this fragment is added; a missing key falls back to
        // chapter 0.
        mChapter = getArguments().getInt(CHAPTER_PARAMETER, 0);

        mModelData = ModelData.getInstance();
        mArticles = mModelData.getArticlesForChapter(mChapter);

        // Without this the framework never calls onCreateOptionsMenu or onOptionsItemSelected for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.menu_fragment_menu, menu);
        Utils.prepareSearchWidget(getActivity(), menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.article_menu_fragment, null);

        ListView listView = (ListView) v.findViewById(R.id.list_view);
        listView.setAdapter(mListAdapter);

        listView.setOnItemClickListener(mOnItemClickListener);

        // Only tablets use single-choice mode, so only there does the adapter's checked-row
        // background ever apply.
        if (!getResources().getBoolean(R.bool.is_handset)) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            ArticlePagerFragment articlePagerFragment = (ArticlePagerFragment) getFragmentManager().findFragmentByTag(ArticlePagerFragment.TAG);

            // The pager's article index is only meaningful for this list when the pager shows the
            // same chapter; otherwise no row is checked.
            if ((articlePagerFragment != null) && (articlePagerFragment.getCurrentChapter() == mChapter)) {
                listView.setItemChecked(articlePagerFragment.getCurrentArticleIndex(), true);
            }
        }

        mBitmapAd = Utils.prepareAd(getActivity(), v, Utils.AdType.DEFAULT);

        return v;
    }

    @Override
    public void onDestroyView() {
        // The ad view is cleared while getView() is still valid, so it no longer draws the bitmap
        // recycled below.
        ImageView imageView = (ImageView) getView().findViewById(R.id.ad);
        imageView.setImageResource(android.R.color.white);

        super.onDestroyView();

        if (mBitmapAd != null) {
            mBitmapAd.recycle();
            mBitmapAd = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onResume() {
        super.onResume();

        // The title is built as "book > chapter", with the book found through the chapter record.
        ModelData.Chapter chapter = mModelData.getChapter(mChapter);
        ModelData.Book book = mModelData.getBook(chapter);

        // The action bar exists from Honeycomb on; older versions set the window title instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActivity().getActionBar().setTitle(book.name + " > " + chapter.name);
        } else {
            getActivity().getWindow().setTitle(book.name + " > " + chapter.name);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Utils.hideSearch(this);
    }

    public int getChapter() {
        return mChapter;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.menu_search:
                // Below Ice Cream Sandwich the activity's search is started directly. From Ice
                // Cream Sandwich on, nothing is done here, but the item still counts as consumed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    getActivity().onSearchRequested();
                }
                break;
            case android.R.id.home:
                onHome();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    private void onHome() {
        FragmentManager fragmentManager = getFragmentManager();

        // The named entry exists when ChapterMenuFragment opened this list; popping it inclusively
        // removes this list and shows the chapter menu again.
        if (Utils.existsFragmentBackStackTransaction(fragmentManager, TAG)) {
            fragmentManager.popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            // With no such entry, a chapter menu for this chapter's book replaces the pane. The
            // transaction is not added to the back stack.
            int fragmentFrame;
            if (getResources().getBoolean(R.bool.is_handset)) {
                fragmentFrame = R.id.frame;
            } else {
                fragmentFrame = R.id.list_frame;
            }

            ChapterMenuFragment fragment = new ChapterMenuFragment();
            Bundle arguments = new Bundle();

            ModelData.Book book = mModelData.getBook(mModelData.getChapter(mChapter));

            arguments.putInt(ChapterMenuFragment.BOOK_PARAMETER, book.book);
            fragment.setArguments(arguments);

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(fragmentFrame, fragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            transaction.commit();
        }
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Row i shows mArticles.get(i), so the position is the article index within this
            // chapter.
            int article = position;

            // On handsets the pager replaces the list and gets an unnamed back-stack entry, so
            // Back returns to this list.
            if (getResources().getBoolean(R.bool.is_handset)) {
                Bundle arguments = new Bundle();

                arguments.putInt(ArticlePagerFragment.CHAPTER_PARAMETER, mChapter);
                arguments.putInt(ArticlePagerFragment.ARTICLE_PARAMETER, article);

                ArticlePagerFragment articlePagerFragment = new ArticlePagerFragment();
                articlePagerFragment.setArguments(arguments);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame, articlePagerFragment, ArticlePagerFragment.TAG);
                transaction.addToBackStack(null);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            } else {
                // On tablets an existing pager is reused through rebuildPager. A new one goes into
                // content_frame without a back-stack entry.
                FragmentManager fragmentManager = getFragmentManager();
                ArticlePagerFragment articlePagerFragment = (ArticlePagerFragment) fragmentManager.findFragmentByTag(ArticlePagerFragment.TAG);

                if (articlePagerFragment == null) {
                    Bundle arguments = new Bundle();

                    arguments.putInt(ArticlePagerFragment.CHAPTER_PARAMETER, mChapter);
                    arguments.putInt(ArticlePagerFragment.ARTICLE_PARAMETER, article);

                    articlePagerFragment = new ArticlePagerFragment();
                    articlePagerFragment.setArguments(arguments);

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, articlePagerFragment, ArticlePagerFragment.TAG);
                    transaction.commit();
                } else {
                    articlePagerFragment.rebuildPager(mChapter, article);
                }
            }
        }
    };

    /**
     * Reads mArticles, which onCreate loads. getItem returns null, so callers work from the
     * position, which is also the item id.
     */
    private final BaseAdapter mListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mArticles.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, so every field below is set on each call,
            // including the background.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.icon_and_text_item, null);
            }

            ListView listView = (ListView) parent;
            // Outside single-choice mode ListView reports no checked position, so handset rows
            // always get the plain background.
            if (listView.getCheckedItemPosition() == position) {
                convertView.setBackgroundResource(R.drawable.list_background_selected);
            } else {
                convertView.setBackgroundResource(R.drawable.list_background);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.text);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.image);

            ModelData.Article article = mArticles.get(position);
            textView.setText(article.title);

            // Professional mode swaps in a different page icon for every row.
            if (mModelData.isProfessional()) {
                imageView.setImageResource(R.drawable.page_prof);
            } else {
                imageView.setImageResource(R.drawable.page);
            }

            return convertView;
        }
    };
}

/*
 * Shows the user's favorite articles as a list and opens the chosen one in an article pager. The
 * favorites are copied from the shared ModelData instance into mFavorites in onCreate, and again
 * on each onStart and each adapter notification, so the list matches the model whenever the
 * fragment becomes visible. A click works out the article's position within its chapter. On
 * handsets it then starts SingleFragmentActivity; on larger screens it swaps an
 * ArticlePagerFragment into content_frame, and the list highlights the article that pager shows.
 */
package com.obvetra.miniatlas.fragments;

import android.content.Intent;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.Utils;
import com.obvetra.miniatlas.activities.SingleFragmentActivity;
import com.obvetra.miniatlas.modeldata.ModelData;
import com.obvetra.miniatlas.modeldata.ModelData.Article;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends Fragment {

    public static final String TAG = "TAG " + FavoritesFragment.class.getCanonicalName();

    private ModelData mModelData;
    /**
     * Private snapshot of the model's favorites. The adapter, the click handler and the empty
     * check all index into it by list position.
     */
    private List<Article> mFavorites;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mModelData = ModelData.getInstance();

        // A new ArrayList is taken so later changes to the model's list do not alter the data
        // behind the adapter between notifications.
        mFavorites = new ArrayList<Article>(mModelData.getFavorites());

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu( true );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.

        getActivity().getMenuInflater().inflate(R.menu.menu_fragment_menu, menu);

        // Paired with Utils.hideSearch in onStop.
        Utils.prepareSearchWidget(getActivity(), menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View            ret;

        // The choice between no_favs and the list is made only when the view is built. Favorites
        // added later appear only after the view is recreated, and removing them all leaves an
        // empty list rather than the no_favs layout.
        if (mFavorites.size() == 0)
            ret = inflater.inflate(R.layout.no_favs, null);
        else {
            ret = inflater.inflate( R.layout.favorites_fragment, null );

            ListView listView = (ListView) ret.findViewById(R.id.list_view);

            ret.setBackgroundResource(android.R.color.white);

            listView.setAdapter( mListAdapter );
            listView.setOnItemClickListener(mOnItemClickListener);
        }

        return ret;
    }

    @Override
    public void onStart() {

        super.onStart();

        // Reload favorites from model data

        mFavorites = new ArrayList<Article>(mModelData.getFavorites());
        // The overridden notifyDataSetChanged below copies the favorites again before the list
        // redraws.
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Report fragment in flurry

        FlurryAgent.logEvent(getString(R.string.flurry_favorites));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // When is_handset is false the list keeps a single checked row to mark the open article.
        if (!getResources().getBoolean( R.bool.is_handset )) {

            // findViewById yields null when the inflated layout has no list_view, which the check
            // below covers.
            ListView listView = getListView();

            if (listView != null) {

                listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );

                // If article pager is on, highlight currently shown article

                ArticlePagerFragment apf = (ArticlePagerFragment) getFragmentManager().findFragmentByTag(ArticlePagerFragment.TAG);

                // The pager is found by its tag in the same fragment manager, and its current
                // article index is used directly as the list position.
                if (apf != null) {
                    // Mark

                    int currentArticle = apf.getCurrentArticleIndex();
                    // The checked position makes getView draw that row with
                    // list_background_selected.
                    listView.setItemChecked(currentArticle, true);
                }
            }
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        // Counterpart of Utils.prepareSearchWidget in onCreateOptionsMenu.
        Utils.hideSearch(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean         ret;

        switch (item.getItemId()) {
            // onHome's return value decides whether the home press counts as handled here.
            case android.R.id.home:
                ret = onHome();
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * Lets other code call notifyDataSetChanged, which also reloads the favorites from the model.
     */
    public BaseAdapter getBaseAdapter() {

        return mListAdapter;
    }

    public ListView getListView() {

        // getView() is null before onCreateView returns or after the view is destroyed, so this
        // may only be called while the view exists.
        return (ListView)getView().findViewById( R.id.list_view );
    }

    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
            // Show corresponding page

            // Find article in model data

            Article a = mFavorites.get( index );

            // The pager is addressed by chapter plus the article's position within that chapter,
            // not by its position in the favorites list.
            int c = a.chapter;
            int i = 0;

            // Linear search using equals. For example, if the favorite is the third article of its
            // chapter, i ends at 2. If nothing matches, i ends equal to the chapter's article
            // count.
            for (Article art : mModelData.getArticlesForChapter(c)) {
                if (art.equals(a))
                    break;

                i++;
            }

            // Handsets open the pager in a separate activity, while larger screens replace the
            // content pane in place.
            if (getResources().getBoolean(R.bool.is_handset)) {

                Intent intent = new Intent();

                intent.setClass( getActivity(), SingleFragmentActivity.class );
                intent.putExtra( SingleFragmentActivity.INITIAL_FRAGMENT_PARAMETER, SingleFragmentActivity.ARTICLE_PAGER_FRAGMENT );
                intent.putExtra( SingleFragmentActivity.CHAPTER_PARAMETER, c );
                intent.putExtra( SingleFragmentActivity.ARTICLE_PARAMETER, i );
                intent.putExtra( SingleFragmentActivity.FAVORITES_PARAMETER, true );
                startActivity( intent );
            }
            else {

                Fragment fragment = new ArticlePagerFragment();
                Bundle args = new Bundle();

                args.putInt( ArticlePagerFragment.CHAPTER_PARAMETER, c );
                args.putInt( ArticlePagerFragment.ARTICLE_PARAMETER, i );
                args.putBoolean( ArticlePagerFragment.FAVORITES_PARAMETER, true);

                fragment.setArguments( args );

                // The new fragment is tagged ArticlePagerFragment.TAG so onActivityCreated can
                // find it. No back stack entry is added by this transaction.
                getActivity().getSupportFragmentManager().beginTransaction()
                             .replace( R.id.content_frame, fragment, ArticlePagerFragment.TAG )
                             .setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN )
                             .commit();
            }
        }
    };

    /**
     * Rows are built straight from mFavorites by position. getItem returns null and item ids are
     * the positions themselves.
     */
    private BaseAdapter mListAdapter = new BaseAdapter() {

        @Override
        public int getCount() {

            return mFavorites.size();
        }

        @Override
        public Object getItem(int index) {

            return null;
        }

        @Override
        public long getItemId(int index) {

            return index;
        }

        @Override
        public View getView(int index, View v, ViewGroup p) {

            // A recycled row is reused when one is passed in, and a new row is inflated only
            // otherwise.
            if (v == null)
                v = getActivity().getLayoutInflater().inflate( R.layout.icon_and_text_item, null );

            /** Handle the item being selected appropriately. */

            ListView l = (ListView) p;

            // The background is set on every call because a recycled row may still carry another
            // row's selection look.
            if (l.getCheckedItemPosition() == index)
                v.setBackgroundResource( R.drawable.list_background_selected );
            else
                v.setBackgroundResource( R.drawable.list_background );

            TextView textView = (TextView) v.findViewById( R.id.text );
            ImageView imageView = (ImageView) v.findViewById( R.id.image );

            Article a = mFavorites.get( index );

            textView.setText( a.title );

            // The icon depends only on the model's professional flag, not on the article.
            if (mModelData.isProfessional())
                imageView.setImageResource( R.drawable.page_prof );
            else
                imageView.setImageResource( R.drawable.page );

            return v;
        }

        // Overridden so each notification first copies the favorites again, and getCount and
        // getView then read the new list.
        @Override
        public void notifyDataSetChanged() {

            // Prepare favorites list

            mFavorites = new ArrayList<Article>(mModelData.getFavorites());

            super.notifyDataSetChanged();
        }

        // Invalidation reloads the list the same way before passing on.
        @Override
        public void notifyDataSetInvalidated() {

            // Prepare favorites list

            mFavorites = new ArrayList<Article>(mModelData.getFavorites());

            super.notifyDataSetInvalidated();
        }
    };

    private boolean onHome() {

        boolean     ret;

        // On handsets false is returned so the event goes on to the activity's default up
        // navigation.
        if (getResources().getBoolean(R.bool.is_handset)) {

            // Do default up navigation
            
            ret = false;
        }
        else {
            
            // Pop the back stack up to and including this fragment's entry.

            getFragmentManager().popBackStack( TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE );

            // True marks the home press as consumed after the pop.
            ret = true;
        }

        return ret;
    }
}

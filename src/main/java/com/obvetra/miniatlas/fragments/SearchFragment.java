/*
 * Searches the ModelData articles for a query passed in the fragment arguments, lists the matches,
 * and opens the tapped article in an article pager. On a handset the pager opens in a new
 * SingleFragmentActivity, and on a tablet it replaces the content frame. Results are computed once
 * in onCreate and shared by the adapter and the click handler, and the list position is the only
 * link between them. Each start logs a Flurry event and sets the search title.
 */
package com.obvetra.miniatlas.fragments;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.Utils;
import com.obvetra.miniatlas.activities.SingleFragmentActivity;
import com.obvetra.miniatlas.activities.handset.MainHandsetActivity;
import com.obvetra.miniatlas.modeldata.ModelData;
import com.flurry.android.FlurryAgent;

import java.util.List;

public class SearchFragment extends ListFragment {
	private List<ModelData.Article> mArticles;
	/**
	 * The parameter key is prefixed with the class's canonical name.
	 */
	private static final String BASE_PARAM = SearchFragment.class.getCanonicalName();
	public static final String SEARCH_QUERY_PARAMETER = "SEARCH QUERY " + BASE_PARAM;
	private String mSearchQuery;
    private ModelData mModelData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Arguments must be set before the fragment is created, or this throws.
        mSearchQuery = getArguments().getString(SEARCH_QUERY_PARAMETER);

        mModelData = ModelData.getInstance();
        // The result list is fixed for the life of this fragment. A new query needs a new
        // fragment.
        mArticles = mModelData.findArticles(mSearchQuery);
        setHasOptionsMenu(true);
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onStart() {
        super.onStart();

        FlurryAgent.logEvent(getString(R.string.flurry_search));
        // The action bar only exists from Honeycomb on. Earlier versions set the window title
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActivity().getActionBar().setTitle(R.string.menu_search);
        } else {
            getActivity().getWindow().setTitle(getString(R.string.menu_search));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.menu_fragment_menu, menu);
        Utils.prepareSearchWidget(getActivity(), menu);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		setListAdapter(mListAdapter);

		return view;
	}

    @Override
    public void onStop() {
        super.onStop();
        Utils.hideSearch(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item counts as handled on every SDK. Only before Ice Cream Sandwich does it
        // call onSearchRequested here.
        boolean consumed = true;

        if (item.getItemId() == R.id.menu_search) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                getActivity().onSearchRequested();
            }
        } else if (item.getItemId() == android.R.id.home) {
            onHome();
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

	private void onHome() {
        if (getResources().getBoolean(R.bool.is_handset)) {
			// recuperer l'activite parente puis la lancer
			Intent intent = new Intent(getActivity(), MainHandsetActivity.class);
            // Reopens the handset main activity on tab 1. CLEAR_TOP removes the activities above
            // an existing instance instead of stacking a new one.
            intent.putExtra(MainHandsetActivity.TAB_POSITION, 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else { // tablet
			// On tablets the search runs in its own activity, so home simply closes it.
			getActivity().finish();
		}
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		// The position indexes mArticles directly, which matches the adapter's use of position as
		// the id.
		ModelData.Article selectedArticle = mArticles.get(position);
		int chapterInt = selectedArticle.chapter;
		int articleInt = 0;
		// The article's index within its chapter is found by matching page numbers. For example,
		// an article that is third in its chapter gives 2. If no page matches, the index ends
		// equal to the chapter's article count.
		for (ModelData.Article a : mModelData.getArticlesForChapter(chapterInt)) {
			if (a.page == selectedArticle.page) {
				break;
			} else
				++articleInt;
		}
        if (getResources().getBoolean(R.bool.is_handset)) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), SingleFragmentActivity.class);
            intent.putExtra(SingleFragmentActivity.INITIAL_FRAGMENT_PARAMETER, SingleFragmentActivity.ARTICLE_PAGER_FRAGMENT);
            intent.putExtra(SingleFragmentActivity.CHAPTER_PARAMETER, chapterInt);
            intent.putExtra(SingleFragmentActivity.ARTICLE_PARAMETER, articleInt);
            intent.putExtra(SingleFragmentActivity.SEARCH_QUERY_PARAMETER, mSearchQuery);
            startActivity(intent);
        } else {
            Fragment fragment = new ArticlePagerFragment();
            Bundle b = new Bundle();
            b.putInt(ArticlePagerFragment.CHAPTER_PARAMETER, chapterInt);
            b.putInt(ArticlePagerFragment.ARTICLE_PARAMETER, articleInt);
            b.putString(ArticlePagerFragment.SEARCH_QUERY_PARAMETER, mSearchQuery);
            fragment.setArguments(b);
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            // The pager replaces the content frame without a back stack entry.
            ft.replace(R.id.content_frame, fragment, ArticlePagerFragment.TAG);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        }
	}

	private ListAdapter mListAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mArticles.size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.icon_and_text_item, null);
			}
			TextView tv = (TextView)convertView.findViewById(R.id.text);
			ImageView iv = (ImageView)convertView.findViewById(R.id.image);
			ModelData.Article article = mArticles.get(position);
			tv.setText(article.title);
            // The icon follows the current professional status, read each time a row is bound.
            if (mModelData.isProfessional()) {
                iv.setImageResource(R.drawable.page_prof);
            } else {
                iv.setImageResource(R.drawable.page);
            }
            return convertView;
		}
	};
}

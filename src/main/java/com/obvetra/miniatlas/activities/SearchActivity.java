/*
 * Routes a search query to the results screen and picks it from the is_handset resource: on
 * handsets, the single-fragment activity opened on its search fragment; otherwise, the split
 * activity. It starts that screen and then finishes, so it stays off the back stack.
 */
package com.obvetra.miniatlas.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.activities.tablet.SplitActivity;

/**
 * The searchable activity. It hands the query of a search, or of a chosen suggestion, to the
 * search results screen and closes itself.
 */
public class SearchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the intent carries no query; passed on unchanged either way.
        String query = getIntent().getStringExtra(SearchManager.QUERY);
        Intent intent;
        if (getResources().getBoolean(R.bool.is_handset)) {
            intent = new Intent(this, SingleFragmentActivity.class);
            intent.putExtra(SingleFragmentActivity.INITIAL_FRAGMENT_PARAMETER, SingleFragmentActivity.SEARCH_FRAGMENT);
            intent.putExtra(SingleFragmentActivity.SEARCH_QUERY_PARAMETER, query);
        } else {
            intent = new Intent(this, SplitActivity.class);
            intent.putExtra(SplitActivity.SEARCH_QUERY_PARAMETER, query);
        }
        startActivity(intent);
        finish();
    }
}

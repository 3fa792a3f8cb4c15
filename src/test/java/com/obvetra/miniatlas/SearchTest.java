/*
 * Checks search results and suggestions after booting and starting as a non-professional. search
 * sends an ACTION_SEARCH intent to SearchActivity, which is expected to start a
 * SingleFragmentActivity listing the results. suggestions queries SuggestionProvider through the
 * same content URI form the system search box uses and collects the first text column.
 */
package com.obvetra.miniatlas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetra.miniatlas.activities.SearchActivity;
import com.obvetra.miniatlas.activities.SingleFragmentActivity;
import com.obvetra.miniatlas.modeldata.ModelData;
import com.weltabex.atividades.miniatlas.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Before
    public void start() throws Exception {
        Host.boot();
        Host.startAtlas();
    }

    private static SingleFragmentActivity search(String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        SearchActivity searchActivity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        SingleFragmentActivity results = Host.next(searchActivity);
        // Idling after the activity is created lets the result list finish loading before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    @Test
    public void searchingAWordListsItsArticlesTitleFirstAndOpensTheResultInThePager() {
        SingleFragmentActivity results = search("valves");
        assertEquals(results.getString(R.string.menu_search), results.getActionBar().getTitle());
        ListView list = (ListView) results.findViewById(android.R.id.list);
        // "valves" is expected to match three articles, with the one whose title contains the word
        // listed first.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Heart valves", Host.rowText(list, 0));

        // Opening the third row should give a pager over the three results, labelled "3 of 3" and
        // titled with that row's text.
        Host.clickRow(list, 2);
        SingleFragmentActivity pager = Host.next(results);
        assertEquals("3 of 3", ((TextView) pager.findViewById(R.id.simple_pager_text)).getText().toString());
        assertEquals(Host.rowText(list, 2), pager.getActionBar().getTitle());

        // A word with no match yields an empty list rather than an error.
        assertEquals(0, ((ListView) search("zebra").findViewById(android.R.id.list)).getAdapter().getCount());
    }

    private static List<String> suggestions(String typed) {
        Uri uri = Uri.parse("content://" + SuggestionProvider.class.getName() + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + Uri.encode(typed));
        List<String> words = new ArrayList<>();
        // try-with-resources closes the cursor even if an assertion inside the loop fails.
        try (Cursor cursor = Host.app().getContentResolver().query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                words.add(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
        }
        return words;
    }

    @Test
    public void suggestionsStartWithTheTypedTextIgnoreAccentsAndHideProfessionalWords() {
        // Matching is expected to be a case-insensitive prefix match, so "Art" finds both words.
        assertEquals(List.of("arteries", "artery"), suggestions("Art"));
        // The unaccented "cafe" is expected to match the accented stored word.
        assertEquals(List.of("café"), suggestions("cafe"));
        assertEquals(List.of(), suggestions("cryo"));

        // Switching to professional in the running ModelData is expected to take effect on the
        // very next query, without a restart.
        ModelData.getInstance().setProfessional(true, true);
        assertEquals(List.of("cryosurgery"), suggestions("cryo"));
    }
}

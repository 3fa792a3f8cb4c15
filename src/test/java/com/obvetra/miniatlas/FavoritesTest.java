/*
 * Checks favourites end to end. The 'Veins' article is marked from its pager and read back after
 * ModelData reloads. It is then listed in a new main activity's favourites tab, opened from there
 * and unmarked. menu idles the main looper before reading the options menu, so the menu reflects
 * its latest rebuild.
 */
package com.obvetra.miniatlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetra.miniatlas.activities.SingleFragmentActivity;
import com.obvetra.miniatlas.activities.handset.MainHandsetActivity;
import com.obvetra.miniatlas.modeldata.ModelData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    @Before
    public void start() throws Exception {
        Host.boot();
        Host.startAtlas();
    }

    private static Menu menu(SingleFragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu();
    }

    @Test
    public void markingAFavoriteListsItAfterARestartAndOpensItsPager() {
        SingleFragmentActivity article = Host.openArticle(2, 1);
        // The menu holds either favorite or favorited. Clicking favorite swaps it for favorited.
        assertNull(menu(article).findItem(R.id.favorited));
        shadowOf(article).clickMenuItem(R.id.favorite);
        assertNotNull(menu(article).findItem(R.id.favorited));

        // ModelData is reloaded until it holds one favourite, which shows the mark was stored and
        // not only kept in memory.
        Host.runUntil(() -> {
            ModelData.initInstance(Host.app(), false);
            return ModelData.getInstance().getFavorites().size() == 1;
        });
        // The new main activity builds its favourites tab from the reloaded data.
        MainHandsetActivity main = Robolectric.buildActivity(MainHandsetActivity.class).setup().get();
        main.getActionBar().getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Tab 2's fragment, tagged by the pager as android:switcher:<pager id>:2.
        Fragment favorites = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":2");
        ListView list = (ListView) favorites.getView().findViewById(R.id.list_view);
        assertEquals("Veins", Host.rowText(list, 0));

        Host.clickRow(list, 0);
        SingleFragmentActivity pager = Host.next(main);
        // Opened from favourites, the pager holds only the favourites, so it has a single page.
        assertEquals("1 of 1", ((TextView) pager.findViewById(R.id.simple_pager_text)).getText().toString());
        assertEquals("Veins", pager.getActionBar().getTitle());
        // Unmarking empties the list, and the menu offers favorite again.
        shadowOf(pager).clickMenuItem(R.id.favorited);
        assertEquals(0, ModelData.getInstance().getFavorites().size());
        assertNotNull(menu(pager).findItem(R.id.favorite));
    }
}

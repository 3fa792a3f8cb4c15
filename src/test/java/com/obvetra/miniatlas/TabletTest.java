/*
 * Runs the app under tablet qualifiers (smallest width 600dp, 960×600 dp), where the main screen
 * is SplitActivity with a list pane and a content pane. The single test browses to an article
 * beside its list, checks the edit action's intent, and steps back three levels with home. It then
 * opens favorites, and finally about, which passes through a SingleFragmentActivity to a
 * TabletSingleFragmentActivity.
 */
package com.obvetra.miniatlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.obvetra.miniatlas.activities.SingleFragmentActivity;
import com.obvetra.miniatlas.activities.tablet.SplitActivity;
import com.obvetra.miniatlas.activities.tablet.TabletSingleFragmentActivity;
import com.obvetra.miniatlas.fragments.AboutFragment;
import com.obvetra.miniatlas.fragments.ArticleMenuFragment;
import com.obvetra.miniatlas.fragments.ArticlePagerFragment;
import com.obvetra.miniatlas.fragments.FavoritesFragment;
import com.obvetra.miniatlas.fragments.MainMenuFragment;
import com.obvetra.miniatlas.fragments.tablet.DefaultContentFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w960dp-h600dp")
public class TabletTest {
    @Before
    public void boot() throws Exception {
        Host.boot();
    }

    /**
     * Returns the fragment currently in the given container, or null if it is empty.
     */
    private static Fragment in(SplitActivity split, int frame) {
        return split.getSupportFragmentManager().findFragmentById(frame);
    }

    private static ListView list(SplitActivity split) {
        // Re-fetched on every call because each click replaces the list pane's fragment.
        return (ListView) in(split, R.id.list_frame).getView().findViewById(R.id.list_view);
    }

    @Test
    public void twoPanesBrowseToAnArticleBesideItsListAndOpenTheOtherScreens() {
        SplitActivity split = Host.startAtlas();
        assertTrue(in(split, R.id.content_frame) instanceof DefaultContentFragment);
        ListView menu = (ListView) split.findViewById(R.id.list);
        // The menu lists favorites and gallery before the books, so the first book is row 2.
        assertEquals(split.getString(R.string.favorites), Host.rowText(menu, 0));
        assertEquals(split.getString(R.string.gallery), Host.rowText(menu, 1));
        assertEquals("Cardiology", Host.rowText(menu, 2));

        Host.clickRow(menu, 2);
        // Chapter row 0, then article row 1, which the test expects to be Heart valves, page 1002.
        Host.clickRow(list(split), 0);
        assertTrue(in(split, R.id.list_frame) instanceof ArticleMenuFragment);
        Host.clickRow(list(split), 1);
        assertTrue(in(split, R.id.content_frame) instanceof ArticlePagerFragment);
        assertEquals("Cardiology > The heart > Heart valves", split.getActionBar().getTitle());
        // The shown article's row is expected to stay checked in the list beside it.
        assertEquals(1, list(split).getCheckedItemPosition());

        // clickMenuItem goes through the activity's options-item handling; the edit screen is only
        // recorded as started, not built.
        shadowOf(split).clickMenuItem(R.id.edit);
        Intent edit = shadowOf(split).getNextStartedActivity();
        assertEquals(SingleFragmentActivity.EDIT_FRAGMENT, edit.getIntExtra(SingleFragmentActivity.INITIAL_FRAGMENT_PARAMETER, 0));
        assertEquals(1002, edit.getIntExtra(SingleFragmentActivity.PAGE_PARAMETER, 0));

        // Each home press should step back one level (article, chapter, book), and idling lets the
        // fragment transaction finish.
        for (int i = 0; i < 3; i++) {
            shadowOf(split).clickMenuItem(android.R.id.home);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(in(split, R.id.list_frame) instanceof MainMenuFragment);
        assertTrue(in(split, R.id.content_frame) instanceof DefaultContentFragment);
        assertEquals(split.getString(R.string.app_name), split.getActionBar().getTitle());

        // The menu is looked up again because going back recreated the main menu fragment.
        Host.clickRow((ListView) split.findViewById(R.id.list), 0);
        assertTrue(in(split, R.id.list_frame) instanceof FavoritesFragment);

        shadowOf(split).clickMenuItem(R.id.menu_about);
        // About is expected to open a SingleFragmentActivity that forwards to the tablet variant,
        // so next is called twice.
        SingleFragmentActivity single = Host.next(split);
        TabletSingleFragmentActivity about = Host.next(single);
        assertNotNull(about.getSupportFragmentManager().findFragmentById(R.id.frame));
        assertTrue(about.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof AboutFragment);
    }
}

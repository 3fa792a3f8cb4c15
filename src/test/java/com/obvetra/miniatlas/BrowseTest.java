/*
 * Walks the handset browse path and the main screen's tabs. The first test goes from the book list
 * to a book's chapters, then to that chapter's articles and the article pager. Along the way it
 * checks titles, the 'n of m' footer and that the arrows stop at both ends. The second test builds
 * its own main activity to check that tab and pager follow each other, and that the selected tab
 * survives recreation.
 */
package com.obvetra.miniatlas;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetra.miniatlas.activities.SingleFragmentActivity;
import com.obvetra.miniatlas.activities.handset.MainHandsetActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * Set fresh before each test. Only the first test uses it, since the second builds its own
     * activity.
     */
    private MainHandsetActivity mMain;

    @Before
    public void startAsNonProfessional() throws Exception {
        Host.boot();
        mMain = Host.startAtlas();
    }

    @Test
    public void bookChapterArticleListThenPagerWithFooterAndArrows() {
        Host.clickRow((ListView) mMain.findViewById(R.id.list), 0);
        SingleFragmentActivity chapters = Host.next(mMain);
        assertEquals("Cardiology", chapters.getActionBar().getTitle());
        ListView chapterList = (ListView) chapters.findViewById(R.id.list_view);
        assertEquals("Vessels", Host.rowText(chapterList, 1));

        Host.clickRow(chapterList, 1);
        // Found again by the same id, because the chapter click changes what the list shows in the
        // same activity.
        ListView articles = (ListView) chapters.findViewById(R.id.list_view);
        assertEquals("Cardiology > Vessels", chapters.getActionBar().getTitle());
        assertEquals("Veins", Host.rowText(articles, 1));

        // Row 1 is Veins, so the pager opens at the second of four articles.
        Host.clickRow(articles, 1);
        TextView footer = (TextView) chapters.findViewById(R.id.simple_pager_text);
        assertEquals("2 of 4", footer.getText().toString());
        assertEquals("Veins", chapters.getActionBar().getTitle());

        chapters.findViewById(R.id.next).performClick();
        assertEquals("3 of 4", footer.getText().toString());
        assertEquals("Capillaries", chapters.getActionBar().getTitle());
        // From 3 of 4, two clicks of next end at 4 of 4, so the click on the last page does not
        // move past it.
        chapters.findViewById(R.id.next).performClick();
        chapters.findViewById(R.id.next).performClick();
        assertEquals("4 of 4", footer.getText().toString());

        ViewPager pager = (ViewPager) chapters.findViewById(R.id.simple_pager_pager);
        // Jumping straight to page 0 and then pressing previous checks the lower end: the footer
        // stays at 1 of 4.
        pager.setCurrentItem(0);
        assertEquals("1 of 4", footer.getText().toString());
        chapters.findViewById(R.id.previous).performClick();
        assertEquals("1 of 4", footer.getText().toString());
        assertEquals("Arteries", chapters.getActionBar().getTitle());
    }

    @Test
    public void tabsAndPagerStayInStepAndTheTabSurvivesRecreation() {
        // setup() takes the activity through create, start and resume. The controller is kept so
        // this same activity can be recreated below.
        ActivityController<MainHandsetActivity> controller = Robolectric.buildActivity(MainHandsetActivity.class).setup();
        MainHandsetActivity main = controller.get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        assertEquals(4, main.getActionBar().getTabCount());
        assertEquals("Favorites", main.getActionBar().getTabAt(2).getText());

        main.getActionBar().getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());
        // Moving the pager updates the selected tab, the reverse of the tab-driven step above.
        pager.setCurrentItem(3);
        assertEquals(3, main.getActionBar().getSelectedNavigationIndex());
        pager.setCurrentItem(2);

        // recreate() destroys the activity and rebuilds it from its saved state. Both the tab and
        // the pager must come back at index 2.
        main = controller.recreate().get();
        assertEquals(2, main.getActionBar().getSelectedNavigationIndex());
        assertEquals(2, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
    }
}

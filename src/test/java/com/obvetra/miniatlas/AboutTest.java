/*
 * Checks the four buttons on the main screen's fourth tab by reading the intent each click asks
 * the app to start. The test selects tab index 3, finds that tab's fragment by the pager's tag and
 * clicks each button inside the fragment's view. press is the shared step: it clicks a view by id
 * and takes the next started intent from the application shadow, so each assertion sees only the
 * intent from the click just made.
 */
package com.obvetra.miniatlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.obvetra.miniatlas.activities.handset.MainHandsetActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Before
    public void start() throws Exception {
        Host.boot();
    }

    private static Intent press(View about, int button) {
        about.findViewById(button).performClick();
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void theFourButtonsOpenTheWebPageTheTwoDocumentsAndTheCommentsMail() throws Exception {
        MainHandsetActivity main = Host.startAtlas();
        main.getActionBar().getTabAt(3).select();
        // Selecting a tab posts work to the main looper. Idling it lets the pager attach the
        // fragment before the lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        // The tag has the support pager's form android:switcher:<pager id>:<position>, so position
        // 3 matches the selected tab.
        Fragment about = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":3");
        View view = about.getView();

        Intent web = press(view, R.id.about_web_button);
        assertEquals(main.getString(R.string.about_web), web.getDataString());

        Intent references = press(view, R.id.about_references_button);
        assertEquals("application/msword", references.getType());
        assertTrue(references.getData().getPath().endsWith("miniatlas.doc"));
        // Reading the file at the intent's path proves the document was written there, not only
        // that the intent names it.
        assertTrue(Utils.readInputStream(main, new java.io.FileInputStream(references.getData().getPath()))
                .startsWith("Miniatlas - References"));
        // The faq button's file is checked by its first line, which is the licence heading.
        Intent licence = press(view, R.id.about_faq_button);
        assertTrue(Utils.readInputStream(main, new java.io.FileInputStream(licence.getData().getPath()))
                .startsWith("Miniatlas - Licence agreement"));

        // Comments go through a chooser. The mail intent is the chooser's EXTRA_INTENT, and its
        // first EXTRA_EMAIL address must equal the about_send_email string.
        Intent chooser = press(view, R.id.about_send_comments_button);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.about_send_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}

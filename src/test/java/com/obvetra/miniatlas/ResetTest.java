/*
 * Verifies the reset row at the bottom of the main list. After answering no, the asked flag is set
 * and the reset menu item exists. Clicking the last row shows a confirmation, and the positive
 * button clears the asked flag. Main then starts SplashActivity with RESET_PARAM, and that splash
 * asks the professional question again.
 */
package com.obvetra.miniatlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.obvetra.miniatlas.activities.handset.MainHandsetActivity;
import com.obvetra.miniatlas.modeldata.ModelData;
import com.weltabex.atividades.miniatlas.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResetTest {
    @Before
    public void start() throws Exception {
        Host.boot();
    }

    @Test
    public void theResetRowAsksClearsTheStatusAndRestartsTheSplash() {
        MainHandsetActivity main = Host.startAtlas();
        assertTrue(ModelData.getInstance().hasAskedProfessional());
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.menu_reset_professional) != null);

        ListView books = (ListView) main.findViewById(R.id.list);
        // The reset row is expected to be the last one, after all books.
        int resetRow = books.getAdapter().getCount() - 1;
        assertEquals(main.getString(R.string.menu_reset_professional), Host.rowText(books, resetRow));
        Host.clickRow(books, resetRow);
        assertEquals(main.getString(R.string.reset_professional_title), shadowOf(Host.dialog()).getTitle().toString());
        Host.click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ModelData.getInstance().hasAskedProfessional());

        // The restart intent is read from main itself, which proves main started the splash.
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra(BaseSplashActivity.RESET_PARAM, false));
        // Building the splash from that intent runs it with the same RESET_PARAM extra.
        Robolectric.buildActivity(SplashActivity.class, restart).setup();
        assertEquals(main.getString(R.string.professional_question), shadowOf(Host.dialog()).getTitle().toString());
    }
}

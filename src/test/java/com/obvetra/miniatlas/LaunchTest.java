/*
 * Checks startup: that ModelData rebuilds its per-language database when a table has been dropped,
 * and that answering no to the professional question opens the handset main screen listing the two
 * shipped books. Each test boots the host first.
 */
package com.obvetra.miniatlas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.obvetra.miniatlas.activities.handset.MainHandsetActivity;
import com.obvetra.miniatlas.modeldata.ModelData;
import com.weltabex.atividades.miniatlas.SplashActivity;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void boot() throws Exception {
        Host.boot();
    }

    @Test
    public void aBrokenStaticDatabaseIsRebuiltFromTheShippedSql() {
        ModelData.initInstance(Host.app(), false);
        // The name comes from the default locale's language, so "en" gives
        // miniatlas_database_en.db; it must match the file ModelData created.
        String name = String.format("miniatlas_database_%s.db", Locale.getDefault().getLanguage());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.app().getDatabasePath(name).getPath(), null, 0);
        // Dropping Paginas leaves the database file present but broken, so the second initInstance
        // has to detect the damage and rebuild.
        db.execSQL("DROP TABLE Paginas");
        db.close();

        ModelData.initInstance(Host.app(), false);
        // Looking up article 1002 shows that the pages table is back with its content, not just
        // that the books were read.
        assertEquals(2, ModelData.getInstance().getBooks().size());
        assertEquals("Heart valves", ModelData.getInstance().getArticle(1002).title);
    }

    @Test
    public void answeringNoOpensTheHandsetAtlasWithTheShippedBooks() {
        SplashActivity splash = Host.launch();
        assertEquals(Host.app().getString(R.string.professional_question),
                shadowOf(Host.dialog()).getTitle().toString());
        Host.click(DialogInterface.BUTTON_NEGATIVE);

        MainHandsetActivity main = Host.next(splash);
        ListView books = (ListView) main.findViewById(R.id.list);
        assertEquals(2, ModelData.getInstance().getBooks().size());
        assertEquals("Cardiology", Host.rowText(books, 0));
        assertEquals("Dermatology", Host.rowText(books, 1));
    }
}

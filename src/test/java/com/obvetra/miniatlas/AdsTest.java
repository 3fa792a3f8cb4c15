/*
 * Checks which ad image each level of the browse path shows: the book list, a book's chapter list
 * and a chapter's article list. Each test writes single-colour PNGs under the internal file names
 * given by the ad strings. It then walks from the main activity to an article list and reads the
 * ad view's first pixel at each stop, so each colour shows which file was loaded. After the
 * professional flag is set, the atlas is launched again and walked a second time.
 */
package com.obvetra.miniatlas;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.obvetra.miniatlas.activities.SingleFragmentActivity;
import com.obvetra.miniatlas.activities.handset.MainHandsetActivity;
import com.obvetra.miniatlas.modeldata.ModelData;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes PNG compression and pixel reads real, so the colour written is the
 * colour read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {
    @Test
    public void booksChaptersAndArticlesShowTheirAdsAndAProfessionalGetsTheProfOnes() throws Exception {
        Host.boot();
        writeAd(R.string.ads_books, Color.RED);
        writeAd(R.string.ads_chapters, Color.GREEN);
        writeAd(R.string.ads_sponsor_default, Color.BLUE);
        writeAd(R.string.ads_books_prof, Color.YELLOW);
        writeAd(R.string.ads_chapters_prof, Color.CYAN);
        writeAd(R.string.ads_sponsor_default_prof, Color.MAGENTA);

        assertArrayEquals(new int[] { Color.RED, Color.GREEN, Color.BLUE }, adsOnTheWayToAnArticle(Host.startAtlas()));

        // join waits until the flag change completes, so the launch below reads the new value.
        ModelData.getInstance().setProfessional(true, true).join();
        assertArrayEquals(new int[] { Color.YELLOW, Color.CYAN, Color.MAGENTA },
                adsOnTheWayToAnArticle(Host.next(Host.launch())));
    }

    @Test
    public void aMissingAdFallsBackToTheDefaultOneAtEitherLevel() throws Exception {
        Host.boot();
        // Only the non-professional default is written, yet every level in both modes shows blue.
        // A missing level-specific or professional file therefore falls back to this one.
        writeAd(R.string.ads_sponsor_default, Color.BLUE);
        int[] blue = { Color.BLUE, Color.BLUE, Color.BLUE };
        assertArrayEquals(blue, adsOnTheWayToAnArticle(Host.startAtlas()));
        ModelData.getInstance().setProfessional(true, true).join();
        assertArrayEquals(blue, adsOnTheWayToAnArticle(Host.next(Host.launch())));
    }

    private static void writeAd(int name, int colour) throws Exception {
        // A 2x2 bitmap is enough because only pixel (0,0) is ever read. eraseColor fills every
        // pixel with the colour.
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (OutputStream out = new FileOutputStream(Utils.openInternalFile(Host.app(), Host.app().getString(name)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The ad colours of the book list, a book's chapter list and a chapter's article list. */
    private static int[] adsOnTheWayToAnArticle(MainHandsetActivity main) {
        int books = adColour(main);
        // Row 0 opens the first book, whose chapter list is in a new activity reached with
        // Host.next.
        Host.clickRow((ListView) main.findViewById(R.id.list), 0);
        SingleFragmentActivity chapters = Host.next(main);
        int chapter = adColour(chapters);
        // Clicking a chapter changes the list inside the same activity, so the third colour is
        // read from chapters again.
        Host.clickRow((ListView) chapters.findViewById(R.id.list_view), 0);
        return new int[] { books, chapter, adColour(chapters) };
    }

    private static int adColour(Activity activity) {
        ImageView ad = (ImageView) activity.findViewById(R.id.ad);
        // The ad drawable must be a BitmapDrawable. Any other drawable type makes this cast throw
        // ClassCastException.
        return ((BitmapDrawable) ad.getDrawable()).getBitmap().getPixel(0, 0);
    }
}

/*
 * Checks how the handset pager shows image-only pages and what share offers. The test writes a
 * 64×48 JPEG as the downloaded image for page 1004 and opens the first article of the first
 * chapter of the first book. It expects the bundled image_1001 bitmap, then, three pages on, the
 * downloaded file, and finally a share intent naming that file and the page title. NATIVE graphics
 * mode makes encoding and decoding real, so sameAs and getWidth compare actual pixels.
 */
package com.obvetra.miniatlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ActivityChooserModel;
import android.widget.ShareActionProvider;

import com.github.mikeortiz.TouchImageView;
import com.obvetra.miniatlas.activities.SingleFragmentActivity;
import com.obvetra.miniatlas.activities.handset.MainHandsetActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The handset pager shows image pages in a zoomable view, from a resource or a downloaded file;
 * and an article's downloaded image is shared.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewTest {
    @Test
    public void imageOnlyPagesShowTheBundledImageOrTheDownloadedFile() throws Exception {
        Host.boot();
        MainHandsetActivity main = Host.startAtlas();
        // 'Heart sounds' (page 1004) has no bundled image; an update downloaded one.
        File file = new File(main.getExternalFilesDir(null), "1004_image.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A width of 64 sets this image apart from the bundled one; JPEG quality is 90.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        SingleFragmentActivity articles = Host.openArticle(main, 0, 0, 0);
        ViewPager pager = (ViewPager) articles.findViewById(R.id.simple_pager_pager);
        // The resource is decoded the same way the app would decode it, so sameAs can compare the
        // two bitmaps pixel by pixel.
        Bitmap bundled = BitmapFactory.decodeResource(articles.getResources(), R.drawable.image_1001);
        assertTrue(shown(pager).sameAs(bundled));

        // Three next clicks move from the first page to the fourth, which the test expects to be
        // page 1004.
        for (int i = 0; i < 3; i++) {
            articles.findViewById(R.id.next).performClick();
        }
        assertEquals(64, shown(pager).getWidth());

        // Share offers the page's downloaded image.
        shadowOf(Looper.getMainLooper()).idle();
        // This is the chooser model ShareActionProvider uses with its default history file;
        // getIntent returns the share intent most recently set on it.
        Intent share = ActivityChooserModel.get(articles, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Heart sounds", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Assumes the page's root view is a TouchImageView whose drawable is a BitmapDrawable;
     * anything else fails the cast.
     */
    private static Bitmap shown(ViewPager pager) {
        return ((BitmapDrawable) ((TouchImageView) Host.currentPage(pager)).getDrawable()).getBitmap();
    }
}

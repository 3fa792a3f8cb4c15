/*
 * Checks an opened article's pager: the full-article and image-only modes, the text-size buttons
 * and their persistence, and the PDF and video buttons for downloaded files. Each test starts from
 * a booted app with the atlas open. Host.openArticle gives the pager activity, and shownText reads
 * the text view of the page Host.currentPage reports. download writes a file under the external
 * name an article uses, before that article is opened.
 */
package com.obvetra.miniatlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.obvetra.miniatlas.activities.SingleFragmentActivity;
import com.obvetra.miniatlas.fragments.VideoFragment;
import com.obvetra.miniatlas.modeldata.ModelData;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ArticleViewTest {
    @Before
    public void start() throws Exception {
        Host.boot();
        Host.startAtlas();
    }

    private static TextView shownText(SingleFragmentActivity pager) {
        // Returns null when the current page has no text view. The end of the first test uses this
        // to detect image-only mode.
        return (TextView) Host.currentPage(pager).findViewById(R.id.text);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void fullArticleModeAndTextSizeChangeThePagesStopAtTheEndsAndPersist() {
        SingleFragmentActivity pager = Host.openArticle(1, 0);
        assertEquals(View.VISIBLE, pager.findViewById(R.id.full_article_mode).getVisibility());
        // Before full-article mode the size buttons are GONE, so they cannot be clicked yet.
        assertEquals(View.GONE, pager.findViewById(R.id.font_text_greater).getVisibility());

        pager.findViewById(R.id.full_article_mode).performClick();
        assertEquals(View.VISIBLE, pager.findViewById(R.id.font_text_greater).getVisibility());
        TextView text = shownText(pager);
                assertTrue(text.getText().toString().startsWith("The heart has four chambers"));
        float medium = text.getTextSize();
        assertEquals(pager.getResources().getDimension(R.dimen.article_text_medium), medium, 0.01f);

        // One step up from medium reaches the largest size, where the greater button disables
        // itself.
        pager.findViewById(R.id.font_text_greater).performClick();
        assertFalse(pager.findViewById(R.id.font_text_greater).isEnabled());
        assertTrue(shownText(pager).getTextSize() > medium);
        // Two steps down pass medium and reach the smallest size, which disables the smaller
        // button. The size must end below medium.
        pager.findViewById(R.id.font_text_smaller).performClick();
        pager.findViewById(R.id.font_text_smaller).performClick();
        assertFalse(pager.findViewById(R.id.font_text_smaller).isEnabled());
        assertTrue(shownText(pager).getTextSize() < medium);

        // Saving may finish later, so the check repeats. Each try reloads ModelData from storage,
        // which proves both the mode and SMALL were persisted and not only held in memory.
        Host.runUntil(() -> {
            ModelData.initInstance(Host.app(), false);
            return ModelData.getInstance().getShowFullArticle()
                    && ModelData.getInstance().getTextSize() == ModelData.TextSize.SMALL;
        });

        // Image-only mode hides the size buttons and leaves the page without a text view, so
        // shownText returns null.
        pager.findViewById(R.id.image_only_article_mode).performClick();
        assertEquals(View.GONE, pager.findViewById(R.id.font_text_smaller).getVisibility());
        assertNull(shownText(pager));
    }

    private static void download(String name) throws IOException {
        try (FileOutputStream out = new FileOutputStream(Utils.openExternalFile(Host.app(), name))) {
            // Only four header bytes are written, and the video test uses the same bytes. These
            // tests check a file's presence and name, not its content.
            out.write(new byte[] { '%', 'P', 'D', 'F' });
        }
    }

    @Test
    public void aDownloadedPdfOpensInAnAppOrExplainsThatThereIsNone() throws IOException {
        download("1004_doc.pdf");
        // Full-article mode is set before the article opens, so its page is built in that mode.
        ModelData.getInstance().setShowFullArticle(true);
        SingleFragmentActivity pager = Host.openArticle(1, 3);
        View pdfButton = Host.currentPage(pager).findViewById(R.id.pdf_button);
        pdfButton.performClick();
        Intent view = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer's URI ends in miniatlas.pdf rather than 1004_doc.pdf, the downloaded name.
        assertTrue(view.getData().getPath().endsWith("miniatlas.pdf"));

        // With checkActivities(true), starting an activity that nothing resolves fails. The second
        // click must therefore show the pdf_no_app dialog instead of starting a viewer.
        shadowOf(Host.app()).checkActivities(true);
        pdfButton.performClick();
        AlertDialog noApp = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Host.app().getString(R.string.pdf_no_app), shadowOf(noApp).getTitle().toString());
    }

    @Test
    public void aDownloadedVideoPlaysInTheVideoFragment() throws IOException {
        download("1003_video.m4v");
        ModelData.getInstance().setShowFullArticle(true);
        SingleFragmentActivity pager = Host.openArticle(1, 2);
        Host.currentPage(pager).findViewById(R.id.video_button).performClick();
        // The fragment transaction runs on the main looper. Idling it commits the transaction
        // before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();
        VideoFragment video = (VideoFragment) pager.getSupportFragmentManager().findFragmentByTag(VideoFragment.TAG);
        assertNotNull(video);
        // Unlike the PDF, the video is played from a URI that keeps the downloaded file's own
        // name.
        assertTrue(shadowOf((VideoView) video.getView().findViewById(R.id.video)).getVideoURIString()
                .endsWith("1003_video.m4v"));
    }
}

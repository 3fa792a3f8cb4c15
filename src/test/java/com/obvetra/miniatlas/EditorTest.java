/*
 * Drives the image editor inside the app, starting from the editor of page 1001. Before each test
 * the app boots, the splash question gets its negative answer, and the first article's pager is
 * opened from the main activity. The editor is then opened from the pager's menu. The main
 * activity is paused and stopped while the pager works, and mMain is kept so it can be brought
 * back for the gallery. drag turns page-image points into view points. The tests cover strokes
 * with a picked colour and saving, the question on leaving unsaved, and the saved image in the
 * gallery, its share intent and reopening it.
 */
package com.obvetra.miniatlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ActivityChooserModel;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ShareActionProvider;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlenex.views.EditView;
import com.github.mikeortiz.TouchImageView;
import com.obvetra.miniatlas.activities.SingleFragmentActivity;
import com.obvetra.miniatlas.activities.handset.MainHandsetActivity;
import com.obvetra.miniatlas.fragments.EditFragment;
import com.obvetra.miniatlas.fragments.GalleryFragment;
import com.obvetra.miniatlas.modeldata.ModelData;
import com.weltabex.atividades.miniatlas.SplashActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openintents.colorpicker.ColorPickerActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The image editor and the gallery, from the editor of 'Heart chambers' (page 1001, 320x240), at a phone's density. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class EditorTest {
    /**
     * Kept as a controller rather than an activity, so its lifecycle can later be moved on with
     * restart and resume.
     */
    private ActivityController<MainHandsetActivity> mMain;
    private SingleFragmentActivity mPager;

    @Before
    public void openTheEditorOfHeartChambers() throws Exception {
        Host.boot();
        SplashActivity splash = Host.launch();
        Host.click(DialogInterface.BUTTON_NEGATIVE);
        mMain = Host.nextController(splash);
        // The first article of the first chapter of the first book, whose page image is 1001.
        mPager = Host.openArticle(mMain.get(), 0, 0, 0);
        // Stopping main leaves the pager as the only resumed activity.
        mMain.pause().stop();
        Host.menu(mPager, R.id.edit);
    }

    @Test
    public void strokesUndoRedoAPickedColourAndSave() {
        // A line along y 60 from x 100 to 220 of the page. Undo removes it and redo brings the one
        // stroke back.
        drag(100, 60, 220, 60);
        mPager.findViewById(R.id.undo_edit_view).performClick();
        assertEquals(0, editView().getStrokes().size());
        mPager.findViewById(R.id.redo_edit_view).performClick();
        assertEquals(1, editView().getStrokes().size());

        mPager.findViewById(R.id.palette_edit_view).performClick();
        // The palette starts a picker for a result. The test builds that picker from the same
        // intent, sets saturation and value to 100, presses OK and passes its result back to the
        // pager.
        ShadowActivity.IntentForResult request = shadowOf(mPager).getNextStartedActivityForResult();
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, request.intent).setup().get();
        ((SeekBar) picker.findViewById(R.id.saturation)).setProgress(100);
        ((SeekBar) picker.findViewById(R.id.value)).setProgress(100);
        picker.findViewById(R.id.ok).performClick();
        shadowOf(mPager).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ((Spinner) mPager.findViewById(R.id.tool_spinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        drag(60, 40, 260, 200);

        Host.menu(mPager, R.id.menu_save);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        Bitmap saved = ModelData.getInstance().getEditedImage(1001).draw(Host.app());
        // (160,60) lies on the first line and inside the box. It stays black, so the box does not
        // cover it.
        assertEquals(Color.BLACK, saved.getPixel(160, 60));
        assertEquals(Color.RED, saved.getPixel(60, 120));
        assertEquals(Color.RED, saved.getPixel(160, 200));
        File file = new File(Host.app().getExternalFilesDir(null), "edited_1001.png");
        // The PNG in the external files directory may be written after the save returns, so the
        // test waits until it decodes.
        Host.runUntil(() -> BitmapFactory.decodeFile(file.getPath()) != null);
        Bitmap stored = BitmapFactory.decodeFile(file.getPath());
        assertEquals(320, stored.getWidth());
        // Away from the strokes the saved image is the page image, pixel for pixel.
        BitmapFactory.Options unscaled = new BitmapFactory.Options();
        // Decoding unscaled keeps the page at 320x240. That way (310,230), far from every stroke,
        // refers to the same pixel in the page, the drawn image and the stored file.
        unscaled.inScaled = false;
        int page = BitmapFactory.decodeResource(Host.app().getResources(), R.drawable.image_1001, unscaled).getPixel(310, 230);
        assertEquals(page, saved.getPixel(310, 230));
        assertEquals(page, stored.getPixel(310, 230));

        // Back after a save closes the editor without asking. The latest dialog must not be
        // showing, so no unsaved-changes question is up.
        mPager.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(editor());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingWithUnsavedStrokesAsksThenStaysOrDiscardsBackToTheImage() {
        drag(100, 120, 220, 120);
        mPager.onBackPressed();
        assertEquals("Unsaved changes", shadowOf(Host.dialog()).getTitle());
        // The neutral button keeps the editor open with the stroke.
        Host.click(DialogInterface.BUTTON_NEUTRAL);
        assertNotNull(editor());

        mPager.onBackPressed();
        // The negative button discards the stroke. The editor closes, page 1001 has no saved
        // image, and the pager shows a TouchImageView page again.
        Host.click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(editor());
        assertNull(ModelData.getInstance().getEditedImage(1001));
        assertTrue(Host.currentPage((ViewPager) mPager.findViewById(R.id.simple_pager_pager)) instanceof TouchImageView);
    }

    @Test
    public void savedOnLeavingThenTheGalleryListsShowsSharesAndEditsIt() {
        drag(100, 60, 220, 60);
        mPager.onBackPressed();
        // Positive saves while leaving. The editor may close later, so the test waits for its
        // fragment to go.
        Host.click(DialogInterface.BUTTON_POSITIVE);
        Host.runUntil(() -> editor() == null);

        // The main activity returns to the front, and its gallery is tab 1.
        mMain.restart().resume();
        mMain.get().getActionBar().getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        GalleryFragment gallery = (GalleryFragment) mMain.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":1");
        ListView list = gallery.getListView();
        assertEquals("Heart chambers", Host.rowText(list, 0));
        Host.clickRow(list, 0);
        SingleFragmentActivity images = Host.next(mMain.get());
        assertEquals("1 of 1", ((TextView) images.findViewById(R.id.simple_pager_text)).getText().toString());
        TouchImageView shown = (TouchImageView) Host.currentPage((ViewPager) images.findViewById(R.id.simple_pager_pager));
        // A red channel under 80 at (160,60) shows that the dark stroke is in the image the
        // gallery displays.
        assertTrue(Color.red(((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(160, 60)) < 80);

        // The share provider's intent, kept in its chooser model.
        File file = new File(Host.app().getExternalFilesDir(null), "edited_1001.png");
        Intent intent = ActivityChooserModel.get(images, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
        assertEquals("image/jpg", intent.getType());
        // The shared stream is the URI of edited_1001.png in the external files directory.
        assertEquals(Uri.fromFile(file), intent.getParcelableExtra(Intent.EXTRA_STREAM));

        Host.menu(images, R.id.edit);
        EditView editView = (EditView) images.findViewById(R.id.edit_view);
        // Reopening the saved image loads its one stroke unmodified, so back leaves without asking
        // and returns to the TouchImageView page.
        assertEquals(1, editView.getStrokes().size());
        assertFalse(editView.hasModifications());
        images.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.currentPage((ViewPager) images.findViewById(R.id.simple_pager_pager)) instanceof TouchImageView);
    }

    private EditView editView() {
        return (EditView) mPager.findViewById(R.id.edit_view);
    }

    /**
     * Null once the editor fragment has been removed. The tests use this to see the editor close.
     */
    private Fragment editor() {
        return mPager.getSupportFragmentManager().findFragmentByTag(EditFragment.TAG);
    }

    /** Drags between two points of the page image, which the editor fits and centres in its view. */
    private void drag(float x0, float y0, float x1, float y1) {
        EditView view = editView();
        // The page is fitted with the smaller ratio and centred. For example, a 720x960 view gives
        // scale min(2.25, 4) = 2.25, left 0 and top (960 - 540) / 2 = 210, so page point (100,60)
        // becomes (225,345).
        float scale = Math.min(view.getWidth() / 320f, view.getHeight() / 240f);
        float left = (view.getWidth() - 320 * scale) / 2;
        float top = (view.getHeight() - 240 * scale) / 2;
        Host.drag(view, left + x0 * scale, top + y0 * scale, left + x1 * scale, top + y1 * scale);
    }
}

/*
 * Checks EditView alone, inside a bare activity, showing page 1001 with red as the current colour.
 * Strokes come from Host.drag, and the drag points below are read as image points. The tests cover
 * the undo and redo stack with its modification bit, and an EditedImage that is serialised and
 * drawn back at the page's size. They also cover the text tool's dialog and a pan made with the
 * move tool.
 */
package com.obvetra.miniatlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.EditText;

import com.fenlenex.views.EditView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The editor's own rules, on page 1001 (320x240); an unsized view takes touches in image pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditViewTest {
    /**
     * Recreated before each test on a fresh activity, so no stroke or flag carries over between
     * tests.
     */
    private EditView mView;

    @Before
    public void openPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mView = new EditView(activity, null);
        mView.setImagePage(1001);
        mView.setCurrentColor(Color.RED);
    }

    @Test
    public void undoRedoStackAndModificationBit() {
        // Undo on an empty stack changes nothing and sets no modification.
        mView.undo();
        assertFalse(mView.hasModifications());
        Host.drag(mView, 10, 10, 50, 10);
        assertTrue(mView.hasModifications());
        // The bit is cleared before each undo and redo, which shows that each of them sets it
        // again on its own.
        mView.cleanModificationsBit();
        mView.undo();
        assertTrue(mView.hasModifications());
        assertEquals(0, mView.getStrokes().size());
        mView.cleanModificationsBit();
        mView.redo();
        assertTrue(mView.hasModifications());
        assertEquals(1, mView.getStrokes().size());

        // A new stroke after an undo drops the redo entry. Redo then leaves one stroke, the new
        // one, rather than two.
        mView.undo();
        Host.drag(mView, 10, 20, 50, 20);
        mView.redo();
        assertEquals(1, mView.getStrokes().size());

        // Loading an EditedImage clears the modification bit, and loading it after an undo
        // restores its one stroke. Changing the page clears both strokes and bit.
        EditView.EditedImage saved = mView.getEditedImage();
        mView.setEditedImage(saved);
        assertFalse(mView.hasModifications());
        mView.undo();
        mView.setEditedImage(saved);
        assertEquals(1, mView.getStrokes().size());
        mView.setImagePage(1002);
        assertFalse(mView.hasModifications());
        assertEquals(0, mView.getStrokes().size());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void editedImageSurvivesSerializationAndDrawsAtFullSizeErasingInkOnly() throws Exception {
        // A red line along y 60 from x 20 to 300, then an eraser drag down the column at x 160
        // across it.
        Host.drag(mView, 20, 60, 300, 60);
        mView.setEditMode(EditView.EditMode.ERASER);
        Host.drag(mView, 160, 40, 160, 80);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A Java serialisation round trip. The copy that is read back is what gets drawn, not the
        // view.
        new ObjectOutputStream(bytes).writeObject(mView.getEditedImage());
        EditView.EditedImage copy = (EditView.EditedImage) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();

        Bitmap drawn = copy.draw(Host.app());
        BitmapFactory.Options unscaled = new BitmapFactory.Options();
        // inScaled false keeps the resource at its own pixel size. Otherwise the xhdpi density
        // would scale the decoded page, and its pixels would not line up with the 320x240 drawing.
        unscaled.inScaled = false;
        Bitmap page = BitmapFactory.decodeResource(Host.app().getResources(), R.drawable.image_1001, unscaled);
        assertEquals(320, drawn.getWidth());
        assertEquals(240, drawn.getHeight());
        // x 100 is on the line but away from the eraser, so it stays red. At x 160 the ink is gone
        // and the pixel equals the page's own pixel.
        assertEquals(Color.RED, drawn.getPixel(100, 60));
        assertEquals(page.getPixel(160, 60), drawn.getPixel(160, 60));
    }

    @Test
    public void textAsksForItsWordsAndMoveOnlyPans() {
        mView.setEditMode(EditView.EditMode.TEXT);
        // A drag with no movement is a tap. In TEXT mode it opens a dialog whose EditText takes
        // the words.
        Host.drag(mView, 50, 50, 50, 50);
        ((EditText) shadowOf(Host.dialog()).getView()).setText("LV");
        // Confirming with the positive button adds the text as one stroke.
        Host.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, mView.getStrokes().size());

        mView.setEditMode(EditView.EditMode.MOVE);
        // MOVE pans the view and adds no stroke.
        Host.drag(mView, 0, 0, 30, 0);
        assertEquals(1, mView.getStrokes().size());
        mView.setEditMode(EditView.EditMode.PENCIL);
        // The checks show that the 30-pixel pan shifted the mapping. This drag covers image x 100
        // to 160, so x 110 is red and x 180 is not.
        Host.drag(mView, 130, 60, 190, 60);
        Bitmap drawn = mView.getEditedImage().draw(Host.app());
        assertEquals(Color.RED, drawn.getPixel(110, 60));
        assertNotEquals(Color.RED, drawn.getPixel(180, 60));
    }
}

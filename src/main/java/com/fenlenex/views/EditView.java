/*
 * A drawing view over a page image. The page is fitted, centred and then panned by one matrix that
 * both drawing and touch handling use, so strokes are stored in image pixels and stay aligned at
 * any view size. A touch builds a Stroke for the current tool, and the stroke joins the list on
 * release; text is added after a dialog instead. Undo moves the last stroke to a redo stack and
 * redo moves it back, while any new stroke empties that stack. EditedImage holds a page and its
 * strokes for storage and can render them over the full-size page without a view.
 */
package com.fenlenex.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.Utils;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a page image and lets the user draw on it. The strokes are kept in image coordinates.
 */
public class EditView extends View {
    /**
     * A drag never builds a stroke in MOVE or TEXT: MOVE pans the view and TEXT opens a dialog on
     * release.
     */
    public enum EditMode { PENCIL, ERASER, MOVE, SQUARE, CIRCLE, ARROW, TEXT }

    /**
     * One drawn item, in image coordinates.
     */
    public static class Stroke implements Serializable {
        private static final long serialVersionUID = 1L;
        private final EditMode mMode;
        private final int mColor;
        /**
         * Line width, or text size for TEXT, already converted to image pixels.
         */
        private final float mSize;
        // Each point is {x, y}. Shapes keep only the first and the last point.
        private final ArrayList<float[]> mPoints = new ArrayList<float[]>();
        /**
         * Set only on TEXT strokes, after the user confirms the dialog.
         */
        private String mText;

        public Stroke(EditMode mode, int color, float size) {
            mMode = mode;
            mColor = color;
            mSize = size;
        }

        private void addPoint(float x, float y) {
            mPoints.add(new float[] { x, y });
        }

        /**
         * Sets the end point of a shape.
         */
        private void setEnd(float x, float y) {
            // For a shape, index 1 is the end point and is replaced on every move, so a drag keeps
            // exactly two points.
            if (mPoints.size() > 1) {
                mPoints.set(1, new float[] { x, y });
            } else {
                addPoint(x, y);
            }
        }

        private void draw(Canvas canvas) {
            if (mPoints.isEmpty()) {
                return;
            }
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(mColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(mSize);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            float[] start = mPoints.get(0);
            // With a single point, start and end are the same, which gives a zero-size rect or
            // line.
            float[] end = mPoints.get(mPoints.size() - 1);

            switch (mMode) {
                case ERASER:
                    // Clears the ink of the strokes drawn before, on the strokes layer.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    // Fall through: drawn as a freehand path.
                case PENCIL:
                    Path path = new Path();
                    path.moveTo(start[0], start[1]);
                    // The loop begins with the first point again, so its first lineTo adds no
                    // length.
                    for (float[] p : mPoints) {
                        path.lineTo(p[0], p[1]);
                    }
                    // A single point still leaves a dot.
                    if (mPoints.size() == 1) {
                        // The 0.1-pixel segment gives the path some length for the round cap to
                        // paint.
                        path.lineTo(start[0] + 0.1f, start[1]);
                    }
                    canvas.drawPath(path, paint);
                    break;
                case SQUARE:
                    canvas.drawRect(rect(start, end), paint);
                    break;
                case CIRCLE:
                    canvas.drawOval(rect(start, end), paint);
                    break;
                case ARROW:
                    canvas.drawLine(start[0], start[1], end[0], end[1], paint);
                    // Head: two lines at 30 degrees from the end, back along the line.
                    double angle = Math.atan2(end[1] - start[1], end[0] - start[0]);
                    // With size 5, each side of the head is 20 image pixels long.
                    float head = mSize * 4;
                    Path arrowHead = new Path();
                    // Each barb starts back from the end along the line's angle turned by minus or
                    // plus PI/6. Example: a line pointing right has angle 0, so with a head of 20
                    // the barbs start at end x minus 17.3, end y plus 10 and minus 10.
                    arrowHead.moveTo((float) (end[0] - head * Math.cos(angle - Math.PI / 6)),
                            (float) (end[1] - head * Math.sin(angle - Math.PI / 6)));
                    arrowHead.lineTo(end[0], end[1]);
                    arrowHead.lineTo((float) (end[0] - head * Math.cos(angle + Math.PI / 6)),
                            (float) (end[1] - head * Math.sin(angle + Math.PI / 6)));
                    canvas.drawPath(arrowHead, paint);
                    break;
                case TEXT:
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(mSize);
                    // The text's baseline starts at the tapped point.
                    canvas.drawText(mText, start[0], start[1], paint);
                    break;
                default:
                    break;
            }
        }

        /**
         * Orders the corners so that a drag up or to the left still gives a positive rect: (10,40)
         * and (30,20) give left 10, top 20, right 30, bottom 40.
         */
        private static RectF rect(float[] a, float[] b) {
            return new RectF(Math.min(a[0], b[0]), Math.min(a[1], b[1]),
                    Math.max(a[0], b[0]), Math.max(a[1], b[1]));
        }
    }

    /**
     * A page with its strokes. Stored in the database by Java serialization.
     */
    public static class EditedImage implements Serializable {
        private static final long serialVersionUID = 1L;
        private final int mPage;
        /**
         * Keeps the list it is given by reference; getEditedImage always hands in a fresh copy.
         */
        private final ArrayList<Stroke> mStrokes;

        public EditedImage(int page, ArrayList<Stroke> strokes) {
            mPage = page;
            mStrokes = strokes;
        }

        public int getPage() {
            return mPage;
        }

        /**
         * @return the page image at full size with the strokes drawn on it.
         */
        public Bitmap draw(Context context) {
            // The page has to load here, since loadImage returns null when there is no bundled or
            // downloaded image.
            Bitmap image = loadImage(context, mPage);
            // A new ARGB_8888 bitmap of the page's size receives the page and then the strokes in
            // the same coordinates, with no matrix.
            Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(image, new Matrix(), null);
            // The decoded page is no longer used once it has been copied.
            image.recycle();
            // Strokes are in image pixels, so they are drawn unscaled on the full-size bitmap.
            drawStrokes(canvas, mStrokes, null);
            return bitmap;
        }

        public String getFileName() {
            return "edited_" + mPage + ".png";
        }

        public URI getFileURI(Context context) {
            return Utils.getFileURI(context, getFileName());
        }

        public Uri getFileUri(Context context) {
            return Utils.getFileUri(context, getFileName());
        }
    }

    private int mPage;
    private Bitmap mImage;
    /**
     * Lists are always copied on the way in and out, so callers never share this list.
     */
    private ArrayList<Stroke> mStrokes = new ArrayList<Stroke>();
    /**
     * Holds the undone strokes, with the most recent on top.
     */
    private ArrayList<Stroke> mRedoStrokes = new ArrayList<Stroke>();
    // The stroke being drawn, not yet in mStrokes.
    private Stroke mCurrentStroke;
    private EditMode mEditMode = EditMode.PENCIL;
    /**
     * Starts at 0, fully transparent, until setCurrentColor is called.
     */
    private int mCurrentColor;
    /**
     * In view pixels; turned into image pixels when a stroke starts.
     */
    private float mStrokeSize = 5;
    /**
     * Set by every change to the strokes, and cleared by setImagePage and by
     * cleanModificationsBit.
     */
    private boolean mModified;
    // Pan of the MOVE tool, in view pixels.
    private float mPanX, mPanY;
    // Last touch point in view pixels, for the MOVE tool.
    private float mLastX, mLastY;
    private final Paint mImagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public EditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Opens a page with no strokes.
     */
    public void setImagePage(int page) {
        mPage = page;
        mImage = loadImage(getContext(), page);
        mStrokes = new ArrayList<Stroke>();
        mRedoStrokes.clear();
        mCurrentStroke = null;
        mPanX = 0;
        mPanY = 0;
        mModified = false;
        invalidate();
    }

    /**
     * Opens the page of an edited image with its strokes.
     */
    public void setEditedImage(EditedImage editedImage) {
        setImagePage(editedImage.getPage());
        // Must come after setImagePage, which empties mStrokes; an edited image therefore opens as
        // unmodified.
        mStrokes = new ArrayList<Stroke>(editedImage.mStrokes);
    }

    /**
     * @return a new edited image with a copy of the current strokes.
     */
    public EditedImage getEditedImage() {
        return new EditedImage(mPage, new ArrayList<Stroke>(mStrokes));
    }

    /**
     * Replaces the strokes, for example when restoring a saved state. Counts as a modification.
     */
    public void setStrokes(ArrayList<Stroke> strokes) {
        mStrokes = strokes == null ? new ArrayList<Stroke>() : new ArrayList<Stroke>(strokes);
        mRedoStrokes.clear();
        mModified = true;
        invalidate();
    }

    public ArrayList<Stroke> getStrokes() {
        return new ArrayList<Stroke>(mStrokes);
    }

    public void setEditMode(EditMode editMode) {
        mEditMode = editMode;
    }

    public EditMode getEditMode() {
        return mEditMode;
    }

    public void setCurrentColor(int color) {
        mCurrentColor = color;
    }

    public int getCurrentColor() {
        return mCurrentColor;
    }

    /**
     * Size in view pixels of new strokes, or of new text.
     */
    public void setStrokeSize(long size) {
        // The long is narrowed to a float.
        mStrokeSize = size;
    }

    public void undo() {
        if (!mStrokes.isEmpty()) {
            // Example: with strokes A, B, C and an empty redo stack, undo leaves A, B and redo
            // holds C; a second undo leaves A with redo C, B; redo brings back B first.
            mRedoStrokes.add(mStrokes.remove(mStrokes.size() - 1));
            mModified = true;
            invalidate();
        }
    }

    public void redo() {
        if (!mRedoStrokes.isEmpty()) {
            mStrokes.add(mRedoStrokes.remove(mRedoStrokes.size() - 1));
            mModified = true;
            invalidate();
        }
    }

    public boolean hasModifications() {
        return mModified;
    }

    public void cleanModificationsBit() {
        mModified = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bitmap gets the matrix directly and the strokes get it through concat, so both use
        // the same mapping.
        Matrix matrix = imageMatrix();
        if (mImage != null) {
            canvas.drawBitmap(mImage, matrix, mImagePaint);
        }
        // save and restore undo the concat, so nothing drawn after this is transformed.
        canvas.save();
        canvas.concat(matrix);
        drawStrokes(canvas, mStrokes, mCurrentStroke);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Touch point and stroke size in image coordinates.
        Matrix inverse = new Matrix();
        // The inverse maps view pixels back to image pixels. Example: a 1000-pixel-wide image in a
        // 500-pixel view has scale 0.5, so a touch 100 pixels right of the image's left edge maps
        // to x 200, and a stroke size of 5 maps to 10.
        imageMatrix().invert(inverse);
        float[] point = { x, y };
        inverse.mapPoints(point);
        float size = inverse.mapRadius(mStrokeSize);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                // MOVE only records where the drag starts, and TEXT waits for the release.
                if (mEditMode != EditMode.MOVE && mEditMode != EditMode.TEXT) {
                    mCurrentStroke = new Stroke(mEditMode, mCurrentColor, size);
                    mCurrentStroke.addPoint(point[0], point[1]);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                moveTo(x, y, point);
                break;
            case MotionEvent.ACTION_UP:
                // The release point is applied first, so a tap with a shape tool still gets an end
                // point equal to its start.
                moveTo(x, y, point);
                if (mCurrentStroke != null) {
                    addStroke(mCurrentStroke);
                    mCurrentStroke = null;
                } else if (mEditMode == EditMode.TEXT) {
                    askText(point[0], point[1], size);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops its stroke without adding it, so there is nothing to
                // undo.
                mCurrentStroke = null;
                break;
            default:
                break;
        }
        invalidate();
        // Returning true keeps the rest of the gesture coming to this view after ACTION_DOWN.
        return true;
    }

    /**
     * Pans the view or extends the current stroke to the touch point.
     */
    private void moveTo(float x, float y, float[] point) {
        if (mEditMode == EditMode.MOVE) {
            // The pan grows by the finger's movement since the last event in view pixels, so the
            // image follows the finger one to one at any scale.
            mPanX += x - mLastX;
            mPanY += y - mLastY;
            mLastX = x;
            mLastY = y;
        } else if (mCurrentStroke != null) {
            if (mEditMode == EditMode.PENCIL || mEditMode == EditMode.ERASER) {
                mCurrentStroke.addPoint(point[0], point[1]);
            } else {
                mCurrentStroke.setEnd(point[0], point[1]);
            }
        }
    }

    /**
     * Asks the user for a text and adds it at the given image point.
     */
    private void askText(final float x, final float y, final float size) {
        // Colour and size are fixed when the dialog opens, so changing tools before confirming
        // does not affect the text.
        final int color = mCurrentColor;
        final EditText input = new EditText(getContext());
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.tool_text)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString();
                        // Empty text adds no stroke and leaves the redo stack as it was.
                        if (text.length() > 0) {
                            Stroke stroke = new Stroke(EditMode.TEXT, color, size);
                            stroke.addPoint(x, y);
                            stroke.mText = text;
                            addStroke(stroke);
                            // Needed because the confirmation comes after onTouchEvent has already
                            // invalidated the view.
                            invalidate();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void addStroke(Stroke stroke) {
        mStrokes.add(stroke);
        // A new stroke starts a new history, so the undone strokes can no longer be redone.
        mRedoStrokes.clear();
        mModified = true;
    }

    /**
     * Maps image coordinates to the view: the image fitted and centred in the view, then panned.
     */
    private Matrix imageMatrix() {
        Matrix matrix = new Matrix();
        if (mImage != null && getWidth() > 0 && getHeight() > 0) {
            // Example: a 1000×2000 image in a 500×500 view gives min(0.5, 0.25) = 0.25, so it is
            // drawn 250×500, offset 125 horizontally and 0 vertically.
            float scale = Math.min((float) getWidth() / mImage.getWidth(), (float) getHeight() / mImage.getHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate((getWidth() - mImage.getWidth() * scale) / 2, (getHeight() - mImage.getHeight() * scale) / 2);
        }
        // Added in view pixels after scaling, so the pan is not scaled; with no image or before
        // layout, only the pan applies.
        matrix.postTranslate(mPanX, mPanY);
        return matrix;
    }

    /**
     * Draws the strokes on their own layer, so the eraser clears only their ink, then puts the
     * layer over what the canvas already holds.
     */
    @SuppressWarnings("deprecation")
    private static void drawStrokes(Canvas canvas, List<Stroke> strokes, Stroke current) {
        // The flag form also exists before API 21.
        int count = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
        for (Stroke stroke : strokes) {
            stroke.draw(canvas);
        }
        if (current != null) {
            current.draw(canvas);
        }
        // Popping the layer composites the strokes over what the canvas already held, such as the
        // page image.
        canvas.restoreToCount(count);
    }

    /**
     * @return the page image at full size: the bundled drawable, else the downloaded file, or null.
     */
    private static Bitmap loadImage(Context context, int page) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inScaled false keeps the image's own pixel size at any screen density, so the view and
        // EditedImage.draw use the same image coordinates.
        opts.inScaled = false;
        int resourceID = Utils.getImageResource(context, page);
        // A resource ID of 0 is taken to mean no bundled image for this page.
        if (resourceID != 0) {
            return BitmapFactory.decodeResource(context.getResources(), resourceID, opts);
        }
        File file = Utils.getImageFile(context, page);
        return file == null ? null : BitmapFactory.decodeFile(file.getPath(), opts);
    }
}

/*
 * Image helpers for the moon display. drawPhaseMask copies a square source into a new bitmap and
 * erases a region bounded by the right half of the square and half of an ellipse. For a negative
 * factor it then turns the result by the app's rotation angle through rotate. renderSignBitmap
 * draws one shadowed, right-aligned string into a square bitmap sized from the text size, and
 * padTwoLines evens two text lines with leading spaces. drawPhaseMask always recycles its source
 * and rotate recycles its input whenever it turns it, so callers keep only the returned bitmap.
 */
package com.melrodex.lunisolar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * Returns a bitmap of a phase mask drawn with canvas,
 * renders sign bitmaps and pads two lines of text.
 */

public final class BitmapHelper {

    /**
     * Index 0 holds a space and indexes 1 to 12 the letters a to l; getLetters returns this array
     * itself, so a change made by one caller is seen by all.
     */
    private final String[] letters = {" ", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l"};

    /**
     * The angle is in radians. A turn that is not a multiple of 90 degrees yields a larger
     * bounding bitmap, and the crop takes a width-by-height window from its middle, using the
     * width difference as both the x and the y offset. For example, a 100 px square turned 45
     * degrees grows to about 141 px, so the offset is 20. A zero angle or a null bitmap comes back
     * untouched and unrecycled.
     */
    public final Bitmap rotate(Bitmap bitmap, double angle) {

        if (angle != 0 && bitmap != null) {
            float degrees = (float) Math.toDegrees(angle);
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            // crop the enlarged rotated bitmap back to the original size around its centre
            int offset = (rotated.getWidth() - width) / 2;
            // The input is recycled as soon as the rotated copy exists, so the caller's reference
            // must not be drawn again.
            bitmap.recycle();
            bitmap = Bitmap.createBitmap(rotated, offset, offset, width, height);
        }
        return bitmap;
    }

    /**
     * angle sets the ellipse's half-width as a fraction of size: with size 100 and angle 0.25 its
     * bounds run from 25 to 75, and at 0.5 both bounds are 50, so the arc collapses onto the
     * centre line. Only the source's width is read, and it sets both sides of the new bitmap.
     */
    public final Bitmap drawPhaseMask(Bitmap source, double angle, double viewAngle, boolean waning,
                         double factor) {

        if (source == null) {
            throw new NullPointerException();
        }
        int size = source.getWidth();

        Paint p = new Paint();
        p.setAntiAlias(true);
        // CLEAR makes the filled path erase pixels to transparent instead of painting them.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        p.setStyle(Paint.Style.FILL);

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        // The source is copied first so the path erases from the copy; ARGB_8888 gives the copy an
        // alpha channel to erase into.
        c.drawBitmap(source, 0, 0, null);

        int center = Math.round(size / 2.0f);
        int left = (int) Math.round((size * angle));
        int right = (int) Math.round(size - (size * angle));
        RectF rect = new RectF();
        boolean border = false;
        Path.FillType fillType;
        int degree;

        // In both directions an angle above 0.5 picks the border case. Start angle 270 sweeps
        // clockwise through the ellipse's right side and 90 through its left side, since Android
        // angles grow clockwise from the positive x axis.
        if (waning) {
            // Under EVEN_ODD an area covered by both contours is kept. With 270 the erased part is
            // the right half minus the ellipse's right half; with 90 it is the right half plus the
            // ellipse's left half. INVERSE_EVEN_ODD erases the complement instead.
            fillType = Path.FillType.EVEN_ODD;
            if (angle > 0.5) {
                degree = 270;
                border = true;
            } else {
                degree = 90;
            }
        } else {
            fillType = Path.FillType.INVERSE_EVEN_ODD;
            if (angle <= 0.5) {
                degree = 270;
            } else {
                degree = 90;
                border = true;
            }
        }
        // swapped bounds make the arc bulge the other way
        if (border) {
            // Above 0.5, size*angle exceeds size-size*angle (75 against 25 for size 100), so the
            // swap puts the smaller bound on the left before the rect is set.
            int l = left;
            left = right;
            right = l;
        }
        rect.set(left, 0, right, size);

        Path path = new Path();
        // This first contour outlines the right half of the square from the top centre; it is left
        // open and the fill closes it back to its start.
        path.moveTo(center, 0);
        path.lineTo(size, 0);
        path.lineTo(size, size);
        path.lineTo(center, size);
        path.addArc(rect, degree, 180);

        path.setFillType(fillType);
        c.drawPath(path, p);

        source.recycle();
        // rotate with 0 returns the bitmap unchanged, so only a negative factor turns the mask.
        return (factor < 0) ? rotate(bitmap, AppState.instance.getRotationAngle()) : rotate(bitmap, 0);
    }

    /**
     * The bitmap side is four times textSize*scale and the text is three times textSize*scale. The
     * text is right-aligned with its baseline at a point 5*scale in from the right and bottom
     * edges. With textSize 10 and scale 2 the bitmap is 80 px, the text size is 60, and the anchor
     * is (70, 70).
     */
    public final Bitmap renderSignBitmap(Typeface font, String sign, float textSize, int color, float scale) {
        int size = (int) (textSize * scale * 4);
        Bitmap myBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(myBitmap);
        int shadowRadius = 2;
        int shadowOffset = 1;
        float tPos = size - 5 * scale;
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setTypeface(font);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setShadowLayer(shadowRadius, shadowOffset, shadowOffset, Color.BLACK);
        paint.setTextSize(textSize * 3 * scale);
        paint.setTextAlign(Paint.Align.RIGHT);
        myCanvas.drawText(sign, tPos, tPos, paint);
        return myBitmap;
    }

    /**
     * Pads two lines of text, so that the two lines
     * move along as if they were one.
     *
     * @param rise First line
     * @param set  Second line
     * @return both lines joined by a newline, the shorter line prefixed with spaces
     */

    public final String padTwoLines(String rise, String set) {

        StringBuilder builder = new StringBuilder().append(rise).append("\n").append(set);
        String padded;
        String space = " ";
        int count;
        // A default Paint does the measuring, so the widths come from its default text size; only
        // their size relative to a space's width matters.
        Paint paint = new Paint();
        float spWidth = paint.measureText(space);
        float firstWidth = paint.measureText(rise);
        float secondWidth = paint.measureText(set);
        float diffWidth = Math.abs(firstWidth - secondWidth);

        count = (int) (diffWidth / spWidth);
        if (count > 0) {
            // When either line is the placeholder the pad is halved, so 10 becomes 5.
            if (rise.equals(AppState.instance.getPlaceholder())
                    || set.equals(AppState.instance.getPlaceholder())) {
                count = count / 2;
            }
            padded = "";

            for (int i = 0; i < count; i++) {
                padded += space;
            }

            // The spaces go before the whole joined text when the first line is shorter, otherwise
            // right after the newline, in front of the second line.
            if (firstWidth < secondWidth) {
                padded += builder;
            } else {
                padded = rise + "\n" + padded + set;
            }
            return padded;
        }
        return builder.toString();
    }

    public final String[] getLetters() {
        return letters;
    }
}

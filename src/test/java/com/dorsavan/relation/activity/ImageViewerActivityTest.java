/*
 * Robolectric test of the TouchImageView in a launched ImageViewerActivity: a 100×50 bitmap is
 * set, then synthetic MotionEvents pinch and drag it while the image matrix is read back. The
 * touch helper builds each event from x, y pairs and matrix returns the nine matrix values after
 * each step.
 */
package com.dorsavan.relation.activity;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dorsavan.relation.R;
import com.dorsavan.relation.widget.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageViewerActivityTest {

    private TouchImageView mView;

    /** One touch event, fingers given as x, y pairs. */
    private void touch(int action, float... xy) {
        // Pointer ids equal their index, so the same finger keeps its id across the DOWN,
        // POINTER_DOWN, MOVE and UP events built here.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant; the remaining arguments give no meta or
        // button state, x and y precision 1, and zero device, edge flags, source and flags.
        mView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private float[] matrix() {
        float[] values = new float[9];
        mView.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void imageStartsFittedZoomsToFourTimesAndDragsWithinItsEdges() {
        ImageViewerActivity activity = Robolectric.setupActivity(ImageViewerActivity.class);
        mView = (TouchImageView) activity.findViewById(R.id.image_viewer_image);
        int width = mView.getWidth();
        int height = mView.getHeight();

        mView.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        // The fit is the smaller ratio; a 400×300 view gives min(4, 6) = 4, so the image fills the
        // width and is centred vertically at MTRANS_Y = (300 − 200) / 2 = 50.
        float fit = Math.min(width / 100f, height / 50f);
        assertEquals(fit, matrix()[Matrix.MSCALE_X], 0.001f);
        assertEquals((height - 50 * fit) / 2, matrix()[Matrix.MTRANS_Y], 0.5f);

        float cx = width / 2f;
        float cy = height / 2f;
        touch(MotionEvent.ACTION_DOWN, cx - 50, cy);
        // The pointer index 1 is shifted into the action bits so the view sees the second finger
        // going down.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 50, cy, cx + 50, cy);
        // Spreading the fingers from 100 to 2000 px each side asks for far more zoom than
        // MAX_SCALE allows, so the assertion checks that onScale's clamp holds the scale at
        // exactly 4 times the fit.
        for (int spread = 100; spread <= 2000; spread += 100) {
            touch(MotionEvent.ACTION_MOVE, cx - spread, cy, cx + spread, cy);
        }
        // Index 1 going up leaves only the first finger in the drag centre, so lifting causes no
        // jump in translation.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 2000, cy, cx + 2000, cy);
        touch(MotionEvent.ACTION_UP, cx - 2000, cy);
        assertEquals(4 * fit, matrix()[Matrix.MSCALE_X], 0.001f);

        // Dragged far to the right, the picture's left edge stops at the view's.
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        // At 4 times the fit the image is wider than the view, so getOffset takes its start > 0
        // branch and shifts back by −start, leaving MTRANS_X at 0.
        touch(MotionEvent.ACTION_MOVE, cx + 5000, cy);
        touch(MotionEvent.ACTION_UP, cx + 5000, cy);
        assertEquals(0f, matrix()[Matrix.MTRANS_X], 0.001f);
    }
}

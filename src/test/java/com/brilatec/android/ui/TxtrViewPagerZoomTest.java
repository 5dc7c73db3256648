package com.brilatec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brilatec.android.reader.pdf.PreProcessingPanListener;
import com.sonyericsson.zoom.DynamicZoomControl;
import com.sonyericsson.zoom.ImageZoomView;
import com.sonyericsson.zoom.PanListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The PDF reader's zoom pages in its pager, built as PdfReaderActivity builds them: a pinch zooms
 * the page, a drag on a zoomed page pans it, a drag on an unzoomed page turns the pager.
 */
@RunWith(RobolectricTestRunner.class)
public class TxtrViewPagerZoomTest {

    private TxtrViewPager pager;
    private final List<Float> zoomsFinished = new ArrayList<Float>();
    private int movementsStarted;
    private long downTime;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TxtrPagerAdapter adapter = new TxtrPagerAdapter(activity, 3, true);
        for (int i = 0; i < 3; i++) {
            ImageZoomView imageZoomView = new ImageZoomView(activity);
            imageZoomView.setImage(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888));
            DynamicZoomControl zoomControl = new DynamicZoomControl();
            imageZoomView.setZoomState(zoomControl.getZoomState());
            PanListener panListener = new PreProcessingPanListener(activity, new PanListener(activity));
            panListener.setZoomControl(zoomControl);
            imageZoomView.setOnTouchListener(panListener);
            zoomControl.setAspectQuotient(imageZoomView.getAspectQuotient());
            panListener.setOnZoomFinishedListener(new PanListener.OnZoomFinishedListener() {
                @Override
                public void onZoomFinished(float zoom) {
                    zoomsFinished.add(zoom);
                }
            });
            panListener.setOnMovementStartedListener(new PanListener.OnMovementStartedListener() {
                @Override
                public void onMovementStarted() {
                    movementsStarted++;
                }
            });
            imageZoomView.setTag(zoomControl);
            ((FrameLayout) adapter.getPageView(i)).addView(imageZoomView);
        }
        pager = new TxtrViewPager(activity);
        activity.setContentView(pager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pager.setAdapter(adapter);
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DynamicZoomControl currentZoomControl() {
        return (DynamicZoomControl) ((FrameLayout) pager.getChildFromAdapter(pager.getCurrentItem())).getChildAt(0).getTag();
    }

    private void touch(int action, float... xy) {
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
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        pager.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private void drag(float fromX, float toX, float y) {
        touch(MotionEvent.ACTION_DOWN, fromX, y);
        for (int step = 1; step <= 10; step++) {
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 10, y);
        }
        touch(MotionEvent.ACTION_UP, toX, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void pinchZoomsThePageAndADragThenPansItInsteadOfTurning() {
        float w = pager.getWidth();
        float h = pager.getHeight();
        assertTrue(currentZoomControl().isZoomedOut());

        touch(MotionEvent.ACTION_DOWN, w * 0.4f, h / 2);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w * 0.4f, h / 2, w * 0.6f, h / 2);
        for (int step = 1; step <= 5; step++) {
            touch(MotionEvent.ACTION_MOVE, w * (0.4f - 0.05f * step), h / 2, w * (0.6f + 0.05f * step), h / 2);
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w * 0.15f, h / 2, w * 0.85f, h / 2);
        touch(MotionEvent.ACTION_UP, w * 0.15f, h / 2);

        float zoom = currentZoomControl().getZoomState().getZoom();
        assertTrue("zoom " + zoom, zoom > 2);
        assertEquals(1, zoomsFinished.size());
        assertEquals(zoom, zoomsFinished.get(0), 0.001f);
        assertEquals(1, movementsStarted);
        assertFalse(currentZoomControl().isZoomedOut());

        float panX = currentZoomControl().getZoomState().getPanX();
        drag(w * 0.6f, w * 0.4f, h / 2);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(currentZoomControl().getZoomState().getPanX() > panX);
        assertEquals(2, movementsStarted);
    }

    @Test
    public void dragOnAnUnzoomedPageTurnsThePager() {
        float w = pager.getWidth();
        drag(w * 0.9f, w * 0.1f, pager.getHeight() / 2);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(zoomsFinished.isEmpty());
    }
}

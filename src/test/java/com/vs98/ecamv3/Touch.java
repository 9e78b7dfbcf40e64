package com.vs98.ecamv3;

import android.view.MotionEvent;
import android.view.View;

/** Test helper: touch events dispatched to a view, as fingers make them. */
final class Touch {
    private Touch() {
    }

    /** One finger at (x, y). */
    static void one(View view, long down, long time, int action, float x, float y) {
        dispatch(view, MotionEvent.obtain(down, time, action, x, y, 0));
    }

    /** Two fingers on the line through (x, y), dist apart. */
    static void two(View view, long down, long time, int action, float x, float y, float dist) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + (i == 0 ? -dist / 2 : dist / 2);
            coords[i].y = y;
        }
        dispatch(view, MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void dispatch(View view, MotionEvent e) {
        view.dispatchTouchEvent(e);
        e.recycle();
    }
}

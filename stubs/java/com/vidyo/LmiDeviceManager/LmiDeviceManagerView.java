/*
 * Stand-in of the Vidyo SDK's renderer view (a GL surface in the SDK, not rebuilt here): a plain View
 * that tells its Callback when it is resized, drawn, touched and released. Nothing is rendered.
 * Main code compiles against it (pom: -sourcepath stubs/java, -implicit:none); tests run it.
 */
package com.vidyo.LmiDeviceManager;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

public class LmiDeviceManagerView extends View {

    /** What the view asks of the video client. */
    public interface Callback {
        void LmiDeviceManagerViewRender();

        void LmiDeviceManagerViewResize(int width, int height);

        void LmiDeviceManagerViewRenderRelease();

        void LmiDeviceManagerViewTouchEvent(int id, int type, int x, int y);
    }

    private final Callback callback;

    public LmiDeviceManagerView(Context context, Callback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        callback.LmiDeviceManagerViewResize(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        callback.LmiDeviceManagerViewRender();
    }

    @Override
    protected void onDetachedFromWindow() {
        callback.LmiDeviceManagerViewRenderRelease();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        callback.LmiDeviceManagerViewTouchEvent(event.getPointerId(0), event.getActionMasked(), (int) event.getX(), (int) event.getY());
        return true;
    }
}

/*
 * Implements the concrete wallpaper service. Its engine creates an OglRenderer only when the
 * device reports OpenGL ES 2.0, and it turns touches into taps. onTouchEvent tracks horizontal
 * movement between events to tell swipes from taps. Only taps reach the renderer, queued onto the
 * GL thread.
 */
package com.lanrivel.forestlivewallpaper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

public class OGLWallpaperService extends GLWallpaperService {
    @Override
    public Engine onCreateEngine() {
        return new OpenGLES2Engine();
    }

    private class OpenGLES2Engine extends GLEngine {
        private float deltaX;
        private float prev;
        private float density;
        private boolean swipe;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            density = displayMetrics.density;

            ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
            ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
            // reqGlEsVersion stores the major version in its upper 16 bits, so 0x20000 means ES
            // 2.0. Without ES 2.0 no renderer is set, and the renderer check in onTouchEvent
            // ignores all touches.
            final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
            if (supportsEs2) {
                // The client version must be set before setRenderer.
                setEGLContextClientVersion(2);
                renderer = new OglRenderer(OGLWallpaperService.this);
                setRenderer(renderer);
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            if (event!=null && renderer!=null) {
                final int x = (int) event.getX();
                final int y = (int) event.getY();

                if (event.getAction()==MotionEvent.ACTION_DOWN) {
                    swipe = false;
                }

                if (event.getAction()==MotionEvent.ACTION_MOVE) {
                    // Computes the movement since the previous event in density-independent
                    // pixels, halved. For example, 3 px at density 2 gives 0.75, which exceeds 0.5
                    // and marks a swipe.
                    deltaX = ((x - prev)/density)/2.0f;
                    if (Math.abs(deltaX)>0.5f)
                        swipe = true;
                }

                if (event.getAction()==MotionEvent.ACTION_UP) {
                    if (!swipe)
                    glSurfaceView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            renderer.tap(x, y);
                    }
                    });
                }

                // prev follows every event, so deltaX measures movement per event rather than
                // distance from ACTION_DOWN.
                prev = x;

            }
        }
    }
}

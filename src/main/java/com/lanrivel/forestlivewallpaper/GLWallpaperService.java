/*
 * Hosts a GLSurfaceView inside a live wallpaper engine. The view's getHolder returns the
 * wallpaper's surface holder, so its GL thread renders into the wallpaper. Subclasses call
 * setEGLContextClientVersion and then setRenderer, an order GLSurfaceView requires. Visibility
 * changes pause and resume rendering and pass the preview flag to the renderer on the GL thread.
 * The engine also records the display rotation and, when a device has one, the accelerometer and
 * half its range.
 */
package com.lanrivel.forestlivewallpaper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

public abstract class GLWallpaperService extends WallpaperService {
    public abstract class GLEngine extends Engine {
        protected WallpaperGLSurfaceView glSurfaceView;
        OglRenderer renderer;

        private int rotation;
        protected int[] rotationParams;
        /**
         * Holds one row per rotation value 0..3 from Display.getRotation. The last two entries are
         * 0,1 for rows 0 and 2 and 1,0 for rows 1 and 3.
         */
        protected int[][] rotationTable = { {1, 1, 0, 1}, {-1, 1, 1, 0}, {-1, -1, 0, 1}, {1, -1, 1, 0}};
        private Display mDisplay;
        protected Sensor mSensor;
        /**
         * Half the accelerometer's maximum range; on devices without an accelerometer it stays 0
         * and mSensor stays null.
         */
        protected float range;
        private SensorManager mSensorManager;
        private boolean rendererSet;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            glSurfaceView = new WallpaperGLSurfaceView(GLWallpaperService.this);

            WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            mDisplay = mWindowManager.getDefaultDisplay();
            rotation = mDisplay.getRotation();

            mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                range = mSensor.getMaximumRange() / 2;

            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            glSurfaceView.onDestroy();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // queueEvent needs the GL thread that setRenderer starts, so it is skipped until a
            // renderer has been set.
            if (rendererSet) {
                // Update the renderer on the GL thread
                glSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // Queued so that the renderer's field is written on the same thread that
                        // draws with it.
                        renderer.isPreview = isPreview();
                    }
                });
            }

            if (visible) {
                glSurfaceView.onResume();
            } else {
                glSurfaceView.onPause();
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            rotation = mDisplay.getRotation();
            // rotationParams stays null until the first surface change.
            rotationParams = rotationTable[rotation];
        }

        // Delegates

        protected void setRenderer(GLSurfaceView.Renderer renderer) {
            glSurfaceView.setRenderer(renderer);
            rendererSet = true;
        }

        protected void setEGLContextClientVersion(int version) {
            glSurfaceView.setEGLContextClientVersion(version);
        }

        protected class WallpaperGLSurfaceView extends GLSurfaceView {
            public WallpaperGLSurfaceView(Context context) {
                super(context);
            }

            @Override
            public SurfaceHolder getHolder() {
                // Returning the engine's holder rather than the view's own makes GLSurfaceView
                // draw onto the wallpaper surface.
                return GLEngine.this.getSurfaceHolder();
            }

            public void onDestroy() {
                // Calls the detach handler directly, since this view is not attached to a window
                // here and that handler is what stops the GL thread.
                super.onDetachedFromWindow();
            }
        }
    }
}

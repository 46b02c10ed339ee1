/*
 * Static helpers for the renderer: a frame-rate cap, conversion of float arrays into direct
 * buffers for OpenGL, a full-screen quad built from world borders, and mapping of screen pixels to
 * world coordinates by inverting projection times view. getWorldBorders feeds two screen corners
 * through screenToWorld, and setVertexDataFromBorders turns the resulting borders into vertex data
 * through arrayToBuffer. The frame limiter keeps its timestamps in static fields, so its timing is
 * shared by every caller.
 */
package com.lanrivel.forestlivewallpaper;

import android.content.Context;
import android.graphics.Point;
import android.opengl.Matrix;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class SystemHelper {
	/**
	 * Minimum milliseconds between frames, which caps the rate at 20 frames per second.
	 */
	private static int limit = 50;
	private static long startTime, endTime, dt;
	
	/**
	 * True only when both sides are under 512 pixels, so a 480x800 display does not count as
	 * small.
	 */
	public static boolean isSmallScreen(Context c) {
		WindowManager wm = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Point-based getSize exists from API 13; older versions use the separate width and height
		// getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			d.getSize(size);
			
			if (size.x < 512 && size.y < 512) return true;
		} else {
			if (d.getWidth() < 512 && d.getHeight() < 512) return true;
		}
		
		return false;
	}
	
	/**
	 * startTime starts at zero, so the first call never sleeps; if 30 ms have passed since the
	 * last call, it sleeps the remaining 20 ms.
	 */
	public static void limitFps() {
    	endTime = System.currentTimeMillis();
    	dt = (endTime - startTime);
    	if (dt < limit) {
    		try {
				Thread.sleep(limit - dt);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	// Stamped after the sleep, so the next interval includes that frame's drawing time.
    	startTime = System.currentTimeMillis();
	}
	
	/**
	 * dataCount is a number of floats, not bytes, and must be at least arr.length or the put
	 * overflows.
	 */
	public static FloatBuffer arrayToBuffer(float[] arr, int dataCount) {
		ByteBuffer bb = ByteBuffer.allocateDirect(
                // (# of coordinate values * 4 bytes per float)
                dataCount * 4);
        // use the device hardware's native byte order
        bb.order(ByteOrder.nativeOrder());

        // create a floating point buffer from the ByteBuffer
        FloatBuffer dataBuffer = bb.asFloatBuffer();
        
        // add the coordinates to the FloatBuffer
        dataBuffer.put(arr);
        
        // set the buffer to read the first coordinate
        dataBuffer.position(0);
        
        // Resets only the byte buffer; the float view keeps its own position of zero.
        bb.clear();
        return dataBuffer;
	}
	
	public static FloatBuffer setVertexDataFromBorders(float[] worldBorders) {
		// Two counter-clockwise triangles, left-bottom, right-bottom, right-top and right-top,
		// left-top, left-bottom, so they survive back-face culling.
		float[] arr = new float[] {
				// x, y, z coordinates
				worldBorders[0], worldBorders[3], 0.0f,
				worldBorders[2], worldBorders[3], 0.0f,
				worldBorders[2], worldBorders[1], 0.0f,

				worldBorders[2], worldBorders[1], 0.0f,
				worldBorders[0], worldBorders[1], 0.0f,
				worldBorders[0], worldBorders[3], 0.0f
		}; 
		
		return arrayToBuffer(arr, arr.length);
	}
	
	public static float[] screenToWorld(int width, int height, int pointX, int pointY, float[] projectionMatrix, float[] viewMatrix) {
		float[] world = new float[2], 
				invertedMatrix = new float[16], transformMatrix = new float[16], 
				normalizedPoint = new float[4], outPoint = new float[4]; 
		// Screen y grows downward while normalized y grows upward, so it is flipped first.
		int rPointY = height - pointY;
				
		// Transforming the screen point to NDC
		normalizedPoint[0] = (pointX * 2.0f / width) - 1.0f;
		// On a 1080x1920 screen, a touch at (540, 960) maps to normalized (0, 0), the centre.
		normalizedPoint[1] = (rPointY * 2.0f / height) - 1.0f;
		// z of -1 puts the point on the near plane, and w of 1 makes it a position.
		normalizedPoint[2] = -1;
		normalizedPoint[3] = 1;
		
		// Projection times view matches how vertices are transformed for drawing, so inverting it
		// undoes the whole chain.
		Matrix.multiplyMM(transformMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
		
		// Now let's get the inverse projection view matrix
		Matrix.invertM(invertedMatrix, 0, transformMatrix, 0);

		// Now let's multiply our point with the inverted matrix
		Matrix.multiplyMV(outPoint, 0, invertedMatrix, 0, normalizedPoint, 0);
		
		// Invalid coordinates
	    if (outPoint[3] == 0.0) {
	        // A zero w cannot be divided out, so null is returned.
	        world = null;
	    }
	    else {
		    // De-homogeneize the result
	        world[0] = outPoint[0] / outPoint[3];
	        world[1] = outPoint[1] / outPoint[3];
	    }
		
		return world;
	}
	
	public static float[] getWorldBorders(float[] projectionMatrix, float[] viewMatrix, int[] screenDimensions) {
	    float[] worldBorders = new float[4]; // [x1(left), y1(top), x2(right), y2(bottom)] 
	    							  // [0, 1, 2, 3] respectively.
	    float[] t = SystemHelper.screenToWorld(screenDimensions[0], screenDimensions[1], 0, 0, projectionMatrix, viewMatrix);
	    // Screen corner (0, 0) is the top-left, giving the left and top borders.
	    worldBorders[0] = t[0];
	    worldBorders[1] = t[1];
	    // The bottom-right corner (width, height) gives the right and bottom borders.
	    t = SystemHelper.screenToWorld(screenDimensions[0], screenDimensions[1], screenDimensions[0], screenDimensions[1], projectionMatrix, viewMatrix);
	    worldBorders[2] = t[0];
	    worldBorders[3] = t[1];
	    
	    return worldBorders;
	}
}

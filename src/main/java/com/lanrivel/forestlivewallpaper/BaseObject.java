/*
 * Holds the common state and contract for the drawable scene objects. Subclasses fill the GL
 * handles in initialize and use them in draw. The static fields hold geometry and layout values
 * shared by every instance.
 */
package com.lanrivel.forestlivewallpaper;

import android.content.Context;

import java.io.IOException;

public abstract class BaseObject {

    public static boolean isLandscape;
    /**
     * These statics are one set of values and buffer names for all objects, and they are filled
     * outside this class.
     */
    public static float[] worldBorders = new float[4];

    public static int vertexBuffer;
    public static int[] buffers = new int[2];

    protected int stride;
    protected int zIndex;

    /**
     * Scratch matrices, rewritten on each draw so that no arrays are allocated per frame.
     */
    protected float[] modelMatrix = new float[16];
    protected float[] mMVMatrix = new float[16];
    protected float[] mMVPMatrix = new float[16];

    protected int programHandle;
    protected int MVPMatrixHandle;
    protected int positionHandle;
    protected int textureHandle;
    protected int texUniformHandle;
    protected int texCoordinateHandle;

    protected boolean isSmallScreen;

    /**
     * Screen size is checked once here, so subclasses pick their "Low" textures from this value
     * during initialize.
     */
    public BaseObject(Context c) {
        isSmallScreen = SystemHelper.isSmallScreen(c);
    }

    public abstract void initialize(Context c, int programHandle) throws IOException;
    public abstract void draw(float[] viewMatrix, float[] projectionMatrix);

    public int getZIndex() { return zIndex; }

}

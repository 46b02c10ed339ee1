/*
 * Draws a textured sprite whose position, scale, texture region and visibility are public fields
 * set by other code, and draw reads them every frame. initialize uploads two texture-coordinate
 * sets, one per atlas quadrant, into buffers chosen by bufferIndex, and fetches the texture by
 * name. onSurfaceChanged rescales the sprite from the shared orientation flag.
 */
package com.lanrivel.forestlivewallpaper;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.io.IOException;
import java.nio.FloatBuffer;

public class HandObject extends BaseObject {
    private final int[] buffer = new int[2];

    private static final int VERTEX_DATA_COUNT = 18;
    private static final int TEXTURE_DATA_COUNT = 12;
    /**
     * Being static here hides BaseObject.vertexBuffer. draw therefore reads
     * HandObject.vertexBuffer, and that field must be filled separately for hands.
     */
    public static int vertexBuffer;
    /**
     * Covers u 0–0.5, v 0.5–1 of the atlas and is uploaded into buffer[1].
     */
    float[] textureCoordsL = {
            0f, 0.5f,
            0.5f, 0.5f,
            0.5f, 1f,
            0.5f, 1f,
            0f, 1f,
            0f, 0.5f,
    };

    /**
     * Covers u 0.5–1, v 0–0.5 and is uploaded into buffer[0], so bufferIndex 0 shows this region
     * and 1 shows the other.
     */
    float[] textureCoordsR = {
            0.5f, 0f,
            1f, 0f,
            1f, 0.5f,
            1f, 0.5f,
            0.5f, 0.5f,
            0.5f, 0f
    };

    /**
     * Must be 0 or 1, matching the two buffers generated in initialize.
     */
    public int bufferIndex;
    public float size = 0.4f;
    /**
     * Keeps the original scale so that repeated onSurfaceChanged calls recompute size from it
     * instead of shrinking it each time.
     */
    public float baseSize = size;

    public int frameCounter;
    public float xPos = 0f, yPos = 0f;


    public HandObject(Context c){
        super(c);
    }

    public void initialize(Context c, int  programHandle) throws IOException {
        this.programHandle = programHandle;
        MVPMatrixHandle = GLES20.glGetUniformLocation(this.programHandle, "u_MVPMatrix");
        texUniformHandle = GLES20.glGetUniformLocation(this.programHandle, "u_Texture");
        positionHandle = GLES20.glGetAttribLocation(this.programHandle, "a_Position");
        texCoordinateHandle = GLES20.glGetAttribLocation(this.programHandle, "a_TexCoordinate");

        // Both coordinate sets are uploaded once, and capacity*4 converts the float count to
        // bytes.
        GLES20.glGenBuffers(2, buffer, 0);
        FloatBuffer texCoordArray = SystemHelper.arrayToBuffer(textureCoordsR, textureCoordsR.length);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, texCoordArray.capacity() * 4, //bytes count
                texCoordArray, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        texCoordArray = SystemHelper.arrayToBuffer(textureCoordsL, textureCoordsL.length);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer[1]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, texCoordArray.capacity() * 4, //bytes count
                texCoordArray, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        textureHandle = TextureHelper.getTextureHandle(c, "rekaTex");
    }

    /**
     * Portrait shrinks the sprite to 80% of baseSize, so 0.4 becomes 0.32; landscape restores 0.4.
     * Call it after isLandscape has been updated.
     */
    public void onSurfaceChanged() {
        if (!isLandscape)
            size = baseSize * 0.8f;
        else
            size = baseSize;
    }

    public void draw(float[] viewMatrix, float[] projectionMatrix) {
        GLES20.glUseProgram(programHandle);
        Matrix.setIdentityM(modelMatrix, 0);
        // The model matrix translates and then scales, so the vertices are scaled before they are
        // moved. As a result, size never shifts the quad's origin from (xPos, yPos, -20).
        Matrix.translateM(modelMatrix, 0, xPos, yPos, -20.0f);
        Matrix.scaleM(modelMatrix, 0, size, size, size);

        TextureHelper.bindTexture(GLES20.GL_TEXTURE0, textureHandle, texUniformHandle);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, stride, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer[bufferIndex]);
        GLES20.glEnableVertexAttribArray(texCoordinateHandle);
        GLES20.glVertexAttribPointer(texCoordinateHandle, 2, GLES20.GL_FLOAT, false, stride, 0);

        Matrix.multiplyMM(mMVMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVMatrix, 0);
        GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordinateHandle);
    }

    public boolean onScreen;

}

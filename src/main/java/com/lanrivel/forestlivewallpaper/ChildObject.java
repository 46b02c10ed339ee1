/*
 * Draws a small sprite that appears at a random spot, stays for some frames, hides, then reappears
 * elsewhere showing one of three atlas regions. move is called per frame and runs a frame-count
 * timer that flips onScreen. Once the sprite is hidden, move starts an AsyncTask whose result sets
 * a new position, delay and region. draw, move and the task's result handler all lock this object,
 * so no frame sees a half-updated state. initialize must run on the GL thread before draw.
 */
package com.lanrivel.forestlivewallpaper;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.AsyncTask;

import java.io.IOException;
import java.nio.FloatBuffer;

public class ChildObject extends BaseObject{
    private final int[] buffer = new int[3];

    private static final int VERTEX_DATA_COUNT = 18;
    /**
     * Texture coordinates for six vertices (two triangles) per quadrant of a 2×2 atlas: index 0
     * covers u 0–0.5, v 0.5–1; index 1 covers u 0.5–1, v 0.5–1; index 2 covers u 0–0.5, v 0–0.5.
     */
    float[][] texCoords = {
            {
                    0f, 0.5f,
                    0.5f, 0.5f,
                    0.5f, 1f,
                    0.5f, 1f,
                    0f, 1f,
                    0f, 0.5f,
            },
            {
                    0.5f, 0.5f,
                    1f, 0.5f,
                    1f, 1f,
                    1f, 1f,
                    0.5f, 1f,
                    0.5f, 0.5f,
            },
            {
                    0f, 0f,
                    0.5f, 0f,
                    0.5f, 0.5f,
                    0.5f, 0.5f,
                    0f, 0.5f,
                    0f, 0f
            },

    };

    /**
     * Selects which of the three texture-coordinate buffers draw binds. It starts at 0 and is
     * re-picked from 0..2 with each new position.
     */
    private int bufferIndex;
    int waitFrame = 1;
    private float size = 0.4f;
    private float xPos = -5f, yPos = 0f;
    /**
     * Initial frames between state changes, uniform in 10..50: Math.random()*41 truncates to
     * 0..40, and 10 is added.
     */
    private int delay = (int)(Math.random() * ((50 - 10) + 1)) + 10;

    public boolean onScreen = true;

    public ChildObject(Context c){
        super(c);
    }

    public void initialize(Context c, int programHandle) throws IOException {
        this.programHandle = programHandle;
        MVPMatrixHandle = GLES20.glGetUniformLocation(this.programHandle, "u_MVPMatrix");
        texUniformHandle = GLES20.glGetUniformLocation(this.programHandle, "u_Texture");
        positionHandle = GLES20.glGetAttribLocation(this.programHandle, "a_Position");
        texCoordinateHandle = GLES20.glGetAttribLocation(this.programHandle, "a_TexCoordinate");

        // Each region is uploaded once into its own buffer, so draw only switches
        // buffer[bufferIndex]. All three arrays hold 12 floats, so texCoords[0].length fits each
        // one, and capacity*4 is their size in bytes.
        GLES20.glGenBuffers(3, buffer, 0);
        FloatBuffer texCoordArray = SystemHelper.arrayToBuffer(texCoords[0], texCoords[0].length);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, texCoordArray.capacity() * 4, //bytes count
                texCoordArray, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        texCoordArray = SystemHelper.arrayToBuffer(texCoords[1], texCoords[0].length);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer[1]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, texCoordArray.capacity() * 4, //bytes count
                texCoordArray, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        texCoordArray = SystemHelper.arrayToBuffer(texCoords[2], texCoords[0].length);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer[2]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, texCoordArray.capacity() * 4, //bytes count
                texCoordArray, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        textureHandle = TextureHelper.getTextureHandle(c, "childTex");
    }

    public synchronized void draw(float[] viewMatrix, float[] projectionMatrix) {
        GLES20.glUseProgram(programHandle);
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, xPos, yPos, -20.0f);
        Matrix.scaleM(modelMatrix, 0, size, size, size);

        TextureHelper.bindTexture(GLES20.GL_TEXTURE0, textureHandle, texUniformHandle);

        // Positions come from the shared BaseObject.vertexBuffer. The model matrix scales them by
        // size (0.4) and places them at (xPos, yPos, -20).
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

    private void askForPosition(){
        // worldBorders[1] and worldBorders[2] arrive in the task as data[0] and data[1];
        // doInBackground reads no other argument.
        new GetNewPosition().execute(worldBorders[1], worldBorders[2], xPos, yPos, null, null);
    }

    /**
     * While visible, move counts frames and hides the sprite when waitFrame reaches a multiple of
     * delay, restarting at 1; with delay 20 it hides on the 19th call. While hidden, it requests a
     * new position at each multiple of delay until a result arrives and sets onScreen again.
     */
    synchronized void move()
    {
        if (onScreen)
        {
            waitFrame++;
            if (waitFrame % delay == 0)
            {
                onScreen = false;
                waitFrame = 1;
            }
        }
        else
        {
            waitFrame++;
            if (waitFrame % delay == 0)
            {
                askForPosition();
            }
        }
    }

    private class GetNewPosition extends AsyncTask<Float, Void, Float[]> {

        @Override
        protected Float[] doInBackground(Float... data) {
            // x is uniform in 0..data[1]*100000 and is negated half the time, so newXPos lies
            // between -data[1] and data[1] in steps of 0.00001.
            int x = (int)(Math.random() * (((data[1]* 100000) - 0) + 1)) + 0;
            if (Math.random() > 0.5)
                x = x * (-1);
            // y runs from 20000 up to 0.7*data[0]*100000. The negating division then puts newYPos
            // between -0.7*data[0] and -0.2; for example, data[0] = 2 gives -1.4 to -0.2.
            int y = (int)(Math.random() * ((((data[0] * 100000) * 0.7f) - 20000) + 1)) + 20000;

            float newXPos = x / 100000f;
            float newYPos = y / -100000f;
            // Every delay after the first is drawn from 100..200 frames.
            int delayVal = (int)(Math.random() * ((200 - 100) + 1)) + 100;
            return new Float[] {newXPos, newYPos, (float) delayVal};
        }

        protected void onPostExecute(Float[] result) {
            // Runs on the main thread while the GL thread draws and moves this child.
            synchronized (ChildObject.this) {
                xPos = result[0];
                yPos = result[1];
                delay = result[2].intValue();
                // Picks 0, 1 or 2 with equal odds, which selects the atlas region shown next.
                bufferIndex = (int)(Math.random() * ((2 - 0) + 1)) + 0;
                onScreen = true;
            }
        }
    }

}

/*
 * Draws one textured quad as a fixed backdrop. initialize looks up the shader's uniform and
 * attribute locations and then loads a compressed texture. draw renders the shared quad from
 * BaseObject.buffers at depth -20 with that texture. initialize must run on the GL thread with a
 * linked program before the first draw, because draw relies on every handle it stores.
 * switchBackground can be called again later to swap the texture in place.
 */
package com.lanrivel.forestlivewallpaper;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.io.IOException;

public class BackgroundObject extends BaseObject {

    private static final int VERTEX_DATA_COUNT = 18;
    /**
     * Background number passed to the constructor; it is handed to switchBackground only once
     * initialize has the program handles.
     */
    private int startTextureName;

    public BackgroundObject(Context c, int textureNum) {
        super(c);
        startTextureName = textureNum;
    }

    public void initialize(Context c, int programHandle) throws IOException {
        this.programHandle = programHandle;
        MVPMatrixHandle = GLES20.glGetUniformLocation(this.programHandle, "u_MVPMatrix");
        texUniformHandle = GLES20.glGetUniformLocation(this.programHandle, "u_Texture");
        positionHandle = GLES20.glGetAttribLocation(this.programHandle, "a_Position");
        texCoordinateHandle = GLES20.glGetAttribLocation(this.programHandle, "a_TexCoordinate");
        switchBackground(c, startTextureName);
    }

    /**
     * Maps bg to an asset name, appends "Low" on small screens and loads textures/<name>.pkm.
     * Every value of bg, including 1, yields bg1, so a small screen loads textures/bg1Low.pkm. On
     * IOException the stack trace is printed and textureHandle keeps its previous value.
     */
    public void switchBackground(Context c, int bg)
    {
        String textureName = "";
        switch (bg)
        {
            case 1:
                textureName = "bg1";
                break;
            default:
                textureName = "bg1";
                break;
        }

        if (isSmallScreen)
        {
            textureName += "Low";
        }

        try {
            textureHandle = TextureHelper.loadETCTexture(c.getAssets().open("textures/"+textureName+".pkm"));
        } catch(IOException e) {
            e.printStackTrace();
        }
    }


    public void draw(float[] viewMatrix, float[] projectionMatrix) {
        GLES20.glUseProgram(programHandle);
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, 0.0f, 0.0f, -20.0f);

        TextureHelper.bindTexture(GLES20.GL_TEXTURE0, textureHandle, texUniformHandle);

        // Each attribute reads from offset 0 of its own shared buffer. glVertexAttribPointer
        // records the buffer bound at that moment, so unbinding before glDrawArrays does not
        // detach the data.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, stride, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[1]);
        GLES20.glEnableVertexAttribArray(texCoordinateHandle);
        GLES20.glVertexAttribPointer(texCoordinateHandle, 2, GLES20.GL_FLOAT, false, stride, 0);

        // The product is projection × view × model, so the -20 translation is applied first and
        // the view and projection act on the moved quad.
        Matrix.multiplyMM(mMVMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVMatrix, 0);
        GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        // Six vertices form the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordinateHandle);
    }

}

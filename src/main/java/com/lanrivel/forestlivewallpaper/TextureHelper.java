package com.lanrivel.forestlivewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.ETC1;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TextureHelper {
	/**
	 * Size of a PKM header: "PKM 10", the format, then the encoded and the original width and
	 * height, each a big-endian 16-bit value.
	 */
	private static final int PKM_HEADER_SIZE = 16;
	
	public static int loadTexture(InputStream in) {
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		int textureHandle = newTexture();
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
		return textureHandle;
	}
	
	/**
	 * Reads an ETC1 texture in PKM form. The header is read here rather than by ETC1Util, whose
	 * native check is not available on every host.
	 */
	public static int loadETCTexture(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] header = new byte[PKM_HEADER_SIZE];
		data.readFully(header);
		if (!new String(header, 0, 6, "US-ASCII").equals("PKM 10")) {
			throw new IOException("Not a PKM file.");
		}
		ByteBuffer headerBuffer = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN);
		int width = headerBuffer.getShort(8) & 0xFFFF;
		int height = headerBuffer.getShort(10) & 0xFFFF;
		
		byte[] encoded = new byte[(width / 4) * (height / 4) * 8];
		data.readFully(encoded);
		ByteBuffer encodedBuffer = ByteBuffer.allocateDirect(encoded.length).order(ByteOrder.nativeOrder());
		encodedBuffer.put(encoded).position(0);
		
		int textureHandle = newTexture();
		GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, ETC1.ETC1_RGB8_OES, width, height, 0,
				encoded.length, encodedBuffer);
		return textureHandle;
	}
	
	/**
	 * Loads assets/textures/<name>.png.
	 */
	public static int getTextureHandle(Context c, String name) throws IOException {
		try (InputStream in = c.getAssets().open("textures/" + name + ".png")) {
			return loadTexture(in);
		}
	}
	
	public static void bindTexture(int textureUnit, int textureHandle, int samplerUniform) {
		GLES20.glActiveTexture(textureUnit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);
		// The sampler takes the unit's index, not its GL_TEXTUREn constant.
		GLES20.glUniform1i(samplerUniform, textureUnit - GLES20.GL_TEXTURE0);
	}
	
	/**
	 * Generates a texture, binds it and sets its filtering.
	 */
	private static int newTexture() {
		int[] textureHandle = new int[1];
		GLES20.glGenTextures(1, textureHandle, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		return textureHandle[0];
	}
}

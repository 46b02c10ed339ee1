/*
 * Builds a linked OpenGL ES 2.0 program from two GLSL text files in the app's assets.
 * getShaderProgramHandleFromAssets reads each file through readShader, compiles it through
 * compileShader, then attaches both shaders and binds attribute locations before linking. Every
 * call needs a current GL context on the calling thread.
 */
package com.lanrivel.forestlivewallpaper;

import android.content.Context;
import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShaderHelper {
	/**
	 * Builds a program from assets/shaders/<name>.glsl. The fragment shader's name comes first;
	 * each attribute is bound to its index in the array before linking.
	 */
	public static int getShaderProgramHandleFromAssets(Context c, String fragmentShaderName,
			String vertexShaderName, String[] attributes) throws IOException {
		int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, readShader(c, vertexShaderName));
		int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, readShader(c, fragmentShaderName));
		
		int programHandle = GLES20.glCreateProgram();
		GLES20.glAttachShader(programHandle, vertexShader);
		GLES20.glAttachShader(programHandle, fragmentShader);
		// Binding must come before glLinkProgram, because bindings only take effect at link time.
		// For example, {"a_Position", "a_TexCoord"} gives locations 0 and 1.
		for (int i = 0; i < attributes.length; i++) {
			GLES20.glBindAttribLocation(programHandle, i, attributes[i]);
		}
		GLES20.glLinkProgram(programHandle);
		
		return programHandle;
	}
	
	private static String readShader(Context c, String name) throws IOException {
		StringBuilder source = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(c.getAssets().open("shaders/" + name + ".glsl")))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line terminators, so the newline is put back. Without it, a //
				// comment would swallow the lines after it, and a #version or #define would run
				// into the next line.
				source.append(line).append('\n');
			}
		}
		return source.toString();
	}
	
	private static int compileShader(int type, String source) {
		int shaderHandle = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shaderHandle, source);
		GLES20.glCompileShader(shaderHandle);
		return shaderHandle;
	}
}

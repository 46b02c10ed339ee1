/*
 * Draws the live wallpaper scene with OpenGL ES 2.0: one background, a layer, four child sprites
 * and up to four hand sprites spawned by taps, all sharing one shader program. The constructor
 * builds the objects from the saved background preference. onSurfaceCreated compiles the shader,
 * initializes every object, sets blend and cull state and uploads a unit quad shared by hands and
 * children. onSurfaceChanged sizes the projection, derives the world borders and fills the
 * background and layer buffers. Buffer handles and borders reach the objects through static
 * fields, so those are only valid after both surface callbacks have run.
 */
package com.lanrivel.forestlivewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.io.IOException;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OglRenderer implements GLSurfaceView.Renderer {
	/**
	 * Caps how many hands can be visible at once; a tap while all four are showing is dropped in
	 * tap().
	 */
	private final int MAX_HANDS = 4;
	private final int MAX_KIDS = 4;
	private Context context;
	private int programHandle;
	private int width, height;
	
	private BackgroundObject background = null;
	private LayerObject layer = null;
	private HandObject[] hand = new HandObject[MAX_HANDS];
	private ChildObject[] child = new ChildObject[MAX_KIDS];
	
	private final float[] mViewMatrix = new float[16];
	private final float[] mProjectionMatrix = new float[16];
	
	long previousTime, currentTime;
	int frameCounter;
	
	/**
	 * Index 0 holds the background and layer positions and index 1 their texture coordinates; the
	 * single hand and child buffer holds the unit quad from vertexCoordinates.
	 */
	private int[] sharedVBOBgLyr = new int[2], sharedVBOHandChild = new int[1];
	// UV/Texture Coordinates.
	// These are matched against the coordinates on World Coordinates.
	final float landscapeTextureCoordinates[] =
		{
			1.00f, 0.52f,
			0.15f, 0.52f,
			0.15f, 1.00f,
			0.15f, 1.00f,
			1.00f, 1.00f,
			1.00f, 0.52f
		};
	/**
	 * Each pair matches, in order, a vertex from setVertexDataFromBorders; here u changes along
	 * the vertical edges and v along the horizontal ones, so the texture region is turned a
	 * quarter turn relative to the landscape mapping.
	 */
	final float portraitTextureCoordinates[] =
		{
			1.00f, 0.50f,
			1.00f, 0.00f,
			0.20f, 0.00f,
			0.20f, 0.00f,
			0.20f, 0.50f,
			1.00f, 0.50f
		};
	
	// Default Vertex Coordinates (according to default Textures Coordinates)
	float vertexCoordinates[] =
		{
				// X, Y, Z
				-1.0f, -1.0f, 0.0f, 
				1.0f, -1.0f, 0.0f, 
				1.0f, 1.0f, 0.0f, 
				1.0f, 1.0f, 0.0f, 
				-1.0f, 1.0f, 0.0f, 
				-1.0f, -1.0f, 0.0f
		};
	
	public volatile boolean isPreview;
	
	int handsOn = 0;
	
	/**
	 * Only allocates objects; no GL calls are made here, since buffers and programs are created
	 * later in onSurfaceCreated.
	 */
	public OglRenderer(Context c) {
		context = c;
		SharedPreferences settings = context.getSharedPreferences(
				    "com.lanrivel.forestlivewallpaper_preferences",
				    0);
		
		background = new BackgroundObject(c, Integer.parseInt(settings.getString("pref_key_bg", "1")));
		layer = new LayerObject(c);
		
		for (int i = 0; i < MAX_HANDS; i++) hand[i] = new HandObject(c);
		for (int i = 0; i < MAX_KIDS; i++) child[i] = new ChildObject(c);
	}

	// Renderer interface methods
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {		
		try {
			// One program serves every object, so each of them is initialized with this same
			// handle right after it is built.
			programHandle = ShaderHelper.getShaderProgramHandleFromAssets(context, 
					"basicFragmentShader", "basicVertexShader", new String[] {"a_Position", "a_TexCoordinate"});
			
			background.initialize(context, programHandle);
			layer.initialize(context, programHandle);
			for (int i = 0; i < MAX_HANDS; i++) hand[i].initialize(context, programHandle);
			for (int i = 0; i < MAX_KIDS; i++) child[i].initialize(context, programHandle);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		SharedPreferences settings = context.getSharedPreferences(
			    "com.lanrivel.forestlivewallpaper_preferences",
			    0);
		// The preference is read again here so a background chosen after construction is applied
		// whenever the surface is recreated.
		background.switchBackground(context, Integer.parseInt(settings.getString("pref_key_bg", "1")));
		
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		
	    /* Depth test */
	    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	    
	    /* Cull Face */
	    GLES20.glEnable(GLES20.GL_CULL_FACE);
	    // Back faces are culled, so every quad must be wound counter-clockwise as seen by the
	    // camera; reversing a vertex order would make it disappear.
	    GLES20.glCullFace(GLES20.GL_BACK);
	    
	    GLES20.glEnable(GLES20.GL_BLEND);
	    // Source colour is added unscaled, which suits textures with premultiplied alpha; with
	    // depth testing off, draw order alone decides what covers what.
	    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	    
	    // Looking down negative z with y up leaves x and y unchanged, so world x and y line up
	    // with the orthographic coordinates.
	    Matrix.setLookAtM(mViewMatrix, 0,
     		   0.0f, 0.0f, -0.5f, // Camera Position
     		   0.0f, 0.0f, -5.0f, // Where the camera looks at
     		   0.0f, 1.0f, 0.0f 	// Up direction
			);
	    
	    // Creation of Vertex Buffer Objects
		GLES20.glGenBuffers(2, sharedVBOBgLyr, 0);
		GLES20.glGenBuffers(1, sharedVBOHandChild, 0);
		
		// Default Vertex Data
		FloatBuffer dataBuffer = SystemHelper.arrayToBuffer(vertexCoordinates, vertexCoordinates.length);  
    	GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, sharedVBOHandChild[0]);
    	// Six vertices of three floats give 18 floats, so 72 bytes are uploaded.
    	GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, dataBuffer.capacity() * 4, dataBuffer, GLES20.GL_STATIC_DRAW);
    	GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	    
    	// Every hand and child draws from this one buffer through a static handle, so it has to be
    	// set before their first draw.
    	HandObject.vertexBuffer = sharedVBOHandChild[0];
    	ChildObject.vertexBuffer = sharedVBOHandChild[0];
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {		
		GLES20.glViewport(0, 0, width, height);
		float ratio = (float) width / height;
		
		this.width = width;
		this.height = height;
	    
	    
	    // The visible world spans -ratio to ratio horizontally and -1 to 1 vertically.
	    Matrix.orthoM(mProjectionMatrix, 0, -ratio, ratio, -1, 1, 0, 20.0f);
	    
	    // Initialization of World Borders --- WorldBorders: [0 - 3]
		float[] worldBorders = SystemHelper.getWorldBorders(mProjectionMatrix, mViewMatrix, new int[] {
				width, height
		});
		// For a 1920x1080 surface the borders come out as [-1.78, 1, 1.78, -1]; right 1.78 is at
		// least top 1, so the scene is treated as landscape, while 1080x1920 gives right 0.56 and
		// portrait.
		System.arraycopy(worldBorders, 0, BaseObject.worldBorders, 0, worldBorders.length);
		
		// Is Landscape?
		BaseObject.isLandscape = worldBorders[2] >= worldBorders[1];
		
		// Prepare the data to transfer it into the Buffer Objects...
		FloatBuffer dataBuffer = SystemHelper.setVertexDataFromBorders(worldBorders), 
				texBuffer = worldBorders[2] >= worldBorders[1] ?
				SystemHelper.arrayToBuffer(landscapeTextureCoordinates, landscapeTextureCoordinates.length) : 
				SystemHelper.arrayToBuffer(portraitTextureCoordinates, portraitTextureCoordinates.length);  
		
		// Fill VBOs...
    	GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, sharedVBOBgLyr[0]);
    	GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, dataBuffer.capacity() * 4, dataBuffer, GLES20.GL_STATIC_DRAW);
    	GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    	
    	GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, sharedVBOBgLyr[1]);
    	// Texture coordinates go to the second buffer, matched vertex for vertex to the six
    	// positions above.
    	GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, texBuffer.capacity() * 4, texBuffer, GLES20.GL_STATIC_DRAW);
    	GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    	
    	// Share VBOs between Background & Layer Objects
    	System.arraycopy(sharedVBOBgLyr, 0, BackgroundObject.buffers, 0, sharedVBOBgLyr.length);
    	// Background and layer read the same two handles, so both draw the same full-screen quad.
    	System.arraycopy(sharedVBOBgLyr, 0, LayerObject.buffers, 0, sharedVBOBgLyr.length);
    	
		for (int i = 0; i < MAX_HANDS; i++) hand[i].onSurfaceChanged();
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		currentTime = System.currentTimeMillis();
		
		// Sleeps so that consecutive frames are at least 50 ms apart before any drawing starts.
		SystemHelper.limitFps();
		
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// The call order is the layering: background, then children, then the layer over them,
		// then hands on top.
		background.draw(mViewMatrix, mProjectionMatrix);
		for (ChildObject c : child) {
			if (c.onScreen) c.draw(mViewMatrix, mProjectionMatrix);
			
			// Children move every frame, even while they are not drawn.
			c.move();
		}
		layer.draw(mViewMatrix, mProjectionMatrix);
		for (HandObject h : hand) {
			// A hand stays for 40 frames; with frames at least 50 ms apart that is at least two
			// seconds before it is hidden and its slot freed.
			if (h.onScreen && h.frameCounter < 40) { 
				h.frameCounter++;
				h.draw(mViewMatrix, mProjectionMatrix);
			}
			else {
				// Also runs for idle hands every frame, which keeps their counter at zero for the
				// next tap.
				h.frameCounter = 0; // reset
				h.onScreen = false;
			}
		}
	}
	
	public void tap(int x, int y) {
		// Pixels are mapped through the same matrices used for drawing, so the hand appears where
		// the touch landed.
		float[] t = SystemHelper.screenToWorld(width, height, x, y, mProjectionMatrix, mViewMatrix);
		for (HandObject h : hand) {
			if (!h.onScreen) {
				h.xPos = t[0];
				h.yPos = t[1];
				// Picks buffer index 0 or 1, each about half the time.
				h.bufferIndex = Math.random() > 0.5 ? 0 : 1;
				h.onScreen = true;
				// Only the first free slot is used per tap.
				break;
			}
		}
	}
}

/*
 * Robolectric tests for OglRenderer. They start the renderer at chosen surface sizes, call its
 * frame and tap methods, and read its private state through the reflective field helper. The
 * helper is also used by WallpaperServiceTest. The tests cover which textures load for a screen
 * size, world borders and orientation, how long a hand stays shown, where hidden children come
 * back, and how the PKM loader treats a PNG.
 */
package com.lanrivel.forestlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** Drives OglRenderer as the GL thread would: onSurfaceCreated, onSurfaceChanged, then frames. */
@RunWith(RobolectricTestRunner.class)
public class OglRendererTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * getDeclaredField only sees fields declared by that exact class, so the search climbs
     * superclasses until the field is found. If it is absent everywhere, the NoSuchFieldException
     * from the topmost class is thrown. setAccessible lets private fields be read.
     */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Class<?> type = owner.getClass();
        while (true) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) throw e;
            }
        }
    }

    private OglRenderer startedRenderer(int width, int height) {
        OglRenderer renderer = new OglRenderer(context);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
        return renderer;
    }

    /**
     * Checks that the background got the renderer's own program and the expected small-screen
     * flag. It also checks that every object received a nonzero texture handle.
     */
    private void assertEveryObjectLoaded(OglRenderer renderer, boolean smallScreen) throws Exception {
        BackgroundObject background = (BackgroundObject) field(renderer, "background");
        assertEquals(smallScreen, background.isSmallScreen);
        assertNotEquals(0, (int) field(renderer, "programHandle"));
        assertEquals((int) field(renderer, "programHandle"), background.programHandle);
        assertNotEquals(0, background.textureHandle);
        assertNotEquals(0, ((LayerObject) field(renderer, "layer")).textureHandle);
        for (HandObject h : (HandObject[]) field(renderer, "hand")) assertNotEquals(0, h.textureHandle);
        for (ChildObject c : (ChildObject[]) field(renderer, "child")) assertNotEquals(0, c.textureHandle);
    }

    @Test
    public void setUpLoadsLowTexturesOnSmallScreen() throws Exception {
        // Runs under Robolectric's default device configuration, for which the renderer is
        // expected to pick the low texture set.
        assertEveryObjectLoaded(startedRenderer(320, 470), true);
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp-xxhdpi")
    public void setUpLoadsFullTexturesOnLargeScreen() throws Exception {
        // The qualifiers on this test describe a large xxhdpi screen, so the full texture set is
        // expected.
        assertEveryObjectLoaded(startedRenderer(1080, 1920), false);
    }

    @Test
    public void surfaceChangeSetsWorldBordersOrientationAndHandSize() throws Exception {
        OglRenderer renderer = startedRenderer(1080, 1920);
        // A 1080x1920 surface gives a width/height ratio of 1080/1920 = 0.5625. The borders are
        // ±0.5625 across and ±1 up and down.
        assertEquals(-0.5625f, BaseObject.worldBorders[0], 1e-4f);
        assertEquals(1f, BaseObject.worldBorders[1], 1e-4f);
        assertEquals(0.5625f, BaseObject.worldBorders[2], 1e-4f);
        assertEquals(-1f, BaseObject.worldBorders[3], 1e-4f);
        assertFalse(BaseObject.isLandscape);
        // In portrait each hand is drawn at 0.8 of its base size.
        for (HandObject h : (HandObject[]) field(renderer, "hand")) assertEquals(h.baseSize * 0.8f, h.size, 1e-6f);

        // onSurfaceChanged is called again without onSurfaceCreated, as on a rotation. In
        // landscape the hands go back to full base size.
        renderer.onSurfaceChanged(null, 1920, 1080);
        assertTrue(BaseObject.isLandscape);
        for (HandObject h : (HandObject[]) field(renderer, "hand")) assertEquals(h.baseSize, h.size, 1e-6f);
    }

    @Test
    public void handShowsForFortyFramesThenFreesItsSlot() throws Exception {
        OglRenderer renderer = startedRenderer(1080, 1920);
        // Taps the centre of the 1080x1920 surface, which takes the first free hand slot.
        renderer.tap(540, 960);
        HandObject hand = ((HandObject[]) field(renderer, "hand"))[0];
        assertTrue(hand.onScreen);
        // After 40 frames the hand is still shown, with its counter at 40. The 41st frame hides it
        // and resets the counter to 0, so a hand lasts exactly 40 drawn frames.
        for (int i = 0; i < 40; i++) renderer.onDrawFrame(null);
        assertTrue(hand.onScreen);
        assertEquals(40, hand.frameCounter);

        renderer.onDrawFrame(null);
        assertFalse(hand.onScreen);
        assertEquals(0, hand.frameCounter);
    }

    @Test
    public void childrenHideThenComeBackInTheLowerPartOfTheWorld() throws Exception {
        OglRenderer renderer = startedRenderer(1080, 1920);
        ChildObject[] children = (ChildObject[]) field(renderer, "child");
        // A child counts as back only once it has first been seen off screen. Its position is
        // checked just once, on that first return.
        boolean[] wentOff = new boolean[children.length], cameBack = new boolean[children.length];
        int back = 0;
        // Each child hides within 50 frames and asks for a place within 50 more.
        for (int frame = 0; frame < 150 && back < children.length; frame++) {
            renderer.onDrawFrame(null);
            Thread.sleep(2); // lets the AsyncTask's background half finish
            // Runs what the background work posted to the main looper, so a child's new position
            // is applied before this frame's checks read it.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < children.length; i++) {
                if (!children[i].onScreen) wentOff[i] = true;
                else if (wentOff[i] && !cameBack[i]) {
                    cameBack[i] = true;
                    back++;
                    float x = (float) field(children[i], "xPos"), y = (float) field(children[i], "yPos");
                    assertTrue("x " + x, Math.abs(x) <= BaseObject.worldBorders[2]);
                    // Returned children must sit inside the horizontal borders and between the
                    // bottom border and -0.2. In portrait that means |x| ≤ 0.5625 and -1 ≤ y ≤
                    // -0.2.
                    assertTrue("y " + y, y <= -0.2f && y >= BaseObject.worldBorders[3]);
                }
            }
        }
        // Every child must have hidden and returned within the 150-frame limit.
        assertEquals(children.length, back);
    }

    @Test
    public void etcLoaderRefusesAStreamThatIsNotPkm() throws Exception {
        // The PNG's opening bytes do not match the "PKM 10" tag, so the loader throws IOException
        // after reading the 16-byte header.
        try (InputStream png = context.getAssets().open("textures/childTex.png")) {
            assertThrows(IOException.class, () -> TextureHelper.loadETCTexture(png));
        }
    }
}

/*
 * Robolectric tests for the wallpaper service as the system sees it. They check the manifest entry
 * the package manager finds and whether the engine installs an OglRenderer for the reported GL ES
 * version. They also send touches to check how taps place hands. Tests share one engine field:
 * startEngine sets it and stopEngine destroys it after each test.
 */
package com.lanrivel.forestlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The wallpaper as the system finds it, starts it and hands it touches. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept in a field so stopEngine can call onDestroy after each test, including failed ones.
     */
    private GLWallpaperService.GLEngine engine;

    private void reportGlEs2() {
        ConfigurationInfo info = new ConfigurationInfo();
        // reqGlEsVersion packs the major version in the high 16 bits and the minor in the low 16,
        // so 0x20000 means 2.0.
        info.reqGlEsVersion = 0x20000;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Shadows.shadowOf(activityManager).setDeviceConfigurationInfo(info);
    }

    private void startEngine() {
        // setupService creates the service and runs its onCreate. The engine is then created and
        // given onCreate with no SurfaceHolder.
        OGLWallpaperService service = Robolectric.setupService(OGLWallpaperService.class);
        engine = (GLWallpaperService.GLEngine) service.onCreateEngine();
        engine.onCreate(null);
    }

    @After
    public void stopEngine() {
        // The null check covers tests that never start an engine, such as the package manager
        // test.
        if (engine != null) engine.onDestroy();
    }

    @Test
    public void packageManagerFindsTheWallpaperService() {
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        // Exactly one service must answer the wallpaper intent. It must be guarded by
        // BIND_WALLPAPER, and its meta-data must name a nonzero resource id.
        assertEquals(1, found.size());
        assertEquals(OGLWallpaperService.class.getName(), found.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
        assertNotEquals(0, found.get(0).serviceInfo.metaData.getInt(WallpaperService.SERVICE_META_DATA));
    }

    @Test
    public void engineSetsRendererOnGlEs2Device() throws Exception {
        reportGlEs2();
        startEngine();
        assertTrue(engine.renderer instanceof OglRenderer);
        // The same renderer object must be installed in the GLSurfaceView, read through its
        // private mRenderer field.
        assertSame(engine.renderer, OglRendererTest.field(engine.glSurfaceView, "mRenderer"));
    }

    @Test
    public void engineSetsNoRendererWithoutGlEs2() {
        // No GL ES version is reported here, and the engine is expected to leave the renderer
        // unset.
        startEngine();
        assertNull(engine.renderer);
    }

    /**
     * Arguments come in (action, x) pairs; y is always 960. For example, tap(540) sends
     * ACTION_DOWN at 540 and then ACTION_UP at 540.
     */
    private void touch(int... actionsAndX) throws InterruptedException {
        for (int i = 0; i < actionsAndX.length; i += 2) {
            long now = SystemClock.uptimeMillis();
            engine.onTouchEvent(MotionEvent.obtain(now, now, actionsAndX[i], actionsAndX[i + 1], 960, 0));
        }
        // A tap runs on the GL thread; an event queued after it runs once it has.
        CountDownLatch done = new CountDownLatch(1);
        engine.glSurfaceView.queueEvent(done::countDown);
        // Fails if the GL thread has not reached the queued event within 5 seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private void tap(int x) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, MotionEvent.ACTION_UP, x);
    }

    @Test
    public void tapPlacesAHandSwipeAndFifthTapDoNot() throws Exception {
        reportGlEs2();
        startEngine();
        // The engine learns the surface size, then the renderer callbacks are called directly so
        // its hands exist before any touch.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 1080, 1920);
        engine.renderer.onSurfaceCreated(null, null);
        engine.renderer.onSurfaceChanged(null, 1080, 1920);
        HandObject[] hands = (HandObject[]) OglRendererTest.field(engine.renderer, "hand");
        // Without touch events enabled the system never hands the engine a touch.
        int windowFlags = (int) OglRendererTest.field(engine, "mWindowFlags");
        assertEquals(0, windowFlags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        tap(540);
        assertTrue(hands[0].onScreen);
        assertEquals(0f, hands[0].xPos, 1e-4f);
        // A tap at the surface centre (540, 960) maps to world position (0, 0).
        assertEquals(0f, hands[0].yPos, 1e-4f);

        // A drag from 540 to 900 is not a tap, so the second slot stays empty.
        touch(MotionEvent.ACTION_DOWN, 540, MotionEvent.ACTION_MOVE, 900, MotionEvent.ACTION_UP, 900);
        assertFalse(hands[1].onScreen);

        // Together with the first tap, the test expects these taps to fill every hand slot. Their
        // x positions are saved for the next check.
        for (int x : new int[] {100, 300, 700}) tap(x);
        float[] placed = new float[hands.length];
        for (int i = 0; i < hands.length; i++) {
            assertTrue(hands[i].onScreen);
            placed[i] = hands[i].xPos;
        }
        tap(1000);
        // A further tap with every slot busy must move no hand, so each x is compared with zero
        // tolerance.
        for (int i = 0; i < hands.length; i++) assertEquals(placed[i], hands[i].xPos, 0f);
    }
}

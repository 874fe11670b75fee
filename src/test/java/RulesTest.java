/*
 * Checks the game's rules frame by frame, with no frame thread. device() sets up the emulator's
 * device through Headless's private emulator field, builds the MIDlet without starting it and
 * takes the canvas from its private controller field. It then paints frames into an off-screen
 * image until the title comes up. Each test writes GameCanvas's static fields directly, lays out
 * tiles with flat(), tile() and hill(), and steps frames by calling paint, so frames are counted
 * exactly and positions can be traced by number. The tests share those statics in no set order, so
 * each sets up what it reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The rules the jobs rest on. MicroEmulator's device is set up as Headless.main does it, but the
 * MIDlet is not started, so no frame thread runs: each test steps the canvas's own frames.
 */
public class RulesTest {
    static final int UP = Canvas.KEY_NUM2, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5;
    static GameCanvas canvas;
    static Image screen;
    /**
     * State and load count after each start-up frame, written as "state/loaded".
     */
    static final List<String> startFrames = new ArrayList<>();
    /** The flags that were set in any frame of the last ride(). */
    static int seen;

    @BeforeClass
    public static void device() throws Exception {
        Headless headless = new Headless();
        // The private emulator field holds the same Common that Headless.main would initialise.
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        ((Common) emulator.get(headless)).initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        // Creating the MIDlet builds its canvas, but startApp is never called, so nothing paints
        // unless a test does.
        moto_p3 midlet = new moto_p3();
        Field controller = moto_p3.class.getDeclaredField("controller");
        controller.setAccessible(true);
        canvas = (GameCanvas) controller.get(midlet);
        // Frames are painted into this off-screen image, sized to the canvas.
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // Capped at 100 frames, so a start that never reaches the title fails a test instead of
        // looping forever.
        while (GameCanvas.screenState != 0 && startFrames.size() < 100) {
            frames(1);
            startFrames.add(GameCanvas.screenState + "/" + canvas.loadIndex);
        }
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each paint call is one frame step of the game, as the tests count frames.
            canvas.paint(screen.getGraphics());
        }
    }

    /** Steps n frames and returns the highest point the rider reached. */
    static int ride(int n) {
        // Smaller y is higher, so the minimum over the frames is the peak.
        int top = GameCanvas.playerY;
        seen = 0;
        for (int i = 0; i < n; i++) {
            frames(1);
            top = Math.min(top, GameCanvas.playerY);
            // Ors in every frame's flags, so a flag set for only some frames is still seen.
            seen |= GameCanvas.actionFlags;
        }
        return top;
    }

    static boolean seen(int flag) {
        return (seen & (1 << flag)) != 0;
    }

    /** Air, a floor of tile 1 on row 12 and earth below; the rider stands at x facing right, no key held. */
    static void flat(int x) {
        Arrays.fill(GameCanvas.tileMap, 0);
        // tileMap is 64 columns wide. Row 12 is the floor, and rows 13 to 27, up to index 1792 at
        // the map's end, are earth.
        Arrays.fill(GameCanvas.tileMap, 12 * 64, 13 * 64, 1);
        Arrays.fill(GameCanvas.tileMap, 13 * 64, 28 * 64, 3);
        GameCanvas.actionFlags = 0;
        GameCanvas.screenState = 2;
        GameCanvas.playerX = x;
        // 253 is 11 × 23, the top of the row above the floor, with tiles 23 pixels on a side as
        // the slope test counts them.
        GameCanvas.playerY = 253;
        // The camera is placed 71 pixels left of the rider, clamped at 0, and at height 159.
        GameCanvas.cameraX = Math.max(0, x - 71);
        GameCanvas.cameraY = 159;
    }

    static void tile(int col, int row, int value) {
        GameCanvas.tileMap[row * 64 + col] = value;
    }

    static void press(int key) {
        // Press and release both land before the next frame is stepped.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static int clock() {
        return GameCanvas.elapsedTime * 10 + GameCanvas.elapsedTenths;
    }

    @Test
    public void splashesLastFiveFramesThenFiveImagesLoadAFrame() {
        // Builds the expected log. Each splash shows four frames, and the fifth frame shows the
        // next state. Loading then adds five images a frame, 5 to 70 in state 16, and the
        // fifteenth loading frame reaches 75 on the title.
        List<String> expected = new ArrayList<>();
        int[] states = {12, 10, 9, 16};
        for (int s = 0; s < 3; s++) {
            for (int i = 0; i < 4; i++) {
                expected.add(states[s] + "/0");
            }
            expected.add(states[s + 1] + "/0");
        }
        for (int loaded = 5; loaded < 75; loaded += 5) {
            expected.add("16/" + loaded);
        }
        expected.add("0/75");
        assertEquals(expected, startFrames);
        assertFalse(GameCanvas.loadFailed);
        assertNotNull(GameCanvas.playerMarker);
    }

    @Test
    public void titleTopLineShowsWhetherMusicIsOn() {
        GameCanvas.screenState = 0;
        // Four frames, two with music off and two with it on; after each, the top 20 rows at
        // offsetY are copied.
        int[][] top = new int[4][canvas.getWidth() * 20];
        for (int i = 0; i < 4; i++) {
            canvas.musicOn = i >= 2;
            frames(1);
            screen.getRGB(top[i], 0, canvas.getWidth(), 0, GameCanvas.offsetY, canvas.getWidth(), 20);
        }
        canvas.musicOn = false;
        // With music off, the line stays the same. Switching music on changes it, and while on it
        // keeps changing from frame to frame.
        assertArrayEquals(top[0], top[1]);
        assertFalse(Arrays.equals(top[1], top[2]));
        assertFalse(Arrays.equals(top[2], top[3]));
    }

    @Test
    public void heldKeysShiftGearsBrakeAndTurnAtStandstill() {
        // From rest at 71, a held RIGHT moves 3 pixels in the first frame and enters gear 1. Gear
        // 2 comes on the sixth frame with a step of 6, and gear 3 by the sixteenth with a step of
        // 11, when flag 19 clears. Power then tops out at 50.
        flat(71);
        canvas.keyPressed(RIGHT);
        frames(1);
        assertEquals(74, GameCanvas.playerX);
        assertEquals(1, GameCanvas.gearTier);
        assertTrue(canvas.isFlagSet(19));
        frames(4);
        assertEquals(1, GameCanvas.gearTier);
        frames(1);
        assertEquals(2, GameCanvas.gearTier);
        assertEquals(6, GameCanvas.moveStep);
        frames(10);
        assertEquals(3, GameCanvas.gearTier);
        assertEquals(11, GameCanvas.moveStep);
        assertFalse(canvas.isFlagSet(19));
        frames(20);
        assertEquals(50, GameCanvas.power);
        canvas.keyReleased(RIGHT);
        // LEFT while moving brakes: power drops 6 a frame, 50 to 44, while the rider still moves
        // 11 forward with flag 13 set. Eight more frames bring power to 0. Only then does flag 7
        // come on and the rider go back 3 a frame.
        canvas.keyPressed(LEFT);
        int x = GameCanvas.playerX;
        frames(1);
        assertEquals(44, GameCanvas.power);
        assertTrue(canvas.isFlagSet(13));
        assertFalse(canvas.isFlagSet(7));
        assertEquals(x + 11, GameCanvas.playerX);
        frames(8);
        assertEquals(0, GameCanvas.power);
        x = GameCanvas.playerX;
        frames(1);
        assertTrue(canvas.isFlagSet(7));
        assertEquals(x - 3, GameCanvas.playerX);
        canvas.keyReleased(LEFT);
    }

    @Test
    public void jumpRisesAndLandsGravityCapsTheFallAndACeilingBumpsTheHead() {
        // A jump rises 11 in its first frame, 253 to 242, and 15 over the next three, to 227. A
        // second FIRE in the air adds no lift: the next frame sinks to 228. Four frames later the
        // rider is back on the floor with zero vertical speed.
        flat(200);
        press(FIRE);
        frames(1);
        assertEquals(242, GameCanvas.playerY);
        frames(3);
        assertEquals(227, GameCanvas.playerY);
        press(FIRE);
        frames(1);
        assertEquals(228, GameCanvas.playerY);
        frames(4);
        assertEquals(253, GameCanvas.playerY);
        assertEquals(0, GameCanvas.verticalSpeed);
        assertFalse(canvas.isFlagSet(8));

        flat(200);
        // Dropped from y 0, the rider's fall speed reaches 14 within six frames and goes no
        // faster. Twenty more frames land the rider at 253.
        GameCanvas.playerY = 0;
        frames(6);
        assertEquals(14, GameCanvas.verticalSpeed);
        assertEquals(58, GameCanvas.playerY);
        frames(20);
        assertEquals(253, GameCanvas.playerY);

        flat(200);
        // Tiles on row 10 over columns 8 and 9 sit above the rider at x 200, where column 8 spans
        // 184 to 206. They stop the jump in its first frame.
        tile(8, 10, 2);
        tile(9, 10, 2);
        press(FIRE);
        frames(1);
        assertEquals(253, GameCanvas.playerY);
    }

    static void hill() {
        // Two rising slope tiles 4, a top of three tiles 1 on row 10 and two falling slope tiles
        // 5, with tile 3 filling row 11 under the raised part.
        int[][] tiles = {{20, 11, 4}, {21, 10, 4}, {22, 10, 1}, {23, 10, 1}, {24, 10, 1}, {25, 10, 5}, {26, 11, 5}};
        for (int[] t : tiles) {
            tile(t[0], t[1], t[2]);
        }
        for (int col = 21; col <= 25; col++) {
            tile(col, 11, 3);
        }
    }

    @Test
    public void slopesAreClimbedAndDescendedBothWaysAndARampBoostsAHeldJump() {
        flat(71);
        hill();
        canvas.keyPressed(RIGHT);
        // Standing on row 10 puts the rider at 9 × 23 = 207, so a peak at or above that means the
        // top was reached. Flags 9, 10 and 6 must each be seen on the way.
        assertTrue(ride(80) <= 207);
        assertTrue(seen(9) && seen(10) && seen(6));
        assertEquals(253, GameCanvas.playerY);
        // The rider must end past column 27, clear of the hill's far side, and back on the floor.
        assertTrue(GameCanvas.playerX > 27 * 23);
        canvas.keyReleased(RIGHT);
        canvas.keyPressed(LEFT);
        assertTrue(ride(90) <= 207);
        assertTrue(seen(9) && seen(10) && seen(6));
        assertEquals(253, GameCanvas.playerY);
        assertTrue(GameCanvas.playerX < 20 * 23);

        // The same ramp is run twice, the second time with FIRE held from the frame flag 9 first
        // shows. The held jump must peak 63 pixels higher.
        int[] tops = new int[2];
        for (int boost = 0; boost < 2; boost++) {
            flat(71);
            tile(20, 11, 4);
            tile(21, 10, 4);
            tile(21, 11, 3);
            canvas.keyPressed(RIGHT);
            while (!canvas.isFlagSet(9)) {
                frames(1);
            }
            if (boost == 1) {
                canvas.keyPressed(FIRE);
            }
            tops[boost] = ride(30);
            assertEquals(253, GameCanvas.playerY);
        }
        // FIRE is released only after both runs, because the second run needed it held throughout.
        canvas.keyReleased(FIRE);
        assertEquals(tops[0] - 63, tops[1]);
    }

    @Test
    public void mudHoldsAnyPowerToTwoPixelsAFrame() {
        flat(71);
        // Tile 14 goes on row 11, the rider's row, over columns 8 to 10 (x 184 to 252).
        for (int col = 8; col <= 10; col++) {
            tile(col, 11, 14);
        }
        canvas.keyPressed(RIGHT);
        // After 19 frames the rider is at 181 and in gear 3, yet the step is cut to 2 on the mud.
        // Past the mud the step returns to the full 11.
        frames(19);
        assertEquals(181, GameCanvas.playerX);
        assertEquals(2, GameCanvas.moveStep);
        assertEquals(3, GameCanvas.gearTier);
        frames(31);
        assertEquals(11, GameCanvas.moveStep);
    }

    @Test
    public void slickThrowsTheRiderBackAndEachFrameUntilLandingCostsASecond() {
        flat(71);
        // A slick tile at column 20 (x 460 to 482). The clock gains a tenth a frame, reaching 42
        // after 42 frames. The 43rd frame throws the rider up at speed -20, with power gone and
        // flag 12 set.
        tile(20, 11, 16);
        canvas.keyPressed(RIGHT);
        frames(42);
        assertEquals(42, clock());
        frames(1);
        assertTrue(canvas.isFlagSet(12));
        assertEquals(0, GameCanvas.power);
        assertEquals(-20, GameCanvas.verticalSpeed);
        int x = GameCanvas.playerX;
        // Thrown back, the rider moves 3 left, and from here each airborne frame adds 11 tenths:
        // 43 + 11 = 54, then 54 + 11 × 11 = 175. The landing frame adds only 1, to 176, and clears
        // flag 12. Forward motion then resumes at 3.
        frames(1);
        assertEquals(x - 3, GameCanvas.playerX);
        assertEquals(54, clock());
        frames(11);
        assertEquals(175, clock());
        assertTrue(GameCanvas.playerY < 253);
        frames(1);
        assertEquals(176, clock());
        assertFalse(canvas.isFlagSet(12));
        x = GameCanvas.playerX;
        frames(1);
        assertEquals(x + 3, GameCanvas.playerX);
    }

    @Test
    public void wallsEndTheRunFromTheirSideAndTheHazardFromAnySide() {
        // Each case lists start x, the tile put at column 10 of row 11 (x 230 to 252), the key
        // held, and the x where the run must stop. Tile 9 met from the left stops at 207 = 9 × 23,
        // tile 10 met from the right at 253 = 11 × 23, and tile 17 met from the left at 223.
        int[][] cases = {{71, 9, RIGHT, 207}, {300, 10, LEFT, 253}, {71, 17, RIGHT, 223}};
        for (int[] c : cases) {
            flat(c[0]);
            tile(10, 11, c[1]);
            canvas.keyPressed(c[2]);
            // The rider has at most 40 frames to reach the tile.
            for (int i = 0; i < 40 && !canvas.isFlagSet(15); i++) {
                frames(1);
            }
            assertTrue(canvas.isFlagSet(15));
            assertEquals(c[3], GameCanvas.playerX);
            // After flag 15 the ride shows 20 more frames before the result screen, state 4, and
            // the rider does not move in that time.
            frames(20);
            assertEquals(2, GameCanvas.screenState);
            frames(1);
            assertEquals(4, GameCanvas.screenState);
            assertEquals(c[3], GameCanvas.playerX);
            canvas.keyReleased(c[2]);
        }
        // Tile 9 approached from the right is passed through.
        flat(300);
        tile(10, 11, 9);
        canvas.keyPressed(LEFT);
        frames(40);
        assertFalse(canvas.isFlagSet(15));
        assertTrue(GameCanvas.playerX < 200);
        canvas.keyReleased(LEFT);
    }

    @Test
    public void cameraStaysWithinTheMap() {
        // From 1200 the rider stops at 1406 and the camera at 1264 rather than following further.
        // Going left, both reach 0.
        flat(1200);
        canvas.keyPressed(RIGHT);
        frames(40);
        assertEquals(1406, GameCanvas.playerX);
        assertEquals(1264, GameCanvas.cameraX);
        canvas.keyReleased(RIGHT);
        canvas.keyPressed(LEFT);
        frames(160);
        assertEquals(0, GameCanvas.playerX);
        assertEquals(0, GameCanvas.cameraX);
        canvas.keyReleased(LEFT);
        // Only row 26 is floor now. A fall from 0 lands at 575 = 25 × 23, with the camera's height
        // stopping at 454.
        Arrays.fill(GameCanvas.tileMap, 0);
        Arrays.fill(GameCanvas.tileMap, 26 * 64, 27 * 64, 1);
        GameCanvas.actionFlags = 0;
        GameCanvas.playerX = 300;
        GameCanvas.playerY = 0;
        GameCanvas.cameraY = 0;
        frames(50);
        assertEquals(575, GameCanvas.playerY);
        assertEquals(454, GameCanvas.cameraY);
    }

    /** A run of the stage ends in the given time; the result screen shows one frame. */
    static void finish(int stage, int seconds, int tenths, boolean failed) {
        GameCanvas.stageIndex = stage;
        GameCanvas.elapsedTime = seconds;
        GameCanvas.elapsedTenths = tenths;
        // Flags 17 and 18 are cleared, so flag 18 after the frame comes from this result alone;
        // flag 15 marks a failed run.
        canvas.clearFlag(17);
        canvas.clearFlag(18);
        if (failed) {
            canvas.setFlag(15);
        } else {
            canvas.clearFlag(15);
        }
        GameCanvas.screenState = 4;
        frames(1);
    }

    @Test
    public void bestTimeIsKeptOnlyWhenBeatenAndStageSixOpensAfterOneToFive() throws Exception {
        GameCanvas.actionFlags = 0;
        GameCanvas.stageIndex = 2;
        GameCanvas.screenState = 1;
        // A frame on stage select reads the store, and with nothing saved, stage 2 shows 1000.
        frames(1);
        assertEquals(1000, GameCanvas.bestTimes[2]);
        // 50.3 is saved at indexes 4 and 5. 50.1 beats it and replaces the tenths. 50.2 does not,
        // so flag 18 stays clear. A failed 10.0 saves nothing even though it is faster.
        finish(2, 50, 3, false);
        assertTrue(canvas.isFlagSet(18));
        assertEquals(50, JobsTest.storedBestTimes()[4]);
        assertEquals(3, JobsTest.storedBestTimes()[5]);
        finish(2, 50, 1, false);
        assertTrue(canvas.isFlagSet(18));
        assertEquals(1, JobsTest.storedBestTimes()[5]);
        finish(2, 50, 2, false);
        assertFalse(canvas.isFlagSet(18));
        assertNotNull(GameCanvas.goalImage);
        finish(2, 10, 0, true);
        assertNotNull(GameCanvas.failImage);
        assertArrayEquals(new int[] {1000, 0, 1000, 0, 50, 1, 1000, 0, 1000, 0, 1000, 0}, JobsTest.storedBestTimes());

        // Zeroing bestTimes, then passing through the title and stage select once each, reloads
        // them from the store: 50.1 again.
        Arrays.fill(GameCanvas.bestTimes, 0);
        GameCanvas.screenState = 0;
        frames(1);
        GameCanvas.screenState = 1;
        frames(1);
        assertEquals(50, GameCanvas.bestTimes[2]);
        assertEquals(1, GameCanvas.bestTenths[2]);

        // Failing a stage keeps stageMax at 4. Finishing each of stages 0 to 4 raises it to 5, and
        // UP from stage 4 then reaches 5 instead of wrapping.
        for (int stage = 0; stage < 5; stage++) {
            assertEquals(4, GameCanvas.stageMax);
            finish(stage, 60, 0, true);
            GameCanvas.screenState = 1;
            frames(1);
            assertEquals(4, GameCanvas.stageMax);
            finish(stage, 60, 0, false);
            GameCanvas.screenState = 1;
            frames(1);
        }
        assertEquals(5, GameCanvas.stageMax);
        press(UP);
        frames(1);
        assertEquals(5, GameCanvas.stageIndex);
    }

    /** A stage whose resource stream hands over at most 100 bytes a read still loads whole. */
    @Test
    public void stageLoadsWholeFromAStreamThatReadsInPieces() throws Exception {
        // This loader defines GameCanvas a second time, so that class's resource requests come
        // through getResourceAsStream below. Every other class comes from the test's loader, so
        // the constructor still takes the shared Display and moto_p3 types.
        URL classes = GameCanvas.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader pieces = new URLClassLoader(new URL[] {classes}, RulesTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("GameCanvas")) {
                    return super.loadClass(name, resolve);
                }
                // findLoadedClass keeps a second request from defining the class again.
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : findClass(name);
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Each read hands over at most 100 bytes, so loading must keep reading
                        // until all 1792 bytes of the map have arrived.
                        return super.read(b, off, Math.min(len, 100));
                    }
                };
            }
        };
        Class<?> type = pieces.loadClass("GameCanvas");
        Constructor<?> create = type.getConstructor(Display.class, moto_p3.class);
        Field stage = type.getDeclaredField("stageIndex");
        Field tileMap = type.getDeclaredField("tileMap");
        Method load = type.getMethod("loadStage");
        AccessibleObject.setAccessible(new AccessibleObject[] {create, stage, tileMap, load}, true);
        // The second class has its own static fields, separate from those the other tests use, and
        // stage 1 is set on them here.
        stage.setInt(null, 1);
        // The canvas is built with a null display and a null MIDlet, and only loadStage runs on
        // it.
        load.invoke(create.newInstance(null, null));
        JobsTest.assertStageLoaded(1, (int[]) tileMap.get(null));
    }
}

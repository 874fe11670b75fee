/*
 * Drives the whole game end to end, one JUnit test a job, through the emulator's public host
 * interfaces. start() launches the MIDlet once for the class and waits for the title, recording
 * each distinct screen state it passes. Every test begins and ends on the title, so the fixed name
 * order chains them, and the canvas and its static fields carry over from one test to the next:
 * music setting, saved times and cursor positions. Input goes through press, hold, release and
 * soft, which all end in input(). Results are read from GameCanvas's statics once enough frames
 * have passed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * One test a job, on the running game: MicroEmulator's headless host starts moto_p3 and its frame
 * thread, and keys and soft keys go in through the host's event queue, between two frames, as a
 * phone's do. The tests run in name order, each from the title back to it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Number-pad codes the game is steered with: 2, 8, 4 and 6 as directions and 5 as fire.
     */
    static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6,
            FIRE = Canvas.KEY_NUM5;
    static MIDlet midlet;
    static Display display;
    static GameCanvas canvas;
    /**
     * Each distinct screen state seen while start() waits for the title, in order and with
     * consecutive repeats dropped; job01 checks it.
     */
    static final List<Integer> startStates = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        // Starts the emulator without a window. Record stores are kept in memory, so each run
        // begins with nothing saved. The MIDlet's classes come from the system class loader, so
        // the test reads the same GameCanvas statics the game writes.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "moto_p3"});
        midlet = MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        // The canvas becomes current only some time after start, so wait for it before the cast.
        await(() -> display.getCurrent() != null);
        canvas = (GameCanvas) display.getCurrent();
        // Each poll appends the current state when it differs from the last entry, so polls seeing
        // 12, 12, 10 leave [12, 10].
        await(() -> {
            if (startStates.isEmpty() || !startStates.get(startStates.size() - 1).equals(GameCanvas.screenState)) {
                startStates.add(GameCanvas.screenState);
            }
            return GameCanvas.screenState == 0;
        });
    }

    /**
     * Polls every 2 ms and fails the test with "timed out" after 60 seconds, so a stuck game
     * cannot hang the run.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    static void nextFrame() throws InterruptedException {
        // Waits for lastRepaintTime to move from the value read here, which the tests take as one
        // more frame drawn.
        long frame = GameCanvas.lastRepaintTime;
        await(() -> GameCanvas.lastRepaintTime != frame);
    }

    /** Runs r on the event thread, between two frames. */
    static void between(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially queues r behind pending events, so it runs on the event thread between
        // frames rather than during a paint. The latch holds the caller until r has run.
        display.callSerially(() -> {
            r.run();
            done.countDown();
        });
        done.await();
    }

    /** Runs r between two frames, then waits until a whole frame has seen it. */
    static void input(Runnable r) throws InterruptedException {
        between(r);
        // Two changes are needed: the first may belong to a frame already under way when r ran, so
        // only the second surely started after it.
        nextFrame();
        nextFrame();
    }

    static DisplayAccess host() {
        // The host side of the display, the same route the emulator's own key and command events
        // take.
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void press(int key) throws InterruptedException {
        // Press and release go in back to back with no frame between them. input() then waits two
        // frames, so each tap is settled before the caller asserts on it.
        host().keyPressed(key);
        host().keyReleased(key);
        input(() -> { });
    }

    static void hold(int key) throws InterruptedException {
        // The key stays down across frames until release(); tests that hold a key poll with
        // await() in the meantime.
        host().keyPressed(key);
        input(() -> { });
    }

    static void release(int key) throws InterruptedException {
        host().keyReleased(key);
        input(() -> { });
    }

    static void soft(boolean left) throws InterruptedException {
        // Soft keys reach the game as command actions on the canvas, made on the event thread.
        // true picks leftCommand and false picks rightCommand.
        input(() -> host().commandAction(left ? GameCanvas.leftCommand : GameCanvas.rightCommand, canvas));
    }

    static int state() {
        return GameCanvas.screenState;
    }

    static int clock() {
        // Elapsed time in tenths: 50 seconds and 3 tenths give 503.
        return GameCanvas.elapsedTime * 10 + GameCanvas.elapsedTenths;
    }

    /** From the title: start, the stage already chosen, and wait out the countdown. */
    static void ride() throws InterruptedException {
        // FIRE on the title's first entry opens stage select. The left soft key there starts the
        // countdown that job04 watches.
        press(FIRE);
        soft(true);
        await(() -> state() == 2);
    }

    /** From riding: the in-game menu's first entry, confirmed, back to the title. */
    static void quitToTitle() throws InterruptedException {
        // The right soft key opens the in-game menu. The first FIRE opens the quit prompt, state
        // 13 in job07, and the second confirms it.
        soft(false);
        press(FIRE);
        press(FIRE);
        assertEquals(0, state());
    }

    static int[] storedBestTimes() throws Exception {
        // false means the store is not created, so this works only after the game has saved once.
        RecordStore store = RecordStore.openRecordStore("save", false);
        assertEquals(1, store.getNumRecords());
        // One 48-byte record holds twelve 4-byte ints, two per stage: seconds at index 2s and
        // tenths at 2s + 1. Stage 4's best time is therefore at 8 and 9.
        assertEquals(48, store.getRecordSize(1));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        int[] times = new int[12];
        for (int i = 0; i < 12; i++) {
            times[i] = in.readInt();
        }
        return times;
    }

    /** Asserts that tiles hold stage_N.txt, a tile a byte. */
    static void assertStageLoaded(int stage, int[] tiles) throws Exception {
        // 1792 bytes are 28 rows of 64 tiles, the layout RulesTest indexes as row * 64 + col.
        byte[] map = new byte[1792];
        new DataInputStream(JobsTest.class.getResourceAsStream("/stage_" + stage + ".txt")).readFully(map);
        for (int i = 0; i < map.length; i++) {
            // Bytes compare as signed values, so a file byte above 127 must also read as negative
            // in tileMap.
            assertEquals(map[i], tiles[i]);
        }
    }

    @Test
    public void job01StartShowsTheSplashesLoadsEverythingAndReachesTheTitle() {
        // The three splash states and loading state 16 come first, then the title, each recorded
        // once and in that order.
        assertEquals(Arrays.asList(12, 10, 9, 16, 0), startStates);
        assertFalse(GameCanvas.loadFailed);
        // 75 matches the count RulesTest sees loaded at five images a frame.
        assertEquals(75, canvas.loadIndex);
        assertNotNull(canvas.musicPlayer);
        assertSame(canvas, display.getCurrent());
    }

    @Test
    public void job02TitleMenuWrapsAndOpensTheChosenScreen() throws Exception {
        // DOWN from the first entry wraps to the last, index 4. UP from there wraps back to 0, and
        // LEFT leaves the index alone.
        press(DOWN);
        assertEquals(4, canvas.menuIndex);
        press(UP);
        press(LEFT);
        assertEquals(0, canvas.menuIndex);
        assertEquals(0, state());
        // Title entries 0 to 3 open these states, and entry n is reached with n UP presses from 0.
        // Entry 4 is left to job12.
        int[] screens = {1, 6, 7, 11};
        for (int entry = 0; entry < screens.length; entry++) {
            for (int i = 0; i < entry; i++) {
                press(UP);
            }
            press(FIRE);
            assertEquals(screens[entry], state());
            // The options screen is left with FIRE, which also applies the choice under the
            // cursor. The other screens go back with the right soft key.
            if (screens[entry] == 7) {
                press(FIRE);
            } else {
                soft(false);
            }
            assertEquals(0, state());
            // Every return to the title puts the cursor back on entry 0, which the next round's UP
            // count relies on.
            assertEquals(0, canvas.menuIndex);
        }
        // Music ends off after the options round, and job07 starts from that.
        assertFalse(canvas.musicOn);
    }

    @Test
    public void job03StageSelectCyclesTheOpenStagesAndShowsTheirBestTime() throws Exception {
        press(FIRE);
        assertEquals(1, state());
        // Stage select opens on stage 0. The in-memory store is empty, so its best time shows as
        // 1000.
        assertEquals(0, GameCanvas.stageIndex);
        assertEquals(1000, GameCanvas.bestTimes[0]);
        assertNotNull(GameCanvas.stageMaps[0]);
        // With stageMax 4, DOWN from 0 wraps to 4 and UP counts upward: 4, then 0, then 1. Each
        // stage's map is loaded once that stage is chosen.
        press(DOWN);
        assertEquals(4, GameCanvas.stageIndex);
        press(UP);
        press(UP);
        assertEquals(1, GameCanvas.stageIndex);
        assertNotNull(GameCanvas.stageMaps[1]);
        // RIGHT is ignored here, so DOWN takes stage 1 back to 0.
        press(RIGHT);
        press(DOWN);
        assertEquals(0, GameCanvas.stageIndex);
        assertEquals(1, state());
        soft(false);
        assertEquals(0, state());
    }

    @Test
    public void job04CountdownLoadsTheStageAndCountsThreeTwoOne() throws Exception {
        press(FIRE);
        // State 5 is the countdown, and the right soft key is ignored there.
        soft(true);
        assertEquals(5, state());
        soft(false);
        assertEquals(5, state());
        List<Integer> shown = new ArrayList<>();
        // Collects each countdown value once while state 5 lasts. A value shown over several
        // frames counts once, and 3, 2, 1 must arrive in that order.
        await(() -> {
            int count = GameCanvas.countdown;
            if (state() == 5 && count >= 1 && count <= 3 && !shown.contains(count)) {
                shown.add(count);
            }
            return state() == 2;
        });
        assertEquals(Arrays.asList(3, 2, 1), shown);
        // The countdown has loaded stage 0 into tileMap.
        assertStageLoaded(0, GameCanvas.tileMap);
        quitToTitle();
    }

    @Test
    public void job05RideShiftsGearsBrakesTurnsAndJumps() throws Exception {
        ride();
        // Flag 19 is up as a ride starts; RulesTest shows it clearing once gear 3 is reached.
        assertTrue(canvas.isFlagSet(19));
        List<Integer> gears = new ArrayList<>(Arrays.asList(GameCanvas.gearTier));
        hold(RIGHT);
        // Records each gear change while RIGHT is held, so a skipped tier would show as a missing
        // entry.
        await(() -> {
            if (gears.get(gears.size() - 1) != GameCanvas.gearTier) {
                gears.add(GameCanvas.gearTier);
            }
            return GameCanvas.gearTier == 3;
        });
        assertEquals(Arrays.asList(0, 1, 2, 3), gears);
        release(RIGHT);
        hold(LEFT);
        // LEFT while moving forward sets flag 13 at once. Flag 7 follows only after the rider has
        // slowed, and then x must fall by more than 10.
        assertTrue(canvas.isFlagSet(13));
        await(() -> canvas.isFlagSet(7));
        int x = GameCanvas.playerX;
        await(() -> GameCanvas.playerX < x - 10);
        release(LEFT);
        int y = GameCanvas.playerY;
        // One tap of FIRE leaves the ground within input()'s two frames.
        press(FIRE);
        assertTrue(GameCanvas.playerY < y);
        assertTrue(clock() > 0);
        quitToTitle();
    }

    @Test
    public void job06PauseStopsTheClockAndHidingTheCanvasPauses() throws Exception {
        ride();
        // The left soft key pauses a ride (state 3). FIRE while paused changes nothing, and the
        // clock holds still.
        soft(true);
        assertEquals(3, state());
        int clock = clock();
        press(FIRE);
        assertEquals(3, state());
        assertEquals(clock, clock());
        assertNotNull(GameCanvas.stageMaps[GameCanvas.stageIndex]);
        soft(true);
        assertEquals(2, state());
        // Showing another displayable hides the canvas, which pauses the ride by itself. The left
        // command's label then becomes the one the pause screen offers.
        display.setCurrent(new Form(""));
        await(() -> state() == 3);
        assertEquals("继续", GameCanvas.leftCommand.getLabel());
        display.setCurrent(canvas);
        // setCurrent takes effect later, so wait for the canvas before sending the soft key.
        await(() -> display.getCurrent() == canvas);
        soft(true);
        assertEquals(2, state());
        quitToTitle();
    }

    @Test
    public void job07InGameMenuLeadsToItsTwoPrompts() throws Exception {
        ride();
        // The right soft key opens the in-game menu, state 15, where pauseIndex wraps between
        // entries 0 and 1.
        soft(false);
        assertEquals(15, state());
        press(UP);
        assertEquals(1, canvas.pauseIndex);
        press(UP);
        assertEquals(0, canvas.pauseIndex);
        press(DOWN);
        // Entry 1 opens prompt 14. Backing out with the right soft key leaves music as it was:
        // off.
        press(FIRE);
        assertEquals(14, state());
        soft(false);
        assertEquals(2, state());
        assertFalse(canvas.musicOn);
        soft(false);
        press(DOWN);
        // Confirming prompt 14 with FIRE turns music on and resumes the ride.
        press(FIRE);
        press(FIRE);
        assertEquals(2, state());
        assertTrue(canvas.musicOn);
        soft(false);
        // The menu reopens on entry 0, whose prompt is 13, the one quitToTitle confirms.
        press(FIRE);
        assertEquals(13, state());
        soft(false);
        assertEquals(2, state());
        quitToTitle();
    }

    @Test
    public void job08ResultSavesABetterTimeAndAFailedRunNothing() throws Exception {
        // FIRE opens stage select and DOWN wraps to stage 4; the held RIGHT then finishes that
        // stage.
        press(FIRE);
        press(DOWN);
        soft(true);
        hold(RIGHT);
        await(() -> state() == 4);
        release(RIGHT);
        // Flag 15 stays clear on this finished run. Flag 18 is set, which RulesTest ties to a
        // beaten best time.
        assertFalse(canvas.isFlagSet(15));
        assertTrue(canvas.isFlagSet(18));
        assertTrue(canvas.isFlagSet(24));
        // Stage 4's pair sits at 8 and 9, and stage 0 keeps 1000.
        int[] saved = storedBestTimes();
        assertEquals(GameCanvas.elapsedTime, saved[8]);
        assertEquals(GameCanvas.elapsedTenths, saved[9]);
        assertEquals(1000, saved[0]);
        // The left soft key on the result screen returns to stage select, with bestTimes updated
        // from the save.
        soft(true);
        assertEquals(1, state());
        assertEquals(saved[8], GameCanvas.bestTimes[4]);

        // stage 1's slick jumped, its hazard not
        press(UP);
        // UP from stage 4 wraps to stage 0.
        soft(true);
        hold(RIGHT);
        await(() -> state() == 2);
        // Each frame while the ride lasts, FIRE is tapped straight into the canvas on the event
        // thread. This happens only while the rider is between x 846 and 868 and flag 8 is clear.
        while (state() == 2) {
            nextFrame();
            between(() -> {
                if (GameCanvas.playerX >= 846 && GameCanvas.playerX <= 868 && !canvas.isFlagSet(8)) {
                    canvas.keyPressed(FIRE);
                    canvas.keyReleased(FIRE);
                }
            });
        }
        release(RIGHT);
        assertEquals(4, state());
        // Flag 15 marks the failed run, and the stored times must be unchanged from before it.
        assertTrue(canvas.isFlagSet(15));
        assertTrue(GameCanvas.playerX > 1000);
        assertNotNull(GameCanvas.failImage);
        assertFalse(canvas.isFlagSet(20));
        assertArrayEquals(saved, storedBestTimes());
        // The right soft key on the result screen leads to the title.
        soft(false);
        assertEquals(0, state());
    }

    @Test
    public void job09HelpPagesWrapBothWays() throws Exception {
        // One UP reaches entry 1, help (state 6).
        press(UP);
        press(FIRE);
        assertEquals(6, state());
        assertEquals(0, canvas.scrollOffset);
        // UP from the first page wraps to the last one, and three DOWN presses wrap forward past
        // the end. Offset and category move together, so both are checked after each wrap.
        press(UP);
        assertEquals(42, canvas.scrollOffset);
        assertEquals(2, canvas.helpCategory);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals(14, canvas.scrollOffset);
        assertEquals(1, canvas.helpCategory);
        // FIRE does not leave help.
        press(FIRE);
        assertEquals(6, state());
        soft(false);
        assertEquals(0, state());
    }

    @Test
    public void job10MusicSettingIsStoredAndPlaysOnlyWhileRiding() throws Exception {
        // Runs once with music set off and once with it on, each time going through options, a
        // ride, a pause and the quit.
        for (boolean on : new boolean[] {false, true}) {
            press(UP);
            press(UP);
            press(FIRE);
            assertEquals(7, state());
            // The options cursor opens on the current setting: 0 when music is on, 1 when it is
            // off.
            assertEquals(canvas.musicOn ? 0 : 1, canvas.optionIndex);
            // RIGHT leaves the cursor where it is and DOWN moves it to the other choice, so FIRE
            // then picks on.
            press(on == canvas.musicOn ? RIGHT : DOWN);
            press(FIRE);
            assertEquals(0, state());
            assertEquals(on, canvas.musicOn);
            ride();
            // The player runs during a ride only when music is on. It stops on pause and stays
            // stopped after quitting.
            assertEquals(on, canvas.musicPlayer.getState() == Player.STARTED);
            soft(true);
            assertNotEquals(Player.STARTED, canvas.musicPlayer.getState());
            soft(true);
            quitToTitle();
            assertNotEquals(Player.STARTED, canvas.musicPlayer.getState());
        }
    }

    @Test
    public void job11AboutStaysUntilBack() throws Exception {
        // Two DOWN presses wrap from entry 0 to entry 3, about, state 11.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(11, state());
        // FIRE is ignored on that screen.
        press(FIRE);
        assertEquals(11, state());
        soft(false);
        assertEquals(0, state());
    }

    @Test
    public void job12ExitShowsTheLogoThenEndsTheMIDlet() throws Exception {
        // DOWN wraps to entry 4, exit, which shows state 8 before the MIDlet ends. The test ends
        // once the bridge no longer reports this MIDlet, and running last leaves the MIDlet alive
        // for the others.
        press(DOWN);
        press(FIRE);
        assertEquals(8, state());
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}

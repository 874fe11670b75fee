/*
 * Runs a side-scrolling motorbike game on one MIDP Canvas. A thread calls repaint about every 100
 * ms, and each paint runs one frame of logic and drawing through the screenState switch in
 * updateScreen. Key and soft-key callbacks only record input, as bits in actionFlags and the
 * confirmPressed/backPressed latches; the frame reads them and clearInputFlags resets them.
 * Screens hand off by assigning screenState and relabelling the two soft keys. Play uses a 64 by
 * 28 map of 23-pixel tiles, a camera and shared static position fields. Best times persist as one
 * record in the RMS store "save", and images load lazily through loadImage.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * screenState picks the frame handler. States 12, 10 and 9 show the intro, top and logo pictures
 * for five frames each, and 16 loads images. 0 is the title menu, 1 stage select, 5 countdown, 2
 * play and 3 pause with minimap. 15 is the in-game menu, and 13 and 14 are its return and music
 * dialogs. 4 is the result, 6 help, 7 music menu, 11 info and 8 exit. Most fields are static and
 * are shared by the logic and the draw helpers within the same frame.
 */
class GameCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * The one bold font used for all text. Shadowed labels are drawn twice with it: black one
     * pixel down-right, then in colour on top.
     */
    static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    // 按键/操作编码常量
    public static final int KEY_0 = 0x00;
    public static final int KEY_1 = 0x01;
    public static final int KEY_2 = 0x02;
    public static final int KEY_3 = 0x03;
    public static final int KEY_4 = 0x04;
    public static final int KEY_5 = 0x05;
    public static final int KEY_6 = 0x06;
    public static final int KEY_7 = 0x07;
    public static final int KEY_8 = 0x08;
    public static final int KEY_9 = 0x09;
    public static final int KEY_STAR = 0x0A;
    public static final int KEY_POUND = 0x0B;
    public static final int ACTION_LEFT = 0x10;
    public static final int ACTION_UP = 0x11;
    public static final int ACTION_RIGHT = 0x12;
    public static final int ACTION_DOWN = 0x13;
    public static final int ACTION_FIRE = 0x14;
    public static final int ACTION_21 = 0x15;
    public static final int ACTION_22 = 0x16;

    /* MIDlet 入口 */
    private moto_p3 midlet;
    /* 游戏主线程 */
    private Thread gameThread = null;
    /* Display 实例 */
    private Display display = null;
    /* 加载失败 */
    public static boolean loadFailed = false;
    /* 加载失败原因 */
    public static Exception loadError;

    /* 确定命令键 */
    public static Command leftCommand;
    /* 菜单命令键 */
    public static Command rightCommand;

    /* 键盘输入缓冲 */
    private int keyState;

    public static int tickCounter = 0;

    public static int idleTicks = 0;

    /* 随机数对象 */
    Random random = new Random();

    public static int lastScore;

    /* 坐标 */
    static int menuX;
    static int menuY;

    public static boolean gameOver = false;

    public static boolean isPaused = false;

    public static boolean isLoaded = false;

    public static boolean isRunning = false;

    public static boolean isDebug = false;

    /* 双缓冲图，用于作图 */
    private Image backBuffer = null;
    /* 双缓冲区画笔 */
    private Graphics backGraphics = null;

    /* 音乐菜单光标 */
    static Image musicIcon;

    /* 图片资源 */
    static Image[] playerFrames = new Image[26];// 角色
    /**
     * Indices 0-1 go with a rider moving right and are drawn ahead of the bike. Indices 2-3 go
     * with a rider moving left. Both pairs are only drawn while braking.
     */
    static Image[] effectFrames = new Image[4];// 效果
    /**
     * Indexed directly by the tile code stored in tileMap, so every code in a stage file has to be
     * a value from 0 to 23.
     */
    static Image[] mapTiles = new Image[24];// 地图元素
    /**
     * Digits 0 to 9 for the timer and best-time readouts, indexed by value % 10.
     */
    static Image[] digitImages = new Image[10];// 数字
    static Image digitDot;// 数字.点
    /**
     * Drawn in place of the rider after a failed run, stepping through animFrame 0..3.
     */
    static Image[] splashFrames = new Image[4];// 撞毁
    /**
     * Six slots, one per stage. The array is created on demand by stageSelect and drawStageMap and
     * set back to null when stage select is left, so previews only stay in memory until then.
     */
    static Image[] stageMaps = null;// 关卡缩略图
    static Image titleImage;// 标题
    /**
     * Four gauge pictures, indexed by gearTier.
     */
    static Image[] gearImages = new Image[4];// 档位表
    static Image backgroundTile;// 背景图
    static Image failImage;// 失败
    static Image goalImage;// 到达终点
    static Image recordImage;// 记录
    static Image goImage;// GO!
    static Image playerMarker;// 人物坐标
    /**
     * Three images for the counts 3, 2 and 1, stored at index count-1. They are created during the
     * countdown and released when play begins.
     */
    static Image[] countdownImages = null;// 倒计时

    /* 坐标变量 */
    static int playerX;// 玩家坐标.X
    /**
     * playerX and playerY are the world pixel of the rider's top-left corner. movePlayer clamps
     * them to 0..1406 and 0..636.
     */
    static int playerY;// 玩家坐标.Y
    /**
     * Pixels moved along x per frame. movePlayer picks it from power: 0, 3, 6 or 11, or a fixed 2
     * on tile 14.
     */
    static int moveStep;// 玩家移动.步
    /**
     * Throttle, clamped to 0..50 in movePlayer. Holding the direction of travel adds 2 per frame;
     * holding the opposite one takes 6.
     */
    static int power;// 力量
    /**
     * Pixels per frame along y, negative meaning up. Jumps set -14, -21 or -20, and applyGravity
     * adds 3 per airborne frame up to 14.
     */
    static int verticalSpeed;// 竖直速度
    /**
     * Offset into the sprite tables: 0..1 while riding, 0..3 while crashed or after a failure.
     */
    static int animFrame;// 动画帧
    /**
     * Slows the failure splash so it advances one frame in every three.
     */
    static int animTick;// 动画计数
    /**
     * Value 0..3, derived from power in movePlayer. drawHud uses it to pick the gear label and the
     * gearImages entry.
     */
    static int gearTier;// 档位
    /**
     * Whole seconds of the run. drawHud adds one tenth per frame during play and carries a second
     * every ten tenths.
     */
    static int elapsedTime;// 计时秒
    static int elapsedTenths;// 计时_1/10
    /**
     * Frames spent in waitForContinue after a failure. The result screen opens on the 21st.
     */
    static int idleTimer;// 失败后等待计数
    /**
     * World pixel at the top-left of the view. updateCamera clamps x to 0..1264 and y to 0..454.
     */
    static int cameraX;// 摄像.X
    static int cameraY;// 摄像.Y
    /**
     * Position at the start of the frame, saved by initGame. updateCamera scrolls by the y
     * difference from it.
     */
    static int prevPlayerX;// 上次.玩家坐标.X
    static int prevPlayerY;// 上次.玩家坐标.Y
    /**
     * Selected stage, 0..stageMax. It picks the stage file, start position, minimap and best-time
     * slot, and is shown to the player as stageIndex+1.
     */
    static int stageIndex;// 地图编号
    /**
     * Set to 4 until bits 20 to 24 are all set, then 5, which makes the last stage selectable.
     */
    static int stageMax;// 地图最大值
    /**
     * Per-stage best time: whole seconds here, the tenths digit in bestTenths. 1000.0 is the
     * default for an empty store, and comparisons use seconds*10+tenths.
     */
    static int[] bestTimes = new int[6];// 最佳时间
    static int[] bestTenths = new int[6];// 最佳时间 1/10
    /**
     * One tile code per cell, row-major with 64 columns and 28 rows. Cell (row, col) sits at
     * row*64+col and covers pixels col*23 to col*23+22 across and row*23 to row*23+22 down.
     */
    static int[] tileMap = new int[1792];// 地图元素数组; 64 * 28
    /**
     * Counts down from 5, one step every 11 frames. Images show for 3, 2 and 1, and play starts at
     * 0.
     */
    static int countdown;// 倒计时
    static int countdownTick;// 倒计时计数
    /**
     * Scroll phase of the tiled backdrop, stepped once per frame and wrapped back to 0 after 23.
     */
    static int bgPhaseX;// 背景滚动相位.X
    static int bgPhaseY;// 背景滚动相位.Y

    /* 状态位向量 */
    static int actionFlags = 0;

    /* 屏幕状态 */
    static int screenState = 12;

    /* GO! 计数 */
    static int goTimer;
    /* 碰撞标志 */
    static int collided;
    /* 偏移值 */
    static int offsetX;
    /**
     * offsetX and offsetY centre a 161-pixel square play area on the screen, and nearly every draw
     * adds them.
     */
    static int offsetY;
    /* 备用 */
    static int spareCounter;

    static int[] rowBuffer = new int[28];
    static String[] helpTexts = new String[30];

    /* 记录 RMS */
    RecordStore saveStore;
    /* 上次重绘时间 */
    static long lastRepaintTime;
    /* 确定键 */
    static int confirmPressed;
    /* 菜单键 */
    static int backPressed;

    /* 标题画面菜单索引 */
    int menuIndex = 0;

    /* 菜单边框闪烁相位 */
    int blinkPhase = 0;

    /* 帮助分类索引 */
    int helpCategory = 0;
    /* 滚动偏移 */
    int scrollOffset = 0;
    /* 帮助行总数 */
    int helpLineCount = 49;
    /* 每页行数 */
    int linesPerPage = 7;

    /* 音频开关索引 */
    int optionIndex = 0;

    /* 音频 */
    Player musicPlayer = null;
    /* 播放音频 */
    boolean musicOn = false;

    /* 开场图片 */
    static Image introImage;
    /* 过渡计数 */
    byte transitionTicks;

    /* 背景封面 */
    static Image topImage;

    /* logo */
    static Image logoImage;

    /* 暂停菜单索引 */
    int pauseIndex = 0;

    /* 加载索引 */
    int loadIndex = 0;

    /* 构造方法 */
    public GameCanvas(Display display, moto_p3 midlet) {

        this.display = display;

        this.midlet = midlet;

        // Off-screen image the size of the canvas. paint points backGraphics at the screen
        // Graphics on every frame instead.
        backBuffer = Image.createImage(this.getWidth(), this.getHeight());

        backGraphics = backBuffer.getGraphics();

        // 计算居中偏移
        offsetX = (this.getWidth() - 161) / 2;
        // A 176 by 208 screen gives offsets 7 and 23. A screen smaller than 161 gives negative
        // offsets, so the edges of the square fall off-screen.
        offsetY = (this.getHeight() - 161) / 2;

        // 计算居中坐标
        menuX = (this.getWidth() >> 1) - 60;
        menuY = (this.getHeight() >> 1) - 60;
    }

    /**
     * Slot 1 holds leftCommand and slot 2 holds rightCommand. Callers pass Command.SCREEN (1) and
     * Command.BACK (2) as the slot number. The old command is removed before its replacement is
     * added, so each slot carries one command, and an empty label still adds a command.
     */
    public void setSoftKey(String label, int slot) {
        if (slot == 1) {
            if (leftCommand != null) {
                this.removeCommand(leftCommand);
            }
            // The priorities 23 and 21 go to the platform, which decides where the two commands
            // appear.
            leftCommand = new Command(label, Command.SCREEN, 23);
            this.addCommand(leftCommand);
        } else if (slot == 2) {
            if (rightCommand != null) {
                this.removeCommand(rightCommand);
            }
            rightCommand = new Command(label, Command.SCREEN, 21);
            this.addCommand(rightCommand);
        }
    }

    // 作图
    public void paint(Graphics graphics) {
        // All game logic runs here, once per frame. backGraphics is pointed at the screen
        // Graphics, so every draw helper draws straight onto the screen. clearScreen must run
        // first to reset the clip, and clearInputFlags last, so a one-shot key flag set between
        // frames is seen by exactly one update.
        // 开始作图
        backGraphics = graphics;
        // 执行GC
        System.gc();
        // 清理画布
        clearScreen();
        // 绘制逻辑
        updateScreen();
        // 清理按键
        clearInputFlags();
    }

    /**
     * Only sets a latch; the next frame's handler acts on it. clearInputFlags zeroes both latches
     * after every frame, so a press on a screen that does not test it is dropped.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == leftCommand) {
            confirmPressed = 1;
        }
        if (command == rightCommand) {
            backPressed = 1;
        }
    }

    // 开始音乐
    public void startMusic() {
        // 仅在线程未启动时执行
        if (gameThread == null) {
            // Guarded by gameThread, so only the first call creates the looping MIDI player and
            // starts the frame thread.
            InputStream stream = null;
            try {

                // 加载 super.mid 文件
                stream = getClass().getResourceAsStream("super.mid");

                // 创建 midi 播放类对象
                musicPlayer = Manager.createPlayer(stream, "audio/midi");

                // IO and media failures are swallowed. If creation fails, musicPlayer stays null,
                // and updateMusic skips a null player, so the game runs silently.
                if (musicPlayer != null) {
                    // 初始化播放器
                    musicPlayer.realize();
                    musicPlayer.prefetch();
                    // 无限次地播放
                    musicPlayer.setLoopCount(-1);
                }
            } catch (IOException e) {

            } catch (MediaException e) {

            } finally {
                try {
                    if (stream != null) {
                        // 关闭输入流
                        stream.close();
                    }
                } catch (IOException e) {

                }
            }
            System.gc();
            // 设置监听器
            setCommandListener(this);
            // 设置当前显示对象
            display.setCurrent(this);
            // Frames begin only once this thread runs run(). setCurrent above has already made the
            // canvas visible.
            gameThread = new Thread(this);
            // 启动游戏线程
            gameThread.start();
        }
    }

    // 运行
    public void run() {
        // Busy loop that yields on each pass and starts a frame only when 100 ms have passed since
        // the last one, so frame counters in the game count roughly tenths of a second.
        // serviceRepaints blocks until paint returns, so frames never overlap. An exception in a
        // frame is swallowed and the loop continues.
        while (true) {
            // 线程让步，使其他线程有执行的机会
            Thread.yield();
            try {
                // 0.1秒钟刷新一次
                if (System.currentTimeMillis() - lastRepaintTime < 100) {
                    continue;
                }
                // 获取以毫秒为单位的当前时间，更新上次刷新时间
                lastRepaintTime = System.currentTimeMillis();
                // 调用paint()
                repaint();
                // 等待调用paint()直至完成，此方法不能在paint中调用
                serviceRepaints();
            } catch (Exception e) {
            }
        }
    }

    // 键盘按下
    public void keyPressed(int keyCode) {
        // Each key sets a one-shot bit that lasts one frame: 1 up, 2 down, 3 right, 4 left, 5
        // fire. All but down also set a held bit that stays until keyReleased: 27 up, 29 right, 30
        // left, 31 fire. Number keys 2, 4, 5, 6 and 8 mirror the arrows and fire. If getGameAction
        // reports the same action for a number key, both paths set the same bits, which changes
        // nothing.
        int gameAction = 0;
        // 0
        if (keyCode == Canvas.KEY_NUM0) {
            keyState |= KEY_0;
        }
        // 1
        if (keyCode == Canvas.KEY_NUM1) {
            keyState |= KEY_1;
        }
        // 2
        if (keyCode == Canvas.KEY_NUM2) {
            setFlag(1);
            setFlag(27);
            keyState |= KEY_2;
            keyState &= ~KEY_8;
        }
        // 3
        if (keyCode == Canvas.KEY_NUM3) {
            keyState |= KEY_3;
        }
        // 4, 6
        if (keyCode == Canvas.KEY_NUM4) {
            setFlag(4);
            setFlag(30);
            keyState |= KEY_4;
            keyState &= ~KEY_6;
        }
        // 5
        if (keyCode == Canvas.KEY_NUM5) {
            setFlag(5);
            setFlag(31);
            keyState |= KEY_5;
            // In play (2) and pause (3), key 5 does not count as confirm, so in play it only feeds
            // the jump bits. On every other screen it also confirms, like the left soft key.
            if (!((screenState == 2) || (screenState == 3))) {
                confirmPressed = 1;
            }
        }
        // 6, 4
        if (keyCode == Canvas.KEY_NUM6) {
            setFlag(3);
            setFlag(29);
            keyState |= KEY_6;
            keyState &= ~KEY_4;
        }
        // 7
        if (keyCode == Canvas.KEY_NUM7) {
            keyState |= KEY_7;
        }
        // 8, 2
        if (keyCode == Canvas.KEY_NUM8) {
            setFlag(2);
            keyState |= KEY_8;
            keyState &= ~KEY_2;
        }
        // 9
        if (keyCode == Canvas.KEY_NUM9) {
            keyState |= KEY_9;
        }
        // KEY_STAR
        if (keyCode == Canvas.KEY_STAR) {
            keyState |= KEY_STAR;
        }
        // KEY_POUND
        if (keyCode == 11) {
            keyState |= KEY_POUND;
        }

        try {
            // getGameAction can throw for a code with no mapping. gameAction then stays 0, which
            // matches none of the Canvas action constants.
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {

        }
        // 上
        if (gameAction == Canvas.UP) {
            setFlag(1);
            setFlag(27);
            keyState |= ACTION_UP;
            keyState &= ~ACTION_DOWN;
        }
        // 下
        if (gameAction == Canvas.DOWN) {
            setFlag(2);
            keyState |= ACTION_DOWN;
            keyState &= ~ACTION_UP;
        }
        // 右
        if (gameAction == Canvas.RIGHT) {
            setFlag(3);
            setFlag(29);
            keyState |= ACTION_RIGHT;
            keyState &= ~ACTION_LEFT;
        }
        // 左
        if (gameAction == Canvas.LEFT) {
            setFlag(4);
            setFlag(30);
            keyState |= ACTION_LEFT;
            keyState &= ~ACTION_RIGHT;
        }
        // 选择键
        if (gameAction == Canvas.FIRE) {
            setFlag(5);
            setFlag(31);
            keyState |= ACTION_FIRE;
            if (!((screenState == 2) || (screenState == 3))) {
                confirmPressed = 1;
            }
        }
    }

    // 键盘松开
    public void keyReleased(int keyCode) {
        // Only the held bits are cleared here; the one-shot bits are cleared by clearInputFlags
        // after each frame. Releasing down clears no actionFlags bit, because down sets no held
        // bit.
        int gameAction = 0;
        // 0
        if (keyCode == Canvas.KEY_NUM0) {
            keyState &= ~KEY_0;
        }
        // 1
        if (keyCode == Canvas.KEY_NUM1) {
            keyState &= ~KEY_1;
        }
        // 2
        if (keyCode == Canvas.KEY_NUM2) {
            clearFlag(27);
            keyState &= ~KEY_2;
        }
        // 3
        if (keyCode == Canvas.KEY_NUM3) {
            keyState &= ~KEY_3;
        }
        // 4
        if (keyCode == Canvas.KEY_NUM4) {
            clearFlag(30);
            keyState &= ~KEY_4;
        }
        // 5
        if (keyCode == Canvas.KEY_NUM5) {
            clearFlag(31);
            keyState &= ~KEY_5;
        }
        // 6
        if (keyCode == Canvas.KEY_NUM6) {
            clearFlag(29);
            keyState &= ~KEY_6;
        }
        // 7
        if (keyCode == Canvas.KEY_NUM7) {
            keyState &= ~KEY_7;
        }
        // 8
        if (keyCode == Canvas.KEY_NUM8) {
            keyState &= ~KEY_8;
        }
        // 9
        if (keyCode == Canvas.KEY_NUM9) {
            keyState &= ~KEY_9;
        }
        // KEY_STAR
        if (keyCode == Canvas.KEY_STAR) {
            keyState &= ~KEY_STAR;
        }
        // KEY_POUND
        if (keyCode == 11) {
            keyState &= ~KEY_POUND;
        }
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {

        }
        // 上
        if (gameAction == Canvas.UP) {
            clearFlag(27);
            keyState &= ~ACTION_UP;
        }
        // 下
        if (gameAction == Canvas.DOWN) {
            keyState &= ~ACTION_DOWN;
        }
        // 右
        if (gameAction == Canvas.RIGHT) {
            clearFlag(29);
            keyState &= ~ACTION_RIGHT;
        }
        // 左
        if (gameAction == Canvas.LEFT) {
            clearFlag(30);
            keyState &= ~ACTION_LEFT;
        }
        // 选择键
        if (gameAction == Canvas.FIRE) {
            clearFlag(31);
            keyState &= ~ACTION_FIRE;
        }
    }

    /**
     * Runs one frame for the current screenState. When a handler changes screenState, the new
     * screen runs from the next frame. updateMusic runs after every state, so music starts or
     * stops within a frame of entering or leaving play.
     */
    public void updateScreen() {

        switch (screenState) {

            case 0:
                // Clearing bits 0, 16 and 17 here makes the next stage select reread the saved
                // times, and the next countdown and play set up from scratch.
                clearFlag(0);
                clearFlag(16);
                clearFlag(17);
                titleScreen();
                drawMainMenu();
                break;

            case 1:
                // Keeping bits 0 and 16 clear makes countdownScreen and initGame initialise again
                // after a stage is chosen.
                clearFlag(0);
                clearFlag(16);
                stageSelect();
                break;

            case 2:
                gameScreen();
                drawWorld();
                break;

            case 3:
                // Pause: confirm resumes play; back opens the in-game menu with the cursor on its
                // first item. The frozen world and the minimap are drawn underneath.
                if (confirmPressed == 1) {
                    setSoftKey("暂停", Command.SCREEN);
                    setSoftKey("菜单", Command.BACK);
                    screenState = 2;
                    confirmPressed = 0;
                }
                if (backPressed == 1) {
                    setSoftKey("确定", Command.SCREEN);
                    setSoftKey("取消", Command.BACK);
                    pauseIndex = 0;
                    screenState = 15;
                    backPressed = 0;
                }
                drawWorld();
                drawStageMap();
                break;

            case 4:
                resultScreen();
                break;

            case 5:
                countdownScreen();
                break;

            case 6:
                updateHelp();
                drawHelp();
                break;

            case 7:
                updateSoundMenu();
                drawSoundMenu();
                break;

            case 8:
                // Shows the logo for five frames, then asks the MIDlet to destroy itself.
                exitGame();
                drawLogo();
                break;

            case 9:
                // drawTop reloaded topImage on the frame that switched here, so it is dropped
                // again before the logo shows.
                topImage = null;
                System.gc();
                transitionToLoading();
                drawLogo();
                break;

            case 10:
                // drawIntro reloaded introImage on the frame that switched here, so it is released
                // again.
                introImage = null;
                System.gc();
                transitionToTop();
                drawTop();
                break;

            case 11:
                updateInfo();
                drawInfo();
                break;

            case 12:
                transitionToIntro();
                drawIntro();
                break;

            case 13:
                // Return dialog: confirm goes to the title screen and back resumes play. The run
                // is not reset here. The title screen clears bit 0, so initGame starts fresh on
                // the next entry into play.
                if (confirmPressed == 1) {
                    setSoftKey("确定", Command.SCREEN);
                    setSoftKey("", Command.BACK);
                    screenState = 0;
                    confirmPressed = 0;
                }
                if (backPressed == 1) {
                    setSoftKey("暂停", Command.SCREEN);
                    setSoftKey("菜单", Command.BACK);
                    screenState = 2;
                    backPressed = 0;
                }

                drawWorld();
                drawPauseDialog();
                break;

            case 14:
                if (confirmPressed == 1) {
                    // Confirm flips musicOn and goes straight back to play, where updateMusic
                    // starts the player if music is now on.
                    musicOn = !musicOn;
                    setSoftKey("暂停", Command.SCREEN);
                    setSoftKey("菜单", Command.BACK);
                    screenState = 2;
                    confirmPressed = 0;
                }
                if (backPressed == 1) {
                    setSoftKey("暂停", Command.SCREEN);
                    setSoftKey("菜单", Command.BACK);
                    screenState = 2;
                    backPressed = 0;
                }

                drawWorld();
                drawMusicDialog();
                break;

            case 15:
                if (confirmPressed == 1) {
                    // pauseIndex 0 opens the return-to-menu dialog and 1 opens the music dialog.
                    // The soft-key labels stay as the menu set them.
                    if (pauseIndex % 2 == 0) {
                        screenState = 13;
                    }

                    if (pauseIndex % 2 == 1) {
                        screenState = 14;
                    }

                    confirmPressed = 0;
                }
                if (backPressed == 1) {
                    setSoftKey("暂停", Command.SCREEN);
                    setSoftKey("菜单", Command.BACK);
                    screenState = 2;
                    backPressed = 0;
                }

                // Down steps the cursor back and up steps it forward, wrapping within 0..1.
                if (isFlagSet(2)) {
                    pauseIndex--;
                    if (pauseIndex < 0) {
                        pauseIndex = 1;
                    }
                }

                if (isFlagSet(1)) {
                    pauseIndex++;
                    if (pauseIndex > 1) {
                        pauseIndex = 0;
                    }
                }

                drawWorld();
                drawOptionMenu();
                break;

            case 16:
                // drawLogo reloaded logoImage on the frame that switched here from state 9, so it
                // is dropped before loading continues.
                logoImage = null;
                System.gc();
                // Loads a batch of five images per frame, so the progress bar is redrawn between
                // batches.
                loadAllResources();
                drawLoadingBar();
                break;
        }

        // 音频切换
        updateMusic();
    }

    /**
     * Runs every frame on the stage chooser. It moves stageIndex with up and down, places the
     * player and camera at that stage's start, reads the saved best times once, and draws the
     * preview and best time. Confirm releases the previews and goes to the countdown; back returns
     * to the title.
     */
    public void stageSelect() {
        // 设置地图最大值
        if (isFlagSet(20) && isFlagSet(21) &&
                isFlagSet(22) && isFlagSet(23) && isFlagSet(24)) {
            // Bits 20 to 24 are set only by resultScreen, for stages 1 to 5 finished without
            // failing. They live only in actionFlags, so the last stage opens once all five are
            // finished after the program starts.
            stageMax = 5;
        } else {
            stageMax = 4;
        }

        // 地图选择
        if (isFlagSet(2)) {
            // Down moves back and up moves forward, wrapping across 0..stageMax. With stageMax 4,
            // down from 0 gives 4.
            if (stageIndex <= 0) {
                stageIndex = stageMax;
            } else {
                stageIndex--;
            }
        }
        if (isFlagSet(1)) {
            if (stageIndex >= stageMax) {
                stageIndex = 0;
            } else {
                stageIndex++;
            }
        }

        if (confirmPressed == 1) {
            stageMaps = null;
            System.gc();
            setSoftKey("", Command.SCREEN);
            setSoftKey("", Command.BACK);
            screenState = 5;
            confirmPressed = 0;
        }

        if (backPressed == 1) {
            stageMaps = null;
            System.gc();
            setSoftKey("确定", Command.SCREEN);
            setSoftKey("", Command.BACK);
            screenState = 0;
            backPressed = 0;
        }
        // 第一关
        if (stageIndex == 0) {
            // The start position is rewritten every frame for the stage on show, so the stage
            // showing at confirm is the one that starts. Bit 7 set starts the rider moving left.
            playerX = 71;
            playerY = 253;
            cameraX = 0;
            // 9*16+15 puts the view top at y 159.
            cameraY = 9 * 16 + 15;
            clearFlag(7);
        }
        if (stageIndex == 1) {
            playerX = 1360;
            playerY = 568;
            cameraX = 1304 - 40;
            cameraY = 454;
            setFlag(7);
        }
        if (stageIndex == 2) {
            playerX = 1335;
            playerY = 91;
            cameraX = 1304 - 40;
            cameraY = 0;
            setFlag(7);
        }
        if (stageIndex == 3) {
            playerX = 963;
            playerY = 91;
            cameraX = 932 - 40;
            cameraY = 0;
            setFlag(7);
        }
        if (stageIndex == 4) {
            playerX = 17;
            playerY = 91;
            cameraX = 0;
            cameraY = 0;
            clearFlag(7);
        }
        if (stageIndex == 5) {
            playerX = 28;
            playerY = 45;
            cameraX = 0;
            cameraY = 0;
            clearFlag(7);
        }
        // 加载记录
        if (!isFlagSet(17)) {
            // Bit 17 limits the read to once per visit. countdownScreen and the result screen's
            // confirm clear it again, so the next visit reads the store afresh.
            setFlag(17);
            try {
                saveStore = RecordStore.openRecordStore("save", true);
                // An empty store gets 1000.0 for all six stages. Otherwise record 1 holds six int
                // pairs, seconds then tenths (48 bytes), in the order resultScreen writes them. A
                // failure is swallowed and leaves the arrays unchanged.
                if (saveStore.getNumRecords() == 0) {
                    for (int slot = 0; slot < 6; slot++) {
                        bestTimes[slot] = 1000;
                        bestTenths[slot] = 0;
                    }
                } else {
                    byte[] record = saveStore.getRecord(1);
                    ByteArrayInputStream byteInput = new ByteArrayInputStream(record);
                    DataInputStream dataInput = new DataInputStream(byteInput);
                    for (int slot = 0; slot < 6; slot++) {
                        bestTimes[slot] = dataInput.readInt();
                        bestTenths[slot] = dataInput.readInt();
                    }
                }
                saveStore.closeRecordStore();
            } catch (Exception e) {

            }
        }
        drawBackground();
        // 绘制文字
        backGraphics.setFont(boldFont);
        // Each label is drawn twice: black one pixel down-right as a shadow, then in white or red
        // on top.
        backGraphics.setColor(0x000000);
        backGraphics.drawString("课程选择", offsetX + 80 + 1, offsetY + 17 + 1, Graphics.TOP | Graphics.HCENTER);
        backGraphics.drawString("级  别  " + (stageIndex + 1), offsetX + 80 + 1, offsetY + 39 + 1,
                Graphics.TOP | Graphics.HCENTER);
        backGraphics.drawString("最佳成绩", offsetX + 1, 140 + 1 + offsetY, Graphics.LEFT | Graphics.TOP);
        backGraphics.setColor(0xFFFFFF);
        backGraphics.drawString("课程选择", offsetX + 80, offsetY + 17, Graphics.TOP | Graphics.HCENTER);
        backGraphics.setColor(0xFF0000);
        backGraphics.drawString("级  别  " + (stageIndex + 1), offsetX + 80, offsetY + 39, Graphics.TOP | Graphics.HCENTER);
        backGraphics.setColor(0xFFFFFF);
        backGraphics.drawString("最佳成绩", offsetX + 0, 140 + offsetY, Graphics.LEFT | Graphics.TOP);

        // 绘制地图
        if (stageMaps == null) {
            // The preview array is created on first use, and each stage's image is loaded the
            // first time it is shown.
            stageMaps = new Image[6];
        }
        stageMaps[stageIndex] = loadImage(stageMaps[stageIndex], "StageMap_" + stageIndex);
        backGraphics.drawImage(stageMaps[stageIndex], 80 + offsetX, 73 + offsetY, Graphics.TOP | Graphics.HCENTER);

        // 绘制时间
        int bestSec = bestTimes[stageIndex];
        // Digits are drawn right to left, 14 px apart. A digit appears only when intPower(10,
        // place + 1), which is 10 to the power place, does not exceed the value. For 125 this
        // draws 5, 2 and 1 at x 114, 100 and 86. For 0 it draws no whole-second digit, only the
        // dot and tenths.
        for (int place = 0; place < 5; place++) {
            if (intPower(10, place + 1) <= bestTimes[stageIndex]) {
                backGraphics.drawImage(digitImages[bestSec % 10], (114 - 14 * place) + offsetX, 136 + offsetY,
                        Graphics.TOP | Graphics.LEFT);
            }
            bestSec /= 10;
        }
        backGraphics.drawImage(digitDot, 133 + offsetX, 138 + offsetY, Graphics.TOP | Graphics.LEFT);
        backGraphics.drawImage(digitImages[bestTenths[stageIndex] % 10], 140 + offsetX, 136 + offsetY,
                Graphics.TOP | Graphics.LEFT);
    }

    // 背景画
    public void drawBackground() {
        // Slides the tiled backdrop one pixel up and left per frame. A ninth row or column is
        // added when the phase, taken before it is stepped, is not a multiple of 23.
        int extraCol = 0;
        int extraRow = 0;
        if (bgPhaseX % 23 != 0) {
            extraCol = 1;
        }
        if (bgPhaseY % 23 != 0) {
            extraRow = 1;
        }
        bgPhaseX++;
        bgPhaseY++;
        if (bgPhaseX > 23) {
            bgPhaseX = 0;
        }
        if (bgPhaseY > 23) {
            bgPhaseY = 0;
        }
        // With phase 5, tiles start 5 px left of and above the play area, and the clip hides what
        // reaches past 161.
        for (int row = 0; row < 8 + extraRow; row++) {
            for (int col = 0; col < 8 + extraCol; col++) {
                backGraphics.drawImage(backgroundTile, col * 23 - bgPhaseX % 23 + offsetX, row * 23 - bgPhaseY % 23 + offsetY,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // 开场倒计时
    public void countdownScreen() {
        // 设置初始值
        if (!isFlagSet(16)) {
            // One-time setup on the first countdown frame, guarded by bit 16. It zeroes the timer,
            // reads the stage file into tileMap, and clears the movement, jump, fail and record
            // flags. Clearing bit 17 lets resultScreen save once for this run.
            countdown = 5;
            countdownTick = 0;
            elapsedTime = 0;
            elapsedTenths = 0;
            loadStage();
            clearFlag(15);
            clearFlag(12);
            clearFlag(8);
            clearFlag(28);
            clearFlag(6);
            clearFlag(9);
            clearFlag(13);
            setFlag(16);
            clearFlag(17);
            clearFlag(18);
            clearFlag(25);
        }

        // Both latches are dropped during the countdown, so neither soft key can interrupt it.
        if (backPressed == 1) {
            backPressed = 0;
        }
        if (confirmPressed == 1) {
            confirmPressed = 0;
        }
        // A count step every 11 frames. Starting at 5, the count reaches 0 after 55 frames (about
        // 5.5 s at the 100 ms frame rate), and play starts.
        countdownTick++;
        if (countdownTick > 10) {
            countdownTick = 0;
            countdown--;
            if (countdown <= 0) {
                countdownImages = null;
                System.gc();
                setSoftKey("暂停", Command.SCREEN);
                setSoftKey("菜单", Command.BACK);
                screenState = 2;
            }
        }
        // The rider stands at the start position over the newly loaded map while the count runs;
        // drawPlayer still animates it in this state.
        drawBackgroundTiles();
        drawPlayer();
        if (countdown <= 3 && countdown >= 1) {
            if (countdownImages == null) {
                countdownImages = new Image[3];
            }
            countdownImages[countdown - 1] = loadImage(countdownImages[countdown - 1], "count_" + countdown);
            backGraphics.drawImage(countdownImages[countdown - 1], 80 + offsetX, 45 + offsetY,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    // 游戏画面
    public void gameScreen() {
        // 初始化
        initGame();
        // 输入
        handleInput();
        // 更新
        updateGame();
    }

    // 游戏初始化
    public void initGame() {
        // 设置初始值
        if (!isFlagSet(0)) {
            // Bit 0 makes this reset run once per entry into play; the title and stage-select
            // screens clear it. Setting bit 19 makes drawHud show GO for the opening frames.
            moveStep = 2;
            power = 0;
            elapsedTime = 0;
            elapsedTenths = 0;
            gearTier = 0;
            idleTimer = 0;
            verticalSpeed = 0;
            goTimer = 0;
            setFlag(0);
            clearFlag(8);
            clearFlag(28);
            clearFlag(13);
            clearFlag(9);
            clearFlag(15);
            setFlag(19);
        }
        // Runs every frame. It stores the start-of-frame position for updateCamera and clears bits
        // 13, 9 and 6. The braking, climbing and descending poses therefore show only on frames
        // where handleInput or movePlayer sets them again.
        prevPlayerX = playerX;
        prevPlayerY = playerY;
        clearFlag(13);
        clearFlag(9);
        clearFlag(6);
    }

    public void handleInput() {
        // 人物坐标对应地图数组
        int[] cols = new int[3];
        // Sample cells for the rider's 23-pixel box: columns at x, x+12 and x+22, and rows at y,
        // y+12 and y+22. For x 50 and y 46 that is columns 2, 2, 3 and rows 2, 2, 2.
        int[] rows = new int[3];
        cols[0] = playerX / 23;
        cols[1] = (playerX + 12) / 23;
        cols[2] = (playerX + 22) / 23;
        rows[0] = playerY / 23;
        rows[1] = (playerY + 12) / 23;
        rows[2] = (playerY + 22) / 23;

        // Bit 11 blocks all throttle and jump input after a crash or a wall hit. It is cleared on
        // landing in checkTileCollision.
        if (!isFlagSet(11)) {
            // Held right: at power 0 the rider switches to moving right (bit 7 cleared), and power
            // rises 2 per frame. While still moving left, the same key brakes by 6 per frame and
            // sets bit 13 for the braking pose. Held left mirrors this with bit 7 set.
            if (isFlagSet(29)) {
                if (power == 0) {
                    clearFlag(7);
                }
                if (!isFlagSet(7)) {
                    power += 2;
                } else {
                    power -= 6;
                    setFlag(13);
                }
            }
            if (isFlagSet(30)) {
                if (power == 0) {
                    setFlag(7);
                }
                if (isFlagSet(7)) {
                    power += 2;
                } else {
                    power -= 6;
                    setFlag(13);
                }
            }
            // A jump needs no tile 4 in the right and middle columns and no tile 5 in the left and
            // middle columns. The rider must not be jumping already (bit 8) or airborne (bit 25).
            // Both directions use the same test. The speed is -14, or -21 when bit 10 was set by a
            // climb.
            if (isFlagSet(5)) {
                if (!isFlagSet(7)) {
                    if ((tileMap[rows[0] * 64 + cols[2]] != 4) && (tileMap[rows[1] * 64 + cols[2]] != 4) &&
                            (tileMap[rows[2] * 64 + cols[2]] != 4) && (tileMap[rows[0] * 64 + cols[1]] != 4)
                            && (tileMap[rows[1] * 64 + cols[1]] != 4) && (tileMap[rows[2] * 64 + cols[1]] != 4)
                            && (tileMap[rows[0] * 64 + cols[0]] != 5) && (tileMap[rows[1] * 64 + cols[0]] != 5)
                            && (tileMap[rows[2] * 64 + cols[0]] != 5) && (tileMap[rows[0] * 64 + cols[1]] != 5)
                            && (tileMap[rows[1] * 64 + cols[1]] != 5) && (tileMap[rows[2] * 64 + cols[1]] != 5)
                            && !isFlagSet(8) && !isFlagSet(25)) {

                        if (!isFlagSet(10)) {
                            verticalSpeed = -14;
                        } else {
                            verticalSpeed = -21;
                        }
                        setFlag(8);
                    }

                } else if ((tileMap[rows[0] * 64 + cols[2]] != 4) && (tileMap[rows[1] * 64 + cols[2]] != 4) &&
                        (tileMap[rows[2] * 64 + cols[2]] != 4) && (tileMap[rows[0] * 64 + cols[1]] != 4)
                        && (tileMap[rows[1] * 64 + cols[1]] != 4) && (tileMap[rows[2] * 64 + cols[1]] != 4)
                        && (tileMap[rows[0] * 64 + cols[0]] != 5) && (tileMap[rows[1] * 64 + cols[0]] != 5)
                        && (tileMap[rows[2] * 64 + cols[0]] != 5) && (tileMap[rows[0] * 64 + cols[1]] != 5)
                        && (tileMap[rows[1] * 64 + cols[1]] != 5) && (tileMap[rows[2] * 64 + cols[1]] != 5)
                        && !isFlagSet(8) && !isFlagSet(25)) {

                    if (!isFlagSet(10)) {
                        verticalSpeed = -14;
                    } else {
                        verticalSpeed = -21;
                    }
                    setFlag(8);
                }
            }
            // Holding fire on the ground after a climb (bit 10) launches at -21. Bit 28 then
            // blocks another launch until landing or slope contact clears it.
            if (isFlagSet(31) && !isFlagSet(28) &&
                    !isFlagSet(25) && isFlagSet(10)) {
                verticalSpeed = -21;
                setFlag(28);
            }
        }

        // In play, the left soft key pauses (state 3) and the right one opens the in-game menu
        // (state 15) with its cursor on the first item.
        if (confirmPressed == 1) {
            setSoftKey("继续", Command.SCREEN);
            setSoftKey("菜单", Command.BACK);
            screenState = 3;
            confirmPressed = 0;
        }

        if (backPressed == 1) {
            setSoftKey("确定", Command.SCREEN);
            setSoftKey("取消", Command.BACK);
            pauseIndex = 0;
            screenState = 15;
            backPressed = 0;
        }
    }

    public void updateGame() {
        // Bit 15 means the run has failed: physics stops and waitForContinue runs the delay before
        // the result screen. Otherwise the order matters. Movement sets collided on slope contact,
        // gravity skips collided frames, collision then snaps the rider to floors and walls, and
        // the camera follows the final position.
        if (!isFlagSet(15)) {
            collided = 0;
            if (!isFlagSet(12)) {
                movePlayer();
            } else {
                slidePlayer();
            }
            applyGravity();
            checkTileCollision(64);
            updateCamera();
        } else {
            waitForContinue();
        }
    }

    /**
     * Adds 3 to the vertical speed before moving, capped at 14. A -14 jump therefore moves -11,
     * -8, -5 and -2, rising 26 px before it falls. Bit 25 marks the rider as airborne for the jump
     * checks and the air pose.
     */
    public void applyGravity() {
        if (collided == 0) {
            verticalSpeed += 3;
            if (verticalSpeed > 14) {
                verticalSpeed = 14;
            }
            playerY += verticalSpeed;
            setFlag(25);
        } else {
            clearFlag(25);
        }
    }

    // 行驶
    public void movePlayer() {
        // 玩家坐标对应地图数组
        int[] cols = new int[3];
        // rows[3] reaches 34 px down, below the body, so the ground test also finds a downward
        // slope just under the wheels.
        int[] rows = new int[4];
        cols[0] = playerX / 23;
        cols[1] = (playerX + 12) / 23;
        cols[2] = (playerX + 22) / 23;
        rows[0] = playerY / 23;
        rows[1] = (playerY + 12) / 23;
        rows[2] = (playerY + 21) / 23;
        rows[3] = (playerY + 34) / 23;
        // 坡道判定
        int[] lCols = new int[3];
        int[] lRows = new int[3];
        int[] rCols = new int[3];
        int[] rRows = new int[3];

        // These samples form diagonal lines through the box, mirrored by direction. They are only
        // used while jumping or airborne, to catch a slope the rider lands on.
        if (!isFlagSet(7)) {
            // 右走
            lCols[0] = (playerX + 22) / 23;
            lCols[1] = (playerX + 13) / 23;
            lCols[2] = (playerX + 3) / 23;

            lRows[0] = (playerY + 18) / 23;
            lRows[1] = (playerY + 23) / 23;
            lRows[2] = (playerY + 31) / 23;

            rCols[0] = (playerX + 1) / 23;
            rCols[1] = (playerX + 7) / 23;
            rCols[2] = (playerX + 21) / 23;

            rRows[0] = (playerY + 23) / 23;
            rRows[1] = (playerY + 28) / 23;
            rRows[2] = (playerY + 33) / 23;
        } else {
            // 左走
            lCols[0] = (playerX + 18) / 23;
            lCols[1] = (playerX + 13) / 23;
            lCols[2] = (playerX + 1) / 23;

            lRows[0] = (playerY + 31) / 23;
            lRows[1] = (playerY + 23) / 23;
            lRows[2] = (playerY + 22) / 23;

            rCols[0] = (playerX + 1) / 23;
            rCols[1] = (playerX + 12) / 23;
            rCols[2] = (playerX + 22) / 23;

            rRows[0] = (playerY + 33) / 23;
            rRows[1] = (playerY + 28) / 23;
            rRows[2] = (playerY + 21) / 23;
        }
        // 限制力量范围
        if (power < 0) {
            power = 0;
        }
        if (power > 50) {
            power = 50;
        }
        // 位于 14 号地块时
        if (tileMap[rows[0] * 64 + cols[1]] == 14) {
            // On tile 14 under the rider's middle, any power above 0 moves only 2 px per frame,
            // though gearTier still follows power. Elsewhere, power 1-10, 11-30 and 31-50 give 3,
            // 6 and 11 px and gears 1 to 3, and 0 stops the bike. For power 12 that is 6 px per
            // frame in gear 2.
            if (power == 0) {
                moveStep = 0;
                gearTier = 0;
            } else {
                // 根据力量改变档位
                if (power <= 0) {
                    gearTier = 0;
                }
                if (power >= 1 && power <= 10) {
                    gearTier = 1;
                }
                if (power >= 11 && power <= 30) {
                    gearTier = 2;
                }
                if (power >= 31) {
                    gearTier = 3;
                }
                moveStep = 2;
            }
        } else {
            // 根据力量变化档位
            if (power <= 0) {
                moveStep = 0;
                gearTier = 0;
            }
            if (power >= 1 && power <= 10) {
                moveStep = 3;
                gearTier = 1;
            }
            if (power >= 11 && power <= 30) {
                moveStep = 6;
                gearTier = 2;
            }
            if (power >= 31) {
                moveStep = 11;
                gearTier = 3;
            }
        }

        // Moving right on the ground: tile 4 in the right or middle cells lifts the rider by
        // moveStep and sets bits 9 and 10. If there is none, tile 5 in the left or middle cells,
        // including the row below, lowers it and sets bit 6. Either case sets collided, so gravity
        // skips this frame.
        if (!isFlagSet(7)) {

            if (!isFlagSet(8) && !isFlagSet(25)) {
                if ((tileMap[rows[0] * 64 + cols[2]] != 4) && (tileMap[rows[1] * 64 + cols[2]] != 4)
                        && (tileMap[rows[0] * 64 + cols[1]] != 4)
                        && (tileMap[rows[1] * 64 + cols[1]] != 4) && (tileMap[rows[2] * 64 + cols[1]] != 4)) {
                    if ((tileMap[rows[0] * 64 + cols[0]] == 5) || (tileMap[rows[1] * 64 + cols[0]] == 5) ||
                            (tileMap[rows[2] * 64 + cols[0]] == 5) || (tileMap[rows[0] * 64 + cols[1]] == 5)
                            || (tileMap[rows[1] * 64 + cols[1]] == 5) || (tileMap[rows[2] * 64 + cols[1]] == 5)
                            || (tileMap[rows[3] * 64 + cols[1]] == 5) || (tileMap[rows[3] * 64 + cols[0]] == 5)) {
                        playerY += moveStep;
                        clearFlag(28);
                        clearFlag(25);
                        setFlag(6);
                        clearFlag(10);
                        collided = 1;
                        verticalSpeed = 0;
                    }
                } else {
                    playerY -= moveStep;
                    clearFlag(28);
                    clearFlag(8);
                    clearFlag(25);
                    setFlag(9);
                    setFlag(10);
                    collided = 1;
                }
            } else if ((tileMap[lRows[1] * 64 + lCols[1]] == 4)) {
                // In the air, a middle sample of tile 4 with tile 4 at the upper end catches the
                // rider on a climb when the lower end is tile 4 or a code 0 to 3.
                if ((tileMap[lRows[0] * 64 + lCols[0]] == 4)) {
                    if (tileMap[lRows[2] * 64 + lCols[2]] == 4) {
                        playerY -= moveStep;
                        clearFlag(28);
                        clearFlag(8);
                        clearFlag(25);
                        setFlag(9);
                        setFlag(10);
                        clearFlag(8);
                        verticalSpeed = 0;
                        collided = 1;
                    } else if ((tileMap[lRows[2] * 64 + lCols[2]] == 1) || (tileMap[lRows[2] * 64 + lCols[2]] == 2)
                            || (tileMap[lRows[2] * 64 + lCols[2]] == 0)
                            || (tileMap[lRows[2] * 64 + lCols[2]] == 3)) {
                        playerY -= moveStep;
                        clearFlag(28);
                        clearFlag(8);
                        clearFlag(25);
                        setFlag(9);
                        setFlag(10);
                        clearFlag(8);
                        verticalSpeed = 0;
                        collided = 1;
                    }
                }
            } else if ((tileMap[rRows[1] * 64 + rCols[1]] == 5)) {
                // Likewise, tile 5 in the middle with tile 5 or 2 at one end and tile 5 or a code
                // 0 to 3 at the other catches the rider on a descent.
                if ((tileMap[rRows[0] * 64 + rCols[0]] == 5) || (tileMap[rRows[0] * 64 + rCols[0]] == 2)) {
                    if (tileMap[rRows[2] * 64 + rCols[2]] == 5) {
                        playerY += moveStep;
                        clearFlag(28);
                        clearFlag(8);
                        clearFlag(25);
                        setFlag(6);
                        clearFlag(8);
                        verticalSpeed = 0;
                        collided = 1;
                    } else if ((tileMap[rRows[2] * 64 + rCols[2]] == 1) || (tileMap[rRows[2] * 64 + rCols[2]] == 2)
                            || (tileMap[rRows[2] * 64 + rCols[2]] == 0)
                            || (tileMap[rRows[2] * 64 + rCols[2]] == 3)) {
                        playerY += moveStep;
                        clearFlag(28);
                        clearFlag(8);
                        clearFlag(25);
                        setFlag(6);
                        clearFlag(8);
                        verticalSpeed = 0;
                        collided = 1;
                    }
                }
            }

            // The camera moves only once the rider is more than 71 px into the view, which then
            // holds the rider at that screen position while moving right.
            playerX += moveStep;
            if (playerX - cameraX > 71) {
                cameraX += moveStep;
            }
        } else {
            // Moving left mirrors the right-hand rules with tiles 4 and 5 swapped: here tile 5
            // lifts the rider and tile 4 lowers it.
            if (!isFlagSet(8) && !isFlagSet(25)) {
                if ((tileMap[rows[0] * 64 + cols[0]] != 5) && (tileMap[rows[1] * 64 + cols[0]] != 5)
                        && (tileMap[rows[2] * 64 + cols[0]] != 5) && (tileMap[rows[0] * 64 + cols[1]] != 5)
                        && (tileMap[rows[1] * 64 + cols[1]] != 5) &&
                        (tileMap[rows[2] * 64 + cols[1]] != 5)) {

                    if ((tileMap[rows[0] * 64 + cols[2]] == 4) || (tileMap[rows[1] * 64 + cols[2]] == 4)
                            || (tileMap[rows[2] * 64 + cols[2]] == 4) || (tileMap[rows[0] * 64 + cols[1]] == 4) ||
                            (tileMap[rows[1] * 64 + cols[1]] == 4) || (tileMap[rows[2] * 64 + cols[1]] == 4)
                            || (tileMap[rows[3] * 64 + cols[1]] == 4) || (tileMap[rows[3] * 64 + cols[2]] == 4)) {
                        playerY += moveStep;
                        clearFlag(28);
                        clearFlag(25);
                        setFlag(6);
                        clearFlag(10);
                        collided = 1;
                        verticalSpeed = 0;
                    }
                } else {
                    playerY -= moveStep;
                    verticalSpeed = 0;
                    clearFlag(28);
                    clearFlag(8);
                    clearFlag(25);
                    setFlag(9);
                    setFlag(10);
                    collided = 1;
                }
            } else if ((tileMap[lRows[1] * 64 + lCols[1]] == 5)) {
                if ((tileMap[lRows[2] * 64 + lCols[2]] == 5)) {
                    if ((tileMap[lRows[0] * 64 + lCols[0]] == 5)) {
                        playerY -= moveStep;
                        clearFlag(28);
                        clearFlag(8);
                        clearFlag(25);
                        setFlag(9);
                        setFlag(10);
                        clearFlag(8);
                        verticalSpeed = 0;
                        collided = 1;
                    } else if ((tileMap[lRows[0] * 64 + lCols[0]] == 1) || (tileMap[lRows[0] * 64 + lCols[0]] == 2)
                            || (tileMap[lRows[0] * 64 + lCols[0]] == 0)
                            || (tileMap[lRows[0] * 64 + lCols[0]] == 3)) {
                        playerY -= moveStep;
                        clearFlag(28);
                        clearFlag(8);
                        clearFlag(25);
                        setFlag(9);
                        setFlag(10);
                        clearFlag(8);
                        verticalSpeed = 0;
                        collided = 1;
                    }
                }
            } else if ((tileMap[rRows[1] * 64 + rCols[1]] == 4)) {
                if ((tileMap[rRows[2] * 64 + rCols[2]] == 4) || (tileMap[rRows[2] * 64 + rCols[2]] == 2)) {
                    if (tileMap[rRows[0] * 64 + rCols[0]] == 4) {
                        playerY += moveStep;
                        clearFlag(28);
                        clearFlag(25);
                        setFlag(6);
                        clearFlag(8);
                        verticalSpeed = 0;
                        collided = 1;
                    } else if ((tileMap[rRows[0] * 64 + rCols[0]] == 1) || (tileMap[rRows[0] * 64 + rCols[0]] == 2)
                            || (tileMap[rRows[0] * 64 + rCols[0]] == 0)
                            || (tileMap[rRows[0] * 64 + rCols[0]] == 3)) {
                        playerY += moveStep;
                        clearFlag(28);
                        clearFlag(25);
                        setFlag(6);
                        clearFlag(8);
                        verticalSpeed = 0;
                        collided = 1;
                    }
                }
            }
            playerX -= moveStep;
            if (playerX - cameraX < 71) {
                cameraX -= moveStep;
            }
        }

        // 限制位置
        if (playerX < 0) {
            // World limits for the rider's top-left corner, applied after all movement in the
            // frame.
            playerX = 0;
        }
        if (playerY < 0) {
            playerY = 0;
        }
        if (playerX > 1406) {
            playerX = 1406;
        }
        if (playerY > 636) {
            playerY = 636;
        }
    }

    // 滑行
    public void slidePlayer() {
        // While crashed (bit 12), the rider slides back 3 px per frame against its direction, and
        // the camera follows past the same 71 px line. Bit 14 makes drawHud add a whole second to
        // the timer each frame.
        int col = (playerX + 12) / 23;
        int row = playerY / 23;
        setFlag(14);

        if (!isFlagSet(7)) {
            playerX -= 3;
            if (playerX - cameraX < 71) {
                cameraX -= 3;
            }
        } else {
            playerX += 3;
            if (playerX - cameraX > 71) {
                cameraX += 3;
            }
        }
        // Reaching tile 14 during the slide zeroes power and gear.
        if (tileMap[row * 64 + col] == 14) {
            gearTier = 0;
            power = 0;
        }
    }

    // 失败后等待进入结果画面
    public void waitForContinue() {
        // Holds the failure splash for 21 frames, then opens the result screen with continue and
        // menu soft keys.
        idleTimer++;
        if (idleTimer > 20) {
            idleTimer = 0;
            setSoftKey("继续", Command.SCREEN);
            setSoftKey("菜单", Command.BACK);
            screenState = 4;
        }
    }

    /**
     * stride is the map row width, 64 here. Landing happens when tile 1, 2, 9 or 10 lies in the
     * feet row (y+22) under any sampled column. The rider is then set 23 px above that row's top,
     * and every jump, crash, slope and airborne state ends. For y 50 the feet row is 3 and y
     * becomes 46.
     */
    public void checkTileCollision(int stride) {
        // 人物坐标
        int[] cols = new int[3];
        int[] rows = new int[4];
        cols[0] = (playerX + 3) / 23;
        cols[1] = (playerX + 12) / 23;
        cols[2] = (playerX + 22) / 23;
        rows[0] = (playerY) / 23;
        rows[1] = (playerY + 12) / 23;
        rows[2] = (playerY + 22) / 23;
        rows[3] = (playerY + 23) / 23;
        // 着地
        for (int idx = 0; idx < 3; idx++) {
            if ((tileMap[rows[2] * stride + cols[idx]] == 1) || (tileMap[rows[2] * stride + cols[idx]] == 2)
                    || (tileMap[rows[2] * stride + cols[idx]] == 9)
                    || (tileMap[rows[2] * stride + cols[idx]] == 10)) {
                playerY = rows[2] * 23 - 23;
                verticalSpeed = 0;
                clearFlag(8);
                clearFlag(28);
                clearFlag(9);
                clearFlag(10);
                clearFlag(11);
                clearFlag(12);
                clearFlag(14);
                clearFlag(25);
                collided = 0;
            }
        }
        // 头顶
        for (int idx = 0; idx < 3; idx++) {
            // Tile 2 at head height moves the rider down to the top of its feet row.
            if (tileMap[rows[0] * stride + cols[idx]] == 2) {
                playerY = rows[2] * 23;
            }
        }
        // 左右方墙
        if (isFlagSet(7) || isFlagSet(12)) {
            // Walls stop only the side being driven toward, or both sides while crashed. Tile 10
            // in the left column at head or mid height puts the rider just right of that cell.
            // Tile 9 in the right column puts it just left of its cell. Either one fails the run
            // through bits 11 and 15.
            for (int idx = 0; idx < 2; idx++) {
                if ((tileMap[rows[idx] * stride + cols[0]] == 10)) {
                    playerX = cols[0] * 23 + 23;
                    setFlag(11);
                    setFlag(15);
                }
            }
        }
        if (!isFlagSet(7) || isFlagSet(12)) {
            for (int idx = 0; idx < 2; idx++) {
                if ((tileMap[rows[idx] * stride + cols[2]] == 9)) {
                    playerX = cols[2] * 23 - 23;
                    setFlag(11);
                    setFlag(15);
                }
            }
        }
        // Checks the middle column at head and mid height. Tile 15 or 16 crashes the rider: power
        // 0, input locked and a bounce at -20. Tile 17 fails the run.
        for (int idx = 0; idx < 2; idx++) {
            // 身体位置检测
            if ((tileMap[rows[idx] * stride + cols[1]] == 15) || (tileMap[rows[idx] * stride + cols[1]] == 16)) {
                power = 0;
                setFlag(11);
                setFlag(12);
                verticalSpeed = -20;
            }
            if ((tileMap[rows[idx] * stride + cols[1]] == 17)) {
                setFlag(11);
                setFlag(15);
            }
            // Tiles 18 to 21 finish the stage. The result screen opens without bit 15, so it shows
            // the time instead of the failure image.
            if ((tileMap[rows[idx] * stride + cols[1]] == 18) || (tileMap[rows[idx] * stride + cols[1]] == 19)
                    || (tileMap[rows[idx] * stride + cols[1]] == 20)
                    || (tileMap[rows[idx] * stride + cols[1]] == 21)) {
                setSoftKey("继续", Command.SCREEN);
                setSoftKey("菜单", Command.BACK);
                screenState = 4;
            }
        }
    }

    public void updateCamera() {
        // dy is previous minus current, so subtracting dy adds this frame's vertical
        // movement to the camera. Scrolling down starts once the player is more than 92 px below
        // the view top. Scrolling up starts when it is less than 60 px from the top and the view
        // is not already at y 0.
        int dy = prevPlayerY - playerY;
        // 向下滚屏
        if (playerY - cameraY > 92) {
            cameraY -= dy;
        }
        // 向上滚屏
        if ((cameraY > 0) && playerY - cameraY < 60) {
            cameraY -= dy;
        }
        if (cameraX <= 0) {
            cameraX = 0;
        }
        if (cameraY <= 0) {
            cameraY = 0;
        }
        if (cameraX >= 1408 - 144) {
            cameraX = 1408 - 144;
        }
        if (cameraY >= 640 - 186) {
            cameraY = 640 - 186;
        }
    }

    // 加载地图
    public void loadStage() {
        // Reads up to 1792 bytes, one per cell, looping because one read can return fewer. All
        // 1792 cells are then overwritten; cells past the end of a short file get 0 from the fresh
        // byte array. Codes are read as signed bytes and index mapTiles when drawn.
        try {
            InputStream resource = getClass()
                    .getResourceAsStream("stage_" + stageIndex + ".txt");
            byte[] bytes = new byte[1792];
            int read = 0;
            int count;
            while (read < 1792 && (count = resource.read(bytes, read, 1792 - read)) > 0) {
                read += count;
            }
            for (int row = 0; row < 28; row++) {
                for (int col = 0; col < 64; col++) {
                    tileMap[row * 64 + col] = bytes[row * 64 + col];
                }
            }
            resource.close();
        } catch (IOException e) {
            System.out.println(e.toString());
        }
    }

    public void resultScreen() {
        // Runs every frame on the result screen. Without bit 15, the time is compared as
        // seconds*10+tenths, so 45.3 is 453 against 10000 for the default 1000.0. A better time
        // sets bit 18 for the record banner. Guarded by bit 17, it then writes all six slots once:
        // as a new record in an empty store, or over record 1.
        int digits = elapsedTime;

        if (!isFlagSet(15)) {
            // 刷新最佳成绩
            if (bestTimes[stageIndex] * 10 + bestTenths[stageIndex] > elapsedTime * 10 + elapsedTenths) {
                setFlag(18);
                if (!isFlagSet(17)) {
                    bestTimes[stageIndex] = elapsedTime;
                    bestTenths[stageIndex] = elapsedTenths;
                    setFlag(17);
                    try {
                        saveStore = RecordStore.openRecordStore("save", true);
                        int numRecords = saveStore.getNumRecords();
                        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
                        DataOutputStream dataOutput = new DataOutputStream(byteOutput);
                        for (int slot = 0; slot < 6; slot++) {
                            dataOutput.writeInt(bestTimes[slot]);
                            dataOutput.writeInt(bestTenths[slot]);
                        }
                        byte[] bytes = byteOutput.toByteArray();
                        if (numRecords == 0) {
                            saveStore.addRecord(bytes, 0, bytes.length);
                        } else {
                            // In MIDP the first record added to an empty store gets id 1, which is
                            // the id stageSelect reads back.
                            saveStore.setRecord(1, bytes, 0, bytes.length);
                        }
                        saveStore.closeRecordStore();
                    } catch (Exception e) {
                    }
                }
            }
            // 标记已通关
            if (stageIndex == 0) {
                // Bits 20 to 24 mark stages 1 to 5 as finished, for unlocking the last stage.
                // Finishing the last stage sets no bit.
                setFlag(20);
            }
            if (stageIndex == 1) {
                setFlag(21);
            }
            if (stageIndex == 2) {
                setFlag(22);
            }
            if (stageIndex == 3) {
                setFlag(23);
            }
            if (stageIndex == 4) {
                setFlag(24);
            }
        }

        // Confirm returns to stage select with bit 17 cleared, so the saved times are read again;
        // back goes to the title. Both release the three result images.
        if (confirmPressed == 1) {
            failImage = null;
            goalImage = null;
            recordImage = null;
            System.gc();
            clearFlag(17);
            setSoftKey("开始", Command.SCREEN);
            setSoftKey("菜单", Command.BACK);
            screenState = 1;
            confirmPressed = 0;
        }

        if (backPressed == 1) {
            failImage = null;
            goalImage = null;
            recordImage = null;
            System.gc();
            setSoftKey("确认", Command.SCREEN);
            setSoftKey("", Command.BACK);
            screenState = 0;
            backPressed = 0;
        }

        drawBackground();
        // The run time uses the same leading-digit rule as stage select, placed 5 px further left
        // and higher up.
        if (!isFlagSet(15)) {
            for (int place = 0; place < 5; place++) {
                if (intPower(10, place + 1) <= elapsedTime) {
                    backGraphics.drawImage(digitImages[digits % 10], (109 - 14 * place) + offsetX, 96 + offsetY,
                            Graphics.TOP | Graphics.LEFT);
                }
                digits /= 10;
            }
            backGraphics.drawImage(digitDot, 128 + offsetX, 98 + offsetY, Graphics.TOP | Graphics.LEFT);
            backGraphics.drawImage(digitImages[elapsedTenths % 10], 135 + offsetX, 96 + offsetY, Graphics.TOP | Graphics.LEFT);
            if (!isFlagSet(18)) {
                goalImage = loadImage(goalImage, "goal");
                backGraphics.drawImage(goalImage, 80 + offsetX, 32 + offsetY, Graphics.TOP | Graphics.HCENTER);
            } else {
                recordImage = loadImage(recordImage, "record");
                backGraphics.drawImage(recordImage, 80 + offsetX, 32 + offsetY, Graphics.TOP | Graphics.HCENTER);
            }

            backGraphics.setFont(boldFont);
            backGraphics.setColor(0x000000);
            backGraphics.drawString("用时", offsetX + 23, offsetY + 100, Graphics.TOP | Graphics.LEFT);
            backGraphics.setColor(0xFFFFFF);
            backGraphics.drawString("用时", offsetX + 22, offsetY + 99, Graphics.TOP | Graphics.LEFT);
        } else {
            failImage = loadImage(failImage, "sikkaku");
            backGraphics.drawImage(failImage, 80 + offsetX, 32 + offsetY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * All these bits live in the single int actionFlags, so valid bits are 0 to 31. Bit 31 makes
     * the value negative, which isFlagSet still tests correctly as nonzero.
     */
    public void setFlag(int bit) {
        actionFlags |= (1 << bit);
    }

    public void clearFlag(int bit) {
        actionFlags &= ~(1 << bit);
    }

    /**
     * Bits used by the game logic: 0 play set up, 6 descending, 7 moving left, 8 jumping, 9
     * climbing, 10 after a climb (higher jump), 11 input locked, 12 crashed, 13 braking, 14
     * sliding, 15 failed, 16 countdown set up, 17 records read or saved, 18 new record, 19 GO
     * shown, 20-24 stages finished, 25 airborne, 28 fire launch used.
     */
    public boolean isFlagSet(int bit) {
        if ((actionFlags & (1 << bit)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Multiplies base in exponent-1 times, so intPower(10, 3) is 100 and any exponent of 1 or less
     * gives 1. The digit readouts rely on this shifted exponent.
     */
    public int intPower(int base, int exponent) {
        int result = 1;
        for (int i = 1; i < exponent; i++) {
            result *= base;
        }
        return result;
    }

    /**
     * The held bits 27 to 31 are left alone; they track the physical keys through keyPressed and
     * keyReleased.
     */
    public void clearInputFlags() {
        clearFlag(1);
        clearFlag(2);
        clearFlag(3);
        clearFlag(4);
        clearFlag(5);
        confirmPressed = 0;
        backPressed = 0;
    }

    /**
     * Only states 0, 3, 5 and 16 wipe the whole screen to black first. The clip then limits later
     * drawing to the 161-pixel square, until a handler widens it again with setClip.
     */
    public void clearScreen() {
        if (screenState == 0 || screenState == 3 || screenState == 5 || screenState == 16) {
            backGraphics.setColor(0x000000);
            backGraphics.fillRect(0, 0, getWidth(), getHeight());
        }
        backGraphics.setClip(offsetX, offsetY, 161, 161);
    }

    // 标题画面
    public void titleScreen() {

        // Confirm acts on menuIndex: 0 stage select, 1 help, 2 music menu, 3 info, 4 exit. For the
        // music menu the cursor starts on the current setting (0 on, 1 off). The title picture is
        // released only when play is chosen.
        if (confirmPressed == 1) {
            switch (menuIndex) {
                // 开始游戏
                case 0:
                    titleImage = null;
                    System.gc();
                    setSoftKey("开始", Command.SCREEN);
                    setSoftKey("返回", Command.BACK);
                    screenState = 1;
                    break;
                // 游戏帮助
                case 1:
                    setSoftKey("", Command.SCREEN);
                    setSoftKey("返回", Command.BACK);
                    screenState = 6;
                    break;
                // 游戏音乐
                case 2:
                    setSoftKey("确认", Command.SCREEN);
                    setSoftKey("", Command.BACK);
                    optionIndex = musicOn ? 0 : 1;
                    screenState = 7;
                    break;
                // 关于
                case 3:
                    setSoftKey("", Command.SCREEN);
                    setSoftKey("返回", Command.BACK);
                    screenState = 11;
                    break;
                // 退出
                case 4:
                    setSoftKey("", Command.SCREEN);
                    setSoftKey("", Command.BACK);
                    screenState = 8;
                    break;
            }
            confirmPressed = 0;
        }

        if (isFlagSet(2)) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 4;
            }
        }

        if (isFlagSet(1)) {
            menuIndex++;
            if (menuIndex > 4) {
                menuIndex = 0;
            }
        }

        titleImage = loadImage(titleImage, "Title");
        backGraphics.drawImage(titleImage, offsetX, offsetY + 22, Graphics.TOP | Graphics.LEFT);
    }

    // 背景游戏
    public void drawWorld() {
        drawBackgroundTiles();
        drawPlayer();
        drawHud();
    }

    /**
     * Draws the map cells under the camera: 8 by 8 tiles of 23 px, plus one more row or column
     * when the camera is not on a cell edge. For cameraX 50, the first column is map column 2
     * drawn 4 px left of the play area, and nine columns are drawn.
     */
    public void drawBackgroundTiles() {
        int extraCol = 0;
        int extraRow = 0;
        if (cameraX % 23 != 0) {
            extraCol = 1;
        }
        if (cameraY % 23 != 0) {
            extraRow = 1;
        }
        for (int row = 0; row < 8 + extraRow; row++) {
            for (int col = 0; col < 8 + extraCol; col++) {
                backGraphics.drawImage(mapTiles[tileMap[(row + cameraY / 23) * 64 + col + cameraX / 23]],
                        col * 23 - cameraX % 23 + offsetX, row * 23 - cameraY % 23 + offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void drawPlayer() {
        // animFrame advances only in play and countdown, so pause and dialogs freeze the pose. It
        // steps every frame through 0..1 while riding, every frame through 0..3 while crashed, and
        // every third frame through 0..3 after a failure.
        if ((screenState == 2) || (screenState == 5)) {
            if (!isFlagSet(15)) {
                if (!isFlagSet(12)) {
                    animFrame++;
                    animFrame %= 2;
                } else {
                    animFrame++;
                    animFrame %= 4;
                }
            } else {
                animTick++;
                if (animTick > 2) {
                    animTick = 0;
                    animFrame++;
                    animFrame %= 4;
                }
            }
        }
        // The sprite is chosen by priority: crash slide, airborne, braking, climbing, descending,
        // jump start, then the plain riding pair. Braking adds the effect beside the bike and uses
        // a tilted pose on a descent. Right-moving frames are 0-11 and 24, left-moving ones 12-23
        // and 25. The small pixel shifts line the tilted poses up with the slope.
        if (!isFlagSet(15)) {
            // 向右
            if (!isFlagSet(7)) {
                // 向右滑行
                if (isFlagSet(12)) {
                    backGraphics.drawImage(playerFrames[8 + animFrame], (playerX - cameraX) + offsetX,
                            playerY - cameraY + offsetY, Graphics.TOP | Graphics.LEFT);
                } else {
                    if (isFlagSet(25)) {
                        backGraphics.drawImage(playerFrames[7], (playerX - cameraX) + offsetX,
                                playerY - cameraY + offsetY - 7, Graphics.TOP | Graphics.LEFT);
                    } else if (isFlagSet(13)) {
                        if (!isFlagSet(6)) {
                            backGraphics.drawImage(playerFrames[6], ((playerX - cameraX) + offsetX),
                                    playerY - cameraY + offsetY, Graphics.TOP | Graphics.LEFT);
                            backGraphics.drawImage(effectFrames[animFrame], playerX - cameraX + 23 + offsetX,
                                    (playerY - cameraY) + offsetY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            backGraphics.drawImage(playerFrames[24], ((playerX - cameraX) + offsetX) - 4,
                                    (playerY - cameraY) + offsetY - 7, Graphics.TOP | Graphics.LEFT);
                            backGraphics.drawImage(effectFrames[animFrame], playerX - cameraX + 18 + offsetX,
                                    (playerY - cameraY) + offsetY + 4, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (isFlagSet(9)) {
                        backGraphics.drawImage(playerFrames[2 + animFrame], ((playerX - cameraX) + offsetX) + 4,
                                (playerY - cameraY) + offsetY - 6, Graphics.TOP | Graphics.LEFT);
                    } else if (isFlagSet(6)) {
                        backGraphics.drawImage(playerFrames[4 + animFrame], ((playerX - cameraX) + offsetX) - 4,
                                (playerY - cameraY) + offsetY - 7, Graphics.TOP | Graphics.LEFT);
                    } else if (isFlagSet(8)) {
                        backGraphics.drawImage(playerFrames[7], playerX - cameraX + offsetX,
                                playerY - cameraY + offsetY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        backGraphics.drawImage(playerFrames[0 + animFrame], playerX - cameraX + offsetX,
                                playerY - cameraY + offsetY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                // 向左滑行
                if (isFlagSet(12)) {
                    backGraphics.drawImage(playerFrames[20 + animFrame], playerX - cameraX + offsetX,
                            playerY - cameraY + offsetY, Graphics.TOP | Graphics.LEFT);
                } else {
                    if (isFlagSet(25)) {
                        backGraphics.drawImage(playerFrames[19], playerX - cameraX + offsetX,
                                playerY - cameraY + offsetY - 7, Graphics.TOP | Graphics.LEFT);
                    } else if (isFlagSet(13)) {
                        if (!isFlagSet(6)) {
                            backGraphics.drawImage(playerFrames[18], playerX - cameraX + offsetX,
                                    playerY - cameraY + offsetY, Graphics.TOP | Graphics.LEFT);
                            backGraphics.drawImage(effectFrames[2 + animFrame], playerX - cameraX - 23 + offsetX,
                                    playerY - cameraY + offsetY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            backGraphics.drawImage(playerFrames[25], playerX - cameraX + offsetX + 4,
                                    playerY - cameraY + offsetY - 7, Graphics.TOP | Graphics.LEFT);
                            backGraphics.drawImage(effectFrames[2 + animFrame], playerX - cameraX - 18 + offsetX,
                                    playerY - cameraY + offsetY + 4, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (isFlagSet(9)) {
                        backGraphics.drawImage(playerFrames[14 + animFrame], playerX - cameraX + offsetX - 4,
                                playerY - cameraY + offsetY - 6, Graphics.TOP | Graphics.LEFT);
                    } else if (isFlagSet(6)) {
                        backGraphics.drawImage(playerFrames[16 + animFrame], playerX - cameraX + offsetX + 4,
                                playerY - cameraY + offsetY - 7, Graphics.TOP | Graphics.LEFT);
                    } else if (isFlagSet(8)) {
                        backGraphics.drawImage(playerFrames[19], playerX - cameraX + offsetX,
                                playerY - cameraY + offsetY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        backGraphics.drawImage(playerFrames[12 + animFrame], playerX - cameraX + offsetX,
                                playerY - cameraY + offsetY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        } else {
            // After a failure the splash frames replace the rider at the same spot.
            backGraphics.drawImage(splashFrames[animFrame], playerX - cameraX + offsetX, playerY - cameraY + offsetY,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the gear label and gauge, the crash warning while bit 12 is set, and the timer
     * readout, which uses the same digit rule as stage select.
     */
    public void drawHud() {
        backGraphics.setColor(0xFFFFFF);
        // 档位
        backGraphics.setFont(boldFont);
        if (gearTier == 0) {
            backGraphics.drawString("空档", offsetX + 40, offsetY + 140, Graphics.LEFT | Graphics.TOP);
        }
        if (gearTier == 1) {
            backGraphics.drawString("一档", offsetX + 40, offsetY + 140, Graphics.LEFT | Graphics.TOP);
        }
        if (gearTier == 2) {
            backGraphics.drawString("二档", offsetX + 40, offsetY + 140, Graphics.LEFT | Graphics.TOP);
        }
        if (gearTier == 3) {
            backGraphics.drawString("三档", offsetX + 40, offsetY + 140, Graphics.LEFT | Graphics.TOP);
        }
        // 绘制档位表
        backGraphics.drawImage(gearImages[gearTier], offsetX + 16, offsetY + 158, Graphics.BOTTOM | Graphics.HCENTER);
        // 绘制出错标记
        if (isFlagSet(12)) {
            backGraphics.setColor(0x000000);
            backGraphics.drawString("出现失误", 81 + offsetX, offsetY + 73, Graphics.TOP | Graphics.HCENTER);
            backGraphics.setColor(0xFF0000);
            backGraphics.drawString("出现失误", 80 + offsetX, offsetY + 72, Graphics.TOP | Graphics.HCENTER);
        }
        // 绘制时间
        if (screenState == 2) {
            // The timer advances only in play, one tenth per frame, and at 9 tenths wraps to 0 and
            // carries a second. While bit 14 is set, a further whole second is added every frame.
            if (!isFlagSet(14)) {
                elapsedTenths++;
                elapsedTenths %= 10;
                if (elapsedTenths == 0) {
                    elapsedTime++;
                }
            } else {
                elapsedTenths++;
                elapsedTenths %= 10;
                if (elapsedTenths == 0) {
                    elapsedTime++;
                }
                elapsedTime++;
            }
        }
        int digits = elapsedTime;
        for (int place = 0; place < 5; place++) {
            if (intPower(10, place + 1) <= elapsedTime) {
                backGraphics.drawImage(digitImages[digits % 10], (114 - 14 * place) + offsetX, 136 + offsetY,
                        Graphics.TOP | Graphics.LEFT);
            }
            digits /= 10;
        }
        backGraphics.drawImage(digitDot, 133 + offsetX, 138 + offsetY, Graphics.TOP | Graphics.LEFT);
        backGraphics.drawImage(digitImages[elapsedTenths % 10], 140 + offsetX, 136 + offsetY,
                Graphics.TOP | Graphics.LEFT);
        // 显示 GO! 提示
        if (isFlagSet(19)) {
            // GO shows while bit 19 is set. goTimer, reset by initGame, clears the bit on the 11th
            // frame.
            goTimer++;
            if (goTimer > 10) {
                clearFlag(19);
            }
            goImage = loadImage(goImage, "go");
            backGraphics.drawImage(goImage, 80 + offsetX, 45 + offsetY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // 地图缩略图与人物位置
    public void drawStageMap() {
        // Scales the world position down by 16 to place the marker on the minimap; x 1360 lands 85
        // px from its left edge. The marker is anchored at its bottom, so it sits just above that
        // point.
        int mapX = playerX / 16;
        int mapY = playerY / 16;
        if (stageMaps == null) {
            stageMaps = new Image[6];
        }
        stageMaps[stageIndex] = loadImage(stageMaps[stageIndex], "StageMap_" + stageIndex);
        backGraphics.drawImage(stageMaps[stageIndex], 36 + offsetX, offsetY + 42, Graphics.TOP | Graphics.LEFT);
        backGraphics.drawImage(playerMarker, 36 + offsetX + mapX, (offsetY + 42) + mapY, Graphics.BOTTOM | Graphics.LEFT);
    }

    void drawMainMenu() {
        // Shows only the selected item's label inside a dashed frame. The dashes swap slots every
        // frame, so the frame appears to flicker.
        String[] mainMenuItems = { "开始游戏", "游戏帮助", "背景音乐", "关于", "退出游戏" };
        // 绘制文字
        backGraphics.setFont(boldFont);
        backGraphics.setColor(0xFF9D2E);
        backGraphics.drawString(mainMenuItems[menuIndex], offsetX + 80, offsetY + 142, Graphics.TOP | Graphics.HCENTER);
        // 绘制菜单分框
        backGraphics.setColor(0xEF0000);
        blinkPhase++;
        if (blinkPhase == 2) {
            blinkPhase = 0;
        }
        // The vertical sides are 4-pixel dashes on alternate slots; blinkPhase picks odd or even
        // slots. The top and bottom edges below use the opposite choice.
        for (int row = (blinkPhase == 0) ? 1 : 0; row < 5; row += 2) {
            backGraphics.drawLine(offsetX + 42, offsetY + 140 + (row * 4), offsetX + 42, offsetY + 140 + ((row + 1) * 4));
            backGraphics.drawLine(offsetX + 118, offsetY + 140 + (row * 4), offsetX + 118,
                    offsetY + 140 + ((row + 1) * 4));
        }
        for (int column = (blinkPhase == 0) ? 0 : 1; column < 19; column += 2) {
            backGraphics.drawLine(offsetX + 42 + (column * 4), offsetY + 140, offsetX + 42 + ((column + 1) * 4),
                    offsetY + 140);
            backGraphics.drawLine(offsetX + 42 + (column * 4), offsetY + 160, offsetX + 42 + ((column + 1) * 4),
                    offsetY + 160);
        }
        // 绘制顶部音符
        for (int note = (blinkPhase == 0) ? -1 : 0; musicOn && note < 22; note += 2) {
            // musicOn is part of the loop condition, so no notes are drawn while music is off.
            // Each note's red and green values shift with its position.
            backGraphics.setColor(0xfa - note * 5, 0x00, 0x00);
            backGraphics.drawArc(offsetX + note * 8 + 4, offsetY + 6, 8, 8, 0, 180);
            backGraphics.setColor(0x00, 0x96 + note * 5, 0x00);
            backGraphics.drawArc(offsetX + (note - 1) * 8 + 4, offsetY + 6, 8, 8, 0, -180);
        }
        // 绘制背景音乐开关
        backGraphics.setFont(boldFont);
        backGraphics.setColor(0xFF9D2E);
        backGraphics.drawString("背景音乐已" + (musicOn ? "打开" : "关闭"), offsetX + 80, offsetY + 2,
                Graphics.TOP | Graphics.HCENTER);
    }

    void updateHelp() {
        // 向后翻
        if (isFlagSet(1)) {
            scrollOffset -= linesPerPage;
            if (scrollOffset < 0) {
                scrollOffset = helpLineCount - linesPerPage;
            }
        }
        // 前翻
        if (isFlagSet(2)) {
            scrollOffset += linesPerPage;
            if (scrollOffset > helpLineCount - linesPerPage) {
                scrollOffset = 0;
            }
        }
        if (backPressed == 1) {
            menuIndex = 0;
            setSoftKey("确认", Command.SCREEN);
            setSoftKey("", Command.BACK);
            screenState = 0;
            backPressed = 0;
        }
    }

    // 帮助文字
    void drawHelp() {
        String[] categoryNames = { "游戏描述", "操作说明", "游戏信息" };
        String[] helpContents = new String[] {
                "摩托按速递增依次可", "分为：空档、一档、", "二档、三档四个档", "位。我们将面临着巨", "大挑战，眼前的道路", "坎坷崎岖，这需要我", "们有坚定的意志力，", "过人的耐力！现在我", "们就开始我们的极速", "之旅！", "", "", "", "", "右功能键：确定/暂停",
                "左功能键：", "游戏菜单/退出游戏", "【菜单/帮助/设置】", "方向键↑/2：向上翻", "方向键↓/8：向下翻", "", "", "【游戏】",
                "方向键←/4：加(减)档", "方向键→/6：(加)减档", "选择键/5：跃起", "", "", "", "疯狂摩托 Version 1.0",
                "", "示例无线代理发行", "发行商网站", "http://mbox.publisher.example", "", "", "示例的客服电话", "000-00000000", "", "示例的客服EMAIL",
                "service@publisher.example", "", "", "版权所有(C)2003-2005", "示例软件", "有限公司", "", "www.developer.example", ""
        };

        drawBackground();

        // 绘制文字
        backGraphics.setFont(boldFont);
        backGraphics.setColor(0x000000);
        // Draws the visible window of 7 lines, 20 px apart, shadow pass first. Indices past the
        // end of the text array are skipped.
        for (int line = scrollOffset; line < scrollOffset + linesPerPage; line++) {
            if (line < helpContents.length) {
                backGraphics.drawString(
                        helpContents[line], offsetX + 81, offsetY + 33 + (line - scrollOffset) * 20,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        backGraphics.setColor(0xffffff);
        for (int line = scrollOffset; line < scrollOffset + linesPerPage; line++) {
            if (line < helpContents.length) {
                backGraphics.drawString(
                        helpContents[line], offsetX + 80, offsetY + 32 + (line - scrollOffset) * 20,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
        }

        // The category tab follows the offset: the first two pages are labelled description, the
        // next two controls, and the rest information.
        if (scrollOffset < 14) {
            helpCategory = 0;
        } else if (scrollOffset < 28) {
            helpCategory = 1;
        } else {
            helpCategory = 2;
        }

        // Widens the clip to the whole screen, so the tab above the square and the page badge
        // below can be drawn.
        backGraphics.setClip(0, 0, getWidth(), getHeight());
        backGraphics.setColor(0x000000);
        backGraphics.fillRoundRect(2, offsetY - 10, 72, 20, 10, 10);
        backGraphics.setColor(0xffffff);
        backGraphics.drawRoundRect(2, offsetY - 10, 72, 20, 10, 10);
        backGraphics.drawString(categoryNames[helpCategory], 38, offsetY - 8, Graphics.TOP | Graphics.HCENTER);
        drawPageNumber(backGraphics);
    }

    void updateInfo() {
        if (backPressed == 1) {
            menuIndex = 0;
            setSoftKey("确认", Command.SCREEN);
            setSoftKey("", Command.BACK);
            screenState = 0;
            backPressed = 0;
        }
    }

    // 显示信息
    void drawInfo() {
        String[] info = {
                "",
                "示例无线代理发行",
                "发行商网站：",
                "http://mbox.publisher.example",
                "客服电话：",
                "000-00000000",
                "",
        };
        drawBackground();
        // 绘制文字
        backGraphics.setFont(boldFont);
        backGraphics.setColor(0x000000);
        for (int row = 0; row < info.length; row++) {
            backGraphics.drawString(info[row], offsetX + 81, offsetY + 31 + 20 * row, Graphics.BOTTOM | Graphics.HCENTER);
        }
        backGraphics.setColor(0xffffff);
        for (int row = 0; row < info.length; row++) {
            backGraphics.drawString(info[row], offsetX + 80, offsetY + 30 + 20 * row, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // 音乐开关选择
    void updateSoundMenu() {
        // With two items, up and down both simply toggle the cursor. Confirm turns music on for
        // item 0 and off for item 1, then returns to the title.
        if (isFlagSet(1)) {
            optionIndex--;
            if (optionIndex < 0) {
                optionIndex = 1;
            }
        }
        if (isFlagSet(2)) {
            optionIndex++;
            if (optionIndex > 1) {
                optionIndex = 0;
            }
        }
        if (confirmPressed == 1) {
            // Only the flag changes here; updateMusic starts or stops the player according to the
            // screen and this flag.
            musicOn = optionIndex == 0;
            confirmPressed = 0;
            menuIndex = 0;
            setSoftKey("确认", Command.SCREEN);
            setSoftKey("", Command.BACK);
            screenState = 0;
        }
    }

    void drawSoundMenu() {
        String[] items = { "打开音乐", "关闭音乐" };

        drawBackground();

        // The bike image marks the cursor beside the selected item; items are 40 px apart.
        musicIcon = loadImage(musicIcon, "MotoPlayer");
        backGraphics.drawImage(musicIcon, offsetX + 40, offsetY + 48 + 40 * optionIndex, Graphics.TOP | Graphics.HCENTER);

        // 绘制文字
        backGraphics.setFont(boldFont);
        backGraphics.setColor(0x000000);
        for (int row = 0; row < items.length; row++) {
            backGraphics.drawString(items[row], offsetX + 91, offsetY + 51 + row * 40, Graphics.TOP | Graphics.HCENTER);
        }
        backGraphics.setColor(0xffffff);
        for (int row = 0; row < items.length; row++) {
            backGraphics.drawString(items[row], offsetX + 90, offsetY + 50 + row * 40, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // 过渡开场图片
    void transitionToIntro() {
        // transitionTicks is shared by the four timed screens and zeroed at each switch, so each
        // one lasts five frames.
        transitionTicks++;
        if (transitionTicks >= 5) {
            introImage = null;
            System.gc();
            transitionTicks = 0;
            setSoftKey("", Command.SCREEN);
            setSoftKey("", Command.BACK);
            screenState = 10;
        }
    }

    void drawIntro() {
        introImage = loadImage(introImage, "mo");
        // These splash screens use the full-screen clip and a fixed centre of (88, 104) rather
        // than the play-area offsets.
        backGraphics.setClip(0, 0, getWidth(), getHeight());
        backGraphics.drawImage(introImage, 88, 104,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    // 过渡至开始画面
    void transitionToTop() {
        transitionTicks++;
        if (transitionTicks >= 5) {
            topImage = null;
            System.gc();
            transitionTicks = 0;
            setSoftKey("", Command.SCREEN);
            setSoftKey("", Command.BACK);
            screenState = 9;
        }
    }

    // 绘制开始画面
    void drawTop() {
        topImage = loadImage(topImage, "top");
        backGraphics.setClip(0, 0, getWidth(), getHeight());
        backGraphics.drawImage(topImage, 88, 104,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    // 退出游戏
    void exitGame() {
        // Uses the same five-frame count as the splash screens. An exception from destroyApp is
        // ignored.
        transitionTicks++;
        if (transitionTicks >= 5) {
            logoImage = null;
            System.gc();
            transitionTicks = 0;
            try {
                midlet.destroyApp(true);
            } catch (Exception e) {
            }
        }
    }

    // 过渡Logo
    void transitionToLoading() {
        transitionTicks++;
        if (transitionTicks >= 5) {
            logoImage = null;
            System.gc();
            transitionTicks = 0;
            screenState = 16;
        }
    }

    // 绘制Logo
    void drawLogo() {
        logoImage = loadImage(logoImage, "logo");
        backGraphics.setClip(0, 0, getWidth(), getHeight());
        backGraphics.drawImage(logoImage, 88, 104,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    // 当前页码
    public void drawPageNumber(Graphics graphics) {
        backGraphics.setColor(0x000000);
        backGraphics.fillRoundRect(offsetX + 66, offsetY + 152, 28, 16, 8, 8);
        backGraphics.setColor(0xffffff);
        backGraphics.drawRoundRect(offsetX + 66, offsetY + 152, 28, 16, 8, 8);
        // The page shown is scrollOffset/7+1 out of 49/7 = 7, so offset 42 reads 7/7.
        graphics.drawString(
                "" + (scrollOffset / linesPerPage + 1) + "/" + (helpLineCount / linesPerPage), offsetX + 80,
                offsetY + 153, Graphics.TOP | Graphics.HCENTER);
    }

    protected void hideNotify() {
        // If the canvas is hidden during play, the game drops into pause. The timer and physics
        // then stop, because they run only in state 2.
        if (screenState == 2) {
            setSoftKey("继续", Command.SCREEN);
            setSoftKey("菜单", Command.BACK);
            screenState = 3;
        }
    }

    private Image loadImage(Image image, String path) {

        // Works as a lazy cache: callers pass their field and store the result back, so a file is
        // read only while the field is null. A name gets a leading slash and a .png suffix when
        // missing, so "Title" loads /Title.png. A failed load prints the trace and returns null,
        // and the next call tries again.
        if (!path.startsWith("/") && !path.startsWith("\\")) {
            path = "/" + path;
        }
        if (!path.endsWith(".png") && !path.endsWith(".PNG")) {
            path = path + ".png";
        }
        if (image == null) {
            try {
                image = Image.createImage(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return image;
    }

    public void updateMusic() {
        switch (screenState) {
            // In play, a player that is not running is started whenever musicOn is set.
            // setLoopCount(-1) keeps it repeating.
            case 2:
                if (musicOn) {
                    if (musicPlayer != null) {
                        if (musicPlayer.getState() != Player.STARTED) {
                            try {
                                musicPlayer.start();
                            } catch (MediaException e) {

                            }
                        }
                    }
                }
                break;
            default:
                // 游戏画面以外停止播放
                if (musicPlayer == null || (musicOn && musicPlayer.getState() != Player.STARTED)) {
                    break;
                }
                // Reached outside play when the player exists and music is either off or currently
                // playing. Media errors from stop are ignored.
                try {
                    musicPlayer.stop();
                } catch (MediaException e) {

                }
                break;

        }
    }

    private void drawPauseDialog() {
        // Black rounded box with a layered orange border around a two-line question.
        // drawMusicDialog and drawOptionMenu use the same box shape.
        backGraphics.setColor(0x000000);
        backGraphics.fillRoundRect(offsetX + 10, offsetY + 20, 141, 120, 10, 10);
        backGraphics.setColor(0xf26521);
        backGraphics.drawRoundRect(offsetX + 10, offsetY + 20, 141, 120, 10, 10);
        backGraphics.setColor(0xfbaf5c);
        backGraphics.drawString("是否回到", offsetX + 80, offsetY + 75, Graphics.BOTTOM | Graphics.HCENTER);
        backGraphics.drawString("主菜单？", offsetX + 80, offsetY + 85, Graphics.TOP | Graphics.HCENTER);
        backGraphics.drawRoundRect(offsetX + 11, offsetY + 21, 139, 119, 10, 10);
        backGraphics.setColor(0xf26521);
        backGraphics.drawRoundRect(offsetX + 12, offsetY + 22, 137, 117, 10, 10);
    }

    private void drawMusicDialog() {
        backGraphics.setColor(0x000000);
        backGraphics.fillRoundRect(offsetX + 10, offsetY + 20, 141, 121, 10, 10);
        backGraphics.setColor(0xf26521);
        backGraphics.drawRoundRect(offsetX + 10, offsetY + 20, 141, 121, 10, 10);
        backGraphics.setColor(0xfbaf5c);
        // The question names the change confirm will make: closing when music is on, opening when
        // it is off.
        backGraphics.drawString("是否" + (musicOn ? "关闭" : "打开"), offsetX + 80, offsetY + 75,
                Graphics.BOTTOM | Graphics.HCENTER);
        backGraphics.drawString("背景音乐？", offsetX + 80, offsetY + 85, Graphics.TOP | Graphics.HCENTER);
        backGraphics.drawRoundRect(offsetX + 11, offsetY + 21, 139, 119, 10, 10);
        backGraphics.setColor(0xf26521);
        backGraphics.drawRoundRect(offsetX + 12, offsetY + 22, 137, 117, 10, 10);
    }

    private void drawOptionMenu() {
        backGraphics.setColor(0x000000);
        backGraphics.fillRoundRect(offsetX + 10, offsetY + 20, 141, 121, 10, 10);
        backGraphics.setColor(0xf26521);
        backGraphics.drawRoundRect(offsetX + 10, offsetY + 20, 141, 121, 10, 10);
        backGraphics.setColor(0xfbaf5c);
        backGraphics.drawRoundRect(offsetX + 11, offsetY + 21, 139, 119, 10, 10);
        // The highlight bar moves down 25 px per index. The unselected label is drawn in the bar
        // colour on the black box, and the selected one in black on the bar.
        backGraphics.fillRect(offsetX + 40, offsetY + 55 + 25 * pauseIndex, 80, 25);
        if (pauseIndex != 0) {
            backGraphics.drawString("主 菜 单", offsetX + 80, offsetY + 75, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            backGraphics.drawString("音效设置", offsetX + 80, offsetY + 85, Graphics.TOP | Graphics.HCENTER);
        }
        backGraphics.setColor(0x000000);
        if (pauseIndex == 0) {
            backGraphics.drawString("主 菜 单", offsetX + 80, offsetY + 75, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            backGraphics.drawString("音效设置", offsetX + 80, offsetY + 85, Graphics.TOP | Graphics.HCENTER);
        }
        backGraphics.setColor(0xf26521);
        backGraphics.drawRoundRect(offsetX + 12, offsetY + 22, 137, 117, 10, 10);
    }

    void loadResource() {

        // loadIndex maps to one image: 0-25 rider, 26-29 effects, 30-33 splash, 34-57 map tiles,
        // 58-67 digits, 68 dot, 69-72 gauges, 73 backdrop, 74 minimap marker. A failure is kept in
        // loadFailed and loadError, and the index still advances, so loading always reaches the
        // end.
        try {
            if (loadIndex < 26) {
                playerFrames[loadIndex] = Image.createImage(
                        "/MotoPlayer_" + loadIndex + ".png");
            }
            if (loadIndex >= 26 && loadIndex < 30) {
                effectFrames[loadIndex - 26] = Image.createImage(
                        "/efct" + (loadIndex - 26) + ".png");
            }
            if (loadIndex >= 30 && loadIndex < 34) {
                splashFrames[loadIndex - 30] = Image.createImage(
                        "/baku" + (loadIndex - 30) + ".png");
            }
            if (loadIndex >= 34 && loadIndex < 58) {
                mapTiles[loadIndex - 34] = Image.createImage(
                        "/MotoMap_" + (loadIndex - 34) + ".png");
            }
            if (loadIndex >= 58 && loadIndex < 68) {
                digitImages[loadIndex - 58] = Image.createImage(
                        "/suuji" + (loadIndex - 58) + ".png");
            }
            if (loadIndex == 68) {
                digitDot = Image.createImage("/suuji_dot.png");
            }
            if (loadIndex >= 69 && loadIndex < 73) {
                gearImages[loadIndex - 69] = Image.createImage(
                        "/Gera_" + (loadIndex - 69) + ".png");
            }
            if (loadIndex == 73) {
                backgroundTile = Image.createImage("/BackPic.png");
            }
            if (loadIndex == 74) {
                playerMarker = Image.createImage("/player_pos.png");
            }
        } catch (Exception e) {
            loadFailed = true;
            loadError = e;
        }
        loadIndex++;
    }

    void loadAllResources() {
        // Loads one image, then more until loadIndex is a multiple of 5, so each frame loads five
        // and 15 frames cover all 75. The batch starting at 70 reaches 75, the loop ends, and the
        // title screen opens.
        loadResource();
        while (loadIndex < 75) {
            if (loadIndex % 5 != 0) {
                loadResource();
            } else {
                return;
            }
        }
        if (loadIndex == 75) {
            setSoftKey("确认", Command.SCREEN);
            setSoftKey("", Command.BACK);
            screenState = 0;
        }
    }

    void drawLoadingBar() {
        backGraphics.setColor(0xef0000);
        backGraphics.drawString("数据加载中……", offsetX + 80, offsetY + 75, Graphics.BOTTOM | Graphics.HCENTER);
        backGraphics.setColor(0x6DCFF6);
        backGraphics.fillRect(offsetX + 5, offsetY + 95, 150, 10);
        backGraphics.setColor(0xFBAF5C);
        // The fill is two pixels per loaded image, so 75 images exactly fill the 150-pixel track.
        // The three nested bars in deepening oranges give it a shaded look.
        backGraphics.fillRect(offsetX + 5, offsetY + 95, loadIndex * 2, 10);
        backGraphics.setColor(0xF7941C);
        backGraphics.fillRect(offsetX + 5, offsetY + 97, loadIndex * 2, 6);
        backGraphics.setColor(0xF26521);
        backGraphics.fillRect(offsetX + 5, offsetY + 99, loadIndex * 2, 2);
    }

}

/*
 * Runs the startup sequence on a GameCanvas: a logo screen, a sound on or off prompt, then a short
 * animated intro with optional MIDI music. start builds the screen, makes it the canvas's
 * activeScreen and calls run on the caller's thread, so it returns only when the sequence is over.
 * run drives timing by repainting and sleeping, while paint draws whatever the static state field
 * selects. handleKey, reached directly or through handlePointer, ends the prompt by clearing
 * waitingForChoice, which run polls; the intro then steps through the frames table to its last
 * row, and releaseMedia frees images and the player on every exit.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SplashScreen implements Runnable {
    private Image soundAskImage;
    private GameCanvas host;
    /**
     * These flags are static, so they outlive one instance: after a finished intro, a later start
     * finds firstRun and introRunning false and run goes straight to releaseMedia.
     */
    private static boolean soundEnabled;
    private static boolean introRunning;
    private static boolean firstRun;
    private Image bgImage;
    private static boolean waitingForChoice;
    
    /**
     * -1 until the constructor sets LOADING; paint switches on LOADING, SHOWING_LOGO and INTRO.
     */
    private static int state;
    private static final int LOADING = 0;
    private static final int SHOWING_LOGO = 1;
    private static final int INTRO = 2;
    
    private static boolean showLogo;
    private static int screenWidth;
    private static int screenHeight;
    private int[] narrowColumnX;
    private int[] columnX;
    private int[] slideOffsets;
    private int[] logo5Phases;
    private int[][] frames;

    static {
        soundEnabled = false;
        introRunning = true;
        firstRun = true;
        waitingForChoice = false;
        state = -1;
        showLogo = true;
    }

    private static void setState(int newState) {
        if (state != newState) {
            state = newState;
        }
    }

    /**
     * Shared across instances and loaded lazily by loadImages; each is set back to null once the
     * prompt is answered.
     */
    private static Image logoImage = null;
    private static Image leftHintImage = null;
    private static Image rightHintImage = null;
    private static Image bottomImage = null;

    /**
     * Loads only the images still null, so repeated calls from paint do no work once all are in.
     * Any exception clears all four, so the next paint retries them all, and returns false, which
     * paint turns into SHOWING_LOGO.
     */
    private static boolean loadImages() {
        try {
            if (logoImage == null) {
                AssetLoader.getInstance();
                logoImage = AssetLoader.loadImage("logo.png");
            }
                
            if (leftHintImage == null) {
                AssetLoader.getInstance();
                leftHintImage = AssetLoader.loadImage("h_xin.png");
            }
                
            if (rightHintImage == null) {
                AssetLoader.getInstance();
                rightHintImage = AssetLoader.loadImage("r_xin.png");
            }
                
            if (bottomImage == null) {
                AssetLoader.getInstance();
                bottomImage = AssetLoader.loadImage("b.png");
            }
            
            return true;
        } catch (Exception e) {
            logoImage = null;
            leftHintImage = null;
            rightHintImage = null;
            bottomImage = null;
            System.out.println("asd" + e);
            return false;
        }
    }

    /**
     * Caches soundAsk.png in this instance; false makes paint fall back to the text prompt.
     */
    private boolean loadSoundAsk() {
        try {
            if (soundAskImage == null) {
                AssetLoader.getInstance();
                soundAskImage = AssetLoader.loadImage("soundAsk.png");
            }
            
            return true;
        } catch (Exception e) {
            soundAskImage = null;
            return false;
        }
    }

    private SplashScreen(GameCanvas host) {
        this.bgImage = null;
        int[] stepTable = new int[5];
        // fill stepTable
        stepTable[0] = 16;
        stepTable[1] = 12;
        stepTable[2] = 2;
        stepTable[3] = -8;
        stepTable[4] = -12;
        // Three column centres for the intro: narrowColumnX for screens narrower than 240 and
        // columnX otherwise.
        this.narrowColumnX = new int[3];
        this.narrowColumnX[0] = 35;
        this.narrowColumnX[1] = 88;
        this.narrowColumnX[2] = 140;
        this.columnX = new int[3];
        this.columnX[0] = 48;
        this.columnX[1] = 119;
        this.columnX[2] = 191;
        // Row values for images 0 to 4, which paint adds to 134 to get the centre y; 16 puts an
        // image at y 150 and -3 at y 131.
        this.slideOffsets = new int[7];
        // fill slideOffsets
        this.slideOffsets[0] = 16;
        this.slideOffsets[1] = 14;
        this.slideOffsets[2] = 5;
        this.slideOffsets[3] = 1;
        this.slideOffsets[4] = -3;
        this.slideOffsets[5] = -2;
        this.slideOffsets[6] = 2;
        // Values paint compares against for image 5: 18 draws logo51, 15 draws logoImages[5] at y
        // 134, -2 draws logo52, and 0 draws nothing.
        this.logo5Phases = new int[4];
        // fill logo5Phases
        this.logo5Phases[0] = 18;
        this.logo5Phases[1] = 15;
        this.logo5Phases[2] = -2;
        this.logo5Phases[3] = 0;
        // Each row is one intro frame: three pairs of image index and row value for slots 0, 1 and
        // 2, then the ms run sleeps after painting it. An image index of -1 leaves the slot empty.
        // frameDelay is static and already 40 when this runs, so most rows wait 40 ms, while the
        // first waits 500 and the last 1000.
        this.frames = new int[][]{{2, this.slideOffsets[6], 0, this.slideOffsets[6], 1, this.slideOffsets[6], 500}, {2, this.slideOffsets[2], 0, this.slideOffsets[2], 1, this.slideOffsets[2], frameDelay}, {2, this.slideOffsets[1], 0, this.slideOffsets[1], 1, this.slideOffsets[1], frameDelay}, {2, this.slideOffsets[0], 0, this.slideOffsets[0], 1, this.slideOffsets[0], frameDelay, 2}, {-1, this.logo5Phases[0], -1, this.logo5Phases[0], -1, this.logo5Phases[0], frameDelay}, {-1, this.logo5Phases[0], 5, this.logo5Phases[0], -1, this.logo5Phases[0], frameDelay}, {-1, this.logo5Phases[0], 5, this.logo5Phases[1], -1, this.logo5Phases[0], frameDelay}, {-1, this.logo5Phases[0], 5, this.logo5Phases[2], -1, this.logo5Phases[0], frameDelay}, {-1, this.logo5Phases[0], 5, this.logo5Phases[3], -1, this.logo5Phases[0], frameDelay}, {-1, this.logo5Phases[0], 5, this.logo5Phases[0], -1, this.logo5Phases[0], frameDelay}, {-1, this.logo5Phases[0], 5, this.logo5Phases[1], 5, this.logo5Phases[0], frameDelay, 1}, {-1, this.logo5Phases[0], 5, this.logo5Phases[2], 5, this.logo5Phases[1], frameDelay}, {5, this.logo5Phases[0], 5, this.logo5Phases[3], 5, this.logo5Phases[2], frameDelay}, {5, this.logo5Phases[1], 5, this.logo5Phases[0], 5, this.logo5Phases[3], frameDelay}, {5, this.logo5Phases[2], 5, this.logo5Phases[1], 5, this.logo5Phases[0], frameDelay}, {5, this.logo5Phases[3], 5, this.logo5Phases[2], 5, this.logo5Phases[1], frameDelay}, {5, this.logo5Phases[0], 5, this.logo5Phases[3], 5, this.logo5Phases[2], frameDelay}, {5, this.logo5Phases[1], 5, this.logo5Phases[0], 5, this.logo5Phases[3], frameDelay}, {5, this.logo5Phases[2], 2, this.slideOffsets[0], 5, this.logo5Phases[0], frameDelay}, {5, this.logo5Phases[3], 2, this.slideOffsets[1], 5, this.logo5Phases[1], frameDelay}, {5, this.logo5Phases[0], 2, this.slideOffsets[2], 5, this.logo5Phases[2], frameDelay}, {5, this.logo5Phases[1], 2, this.slideOffsets[3], 5, this.logo5Phases[3], frameDelay}, {5, this.logo5Phases[2], 2, this.slideOffsets[4], 5, this.logo5Phases[0], frameDelay}, {5, this.logo5Phases[3], 2, this.slideOffsets[5], 5, this.logo5Phases[1], frameDelay}, {3, this.slideOffsets[0], 2, this.slideOffsets[6], 5, this.logo5Phases[2], frameDelay}, {3, this.slideOffsets[1], 2, this.slideOffsets[6], 5, this.logo5Phases[3], frameDelay}, {3, this.slideOffsets[2], 2, this.slideOffsets[6], 5, this.logo5Phases[0], frameDelay}, {3, this.slideOffsets[3], 2, this.slideOffsets[6], 5, this.logo5Phases[1], frameDelay}, {3, this.slideOffsets[4], 2, this.slideOffsets[6], 5, this.logo5Phases[2], frameDelay}, {3, this.slideOffsets[5], 2, this.slideOffsets[6], 5, this.logo5Phases[3], frameDelay}, {4, this.slideOffsets[0], 2, this.slideOffsets[6], 3, this.slideOffsets[6], frameDelay}, {4, this.slideOffsets[1], 2, this.slideOffsets[6], 3, this.slideOffsets[6], frameDelay}, {4, this.slideOffsets[2], 2, this.slideOffsets[6], 3, this.slideOffsets[6], frameDelay}, {4, this.slideOffsets[6], 2, this.slideOffsets[6], 3, this.slideOffsets[6], 1000}};
        this.host = host;
        // The size is fixed here rather than read from host, so layout always assumes 240 by 320.
        screenWidth = 240;
        screenHeight = 320;
        
        try {
            // The MIDI bytes from sound1.mid are realized up front and setLoopCount(1) plays them
            // once. If createPlayer fails, midiPlayer stays null; the exception is swallowed
            // either way.
            this.midiPlayer = Manager.createPlayer(new ByteArrayInputStream(AssetLoader.getInstance().readBytes("sound1.mid")), "audio/midi");
            this.midiPlayer.realize();
            this.midiPlayer.setLoopCount(1);
        } catch (Exception e) {
        }
        
        setState(LOADING);
    }

    public static void start(GameCanvas host) {
        SplashScreen splash = new SplashScreen(host);
        // activeScreen points at this splash only while run is in progress and is cleared once it
        // returns.
        GameCanvas.activeScreen = splash;
        splash.run();
        GameCanvas.activeScreen = null;
        System.gc();
    }

    /**
     * Four touch areas as x, y, width, height: two bottom halves at y 288 and two top halves at y
     * 0, each 120 by 32.
     */
    private int[] buttonRects = new int[]{
            0, 288, 120, 32,
            120, 288, 120, 32,
            0, 0, 120, 32,
            120, 0, 120, 32
    };

    // Touches on the first two areas act as the left and right soft keys.
    public final void handlePointer(int x, int y) {
        int buttonCount = buttonRects.length / 4;
        
        int touchedIndex = -1;
        
        // Bounds are inclusive and the first match wins, so a touch at x 120, y 300 lies on the
        // edge of both bottom areas and counts as area 0.
        for (int buttonIndex = 0; buttonIndex < buttonCount; buttonIndex++) {
            int bx = buttonRects[(buttonIndex << 2)];
            int by = buttonRects[(buttonIndex << 2) + 1];
            int bw = buttonRects[(buttonIndex << 2) + 2];
            int bh = buttonRects[(buttonIndex << 2) + 3];
            
            if (x >= bx && x <= bx + bw && 
                y >= by && y <= by + bh) {
                touchedIndex = buttonIndex;
                break;
            }
        }
        
        // Areas 2 and 3 are matched but trigger nothing.
        if (touchedIndex == 0) {
            handleKey(-6);
        } else if (touchedIndex == 1) {
            handleKey(-7);
        }
    }

    /**
     * Keys matter only while the prompt is waiting: 'd' turns sound on and 'e' turns it off, both
     * here and in MenuScreen.soundOn. Either choice clears waitingForChoice, which ends run's
     * polling loop, and moves to INTRO; other keys are ignored.
     */
    public final void handleKey(int keyCode) {
        char key = GameCanvas.keyToChar(keyCode);

        if (waitingForChoice) {
            if (key == 'd') {
                soundEnabled = true;
                introRunning = true;
                waitingForChoice = false;
                MenuScreen.soundOn = true;
            } else if (key == 'e') {
                soundEnabled = false;
                introRunning = true;
                waitingForChoice = false;
                MenuScreen.soundOn = false;
            }
            
            // The prompt images are dropped once a choice is made, since the intro paint does not
            // draw them.
            if (key == 'd' || key == 'e') {
                setState(INTRO);
                logoImage = null;
                leftHintImage = null;
                rightHintImage = null;
                bottomImage = null;
                this.soundAskImage = null;
            }
        }
    }

    public final void paint(Graphics g) {
        // Every paint starts from a black screen, so each state draws over a clear background.
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        switch (state) {
            case LOADING:
            case SHOWING_LOGO:
                if (loadImages()) {
                    // The logo is centred horizontally with its bottom edge 5 px above the screen
                    // centre; the bottom image hangs from the centre line.
                    g.drawImage(logoImage, screenWidth / 2 - logoImage.getWidth() / 2, screenHeight / 2 - logoImage.getHeight() - 5, 0);
                    int x = screenWidth / 2;
                    int y = screenHeight / 2;
                    int yOffset = 0;
                    boolean tallScreen = screenHeight > 128;
                    
                    // Only heights from 129 to 176 push the bottom image down by its own height;
                    // at 320, yOffset stays 0.
                    if (tallScreen && screenHeight <= 176) {
                        yOffset = bottomImage.getHeight();
                    }
                    
                    g.drawImage(bottomImage, x, y + yOffset, Graphics.TOP | Graphics.HCENTER);
                } else {
                    setState(SHOWING_LOGO);
                }

                if (!showLogo) {
                    setState(INTRO);
                    logoImage = null;
                    leftHintImage = null;
                    rightHintImage = null;
                    bottomImage = null;
                    return;
                }

                // The prompt needs both SHOWING_LOGO and waitingForChoice, which run sets together
                // after the 2 s logo pause; the image, drawn bottom-left, is preferred over the
                // text version.
                if (state == SHOWING_LOGO && waitingForChoice) {
                    if (loadSoundAsk()) {
                        g.drawImage(soundAskImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                        return;
                    }
                    // The text prompt appears only when the image is missing and Main.texts is
                    // set. Its labels sit at the bottom corners, over the soft keys.
                    if (Main.texts != null) {
                        g.setColor('\u00ff', '\u00ff', '\u00ff');
                        g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50", screenWidth / 2, screenHeight - 25, Graphics.HCENTER | Graphics.BOTTOM);
                        g.drawString("\u662f", 1, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
                        g.drawString("\u5426", screenWidth - 1, screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
                        return;
                    }
                }

                return;

            case INTRO:
                // If an intro image fails to load, introRunning goes false and run's loop ends
                // after its current frame.
                if (!loadFrameImages()) {
                    introRunning = false;
                    return;
                }

                if (introRunning) {
                    // The clip is reset to start at the origin, then the screen is filled white
                    // and bg.png is drawn at the top-left before the slots.
                    g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
                    g.setColor(16777215);
                    g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
                    g.drawImage(this.bgImage, 0, 0, 0);

                    // Slot s reads its image index at frames[frameIndex][2s] and its row value at
                    // 2s + 1.
                    for (int slot = 0; slot < 3; slot++) {
                        if (this.frames[frameIndex][(slot << 1)] != -1) {
                            // At width 240 the columnX table supplies the column centres.
                            int pos = screenWidth < 240 ? this.narrowColumnX[slot] : this.columnX[slot];
                            
                            // Images 3 and 4 ignore their slot's column: 3 always uses column 0
                            // and 4 column 2. In the last row, image 4 in slot 0 lands at x 191
                            // and image 3 in slot 2 at x 48.
                            if (this.frames[frameIndex][(slot << 1)] == 3) {
                                pos = screenWidth < 240 ? this.narrowColumnX[0] : this.columnX[0];
                            } else if (this.frames[frameIndex][(slot << 1)] == 4) {
                                pos = screenWidth < 240 ? this.narrowColumnX[2] : this.columnX[2];
                            }

                            // Image 5 draws logo51 or logo52 anchored top-centre, or logo image 5
                            // centred. A y value equal to logo5Phases[3] draws nothing.
                            if (this.frames[frameIndex][(slot << 1)] == 5) {
                                // logo51 and logo52 are shifted 1 px left in slots 1 and 2.
                                int[] offsets = new int[]{0, -1, -1};
                                
                                if (this.frames[frameIndex][(slot << 1) + 1] == this.logo5Phases[0]) {
                                    g.drawImage(this.logo51Image, pos + offsets[slot], 107, Graphics.TOP | Graphics.HCENTER);
                                } else if (this.frames[frameIndex][(slot << 1) + 1] == this.logo5Phases[1]) {
                                    g.drawImage(this.logoImages[this.frames[frameIndex][(slot << 1)]], pos, 134, Graphics.HCENTER | Graphics.VCENTER);
                                } else if (this.frames[frameIndex][(slot << 1) + 1] == this.logo5Phases[2]) {
                                    g.drawImage(this.logo52Image, pos + offsets[slot], 106, Graphics.TOP | Graphics.HCENTER);
                                }
                            } else {
                                // The image is centred; y is the row value plus 134.
                                g.drawImage(this.logoImages[this.frames[frameIndex][(slot << 1)]], pos, this.frames[frameIndex][(slot << 1) + 1] + 100 + 34, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                    }
                }
                break;
        }
    }

    public final void run() {
        try {
            // Only the first run paints the LOADING state, holds it for 2 s and then opens the
            // sound prompt.
            if (firstRun) {
                this.host.repaint();
                this.host.serviceRepaints();
                Thread.sleep(2000);
                setState(SHOWING_LOGO);
                firstRun = false;
                waitingForChoice = true;
            }

            // Repaints every 200 ms until handleKey clears waitingForChoice.
            while (waitingForChoice) {
                this.host.repaint();
                this.host.serviceRepaints();
                Thread.sleep(200);
            }

            while (introRunning) {
                // The music is started or closed once, on the first frame; with sound off the
                // player is released here, so releaseMedia has nothing to stop.
                if (frameIndex == 0) {
                    try {
                        if (soundEnabled) {
                            if (this.midiPlayer != null) {
                                this.midiPlayer.start();
                            }
                        } else {
                            this.midiPlayer.close();
                            this.midiPlayer = null;
                        }
                    } catch (Exception e) {
                    }
                }

                // serviceRepaints returns after the pending paint is done, so paint reads
                // frameIndex before it is incremented below.
                this.host.repaint();
                this.host.serviceRepaints();
                Thread.sleep(this.frames[frameIndex][6]);
                frameIndex++;
                
                // Tops up to frameDelay since the previous frame ended; if the row's sleep and
                // painting took 30 ms, it sleeps 10 ms more. lastFrameTime is 0 before the first
                // frame, so that frame skips this.
                if (lastFrameTime != 0) {
                    long elapsedTime = System.currentTimeMillis() - lastFrameTime;
                    
                    if (elapsedTime < frameDelay) {
                        Thread.sleep(frameDelay - elapsedTime);
                    }
                }

                lastFrameTime = System.currentTimeMillis();
                
                // The check follows the increment, so paint never reads a row past the end of
                // frames.
                if (frameIndex >= this.frames.length) {
                    introRunning = false;
                }
            }
        } catch (Exception e) {
        } finally {
            // Runs even when a sleep is interrupted or anything else throws, so images and the
            // player are released on every exit.
            releaseMedia();
        }
    }

    /**
     * Caches the background, logo0.png to logo5.png, logo51 and logo52 in this instance; any
     * exception returns false, which paint treats as the end of the intro.
     */
    private boolean loadFrameImages() {
        try {
            if (bgImage == null) {
                AssetLoader.getInstance();
                bgImage = AssetLoader.loadImage("bg.png");
            }
            
            if (logoImages == null) {
                logoImages = new Image[6];
                
                for (int i = 0; i < 6; i++) {
                    AssetLoader.getInstance();
                    logoImages[i] = AssetLoader.loadImage("logo" + i + ".png");
                }
            }
            
            if (logo51Image == null) {
                AssetLoader.getInstance();
                logo51Image = AssetLoader.loadImage("logo51.png");
            }
            
            if (logo52Image == null) {
                AssetLoader.getInstance();
                logo52Image = AssetLoader.loadImage("logo52.png");
            }
            
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The player is closed here unless run already closed it at the first frame (sound off).
     */
    private void releaseMedia() {
        soundAskImage = null;
        bgImage = null;
        logo51Image = null;
        logo52Image = null;
        
        if (midiPlayer != null) {
            try {
                // A failing stop is ignored so that close still runs.
                midiPlayer.stop();
            } catch (Exception ex) {
            }
            
            midiPlayer.close();
            midiPlayer = null;
        }
    }

    /**
     * Default ms for most intro rows and the shortest spacing run keeps between frames.
     */
    private static int frameDelay = 40;
    /**
     * Static, so it is not reset when a new SplashScreen is built; the static block below sets it
     * to 0 only when the class loads.
     */
    private static int frameIndex;

    /**
     * End time of the previous intro frame; 0 means none has finished yet.
     */
    private long lastFrameTime;
    
    static {
        int[][] buttonBoxes = new int[2][];
        int[] leftBox = new int[4];
        // fill leftBox
        leftBox[0] = 0;
        leftBox[1] = 295;
        leftBox[2] = 48;
        leftBox[3] = 25;
        buttonBoxes[0] = leftBox;
        int[] rightBox = new int[4];
        // fill rightBox
        rightBox[0] = 192;
        rightBox[1] = 295;
        rightBox[2] = 48;
        rightBox[3] = 25;
        buttonBoxes[1] = rightBox;
        frameDelay = 40;
        frameIndex = 0;
    }

    private Image logo51Image;
    private Image logo52Image;
    private Player midiPlayer;
    private Image[] logoImages;
}

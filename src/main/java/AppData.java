/*
 * Runs the whole game on one thread, which the constructor starts. Each pass of run measures the
 * frame time and copies the key bits that keyPressed and keyReleased gather under a lock. It then
 * advances one mode in update and draws into a 176x208 offscreen image, which paint copies to the
 * display. update picks the mode by priority: the exit countdown, a pending start, the loading
 * steps, the menu, the pause menu, the demo, or the race. startGame only sets ready, so the swap
 * to GameCore happens on a later frame. GameCore reports back through finishRace, which records
 * progress and the high-score table and hands control back to MenuScreen.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/*
 *  The game's canvas and main loop: keys, the menus, the loading screen and the race.
 */
public class AppData extends Canvas implements Runnable {

    /**
     * The level number that startGame and GameCore treat as the extra level; startGame gives it
     * title text 87 instead of 62 + level.
     */
    static final int extraLevelNumber = 7;
    /**
     * Milliseconds of idle time in menu state 1 before update switches the menu to state 116.
     */
    static final int demoDelay = 20000;
    // text ids of the soft key labels, by the codes MenuScreen hands to setSoftKeys
    static final int[] softLabels = {0, 88, 89, 89, 90, 91, 0, 0, 0, 0, 0, 0, 89, 92};

    /**
     * Once set, the run loop ends after the current pass, stops the music and notifies the MIDlet
     * that it is destroyed.
     */
    public boolean exitRequested;
    /**
     * Bits of keys pressed since the previous pass, in keyBit's layout; each press reaches exactly
     * one frame here.
     */
    public int keysPressed;
    /**
     * Bits of keys down at the start of this pass, copied from keysDown.
     */
    public int keysHeld;
    /**
     * Written by the event thread and read by run, both under this object's lock; run clears it on
     * every copy.
     */
    private int keyEvents;
    private int keysDown;
    /**
     * Milliseconds since the previous pass; update uses it for all timers and for raceTime.
     */
    public int frameStep;
    /**
     * Counted down by frameStep while positive; it may end slightly below zero.
     */
    public int waitTicks;
    public BitmapFont[] fonts = new BitmapFont[3];
    public SoundManager sound = new SoundManager();
    public Vector entries = new Vector();
    public boolean[] languageAvailable = new boolean[1];
    public byte currentLanguage;
    public int leftSoftKey;
    public int rightSoftKey;
    public boolean showBar;
    public int titleId;
    public int level = -1;
    public int raceTime;
    public int continueLevel;
    public int openLevels;
    /**
     * Refers to the same array object that GameData.record held when this canvas was made, so
     * writes here are writes to that record; index 12 is the hit points GameCore resumes from.
     */
    public byte[] slots = GameData.record;
    public boolean newGame;
    public boolean hasExtra;
    public boolean hasFinal;
    public boolean ready;
    public String extraLevel = "";
    public String[] names = new String[8];
    public int[] scores = new int[8];
    /**
     * Table index where finishRace put the latest qualifying score.
     */
    public int newScoreRank;
    public int musicOn = 1;
    public int sfxOn = 1;
    /**
     * Fastest won race in whole seconds; 0 means no time is recorded yet.
     */
    public int bestSeconds;
    public int score;
    public String bestTime = "";

    GhostRider midlet;
    MenuScreen menu;
    GameCore race;
    boolean demo;
    boolean paused;
    /**
     * 0 when not loading; otherwise 1 or 2 while the loading bar is shown, and the race is built
     * on the pass that reaches 3.
     */
    int loadStep;
    /**
     * Milliseconds spent in menu state 1 without any key; reaching demoDelay starts the switch.
     */
    int idleTime;
    /**
     * Countdown in ms after finish(); when it reaches 0 or below, exitRequested is set.
     */
    int finishTime;
    /**
     * Everything is drawn here first and paint only blits it, so the screen never shows a
     * half-drawn frame.
     */
    private Image screen = Image.createImage(176, 208);
    private Graphics screenGraphics = screen.getGraphics();

    public AppData(GhostRider m) {
        midlet = m;
        sound.setSoundData(new MusicTracks());
        // The language table must exist before resetProgress, because refresh reads text(87).
        loadLanguage("/language", null, 0);
        resetProgress(true);
        // MenuScreen gets a reference to this object and reads its fields.
        menu = new MenuScreen(this);
        setFullScreenMode(true);
        Display.getDisplay(m).setCurrent(this);
        // The thread starts last, so the loop's first pass already finds menu set.
        new Thread(this).start();
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (!exitRequested) {
            long now = System.currentTimeMillis();
            frameStep = (int) (now - last);
            last = now;
            if (waitTicks > 0) {
                waitTicks -= frameStep;
            }
            // Reads and clears keyEvents under the same lock keyPressed uses, so a press cannot be
            // lost between the read and the clear.
            synchronized (this) {
                keysPressed = keyEvents;
                keyEvents = 0;
                keysHeld = keysDown;
            }
            update();
            render(screenGraphics);
            repaint();
            serviceRepaints();
            // The sleep pads each pass to about 50 ms, with at least 5 ms. For example, 38 ms of
            // work sleeps 12 ms, and 60 ms of work still sleeps 5 ms.
            long spent = System.currentTimeMillis() - now;
            try {
                Thread.sleep(Math.max(5, 50 - spent));
            } catch (Exception e) {
            }
        }
        sound.stopMusic();
        midlet.notifyDestroyed();
    }

    void update() {
        // Exit countdown: 2500 ms at about 50 ms a frame is roughly 50 frames of the last picture
        // before exit.
        if (finishTime > 0) {
            finishTime -= frameStep;
            exitRequested = finishTime <= 0;
        } else if (ready) {
            ready = false;
            menu.release(false);
            race = null;
            raceTime = 0;
            loadStep = 1;
        } else if (loadStep > 0) {
            // The ready pass draws step 1 and the next pass draws step 2. The third pass builds
            // GameCore, so the bar is on screen before the slow construction.
            if (++loadStep == 3) {
                loadStep = 0;
                race = new GameCore(this, level, demo);
            }
        } else if (race == null) {
            menu.update(frameStep);
            // Any held or new key resets the idle time, and so does leaving state 1.
            idleTime = menu.state == 1 && (keysHeld | keysPressed) == 0 ? idleTime + frameStep : 0;
            if (idleTime > demoDelay) {
                idleTime = 0;
                menu.enterState(116);
            }
        } else if (paused) {
            // While paused, the pause menu reports a code: 111 resumes, 110 restarts the same
            // level through a new load, and 114 drops back to the menu.
            int code = menu.processTick();
            if (code == 111) {
                paused = false;
            } else if (code == 110) {
                paused = false;
                startGame(level, false);
            } else if (code == 114) {
                backToMenu();
            }
        } else if (demo && keysPressed != 0) {
            backToMenu();
        } else if ((keysPressed & 0x40000) != 0) {
            pause();
        } else {
            // raceTime grows only on frames where the race itself updates, so loading and pause
            // time are not counted.
            raceTime += frameStep;
            race.update();
        }
    }

    void render(Graphics g) {
        g.setClip(0, 0, 176, 208);
        // While loading, only the progress bar is drawn.
        if (loadStep > 0) {
            menu.drawProgress(g, loadStep, 3);
            return;
        }
        if (race == null) {
            menu.paint(g);
        } else if (paused) {
            menu.paintPauseMenu(g);
        } else {
            race.paint(g);
            // The race draws the whole frame itself, so the soft-key bar appears only over the
            // menu and the pause menu.
            return;
        }
        if (showBar) {
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            // The bar covers the bottom 8 pixel rows; a label code whose softLabels entry is 0
            // leaves its side empty.
            g.fillRect(0, 200, 176, 8);
            fonts[2].setPage(1);
            if (softLabels[leftSoftKey] > 0) {
                fonts[2].drawString(g, text(softLabels[leftSoftKey]), 2, 208, Graphics.LEFT | Graphics.BOTTOM);
            }
            if (softLabels[rightSoftKey] > 0) {
                fonts[2].drawString(g, text(softLabels[rightSoftKey]), 174, 208, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected synchronized void keyPressed(int code) {
        // The press goes into both sets; keyReleased clears only keysDown, so a press and release
        // between two frames still shows in keysPressed.
        keyEvents |= keyBit(code);
        keysDown |= keyBit(code);
    }

    protected synchronized void keyReleased(int code) {
        keysDown &= ~keyBit(code);
    }

    // One bit a key: 0-9 the digits, 10 *, 11 #, 12 fire, 13-16 up, right, down, left, 17/18 the soft keys, 19 clear.
    int keyBit(int code) {
        // The digit codes are consecutive, so digit n maps to bit n.
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            return 1 << (code - KEY_NUM0);
        }
        switch (code) {
            case KEY_STAR:
                return 1 << 10;
            case KEY_POUND:
                return 1 << 11;
            // Raw codes -6, -7 and -8 are checked before getGameAction, so these keys keep their
            // own bits.
            case -6:
                return 1 << 17;
            case -7:
                return 1 << 18;
            case -8:
                return 1 << 19;
        }
        // getGameAction throws IllegalArgumentException for a code that is not a valid key, which
        // is caught; an unmapped key returns 0 and sets no bit.
        try {
            switch (getGameAction(code)) {
                case FIRE:
                    return 1 << 12;
                case UP:
                    return 1 << 13;
                case RIGHT:
                    return 1 << 14;
                case DOWN:
                    return 1 << 15;
                case LEFT:
                    return 1 << 16;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    protected void showNotify() {
        // The constructor can be running when the canvas is first shown, so menu may still be null
        // here.
        if (menu != null) {
            menu.resumeMusic();
        }
    }

    protected void hideNotify() {
        // Losing the screen mid-race pauses it, except in the demo or when already paused.
        if (race != null && !paused && !demo) {
            pause();
        }
    }

    void pause() {
        paused = true;
        // Pause menu state 4 while the race is running (sceneState 0), and state 5 once GameCore
        // has ended it.
        menu.enterState(GameCore.sceneState == 0 ? 4 : 5);
    }

    void backToMenu() {
        menu.init(false);
        menu.setState(1);
        race = null;
        paused = false;
    }

    public String text(int id) {
        // Throws ArrayIndexOutOfBoundsException for an id of 100 or more, since each language
        // array is made with 100 entries.
        return GameData.texts[currentLanguage][id];
    }

    // Reads the language file: a line "<id> <text>" a text ("\n" a line break), a line "*" before each further language.
    public void loadLanguage(String path, InputStream in, int language) {
        Vector languages = new Vector();
        try {
            if (in == null) {
                in = getClass().getResourceAsStream(path);
            }
            // Characters build up in line until '\n' or end of stream; '\r' is dropped, so CRLF
            // files read the same.
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            String[] texts = new String[100];
            // The first language array is added before any line is read, so there is always at
            // least one language, even if reading fails.
            languages.addElement(texts);
            StringBuffer line = new StringBuffer();
            for (int c = reader.read(); ; c = reader.read()) {
                if (c >= 0 && c != '\n') {
                    if (c != '\r') {
                        line.append((char) c);
                    }
                    continue;
                }
                String text = line.toString();
                // Only lines with a non-empty id before the first space are kept; "*" starts the
                // next language's array.
                int space = text.indexOf(' ');
                if (text.equals("*")) {
                    texts = new String[100];
                    languages.addElement(texts);
                } else if (space > 0) {
                    StringBuffer t = new StringBuffer(text.substring(space + 1));
                    for (int at = 0; at < t.length() - 1; at++) {
                        // Turns the two characters backslash and n into one newline: the backslash
                        // is deleted, then the 'n' now at the same index is replaced. For example,
                        // "Go\nNow" written with a backslash becomes two lines.
                        if (t.charAt(at) == '\\' && t.charAt(at + 1) == 'n') {
                            t.deleteCharAt(at);
                            t.setCharAt(at, '\n');
                        }
                    }
                    // A non-numeric id or one of 100 or more throws. The outer catch then stops
                    // reading, but the languages gathered so far are still installed below.
                    texts[Integer.parseInt(text.substring(0, space))] = t.toString();
                }
                line.setLength(0);
                if (c < 0) {
                    break;
                }
            }
            reader.close();
        } catch (Exception e) {
        }
        GameData.texts = new String[languages.size()][];
        languageAvailable = new boolean[languages.size()];
        for (int i = 0; i < languageAvailable.length; i++) {
            String[] texts = (String[]) languages.elementAt(i);
            for (int id = 0; id < texts.length; id++) {
                // Ids a language leaves out become "", so text returns "" rather than null for
                // them.
                if (texts[id] == null) {
                    texts[id] = "";
                }
            }
            GameData.texts[i] = texts;
            languageAvailable[i] = true;
        }
        // A requested language outside the loaded range falls back to language 0.
        currentLanguage = (byte) (language >= 0 && language < languageAvailable.length ? language : 0);
    }

    public void selectLanguage(int language, int sfx) {
        currentLanguage = (byte) language;
        sound.playSfx(sfx);
    }

    // The language saved in the record, -1 when there is none.
    public int savedLanguage() {
        try {
            // The store is created if absent; a new store has no record 1, so getRecord throws and
            // the result is -1.
            RecordStore store = RecordStore.openRecordStore("jarbasename-0", true);
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // The record must start with the marker int 191006; only then is the next int
                // taken as the language.
                if (dis.readInt() == 191006) {
                    return dis.readInt();
                }
            } finally {
                // The store is closed on every path, including the early return.
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return -1;
    }

    // Word-wraps text to the width in fonts[font] into entries; "\n" starts a new line.
    public void wrapText(String text, int font, int width) {
        String line = "";
        // The loop runs to i == length so that the text after the last separator is still handled.
        // A trailing "\n" therefore adds one empty line, and empty text adds a single empty entry.
        for (int i = 0; i <= text.length(); ) {
            int end = i;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            String word = text.substring(i, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            // A word is carried to a new line only when the line already has a word, so a word
            // wider than width still gets a line of its own. For example, if "ab cd" fits and "ab
            // cd ef" does not, "ab cd ef" gives the entries "ab cd" and "ef".
            if (line.length() > 0 && fonts[font].getStringWidth(joined) > width) {
                // Lines are appended to entries; clearEntries must be called to start over.
                entries.addElement(line);
                joined = word;
            }
            line = joined;
            if (end == text.length() || text.charAt(end) == '\n') {
                entries.addElement(line);
                line = "";
            }
            i = end + 1;
        }
    }

    public void clearEntries() {
        entries.removeAllElements();
    }

    public void setSoftKeys(int left, int right) {
        leftSoftKey = left;
        rightSoftKey = right;
        // The bar is shown when either side has a label; this relies on softLabels entries not
        // being negative.
        showBar = softLabels[left] + softLabels[right] > 0;
    }

    // Eases from "from" to "to" over duration ms; the higher speed, the sooner it slows down.
    public int easeValue(int from, int to, int time, int duration, int speed) {
        if (time >= duration) {
            return to;
        }
        // rest is the remaining share of the duration in 1/256ths, and factor is rest raised to
        // the power speed. For example, from 0 to 100 with time 500 of 1000 and speed 2: rest =
        // 128, factor = 64, and the result is 100 - 25 = 75. With speed 0 the value stays at from
        // until time reaches duration.
        int rest = ((duration - time) << 8) / duration;
        int factor = 256;
        for (int i = 0; i < speed; i++) {
            factor = factor * rest >> 8;
        }
        return to + ((from - to) * factor >> 8);
    }

    // Starts the level after index (0 = the first level: a new game).
    public void startLevelAfter(int index) {
        if (index == 0) {
            // Only a new game clears the carried score; later levels keep the score finishRace
            // left.
            score = 0;
        }
        newGame = false;
        startGame(index + 1, false);
    }

    public void startGame(int lvl, boolean demoRace) {
        demo = demoRace;
        // A level of 0 or less picks a random level from 1 to 6, since random(6) gives 0 to 5.
        level = lvl > 0 ? lvl : 1 + GameCore.random(6);
        titleId = level == extraLevelNumber ? 87 : 63 + level - 1;
        // Only flags the start; the next update releases the menu and runs the loading steps.
        ready = true;
    }

    public void startExtraLevel() {
        startGame(extraLevelNumber, false);
    }

    // Called by GameCore when a race is over.
    void finishRace(boolean won, int raceScore) {
        // The demo records nothing and goes straight back to the menu.
        menu.init(false);
        if (demo) {
            backToMenu();
            return;
        }
        score = raceScore;
        int next = 1;
        if (won) {
            // A win marks the level's slot and clears index 12, which drops the checkpoint
            // GameCore resumes world 1 from.
            slots[level] = 1;
            slots[12] = 0;
            // Levels below 6 unlock the next one; winning level 6 sets newGame instead.
            if (level < 6) {
                continueLevel = Math.max(continueLevel, level);
                openLevels = Math.max(openLevels, level + 1);
            } else if (level == 6) {
                newGame = true;
            }
            int seconds = raceTime / 1000;
            if (bestSeconds == 0 || seconds < bestSeconds) {
                bestSeconds = seconds;
            }
            refresh();
        }
        // Only a lost race, or one of level 6 or more, enters the table, and only when it beats
        // last place. Entries are shifted down while the score beats the one above, so a tie goes
        // below. For example, 3700 against the default table ends at rank 1, under 4000.
        if ((!won || level >= 6) && score > scores[7]) {
            newScoreRank = 7;
            while (newScoreRank > 0 && score > scores[newScoreRank - 1]) {
                names[newScoreRank] = names[newScoreRank - 1];
                scores[newScoreRank] = scores[newScoreRank - 1];
                newScoreRank--;
            }
            names[newScoreRank] = "";
            scores[newScoreRank] = score;
            // A new table entry opens menu state 16 instead of state 1.
            next = 16;
        }
        // The score carries to the next race only after a won level below 6.
        if (!won || level >= 6) {
            score = 0;
        }
        menu.saveRecord();
        menu.setState(next);
        race = null;
    }

    public void refresh() {
        hasFinal = slots[6] != 0;
        // Both flags follow slot 6, the slot a win of level 6 sets.
        hasExtra = hasFinal;
        extraLevel = text(87);
        // For example, 125 seconds gives text(93) followed by " 2:05"; with no best time the
        // string is empty.
        bestTime = bestSeconds == 0 ? "" : text(93) + " " + bestSeconds / 60 + (bestSeconds % 60 < 10 ? ":0" : ":") + bestSeconds % 60;
    }

    // With reset, progress and high scores go back to their defaults.
    public void resetProgress(boolean reset) {
        if (reset) {
            continueLevel = 0;
            openLevels = 0;
            score = 0;
            bestSeconds = 0;
            newGame = false;
            // Clears slots 0 to 15, including the level marks and the checkpoint at index 12. The
            // table is refilled with scores from 4000 down to 500 in steps of 500.
            for (int i = 0; i < 16; i++) {
                slots[i] = 0;
            }
            for (int i = 0; i < 8; i++) {
                names[i] = "RIDER";
                scores[i] = (8 - i) * 500;
            }
            refresh();
        }
    }

    public void vibrate() {
        Display.getDisplay(midlet).vibrate(200);
    }

    // Shows the title picture (MenuScreen's mode 7) for a moment, then ends the game.
    public void finish() {
        setSoftKeys(0, 0);
        // About 2.5 s of the current picture, counted down in update, before exitRequested is set.
        finishTime = 2500;
    }
}

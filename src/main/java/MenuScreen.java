/*
 * Drives the game's front end: a loading script, a language picker, a menu state machine, the
 * painting of each screen, the saved-settings record and high-score name entry. Each frame,
 * update() dispatches on state. Menu states are built by setState() through showText/reset, then
 * addEntry calls, then refreshItems and layoutItems. moveSelection() turns key bits into index
 * changes and an action through computeAction(), which flushPending() applies one call later and
 * only once no slide is running. paint() dispatches on mode, which the loading script sets. Most
 * methods first compare a static guard value with an entry of SplashScreen.keyTable and do
 * nothing, or return 0 or false, when they differ.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class MenuScreen implements GameResources
{
  /**
   * Shared application object; static, so every instance reads and writes the same game state
   * through it.
   */
  public static AppData game;
  /**
   * Current menu state id; values up to 13 also index lastSelection.
   */
  public int state = 0;
  /**
   * Action chosen on the previous flushPending call, applied on the next call once no slide is
   * running; 0 means none.
   */
  private int pendingState;
  /**
   * Paint mode set by the loading script or by state 91: 1 and 7 paint the title image, 2 the
   * plain image, 6 the full menu.
   */
  public int mode;
  /**
   * Chosen language index; -1 until loaded or picked, and written to the record by saveRecord.
   */
  public int language = -1;
  int hintTimer;
  int hintDuration;
  public static int guardKey14 = 9953;
  public static int guardKey15 = 64985;
  public static int guardKey16 = 49713;
  public static int guardKey17 = 53574;
  /**
   * Remembers whether startMusic was called after the last stopMusic, so resumeMusic can restart
   * it.
   */
  boolean musicStarted = false;

  public MenuScreen(AppData appData)
  {
    game = appData;
    mode = 0;
    // Passing true skips reloading images and music, because the loading script entered through
    // state 130 loads them.
    init(true);
    setState(130);
    initText();
  }
  
  public void init(boolean first) {
    if (guardKey17 != SplashScreen.keyTable[17])
      return;
        slideTime = 0;
        // On a re-entry, reloads the images that release() dropped, except image 2; painting the
        // menu needs images 3, 4, 8 and 9.
        if (!first)
        {
          startMusic();
          loadImage(4);
          loadImage(3);
          loadImage(9);
          loadImage(8);
        }
  }

  public void release(boolean last)
  {

    if (guardKey14 != SplashScreen.keyTable[14])
      return;
    stopMusic();
    // Drops menu images so they can be collected; init(false) reloads them.
    images[9] = null;
    images[4] = null;
    images[3] = null;
    images[2] = null;
    images[8] = null;
    System.gc();
  }

  public void update(int dt)
  {

    if (guardKey14 != SplashScreen.keyTable[14])
      return;
    // Slide animation and scrollPhase advance every frame, before input is handled.
    updateSlide();
    switch (state) {
    // Language picker: a confirm key stores the highlighted language and saves it; other keys move
    // the highlight and preview the new language at once.
    case 120:
      int oldIndex = 0;
      
      if ((game.keysPressed & 0x21020) != 0) {
        language = itemParams[index];
        saveRecord();
        setState(99);
      } else if ((game.keysPressed & 0x40000) != 0) {
        // Back only does something when the screen was given a nonzero backAction; it restores the
        // language under the current value.
        if (backAction != 0) {
          game.selectLanguage(language, 3);
          setState(backAction);
        }
      } else {
        oldIndex = index;
        moveSelection();
        if (oldIndex != index) {
          // Passes 3 to selectLanguage when a back action exists, otherwise 0.
          int sfx = backAction != 0 ? 3 : 0;
          game.selectLanguage(itemParams[index], sfx);
        }
      }
      break;
    case 16:
      updateTextInput(dt);
      break;
    // Loading: each update runs one script step; when the script is done, fonts are measured
    // before any menu is laid out, because layoutItems divides by those heights.
    case 130:
      if (runScript())
      {
        measureFonts();
        language = game.savedLanguage();
        // A saved language outside 0..32767 sends the player to the picker; a valid one goes
        // straight to state 99.
        if ((language < 0) || (language >= 32768))
          setState(120);
        else
          setState(99);
      }
      break;
    default:
      // Every other state goes through flushPending, so input waits while a slide runs.
      flushPending();
    }
  }


  /**
   * Wraps to the previous item; with count 5, prevIndex(0) gives 4.
   */
  int prevIndex(int idx)
  {


    if (guardKey15 != SplashScreen.keyTable[15])
      return 0;
    if (idx > 0)
      return idx - 1;
    return count - 1;
  }

  /**
   * Wraps to the next item; with count 5, nextIndex(4) gives 0.
   */
  int nextIndex(int idx)
  {


    if (guardKey15 != SplashScreen.keyTable[15])
      return 0;
    if (idx < count - 1)
      return idx + 1;
    return 0;
  }

  public void setState(int stateId)
  {


    int i;
    if (guardKey17 != SplashScreen.keyTable[17])
      return;
    int prevState = state;
    // Remembers the highlighted action of the menu being left, so refreshItems can highlight it
    // again on return.
    if (prevState <= 13) {
      lastSelection[prevState] = currentAction();
    }
    state = stateId;
    switch (stateId) {
    // First entry after a language is known: loads its text, clamps level to at least 0, starts
    // music, then falls into the main menu as state 1.
    case 99:
      game.loadLanguage("/language", null, language);
      if (game.level < 0) {
        game.level = 0;
      }
      startMusic();
      game.refresh();
      state = 1;
      // falls through into the main menu
    case 1:
      // Main menu, shown as a horizontal carousel (inSlide). Continue appears only when a continue
      // level exists, and a new game clears it. At most 9 entries are added, within the 10 slots.
      showMenuMessage(0, 1, 2, 0, 90);
      inSlide = true;
      lastState = 1;
      if (game.newGame)
        game.continueLevel = 0;
      if (game.continueLevel > 0)
        addOption(27, 101);
      addOption(26, 96);
      if (game.openLevels > 0)
        addOption(36, 12);
      addOption(38, 15);
      addOption(28, 2);
      addOption(29, 3);
      addOption(30, 24);
      if (game.hasExtra) {
        addItemText(game.extraLevel, 51);
      }
      addOption(33, 90);
      refreshItems();
      break;
    // Settings. The music row and the reset-progress option are only offered when opened from the
    // main menu (lastState 1). Both toggle rows use action 30, told apart by their param 0 or 1.
    // Text id 52 + flag picks the value shown.
    case 2:
      showMenuMessage(28, 1, 3, 0, 92);
      if (lastState == 1) {
        addOptionAt(49, 30, 0);
        setLastValue(52 + game.musicOn);
      }
      addOptionAt(50, 30, 1);
      setLastValue(52 + game.sfxOn);
      if (lastState == 1) {
        addOption(54, 93);
      }

      refreshItems();
      break;
    case 3:
      showMenuMessage(29, 1, 3, 0, 92);
      addOption(45, 20);
      addOption(46, 21);
      addOption(47, 22);
      addOption(48, 23);
      refreshItems();
      break;
    // In-game menus 4 and 5 also set lastState, so back from settings and help (state 92) returns
    // to them.
    case 4:
      showMenuMessage(39, 1, 9, 0, 0);
      showCursor = true;
      lastState = 4;
      addOption(58, 111);
      addOption(59, 110);
      addOption(34, 2);
      addOption(35, 3);
      addOption(62, 45);
      refreshItems();
      break;
    case 5:
      showMenuMessage(39, 1, 9, 0, 0);
      showCursor = true;
      lastState = 5;
      addOption(34, 2);
      addOption(35, 3);
      addOption(62, 45);
      refreshItems();
      break;
    case 12:
      // Level select: with openLevels 3, rows use text ids 63, 64 and 65, with params 1, 2 and 3
      // passed on to startGame.
      showMenuMessage(36, 1, 3, 0, 1);
      for (i = 1; i <= game.openLevels; i++) {
        addOptionAt(63 + i - 1, 115, i);
      }
      refreshItems();
      break;
    case 15:
      // High-score table: 8 rows, each with a name as label and its score as the right-hand value.
      showMenuMessage(38, 0, 3, 0, 1);
      for (int rank = 0; rank < 8; rank++) {
        addItemText(game.names[rank], 0);
        values[rank] = "" + game.scores[rank];
      }
      refreshItems();
      break;
    case 16:
      // Name entry for the new high score; the slot is the rank reached.
      showMenuMessage(37, 13, 0, 15, 0);
      textSlot = game.newScoreRank;
      startTextInput(game.newScoreRank);
      showHint(75);
      break;
    case 20:
      // Help pages 20 to 23 have no list items, so showHint wraps their text instead.
      showMenuMessage(40, 0, 3, 0, 3);
      showHint(69);
      refreshItems();
      break;
    case 21:
      showMenuMessage(41, 0, 3, 0, 3);
      showHint(70);
      refreshItems();
      break;
    case 22:
      showMenuMessage(42, 0, 3, 0, 3);
      showHint(71);
      if ((game.hasFinal) || (game.hasExtra)) {
        showHintText("\n\n" + game.extraLevel);
        showHint(72);
      }
      refreshItems();
      break;
    case 23:
      showMenuMessage(43, 0, 3, 0, 3);
      showHint(73);

      refreshItems();
      break;
    case 24:
      showMenuMessage(30, 0, 3, 0, 1);
      showHintText("Ghost Rider\n");
      showHintText(game.bestTime + "\n\n");
      showHint(4);
      refreshItems();
      break;
    // Toggle handler: flips the flag chosen by the row's param, tells the sound object, saves, and
    // rebuilds the settings screen.
    case 30:
      int value = currentValue();
      switch (value) {
      case 0:
        game.musicOn ^= 1;
        game.sound.setMusicEnabled(game.musicOn != 0);
        if (game.musicOn != 0) {
          startMusic();
        }
        break;
      case 1:
        game.sfxOn ^= 1;
        game.sound.setSfxEnabled(game.sfxOn != 0);
        break;
      default:
        break;
      }
      saveRecord();
      setState(2);
      break;
    case 45:
      showMenuMessage(33, 4, 5, 114, 92);
      showHint(76);
      refreshItems();
      break;
    case 51:
      showText(game.extraLevel, 4, 5, 52, 1);
      showHint(81);
      refreshItems();
      break;
    case 52:
      game.startExtraLevel();
      game.ready = true;
      break;
    case 60:
      if (game.hasExtra)
        showText(game.extraLevel, 4, 5, 52, 91);
      else {
        showText(game.extraLevel, 0, 2, 0, 91);
      }
      showHint(81);
      refreshItems();
      break;
    case 90:
      // Exit confirmation: OK goes to state 60 after a new game, otherwise straight to 91.
      showMenuMessage(33, 4, 5, game.newGame ? 60 : 91, 1);
      showHint(76);
      refreshItems();
      break;
    // Quit: saves, reloads the title image and switches to mode 7, which paints it with text,
    // before game.finish().
    case 91:
      saveRecord();
      loadImage(0);
      mode = 7;
      game.finish();
      break;
    case 92:
      // Back to whichever menu set lastState last (1, 4 or 5).
      setState(lastState);
      break;
    case 93:
      showMenuMessage(44, 4, 5, 94, 2);
      showHint(55);
      refreshItems();
      break;
    case 94:
      game.resetProgress(true);
      saveRecord();
      setState(2);
      break;
    case 96:
      // New game: asks for confirmation only when a continue level would be lost.
      if (game.continueLevel == 0)
        setState(100);
      else {
        showMenuMessage(26, 4, 5, 100, 1);
        showHint(79);
        showHint(77);
        refreshItems();
      }
      break;
    case 100:
      game.slots[12] = 0;
      game.raceTime = 0;
      game.startLevelAfter(0);
      break;
    case 101:
      game.raceTime = 0;
      game.startLevelAfter(game.continueLevel);
      break;
    case 115:
      game.startGame(currentValue(), false);
      break;
    case 116:
      game.startGame(currentValue(), true);
      break;
    case 120:
      // Lists only available languages. currentLanguage is switched to each one before text 6 is
      // fetched, so each label is read under its own language. The first entry is selected and
      // previewed.
      showText(null, 1, 0, 0, 0);
      for (i = 0; i < game.languageAvailable.length; i++) {
        if (game.languageAvailable[i]) {
          game.currentLanguage = (byte)i;
          addOptionAt(6, 120, i);
        }
      }
      index = 0;
      language = itemParams[0];
      game.currentLanguage = (byte)language;
      refreshItems();
      break;
    case 130:
      // Rewinds the loading script so update() runs it from the start.
      scriptPos = 0;
    }
  }

  void enterState(int stateId)
  {


    if (guardKey14 != SplashScreen.keyTable[14])
      return;
    setState(stateId);
  }

  /**
   * Applies actions 1 to 99 as menu states here and returns actions of 100 and above to the
   * caller.
   */
  int processTick()
  {


    if (guardKey14 != SplashScreen.keyTable[14])
    {
      return 0;
    }

    int highlight = moveSelection();
    if (highlight >= 100)
      return highlight;
    if (highlight > 0)
      setState(highlight);
    return 0;
  }

  public void paint(Graphics g)
  {


    if (guardKey17 != SplashScreen.keyTable[17])
      return;
    switch (mode) {
    case 1:
      paintTitle(g, false);
      break;
    case 7:
      paintTitle(g, true);
      break;
    case 2:
      paintPlain(g);
      break;
    case 6:
      paintScreen(g);
    }
  }

  void paintTitle(Graphics g, boolean showText)
  {

    if (guardKey14 != SplashScreen.keyTable[14])
      return;
    g.setColor(0, 0, 0);
    clearBackground(g);
    // The image is raised by 4 pixels (8 halved) when the text and the bar are both shown.
    drawImageCentered(g, 0, showText ? game.showBar ? 8 : 0 : 0);
    if (showText)
    {
      g.setClip(0, 0, 176, 208);
      game.fonts[0].setPage(0);
      int lineSpacing = game.fonts[0].getLineHeight();

      game.fonts[0].drawString(g, game.text(0) + " " + game.text(1), centerX, 0, Graphics.TOP | Graphics.HCENTER);
      // Footer lines sit at the screen bottom, or 8 pixels higher when the bar is shown.
      int yBase = 208;
      if (game.showBar)
        yBase -= 8;
      game.fonts[0].drawString(g, game.text(2), centerX, yBase - lineSpacing, Graphics.BOTTOM | Graphics.HCENTER);
      game.fonts[0].drawString(g, game.text(3), centerX, yBase, Graphics.BOTTOM | Graphics.HCENTER);
    }
  }

  void paintPlain(Graphics g)
  {

    if (guardKey14 != SplashScreen.keyTable[14])
      return;
    g.setColor(0, 0, 0);
    clearBackground(g);
    drawImageCentered(g, 1, 0);
  }

  void clearBackground(Graphics g)
  {


    if (guardKey15 != SplashScreen.keyTable[15])
      return;
    int displayH = game.getHeight();
    int displayW = game.getWidth();
    // Fills the 176x208 design area, unless the display is larger in either dimension; a 240x320
    // display gets all 240x320 cleared.
    if ((displayH <= 208) && (displayW <= 176))
    {
      g.setClip(0, 0, 176, 208);
      g.fillRect(0, 0, 176, 208);
    } else {
      g.setClip(0, 0, displayW, displayH);
      g.fillRect(0, 0, displayW, displayH);
    }
  }

  void drawImageCentered(Graphics g, int idx, int yOff)
  {

    if (guardKey14 != SplashScreen.keyTable[14])
      return;
    if (images[idx] != null)
      g.drawImage(images[idx], 176 - images[idx].getWidth() >> 1, 208 - yOff - images[idx].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Fixes panel and list geometry for the 176x208 layout. It needs images 4 and 9, which the
   * script loads before the step that calls it. Worked values: panelX 36, panelWidth 104, textY
   * 40, bottomY 55, bottomHeight 138, listBottom 193, itemsY 61, itemsHeight 126, textWidth 92.
   */
  void layout()
  {


    if (guardKey17 != SplashScreen.keyTable[17])
    {
      return;
    }

    scrollPhase = -86;
    shadowOffset = -55;
    slideDistance = 132;
    panelMargin = 8;
    panelWidth = Math.min(104, 176 - (panelMargin << 1));
    rowHeight = 26;
    panelX = 176 - panelWidth >> 1;
    panelY = 7;
    textY = panelY + rowHeight + panelY;
    bottomY = textY + 8 + panelY;
    bottomHeight = 208 - bottomY - 8 - panelY;
    // Rider image bottom ends at y 200: 55 + 138 - 5 + 12 = 200.
    riderY = bottomY + bottomHeight - 5 - images[9].getHeight() + 12;
    logoX = panelX + (panelWidth - images[4].getWidth() >> 1);
    logoY = panelY + (rowHeight - images[4].getHeight() >> 1);
    listTop = bottomY;
    listBottom = bottomY + bottomHeight;
    listHeight = listBottom - listTop;
    listWidth = panelWidth;
    if (listWidth < 104) {
      listWidth = Math.min(104, 174);
    }
    listX = 176 - listWidth >> 1;
    itemsTop = listTop;
    int inset = 6;
    itemsY = itemsTop + inset;
    itemsHeight = listBottom - itemsY - inset;
    textWidth = listWidth - (2 * inset);
  }

  void fillBackground(Graphics g)
  {

    if (guardKey14 != SplashScreen.keyTable[14])
      return;
    g.setClip(0, 0, 176, 208);
    g.setColor(64, 0, 0);
    g.fillRect(0, 0, 176, 208);
  }

  /**
   * Draws a tiled frame from 13x13 tiles of image 3: tiles 0, 2, 3 and 5 are corners, 1 is the
   * horizontal edges and 4 the vertical edges. Edge tiles are spread evenly in 8.8 fixed point.
   */
  void drawFrame(Graphics g, int x, int y, int w, int h)
  {


    if (guardKey17 != SplashScreen.keyTable[17])
      return;
    drawFrameTile(g, 0, x - panelMargin, y - panelMargin);

    int barLen = w - 10;
    // Ceiling of barLen / 13; for w 104, barLen 94 gives 8 tiles and stepFP 107*256/9 = 3043, so
    // with x 36 the first tile lands at x 40.
    int ticks = (barLen + 13 - 1) / 13;
    int stepFP = (barLen + 13) * 256 / (ticks + 1);

    // Adding 127 rounds each shifted position to the nearest pixel.
    int posFP = (x - panelMargin << 8) + 127;

    for (int t = 0; t < ticks; t++) {
      posFP += stepFP;
      drawFrameTile(g, 1, posFP >> 8, y - panelMargin);
      drawFrameTile(g, 1, posFP >> 8, y + h - 5);
    }

    drawFrameTile(g, 2, x + w - 5, y - panelMargin);

    barLen = h - 10;
    ticks = (barLen + 13 - 1) / 13;
    stepFP = (barLen + 13) * 256 / (ticks + 1);

    posFP = (y - panelMargin << 8) + 127;

    for (int t = 0; t < ticks; t++) {
      posFP += stepFP;
      drawFrameTile(g, 4, x - panelMargin, posFP >> 8);
      drawFrameTile(g, 4, x + w - 5, posFP >> 8);
    }

    drawFrameTile(g, 3, x - panelMargin, y + h - 5);
    drawFrameTile(g, 5, x + w - 5, y + h - 5);

    g.setClip(0, 0, 176, 208);
  }

  /**
   * Redraws only the left vertical edge, so it paints over the rider image that drawPanels draws
   * across the frame.
   */
  void drawLeftEdge(Graphics g, int x, int y, int w, int h)
  {


    if (guardKey16 != SplashScreen.keyTable[16])
      return;
    int barLen = h - 10;
    int ticks = (barLen + 13 - 1) / 13;
    int stepFP = (barLen + 13) * 256 / (ticks + 1);

    int posFP = (y - panelMargin << 8) + 127;

    for (int t = 0; t < ticks; t++) {
      posFP += stepFP;
      drawFrameTile(g, 4, x - panelMargin, posFP >> 8);
    }
    g.setClip(0, 0, 176, 208);
  }

  void drawFrameTile(Graphics g, int tile, int x, int y)
  {


    if (guardKey15 != SplashScreen.keyTable[15])
      return;
    // Selects a tile by clipping a 13x13 window and shifting the strip left by tile*13 pixels.
    int off = tile * 13;
    g.setClip(x, y, 13, 13);
    g.drawImage(images[3], x - off, y, Graphics.TOP | Graphics.LEFT);
  }

  void drawRegion(Graphics g, int idx, int sx, int sy, int sw, int sh, int dx, int dy)
  {

    if (guardKey14 != SplashScreen.keyTable[14])
      return;
    g.drawRegion(images[idx], sx, sy, sw, sh, Sprite.TRANS_NONE, dx, dy, Graphics.TOP | Graphics.LEFT);
  }

  void drawPanels(Graphics g)
  {


    if (guardKey15 != SplashScreen.keyTable[15])
      return;
    // Top panel fades red from 0 to 100 behind the logo; the bottom panel fades back from 100 to
    // 0.
    drawGradient(g, panelX, panelY, panelWidth, rowHeight, 0, 100);
    g.drawImage(images[4], logoX, logoY, Graphics.TOP | Graphics.LEFT);

    drawFrame(g, panelX, panelY, panelWidth, rowHeight);

    drawGradient(g, panelX, bottomY, panelWidth, bottomHeight, 100, 0);

    drawFrame(g, panelX, bottomY, panelWidth, bottomHeight);
    if (inSlide)
    {
      g.drawImage(images[9], panelX - 8, riderY, Graphics.TOP | Graphics.LEFT);
      drawLeftEdge(g, panelX, bottomY, panelWidth, bottomHeight);
    }
  }

  /**
   * Fills one row at a time, stepping the red channel in 8.8 fixed point; h must be nonzero
   * because it divides. For h 26, 0 to 100 steps by 984, so the last row gets red 96.
   */
  void drawGradient(Graphics g, int x, int y, int w, int h, int r0, int r1)
  {


    if (guardKey17 != SplashScreen.keyTable[17])
      return;
    int stepFP = (r1 - r0) * 256 / h;
    int posFP = r0 << 8;
    for (int row = y; row < y + h; row++) {
      g.setColor(posFP >> 8, 0, 0);
      g.fillRect(x, row, w, 1);
      posFP += stepFP;
    }
  }

  public void drawProgress(Graphics g, int done, int total)
  {


    if (guardKey17 != SplashScreen.keyTable[17])
    {
      return;
    }

    g.setClip(0, 0, 176, 208);
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    int barW = 88;
    int barH = 7;
    int fillW = 0;
    // Negative progress counts as none; done 3 of total 8 fills 88*3/8 = 33 pixels.
    if (done < 0) done = 0;
    if (done > 0) {
      fillW = barW * done / total;
    }

    int barX = centerX - (barW / 2);
    // Bar position uses listBottom, which layout() sets.
    int barY = listBottom - (barH * 2);

    if (game.titleId > 0) {
      game.fonts[1].setPage(0);
      game.fonts[1].drawString(g, game.text(game.titleId), centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
    }

    game.fonts[0].setPage(1);
    game.fonts[0].drawString(
      g,
      game.text(7),
      centerX, barY - barH, Graphics.BOTTOM | Graphics.HCENTER);

    g.setColor(8323072);
    g.fillRect(barX, barY, barW, barH);

    g.setColor(16764672);
    g.fillRect(barX, barY, fillW, barH);

    g.setColor(16777215);
    g.drawRect(barX, barY, barW, barH);
  }

  // Runs one (command, argument) pair of the loading script per call.
  public boolean runScript()
  {


    if (guardKey15 != SplashScreen.keyTable[15])
    {
      return false;
    }
    if (scriptPos >= script.length) {
      return true;
    }
    short cmd = script[(scriptPos++)];
    short arg = script[(scriptPos++)];
    switch (cmd)
    {
    case 1:
      // A mode change waits for game.waitTicks to run out by rewinding to the same pair, so each
      // screen stays up for its set time.
      if (game.waitTicks > 0) {
        scriptPos -= 2;
        return false;
      }
      mode = arg;
      switch (mode)
      {
      case 1:
        game.waitTicks = 4500;
        System.gc();
        return false;
      case 2:
        images[0] = null;
        game.waitTicks = 2500;
        System.gc();
        return false;
      case 6:
        // Mode 6 is the menu itself, so geometry is computed here and the plain image is no longer
        // needed.
        layout();

        images[1] = null;
        System.gc();
        return false;
      default:
        System.gc();
        return false;
      }
    case 2:
      loadImage(arg);
      break;
    case 3:
      game.fonts[arg] = new BitmapFont(GameResources.fontNames[arg], GameResources.colorSchemes[arg]);
      break;
    case 4:
      loadRecord();
      break;
    case 5:
      game.sound.loadSfx();
    }
    System.gc();
    return false;
  }

  void loadImage(int idx)
  {


    if (guardKey16 != SplashScreen.keyTable[16])
      return;
    String fileName = "/" + GameResources.imageNames[idx] + ".png";
    try {
      images[idx] = Image.createImage(fileName);
    } catch (Exception e) {
      // A failed load leaves the slot null; drawImageCentered skips null slots.
      images[idx] = null;
    }
  }

  public void showMenuMessage(int textId, int left, int right, int okAction, int backAction)
  {


    if (guardKey16 != SplashScreen.keyTable[16])
      return;
    // Text id 0 means no title.
    showText(textId > 0 ? game.text(textId) : null, left, right, okAction, backAction);
  }

  public void showText(String title, int left, int right, int okAction, int backAction)
  {


    if (guardKey16 != SplashScreen.keyTable[16])
    {
      return;
    }
    // Every screen starts from an empty list, so callers add items after this.
    reset();
    titleText = title;
    hasTitle = (title != null);
    this.okAction = okAction;
    this.backAction = backAction;
    scrollOffset = 0;
    hintTimer = 20;
    hintDuration = 65;
    game.setSoftKeys(left, right);
  }

  public void reset()
  {

    if (guardKey16 != SplashScreen.keyTable[16])
      return;
    count = 0;
    inSlide = false;
    canScrollDown = false;
    hasMoreLines = false;
    showCursor = false;
    firstVisible = 0;
    // -1 marks no highlight until refreshItems sets one.
    index = -1;
    backAction = 0;
    okAction = 0;
    for (int i = 0; i < 10; i++) {
      labels[i] = null;
      values[i] = null;
      itemActions[i] = 0;
    }
    // Also clears the wrapped text lines held by game.entries.
    game.clearEntries();
    System.gc();
  }

  public void addOption(int textId, int action)
  {
    if (guardKey16 != SplashScreen.keyTable[16])
      return;
    addEntry(game.text(textId), action, 0);
  }

  public void addOptionAt(int textId, int action, int param)
  {
    if (guardKey15 != SplashScreen.keyTable[15])
      return;
    addEntry(game.text(textId), action, param);
  }

  public void addItemText(String label, int action)
  {
    if (guardKey17 != SplashScreen.keyTable[17])
      return;
    addEntry(label, action, 0);
  }

  public void addEntry(String label, int action, int param)
  {
    if (guardKey17 != SplashScreen.keyTable[17])
      return;
    // Entries beyond 10 are dropped without notice.
    if (count < 10) {
      labels[count] = label;
      itemActions[count] = action;
      itemParams[count] = param;
      count += 1;
    }
  }

  public void setLastValue(int id)
  {
    if (guardKey14 != SplashScreen.keyTable[14])
      return;
    // Attaches a right-hand value to the most recently added item, so it needs count > 0.
    int last = count - 1;
    values[last] = game.text(id);
  }

  public void showHint(int id)
  {
    if (guardKey14 != SplashScreen.keyTable[14])
      return;
    // Wrapped text is only shown on screens without list items, so hints on list screens are
    // ignored.
    if (count > 0) {
      return;
    }
    game.wrapText(game.text(id), 2, textWidth - 3);
  }

  public void showHintText(String text)
  {
    if (guardKey14 != SplashScreen.keyTable[14])
      return;
    if (count > 0) {
      return;
    }
    game.wrapText(text, 2, textWidth - 3);
  }

  /**
   * Centres rows vertically in the list area, either item rows (font 0) or wrapped text lines
   * (font 2). Example: with itemHeight 12 and 8 items, 126 / 12 gives 10 visible, totalSpace 30,
   * gap min(30/9, 6) = 3, top (30 - 21)/2 = 4, so startY is 65.
   */
  public void layoutItems()
  {


    if (guardKey16 != SplashScreen.keyTable[16])
      return;
    startY = centerY;
    labelX = centerX;
    int visible;
    int rowSize;
    if (count > 0) {
      visibleCount = itemsHeight / itemHeight;
      visible = Math.min(count, visibleCount);
      rowSize = itemHeight;
      canScrollDown = count > visibleCount;
    } else {
      visibleLines = itemsHeight / lineHeight;
      visible = Math.min(game.entries.size(), visibleLines);
      rowSize = lineHeight;
      hasMoreLines = game.entries.size() > visibleLines;
    }

    int totalSpace = itemsHeight - visible * rowSize;
    itemGap = Math.min(totalSpace / (visible + 1), ((rowSize + 1) / 2));
    visibleTop = (totalSpace - itemGap * (visible - 1)) / 2;

    startY = itemsY + visibleTop;

    scrollFlags = 0;

    // Scrolls the window so that a restored highlight is visible.
    while (index > firstVisible + visibleCount - 1)
      firstVisible += 1;
  }

  /**
   * Maps this frame's key bits to an action. A left soft key of kind 1, 6, 7 or 11 accepts mask
   * 0x21020 and uses the highlighted item's action, falling back to okAction when it is 0 or less.
   * Right-key handling runs second, so back wins when both match.
   */
  public int computeAction()
  {


    if (guardKey15 != SplashScreen.keyTable[15])
    {
      return 0;
    }

    int result = 0;
    switch (game.leftSoftKey) {
    case 1:
    case 6:
    case 7:
    case 11:
      if ((game.keysPressed & 0x21020) != 0) {
        if (index >= 0)
          result = itemActions[index];
        if (result <= 0)
          result = okAction;
      }
      break;
    default:
      if ((game.keysPressed & 0x20000) != 0)
        result = okAction;
    }
    switch (game.rightSoftKey) {
    case 3:
    case 12:
      if ((game.keysPressed & 0xC0000) != 0)
        result = backAction;
      break;
    default:
      if ((game.keysPressed & 0x40000) != 0)
        result = backAction;
    }
    if (result != 0) {
      // Any accepted action plays sound effect 15.
      game.sound.playSfx(15);
    }
    return result;
  }

  public int currentAction()
  {

    if (guardKey14 != SplashScreen.keyTable[14])
      return 0;
    int value = itemActions[index];
    // Toggle rows share action 30, so their param identifies them when selection is saved and
    // restored.
    if (value == 30)
      value = itemParams[index];
    return value;
  }

  public int currentValue()
  {

    if (guardKey16 != SplashScreen.keyTable[16])
      return 0;
    return itemParams[index];
  }

  public void selectItem(int action)
  {

    if (guardKey14 != SplashScreen.keyTable[14])
      return;
    index = 0;
    // Falls back to the first item when the remembered action is not on this screen.
    for (int i = 0; i < count; i++) {
      if ((itemActions[i] == action) || (
        (itemActions[i] == 30) && (itemParams[i] == action))) {
        index = i;
        return;
      }
    }
  }

  public int moveSelection()
  {


    if (guardKey17 != SplashScreen.keyTable[17])
    {
      return 0;
    }

    scrollFlags = 0;
    // The carousel and the vertical list read different key masks for next and previous.
    int nextPressed = inSlide ? (game.keysPressed & 0x4040) != 0 ? 1 : 0 : (game.keysPressed & 0x8100) != 0 ? 1 : 0;
    int prevPressed = inSlide ? (game.keysPressed & 0x10010) != 0 ? 1 : 0 : (game.keysPressed & 0x2004) != 0 ? 1 : 0;

    if (count > 0) {
      if (index >= 0) {
        boolean moved = false;
        if (nextPressed != 0)
        {
          if (index < count - 1) {
            index += 1;
            while (index > firstVisible + visibleCount - 1)
              firstVisible += 1;
          }
          else {
            // Wraps to the top and resets the window.
            index = 0;
            firstVisible = 0;
          }
          moved = true;
          if (inSlide) startSlide(11);
        }
        if (prevPressed != 0)
        {
          if (index > 0) {
            index -= 1;
            while (index < firstVisible)
              firstVisible -= 1;
          }
          else {
            // Wrapping to the bottom shows the last page: with 7 items and 5 visible, firstVisible
            // becomes 2.
            index = (count - 1);
            firstVisible = (count - visibleCount);
            if (firstVisible < 0) firstVisible = 0;
          }
          moved = true;
          if (inSlide) startSlide(10);
        }
        if (moved) {
          game.sound.playSfx(16);
        }
        // Bit 1 means there is something above and bit 2 something below.
        if (index > 0) scrollFlags |= 1;
        if (index < count - 1)
          scrollFlags |= 2;
      }
      else {
        // Without a highlight, the keys only scroll the window.
        if (((game.keysPressed & 0x8100) != 0) && (firstVisible < count - visibleCount)) {
          firstVisible += 1;
        }
        if (((game.keysPressed & 0x2004) != 0) && (firstVisible > 0)) {
          firstVisible -= 1;
        }
        if (firstVisible > 0) scrollFlags |= 1;
      }

      if (firstVisible < count - visibleCount)
        scrollFlags |= 2;
    }
    else if (!game.entries.isEmpty()) {
      // Text scrolls on held keys, so it keeps moving one line per frame while a key is down.
      if (((game.keysHeld & 0x8100) != 0) && (firstVisible < game.entries.size() - visibleLines)) {
        firstVisible += 1;
      }
      if (((game.keysHeld & 0x2004) != 0) && (firstVisible > 0)) {
        firstVisible -= 1;
      }

      if (firstVisible > 0) scrollFlags |= 1;
      if (firstVisible < game.entries.size() - visibleLines)
        scrollFlags |= 2;
    }
    return computeAction();
  }

  void startSlide(int direction)
  {


    if (guardKey14 != SplashScreen.keyTable[14])
      return;
    slideDirection = direction;
    switch (slideDirection)
    {
    // Direction 10 brings the label in from the left and 11 from the right, each slideDistance
    // away; direction 1 ends the slide.
    case 10:
      slideFrom = centerX - slideDistance;
      slideTo = centerX;
      slideSpeed = 4;
      break;
    case 11:
      slideFrom = centerX + slideDistance;
      slideTo = centerX;
      slideSpeed = 4;
      break;
    case 1:
      slideTime = 0;
      return;
    }
    slideX = slideFrom;
    slideTime = 1;
  }

  void updateSlide() {
    if (guardKey17 != SplashScreen.keyTable[17])
      return;
    tick();
    if (slideTime > 0) {
      // Eases slideX over 200 time units using the frame step, then ends the slide.
      slideTime += game.frameStep;
      slideX = game.easeValue(slideFrom, slideTo, slideTime, 200, slideSpeed);
      if (slideTime > 200) {
        startSlide(1);
      }
    }
  }

  public void tick() {
    if (guardKey15 != SplashScreen.keyTable[15])
      return;
    // Keeps scrollPhase cycling within -94..0.
    if (++scrollPhase > 0)
      scrollPhase -= 95;
  }

  public void refreshItems() {
    if (guardKey15 != SplashScreen.keyTable[15])
      return;
    index = 0;
    // Only states 0 to 13 have a remembered selection.
    if (state <= 13)
      selectItem(lastSelection[state]);
    layoutItems();
  }

  public void flushPending() {
    if (guardKey15 != SplashScreen.keyTable[15])
      return;
    // A finished slide (direction 1) becomes idle here, so a new action is only taken after the
    // slide ends. Each choice is applied on the next call, which lets its transition play first.
    if (slideDirection == 1)
      slideDirection = 0;
    if (slideDirection == 0) {
      if (pendingState != 0) {
        setState(pendingState);
        pendingState = 0;
      } else {
        int action = moveSelection();
        if (action > 0) {
          pendingState = action;
        }
      }
    }
  }

  void loadRecord() {
    if (guardKey15 != SplashScreen.keyTable[15])
      return;
    try {
      // Record 1 holds: a check int, the language, music and sfx flags, best seconds, score,
      // continue level, open levels, 16 slot bytes, then 8 names as a length plus 6 chars followed
      // by a score.
      RecordStore store = RecordStore.openRecordStore("jarbasename-0", true);
      if (store.getNumRecords() == 0) {
        store.closeRecordStore();
        return;
      }
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      int magic = dis.readInt();
      // A record with a different check value is ignored and nothing is changed.
      if (magic != 191006) {
        return;
      }
      // Skips the stored language.
      dis.readInt();
      game.musicOn = dis.readInt();
      game.sfxOn = dis.readInt();
      game.bestSeconds = dis.readInt();
      game.score = dis.readInt();
      game.continueLevel = dis.readInt();
      game.openLevels = dis.readInt();

      dis.read(game.slots, 0, 16);

      // each name is stored as its length followed by six chars
      for (int i = 0; i < 8; i++) {
        int length = dis.readInt();
        char[] chars = new char[length];
        for (int j = 0; j < 6; j++) {
          char c = dis.readChar();
          // Only the first length chars are kept; padding chars are read and dropped.
          if (j < length) {
            chars[j] = c;
          }
        }
        game.names[i] = new String(chars);
        game.scores[i] = dis.readInt();
      }

      game.sound.setSfxEnabled(game.sfxOn != 0);
      game.sound.setMusicEnabled(game.musicOn != 0);
    } catch (Exception e) {
    }
  }

  void saveRecord() {
    if (guardKey15 != SplashScreen.keyTable[15])
      return;
    try {
      RecordStore store = RecordStore.openRecordStore("jarbasename-0", true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeInt(191006);
      dos.writeInt(language);
      dos.writeInt(game.musicOn);
      dos.writeInt(game.sfxOn);
      dos.writeInt(game.bestSeconds);
      dos.writeInt(game.score);
      dos.writeInt(game.continueLevel);
      dos.writeInt(game.openLevels);

      dos.write(game.slots, 0, 16);

      // temp is reused, so a short name's padding keeps the previous name's chars; loadRecord
      // drops them by length. A name of 7 or more characters is cut to 6.
      char[] temp = new char[6];
      for (int i = 0; i < 8; i++) {
        String name = game.names[i];
        int length = Math.min(name.length(), 6);
        name.getChars(0, length, temp, 0);
        dos.writeInt(length);
        for (int j = 0; j < 6; j++) {
          dos.writeChar(temp[j]);
        }
        dos.writeInt(game.scores[i]);
      }

      dos.close();
      byte[] data = baos.toByteArray();
      // Overwrites record 1 when present, otherwise creates it.
      if (store.getNumRecords() > 0)
        store.setRecord(1, data, 0, data.length);
      else {
        store.addRecord(data, 0, data.length);
      }
      store.closeRecordStore();
    }
    catch (Exception e) {
    }
  }

  public void measureFonts() {
    if (guardKey14 != SplashScreen.keyTable[14])
      return;
    startY = 0;
    labelX = centerX;
    // List rows use font 0 and wrapped text uses font 2; both heights divide in layoutItems.
    itemHeight = game.fonts[0].getLineHeight();
    lineHeight = game.fonts[2].getLineHeight();
  }

  void paintTitleLine(Graphics g)
  {

    if (guardKey16 != SplashScreen.keyTable[16])
      return;
    paintLabel(g, titleText, centerX, textY, 0);
  }

  void paintLabel(Graphics g, String s, int lx, int ly, int page)
  {

    if (guardKey14 != SplashScreen.keyTable[14])
      return;
    game.fonts[1].setPage(page);
    // Text is drawn on a baseline 7 pixels below ly; page selects the font variant.
    game.fonts[1].drawString(g, s, lx, ly + 7, Graphics.BASELINE | Graphics.HCENTER);
  }

  void paintSlide(Graphics g)
  {

    if (guardKey14 != SplashScreen.keyTable[14])
      return;
    int labelX = centerX;
    int prev = prevIndex(index);
    int next = nextIndex(index);

    // Clips to the panel so sliding labels disappear at its edges.
    g.setClip(panelX - 1, 0, panelWidth + 2, 208);
    if (slideTime > 0) {
      labelX = slideX;
      // After next, the previous label trails one slideDistance to the left; after previous, the
      // next one trails to the right.
      if (slideDirection == 11) {
        paintLabel(g, labels[prev], labelX - slideDistance, textY, 1);
      } else if (slideDirection == 10) {
        paintLabel(g, labels[next], labelX + slideDistance, textY, 1);
      }
    }
    paintLabel(g, labels[index], labelX, textY, 0);

    g.setClip(0, 0, 176, 208);

    int half = panelWidth / 2;

    // The left and right 7-pixel halves of image 8 are placed just outside the panel.
    drawRegion(g, 8, 0, 0, 7, 12, centerX - half - 7, textY - 2);
    drawRegion(g, 8, 7, 0, 7, 12, centerX + half, textY - 2);

    g.setClip(0, 0, 176, 208);
  }

  void paintList(Graphics g)
  {


    if (guardKey15 != SplashScreen.keyTable[15])
      return;
    if (count <= 0)
      return;
    int y = startY;
    paintListBackground(g, centerX, y);

    for (int i = firstVisible; (i < firstVisible + visibleCount) && (i < count); i++) {
      int left = (176 - listWidth >> 1) + 3;
      int right = (176 + listWidth >> 1) - 3;

      if (i == index) {
        g.setColor(10493984);
        g.fillRect(left, y, right - left, itemHeight);
        game.fonts[0].setPage(2);
      } else {
        game.fonts[0].setPage(1);
      }
      // Rows with a value show the label on the left and the value on the right; others are
      // centred.
      if (values[i] == null)
      {
        game.fonts[0].drawString(g, labels[i], centerX, y + 8, Graphics.BASELINE | Graphics.HCENTER);
      }
      else {
        game.fonts[0].drawString(g, labels[i], left + 3, y + 8, Graphics.BASELINE | Graphics.LEFT);
        game.fonts[0].drawString(g, values[i], right - 3 - 1, y + 8, Graphics.BASELINE | Graphics.RIGHT);
      }

      y += itemHeight + itemGap;
    }

    paintScrollbar(g, centerX, startY);
  }

  void paintListBackground(Graphics g, int centerXLocal, int startYLocal)
  {


    if (guardKey17 != SplashScreen.keyTable[17])
      return;
    // Only the horizontal offset of centerXLocal from centerX moves the box.
    int x = listX + (centerXLocal - centerX);
    int y = itemsTop;
    int h = listBottom - itemsTop;
    int w = listWidth;

    int ringCount = borderColors.length;

    drawGradient(g, x, y, w, h, 86, 32);

    // Three bevel rings: top and left edges use borderColors from outside in, right and bottom
    // from inside out, so the corners mirror each other.
    for (int i = 0; i < ringCount; i++) {
      g.setColor(borderColors[i]);
      g.fillRect(x + i, y + i, w - (i << 1) - 1, 1);
      g.fillRect(x + i, y + i, 1, h - (i << 1) - 1);
      g.fillRect(x + w - ringCount + i, y + ringCount - 1 - i, 1, h - (ringCount - 1 - i << 1));
      g.fillRect(x + ringCount - 1 - i, y + h - ringCount + i, w - (ringCount - 1 - i << 1), 1);
    }
  }

  void paintScrollbar(Graphics g, int centerXLocal, int startYLocal)
  {

    if (guardKey14 != SplashScreen.keyTable[14])
      return;
    int x = listX + (centerXLocal - centerX);


    if ((hasMoreLines) || (canScrollDown)) {
      g.drawImage(images[5], x + listWidth - 6, itemsTop - 1, Graphics.TOP | Graphics.LEFT);
      g.drawImage(images[6], x + listWidth - 6, listBottom - 3 - 1 - 1, Graphics.TOP | Graphics.LEFT);

      int total = hasMoreLines ? game.entries.size() - visibleLines : count - visibleCount;
      // Thumb offset is proportional: with itemsHeight 126, 4 hidden rows and firstVisible 2, the
      // thumb is 2*114/4 = 57 pixels down.
      int offset = firstVisible * (itemsHeight - 12) / total;

      g.drawImage(images[7], x + listWidth - 6, itemsY + offset, Graphics.TOP | Graphics.LEFT);
    }
  }

  public void paintScreen(Graphics g)
  {


    if (guardKey16 != SplashScreen.keyTable[16])
      return;
    fillBackground(g);
    drawPanels(g);

    // The carousel replaces the title and list; state 16 draws the name editor in place of the
    // list.
    if (inSlide) {
      paintSlide(g);
    } else {
      if (hasTitle) paintTitleLine(g);
      if (state == 16) {
        paintListBackground(g, centerX, startY);
        paintTextInput(g, false);
        paintScrollbar(g, centerX, startY);
      } else {
        paintList(g);
        paintInfo(g);
      }
    }
  }

  public void paintInfo(Graphics g)
  {

    if (guardKey14 != SplashScreen.keyTable[14])
      return;
    int y = startY;
    int infoX = centerX - 1;

    if (!game.entries.isEmpty())
    {
      paintListBackground(g, centerX, startY);
      game.fonts[2].setPage(1);
      for (int i = firstVisible; (i < firstVisible + visibleLines) && (i < game.entries.size()); i++) {
        game.fonts[2].drawString(g, (String)game.entries.elementAt(i), infoX, y + 9, Graphics.BASELINE | Graphics.HCENTER);
        y += lineHeight + itemGap;
      }

      paintScrollbar(g, centerX, startY);
    }
  }

  /**
   * Draws the menu on black without panels or carousel, using the same list and text painters.
   */
  public void paintPauseMenu(Graphics g)
  {

    if (guardKey17 != SplashScreen.keyTable[17])
      return;
    g.setClip(0, 0, 176, 208);
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);

    if (hasTitle) {
      paintTitleLine(g);
    }
    if (count <= 0) {
      paintInfo(g);
      return;
    }
    paintList(g);
  }

  void initText()
  {

    if (guardKey16 != SplashScreen.keyTable[16])
    {
      return;
    }

    textBuffer[0] = 'A';
    textLength = 1;

    // Starts with "A", so charIndex is 0.
    charIndex = charset.indexOf(textBuffer[(textLength - 1)]);
    if (charIndex < 0)
      charIndex = 0;
  }

  void startTextInput(int slot)
  {

    if (guardKey16 != SplashScreen.keyTable[16])
      return;
    textSlot = slot;
    cursorTick = 0;
    cursorOn = 1;
    // Timer equal to the delay makes the first held key act at once.
    repeatTimer = 200L;
    repeatDelay = 200;
  }

  int updateTextInput(int dt)
  {


    if (guardKey17 != SplashScreen.keyTable[17])
      return 0;
    repeatTimer += dt;
    cursorTick += dt;

    // The last character blinks, changing state every 150 time units.
    if (cursorTick >= 150) {
      cursorTick = 0;
      cursorOn ^= 1;
    }

    int i = textLength - 1;

    // held keys cycle the current character with accelerating repeat
    if (repeatTimer >= repeatDelay) {
      if ((game.keysHeld & 0x8100) != 0) {
        if (charIndex == 0)
          charIndex = (charset.length() - 1);
        else {
          charIndex -= 1;
        }
        textBuffer[i] = charset.charAt(charIndex);
        repeatTimer = 0L;
        // Each repeat shortens the delay by 10, from 200 down to a floor of 80.
        if (repeatDelay > 80)
          repeatDelay -= 10;
      }
      else if ((game.keysHeld & 0x2004) != 0) {
        if (charIndex == charset.length() - 1)
          charIndex = 0;
        else {
          charIndex += 1;
        }
        textBuffer[i] = charset.charAt(charIndex);
        repeatTimer = 0L;
        if (repeatDelay > 80)
          repeatDelay -= 10;
      }
      else
      {
        // Releasing the keys restores the initial repeat timing.
        repeatTimer = 200L;
        repeatDelay = 200;
      }
    }

    // Deletes the last character but never the first, so length stays at least 1.
    if (((game.keysPressed & 0x90010) != 0) && (i > 0)) {
      textBuffer[i] = 0;
      i--;
      textLength -= 1;
      charIndex = charset.indexOf(textBuffer[i]);
      if (charIndex < 0)
        charIndex = 0;
    }
    else if (((game.keysPressed & 0x4040) != 0) && (i < 5)) {
      i++;
      textLength += 1;
      if (textBuffer[i] == 0)
        textBuffer[i] = charset.charAt(charIndex);
      else
        charIndex = charset.indexOf(textBuffer[i]);
      if (charIndex < 0) {
        charIndex = 0;
      }
    }
    // Confirm stores the name in the reached slot, saves, and shows the score table.
    if ((game.keysPressed & 0x21020) != 0) {
      game.names[textSlot] = new String(textBuffer, 0, textLength);
      saveRecord();
      setState(15);
    }

    return computeAction();
  }

  void paintTextInput(Graphics g, boolean tableMode)
  {


    if (guardKey16 != SplashScreen.keyTable[16])
      return;
    g.setClip(0, 0, 176, 208);
    int y = itemsY;
    int bottom = y + itemsHeight;

    game.fonts[0].setPage(1);
    game.fonts[0].drawString(g, "" + game.scores[textSlot], centerX, y, Graphics.TOP | Graphics.HCENTER);

    y += itemHeight;

    game.fonts[2].setPage(1);

    for (int i = game.entries.size() - 1; i >= 0; i--) {
      game.fonts[2].drawString(g, (String)game.entries.elementAt(i), centerX, bottom, Graphics.BOTTOM | Graphics.HCENTER);
      bottom -= lineHeight;
    }

    // Six 12-pixel cells from x 58 to 118 centre on x 88; unused cells show an underscore.
    int x = 58;
    int yc = bottom + y >> 1;
    int hl = 0;

    for (int i = 0; i < 6; i++) {
      hl = 0;
      char c = '_';

      if (i < textLength) {
        c = textBuffer[i];
        if ((i == textLength - 1) && (cursorOn > 0)) hl = 1; else
          hl = 0;
      }
      game.fonts[1].setPage(hl);
      game.fonts[1].drawChar(g, c, x, yc, Graphics.HCENTER | Graphics.VCENTER);
      x += 12;
    }

    g.setClip(0, 0, 176, 208);
  }

  void startMusic() {
    if (guardKey15 != SplashScreen.keyTable[15])
      return;
    musicStarted = true;
    // Music track 0 with -1 as its second argument.
    game.sound.playMusic(0, -1);
  }

  void stopMusic() {
    if (guardKey14 != SplashScreen.keyTable[14])
      return;
    musicStarted = false;
    game.sound.stopMusic();
  }

  void resumeMusic() {
    if (guardKey15 != SplashScreen.keyTable[15])
      return;
    // Restarts music only if it was playing before it was stopped.
    if (musicStarted) startMusic();
  }

  /**
   * Last highlighted action per state 0..13.
   */
  private int[] lastSelection = new int[14];
  private static int scriptPos;
  /**
   * Menu that back (state 92) returns to.
   */
  static int lastState;
  static int centerX = 88;
  static int centerY = 104;
  public static Image[] images = new Image[10];
  public static Image backgroundImage = null;
  // pairs of (command, argument) executed by runScript
  static final short[] script = { 2, 0, 1, 1, 4, 4, 3, 0, 3, 1, 3, 2, 2, 1, 1, 2, 5, 0, 2, 3, 2, 4, 2, 5, 2, 6, 2, 7, 2, 9, 2, 8, 1, 6 };

  private static int shadowOffset;
  private static int scrollPhase;
  private static int panelY;
  private static int bottomY;
  private static int rowHeight;
  private static int bottomHeight;
  private static int panelX;
  private static int panelWidth;
  private static int panelMargin;
  private static int slideDistance;
  private static int textY;
  private static int logoX;
  private static int logoY;
  private static int riderY;
  private static int listWidth;
  private static int listHeight;
  private static int listX;
  private static int listTop;
  private static int listBottom;
  private static int itemsTop;
  private static int itemsY;
  private static int itemsHeight;
  private static int textWidth;

  String[] labels = new String[10];
  String[] values = new String[10];
  int[] itemActions = new int[10];
  int[] itemParams = new int[10];
  int count;
  int index;
  int itemHeight;
  int itemGap;
  int visibleTop;
  int startY;
  int labelX;
  int scrollOffset;
  int visibleCount;
  int lineHeight;
  int visibleLines;
  int firstVisible;
  int scrollFlags;
  boolean canScrollDown;
  boolean hasMoreLines;
  boolean hasTitle;
  boolean inSlide;
  boolean showCursor;

  String titleText;
  int okAction;
  int backAction;

  static int slideTime;
  static int slideDirection;
  static int slideFrom;
  static int slideTo;
  static int slideSpeed;
  static int slideX;

  /**
   * Bevel ring colours, outermost first.
   */
  static final int[] borderColors = { 11312814, 7757183, 2166312 };

  /**
   * 64 characters cycled during name entry.
   */
  private static String charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.-";

  /**
   * Name being edited; it persists across entries because it is static.
   */
  static char[] textBuffer = new char[6];

  static int textLength;

  static int textSlot;

  static int cursorTick = 0;

  static int cursorOn = 0;

  static int charIndex;

  private static long repeatTimer;

  private static int repeatDelay;
}

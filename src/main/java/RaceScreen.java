import javax.microedition.lcdui.Graphics;

public final class RaceScreen
  extends GameState
{
  private static int[] textIdsNormal = { 170, 195, 196, 197, 198, 199, 200, 171, 249, 172, 205, 201, 202, 203, 204, 16, 17, 173, 174, 175, 176, 177, 178, 179, 180, 181, 182, 183, 184, 185, 186, 84, 187, 188, 189, 190, 191, 192, 193, 194, 2, 266 };
  private static int[] textIdsAlt = { 170, 253, 254, 255, 256, 257, 258, 171, 249, 172, 263, 259, 260, 261, 262, 16, 17, 173, 174, 175, 176, 177, 178, 179, 180, 181, 182, 183, 184, 185, 186, 84, 187, 188, 189, 190, 191, 192, 193, 252, 2 };
  private static byte textBase;
  static byte textLength;
  static byte[] textData;
  private static int pageLimit;
  public static int score = 0;
  private static boolean fadeIn = false;
  private static int[] menuItemIds = { 7, 41, 17, 40, 8 };
  private static boolean[] menuItemToggles = { false, false, true, false, false };
  private static byte[] reelOffsets = { 0, -1, -2 };
  private static int spinCount;
  static boolean bonusActive = false;
  static int currentState2;
  private static int nextState;
  public static boolean flashScreen = false;
  private static int scrollStep = MathUtil.cameraStep;
  private static int[] reelIndexes = { 10, 11, 12, 13, 14 };
  private static int[] cursorPos = new int[2];
  private static int charPos;
  private static String messageText;
  private static int winTextId;
  private static boolean isRandomWin;
  private static byte textPhase;
  private static byte selectedReel;
  private static byte lastReel = -1;
  private static int reelWidth;
  private static int rowHeight;
  private static int reelStartX;
  private static int reelMinY;
  private static int reelMaxY;
  private static byte[] reelStops;
  private static byte stopCount;
  private static int stopTimer;
  private static int reelY;
  public static int holdTimer = 0;
  public static boolean holding = false;
  public static boolean holdTriggered = false;
  public static long holdStartTime;
  private static int bonusAward;
  private static int screenHeight;
  private static int maxScroll;
  private static int minScroll;
  private static int subState;
  private static int scrollPos;
  private static int[] rowOffsets = new int[11];
  private static int fadeAmount;
  private static int lastResult;
  private static boolean resultDone;
  private static String[] rowLabels = new String[11];
  private static int menuStartY;
  private static int menuMinY;
  private static int msgTargetX = 0;
  private static int msgScroll;
  private static int msgPhase = 0;
  private static int msgFrame;
  private static int centerY;
  private static int menuState = 0;
  private static int menuCursor = 0;
  private static boolean menuOpen = false;
  private static int pendingMenuAction = -1;
  private static int[] menuItems;
  private static boolean[] menuToggleable;
  private static int menuBaseY;
  private static int menuIconId;
  public static boolean[] toggleStates = new boolean[8];
  private static int menuHeight = 0;
  private static int menuSlide = 0;
  
  /**
   * Resets input, resources and race setup. A non-bonus entry reloads the table, and mode 0 starts
   * a bonus round with spinCount 0.
   */
  public final void update()
  {
    MenuScreen.releaseMenuImages();
    MenuScreen.raceStarted = false;
    fadeIn = false;
    // Drops keys pressed before entry so they do not act on the first frame.
    GameState.clearFlag(GameState.FLAG_ALL);
    GameState.setSpeed(4);
    ResourceReader.resetStack();
    GameState.requestReset();
    Engine.loadResourceIds(new short[] { 7, 11, 15, 55, 59, 76 });
    if (!bonusActive)
    {
      textData = MenuScreen.getCarData();
      // Reads textBase and textLength at fixed distances of 6 and 4 bytes from the end of the
      // loaded table, so the table must hold at least 6 bytes.
      textBase = textData[(textData.length - 6)];
      textLength = textData[(textData.length - 4)];
      pageLimit = MenuScreen.getTargetScore();
    }
    RaceTrack.setGameMode(textBase);
    if (!bonusActive)
    {
      if (RaceTrack.gameMode == 0)
      {
        spinCount = 0;
        bonusActive = true;
      }
      RaceTrack.clearTimers();
    }
    if (RaceTrack.gameMode == 1)
    {
      RaceTrack.startRace(textBase, textLength, textData, textData, 0);
      RaceTrack.initCheckpoints(4);
    }
    else if (RaceTrack.gameMode == 0)
    {
      // reelOffsets is indexed by spinCount, so spinCount must stay within 0..2 whenever gameMode
      // is 0. updateResults re-enters only while spinCount <= 2, which keeps this true.
      RaceTrack.startRace(textBase + reelOffsets[spinCount], textLength, textData, textData, 5);
      RaceTrack.initCheckpoints(0);
    }
    else
    {
      RaceTrack.startRace(textBase, textLength, textData, textData, 5);
      RaceTrack.initCheckpoints(0);
    }
    Engine.setLoading(true);
    Engine.flush();
    restartGame(0);
  }
  
  /**
   * Runs one frame. While the menu is open it handles only menu input. Otherwise it applies a
   * queued state and then updates the current one.
   */
  public final GameState nextState()
  {
    try
    {
      if (menuOpen)
      {
        if (menuSlide < menuHeight) {
          // Eases the menu open by two thirds of the remaining distance plus one per frame, and
          // Math.min stops it exactly at menuHeight. Shift binds looser than minus, so this is
          // (menuHeight - menuSlide) * 2 / 3 + 1. With menuHeight 120 the steps are 0, 81, 108,
          // 117, 120.
          menuSlide = Math.min(menuHeight, menuSlide + (menuHeight - menuSlide << 1) / 3 + 1);
        } else if (menuState == 3)
        {
          // Page flips are limited to one per 500 ms. The flags are not cleared, so holding a key
          // keeps flipping.
          if (System.currentTimeMillis() > MenuScreen.keyTime)
          {
            if (GameState.isFlagSet(GameState.FLAG_1))
            {
              if (MenuScreen.helpPage > 0) {
                MenuScreen.helpPage--;
              }
              MenuScreen.keyTime = (System.currentTimeMillis() + 500L);
            }
            else if (GameState.isFlagSet(GameState.FLAG_2))
            {
              if (MenuScreen.helpPage < MenuScreen.HELP_PAGE_COUNT - 1) {
                MenuScreen.helpPage++;
              }
              MenuScreen.keyTime = (System.currentTimeMillis() + 500L);
            }
          }
        }
        else if (menuState == 4) {
          if ((GameState.isFlagSet(GameState.FLAG_4)) || (GameState.isFlagSet(GameState.FLAG_8)))
          {
            menuCursor = (menuCursor == 1 ? 2 : 1);
            GameState.clearFlag(GameState.FLAG_4 | GameState.FLAG_8);
          }
          else if ((GameState.isFlagSet(GameState.FLAG_512)) || (GameState.isFlagSet(GameState.FLAG_16)))
          {
            if (menuCursor == 2) {
              pendingMenuAction = 4;
            } else {
              // Any choice other than the second returns to the main list, with the cursor back on
              // the first item.
              menuCursor = (menuState = 0);
            }
            GameState.clearFlag(GameState.FLAG_512 | GameState.FLAG_16);
          }
        } else if (menuState == 1) {
          if ((GameState.isFlagSet(GameState.FLAG_4)) || (GameState.isFlagSet(GameState.FLAG_8)))
          {
            menuCursor = (menuCursor == 1 ? 2 : 1);
            GameState.clearFlag(GameState.FLAG_4 | GameState.FLAG_8);
          }
          else if ((GameState.isFlagSet(GameState.FLAG_512)) || (GameState.isFlagSet(GameState.FLAG_16)))
          {
            if (menuCursor == 2) {
              pendingMenuAction = 1;
            } else {
              menuCursor = (menuState = 0);
            }
            GameState.clearFlag(GameState.FLAG_512 | GameState.FLAG_16);
          }
        }
        else if (GameState.isFlagSet(GameState.FLAG_4))
        {
          menuCursor = ((menuCursor - 1 + menuItems.length) % menuItems.length);
          GameState.clearFlag(GameState.FLAG_4);
        }
        else if (GameState.isFlagSet(GameState.FLAG_8))
        {
          menuCursor = ((menuCursor + 1) % menuItems.length);
          GameState.clearFlag(GameState.FLAG_8);
        }
        else if ((GameState.isFlagSet(GameState.FLAG_512)) || (GameState.isFlagSet(GameState.FLAG_16)))
        {
          if (menuToggleable[menuCursor]) {
            toggleStates[menuCursor] = (!toggleStates[menuCursor]);
          } else if (menuCursor == 4)
          {
            // Items 4 and 1 open a two-choice confirmation with the cursor on the first choice.
            // Only the second choice performs the action.
            menuCursor = 1;
            menuState = 4;
            pendingMenuAction = 5;
          }
          else if (menuCursor == 1)
          {
            menuCursor = 1;
            menuState = 1;
            pendingMenuAction = 6;
          }
          else
          {
            // Other items use their index as the action: 0 resumes, and 3 opens the page viewer
            // from its first page.
            pendingMenuAction = menuCursor;
            menuState = menuCursor;
            MenuScreen.helpPage = 0;
          }
          // Runs after the item-2 toggle flips, so every flip toggles the sound.
          if ((menuCursor == 2) && (menuState == 0)) {
            MenuScreen.toggleSound();
          }
          GameState.clearFlag(GameState.FLAG_512 | GameState.FLAG_16);
        }
        if (GameState.isFlagSet(GameState.FLAG_1024))
        {
          // Back leaves a submenu for the main list. From the main list it closes the menu and
          // restarts the clip if a race is running.
          if ((menuState == 4) || (menuState == 3) || (menuState == 1))
          {
            menuCursor = (menuState = 0);
            GameState.clearFlag(GameState.FLAG_1024);
          }
          else
          {
            closeMenu();
            GameState.clearFlag(GameState.FLAG_1024);
            if (currentState2 == 2) {
              SoundPlayer.getInstance().playClip(0, true);
            }
          }
        }
        else if (pendingMenuAction == 0)
        {
          closeMenu();
          if (currentState2 == 2) {
            SoundPlayer.getInstance().playClip(0, true);
          }
        }
        else if (pendingMenuAction == 4)
        {
          closeMenu();
          MenuScreen.returnToMenu();
          // Leaving through the confirmed quit returns currentState instead of staying on this
          // screen.
          return GameState.currentState;
        }
        else if (pendingMenuAction == 1)
        {
          // The confirmed restart repeats the setup from update(), but leaves the engine inactive.
          ResourceReader.resetStack();
          GameState.requestReset();
          if (!bonusActive)
          {
            textData = MenuScreen.getCarData();
            textBase = textData[(textData.length - 6)];
            textLength = textData[(textData.length - 4)];
            pageLimit = MenuScreen.getTargetScore();
          }
          if (RaceTrack.gameMode == 0)
          {
            spinCount = 0;
            bonusActive = true;
          }
          RaceTrack.clearTimers();
          if (RaceTrack.gameMode == 1)
          {
            RaceTrack.startRace(textBase, textLength, textData, textData, 0);
            RaceTrack.initCheckpoints(4);
          }
          else if (RaceTrack.gameMode == 0)
          {
            RaceTrack.startRace(textBase + reelOffsets[spinCount], textLength, textData, textData, 5);
            RaceTrack.initCheckpoints(0);
          }
          else
          {
            RaceTrack.startRace(textBase, textLength, textData, textData, 5);
            RaceTrack.initCheckpoints(0);
          }
          restartGame(0);
          Engine.setLoading(false);
          closeMenu();
        }
        return this;
      }
      else
      {
        // The menu key is ignored while the results are showing.
        if ((GameState.isFlagSet(GameState.FLAG_1024)) && (currentState2 != 4))
        {
          openMenu(true);
          GameState.clearFlag(GameState.FLAG_1024);
          return this;
        }
        if (nextState != -1)
        {
          switch (nextState)
          {
          case 0: 
          {
            RaceTrack.setCameraVehicle(RaceTrack.vehicleAt(RaceTrack.currentPlayerIndex()));
            RaceTrack.computeCameraPosition(cursorPos);
            
            cursorPos[1] -= MathUtil.randomOffset(400);
            RaceTrack.setCameraTarget(cursorPos);
            RaceTrack.resetPhysics();
            msgTargetX = menuStartY;
            charPos = 0;
            textPhase = 0;
            if ((bonusActive) && (spinCount > 0))
            {
              isRandomWin = true;
              textPhase = 1;
            }
            else
            {
              isRandomWin = (GameCanvas.randomBelow(3) == 0);
              // Picks a text pair by mode: mode 0 uses indices 1 and 2, mode 1 uses 3 and 4, mode
              // 2 uses 5 and 6. The message is the first text, then pageLimit, then the second.
              int textIndex = 1 + (RaceTrack.gameMode << 1);
              int[] arrayOfInt = textIdsNormal;
              // The alternate table is used outside career mode, the current event is the last
              // one, or the next event is locked.
              if ((!MenuScreen.careerMode) || (MenuScreen.currentEvent == MenuScreen.EVENT_COUNT - 1) || (!MenuScreen.isUnlocked((byte)(MenuScreen.currentEvent + 1)))) {
                arrayOfInt = textIdsAlt;
              }
              messageText = Main.langPaths[arrayOfInt[textIndex]] + pageLimit + Main.langPaths[arrayOfInt[textIndex + 1]];
            }
            if (isRandomWin)
            {
              // A repeat of the previous reel moves on to the next one, wrapping 4 to 0. lastReel
              // starts at -1, so the first pick is never moved.
              selectedReel = ((byte)GameCanvas.randomBelow(reelIndexes.length));
              if (selectedReel == lastReel) {
                selectedReel = ((byte)((selectedReel + 1) % reelIndexes.length));
              }
              lastReel = selectedReel;
              // Maps reel choices 0..4 onto textIdsNormal entries 10..14.
              winTextId = textIdsNormal[reelIndexes[selectedReel]];
            }
            holdTimer = 0;
            holding = false;
            holdTriggered = false;
            break;
          }
          case 2: 
            RaceTrack.setCameraVehicle(RaceTrack.vehicleAt(RaceTrack.currentPlayerIndex()));
            RaceTrack.clearRace();
            if (RaceTrack.gameMode == 0) {
              RaceTrack.startTimer(false, 0L);
            } else {
              RaceTrack.startTimer(true, 60000L);
            }
            SoundPlayer.getInstance().playClip(0, true);
            RaceTrack.resetStatus();
            break;
          case 4: 
            initResults();
            break;
          case 3: 
            break;
          case 1: 
            resetReels();
            break;
          case -1: 
            break;
          default: 
            throw new Exception("Next state is not valid: " + nextState);
          }
          // A queued state is applied once, after its entry code ran above, and then cleared to
          // -1.
          currentState2 = nextState;
          nextState = -1;
        }
        switch (currentState2)
        {
        case 0: 
        {
          RacingCar vehicle = RaceTrack.vehicleAt(RaceTrack.currentPlayerIndex());
          int[] arrayOfInt = MathUtil.moveTowards(vehicle.position, cursorPos, ResourceReader.pushFrame());
          if (arrayOfInt[1] > 0) {
            cursorPos[1] += scrollStep;
          }
          // Reveals two characters per frame. The first confirm shows the whole text at once. The
          // next shows the win text if there is one, and a later confirm moves on to the reels.
          charPos += 2;
          if (GameState.isFlagSet(GameState.FLAG_16 | GameState.FLAG_512))
          {
            if (charPos < messageText.length()) {
              charPos = (messageText.length() + 1);
            } else if ((textPhase == 0) && (isRandomWin))
            {
              textPhase = 1;
              charPos = 0;
            }
            else
            {
              setNextState(1);
            }
            GameState.clearFlag(GameState.FLAG_16 | GameState.FLAG_512);
          }
          RaceTrack.updateCamera();
          ResourceReader.popFrame();
          break;
        }
        case 1: 
        {
          int elapsed = GameState.getElapsed();
          // reels slide in, stop one by one, then slide out before the race starts
          if ((reelY < reelMaxY) && (stopCount == 0)) {
            reelY += 24;
          } else if (stopTimer > 0) {
            stopTimer -= elapsed;
          } else if (stopCount < 3)
          {
            reelStops[(stopCount++)] = 1;
            stopTimer = 180000;
          }
          else if (reelY > reelMinY)
          {
            reelY -= 24;
          }
          else
          {
            setNextState(2);
          }
          RaceTrack.updateRace(elapsed);
          RaceTrack.updateCamera();
          RaceTrack.computeRowAnchors();
          RaceTrack.updateVehicles();
          break;
        }
        case 2: 
        {
          int elapsed = GameState.getElapsed();
          // The countdown runs only while holding is false. A press below sets holding and reloads
          // 5000.
          if (!holding)
          {
            int ticks = MathUtil.fromFixed(elapsed * 1000 / GameState.getSpeed());
            holdTimer -= ticks;
            // holdTimer + ticks is the value before this frame. holdTriggered fires only when the
            // countdown drops below zero from a positive value. Landing exactly on zero ends the
            // countdown without firing.
            if (holdTimer < 0)
            {
              if (holdTimer + ticks > 0)
              {
                holdTriggered = true;
                holdStartTime = System.currentTimeMillis();
              }
              holdTimer = 0;
            }
          }
          if ((GameState.isFlagSet(GameState.FLAG_4)) && (holdTimer == 0))
          {
            RaceTrack.triggerEvent(2);
            GameState.clearFlag(GameState.FLAG_4);
            holding = true;
            holdTimer = 5000;
          }
          if (GameState.isFlagSet(GameState.FLAG_8)) {
            RaceTrack.setRaceEnabled(true);
          } else {
            RaceTrack.setRaceEnabled(false);
          }
          if (GameState.isFlagSet(GameState.FLAG_1)) {
            RaceTrack.setPitMode(1);
          } else if (GameState.isFlagSet(GameState.FLAG_2)) {
            RaceTrack.setPitMode(2);
          } else {
            RaceTrack.setPitMode(0);
          }
          if (GameState.isFlagSet(GameState.FLAG_16))
          {
            RacingCar vehicle = RaceTrack.vehicleAt(RaceTrack.currentPlayerIndex());
            vehicle.triggerPowerup();
            GameState.clearFlag(GameState.FLAG_16);
          }
          // Steering is accepted when no countdown is pending, or when the car already steers the
          // same way, so a repeat press in one direction reloads the timer.
          if ((GameState.isFlagSet(GameState.FLAG_32)) && ((holdTimer == 0) || (RacingCar.steerInput < 0)))
          {
            RacingCar.steerInput = -1;
            GameState.clearFlag(GameState.FLAG_32);
            holding = true;
            holdTimer = 5000;
          }
          if ((GameState.isFlagSet(GameState.FLAG_64)) && ((holdTimer == 0) || (RacingCar.steerInput > 0)))
          {
            RacingCar.steerInput = 1;
            GameState.clearFlag(GameState.FLAG_64);
            holding = true;
            holdTimer = 5000;
          }
          RaceTrack.updateTimer(MathUtil.fromFixed(elapsed * 1000 / GameState.getSpeed()));
          RaceTrack.updateRace(elapsed);
          if (RaceTrack.gameMode == 1) {
            RaceTrack.spawnObstacle(elapsed);
          }
          RaceTrack.updateCamera();
          RaceTrack.updateEffects(elapsed);
          RaceTrack.computeRowAnchors();
          RaceTrack.updateVehicles();
          RaceTrack.updateTraffic(elapsed);
          RaceTrack.updatePopup(elapsed);
          RaceTrack.updateRaceState(elapsed);
          // Cleared every race frame, so bonusAward holds only the award from the deciding frame.
          // State 4 never clears it, so the results summary can show it.
          bonusAward = 0;
          int i;
          if ((RaceTrack.gameMode == 1) && (RaceTrack.isTimerExpired()))
          {
            if ((MenuScreen.careerMode) && (RaceTrack.scoreTotal >= pageLimit) && (RaceTrack.currentVehicleStatus() != 2))
            {
              score += 500;
              bonusAward = 500;
            }
            lastResult = -1;
            setNextState(4);
          }
          else if ((RaceTrack.gameMode == 2) && (RaceTrack.isTimerExpired()))
          {
            lastResult = (byte)RaceTrack.computeLeadIndex();
            if ((MenuScreen.careerMode) && (RaceTrack.scoreTotal >= pageLimit) && (lastResult != 0))
            {
              score += 500;
              bonusAward = 500;
            }
            setNextState(4);
          }
          else if ((i = RaceTrack.currentVehicleStatus()) == 1)
          {
            if (RaceTrack.gameMode == 0)
            {
              // The larger award in mode 0 is given only when finishing on the third attempt.
              if ((MenuScreen.careerMode) && (spinCount >= 2))
              {
                score += 750;
                bonusAward = 750;
              }
            }
            else if (MenuScreen.careerMode)
            {
              score += 500;
              bonusAward = 500;
            }
            lastResult = (byte)RaceTrack.computeLeadIndex();
            setNextState(4);
          }
          else if (i == 2)
          {
            // Status 2 counts as a loss, and placing 0 marks it for the results screens.
            lastResult = 0;
            setNextState(4);
          }
          RaceTrack.tickBonus(elapsed);
          RaceTrack.updateSpeedBonus(elapsed);
          break;
        }
        case 4: 
        {
          GameState result = updateResults();
          MenuScreen.clearInput();
          return result;
        }
        case 3: 
          break;
        case -1: 
          return GameState.defaultState;
        default: 
          throw new Exception("Current state is not valid: " + currentState2);
        }
      }
      return GameState.defaultState;
    }
    catch (Throwable localThrowable)
    {
      // Rethrows the checked exceptions from invalid states without wrapping them, keeping their
      // original type.
      throw rethrowUnchecked(localThrowable);
    }
  }
  
  public final void render(Graphics g)
  {
    if (menuOpen)
    {
      int startY = menuBaseY;
      int colW = 0;
      int rowH = 0;
      
      Engine.drawBar(g, 0, 0, ViewportBounds.getSmallWidth(), ViewportBounds.getSmallHeight(), -1073741824);
      if (menuSlide >= menuHeight) {
        if ((menuState == 4) || (menuState == 1))
        {
          if (menuState == 4) {
            Engine.drawWrapped(g, Main.langPaths[250], 5, startY - ViewportBounds.getSmallHalfHeight(), ViewportBounds.getSmallWidth() - 10, 2, MenuScreen.HELP_TEXT_Y, 3, Main.langPaths[250].length());
          } else {
            Engine.drawWrapped(g, Main.langPaths[267], 5, startY - ViewportBounds.getSmallHalfHeight(), ViewportBounds.getSmallWidth() - 10, 2, MenuScreen.HELP_TEXT_Y, 3, Main.langPaths[267].length());
          }
          startY += 30;
          if (menuCursor == 1)
          {
            g.setColor(6303744);
            g.fillRect(0, startY - 12, ViewportBounds.getSmallWidth(), 24);
          }
          Engine.drawText(g, 2, Main.langPaths[207], ViewportBounds.getSmallHalfWidth(), startY, 3);
          startY += 30;
          if (menuCursor == 2)
          {
            g.setColor(6303744);
            g.fillRect(0, startY - 12, ViewportBounds.getSmallWidth(), 24);
          }
          Engine.drawText(g, 2, Main.langPaths[206], ViewportBounds.getSmallHalfWidth(), startY, 3);
        }
        else if (menuState == 3)
        {
          colW = ViewportBounds.getSmallWidth();
          rowH = ViewportBounds.getSmallHeight();
          Engine.drawWrapped(g, Main.langPaths[MenuScreen.HELP_TEXT_IDS[MenuScreen.helpPage]], 5, 0, colW - 10, 2, MenuScreen.HELP_TEXT_Y, 2, Main.langPaths[MenuScreen.HELP_TEXT_IDS[MenuScreen.helpPage]].length());
          
          // The page counter is 1-based. The arrows appear only where another page exists.
          Engine.drawText(g, 2, MenuScreen.helpPage + 1 + "/" + MenuScreen.HELP_PAGE_COUNT, colW - (colW >> 2), rowH - (rowH >> 2) + (rowH >> 5), 1);
          if (MenuScreen.helpPage > 0) {
            Engine.drawSprite(390, colW - (colW >> 2) - (colW >> 3), rowH - (rowH >> 2) + (rowH >> 5), 0, 0);
          }
          if (MenuScreen.helpPage < MenuScreen.HELP_PAGE_COUNT - 1) {
            Engine.drawSprite(391, colW - (colW >> 2) + (colW >> 3), rowH - (rowH >> 2) + (rowH >> 5), 0, 0);
          }
        }
        else
        {
          for (int j = 0; j < menuItems.length; j++)
          {
            if (menuCursor == j)
            {
              g.setColor(6303744);
              g.fillRect(0, startY - 12, ViewportBounds.getSmallWidth(), 24);
            }
            // Toggleable items append the on or off text, textIdsNormal entries 15 and 16.
            String label = Main.langPaths[textIdsNormal[menuItems[j]]];
            if (menuToggleable[j]) {
              if (toggleStates[j]) {
                label = label + Main.langPaths[textIdsNormal[15]];
              } else {
                label = label + Main.langPaths[textIdsNormal[16]];
              }
            }
            Engine.drawText(g, 2, label, ViewportBounds.getSmallHalfWidth(), startY, 3);
            startY += 30;
          }
        }
        int titleId = textIdsNormal[menuIconId];
        if (menuState == 4) {
          titleId = textIdsNormal[8];
        } else if (menuState == 3) {
          titleId = textIdsNormal[40];
        }
        Engine.drawText(g, 1, Main.langPaths[titleId], ViewportBounds.getSmallHalfWidth(), MenuScreen.TITLE_Y, 65);
        
        MenuScreen.drawSoftkey(g, 0, MenuScreen.RIGHT_SOFTKEY_X);
        if (menuState != 3) {
          MenuScreen.drawSoftkey(g, 2, MenuScreen.LEFT_SOFTKEY_X);
        }
      }
    }
    else if (!MenuScreen.raceStarted)
    {
      paintState(g);
    }
  }
  
  public final void enter()
  {
    openMenu(false);
  }
  
  public final void exit() {}
  
  /**
   * Resets the menu only when it is not already open, but the race is always paused. Without
   * slide-in the menu appears fully open.
   */
  private static void openMenu(boolean slideIn)
  {
    MenuScreen.clearInput();
    if (!menuOpen)
    {
      menuCursor = 0;
      menuOpen = true;
      pendingMenuAction = -1;
      menuItems = menuItemIds;
      menuToggleable = menuItemToggles;
      // With five items the menu is 4 * 30 = 120 pixels tall, with rows 30 apart.
      menuHeight = ((menuItemIds.length - 1) * 30);
      menuBaseY = (centerY - menuHeight / 2 + 20);
      if (slideIn)
      {
        menuSlide = 0;
      }
      else
      {
        menuSlide = menuHeight;
      }
      menuIconId = 9;
      menuState = 0;
      MenuScreen.helpPage = 0;
      SoundPlayer.getInstance().stopAll();
    }
    RaceTrack.startPause();
  }
  
  /**
   * Clearing all flags keeps the key that closed the menu from reaching the race.
   */
  private static void closeMenu()
  {
    GameState.clearFlag(GameState.FLAG_ALL);
    menuOpen = false;
    RaceTrack.stopPause();
  }
  
  /**
   * Prepares the three results pages. Tiers with no score show "-".
   */
  private static void initResults()
  {
    int i = 0;
    subState = 0;
    scrollPos = 0;
    for (i = 0; i < 11; i++) {
      // Row i starts at -120 - 50 * i, from -120 for row 0 to -620 for row 10, so the rows arrive
      // one after another.
      rowOffsets[i] = (-120 - i * 50);
    }
    fadeAmount = 155;
    resultDone = false;
    for (i = 0; i < 11; i++) {
      if (RaceTrack.scoreByTier[i] > 0) {
        rowLabels[i] = (RaceTrack.scoreByTier[i] + "");
      } else {
        rowLabels[i] = "-";
      }
    }
    SoundPlayer.getInstance().stopAll();
  }
  
  /**
   * Returns defaultState to stay on this screen. It returns currentState when finished, after
   * restarting update() for another bonus attempt if one remains.
   */
  private static GameState updateResults()
  {
    // Each confirm press advances one results page (0 icon, 1 summary, 2 table). The third press
    // sets resultDone. All flags are cleared so one press advances only one page.
    if ((GameState.isFlagSet(GameState.FLAG_16)) || (GameState.isFlagSet(GameState.FLAG_512)))
    {
      GameState.clearFlag(GameState.FLAG_ALL);
      subState += 1;
      if (subState == 1)
      {
        scrollPos = 0;
        fadeAmount = 155;
      }
      else if (subState == 2)
      {
        scrollPos = 0;
        fadeAmount = 155;
      }
      else
      {
        resultDone = true;
      }
    }
    switch (subState)
    {
    case 0: 
    case 1: 
      // Pages 0 and 1 ease scrollPos toward minScroll by a quarter of the gap plus one, so the
      // target is reached rather than approached forever.
      scrollPos = Math.min(minScroll, scrollPos + (minScroll - scrollPos) / 4 + 1);
      // fadeAmount falls 155, 116, 86, 64, ... and is clamped at 0. Text that waits for fadeAmount
      // == 0 appears only once the fade ends.
      fadeAmount = Math.max(0, fadeAmount - fadeAmount / 4 - 1);
      break;
    case 2: 
      scrollPos = Math.min(maxScroll, scrollPos + (maxScroll - scrollPos) / 4 + 1);
      fadeAmount = Math.max(0, fadeAmount - fadeAmount / 4 - 1);
      for (int i = 0; i < 11; i++) {
        // Each step moves an offset a fifth of the way to zero plus one, clamped at 0. Truncation
        // toward zero still ends at 0: -120 becomes -95, and -4 becomes -3. Row 10 starts furthest
        // out, so it settles last.
        rowOffsets[i] = Math.min(0, rowOffsets[i] - rowOffsets[i] / 5 + 1);
      }
      break;
    }
    int elapsed;
    // The race keeps animating behind the results screens.
    RaceTrack.updateRace(elapsed = GameState.getElapsed());
    RaceTrack.updateEffects(elapsed);
    if (resultDone)
    {
      if (bonusActive)
      {
        spinCount += 1;
        // A bonus round allows up to three attempts (spinCount 0, 1, 2) while the last placing is
        // 1 to 3. Otherwise bonusActive is cleared and the round ends.
        if ((spinCount <= 2) && (lastResult > 0) && (lastResult <= 3))
        {
          GameState.defaultState.update();
          return GameState.defaultState;
        }
        bonusActive = false;
      }
      // Records 0 on a loss, or in mode 0 for a placing below third before the third attempt.
      // Otherwise it records the race total.
      if ((lastResult == 0) || ((RaceTrack.gameMode == 0) && (spinCount <= 2) && (lastResult > 3))) {
        MenuScreen.submitScore(0);
      } else {
        MenuScreen.submitScore(RaceTrack.scoreTotal);
      }
      SoundPlayer.getInstance().stopAll();
      return GameState.currentState;
    }
    return GameState.defaultState;
  }
  
  /**
   * Reels start above the screen at reelMinY, with all three unstopped.
   */
  private static void resetReels()
  {
    int i = 0;
    if (flashScreen) {
      flashScreen = false;
    }
    RaceTrack.setCameraVehicle(RaceTrack.vehicleAt(RaceTrack.currentPlayerIndex()));
    reelY = reelMinY;
    stopTimer = 180000;
    stopCount = 0;
    for (i = 0; i < 3; i++) {
      reelStops[i] = 0;
    }
    SoundPlayer.getInstance().stopAll();
  }
  
  private static void paintReels(Graphics g)
  {
    RaceTrack.render(g);
    for (int i = 0; i < 3; i++)
    {
      // A stopped reel draws the sprite after 329.
      Engine.drawSprite(329 + reelStops[i], reelStartX + i * reelWidth, reelY, 0, 0);
    }
  }
  
  private static void paintResults(Graphics g)
  {
    int i = 0;
    g.setColor(0);
    g.fillRect(0, 0, ViewportBounds.getSmallWidth(), ViewportBounds.getSmallHeight());
    // The backdrop bar is 2 * scrollPos tall, centred on half height, so it opens outward as
    // scrollPos grows.
    Engine.drawBar(g, 0, ViewportBounds.getSmallHalfHeight() - scrollPos, ViewportBounds.getSmallWidth(), scrollPos << 1, Integer.MIN_VALUE);
    
    // The title y is 2 - fadeAmount, so it slides down into place as the fade ends.
    Engine.drawTextClipped(g, 1, Main.langPaths[textIdsNormal[31]], ViewportBounds.getSmallHalfWidth(), 20 - fadeAmount - 18, 3, fadeAmount);
    for (i = 2; i < 11; i++)
    {
      // Rows 2..10 use textIdsNormal entries 21..29 and are spaced 13 apart, from y 80 to 184.
      // Each value appears only once its row has settled.
      Engine.drawTextClipped(g, 2, Main.langPaths[textIdsNormal[(i + 19)]], 30 + rowOffsets[i], 80 + 13 * (i - 2), 68, rowOffsets[i]);
      if (rowOffsets[i] == 0) {
        Engine.drawTextClipped(g, 2, rowLabels[i], 200, 80 + 13 * (i - 2), 72, 0);
      }
    }
    // The totals appear only after the slowest row (10) has settled.
    if (rowOffsets[10] == 0)
    {
      Engine.drawTextClipped(g, 2, Main.langPaths[textIdsNormal[30]], 30, 270, 68, 0);
      Engine.drawTextClipped(g, 1, RaceTrack.scoreTotal + "", 200, 252, 72, 0);
      Engine.drawTextClipped(g, 2, Main.langPaths[textIdsNormal[32]], 30, 53, 68, 0);
      Engine.drawTextClipped(g, 2, Main.langPaths[textIdsNormal[33]], 200, 53, 72, 0);
    }
    MenuScreen.drawSoftkey(g, 2, MenuScreen.LEFT_SOFTKEY_X);
  }
  
  private static void paintMessage(Graphics g, String text, int showChars)
  {
    // Bar height grows 14 per extra wrapped line. With 3 lines barH is 56, and yTop is 304 - 56 -
    // 20 = 228.
    int barH = 28 + (Engine.lineCount - 1) * 14;
    int yTop = 304 - barH;
    
    yTop -= 20;
    if (text != null) {
      Engine.drawBar(g, 0, yTop, ViewportBounds.getSmallWidth(), barH, Integer.MIN_VALUE);
    } else {
      yTop = 320;
      barH = 0;
    }
    // Slides the host in from menuStartY to menuMinY by a third of the gap plus one per call.
    if (msgTargetX > menuMinY) {
      msgTargetX -= (msgTargetX - menuMinY) / 3 + 1;
    }
    int ticks = MathUtil.fromFixed(GameState.getElapsed() * 1000 / GameState.getSpeed());
    msgScroll += ticks;
    // Phase 0 loops the idle animation for 4000 ticks and then picks frame 1 or 3. Phase 1 plays
    // that frame once until drawIcon returns -1. Phase 2 loops the following frame, 2 or 4.
    if (msgPhase == 0)
    {
      if (msgScroll > 4000)
      {
        msgPhase += 1;
        msgScroll = 0;
        msgFrame = ((GameCanvas.randomBelow(2) << 1) + 1);
      }
      RaceTrack.hostAnimation.draw(g, 0, msgScroll, msgTargetX - 45, ViewportBounds.getSmallHeight(), 0, true);
    }
    else if (msgPhase == 1)
    {
      if (RaceTrack.hostAnimation.draw(g, msgFrame, msgScroll, msgTargetX - 45, ViewportBounds.getSmallHeight(), 0, false) == -1)
      {
        msgPhase += 1;
        msgScroll = 0;
        msgFrame += 1;
      }
    }
    else {
      RaceTrack.hostAnimation.draw(g, msgFrame, msgScroll, msgTargetX - 45, ViewportBounds.getSmallHeight(), 0, true);
    }
    // Centres the wrapped text block vertically inside the bar.
    int lineY = yTop + barH / 2 - (Engine.lineCount - 1) * 14 / 2;
    if (text != null) {
      Engine.drawWrapped(g, text, 12, lineY, 144, 2, Engine.layout[2] - 3, 4, showChars);
    }
  }
  
  private static void setNextState(int state)
  {
    nextState = state;
    
    // Restarts the host animation with each state change.
    msgScroll = 0;msgPhase = 0;
  }
  
  private static void paintState(Graphics g)
  {
    try
    {
      switch (currentState2)
      {
      case 0: 
        RaceTrack.render(g);
        if (textPhase == 0) {
          paintMessage(g, messageText, charPos);
        } else {
          paintMessage(g, Main.langPaths[textIdsNormal[39]] + Main.langPaths[winTextId], charPos);
        }
        if (!menuOpen) {
          MenuScreen.drawSoftkey(g, 23, MenuScreen.LEFT_SOFTKEY_X);
        }
        break;
      case 1: 
        paintReels(g);
        break;
      case 2: 
        // While flashing, odd frames draw the scene and even frames draw a white screen.
        if ((!flashScreen) || (Main.frameCounter % 2 != 0))
        {
          RaceTrack.render(g);
          RaceTrack.renderHud(g);
          RaceTrack.renderOverlay(g);
          RaceTrack.renderTimer(g);
          if (!menuOpen) {
            RaceTrack.renderControls(g);
          }
        }
        else
        {
          g.setClip(0, 0, 240, 320);
          g.setColor(16777215);
          g.fillRect(0, 0, 240, 320);
        }
        break;
      case 4: 
        if (subState == 0) {
          RaceTrack.render(g);
        }
        if (!menuOpen) {
          switch (subState)
          {
          case 0: 
            int i = 30;
            // Icon 31 marks a miss, a loss, or a low placing before the third attempt. Icon 32
            // marks a top-three placing that earns another attempt.
            if ((RaceTrack.scoreTotal < pageLimit) || (lastResult == 0) || ((RaceTrack.gameMode == 0) && (spinCount < 2) && (lastResult > 3))) {
              i = 31;
            }
            if ((RaceTrack.gameMode == 0) && (spinCount < 2) && (lastResult > 0) && (lastResult <= 3)) {
              i = 32;
            }
            MenuScreen.titleSprite.draw(g, i, 0L, 120, 160, 0, false);
            
            MenuScreen.drawSoftkey(g, 2, MenuScreen.LEFT_SOFTKEY_X);
            break;
          case 1: 
            g.setColor(0);
            g.fillRect(0, 0, ViewportBounds.getSmallWidth(), ViewportBounds.getSmallHeight());
            int j = 105;
            int off = 90;
            // With a bonus line outside mode 1, the summary moves up 30 and the bonus line sits 35
            // lower.
            if ((bonusAward != 0) && (RaceTrack.gameMode != 1))
            {
              j -= 30;
              off += 35;
            }
            if (((RaceTrack.gameMode != 2) && (RaceTrack.gameMode != 1)) || (!RaceTrack.isTimerExpired())) {
              Engine.drawTextClipped(g, 1, Main.langPaths[textIdsNormal[35]], ViewportBounds.getSmallHalfWidth(), j - fadeAmount, 3, fadeAmount);
            } else {
              Engine.drawTextClipped(g, 1, Main.langPaths[textIdsNormal[34]], ViewportBounds.getSmallHalfWidth(), j - fadeAmount, 3, fadeAmount);
            }
            if (fadeAmount == 0)
            {
              Engine.drawTextClipped(g, 2, Main.langPaths[textIdsNormal[36]], ViewportBounds.getSmallHalfWidth(), j + 50, 3, 0);
              
              Engine.drawTextClipped(g, 1, RaceTrack.scoreTotal + "", ViewportBounds.getSmallHalfWidth(), j + 50, 3, 0);
              if (lastResult == 0) {
                Engine.drawTextClipped(g, 1, Main.langPaths[textIdsNormal[37]], ViewportBounds.getSmallHalfWidth(), j + 90, 3, 0);
              } else if (RaceTrack.gameMode != 1)
              {
                Engine.drawTextClipped(g, 2, Main.langPaths[textIdsNormal[38]], ViewportBounds.getSmallHalfWidth(), j + 90 + 5, 3, 0);
                
                Engine.drawTextClipped(g, 1, lastResult + "/6", ViewportBounds.getSmallHalfWidth(), j + 90 + 5, 3, 0);
              }
            }
            if (bonusAward != 0) {
              // Text 241 is shown for a 500 award, and 242 for the other amount.
              Engine.drawTextClipped(g, 1, Main.langPaths[bonusAward == 500 ? 241 : 242], ViewportBounds.getSmallHalfWidth(), j + off, 3, fadeAmount);
            }
            MenuScreen.drawSoftkey(g, 2, MenuScreen.LEFT_SOFTKEY_X);
            break;
          case 2: 
            paintResults(g);
            break;
          }
        }
        break;
      case 3: 
        break;
      case -1: 
        break;
      default: 
        throw new Exception("Current state is not valid: " + currentState2);
      }
      // Draws a small black and red marker in the bottom-right corner on every view except the
      // results.
      if ((!menuOpen) && (currentState2 != 4))
      {
        g.setColor(0);
        for (int i2 = 0; i2 < 7; i2++)
        {
          if (i2 == 0) {
            g.drawLine(ViewportBounds.getSmallWidth() - 16 + i2, ViewportBounds.getSmallHeight() - 9 + i2, ViewportBounds.getSmallWidth() - 16 + 13 - i2, ViewportBounds.getSmallHeight() - 9 + i2);
          }
          g.drawLine(ViewportBounds.getSmallWidth() - 16 + i2, ViewportBounds.getSmallHeight() - 8 + i2, ViewportBounds.getSmallWidth() - 16 + 13 - i2, ViewportBounds.getSmallHeight() - 8 + i2);
        }
        g.setColor(16711680);
        for (int i2 = 0; i2 < 4; i2++) {
          g.drawLine(ViewportBounds.getSmallWidth() - 13 + i2, ViewportBounds.getSmallHeight() - 7 + i2, ViewportBounds.getSmallWidth() - 13 + 7 - i2, ViewportBounds.getSmallHeight() - 7 + i2);
        }
      }
    }
    catch (Throwable localThrowable)
    {
      throw rethrowUnchecked(localThrowable);
    }
  }
  
  static final boolean isMenuOpen()
  {
    return menuOpen;
  }
  
  /**
   * Leaves the state at -1 and queues 0, so the next frame runs the message setup.
   */
  private static void restartGame(int state)
  {
    currentState2 = -1;
    setNextState(0);
  }
  
  // rethrows any throwable without wrapping it or declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
  
  static
  {
    reelWidth = Engine.spriteTable[329][3];
    // Three reels start at half width minus one reel width, so the middle reel is centred.
    rowHeight = Engine.spriteTable[329][4];reelStartX = ViewportBounds.getSmallHalfWidth() - reelWidth;
    reelMinY = -rowHeight;
    reelMaxY = ViewportBounds.getSmallHalfHeight() / 4;
  }
  
  static
  {
    reelStops = new byte[3];
  }
  
  static
  {
    screenHeight = ViewportBounds.getSmallHeight();maxScroll = screenHeight / 2;minScroll = screenHeight / 4;
  }
  
  static
  {
    // The host starts one sprite width past the right edge and eases to the edge itself.
    menuStartY = ViewportBounds.getSmallWidth() + Engine.spriteTable[350][3];menuMinY = ViewportBounds.getSmallWidth();
  }
  
  static
  {
    centerY = ViewportBounds.getSmallHalfHeight();
  }
}

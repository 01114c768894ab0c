/*
 * Runs one race session as a small state machine. tick advances raceState through 0 (intro message
 * with host and camera pan), 1 (start lights), 2 (racing with player input), 4 (result pages) and
 * -1 (waiting), and render draws the matching view through paintState. A transition is queued with
 * setNextState and applied at the top of the next tick: the target state's setup runs once, then
 * raceState changes. While the pause menu is open, tick handles only menu input and skips the race
 * update, and render draws only the menu. All fields are static and outlive each init call, so
 * bonusActive and heat carry a bonus round's attempts from one race to the next.
 */
import javax.microedition.lcdui.Graphics;

public final class RaceScreen
  extends GameState
{
  /**
   * Maps screen text slots to indices into Main.texts. The code reads slots 1..6 for intro pairs,
   * 8, 9 and 40 for menu titles, 10..14 for tips, 15 and 16 for toggle suffixes, 21..29 for result
   * rows, and the entries named by menuItemIds for menu labels.
   */
  private static int[] textIdsNormal = { 170, 195, 196, 197, 198, 199, 200, 171, 249, 172, 205, 201, 202, 203, 204, 16, 17, 173, 174, 175, 176, 177, 178, 179, 180, 181, 182, 183, 184, 185, 186, 84, 187, 188, 189, 190, 191, 192, 193, 194, 2, 266 };
  /**
   * Used only for intro text pairs, so only slots 1..6 are read from it, even though it has one
   * entry fewer than textIdsNormal.
   */
  private static int[] textIdsAlt = { 170, 253, 254, 255, 256, 257, 258, 171, 249, 172, 263, 259, 260, 261, 262, 16, 17, 173, 174, 175, 176, 177, 178, 179, 180, 181, 182, 183, 184, 185, 186, 84, 187, 188, 189, 190, 191, 192, 193, 252, 2 };
  /**
   * Event number read from the car data. In mode 0 it is shifted by heatLevelOffsets[heat] before
   * the race starts.
   */
  private static byte event;
  static byte carSlot;
  static byte[] carData;
  /**
   * Read from MenuScreen on each fresh entry. It is compared with RaceTrack.scoreTotal for awards
   * and result icons, and shown inside the intro message.
   */
  private static int targetScore;
  /**
   * Adds up career awards of 500 or 750 and is never reset here.
   */
  public static int money = 0;
  private static boolean fadeIn = false;
  /**
   * Slots of textIdsNormal used as pause menu labels, listed in cursor order 0..4.
   */
  private static int[] menuItemIds = { 7, 41, 17, 40, 8 };
  /**
   * Marks cursor position 2 as an on/off item. Its label gets a suffix and confirming it flips
   * toggleStates[2].
   */
  private static boolean[] menuItemToggles = { false, false, true, false, false };
  /**
   * Indexed by heat. For example, event 5 runs as 5, 4 and 3 on heats 0, 1 and 2.
   */
  private static byte[] heatLevelOffsets = { 0, -1, -2 };
  /**
   * Counts bonus attempts. It is 0..2 while a mode 0 race runs, and updateResults increments it
   * after each attempt.
   */
  private static int heat;
  /**
   * Stays true across a bonus round's attempts. While it is set, init and restart keep the loaded
   * carData, event, carSlot and targetScore instead of reloading them.
   */
  static boolean bonusActive = false;
  /**
   * Current state: -1 waiting, 0 intro, 1 lights, 2 racing, 3 idle, 4 results.
   */
  static int raceState;
  /**
   * Queued transition; -1 means none is pending.
   */
  private static int nextState;
  public static boolean flashScreen = false;
  private static int cameraPanStep = MathUtil.CAMERA_STEP;
  private static int[] tipTextIndexes = { 10, 11, 12, 13, 14 };
  /**
   * Camera target point. computeCameraPosition fills it, the second coordinate is offset at
   * random, and the intro then pans it back in steps of cameraPanStep.
   */
  private static int[] cameraGoal = new int[2];
  /**
   * Number of message characters revealed so far. It passes the text length once the full text is
   * shown.
   */
  private static int charPos;
  private static String messageText;
  private static int tipTextId;
  private static boolean showTip;
  /**
   * 0 while the intro message is shown, 1 while the tip is shown.
   */
  private static byte textPhase;
  private static byte tipIndex;
  private static byte lastTipIndex = -1;
  private static int lightWidth;
  private static int lightHeight;
  private static int lightsX;
  private static int lightsHiddenY;
  private static int lightsShownY;
  private static byte[] lightsOn;
  private static byte litCount;
  /**
   * Counts down by getElapsed each tick. Each light waits 180000 units before the next one lights.
   */
  private static int lightTimer;
  private static int lightsY;
  /**
   * Countdown that starts at 5000 after a boost or lane press and is lowered by converted ticks. A
   * value of 0 means boost and lane changes are available.
   */
  public static int nitroCooldown = 0;
  /**
   * While true the countdown is frozen. This screen clears it only in the intro setup.
   */
  public static boolean cooldownHeld = false;
  /**
   * Set when the countdown crosses below zero from a positive value, with rechargeTime stamped at
   * that moment. This screen clears it only in the intro setup.
   */
  public static boolean nitroRecharged = false;
  public static long rechargeTime;
  /**
   * Award given on the finishing tick: 0, 500 or 750. Result page 1 shows text 241 for 500 and 242
   * otherwise.
   */
  private static int bonusAward;
  private static int screenHeight;
  private static int fullBarHalfHeight;
  private static int smallBarHalfHeight;
  /**
   * Result page: 0 outcome icon, 1 score and place, 2 tier table. 3 or more means done.
   */
  private static int subState;
  private static int barHalfHeight;
  /**
   * Horizontal offset of each of the 11 result rows. Each starts negative and eases up to 0.
   */
  private static int[] rowOffsets = new int[11];
  /**
   * Eases from 155 to 0 on each result page. It is used both as a vertical offset and as the last
   * argument to drawTextClipped.
   */
  private static int fadeAmount;
  /**
   * -1 when mode 1 ends on its timer, 0 when the vehicle status is 2, otherwise
   * RaceTrack.playerPlace().
   */
  private static int placing;
  private static boolean resultDone;
  /**
   * Text form of RaceTrack.scoreByTier, with "-" for tiers with no score.
   */
  private static String[] tierScoreTexts = new String[11];
  private static int hostStartX;
  private static int hostEndX;
  private static int hostX = 0;
  private static int hostTime;
  /**
   * Host animation phase: 0 idle loop, 1 one-shot gesture, 2 loop after the gesture.
   */
  private static int hostPhase = 0;
  private static int hostAnim;
  private static int centerY;
  /**
   * 0 item list, 1 restart confirmation, 3 help pages, 4 quit confirmation.
   */
  private static int menuState = 0;
  private static int menuCursor = 0;
  private static boolean menuOpen = false;
  /**
   * Only 0 (resume), 1 (restart) and 4 (quit) are acted on in tick. 3, 5 and 6 are set on entering
   * help or a confirmation screen.
   */
  private static int pendingMenuAction = -1;
  private static int[] menuItems;
  private static boolean[] menuToggleable;
  private static int menuBaseY;
  private static int menuTitleIndex;
  /**
   * Indexed by menu cursor position. It has eight slots for the five items.
   */
  public static boolean[] toggleStates = new boolean[8];
  /**
   * Pixel height of the item list, with items 30 apart: (5 - 1) * 30 = 120.
   */
  private static int menuHeight = 0;
  /**
   * Grows toward menuHeight while the menu slides in. Contents are drawn and navigation runs only
   * once it reaches menuHeight.
   */
  private static int menuSlide = 0;
  
  /**
   * Resets input, resources and race setup. A non-bonus entry reloads the table, and mode 0 starts
   * a bonus round with heat 0.
   */
  public final void init()
  {
    MenuScreen.releaseMenuImages();
    MenuScreen.raceHidden = false;
    fadeIn = false;
    // Clears every key so that a press carried over from the previous screen is not taken as race
    // input.
    GameState.clearFlag(GameState.ALL_KEYS);
    GameState.setTimeScale(4);
    ResourceReader.resetStack();
    GameState.requestTimerReset();
    Engine.setWantedImages(new short[] { 7, 11, 15, 55, 59, 76 });
    if (!bonusActive)
    {
      carData = MenuScreen.getCarData();
      // Reads event and carSlot at fixed distances of 6 and 4 bytes from the end of the
      // loaded table, so the table must hold at least 6 bytes.
      event = carData[(carData.length - 6)];
      carSlot = carData[(carData.length - 4)];
      targetScore = MenuScreen.getTargetScore();
    }
    // gameMode, derived from the event, picks the setup branch below and the rules in tick.
    RaceTrack.setGameMode(event);
    if (!bonusActive)
    {
      // Only a fresh entry in mode 0 starts a bonus round at heat 0. A re-entry from updateResults
      // skips this whole block and keeps heat and the timers.
      if (RaceTrack.gameMode == 0)
      {
        heat = 0;
        bonusActive = true;
      }
      RaceTrack.clearTimers();
    }
    if (RaceTrack.gameMode == 1)
    {
      // Mode 1 starts with 0 as the last argument and 4 checkpoints; the other modes use 5 and no
      // checkpoints.
      RaceTrack.startRace(event, carSlot, carData, carData, 0);
      RaceTrack.initCheckpoints(4);
    }
    else if (RaceTrack.gameMode == 0)
    {
      // heatLevelOffsets is indexed by heat, so heat must stay within 0..2 whenever gameMode
      // is 0. updateResults re-enters only while heat <= 2, which keeps this true.
      RaceTrack.startRace(event + heatLevelOffsets[heat], carSlot, carData, carData, 5);
      RaceTrack.initCheckpoints(0);
    }
    else
    {
      RaceTrack.startRace(event, carSlot, carData, carData, 5);
      RaceTrack.initCheckpoints(0);
    }
    // The engine is put into loading before the flush. restartGame then queues the intro for the
    // next tick.
    Engine.setLoading(true);
    Engine.flush();
    restartGame(0);
  }
  
  /**
   * Returns the state to run next. It returns this or raceScreen to stay, menuScreen after a
   * confirmed quit, and whatever updateResults returns in state 4. Any throwable is rethrown
   * unchecked.
   */
  public final GameState tick()
  {
    try
    {
      if (menuOpen)
      {
        if (menuSlide < menuHeight) {
          // Closes two thirds of the remaining gap plus one per tick. With menuHeight 120 it goes
          // 0, 81, 108, 117, 120. Shifts bind looser than minus, so the gap is doubled before
          // dividing.
          menuSlide = Math.min(menuHeight, menuSlide + (menuHeight - menuSlide << 1) / 3 + 1);
        } else if (menuState == 3)
        {
          // Help pages turn at most once per 500 ms. The keys are not cleared here, so a held key
          // keeps turning a page every 500 ms until the first or last page.
          if (System.currentTimeMillis() > MenuScreen.keyTime)
          {
            if (GameState.isFlagSet(GameState.KEY_LEFT))
            {
              if (MenuScreen.helpPage > 0) {
                MenuScreen.helpPage--;
              }
              MenuScreen.keyTime = (System.currentTimeMillis() + 500L);
            }
            else if (GameState.isFlagSet(GameState.KEY_RIGHT))
            {
              if (MenuScreen.helpPage < MenuScreen.HELP_PAGE_COUNT - 1) {
                MenuScreen.helpPage++;
              }
              MenuScreen.keyTime = (System.currentTimeMillis() + 500L);
            }
          }
        }
        else if (menuState == 4) {
          // The quit confirmation has two rows at cursor 1 and 2. Up and down swap between them;
          // confirming row 2 queues the quit and row 1 returns to the list at cursor 0.
          if ((GameState.isFlagSet(GameState.KEY_UP)) || (GameState.isFlagSet(GameState.KEY_DOWN)))
          {
            menuCursor = (menuCursor == 1 ? 2 : 1);
            GameState.clearFlag(GameState.KEY_UP | GameState.KEY_DOWN);
          }
          else if ((GameState.isFlagSet(GameState.KEY_SOFT_LEFT)) || (GameState.isFlagSet(GameState.KEY_FIRE)))
          {
            if (menuCursor == 2) {
              pendingMenuAction = 4;
            } else {
              menuCursor = (menuState = 0);
            }
            GameState.clearFlag(GameState.KEY_SOFT_LEFT | GameState.KEY_FIRE);
          }
        } else if (menuState == 1) {
          // The restart confirmation follows the same two-row rule; confirming row 2 queues action
          // 1.
          if ((GameState.isFlagSet(GameState.KEY_UP)) || (GameState.isFlagSet(GameState.KEY_DOWN)))
          {
            menuCursor = (menuCursor == 1 ? 2 : 1);
            GameState.clearFlag(GameState.KEY_UP | GameState.KEY_DOWN);
          }
          else if ((GameState.isFlagSet(GameState.KEY_SOFT_LEFT)) || (GameState.isFlagSet(GameState.KEY_FIRE)))
          {
            if (menuCursor == 2) {
              pendingMenuAction = 1;
            } else {
              menuCursor = (menuState = 0);
            }
            GameState.clearFlag(GameState.KEY_SOFT_LEFT | GameState.KEY_FIRE);
          }
        }
        else if (GameState.isFlagSet(GameState.KEY_UP))
        {
          // Wraps: up from item 0 lands on the last item.
          menuCursor = ((menuCursor - 1 + menuItems.length) % menuItems.length);
          GameState.clearFlag(GameState.KEY_UP);
        }
        else if (GameState.isFlagSet(GameState.KEY_DOWN))
        {
          menuCursor = ((menuCursor + 1) % menuItems.length);
          GameState.clearFlag(GameState.KEY_DOWN);
        }
        else if ((GameState.isFlagSet(GameState.KEY_SOFT_LEFT)) || (GameState.isFlagSet(GameState.KEY_FIRE)))
        {
          // A toggleable item flips its own state. Item 4 opens the quit confirmation with row 1
          // preselected, item 1 opens the restart confirmation, and items 0 and 3 fall through to
          // the else branch.
          if (menuToggleable[menuCursor]) {
            toggleStates[menuCursor] = (!toggleStates[menuCursor]);
          } else if (menuCursor == 4)
          {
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
            // For item 0 this queues resume and leaves menuState at 0. For item 3 it enters the
            // help pages at page 0.
            pendingMenuAction = menuCursor;
            menuState = menuCursor;
            MenuScreen.helpPage = 0;
          }
          // Runs after the item-2 toggle flips, so every flip toggles the sound.
          if ((menuCursor == 2) && (menuState == 0)) {
            MenuScreen.toggleSound();
          }
          GameState.clearFlag(GameState.KEY_SOFT_LEFT | GameState.KEY_FIRE);
        }
        // The right soft key is checked even while the menu is sliding in. It backs out of a
        // confirmation or help to the list; from the list it closes the menu and restarts clip 0
        // if racing.
        if (GameState.isFlagSet(GameState.KEY_SOFT_RIGHT))
        {
          if ((menuState == 4) || (menuState == 3) || (menuState == 1))
          {
            menuCursor = (menuState = 0);
            GameState.clearFlag(GameState.KEY_SOFT_RIGHT);
          }
          else
          {
            closeMenu();
            GameState.clearFlag(GameState.KEY_SOFT_RIGHT);
            if (raceState == 2) {
              SoundPlayer.getInstance().playClip(0, true);
            }
          }
        }
        else if (pendingMenuAction == 0)
        {
          closeMenu();
          if (raceState == 2) {
            SoundPlayer.getInstance().playClip(0, true);
          }
        }
        else if (pendingMenuAction == 4)
        {
          closeMenu();
          MenuScreen.returnToMenu();
          // Leaving through the confirmed quit returns menuScreen instead of staying on this
          // screen.
          return GameState.menuScreen;
        }
        else if (pendingMenuAction == 1)
        {
          // The confirmed restart repeats the setup from init(), but leaves the engine inactive.
          ResourceReader.resetStack();
          GameState.requestTimerReset();
          if (!bonusActive)
          {
            carData = MenuScreen.getCarData();
            event = carData[(carData.length - 6)];
            carSlot = carData[(carData.length - 4)];
            targetScore = MenuScreen.getTargetScore();
          }
          // Unlike init, this does not call setGameMode and runs even while bonusActive is set, so
          // a restart in mode 0 always drops back to heat 0 of a new bonus round.
          if (RaceTrack.gameMode == 0)
          {
            heat = 0;
            bonusActive = true;
          }
          RaceTrack.clearTimers();
          if (RaceTrack.gameMode == 1)
          {
            RaceTrack.startRace(event, carSlot, carData, carData, 0);
            RaceTrack.initCheckpoints(4);
          }
          else if (RaceTrack.gameMode == 0)
          {
            RaceTrack.startRace(event + heatLevelOffsets[heat], carSlot, carData, carData, 5);
            RaceTrack.initCheckpoints(0);
          }
          else
          {
            RaceTrack.startRace(event, carSlot, carData, carData, 5);
            RaceTrack.initCheckpoints(0);
          }
          // Queues the intro, then closeMenu lifts the pause and clears the confirming key.
          restartGame(0);
          Engine.setLoading(false);
          closeMenu();
        }
        // While the menu is open no race state advances.
        return this;
      }
      else
      {
        // The right soft key opens the sliding menu in any state but results.
        if ((GameState.isFlagSet(GameState.KEY_SOFT_RIGHT)) && (raceState != 4))
        {
          openMenu(true);
          GameState.clearFlag(GameState.KEY_SOFT_RIGHT);
          return this;
        }
        // A queued transition runs its target's setup once, here, before raceState changes.
        if (nextState != -1)
        {
          switch (nextState)
          {
          case 0: 
          {
            // Follows the player vehicle, moves the camera goal by a random offset on its second
            // coordinate, and snaps there. State 0 then pans the goal back.
            RaceTrack.setCameraVehicle(RaceTrack.vehicleAt(RaceTrack.currentPlayerIndex()));
            RaceTrack.computeCameraPosition(cameraGoal);
            
            cameraGoal[1] -= MathUtil.randomOffset(400);
            RaceTrack.setCameraPoint(cameraGoal);
            RaceTrack.snapCamera();
            hostX = hostStartX;
            charPos = 0;
            textPhase = 0;
            // Later heats of a bonus round skip the message and open directly on a tip.
            if ((bonusActive) && (heat > 0))
            {
              showTip = true;
              textPhase = 1;
            }
            else
            {
              // A tip is shown only when randomBelow(3) returns 0.
              showTip = (GameCanvas.randomBelow(3) == 0);
              // Picks a text pair by mode: mode 0 uses indices 1 and 2, mode 1 uses 3 and 4, mode
              // 2 uses 5 and 6. The message is the first text, then targetScore, then the second.
              int textIndex = 1 + (RaceTrack.gameMode << 1);
              int[] introTextIds = textIdsNormal;
              // The alternate table is used outside career mode, the current event is the last
              // one, or the next event is locked.
              if ((!MenuScreen.careerMode) || (MenuScreen.currentEvent == MenuScreen.EVENT_COUNT - 1) || (!MenuScreen.isUnlocked((byte)(MenuScreen.currentEvent + 1)))) {
                introTextIds = textIdsAlt;
              }
              messageText = Main.texts[introTextIds[textIndex]] + targetScore + Main.texts[introTextIds[textIndex + 1]];
            }
            if (showTip)
            {
              // A repeat of the previous tip moves on to the next one, wrapping 4 to 0.
              // lastTipIndex starts at -1, so the first pick is never moved.
              tipIndex = ((byte)GameCanvas.randomBelow(tipTextIndexes.length));
              if (tipIndex == lastTipIndex) {
                tipIndex = ((byte)((tipIndex + 1) % tipTextIndexes.length));
              }
              lastTipIndex = tipIndex;
              // Maps tip choices 0..4 onto textIdsNormal entries 10..14.
              tipTextId = textIdsNormal[tipTextIndexes[tipIndex]];
            }
            // Boost and lane-change state is reset at the start of every intro.
            nitroCooldown = 0;
            cooldownHeld = false;
            nitroRecharged = false;
            break;
          }
          case 2: 
            // Clears the race and starts the timer, with (false, 0) for mode 0 and (true, 60000)
            // for the others.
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
          // State 4 prepares result pages, state 1 resets the lights, and states 3 and -1 need no
          // setup. Any other value throws, and the catch rethrows it.
          case 4: 
            initResults();
            break;
          case 3: 
            break;
          case 1: 
            resetLights();
            break;
          case -1: 
            break;
          default: 
            throw new Exception("Next state is not valid: " + nextState);
          }
          // nextState is cleared right after use, so each setup runs once per transition.
          raceState = nextState;
          nextState = -1;
        }
        switch (raceState)
        {
        case 0: 
        {
          // The frame pushed for offsetTo's result is popped at the end of this case. The case has
          // no early exit, so push and pop stay paired.
          int[] remaining = MathUtil.offsetTo(RaceTrack.vehicleAt(RaceTrack.currentPlayerIndex()).position, cameraGoal, ResourceReader.pushFrame());
          // The goal moves by cameraPanStep per tick until the remaining offset's second
          // coordinate is no longer positive.
          if (remaining[1] > 0) {
            cameraGoal[1] += cameraPanStep;
          }
          // Reveals two characters per frame. The first confirm shows the whole text at once. The
          // next shows the win text if there is one, and a later confirm moves on to the lights.
          charPos += 2;
          if (GameState.isFlagSet(GameState.KEY_FIRE | GameState.KEY_SOFT_LEFT))
          {
            // For example, with a 40-character text and charPos 10, the press sets charPos to 41,
            // so the whole text shows.
            if (charPos < messageText.length()) {
              charPos = (messageText.length() + 1);
            } else if ((textPhase == 0) && (showTip))
            {
              textPhase = 1;
              charPos = 0;
            }
            else
            {
              setNextState(1);
            }
            GameState.clearFlag(GameState.KEY_FIRE | GameState.KEY_SOFT_LEFT);
          }
          RaceTrack.updateCamera();
          ResourceReader.popFrame();
          break;
        }
        case 1: 
        {
          // Vehicles, camera and row anchors keep updating during the lights, but player input and
          // the race timer wait for state 2.
          int elapsed = GameState.getElapsed();
          // the lights slide in, light one by one, then slide out before the race starts
          if ((lightsY < lightsShownY) && (litCount == 0)) {
            // Moves 24 per tick, so lightsY can pass lightsShownY by up to 23. Sliding in happens
            // only before the first light is on.
            lightsY += 24;
          } else if (lightTimer > 0) {
            lightTimer -= elapsed;
          } else if (litCount < 3)
          {
            lightsOn[(litCount++)] = 1;
            // The third light also holds for a full 180000 before the lights slide out. Because
            // lightTimer can go below zero, the next light comes on the tick after it runs out.
            lightTimer = 180000;
          }
          else if (lightsY > lightsHiddenY)
          {
            lightsY -= 24;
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
          // The countdown runs only while cooldownHeld is false. A press below sets cooldownHeld
          // and reloads 5000.
          if (!cooldownHeld)
          {
            // Converts elapsed time to countdown ticks through getTimeScale and
            // MathUtil.fromFixed, the same conversion used for the race timer and host time.
            int ticks = MathUtil.fromFixed(elapsed * 1000 / GameState.getTimeScale());
            nitroCooldown -= ticks;
            // nitroCooldown + ticks is the value before this frame. nitroRecharged fires only when
            // the countdown drops below zero from a positive value. Landing exactly on zero ends
            // the countdown without firing.
            if (nitroCooldown < 0)
            {
              if (nitroCooldown + ticks > 0)
              {
                nitroRecharged = true;
                rechargeTime = System.currentTimeMillis();
              }
              nitroCooldown = 0;
            }
          }
          // A boost is accepted only when the countdown is 0, and it then restarts the countdown
          // at 5000.
          if ((GameState.isFlagSet(GameState.KEY_UP)) && (nitroCooldown == 0))
          {
            RaceTrack.startPlayerBonus(2);
            GameState.clearFlag(GameState.KEY_UP);
            cooldownHeld = true;
            nitroCooldown = 5000;
          }
          // Brake and steering read the held flags every tick without clearing them, so holding a
          // key acts continuously. Left wins when both are held.
          if (GameState.isFlagSet(GameState.KEY_DOWN)) {
            RaceTrack.setBraking(true);
          } else {
            RaceTrack.setBraking(false);
          }
          if (GameState.isFlagSet(GameState.KEY_LEFT)) {
            RaceTrack.setSteerDirection(1);
          } else if (GameState.isFlagSet(GameState.KEY_RIGHT)) {
            RaceTrack.setSteerDirection(2);
          } else {
            RaceTrack.setSteerDirection(0);
          }
          if (GameState.isFlagSet(GameState.KEY_FIRE))
          {
            RaceTrack.vehicleAt(RaceTrack.currentPlayerIndex()).triggerPowerup();
            GameState.clearFlag(GameState.KEY_FIRE);
          }
          // A lane change to the left is accepted when the countdown is 0 or when steerInput
          // already points left. The same direction can repeat, but switching direction waits for
          // 0.
          if ((GameState.isFlagSet(GameState.KEY_DIGIT_1)) && ((nitroCooldown == 0) || (RacingCar.steerInput < 0)))
          {
            RacingCar.steerInput = -1;
            GameState.clearFlag(GameState.KEY_DIGIT_1);
            cooldownHeld = true;
            nitroCooldown = 5000;
          }
          // Same rule for the right, with steerInput 1.
          if ((GameState.isFlagSet(GameState.KEY_DIGIT_3)) && ((nitroCooldown == 0) || (RacingCar.steerInput > 0)))
          {
            RacingCar.steerInput = 1;
            GameState.clearFlag(GameState.KEY_DIGIT_3);
            cooldownHeld = true;
            nitroCooldown = 5000;
          }
          // Only state 2 advances the race timer. Obstacles spawn only in mode 1.
          RaceTrack.updateTimer(MathUtil.fromFixed(elapsed * 1000 / GameState.getTimeScale()));
          RaceTrack.updateRace(elapsed);
          if (RaceTrack.gameMode == 1) {
            RaceTrack.spawnObstacle(elapsed);
          }
          RaceTrack.updateCamera();
          RaceTrack.updateObstacles(elapsed);
          RaceTrack.computeRowAnchors();
          RaceTrack.updateVehicles();
          RaceTrack.updateTraffic(elapsed);
          RaceTrack.updatePopup(elapsed);
          RaceTrack.updateRaceState(elapsed);
          // Reset every racing tick, so only the finishing tick's award is kept for the results.
          bonusAward = 0;
          int status;
          // The end checks run in order, and at most one fires per tick: mode 1 timer, mode 2
          // timer, vehicle status 1, vehicle status 2. Career awards need scoreTotal >=
          // targetScore in the timed modes.
          if ((RaceTrack.gameMode == 1) && (RaceTrack.isTimerExpired()))
          {
            if ((MenuScreen.careerMode) && (RaceTrack.scoreTotal >= targetScore) && (RaceTrack.currentVehicleStatus() != 2))
            {
              money += 500;
              bonusAward = 500;
            }
            placing = -1;
            setNextState(4);
          }
          else if ((RaceTrack.gameMode == 2) && (RaceTrack.isTimerExpired()))
          {
            placing = RaceTrack.playerPlace();
            if ((MenuScreen.careerMode) && (RaceTrack.scoreTotal >= targetScore) && (placing != 0))
            {
              money += 500;
              bonusAward = 500;
            }
            setNextState(4);
          }
          else if ((status = RaceTrack.currentVehicleStatus()) == 1)
          {
            // Finishing in mode 0 pays 750 in career mode only on heat 2; other modes pay 500.
            // placing comes from playerPlace.
            if (RaceTrack.gameMode == 0)
            {
              if ((MenuScreen.careerMode) && (heat >= 2))
              {
                money += 750;
                bonusAward = 750;
              }
            }
            else if (MenuScreen.careerMode)
            {
              money += 500;
              bonusAward = 500;
            }
            placing = RaceTrack.playerPlace();
            setNextState(4);
          }
          else if (status == 2)
          {
            // Status 2 ends the race with placing 0 and no award.
            placing = 0;
            setNextState(4);
          }
          // These bonus updates still run on the tick that queues the results.
          RaceTrack.tickBonus(elapsed);
          RaceTrack.updateSpeedBonus(elapsed);
          break;
        }
        case 4: 
        {
          GameState result = updateResults();
          // Input is cleared after every result tick, so a press acts once.
          MenuScreen.clearInput();
          return result;
        }
        case 3: 
          break;
        case -1: 
          // Reached only when no transition is queued, for example when restartGame's queued intro
          // was consumed and a later state set -1.
          return GameState.raceScreen;
        default: 
          throw new Exception("Current state is not valid: " + raceState);
        }
      }
      return GameState.raceScreen;
    }
    catch (Throwable thrown)
    {
      // rethrowUnchecked never returns normally. The throw only lets tick end without a return
      // value.
      throw rethrowUnchecked(thrown);
    }
  }
  
  public final void render(Graphics g)
  {
    // With the menu open the race is not repainted; the menu is drawn over a translucent fill
    // instead.
    if (menuOpen)
    {
      int startY = menuBaseY;
      int width = 0;
      int height = 0;
      
      Engine.fillTranslucent(g, 0, 0, ViewportBounds.getSmallWidth(), ViewportBounds.getSmallHeight(), -1073741824);
      // While sliding in, only the translucent layer is drawn.
      if (menuSlide >= menuHeight) {
        // Confirmation screen: the prompt is text 250 for quit or 267 for restart, with two
        // options 30 apart below it. The selected option gets a 24-pixel bar centred on its line.
        if ((menuState == 4) || (menuState == 1))
        {
          if (menuState == 4) {
            Engine.drawWrapped(g, Main.texts[250], 5, startY - ViewportBounds.getSmallHalfHeight(), ViewportBounds.getSmallWidth() - 10, 2, MenuScreen.HELP_LINE_HEIGHT, 3, Main.texts[250].length());
          } else {
            Engine.drawWrapped(g, Main.texts[267], 5, startY - ViewportBounds.getSmallHalfHeight(), ViewportBounds.getSmallWidth() - 10, 2, MenuScreen.HELP_LINE_HEIGHT, 3, Main.texts[267].length());
          }
          startY += 30;
          if (menuCursor == 1)
          {
            g.setColor(6303744);
            g.fillRect(0, startY - 12, ViewportBounds.getSmallWidth(), 24);
          }
          Engine.drawText(g, 2, Main.texts[207], ViewportBounds.getSmallHalfWidth(), startY, 3);
          startY += 30;
          if (menuCursor == 2)
          {
            g.setColor(6303744);
            g.fillRect(0, startY - 12, ViewportBounds.getSmallWidth(), 24);
          }
          Engine.drawText(g, 2, Main.texts[206], ViewportBounds.getSmallHalfWidth(), startY, 3);
        }
        else if (menuState == 3)
        {
          // Help page with an "n/count" counter and arrow sprites 390 and 391 when an earlier or
          // later page exists.
          width = ViewportBounds.getSmallWidth();
          height = ViewportBounds.getSmallHeight();
          Engine.drawWrapped(g, Main.texts[MenuScreen.HELP_TEXT_IDS[MenuScreen.helpPage]], 5, 0, width - 10, 2, MenuScreen.HELP_LINE_HEIGHT, 2, Main.texts[MenuScreen.HELP_TEXT_IDS[MenuScreen.helpPage]].length());
          
          Engine.drawText(g, 2, MenuScreen.helpPage + 1 + "/" + MenuScreen.HELP_PAGE_COUNT, width - (width >> 2), height - (height >> 2) + (height >> 5), 1);
          if (MenuScreen.helpPage > 0) {
            Engine.drawSprite(390, width - (width >> 2) - (width >> 3), height - (height >> 2) + (height >> 5), 0, 0);
          }
          if (MenuScreen.helpPage < MenuScreen.HELP_PAGE_COUNT - 1) {
            Engine.drawSprite(391, width - (width >> 2) + (width >> 3), height - (height >> 2) + (height >> 5), 0, 0);
          }
        }
        else
        {
          // Items are drawn 30 apart from menuBaseY. Toggleable items get the suffix from slot 15
          // when on and slot 16 when off.
          for (int j = 0; j < menuItems.length; j++)
          {
            if (menuCursor == j)
            {
              g.setColor(6303744);
              g.fillRect(0, startY - 12, ViewportBounds.getSmallWidth(), 24);
            }
            String label = Main.texts[textIdsNormal[menuItems[j]]];
            if (menuToggleable[j]) {
              if (toggleStates[j]) {
                label = label + Main.texts[textIdsNormal[15]];
              } else {
                label = label + Main.texts[textIdsNormal[16]];
              }
            }
            Engine.drawText(g, 2, label, ViewportBounds.getSmallHalfWidth(), startY, 3);
            startY += 30;
          }
        }
        // The title is slot 9 for the list, slot 8 for quit confirmation, slot 40 for help, and
        // also slot 9 for restart confirmation.
        int titleId = textIdsNormal[menuTitleIndex];
        if (menuState == 4) {
          titleId = textIdsNormal[8];
        } else if (menuState == 3) {
          titleId = textIdsNormal[40];
        }
        Engine.drawText(g, 1, Main.texts[titleId], ViewportBounds.getSmallHalfWidth(), MenuScreen.TITLE_Y, 65);
        
        MenuScreen.drawSoftkey(g, 0, MenuScreen.RIGHT_SOFTKEY_X);
        // The help page shows only the right soft key.
        if (menuState != 3) {
          MenuScreen.drawSoftkey(g, 2, MenuScreen.LEFT_SOFTKEY_X);
        }
      }
    }
    else if (!MenuScreen.raceHidden)
    {
      // The race view is drawn unless MenuScreen hides it.
      paintState(g);
    }
  }
  
  /**
   * Opens the menu already fully extended, with no slide.
   */
  public final void pause()
  {
    openMenu(false);
  }
  
  public final void resume() {}
  
  /**
   * Setup runs only when the menu is not yet open; the race pause is requested on every call.
   * menuBaseY = centerY - 60 + 20 for the five items.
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
      menuTitleIndex = 9;
      menuState = 0;
      MenuScreen.helpPage = 0;
      // All sound stops when the menu opens. Resume and the right soft key restart clip 0 only
      // while racing.
      SoundPlayer.getInstance().stopAll();
    }
    RaceTrack.startPause();
  }
  
  /**
   * Clears every key so the key that closed the menu does not also act on the race, then lifts the
   * pause.
   */
  private static void closeMenu()
  {
    GameState.clearFlag(GameState.ALL_KEYS);
    menuOpen = false;
    RaceTrack.stopPause();
  }
  
  private static void initResults()
  {
    int i = 0;
    subState = 0;
    barHalfHeight = 0;
    for (i = 0; i < 11; i++) {
      // Rows start staggered off to the left at -120, -170, ..., -620, so lower rows arrive later.
      rowOffsets[i] = (-120 - i * 50);
    }
    fadeAmount = 155;
    resultDone = false;
    for (i = 0; i < 11; i++) {
      if (RaceTrack.scoreByTier[i] > 0) {
        tierScoreTexts[i] = (RaceTrack.scoreByTier[i] + "");
      } else {
        tierScoreTexts[i] = "-";
      }
    }
    SoundPlayer.getInstance().stopAll();
  }
  
  /**
   * Returns raceScreen to stay on this screen. It returns menuScreen when finished, after
   * restarting init() for another bonus attempt if one remains.
   */
  private static GameState updateResults()
  {
    // Each confirm moves to the next page, and pages 1 and 2 restart their bar and fade. After
    // page 2, a further confirm sets resultDone.
    if ((GameState.isFlagSet(GameState.KEY_FIRE)) || (GameState.isFlagSet(GameState.KEY_SOFT_LEFT)))
    {
      GameState.clearFlag(GameState.ALL_KEYS);
      subState += 1;
      if (subState == 1)
      {
        barHalfHeight = 0;
        fadeAmount = 155;
      }
      else if (subState == 2)
      {
        barHalfHeight = 0;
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
      // Pages 0 and 1 ease barHalfHeight toward smallBarHalfHeight by a quarter of the gap plus
      // one, so the target is reached rather than approached forever.
      barHalfHeight = Math.min(smallBarHalfHeight, barHalfHeight + (smallBarHalfHeight - barHalfHeight) / 4 + 1);
      fadeAmount = Math.max(0, fadeAmount - fadeAmount / 4 - 1);
      break;
    case 2: 
      barHalfHeight = Math.min(fullBarHalfHeight, barHalfHeight + (fullBarHalfHeight - barHalfHeight) / 4 + 1);
      fadeAmount = Math.max(0, fadeAmount - fadeAmount / 4 - 1);
      for (int i = 0; i < 11; i++) {
        // Each offset moves a fifth of the way plus one, capped at 0. For example -120 becomes
        // -95, then -75.
        rowOffsets[i] = Math.min(0, rowOffsets[i] - rowOffsets[i] / 5 + 1);
      }
      break;
    }
    int elapsed;
    // The race and obstacles keep moving behind the result pages.
    RaceTrack.updateRace(elapsed = GameState.getElapsed());
    RaceTrack.updateObstacles(elapsed);
    if (resultDone)
    {
      if (bonusActive)
      {
        heat += 1;
        // A bonus round allows up to three attempts (heat 0, 1, 2) while the last placing is
        // 1 to 3. Otherwise bonusActive is cleared and the round ends.
        if ((heat <= 2) && (placing > 0) && (placing <= 3))
        {
          GameState.raceScreen.init();
          return GameState.raceScreen;
        }
        bonusActive = false;
      }
      // A score of 0 is submitted for a wreck (placing 0), or for a mode 0 placing over 3 with
      // heat still <= 2. For example, heat 0 placed 4th makes heat 1 with no retry, so 0 is
      // submitted. Heat 2 placed 2nd makes heat 3, so scoreTotal is submitted.
      if ((placing == 0) || ((RaceTrack.gameMode == 0) && (heat <= 2) && (placing > 3))) {
        MenuScreen.submitScore(0);
      } else {
        MenuScreen.submitScore(RaceTrack.scoreTotal);
      }
      SoundPlayer.getInstance().stopAll();
      return GameState.menuScreen;
    }
    return GameState.raceScreen;
  }
  
  /**
   * The lights start above the screen at lightsHiddenY, with all three unlit.
   */
  private static void resetLights()
  {
    int i = 0;
    if (flashScreen) {
      flashScreen = false;
    }
    // The camera follows the player during the lights.
    RaceTrack.setCameraVehicle(RaceTrack.vehicleAt(RaceTrack.currentPlayerIndex()));
    lightsY = lightsHiddenY;
    lightTimer = 180000;
    litCount = 0;
    for (i = 0; i < 3; i++) {
      lightsOn[i] = 0;
    }
    SoundPlayer.getInstance().stopAll();
  }
  
  private static void paintLights(Graphics g)
  {
    // The race is drawn first so the lights appear over it.
    RaceTrack.render(g);
    for (int i = 0; i < 3; i++)
    {
      // A lit light draws the sprite after 329.
      Engine.drawSprite(329 + lightsOn[i], lightsX + i * lightWidth, lightsY, 0, 0);
    }
  }
  
  private static void paintResults(Graphics g)
  {
    int i = 0;
    g.setColor(0);
    g.fillRect(0, 0, ViewportBounds.getSmallWidth(), ViewportBounds.getSmallHeight());
    // The backdrop bar is 2 * barHalfHeight tall, centred on half height, so it opens outward as
    // barHalfHeight grows.
    Engine.fillTranslucent(g, 0, ViewportBounds.getSmallHalfHeight() - barHalfHeight, ViewportBounds.getSmallWidth(), barHalfHeight << 1, Integer.MIN_VALUE);
    
    // The title drops into place as fadeAmount falls, from y -153 at 155 to y 2 at 0.
    Engine.drawTextClipped(g, 1, Main.texts[textIdsNormal[31]], ViewportBounds.getSmallHalfWidth(), 20 - fadeAmount - 18, 3, fadeAmount);
    // Only rows 2..10 are drawn, 13 pixels apart from y 80. A row's score appears at x 200 once
    // that row reaches offset 0.
    for (i = 2; i < 11; i++)
    {
      Engine.drawTextClipped(g, 2, Main.texts[textIdsNormal[(i + 19)]], 30 + rowOffsets[i], 80 + 13 * (i - 2), 68, rowOffsets[i]);
      if (rowOffsets[i] == 0) {
        Engine.drawTextClipped(g, 2, tierScoreTexts[i], 200, 80 + 13 * (i - 2), 72, 0);
      }
    }
    // The totals and column headers appear only once the last row has arrived.
    if (rowOffsets[10] == 0)
    {
      Engine.drawTextClipped(g, 2, Main.texts[textIdsNormal[30]], 30, 270, 68, 0);
      Engine.drawTextClipped(g, 1, RaceTrack.scoreTotal + "", 200, 252, 72, 0);
      Engine.drawTextClipped(g, 2, Main.texts[textIdsNormal[32]], 30, 53, 68, 0);
      Engine.drawTextClipped(g, 2, Main.texts[textIdsNormal[33]], 200, 53, 72, 0);
    }
    MenuScreen.drawSoftkey(g, 2, MenuScreen.LEFT_SOFTKEY_X);
  }
  
  private static void paintMessage(Graphics g, String text, int showChars)
  {
    // The bar grows 14 pixels per extra wrapped line. For example, lineCount 3 gives barH 56 and,
    // after the 20-pixel lift, yTop 228.
    int barH = 28 + (Engine.lineCount - 1) * 14;
    int yTop = 304 - barH;
    
    yTop -= 20;
    if (text != null) {
      Engine.fillTranslucent(g, 0, yTop, ViewportBounds.getSmallWidth(), barH, Integer.MIN_VALUE);
    } else {
      yTop = 320;
      barH = 0;
    }
    // Slides the host in from hostStartX to hostEndX by a third of the gap plus one per call.
    if (hostX > hostEndX) {
      hostX -= (hostX - hostEndX) / 3 + 1;
    }
    hostTime += MathUtil.fromFixed(GameState.getElapsed() * 1000 / GameState.getTimeScale());
    // Idles on animation 0 for 4000 ticks, then plays animation 1 or 3 once, chosen by
    // randomBelow(2). When draw returns -1 it switches to the next animation (2 or 4) and loops
    // it.
    if (hostPhase == 0)
    {
      if (hostTime > 4000)
      {
        hostPhase += 1;
        hostTime = 0;
        hostAnim = ((GameCanvas.randomBelow(2) << 1) + 1);
      }
      RaceTrack.hostAnimation.draw(g, 0, hostTime, hostX - 45, ViewportBounds.getSmallHeight(), 0, true);
    }
    else if (hostPhase == 1)
    {
      if (RaceTrack.hostAnimation.draw(g, hostAnim, hostTime, hostX - 45, ViewportBounds.getSmallHeight(), 0, false) == -1)
      {
        hostPhase += 1;
        hostTime = 0;
        hostAnim += 1;
      }
    }
    else {
      RaceTrack.hostAnimation.draw(g, hostAnim, hostTime, hostX - 45, ViewportBounds.getSmallHeight(), 0, true);
    }
    // Centres the text block vertically inside the bar.
    int lineY = yTop + barH / 2 - (Engine.lineCount - 1) * 14 / 2;
    if (text != null) {
      Engine.drawWrapped(g, text, 12, lineY, 144, 2, Engine.lineHeights[2] - 3, 4, showChars);
    }
  }
  
  /**
   * Also restarts the host's idle phase, so the host animation begins again after every
   * transition. hostX is reset only in the intro setup.
   */
  private static void setNextState(int state)
  {
    nextState = state;
    
    hostTime = 0;hostPhase = 0;
  }
  
  private static void paintState(Graphics g)
  {
    try
    {
      switch (raceState)
      {
      case 0: 
        RaceTrack.render(g);
        if (textPhase == 0) {
          paintMessage(g, messageText, charPos);
        } else {
          paintMessage(g, Main.texts[textIdsNormal[39]] + Main.texts[tipTextId], charPos);
        }
        if (!menuOpen) {
          MenuScreen.drawSoftkey(g, 23, MenuScreen.LEFT_SOFTKEY_X);
        }
        break;
      case 1: 
        paintLights(g);
        break;
      case 2: 
        // While flashScreen is set, frames alternate: odd frame counts draw the race, and even
        // ones fill 240 by 320 with a solid colour.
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
        // Page 0 shows its outcome icon over the race view.
        if (subState == 0) {
          RaceTrack.render(g);
        }
        if (!menuOpen) {
          switch (subState)
          {
          case 0: 
            int icon = 30;
            // Icon 31 marks a score under target, a wreck, or a bonus attempt placed outside the
            // top 3. Icon 32 overrides it when another bonus attempt follows; heat here is still
            // the value before updateResults increments it.
            if ((RaceTrack.scoreTotal < targetScore) || (placing == 0) || ((RaceTrack.gameMode == 0) && (heat < 2) && (placing > 3))) {
              icon = 31;
            }
            if ((RaceTrack.gameMode == 0) && (heat < 2) && (placing > 0) && (placing <= 3)) {
              icon = 32;
            }
            MenuScreen.titleSprite.draw(g, icon, 0L, 120, 160, 0, false);
            
            MenuScreen.drawSoftkey(g, 2, MenuScreen.LEFT_SOFTKEY_X);
            break;
          case 1: 
            g.setColor(0);
            g.fillRect(0, 0, ViewportBounds.getSmallWidth(), ViewportBounds.getSmallHeight());
            int y = 105;
            int bonusDy = 90;
            // When an award text is shown outside mode 1, the block moves up 30 and the award line
            // moves further down.
            if ((bonusAward != 0) && (RaceTrack.gameMode != 1))
            {
              y -= 30;
              bonusDy += 35;
            }
            // Text slot 34 is shown when a timed mode ended on its timer, and slot 35 otherwise.
            if (((RaceTrack.gameMode != 2) && (RaceTrack.gameMode != 1)) || (!RaceTrack.isTimerExpired())) {
              Engine.drawTextClipped(g, 1, Main.texts[textIdsNormal[35]], ViewportBounds.getSmallHalfWidth(), y - fadeAmount, 3, fadeAmount);
            } else {
              Engine.drawTextClipped(g, 1, Main.texts[textIdsNormal[34]], ViewportBounds.getSmallHalfWidth(), y - fadeAmount, 3, fadeAmount);
            }
            if (fadeAmount == 0)
            {
              Engine.drawTextClipped(g, 2, Main.texts[textIdsNormal[36]], ViewportBounds.getSmallHalfWidth(), y + 50, 3, 0);
              
              Engine.drawTextClipped(g, 1, RaceTrack.scoreTotal + "", ViewportBounds.getSmallHalfWidth(), y + 50, 3, 0);
              if (placing == 0) {
                Engine.drawTextClipped(g, 1, Main.texts[textIdsNormal[37]], ViewportBounds.getSmallHalfWidth(), y + 90, 3, 0);
              } else if (RaceTrack.gameMode != 1)
              {
                Engine.drawTextClipped(g, 2, Main.texts[textIdsNormal[38]], ViewportBounds.getSmallHalfWidth(), y + 90 + 5, 3, 0);
                
                // The place is shown out of 6, and it is omitted for a wreck or in mode 1.
                Engine.drawTextClipped(g, 1, placing + "/6", ViewportBounds.getSmallHalfWidth(), y + 90 + 5, 3, 0);
              }
            }
            if (bonusAward != 0) {
              Engine.drawTextClipped(g, 1, Main.texts[bonusAward == 500 ? 241 : 242], ViewportBounds.getSmallHalfWidth(), y + bonusDy, 3, fadeAmount);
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
        throw new Exception("Current state is not valid: " + raceState);
      }
      // Outside results and with the menu closed, draws a small triangle in the bottom-right
      // corner, with a smaller triangle of another colour inside it.
      if ((!menuOpen) && (raceState != 4))
      {
        g.setColor(0);
        for (int row = 0; row < 7; row++)
        {
          if (row == 0) {
            g.drawLine(ViewportBounds.getSmallWidth() - 16 + row, ViewportBounds.getSmallHeight() - 9 + row, ViewportBounds.getSmallWidth() - 16 + 13 - row, ViewportBounds.getSmallHeight() - 9 + row);
          }
          g.drawLine(ViewportBounds.getSmallWidth() - 16 + row, ViewportBounds.getSmallHeight() - 8 + row, ViewportBounds.getSmallWidth() - 16 + 13 - row, ViewportBounds.getSmallHeight() - 8 + row);
        }
        g.setColor(16711680);
        for (int row = 0; row < 4; row++) {
          g.drawLine(ViewportBounds.getSmallWidth() - 13 + row, ViewportBounds.getSmallHeight() - 7 + row, ViewportBounds.getSmallWidth() - 13 + 7 - row, ViewportBounds.getSmallHeight() - 7 + row);
        }
      }
    }
    catch (Throwable thrown)
    {
      throw rethrowUnchecked(thrown);
    }
  }
  
  static final boolean isMenuOpen()
  {
    return menuOpen;
  }
  
  /**
   * raceState -1 makes paintState draw nothing until the next tick applies the queued intro.
   */
  private static void restartGame(int state)
  {
    raceState = -1;
    setNextState(0);
  }
  
  // rethrows any throwable without wrapping it or declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
  {
    // T is inferred as RuntimeException at the call sites, so checked throwables pass without
    // being declared. The cast is unchecked, so the original object is thrown unchanged.
    throw (T) thrown;
  }
  
  static
  {
    // Light size comes from columns 3 and 4 of sprite 329's table entry. The lights rest at a
    // quarter of half height and hide one light height above the top.
    lightWidth = Engine.spriteTable[329][3];
    // The three lights start at half width minus one light width, so the middle one is centred.
    lightHeight = Engine.spriteTable[329][4];lightsX = ViewportBounds.getSmallHalfWidth() - lightWidth;
    lightsHiddenY = -lightHeight;
    lightsShownY = ViewportBounds.getSmallHalfHeight() / 4;
  }
  
  static
  {
    lightsOn = new byte[3];
  }
  
  static
  {
    // Result pages 0 and 1 open a bar half the screen tall; page 2 opens it to the full height.
    screenHeight = ViewportBounds.getSmallHeight();fullBarHalfHeight = screenHeight / 2;smallBarHalfHeight = screenHeight / 4;
  }
  
  static
  {
    // The host starts one sprite-350 width past the right edge and slides in to the edge. It is
    // drawn 45 pixels left of hostX.
    hostStartX = ViewportBounds.getSmallWidth() + Engine.spriteTable[350][3];hostEndX = ViewportBounds.getSmallWidth();
  }
  
  static
  {
    // Vertical centre used to place the pause menu list.
    centerY = ViewportBounds.getSmallHalfHeight();
  }
}

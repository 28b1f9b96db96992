/*
 * Runs the game as a full-screen canvas whose own thread loops over a byte state machine held in
 * gameState, updating the current state once per frame and then painting it. Platform key
 * callbacks fill shared bit masks, which the loop and paint read and clear. changeState is the
 * single way between states: it runs leave actions for the old state, records previousState, runs
 * enter actions for the new one and asks for a repaint. Gameplay, world drawing and saving go to
 * CityScene, while this class owns the menus, the level-loading screen, scrolling text panels,
 * yes/no prompts and the stored settings record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class KeyInput extends Canvas implements Runnable {
   private static Image splashImage = null;
   private static Image spareImage = null;
   /**
    * Milliseconds added up in state 0 after its first step; once it passes 2000 the level screen
    * (15) is entered.
    */
   private static long elapsedTime = 0L;
   /**
    * Stays true until the first level screen is confirmed; while set, that screen shows texts 44
    * and 45 and confirming leads to the sound prompt (26) instead of play.
    */
   private static boolean firstLaunch = true;
   static boolean hasSavedGame = false;
   static byte gameState = 30; // startup state
   static byte previousState = 30;
   /**
    * Holds the previousState that was current before a state was entered, so leaving state 32 can
    * restore it.
    */
   private static byte interruptedPrevious = 30;
   /**
    * Sub-step inside the current state; changeState resets it to 0, and setupPanel and states 0,
    * 10 and 21 use it to run one-time setup on their first frame.
    */
   static byte stateStep = 0;
   private boolean running = false;
   static boolean needsRepaint = false;
   static boolean soundEnabled = false;
   static boolean musicEnabled = true;
   private static boolean vibrationEnabled = true;
   /**
    * Camera sweep direction for sweepCamera: 1 moves cameraX up, -1 moves it down.
    */
   private static int direction = 1;
   static TextRenderer titleText = null;
   static Oscillator scroller = null;
   public static int currentLevel = 0;
   public static int maxUnlocked = 0;
   private static int selectedLevel = 0;
   private static TextRenderer messageText = null;
   static DoomCity midlet;
   private static Level level = null;
   /**
    * Set on a press, cleared on release or repeat and wiped by clearKeys at the end of each paint,
    * so isHeld sees a press once, up to the next drawn frame.
    */
   private static int heldKeys = 0;
   /**
    * Set on press and repeat and cleared on release and by every changeState, but not by
    * clearKeys, so it stays set while a key is down and drives continuous scrolling via isPressed.
    */
   static int pressedKeys = 0;
   private static int releasedKeys = 0;
   private static int lastKey = 0;
   /**
    * Set by a quick second press during play and cleared by clearKeys after the next paint.
    */
   private static int doubleTapKey = 0;
   private static long lastKeyTime = 0L;
   private static ListMenu mainMenu = null;
   private static ListMenu pauseMenu = null;
   private static ListMenu optionsMenu = null;
   private static ListMenu settingsMenu = null;
   private static ListMenu newGameMenu = null;
   private static ListMenu levelSelectMenu = null;
   private static ListMenu languageMenu = null;
   private static TextRenderer loadingText = null;
   private static TextRenderer helpText = null;
   static String headerText;
   private static int textX;
   /**
    * Avatar frame drawn in the text panel; -1 means none, and leaving state 29 resets it to -1.
    */
   static int avatarIndex = -1;
   private static int panelX;
   private static int panelY;
   private static int panelHeight;
   private static int lineHeight = 0;
   /**
    * First panel line shown; starts at -1, which draws the same lines as 0.
    */
   private static int scrollOffset = 0;
   static Oscillator bobber = null;
   /**
    * Height of the state 29 panel: four lines of font 5 plus 10 pixels of padding.
    */
   private static int infoPanelHeight = 4 * TextRenderer.fontHeights[5] + 10;
   private static Oscillator levelAnim = null;
   /**
    * Two bottom-corner labels: slot 0 is drawn from the left edge, slot 1 from the right edge.
    */
   private static TextRenderer[] overlayTexts;
   /**
    * Width of one cell of the corner sheet; stays 1 until that image loads, then is its width
    * divided by 3.
    */
   private static int cornerSize = 1;
   private static Image cornersImage = null;
   private static Image[] bulletImages = new Image[3];
   /**
    * Frame index per indicator slot; allocated with 18 slots on the first loading step.
    */
   private static int[] bulletFrames;
   /**
    * Added to the current slot's frame each frame in state 15; flips sign after every full pass.
    */
   private static int bulletStep = 1;
   private static int bulletIndex = 1;

   /**
    * Builds the shared oscillators only once, since they are static, then starts the loop thread;
    * the thread runs run() at once, so the static fields must be usable before this returns.
    */
   public KeyInput(DoomCity app) {
      if(bobber == null) {
         int[] offsets = new int[]{0, 0, 5, -5, 5, -5, 0, 0};
         int[] durations = new int[]{3103, 50, 100, 100, 100, 50, 3103};
         bobber = new Oscillator(offsets, durations, true);
      }

      if(scroller == null) {
         // In state 21 scroller.value is used as the title's y, so these positions are the title's
         // start above the top edge and its rest at row 64.
         int[] positions = new int[]{-TextRenderer.fontHeights[6], 64};
         int[] durations = new int[]{500};
         scroller = new Oscillator(positions, durations, false);
         // Kept idle until changeState(21) restarts it.
         scroller.active = false;
      }

      this.setFullScreenMode(true);
      midlet = app;
      (new Thread(this)).start();
   }

   /**
    * During play (state 10), a second press of the last pressed key within 250 ms sets
    * doubleTapKey and skips the held and pressed masks. Example: presses at 1000, 1200 and 1300 ms
    * give one normal press and then two double taps, since each press moves lastKeyTime.
    */
   public final void keyPressed(int keyCode) {
      int key = KeyMapper.mapKey(keyCode);
      // A new press cancels any release still recorded for the key.
      releasedKeys &= ~key;
      // a second press of the same key within 250 ms counts as a double tap while playing
      if(gameState == 10 && (lastKey & key) != 0 && System.currentTimeMillis() - lastKeyTime <= 250L) {
         doubleTapKey = key;
      } else {
         heldKeys |= key;
         pressedKeys |= key;
      }

      lastKey = key;
      lastKeyTime = System.currentTimeMillis();
   }

   public final void keyReleased(int keyCode) {
      int key = KeyMapper.mapKey(keyCode);
      heldKeys &= ~key;
      releasedKeys |= key;
      pressedKeys &= ~key;
   }

   /**
    * A repeat keeps the key in pressedKeys but drops it from heldKeys, so isHeld fires once per
    * press while isPressed keeps firing as the key auto-repeats.
    */
   public final void keyRepeated(int keyCode) {
      int key = KeyMapper.mapKey(keyCode);
      pressedKeys |= key;
      releasedKeys &= ~key;
      heldKeys &= ~key;
   }

   /**
    * True if any bit of mask is held; a mask with several bits matches any of those keys.
    */
   static boolean isHeld(int mask) {
      return (heldKeys & mask) != 0;
   }

   /**
    * True if any bit of mask is in pressedKeys or heldKeys, so it also matches a short press that
    * was released before the frame ran.
    */
   static boolean isPressed(int mask) {
      boolean result;
      if((pressedKeys & mask) != 0) {
         result = true;
      } else if((heldKeys & mask) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   static boolean isDoubleTapped(int mask) {
      return (doubleTapKey & mask) != 0;
   }

   /**
    * pressedKeys is left alone so keys still down stay visible to isPressed on later frames.
    */
   static void clearKeys() {
      heldKeys = 0;
      releasedKeys = 0;
      doubleTapKey = 0;
   }

   /**
    * Each pass measures the time since the previous pass started and passes it as delta to the
    * state's update. It then repaints synchronously if needed and sleeps to keep a pass at least
    * 50 ms long.
    */
   public final void run() {
      gameState = 30;
      stateStep = 0;
      long frameStart = System.currentTimeMillis();
      boolean exiting = false;

      // The pass that finds gameState at -1 still runs case -1, which saves, and then ends the loop.
      while(!exiting) {
         exiting = gameState == -1;
         long frameTime = System.currentTimeMillis() - frameStart;
         frameStart = System.currentTimeMillis();
         // Cleared each pass; states that change the screen set it again, and changeState also
         // sets it.
         needsRepaint = false;
         int delta = (int)frameTime;
         switch(gameState) {
         case -1:
            CityScene.saveGame();
            saveSettings();
            break;
         case 0:
            updateLoading(delta);
            break;
         case 10:
            if(stateStep == 0) {
               ++stateStep;
            }

            // CityScene.update reports whether the scene changed, and that result decides the
            // repaint.
            needsRepaint |= CityScene.update(delta);
            // Any key in mask 262176 during play opens the pause menu.
            if(isHeld(262176)) {
               changeState((byte)14);
            }
            break;
         case 11:
            updateMenu(mainMenu, delta);
            sweepCamera(delta);
            break;
         case 12:
            sweepCamera(delta);
            updateMenu(newGameMenu, delta);
            break;
         case 13: {
            // When settings were opened from pause (14), the camera is left still so the paused
            // world does not move.
            if(previousState != 14) {
               sweepCamera(delta);
            }

            ListMenu menu = settingsMenu;
            // The settings entries carry targets 0, 1 and 19; an entry the menu reports as not
            // valid is taken as a state change, and 19 becomes previousState in changeState.
            menu.navigate(delta, true);
            if(isHeld(4240)) {
               if(!menu.isValid()) {
                  changeState(menu.getValue());
               } else {
                  switch(menu.getSelected()) {
                  case 0:
                     // The assignment stores the checkbox value; turning sound on plays track 1
                     // when reached from pause and track 0 otherwise.
                     if(soundEnabled = menu.isChecked()) {
                        if(previousState == 14) {
                           Sound.play(1);
                        } else {
                           Sound.play(0);
                        }
                     } else {
                        Sound.stop();
                     }
                     break;
                  case 1:
                     // Turning music on fades sound over 400; turning it off does nothing further
                     // here.
                     if(musicEnabled = menu.isChecked()) {
                        Sound.fade(400);
                     }
                     break;
                  case 2:
                     vibrationEnabled = menu.isChecked();
                     break;
                  default:
                     break;
                  }
               }
            }
            break;
         }
         case 14:
            updateMenu(pauseMenu, delta);
            break;
         case 15: {
            // The screen waits until the level reports stage 10 and the indicator index has
            // wrapped back to slot 0. Only then does a key in mask 4240 leave it.
            if(level != null && level.getStage() == 10 && bulletIndex == 0) {
               if(isHeld(4240)) {
                  level = null;
                  messageText = null;
                  if(firstLaunch) {
                     Sound.reset();
                     firstLaunch = false;
                     CityScene.cameraX = 0;
                     direction = 1;
                     changeState((byte)26);
                  } else {
                     Sound.stop();
                     if(soundEnabled) {
                        Sound.play(1);
                     }

                     changeState((byte)10);
                  }
               } else if(overlayTexts[0] == null) {
                  setOverlayText(SpriteConfig.texts[62], null);
               }
            } else {
               // advance the loading indicator, reversing direction after the last bullet
               bulletFrames[bulletIndex] += bulletStep;
               byte reachedEnd = 0;
               if(bulletFrames[bulletIndex] >= bulletImages.length) {
                  reachedEnd = 1;
                  bulletFrames[bulletIndex] = bulletImages.length - 1;
               }

               if(bulletFrames[bulletIndex] < 0) {
                  reachedEnd = 1;
                  bulletFrames[bulletIndex] = 0;
               }

               if(reachedEnd != 0) {
                  ++bulletIndex;
                  if(bulletIndex >= bulletFrames.length) {
                     bulletIndex = 0;
                     bulletStep = -bulletStep;
                  }
               }
            }

            // Panel starts at row 63 and is not closable; it must be set up every frame so its
            // first call runs step 0.
            setupPanel(5, 63, 65 - TextRenderer.fontHeights[6], false);
            needsRepaint = true;
            break;
         }
         case 16:
            setupPanel(5, 5, 78, true);
            break;
         case 17:
            setupPanel(5, 5, 78, true);
            break;
         case 18:
            sweepCamera(delta);
            updateMenu(optionsMenu, delta);
            needsRepaint = true;
            break;
         case 20: {
            sweepCamera(delta);
            ListMenu menu = levelSelectMenu;
            menu.navigate(delta, false);
            if(isHeld(4240)) {
               if(!menu.isValid()) {
                  changeState(menu.getValue());
               } else if(menu.isChecked()) {
                  if(menu.getSelected() == 0) {
                     selectedLevel = 0;
                  } else {
                     // Entry 0 starts level 0 and entry k starts level (k-1)*3+1. For example,
                     // entry 2 gives level 4 and entry 5 gives level 13.
                     selectedLevel = (menu.getSelected() - 1) * 3 + 1;
                  }

                  // With hasSavedGame set, the choice first goes to the confirmation prompt (23).
                  // Otherwise the level starts at once and hasSavedGame is turned on.
                  if(hasSavedGame) {
                     changeState((byte)23);
                  } else {
                     currentLevel = selectedLevel;
                     saveSettings();
                     setHasSavedGame(true);
                     ((Player)CityScene.player).resetState();
                     CityScene.saveGame();
                     changeState((byte)15);
                  }
               }
            }
            break;
         }
         case 21:
            // Step 0 waits for the title to scroll in, step 1 waits for a key in mask 4240 and
            // reruns the scroller, and step 2 waits for it to finish. It then goes to the main
            // menu with the camera reset.
            switch(stateStep) {
            case 0:
               if(!scroller.active) {
                  ++stateStep;
               }
               break;
            case 1:
               if(isHeld(4240)) {
                  ++stateStep;
                  scroller.restart();
               }
               break;
            case 2:
               if(!scroller.active) {
                  if(soundEnabled) {
                     Sound.play(0);
                  }

                  changeState((byte)11);
                  CityScene.cameraX = 0;
                  direction = 1;
               }
               break;
            default:
               break;
            }

            // Java evaluates scroller.value before advance runs, so this compares the old position
            // with the new one and repaints only on movement.
            needsRepaint |= scroller.value != scroller.advance(delta);
            needsRepaint |= CityScene.update(delta);
            break;
         default:
            break;
         // Yes/no prompt: mask 16 goes to the main menu and restarts track 0, mask 32 returns to
         // previousState.
         case 22:
            if(isHeld(16)) {
               changeState((byte)11);
               Sound.stop();
               if(soundEnabled) {
                  Sound.play(0);
               }
            } else if(isHeld(32)) {
               changeState(previousState);
            }
            break;
         // Confirms starting the level chosen in state 20 while hasSavedGame is set.
         case 23:
            if(isHeld(16)) {
               currentLevel = selectedLevel;
               setHasSavedGame(true);
               ((Player)CityScene.player).resetState();
               CityScene.saveGame();
               changeState((byte)15);
            } else if(isHeld(32)) {
               changeState(previousState);
            }
            break;
         // Mask 16 moves to -1, which makes the loop save and end on its next pass.
         case 24:
            if(isHeld(16)) {
               changeState((byte)-1);
            } else if(isHeld(32)) {
               changeState(previousState);
            }
            break;
         case 25:
            if(isHeld(16)) {
               changeState((byte)27);
            } else if(isHeld(32)) {
               Sound.stop();
               if(soundEnabled) {
                  Sound.play(0);
               }

               changeState((byte)11);
            }
            break;
         case 26:
            sweepCamera(delta);
            // Any key in mask 48 answers the sound prompt; sound is turned on only if mask 16 was
            // among them, and the settings checkbox is set to match.
            if(isHeld(48)) {
               if(soundEnabled = isHeld(16)) {
                  Sound.play(0);
               }

               settingsMenu.setChecked(0, soundEnabled);
               changeState((byte)11);
            }

            needsRepaint = true;
            break;
         case 27:
            // Mask 16 asks the platform to open the SiteURL-online property and destroys the app;
            // if no handler exists, the exception is printed and the state stays.
            if(isHeld(16)) {
               try {
                  midlet.platformRequest(midlet.getAppProperty("SiteURL-online"));
                  midlet.destroyApp(true);
               } catch (ConnectionNotFoundException e) {
                  e.printStackTrace();
               }
            }

            sweepCamera(delta);
            setupPanel(5, 5, 78, true);
            needsRepaint = true;
            break;
         case 28:
            try {
               // -1 is set before the request, so the loop saves and ends even if the request
               // throws.
               changeState((byte)-1);
               midlet.platformRequest(midlet.getAppProperty("More-Games"));
               midlet.destroyApp(true);
            } catch (ConnectionNotFoundException e) {
               e.printStackTrace();
            }
            break;
         case 29:
            // setupPanel sets panelY to 5 on its first call, and levelAnim then overwrites it each
            // frame, so the panel slides in from above the screen.
            setupPanel(5, 5, infoPanelHeight, false);
            if(levelAnim != null) {
               panelY = levelAnim.advance(delta);
            }

            if(isHeld(4240)) {
               changeState((byte)10);
            }

            needsRepaint = true;
            break;
         case 30:
            // A failed load leaves splashImage null, and paint for state 0 then draws only black.
            if(splashImage == null) {
               try {
                  splashImage = ResourceLoader.loadImage("other/splash");
               } catch (Exception e) {
                  System.out.println("splash " + splashImage);
               }
            }

            changeState((byte)31);
            break;
         case 31: {
            ListMenu menu = languageMenu;
            menu.navigate(delta, true);
            if(isHeld(4240)) {
               // Language entries are built from texts 1 onward, so entry n stands for text index
               // n + 1.
               SpriteConfig.index = menu.getSelected() + 1;
               changeState(menu.getValue());
            }
            break;
         }
         case 32:
            // Sound is stopped on every pass of this state. Any key (mask -1 has all bits) returns
            // to the interrupted state, restarting track 1 when that state is 10, 14 or 29 and
            // track 0 otherwise.
            Sound.stop();
            if(isHeld(-1)) {
               if(soundEnabled) {
                  if(previousState != 14 && previousState != 29 && previousState != 10) {
                     Sound.play(0);
                  } else {
                     Sound.play(1);
                  }
               }

               changeState(previousState);
            }

            needsRepaint |= scroller.value != scroller.advance(delta);
            needsRepaint |= CityScene.update(delta);
         }

         if(needsRepaint) {
            needsRepaint = false;
            this.repaint();
            this.serviceRepaints();
         }

         Thread.yield();

         // cap the loop at one frame per 50 ms
         try {
            long spent;
            // Example: a pass that took 12 ms sleeps 38 ms more; a pass of 50 ms or longer does
            // not sleep.
            if((spent = System.currentTimeMillis() - frameStart) < 50L) {
               Thread.sleep(50L - spent);
            }
         } catch (Exception e) {
         }
      }

      Thread.yield();
      // Reached only after the pass that ran case -1.
      midlet.destroyApp(true);
   }

   static void changeState(byte newState) {
      // 19 means "go back to the previous state"
      if(newState == 19) {
         newState = previousState;
      }

      setOverlayText(null, null);
      // Leave actions for the state being left: state 0 drops the splash image, 13 stores the
      // settings, 29 removes the avatar and 31 drops its loading text.
      switch(gameState) {
      case 0:
         splashImage = null;
         break;
      case 13:
         saveSettings();
         break;
      case 29:
         avatarIndex = -1;
         break;
      case 31:
         loadingText = null;
      }

      stateStep = 0;
      // State 32 is never stored as previousState, and returning from it gives back the previousState
      // that the interrupted state had.
      if(gameState != 32) {
         interruptedPrevious = previousState;
         previousState = gameState;
      } else {
         previousState = interruptedPrevious;
      }

      gameState = newState;
      needsRepaint = true;
      // Enter actions for the new state.
      switch(gameState) {
      case 10:
         // During play only the right label is shown.
         setOverlayText(null, "| |");
         break;
      case 11:
      case 13:
      case 14:
         stateStep = 0;
         break;
      case 15:
         // Clears the previous scene and resets the indicator to its first-pass start: slot 0 at
         // frame 2, the rest at 0, index 1, step forward.
         CityScene.entities = null;
         CityScene.mapObjects = null;
         CityScene.spawnWave = 0;
         CityScene.dialog = null;
         bulletIndex = 1;

         for(int i = 1; i < bulletFrames.length; ++i) {
            bulletFrames[i] = 0;
         }

         bulletFrames[0] = 2;
         bulletStep = 1;
         level = new Level();
         String title;
         if(firstLaunch) {
            title = SpriteConfig.texts[44];
            headerText = SpriteConfig.texts[45];
         } else {
            title = SpriteConfig.texts[39] + " " + (currentLevel + 1);
            headerText = SpriteConfig.texts[46 + currentLevel];
         }

         messageText = new TextRenderer(title, 6, 128, (byte)0);
         SpriteSet.init();
         // Map names are padded to two digits: level 3 gives "map03" and level 12 gives "map12".
         String mapName = "map" + (currentLevel < 10?"0":"") + currentLevel;
         level.load(mapName);
         System.gc();
         break;
      case 16:
         headerText = SpriteConfig.texts[29];
         setOverlayText(null, SpriteConfig.texts[11]);
         break;
      case 17:
         headerText = SpriteConfig.texts[30];
         setOverlayText(null, SpriteConfig.texts[11]);
         break;
      case 20:
         // every third level unlocks another menu entry
         for(int i = 0; i * 3 < maxUnlocked + 3; ++i) {
            levelSelectMenu.setChecked((byte)i, true);
         }
         break;
      case 21:
         if(soundEnabled) {
            Sound.stop();
         }

         scroller.restart();
         setOverlayText(SpriteConfig.texts[9], null);
         break;
      case 22:
         titleText = new TextRenderer(SpriteConfig.texts[40], 6, 128, (byte)0);
         setOverlayText(SpriteConfig.texts[13], SpriteConfig.texts[14]);
         break;
      case 23:
         titleText = new TextRenderer(SpriteConfig.texts[41], 6, 128, (byte)0);
         setOverlayText(SpriteConfig.texts[13], SpriteConfig.texts[14]);
         break;
      case 24:
         titleText = new TextRenderer(SpriteConfig.texts[42], 6, 128, (byte)0);
         setOverlayText(SpriteConfig.texts[13], SpriteConfig.texts[14]);
         break;
      case 25:
         titleText = new TextRenderer(SpriteConfig.texts[43], 6, 128, (byte)0);
         setOverlayText(SpriteConfig.texts[13], SpriteConfig.texts[14]);
         break;
      case 26:
         titleText = new TextRenderer(SpriteConfig.texts[65], 6, 128, (byte)0);
         setOverlayText(SpriteConfig.texts[13], SpriteConfig.texts[14]);
         break;
      case 27:
         headerText = SpriteConfig.texts[66];
         setOverlayText(SpriteConfig.texts[16], SpriteConfig.texts[11]);
         break;
      case 29:
         // levelAnim is made once and reused; its positions go from fully above the screen to row
         // 5.
         if(levelAnim == null) {
            int[] positions = new int[]{-infoPanelHeight, 5};
            int[] durations = new int[]{500};
            levelAnim = new Oscillator(positions, durations, false);
         } else {
            levelAnim.restart();
         }

         setOverlayText(SpriteConfig.texts[9], null);
         break;
      case 31:
         SpriteConfig.load("ln");
         CityScene.hud = Atlas.load("gui");
         CityScene.avatars = Atlas.load("avatars");
         // Languages are texts 1 onward; every entry targets state 0, so any choice goes on to
         // loading.
         String[] names = new String[SpriteConfig.texts.length - 1];
         byte[] targets = new byte[SpriteConfig.texts.length - 1];

         for(int i = 1; i < SpriteConfig.texts.length; ++i) {
            names[i - 1] = SpriteConfig.texts[i];
            targets[i - 1] = 0;
         }

         languageMenu = new ListMenu(names, targets, 69);
         loadingText = new TextRenderer("", 6, 128, (byte)0);
         setOverlayText(null, null);
         break;
      case 32:
         if(soundEnabled) {
            Sound.stop();
         }

         titleText = new TextRenderer(SpriteConfig.texts[80], 6, 128, (byte)0);
         setOverlayText(SpriteConfig.texts[9], null);
      }

      // Clearing pressedKeys keeps the key that caused the change from carrying into the new
      // state; held bits go at the next paint, which needsRepaint brings about.
      pressedKeys = 0;
   }

   /**
    * Draws the screen for the current state, then the corner labels, then clears the one-shot key
    * masks, so key state is used up per drawn frame.
    */
   public final void paint(Graphics g) {
      switch(gameState) {
      case 0:
         g.setColor(0);
         g.setClip(0, 0, 128, 128);
         g.fillRect(0, 0, 128, 128);
         if(splashImage != null) {
            g.drawImage(splashImage, 0, 0, 20);
         }
         break;
      case 10:
         drawWorld(g, (byte)0);
         break;
      case 11:
         drawWorld(g, (byte)2);
         drawMenu(g, mainMenu);
         break;
      case 12:
         drawWorld(g, (byte)2);
         drawMenu(g, newGameMenu);
         break;
      case 13: {
         byte ambient = 2;
         if(previousState == 14) {
            ambient = 1;
         }

         drawWorld(g, ambient);
         drawMenu(g, settingsMenu);
         break;
      }
      case 14:
         drawWorld(g, (byte)1);
         drawMenu(g, pauseMenu);
         break;
      case 15: {
         fillScreen(g, 0);
         if(CityScene.hud != null) {
            CityScene.drawHudItem(g, 128 - CityScene.hud.getWidth(13) >> 1, 0, 13, true);
         }

         // The level title is hidden only on the first launch once the prompt label shows.
         if(!firstLaunch || firstLaunch && overlayTexts[0] == null) {
            // The title's lines are lifted by their total height so the last one ends just above
            // row 63, where the panel starts.
            messageText.drawTextRange(g, 64, 63 - TextRenderer.fontHeights[6] * messageText.lineCount, 0, messageText.lineCount - 1);
         }

         drawPanel(g, false);
         if(overlayTexts[0] == null) {
            // loading indicator
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            for(int i = 0; i < bulletFrames.length; ++i) {
               // Anchor 36 is BOTTOM|LEFT, so slots stand on row 125, 6 pixels apart from x 10
               // (slot 17 at x 112).
               g.drawImage(bulletImages[bulletFrames[i]], 10 + i * 6, 125, 36);
            }

            g.setClip(clipX, clipY, clipWidth, clipHeight);
         }
         break;
      }
      case 16:
         drawWorld(g, (byte)2);
         drawPanel(g, true);
         break;
      case 17:
         drawWorld(g, (byte)2);
         drawPanel(g, true);
         break;
      case 18:
         drawWorld(g, (byte)2);
         drawMenu(g, optionsMenu);
         break;
      case 20:
         drawWorld(g, (byte)2);
         drawMenu(g, levelSelectMenu);
         break;
      case 21: {
         drawWorld(g, (byte)1);
         int textY = scroller.value;
         // On the way out the title is shifted by 64 plus one line height, so scroller positions
         // of -h and 64 become 64 and 128 + h and the title slides off the bottom.
         if(stateStep == 2) {
            textY += 64 + TextRenderer.fontHeights[6];
         }

         titleText.drawText(g, 64, textY, 1);
         break;
      }
      case 22:
      case 23:
      case 24:
      case 25:
      case 26: {
         // Only state 22 uses ambient 1; the other prompts use 2.
         byte ambient = 1;
         if(gameState == 23) {
            ambient = 2;
         } else if(gameState == 24) {
            ambient = 2;
         } else if(gameState == 25) {
            ambient = 2;
         } else if(gameState == 26) {
            ambient = 2;
         }

         drawWorld(g, ambient);
         titleText.drawText(g, 64, 35, 1);
         break;
      }
      case 27:
         drawWorld(g, (byte)2);
         drawPanel(g, true);
         break;
      case 29:
         drawWorld(g, (byte)1);
         drawPanel(g, true);
         break;
      case 31:
         g.setColor(0);
         g.setClip(0, 0, 128, 128);
         g.fillRect(0, 0, 128, 128);
         if(loadingText != null) {
            loadingText.drawLine(g, 64, 52, 0, 1);
         }

         drawMenu(g, languageMenu);
         break;
      case 32:
         g.setColor(0);
         g.fillRect(0, 0, 128, 128);
         titleText.drawText(g, 64, 35, 1);
      }

      // soft key labels
      if(overlayTexts != null) {
         if(overlayTexts[0] != null) {
            g.setClip(0, 0, 128, 128);
            overlayTexts[0].drawLine(g, 1, Palette.BOTTOM_Y, 0, 4);
         }

         if(overlayTexts[1] != null) {
            g.setClip(0, 0, 128, 128);
            overlayTexts[1].drawLine(g, 127, Palette.BOTTOM_Y, 0, 8);
         }
      }

      // Key presses count only until the next drawn frame, since paint is driven by
      // serviceRepaints in run.
      clearKeys();
   }

   private static void drawMenu(Graphics g, ListMenu menu) {
      g.setClip(0, 0, 128, 128);
      menu.paint(g, 52);
   }

   /**
    * Step 0 loads indicator images, text config, stored settings and all menus in one frame. Later
    * frames only count time until the level screen starts.
    */
   private static void updateLoading(int delta) {
      if(stateStep == 0) {
         for(int i = 0; i < bulletImages.length; ++i) {
            try {
               bulletImages[i] = ResourceLoader.loadImage("other/bullet_" + i);
            } catch (Exception e) {
            }
         }

         bulletFrames = new int[18];
         bulletFrames[0] = 2;
         System.gc();
         needsRepaint = true;
         ++stateStep;
         // The config name is the chosen language's text with line breaks turned into spaces and
         // ends trimmed.
         SpriteConfig.load(SpriteConfig.texts[SpriteConfig.index].replace('\n', ' ').trim());

         // saved settings: level, unlocked level, sound, music, vibration
         try {
            RecordStore store;
            // Opened without create, so on the first run the store is missing, the exception is
            // swallowed and the field defaults stay.
            byte[] record = (store = RecordStore.openRecordStore("DoomCityStatic", false)).getRecord(1);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
            currentLevel = input.readByte();
            maxUnlocked = input.readByte();
            soundEnabled = input.readBoolean();
            musicEnabled = input.readBoolean();
            vibrationEnabled = input.readBoolean();
            input.close();
            store.closeRecordStore();
         } catch (Exception e) {
         }

         // Each menu's byte array gives the state entered for the matching entry.
         mainMenu = new ListMenu(new String[]{SpriteConfig.texts[17], SpriteConfig.texts[63], SpriteConfig.texts[18], SpriteConfig.texts[19], SpriteConfig.texts[20], SpriteConfig.texts[22]}, new byte[]{12, 27, 13, 16, 17, 24}, 69);
         pauseMenu = new ListMenu(new String[]{SpriteConfig.texts[27], SpriteConfig.texts[18], SpriteConfig.texts[28]}, new byte[]{10, 13, 22}, 69);
         optionsMenu = new ListMenu(new String[]{SpriteConfig.texts[63], SpriteConfig.texts[64], SpriteConfig.texts[11]}, new byte[]{27, 28, 11}, 69);
         // Settings checkboxes start from the values just loaded.
         settingsMenu = new ListMenu(new String[]{SpriteConfig.texts[25], SpriteConfig.texts[26], SpriteConfig.texts[11]}, new byte[]{0, 1, 19}, new boolean[]{soundEnabled, musicEnabled}, SpriteConfig.texts[13], SpriteConfig.texts[14], 8, 69);
         newGameMenu = new ListMenu(new String[]{SpriteConfig.texts[23], SpriteConfig.texts[24], SpriteConfig.texts[11]}, new byte[]{20, 15, 11}, 69);
         // Only the first level entry starts enabled; changeState(20) enables more from
         // maxUnlocked.
         levelSelectMenu = new ListMenu(new String[]{SpriteConfig.texts[32], SpriteConfig.texts[33], SpriteConfig.texts[34], SpriteConfig.texts[35], SpriteConfig.texts[36], SpriteConfig.texts[37], SpriteConfig.texts[11]}, new byte[]{15, 15, 15, 15, 15, 15, 12}, new boolean[]{true, false, false, false, false, false}, "", "\\", 4, 69);
      } else {
         elapsedTime += delta;
         if(elapsedTime > 2000L) {
            changeState((byte)15);
         }

      }
   }

   private static void drawWorld(Graphics g, byte ambient) {
      // Background colour is picked per level from the palette, so currentLevel must be a valid
      // index into it.
      fillScreen(g, Palette.cityPalette[currentLevel]);
      CityScene.render(g, ambient);
      g.setClip(0, 0, 128, 128);
   }

   /**
    * The camera drifts up at delta/16 per frame and snaps back at delta/4, four times faster. With
    * delta 50 that is +3 then -12, and a delta under 16 does not move it forward at all.
    */
   private static void sweepCamera(int delta) {
      if(direction == 1) {
         CityScene.cameraX += delta / 16;
         if(CityScene.cameraX >= CityScene.cameraMaxX) {
            direction = -1;
         }
      } else {
         CityScene.cameraX -= delta / 4;
         if(CityScene.cameraX <= CityScene.tileSize) {
            direction = 1;
         }
      }

   }

   private static void drawPanel(Graphics g, boolean framed) {
      // Nothing is drawn until setupPanel has run its first step in this state.
      if(stateStep != 0) {
         g.setClip(0, 0, 128, 128);
         // visibleLines - 1 lines of text fit in the panel.
         int visibleLines = panelHeight / lineHeight;
         if(framed) {
            int x = panelX;
            int y = panelY;
            int width = 128 - (panelX << 1);
            int height = panelHeight;
            int fillColor = 2832701;
            // A failed load leaves cornersImage null and cornerSize at 1.
            if(cornersImage == null) {
               try {
                  Image image = ResourceLoader.loadImage("other/corners_text");
                  cornerSize = (cornersImage = image).getWidth() / 3;
               } catch (Exception e) {
               }
            }

            int i;
            g.setClip(x, y, width, height);
            g.setColor(fillColor);
            g.fillRect(x + cornerSize, y + cornerSize, width - 2 * cornerSize, height - 2 * cornerSize);

            // top and bottom edges
            for(i = 1; i < width / cornerSize; ++i) {
               g.setClip(x + cornerSize * i, y, cornerSize * (i + 2) < width?cornerSize:width - cornerSize * (i + 1), cornerSize);
               g.drawImage(cornersImage, x + cornerSize * (i - 1), y, 20);
               g.setClip(x + cornerSize * i, y + height - cornerSize, cornerSize * (i + 2) < width?cornerSize:width - cornerSize * (i + 1), cornerSize);
               g.drawImage(cornersImage, x + cornerSize * (i - 1), y + height, 36);
            }

            // left and right edges
            for(i = 1; i < height / cornerSize; ++i) {
               g.setClip(x, y + cornerSize * i, cornerSize, cornerSize * (i + 2) < height?cornerSize:height - cornerSize * (i + 1));
               g.drawImage(cornersImage, x, y + cornerSize * (i - 1), 20);
               g.setClip(x + width - cornerSize, y + cornerSize * i, cornerSize, cornerSize * (i + 2) < height?cornerSize:height - cornerSize * (i + 1));
               g.drawImage(cornersImage, x + width, y + cornerSize * (i - 1), 24);
            }

            // Each corner shows the matching corner cell of the sheet through a one-cell clip.
            g.setClip(x, y, cornerSize, cornerSize);
            g.drawImage(cornersImage, x, y, 20);
            g.setClip(x + width - cornerSize, y, cornerSize, cornerSize);
            g.drawImage(cornersImage, x + width, y, 24);
            g.setClip(x, y + height - cornerSize, cornerSize, cornerSize);
            g.drawImage(cornersImage, x, y + height, 36);
            g.setClip(x + width - cornerSize, y + height - cornerSize, cornerSize, cornerSize);
            g.drawImage(cornersImage, x + width, y + height, 40);
            g.setClip(0, 0, 128, 128);
         }

         // A scrollOffset of -1 is drawn as 0.
         int first = Math.max(scrollOffset, 0);
         int last = Math.min(helpText.lineCount, first + visibleLines - 1);
         if(avatarIndex != -1) {
            g.setClip(0, 0, 128, 128);
            CityScene.avatars.drawAt(g, avatarIndex, panelX + 5, panelY + 5);
         }

         g.setClip(0, 0, 128, 128);

         for(int line = first; line < last; ++line) {
            helpText.drawLine(g, textX, panelY + 5 + lineHeight * (line - first), line, 4);
         }

         // scroll bar
         if(visibleLines - 1 < helpText.lineCount) {
            short lineCount = helpText.lineCount;
            int barX = 128 - panelX - 5;
            int barY = panelY + 5;
            int barHeight = panelHeight - 10;
            if(lineCount >= visibleLines - 1) {
               if(first < 0) {
                  first = 0;
               }

               if(first > lineCount - (visibleLines - 1)) {
                  first = lineCount - (visibleLines - 1);
               }

               int thumbLength = barHeight * (visibleLines - 1) / lineCount;
               int thumbOffset = barHeight * first / lineCount;
               g.setClip(0, 0, 128, 128);
               g.setColor(1251147);
               g.fillRect(barX - 1, barY, 3, barHeight + 1);
               g.setColor(15652758);
               g.drawLine(barX - 2, barY - 1, barX - 2, barY + barHeight + 1);
               g.drawLine(barX + 2, barY - 1, barX + 2, barY + barHeight + 1);
               g.drawLine(barX - 1, barY - 2, barX + 1, barY - 2);
               g.drawLine(barX - 1, barY + barHeight + 2, barX + 1, barY + barHeight + 2);
               g.setColor(15652758);
               g.drawLine(barX, barY + thumbOffset, barX, barY + thumbOffset + thumbLength);
            }
         }
      }

   }

   /**
    * Step 0 lays out the panel and wraps headerText once, and step 1 handles scrolling and closing
    * on each later frame. The x is fixed at 5.
    */
   private static void setupPanel(int left, int top, int height, boolean closable) {
      if(stateStep == 0) {
         panelX = 5;
         panelY = top;
         panelHeight = height;
         int avatarWidth = 0;
         if(CityScene.avatars != null && avatarIndex != -1 && avatarIndex < CityScene.avatars.count) {
            avatarWidth = CityScene.avatars.getWidth(avatarIndex) + 2;
         }

         // 108 is the screen width 128 less two 5-pixel margins and two 5-pixel paddings, and any
         // avatar takes its own width plus 2 from it.
         int textWidth = 108 - avatarWidth;
         textX = panelX + 5 + avatarWidth;
         helpText = new TextRenderer(headerText, 5, textWidth, (byte)0);
         lineHeight = TextRenderer.fontHeights[helpText.fontIndex];
         scrollOffset = -1;
         ++stateStep;
         needsRepaint = true;
      } else if(stateStep == 1) {
         needsRepaint = true;
         // While a key in mask 33283 is down, the text moves one line per frame: down if the key
         // is also in mask 32770, up otherwise, down to -1.
         if(isPressed(33283)) {
            if(isPressed(32770)) {
               // Scrolling down stops once the last text line is in view.
               if(scrollOffset + panelHeight / lineHeight - 1 < helpText.lineCount) {
                  ++scrollOffset;
                  needsRepaint = true;
               }
            } else if(scrollOffset >= 0) {
               --scrollOffset;
               needsRepaint = true;
            }

         } else if(closable && isHeld(32)) {
            changeState(previousState);
         }
      }
   }

   private static void updateMenu(ListMenu menu, int delta) {
      menu.navigate(delta, true);
      // A key in mask 4240 enters the state stored for the selected entry.
      if(isHeld(4240)) {
         changeState(menu.getValue());
      }

   }

   private static void fillScreen(Graphics screen, int color) {
      screen.setColor(color);
      screen.setClip(0, 0, 128, 128);
      screen.fillRect(0, 0, 128, 128);
   }

   /**
    * Replaces both labels; a null or empty string leaves its slot empty. A width of
    * Short.MAX_VALUE keeps each label on one line.
    */
   private static void setOverlayText(String str1, String str2) {
      if(overlayTexts == null) {
         overlayTexts = new TextRenderer[2];
      }

      overlayTexts[0] = null;
      overlayTexts[1] = null;
      if(str1 != null && !str1.equals("")) {
         overlayTexts[0] = new TextRenderer(str1, 6, Short.MAX_VALUE, (byte)1);
      }

      if(str2 != null && !str2.equals("")) {
         overlayTexts[1] = new TextRenderer(str2, 6, Short.MAX_VALUE, (byte)1);
      }

   }

   /**
    * Writes the five settings as record 1, replacing it if the store has records and adding it
    * otherwise. The levels are written as single bytes, so values outside -128..127 do not
    * survive, and any failure is swallowed.
    */
   public static void saveSettings() {
      try {
         RecordStore store = RecordStore.openRecordStore("DoomCityStatic", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         output.writeByte(currentLevel);
         output.writeByte(maxUnlocked);
         output.writeBoolean(soundEnabled);
         output.writeBoolean(musicEnabled);
         output.writeBoolean(vibrationEnabled);
         output.close();
         byte[] data = bytes.toByteArray();
         if(store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         store.closeRecordStore();
         bytes.close();
      } catch (Exception e) {
      }

   }

   /**
    * Entry 1 of newGameMenu leads to state 15, and it is enabled only while hasSavedGame is set.
    */
   public static void setHasSavedGame(boolean saved) {
      hasSavedGame = saved;
      // Re-binds the menu after the entry change.
      newGameMenu.setEnabled((byte)1, saved);
      newGameMenu.bind(newGameMenu);
   }

   /**
    * Mirrors canvas visibility into the app lifecycle unless DoomCity.paused is set.
    */
   protected final void showNotify() {
      super.showNotify();
      if(!DoomCity.paused) {
         midlet.startApp();
      }

   }

   protected final void hideNotify() {
      super.hideNotify();
      if(!DoomCity.paused) {
         midlet.pauseApp();
      }

   }
}

/*
 * Runs the whole game screen as one state machine kept in static fields. A thread started by
 * startThread repaints without pause, and each paint call both draws and moves the state forward.
 * This covers staged resource loading, splash images, level setup, the menus, the level result and
 * two play views: a main view with an optional overview panel, and a full-screen map view. Key
 * events only change the shared fields, which the next paint acts on. Each level's progress lives
 * in bestTries: -3 load error, -2 not available, -1 a best time is recorded, and 0 or more counts
 * tries; saveConfig and loadConfig keep it in the record "str2cfg".
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A Nokia full-screen canvas that is also its own game-loop Runnable and the command listener for
 * softkey commands; every layout figure assumes a 176 by 208 pixel screen.
 */
public final class PuzzleCanvas extends FullCanvas implements CommandListener, Runnable {
   /**
    * Six clips read from /snd.bin by loadSounds; slot 0 is the looping music and the rest are
    * effects.
    */
   public static Sound[] sounds;
   /**
    * The clip most recently started by playSound, stopped before any other clip starts, so at most
    * one plays at a time.
    */
   public static Sound currentSound;
   public static long now;
   public static long lastTime;
   /**
    * While true, run stops adding wall time to elapsedTime, which freezes message and level
    * timers.
    */
   public static boolean paused;
   /**
    * Set by handleKey in map view and consumed, then cleared, by the next paint in state 7.
    */
   public static boolean panRequested = false;
   public static int panDirection;
   /**
    * Progress ranges for the loading screen; paint draws the first of frameProgress, packProgress
    * and loadProgress that is not null.
    */
   public static int[] loadProgress;
   public static int[] packProgress;
   public static int[] frameProgress;
   /**
    * Index of the next loadStage step; an exception during loading also advances it, so that step
    * is skipped.
    */
   public static int loadStep;
   /**
    * Game clock in milliseconds, advanced by run only while not paused; splash, message and level
    * timing all read it.
    */
   public static long elapsedTime;
   /**
    * run keeps looping only while this field still refers to the running thread, so replacing it
    * ends the old loop.
    */
   public Thread gameThread;
   public static SquadController player;
   /**
    * Nine option lists built by loadMenus: 0 main menu, 1 level list, 2 checkboxes for music and
    * effects, 6 pause menu, 7 reset confirmation, 8 name entry.
    */
   public static OptionList[] screens;
   public static int screenIndex;
   /**
    * Level titles, which are the level-list items except the last one, used to restore list
    * entries in refreshLevelList.
    */
   public static String[] levelNames;
   public static int[] bestTries;
   /**
    * The try count a level had when its best time was first recorded, shown in brackets in the
    * status line.
    */
   public static int[] previousTries;
   public static String[] names;
   /**
    * Best completion time per level in seconds; a reset sets it to 10000 so any finished run is
    * faster.
    */
   public static int[] times;
   /**
    * Seconds from levelStartTime to the level result, computed in paint state 6.
    */
   public static int currentTime;
   public static String nameLabel;
   public static String placeholderName;
   public static String triesLabel;
   public static String bestLabel;
   public static String unavailableLabel;
   public static String startLevelLabel;
   /**
    * The level map shared by the main view, the overview panel and the map view; loaded anew for
    * each level in state 3.
    */
   public static LevelMap boardView;
   public static int selectedLevel;
   /**
    * Level loaded last, starting at -1, so loadLevel is told whether the chosen level differs from
    * the one already in memory.
    */
   public static int lastLevel;
   public static int offsetX;
   public static int offsetY;
   public static int viewWidth;
   public static int viewHeight;
   /**
    * Text shown over the main view until elapsedTime passes messageUntil.
    */
   public static String tryMessage;
   public static long messageUntil;
   public static long levelStartTime;
   public static Sprite introImage;
   public static Sprite backgroundImage;
   public static Sprite fontSprite;
   /**
    * Character set the font sprite covers, passed to Game.drawText together with fontSprite.
    */
   public static String fontChars = "0123456789/abcdefghijklmnopqrstuvTRYNO";
   /**
    * Most recent name entered, offered as the default in the name editor.
    */
   public static String lastName = "";
   public static byte splashIndex;
   public static long splashTime;
   public static boolean effectsEnabled;
   public static boolean musicEnabled;
   /**
    * Screen rectangle of the overview panel, or of the whole screen in map view.
    */
   public static int panX;
   public static int panY;
   public static int panWidth;
   public static int panHeight;
   /**
    * Scroll position of the overview map in map pixels, changed only by map-view panning.
    */
   public static int mapScrollX;
   public static int mapScrollY;
   /**
    * Panel heights that cycleStep steps through: none, 52 or 104 pixels.
    */
   public static int[] stepOffsets;
   public static int stepIndex;
   /**
    * Scroll origin of the main view; paint subtracts it when the board is larger than the view.
    */
   public static int clipX;
   public static int clipY;
   // 0 loading, 1 splash, 2 playing, 3 level start, 4 menu, 5 waiting for a key, 6 level result, 7 map view
   public static int state;
   /**
    * Loop counter shared by several static methods; a method that uses it must not call another
    * that also loops on it.
    */
   public static int index;
   public static int soundIndex;
   public static int levelCount;
   public static int textX;
   public static int textY;

   /**
    * Reads six clips, each a short byte length followed by that many bytes; any read failure is
    * swallowed, leaving later slots null.
    */
   public static final void loadSounds() throws Exception {
      try {
         sounds = new Sound[6];
         DataInputStream stream = new DataInputStream(Game.instance.getClass().getResourceAsStream("/snd.bin"));
         soundIndex = 0;

         while(soundIndex < 6) {
            byte[] data = new byte[stream.readShort()];
            stream.readFully(data);
            sounds[soundIndex] = new Sound(data, 1);
            ++soundIndex;
         }

         stream.close();
      } catch (Exception e) {
      }

   }

   /**
    * Music (0) plays only when musicEnabled is set, and other sounds only when effectsEnabled is
    * set; a null slot or playback failure is ignored.
    */
   public static final void playSound(int sound) {
      try {
         // sound 0 is the music loop, the others are effects
         if(sound != 0 || musicEnabled) {
            if(sound == 0 || effectsEnabled) {
               stopSound();
               currentSound = sounds[sound];
               // A loop count of 0 repeats the music without end, while effects play once.
               currentSound.play(sound == 0?0:1);
            }
         }
      } catch (Exception e) {
      }

   }

   public static final void stopSound() {
      if (currentSound != null) {
         try {
            currentSound.stop();
         } catch (Exception e) {
         }
      }

      currentSound = null;
   }

   /**
    * Music runs only in the menu (4) and in the wait-for-key state (5), so every switch into or
    * out of those states calls this.
    */
   public static final void refreshMusic() {
      stopSound();
      if(musicEnabled && (state == 4 || state == 5)) {
         playSound(0);
      }

   }

   /**
    * Fixes the main view width and starts the splash state; loading itself happens later, inside
    * paint.
    */
   public PuzzleCanvas() throws Exception {
      viewWidth = 176;
      panX = 0;
      panWidth = viewWidth;
      stepOffsets = new int[]{0, 52, 104};
      stepIndex = 0;
      // Three calls move stepIndex from 0 through 1 and 2 back to 0, so play starts with no
      // overview panel and a 208-pixel main view.
      cycleStep();
      cycleStep();
      cycleStep();
      offsetX = 0;
      offsetY = 0;
      loadStep = 0;
      state = 1;
   }

   /**
    * Each call replaces gameThread, which makes any earlier loop see a different thread and stop.
    */
   public final synchronized void startThread() {
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   /**
    * repaint followed by serviceRepaints makes paint finish on each pass before the clock is
    * advanced.
    */
   public final void run() {
      Thread thisThread = Thread.currentThread();

      try {
         while(thisThread == this.gameThread) {
            repaint();
            serviceRepaints();
            now = System.currentTimeMillis();
            if(!paused) {
               // Only the time since the last pass is added, so a paused span is never counted
               // later.
               elapsedTime += now - lastTime;
            }

            lastTime = now;

            try {
               Thread.sleep(1L);
               Thread.yield();
            } catch (InterruptedException e) {
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * On resume lastTime is reset to now, so the next tick adds only time since the resume.
    */
   public static final void setPaused(boolean newPaused) {
      paused = newPaused;
      if(paused) {
         return;
      }

      lastTime = System.currentTimeMillis();
   }

   public final void keyPressed(int key) {
      handleKey(key, true);
   }

   public final void keyReleased(int key) {
      handleKey(key, false);
   }

   /**
    * Called for both press and release, and by commandAction with negative codes; any exception is
    * swallowed, so a bad key never stops the game.
    */
   public final void handleKey(int key, boolean pressed) {
      try {
         switch(state) {
            case 1:
               if(!pressed) {
                  // Backdates splashTime so that elapsedTime - splashTime is 1001, just over the
                  // 1000 ms limit, and the next paint loads the next splash image; e.g.
                  // elapsedTime 5000 gives 3999.
                  splashTime = -1L - 1000L + elapsedTime;
               }

               return;
            case 2:
               // Direction actions pass a step and the press state, so releasing the key stops the
               // same movement.
               switch(Game.gameAction(key)) {
                  case 1:
                     player.moveUnit((byte)0, (byte)-1, pressed);
                     return;
                  case 2:
                     player.moveUnit((byte)0, (byte)1, pressed);
                     return;
                  case 3:
                     player.moveUnit((byte)-1, (byte)0, pressed);
                     return;
                  case 4:
                     player.moveUnit((byte)1, (byte)0, pressed);
                     return;
                  case 10:
                     player.moveUnit((byte)-1, (byte)-1, pressed);
                     return;
                  case 11:
                     player.moveUnit((byte)1, (byte)-1, pressed);
                     return;
                  case 12:
                     player.moveUnit((byte)-1, (byte)1, pressed);
                     return;
                  case 13:
                     player.moveUnit((byte)1, (byte)1, pressed);
                     return;
                  case 14:
                     if(pressed) {
                        player.clearSelection(true);
                     }

                     return;
                  case 15:
                     if(pressed) {
                        player.clearSelection(false);
                     }

                     return;
                  case 17:
                     if(!pressed) {
                        return;
                     }

                     // Opens the pause menu with its first item selected and freezes the clock;
                     // paint then draws it over the frozen level.
                     state = 4;
                     setPaused(true);
                     screenIndex = 6;
                     screens[6].cursor = 0;
                     return;
                  case 35:
                     if(!pressed) {
                        return;
                     }

                     state = 7;
                     // A map narrower or shorter than the screen is centred; e.g. a 120-pixel-wide
                     // map gives panX (176 - 120) >> 1 = 28.
                     panX = boardView.mapWidth >= 176?0:(176 - boardView.mapWidth) >> 1;
                     panY = boardView.mapHeight >= 208?0:(208 - boardView.mapHeight) >> 1;
                     panWidth = 176;
                     panHeight = 208;
                     // Re-centres the main view on the player's rounded position.
                     boardView.scrollTo(FixedMath.round(player.posX), FixedMath.round(player.posY));
                     return;
                  case 36:
                     if(!pressed) {
                        return;
                     }

                     // Cycles the overview panel height and resizes the main view to match.
                     cycleStep();
                     return;
                  default:
                     return;
               }
            case 3:
            default:
               return;
            case 4:
               if(!pressed) {
                  return;
                } else {
                  // Action 20 accepts the highlighted item and action 21 goes back; any other key
                  // is handled by the current list.
                  int softKey = Game.getKeyAction(key);
                  if(softKey == 20) {
                     switch(screenIndex) {
                        case 0:
                           if(screens[screenIndex].cursor == screens[screenIndex].items.length - 1) {
                              Game.exit();
                              return;
                           }

                           // Main menu items open the screen one past their position, e.g. cursor
                           // 0 opens the level list (screen 1).
                           screenIndex = 1 + screens[screenIndex].cursor;
                           return;
                        case 1:
                           selectedLevel = screens[screenIndex].cursor;
                           // The last level-list item is not a level and opens the reset
                           // confirmation, titled with that item's text.
                           if(selectedLevel == screens[screenIndex].items.length - 1) {
                              screenIndex = 7;
                              screens[7].title = screens[1].items[screens[1].items.length - 1];
                              return;
                           }

                           // Unavailable levels (-2) cannot be started; state 3 makes the next
                           // paint load the level.
                           if(bestTries[selectedLevel] != -2) {
                              state = 3;
                              refreshMusic();
                              return;
                           }

                           return;
                        case 2:
                           // Only toggles the checkbox; the new music and effects settings take
                           // effect when the screen is left with the back action.
                           screens[screenIndex].checked[screens[screenIndex].cursor] = !screens[screenIndex].checked[screens[screenIndex].cursor];
                           return;
                        default:
                           return;
                        case 6:
                           switch(screens[screenIndex].cursor) {
                              case 0:
                                 setPaused(false);
                                 state = 2;
                                 screens[screenIndex].cursor = 0;
                                 return;
                              case 1:
                                 // Saves progress, then waits in state 5 for any key before
                                 // showing the level list.
                                 state = 5;
                                 saveConfig();
                                 refreshMusic();
                                 return;
                              case 2:
                                 Game.exit();
                                 return;
                              default:
                                 return;
                           }
                        case 7:
                           if(screens[screenIndex].cursor == 0) {
                              // Confirming wipes every record to unavailable; refreshLevelList
                              // then makes the first three levels playable again.
                              for(index = 0; index < bestTries.length; ++index) {
                                 names[index] = "";
                                 times[index] = 10000;
                                 bestTries[index] = -2;
                              }

                              refreshLevelList();
                              saveConfig();
                              screens[1].cursor = 0;
                              screens[1].scrollOffset = 0;
                           }

                           screenIndex = 1;
                           return;
                        case 8:
                           // Key 5 (code 53) goes to the name editor instead of accepting the
                           // entry.
                           if(Game.keyCodeToKey(key) == 53) {
                              screens[screenIndex].handleKey(key);
                              return;
                           }

                           String name;
                           // An empty name discards the result; a non-empty one records name and
                           // time for the level.
                           if((name = screens[screenIndex].items[screens[screenIndex].cursor]).length() > 0) {
                              // The try count is copied into previousTries only the first time a
                              // level is recorded, because later runs find it already at -1.
                              if(bestTries[selectedLevel] != -1) {
                                 previousTries[selectedLevel] = bestTries[selectedLevel];
                                 bestTries[selectedLevel] = -1;
                              }

                              lastName = names[selectedLevel] = name;
                              times[selectedLevel] = currentTime;
                              // Marking a level -1 frees a place among the three playable levels,
                              // so the list is rebuilt before saving.
                              refreshLevelList();
                              saveConfig();
                           }

                           screenIndex = 1;
                           screens[screenIndex].cursor = selectedLevel;
                           refreshMusic();
                           return;
                     }
                  } else if(softKey == 21) {
                     switch(screenIndex) {
                        case 0:
                           return;
                        case 6:
                           setPaused(false);
                           state = 2;
                           screens[screenIndex].cursor = 0;
                           return;
                        case 7:
                           screenIndex = 1;
                           return;
                        case 8:
                           // Back is passed to the name editor as code -1003.
                           screens[screenIndex].handleKey(-1003);
                           return;
                        default:
                           // Music and effects settings are applied only here, when leaving the
                           // options screen.
                           if(screenIndex == 2) {
                               musicEnabled = screens[2].checked[0];
                               effectsEnabled = screens[2].checked[1];
                               refreshMusic();
                           }

                           // back to the main menu with the left submenu selected
                           int previousScreen = screenIndex - 1;
                           // e.g. leaving screen 2 puts the main-menu cursor on item 1, the item
                           // that opened it through screenIndex = 1 + cursor.
                           screenIndex = 0;
                           screens[screenIndex].cursor = previousScreen;
                           return;
                     }
                  } else {
                     screens[screenIndex].handleKey(key);
                     return;
                  }
               }
            case 5:
               // Any key event, pressed or released, returns to the level list with the level just
               // played highlighted.
               screenIndex = 1;
               screens[screenIndex].cursor = selectedLevel;
               state = 4;
               return;
            case 7:
               if(!pressed) {
                  break;
               }

               // The pan is only recorded here; paint applies it so drawing and scrolling stay on
               // one thread.
               panDirection = Game.gameAction(key);
               panRequested = true;
               return;
         }

         return;
      } catch (Exception e) {
      }
   }

   /**
    * Moves to the next panel height and gives the rest of the 208-pixel height to the main view. A
    * non-zero panel loses its top row to a 1-pixel separator; e.g. index 1 gives panHeight 52,
    * viewHeight 156, then panY 157 and panHeight 51, with the line at y 156.
    */
   public static final void cycleStep() {
      ++stepIndex;
      if(stepIndex >= stepOffsets.length) {
         stepIndex = 0;
      }

      panHeight = stepOffsets[stepIndex];
      viewHeight = 208 - panHeight;
      panY = viewHeight;
      if(panHeight != 0) {
         ++panY;
         --panHeight;
      }

      // player is null during construction, so re-centring happens only once a level exists.
      if(player != null) {
         boardView.scrollTo(FixedMath.round(player.posX), FixedMath.round(player.posY));
      }

   }

   /**
    * Draws and advances one state per call; states 0, 3 and 6 do their work here, not in
    * handleKey, so loading runs on the game thread between frames.
    */
   public final void paint(Graphics g) {
      try {
         switch(state) {
            case 0:
               // One loading step per frame; when loadStage reports completion the menu opens and
               // the loading screen is not drawn again.
               if(loadStage()) {
                  state = 4;
                  refreshMusic();
               } else {
                  if(introImage != null) {
                     introImage.drawFrame(g, 0, 0, 0);
                  } else {
                     g.setColor(0);
                     g.fillRect(0, 0, 176, 208);
                  }

                  Game.drawRange(g, frameProgress != null?frameProgress:(packProgress != null?packProgress:loadProgress));
               }

               // Frees memory between steps and sleeps briefly so the progress display can be
               // seen.
               System.gc();
               Thread.sleep(20L);
               return;
            case 1:
               // Splash images advance at most once per 1000 ms of game time, unless a key release
               // backdates splashTime.
               if(elapsedTime - splashTime > 1000L) {
                  try {
                     // Loads /sp0.img, /sp1.img and so on in turn; the first one that fails ends
                     // the splash sequence.
                     DataInputStream stream = new DataInputStream("L".getClass().getResourceAsStream("/sp" + splashIndex + ".img"));

                     // readSprite is called again until it returns a sprite.
                     while(null == (introImage = Sprite.readSprite((short)0, stream))) {
                     }

                     stream.close();
                     ++splashIndex;
                     splashTime = System.currentTimeMillis();
                     g.setColor(0);
                     g.fillRect(0, 0, 176, 208);
                     // Centres the image: (176 - width) >> 1, e.g. a 120-pixel-wide frame starts
                     // at x 28.
                     introImage.drawFrame(g, 0, 176 - introImage.frameWidth >> 1, 208 - introImage.frameHeight >> 1);
                  } catch (Exception e) {
                     // no more splash images
                     state = 0;
                  }

                  if(state == 0) {
                     try {
                        DataInputStream stream = new DataInputStream("L".getClass().getResourceAsStream("/bg.img"));

                        while(null == (backgroundImage = Sprite.readSprite((short)0, stream))) {
                        }

                        stream.close();
                     } catch (Exception e) {
                     }

                     // Once the background image is read, Sprite.reset runs before the loading
                     // state starts.
                     Sprite.reset();
                     return;
                  }
               }

               return;
            case 2:
               break;
            case 3:
               // Sets up the selected level, positions the squad at its spawn point, then starts
               // play with the clock running.
               player.reset();
               boardView.loadLevel((short)selectedLevel, selectedLevel != lastLevel);
               player.map = boardView;
               player.resetToSpawn();
               lastLevel = selectedLevel;
               state = 2;
               playSound(1);
               setPaused(false);
               // Only levels still counting tries (0 or more) gain a try; e.g. 2 becomes 3 and
               // "TRY NO3" shows for 1000 ms.
               if(bestTries[selectedLevel] >= 0) {
                  ++bestTries[selectedLevel];
                  tryMessage = "TRY NO" + bestTries[selectedLevel];
                  messageUntil = elapsedTime + 1000L;
               }

               levelStartTime = elapsedTime;
               loadProgress = null;
               return;
            case 4:
               g.setClip(0, 0, 176, 208);
               g.setColor(0);
               g.fillRect(0, 0, 176, 208);
               // The pause menu (6) is not drawn on a backdrop; it falls through to the level
               // rendering below, which paints the menu last.
               if(screenIndex != 6) {
                  if(backgroundImage != null) {
                     backgroundImage.drawFrame(g, 0, 0, 0);
                  } else if(introImage != null) {
                     introImage.drawFrame(g, 0, 0, 0);
                  } else {
                     g.setColor(0);
                     g.fillRect(0, 0, 176, 208);
                  }

                  screens[screenIndex].paint(g);
               }

               if(screenIndex == 1) {
                  textX = 2;
                  textY = 208 - OptionList.lineHeight + 1;
                  String status;
                  // The status line reads the highlighted level's code: -3, -2, -1 with best time,
                  // name and earlier tries, or the current try count.
                  switch(bestTries[index = screens[screenIndex].cursor]) {
                     case -3:
                        status = "Loading error";
                        break;
                     case -2:
                        status = unavailableLabel;
                        break;
                     case -1:
                        status = bestLabel + ": " + Game.formatTime(times[index]) + ", " + names[index] + " (" + previousTries[index] + ")";
                        break;
                     default:
                        status = bestTries[index] == 0?startLevelLabel:triesLabel + ": " + bestTries[index];
                  }

                  // Without a background image a strip in the list's colour is filled first, so
                  // the status text stays readable.
                  if(backgroundImage == null) {
                     g.setClip(0, 0, 176, 208);
                     g.setColor(screens[screenIndex].backColor);
                     g.fillRect(0, textY - 2, 176, 208 - textY + 2);
                  }

                  g.setColor(screens[screenIndex].textColor);
                  g.drawString(status, textX, textY, Graphics.TOP | Graphics.LEFT);
               }

               if(screenIndex != 6) {
                  return;
               }
               break;
            case 6:
               currentTime = (int)((elapsedTime - levelStartTime) / 1000L);
               // A recorded level goes to name entry, prefilled with the holder's name, only when
               // the new time beats the stored one; otherwise it returns to the list.
               if(bestTries[selectedLevel] == -1) {
                  if(times[selectedLevel] > currentTime) {
                     screenIndex = 8;
                     screens[8].items[0] = names[selectedLevel];
                  } else {
                     screenIndex = 1;
                     screens[screenIndex].cursor = selectedLevel;
                     state = 4;
                     refreshMusic();
                  }
               } else {
                  // A first completion always asks for a name, offering the last name entered.
                  screenIndex = 8;
                  screens[8].items[0] = lastName;
               }

               state = 4;
               return;
            case 7:
               g.setClip(0, 0, 176, 208);
               g.setColor(boardView.background);
               g.fillRect(0, 0, 176, 208);
               if(backgroundImage != null) {
                  backgroundImage.drawFrame(g, 0, 0, 0);
               }

               // Shifts drawing so the map's scroll position lands at the panel origin.
               g.translate(panX - mapScrollX, panY - mapScrollY);

               for(int i = 0; i < LevelObject.objectCount; ++i) {
                  LevelObject.objects[i].render(g, true);
               }

               boardView.drawLayer(g, true, false);
               player.render(g, true);
               if(panRequested) {
                  int dx = 0;
                  int dy = 0;
                  switch(panDirection) {
                     case 1:
                        dy = -1;
                        break;
                     case 2:
                        dy = 1;
                        break;
                     case 3:
                        dx = -1;
                        break;
                     case 4:
                        dx = 1;
                        break;
                     case 10:
                        dx = -1;
                        dy = -1;
                        break;
                     case 11:
                        dx = 1;
                        dy = -1;
                        break;
                     case 12:
                        dx = -1;
                        dy = 1;
                        break;
                     case 13:
                        dx = 1;
                        dy = 1;
                        break;
                     default:
                        // any other key leaves the map view
                        state = 2;
                        // Steps back first so the following cycleStep restores the panel height
                        // that was in use before the map view, under the left edge again.
                        --stepIndex;
                        panX = 0;
                        cycleStep();
                  }

                  if(dx != 0 || dy != 0) {
                     if(dx != 0 && boardView.mapWidth > 176) {
                        // Each press scrolls half a screen, e.g. dx 1 adds 88, clamped to 0 and
                        // mapWidth - panWidth.
                        mapScrollX += (dx * 176 >> 1);
                        if(mapScrollX < 0) {
                           mapScrollX = 0;
                        }

                        if(mapScrollX > boardView.mapWidth - panWidth) {
                           mapScrollX = boardView.mapWidth - panWidth;
                        }

                        // The first visible column and its pixel start follow the scroll, e.g.
                        // mapScrollX 88 with cellW 16 gives startCol 5 and drawX 80.
                        boardView.startCol = mapScrollX / boardView.cellW;
                        boardView.drawX = boardView.startCol * boardView.cellW;
                     }

                     if(dy != 0 && boardView.mapHeight > 208) {
                        // Vertical panning moves 104 pixels per press and is clamped in the same
                        // way.
                        mapScrollY += (dy * 208 >> 1);
                        if(mapScrollY < 0) {
                           mapScrollY = 0;
                        }

                        if(mapScrollY > boardView.mapHeight - panHeight) {
                           mapScrollY = boardView.mapHeight - panHeight;
                        }

                        boardView.startRow = mapScrollY / boardView.cellH;
                        boardView.drawY = boardView.startRow * boardView.cellH;
                     }
                  }
               }

               panRequested = false;
               return;
            default:
               return;
         }

         // The squad is updated once per frame before drawing, which ties movement speed to the
         // frame rate.
         player.update();
         g.setColor(boardView.background);
         g.fillRect(0, 0, 176, 208);
         if(backgroundImage != null) {
            backgroundImage.drawFrame(g, 0, 0, 0);
         }

         int drawY;
         int drawX;
         if(viewHeight > 0) {
            // A board larger than the view scrolls by clipX and clipY; a smaller one is centred,
            // e.g. pixelWidth 160 in a 176 view with offsetX 0 gives drawX 8.
            if(viewWidth < boardView.pixelWidth) {
               drawX = offsetX - clipX;
            } else {
               drawX = (viewWidth - boardView.pixelWidth >> 1) + offsetX;
            }

            if(viewHeight < boardView.pixelHeight) {
               drawY = offsetY - clipY;
            } else {
               drawY = (viewHeight - boardView.pixelHeight >> 1) + offsetY;
            }

            g.translate(drawX, drawY);
            // The clip is in translated coordinates, so clipX and clipY become screen position
            // offsetX and offsetY when the board scrolls.
            g.setClip(clipX, clipY, viewWidth, viewHeight);

            for(int i = 0; i < LevelObject.objectCount; ++i) {
               LevelObject.objects[i].render(g, false);
            }

            boardView.drawLayer(g, false, false);
            player.render(g, false);
            // The level is drawn a second time after the player, this time only the solid tiles,
            // which lie over the squad.
            boardView.drawLayer(g, false, true);
         }

         // overview panel below the main view
         if(panHeight > 0) {
            // Cancels the current translation, so the panel clip is in screen coordinates.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(panX, panY, panWidth, panHeight);
            // The same scroll-or-centre rule as the main view, using the overview map size and
            // mapScroll.
            if(panWidth < boardView.mapWidth) {
               drawX = panX - mapScrollX;
            } else {
               drawX = (panWidth - boardView.mapWidth >> 1) + panX;
            }

            if(panHeight < boardView.mapHeight) {
               drawY = panY - mapScrollY;
            } else {
               drawY = (panHeight - boardView.mapHeight >> 1) + panY;
            }

            g.translate(drawX, drawY);

            for(int i = 0; i < LevelObject.objectCount; ++i) {
               LevelObject.objects[i].render(g, true);
            }

            boardView.drawLayer(g, true, false);
            player.render(g, true);
         }

         // Resets translation and clip so the separator line, message and pause menu are drawn in
         // screen coordinates.
         g.translate(-g.getTranslateX(), -g.getTranslateY());
         g.setClip(0, 0, 176, 208);
         if(panHeight > 0) {
            g.setColor(16777215);
            g.fillRect(0, panY - 1, panWidth, 1);
         }

         if(messageUntil > elapsedTime && tryMessage != null) {
            g.setColor(16777215);
            // The message is centred under the main view, 5 pixels above its bottom edge.
            Game.drawText(g, tryMessage, offsetX + (viewWidth >> 1), viewHeight + offsetY - 5, Graphics.HCENTER | Graphics.BOTTOM, fontSprite, fontChars);
         }

         // Only the pause menu reaches this point in state 4, so it is drawn over the frozen
         // level.
         if(state == 4) {
            screens[screenIndex].paint(g);
         }
      } catch (Exception e) {
         // A failed loading step is skipped and loading continues; a level that fails to load is
         // marked -3 ("Loading error") if it was not yet completed, and the game returns to the
         // menu.
         switch(state) {
            case 0:
               ++loadStep;
               return;
            case 3:
               // A level that already has a best time (-1) keeps its record.
               if(bestTries[selectedLevel] >= 0) {
                  bestTries[selectedLevel] = -3;
               }

               refreshLevelList();
               state = 4;
               break;
            default:
               break;
         }

      }

   }

   // loads one step per call so the progress bar can be drawn in between
   public static final boolean loadStage() throws Exception {
      // The first call only creates the progress range and returns, so one frame is drawn before
      // any loading starts.
      if(loadProgress == null) {
         loadProgress = Game.newRange(0, 65536, 100);
         loadStep = 0;
         return false;
      } else {
         switch(loadStep) {
            case 0:
               Game.loadArchive("obj.pak");
               Game.loadArchive("lev.pak");
               Game.loadArchive("gr.pak");
               Game.setRangeValue(loadProgress, 10);
               ++loadStep;
               break;
            case 1:
               // Loads gr0.pak, gr1.pak and so on until one fails to load, leaving the count in
               // Sprite.cacheCount.
               for(Sprite.cacheCount = 0; Game.loadArchive("gr" + Sprite.cacheCount + ".pak"); ++Sprite.cacheCount) {
               }

               Game.setRangeValue(loadProgress, 30);
               ++loadStep;
               break;
            case 2:
               Sprite.progressStep = 50;
               // This step repeats on each frame until Sprite.loadNext reports it is finished.
               if(Sprite.loadNext()) {
                  ++loadStep;
               }
               break;
            case 3:
               fontSprite = Sprite.findSprite(18);
               Game.setRangeValue(loadProgress, 90);
               ++loadStep;
               break;
            case 4:
               loadSounds();
               loadMenus();
               Game.setRangeValue(loadProgress, 95);
               ++loadStep;
            case 5:
               boardView = new LevelMap();
               player = new SquadController(true);
               Game.setRangeValue(loadProgress, 99);
               ++loadStep;
               break;
            case 6: {
               // Entry 100 of obj.pak holds the squad settings: radius, two offsets, two anchors
               // each given as sprite id plus two shorts, then a count of animation frame lists
               // followed by each list.
               DataInputStream stream = Game.openEntry("obj.pak", 100);

               player.radius = stream.readShort();
               player.offsetX = stream.readShort();
               player.offsetY = stream.readShort();
               player.animator = new Anchor(Sprite.findSprite(stream.readShort()), stream.readShort(), stream.readShort());
               player.childAnimator = new Anchor(Sprite.findSprite(stream.readShort()), stream.readShort(), stream.readShort());
               player.animFrames = new int[stream.readShort()][];

               for(index = 0; index < player.animFrames.length; ++index) {
                  player.animFrames[index] = Game.readInts(stream);
               }

               stream.close();
               Game.setRangeValue(loadProgress, 100);
               ++loadStep;
               break;
            }
            case 7: {
               DataInputStream stream = Game.openEntry("obj.pak", 200);

               Cell.readTileTable(stream);
               stream.close();
               ++loadStep;
               break;
            }
            default:
               // Past the last step the range is released and loading is reported as finished.
               loadProgress = null;
               return true;
         }

         return false;
      }
   }

   /**
    * Builds all menus from /mn.bin: four colours, a font from face, style and size, then eight
    * screens, then the labels. Saved progress is read only after the level arrays exist, because
    * loadConfig skips level records while bestTries is null.
    */
   public static final void loadMenus() throws Exception {
      DataInputStream stream = new DataInputStream(Game.instance.getClass().getResourceAsStream("/mn.bin"));
      int menuColor = stream.readInt();
      int cursorColor = stream.readInt();
      int textColor = stream.readInt();
      int highlightColor = stream.readInt();
      Font font = Font.getFont(stream.readInt(), stream.readInt(), stream.readInt());
      screens = new OptionList[9];
      String pauseTitle = null;
      int layoutValue = 0;

      for(int screen = 0; screen < 8; ++screen) {
         if(screen == 6) {
            // The pause screen is the only one preceded by its own title string.
            pauseTitle = stream.readUTF();
         }

         String[] items = Game.readStrings(stream);
         if(screen == 1) {
            levelNames = new String[items.length - 1];

            for(index = 0; index < levelNames.length; ++index) {
               levelNames[index] = new String(items[index]);
            }

            // The progress arrays are created only once, sized by the number of levels.
            if(bestTries == null) {
               bestTries = new int[levelNames.length];
               names = new String[levelNames.length];
               times = new int[levelNames.length];
               previousTries = new int[levelNames.length];
            }
         }

         int menuType = stream.readInt();
         layoutValue = stream.readInt();
         // Screens 1 to 4 take their title from the main-menu item that opens them, so screen 0
         // must be built first.
         String title = screen == 0?"":(screen == 5?items[1]:(screen == 6?pauseTitle:(screen == 7?"?":screens[0].items[screen - 1])));
         screens[screen] = new OptionList(menuType, items.length, title, layoutValue, font, menuColor, textColor, highlightColor, cursorColor);
         screens[screen].items = items;
         screens[screen].itemCount = items.length;
         screens[screen].left = 0;
         screens[screen].top = 0;
         screens[screen].layout();
         screens[screen].listener = Game.canvas;
         if(screen == 1) {
             // leave room for the status line below the level list
             if(screens[screen].height > 208 - OptionList.lineHeight) {
                screens[screen].height = 208 - OptionList.lineHeight;
             }
         } else if(screens[screen].height > 208) {
            screens[screen].height = 208;
         }
      }

      screens[0].width = 176;
      screens[7].width = 176;
      nameLabel = stream.readUTF();
      placeholderName = stream.readUTF();
      triesLabel = stream.readUTF();
      bestLabel = stream.readUTF();
      unavailableLabel = stream.readUTF();
      startLevelLabel = stream.readUTF();
      // Two more strings in the data are read and discarded to keep the stream in step.
      stream.readUTF();
      stream.readUTF();
      screens[8] = new OptionList(3, 1, nameLabel, layoutValue, font, menuColor, textColor, highlightColor, cursorColor);
      screens[8].addItem("");
      // The name editor maps each digit key to the letters at that digit's index, as on a phone
      // keypad.
      screens[8].keyChars = new String[]{" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
      screens[8].layout();
      screens[8].items[0] = "";
      screens[8].width = 168;
      screens[8].listener = Game.canvas;
      screenIndex = 0;
      stream.close();
      // Loaded before the checkboxes are set, so they show the stored music and effects settings.
      loadConfig();
      screens[2].checked[0] = musicEnabled;
      screens[2].checked[1] = effectsEnabled;
      refreshLevelList();
   }

   // only the first three unfinished levels are playable
   public static final void refreshLevelList() {
      levelCount = 0;

      // Skips recorded (-1) and failed (-3) levels; the first three others become playable,
      // keeping any existing try count, and the rest are marked -2 and hidden behind the
      // placeholder name.
      for(index = 0; index < bestTries.length; ++index) {
         if(bestTries[index] != -1 && bestTries[index] != -3) {
            // e.g. codes -1, 2, -2, -2, -2 become -1, 2, 0, 0, -2.
            if(++levelCount > 3) {
               bestTries[index] = -2;
               screens[1].items[index] = placeholderName;
            } else {
               if(bestTries[index] == -2) {
                  bestTries[index] = 0;
               }

               screens[1].items[index] = levelNames[index];
            }
         }
      }

   }

   /**
    * The record must be read in the order saveConfig writes it; any failure, such as no record
    * yet, turns music and effects back on.
    */
   public static final void loadConfig() {
      try {
         DataInputStream stream = Game.readRecord("str2cfg");
         effectsEnabled = stream.readBoolean();
         musicEnabled = stream.readBoolean();
         if(bestTries == null) {
            return;
         }

         for(index = 0; index < bestTries.length; ++index) {
            bestTries[index] = stream.readInt();
            previousTries[index] = stream.readInt();
            times[index] = stream.readInt();
            names[index] = stream.readUTF();
         }

         lastName = stream.readUTF();
         stream.close();
      } catch (Exception e) {
         musicEnabled = true;
         effectsEnabled = true;
      }

   }

   /**
    * Writes effects and music flags, then per level tries, earlier tries, time and name, then
    * lastName; nothing is written while the level arrays do not exist.
    */
   public static final void saveConfig() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(buffer);
         stream.writeBoolean(effectsEnabled);
         stream.writeBoolean(musicEnabled);
         if(bestTries == null) {
            return;
         }

         for(index = 0; index < bestTries.length; ++index) {
            stream.writeInt(bestTries[index]);
            stream.writeInt(previousTries[index]);
            stream.writeInt(times[index]);
            // A missing name is stored as "???" because writeUTF cannot take null.
            stream.writeUTF(names[index] != null?names[index]:"???");
         }

         stream.writeUTF(lastName);
         Game.saveRecord("str2cfg", buffer);
      } catch (Exception e) {
      }

   }

   public final void commandAction(Command command, Displayable displayable) {
      // Maps the OK, CANCEL and BACK commands to the key codes -1000, -1001 and -1002 for
      // handleKey.
      if(command.getCommandType() == Command.OK) {
         this.handleKey(-1000, true);
      } else if(command.getCommandType() == Command.CANCEL) {
         this.handleKey(-1001, true);
      } else if(command.getCommandType() == Command.BACK) {
         this.handleKey(-1002, true);
      }

   }

   static {
      // Default labels, replaced by the strings that loadMenus reads.
      nameLabel = "Your name";
      placeholderName = "N/A";
      triesLabel = "Tries";
      bestLabel = "Best";
      unavailableLabel = "Not Available";
      startLevelLabel = "Start Level";
      // -1 matches no level, so the first level loaded is always treated as a new one.
      lastLevel = -1;
   }
}

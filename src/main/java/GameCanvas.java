/*
 * Runs the screen-state machine of a MIDP game on a 176 by 220 canvas. The static int state
 * selects what render draws and how onKey and commandAction react, moving through splash images,
 * title menus, staged loading, play, in-level menus, results and high-score entry. While a level
 * is active, render both advances and paints it: it calls per-frame updates on the actor arrays,
 * scrolls a camera, tests the hero against exit, checkpoint and trigger boxes, then draws tile
 * maps, actors and a status panel. loadAssets frees and rebuilds menus, strings, sprite frames,
 * maps and actors one step per frame, reading resources and pak entries in a fixed order. Settings
 * and progress persist in two record stores that are written and read field by field in matching
 * order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameCanvas extends BaseCanvas implements CommandListener {
    /**
     * Actor that the scripted sequence of state 11 acts on and that camera mode 0 centres on; it
     * is set to null when that sequence ends.
     */
    static Actor player;
    /**
     * Screen sprites reused per mode. In a level, index 0 draws the counter digits, 1 holds a 22
     * by 22 frame, 2 is the status panel and 3 to 5 are the stage icons. On the title, 0 is the
     * title image and 1 the overlay shown after the cheat sequence.
     */
    static Sprite[] sprites = new Sprite[6];
    /**
     * Key values that, pressed in this order while a title menu is active, unlock the extra play
     * keys; konamiIndex counts how many have matched so far.
     */
    static int[] cheatCode = {49, 51, 48, 49, 51, 48};
    /**
     * When true, loading frees and rereads the level's sprite frames and clears Actor state;
     * restarting the same level sets it false so those frames are kept.
     */
    static boolean needsReload = true;
    /**
     * Left edge of the visible world area. Together with cameraY it is the translation applied
     * before the world layers are drawn. The view is 176 by 204, because the bottom 16 rows hold
     * the status panel.
     */
    static int cameraX;
    /**
     * cameraX plus the view width, recomputed every frame after the camera moves; cameraBottom is
     * the matching value for y.
     */
    static int cameraRight;
    static int cameraY;
    static int cameraBottom;
    static DataInputStream levelStream;
    /**
     * Width in pixels of the loading bar fill drawn by drawHealthBar, from 0 up to 168.
     */
    static int loadProgress;
    /**
     * Current step of loadAssets: 0 to 8 free the old data, 100 onward build the new, and 1024
     * marks completion.
     */
    static int loadStep;
    /**
     * Menus whose roles depend on the mode. On the title they are the six lists chosen by menuMask
     * bits. In a level, 0 is the in-level menu, 1 the name entry, 2 the briefing, 3 the trigger
     * text popup and 4 the objectives list.
     */
    static OptionList[] menus;
    static String[] strings;
    static String[] labels;
    static String[][] texts = new String[2][];
    /**
     * Multi-use field. On the title, bits 0 to 5 pick which of menus is shown and bit 6 shows the
     * overlay sprite. loadAssets reuses it as a frame counter. In state 15 it holds the state to
     * enter after one more drawn frame.
     */
    static int menuMask;
    /**
     * On the title it stays false until the first key or command, so only the title image shows
     * before then.
     */
    static boolean menuActive;
    /**
     * Level index, used as the entry number in txt.pak and lev.pak. bestLevel is the highest level
     * started and limits how many entries the level select offers.
     */
    static short level;
    static short bestLevel;
    /**
     * Frame ids read from the level data; frames holds the decoded sheet at the same index, and
     * findFrame looks sheets up through this pairing.
     */
    static short[] levelIds;
    static SpriteSheet[] frames;
    /**
     * High-score table of four names, with the packed results in optionValues kept in descending
     * order. A result is the gold count shifted left 16 bits, ORed with the checksum bits.
     */
    static String[] names = new String[4];
    static int[] optionValues = new int[4];
    static boolean musicOn;
    static boolean soundOn;
    /**
     * Chooses which branch of loadAssets runs: the title menus when true, a level when false.
     */
    static boolean titleMode;
    static boolean saveExists;
    /**
     * Actor under player control; its hp at load time is taken as maxHealth.
     */
    static Actor hero;
    /**
     * Per-level actor arrays, each with its own count field. minions, decor, walls and sentries
     * keep the length read from the level, bullets gets eight spare slots and shots starts empty
     * with 24.
     */
    static Actor[] minions;
    static Actor[] decor;
    static short minionCount;
    static short decorCount;
    static Actor[] bullets;
    static int bulletCount;
    static Actor[] walls;
    static short wallCount;
    static Actor[] sentries;
    static short guardCount;
    static Actor[] shots;
    static int shotCount;
    /**
     * Play time accumulated before sessionStart; the running total is elapsedTime plus frameTime
     * minus sessionStart.
     */
    static long elapsedTime;
    static long sessionStart;
    static int score;
    /**
     * Index of the checkpoint box that last saved the game; it is reset to -1 when a level is
     * built.
     */
    static int hitIndex;
    /**
     * Bonus kind for the level, stored negated at load. render flips it positive at the exit only
     * if every minion is dead, and the results screen shows it only when it is positive.
     */
    static byte phase;
    /**
     * Flat list of rectangles, four shorts each (left, top, right, bottom). The first is the level
     * exit and the rest are checkpoints.
     */
    static short[] hitboxes;
    /**
     * Number of triggers in the level. The trigger arrays hold two entries, so the level data may
     * not declare more than two.
     */
    static short triggerCount;
    /**
     * Per trigger: 0 means done. 1 or 2 means it completes when the hero touches its guard actor,
     * and 1 also removes that guard. 3 means it completes when counters[triggerParam] reaches
     * triggerTarget.
     */
    static short[] triggerState = new short[2];
    static short[] triggerParam = new short[2];
    static short[] triggerTarget = new short[2];
    /**
     * Tile maps read in the order foreground, overlay, background. The foreground sets the world
     * size, and the background scrolls in proportion to the camera.
     */
    static TileMap overlay;
    static TileMap foreground;
    static TileMap background;
    /**
     * Twenty level counters, zeroed on load and saved with the game; a type 3 trigger compares one
     * of them with its target.
     */
    static short[] counters = new short[20];
    /**
     * Actor per trigger that the hero must touch; null when absent or already removed.
     */
    static Actor[] guards = new Actor[2];
    /**
     * Scroll range of the background map: its pixel size minus the view size.
     */
    static int mapWidth;
    static int mapHeight;
    /**
     * Colour filled behind the world each frame; a value of 0xFFFFFF skips the fill.
     */
    static int clearColor;
    /**
     * Step of the scripted sequence in state 11; odd values are waits.
     */
    static byte animFrame;
    /**
     * Time mark for timed waits: the splash images, the scripted sequence and the three-second
     * delay of state 14.
     */
    static long lastTick;
    /**
     * Splash image index. It starts at -1 so the first timed step shows entry 0.
     */
    static byte logoFrame;
    static int mapWidthPx;
    static int mapHeightPx;
    /**
     * hero hp at level load, used as the denominator of the health bar.
     */
    static int maxHealth;
    static byte konamiIndex;
    /**
     * On the title it mirrors whether a key is down, and it stops an OK command from toggling an
     * options item while a key press is being handled.
     */
    static boolean keyHeld;
    /**
     * Time of the last checkpoint save, so standing in the same box saves again only after 60
     * seconds.
     */
    static long lastHitTime;
    /**
     * Set once the cheat sequence has been entered; it enables the extra play keys.
     */
    static boolean unlocked;
    static boolean vulnerable = true;
    /**
     * Camera behaviour: 0 centres on player, 1 follows hero with a lead in the facing direction,
     * moving at most 16 pixels per frame.
     */
    static byte cameraMode = 0;
    static int state;

    /**
     * Starts in the splash state. logoFrame at -1 makes render's first timed step load entry 0,
     * and the settings are read before updateMusic so the stored music flag applies.
     */
    GameCanvas() throws Exception {
        super(false);
        logoFrame = -1;
        loadConfig();
        BaseCanvas.updateMusic();
        state = 0;
    }

    // Inserts a result into the sorted table of four best results.
    static void addHighScore(String name, int value) {
        int i = 0;
        while (i < 4) {
            // Scans from the best entry down. The first slot holding a smaller result takes the
            // new one, after the 3 - i entries from i onward shift down one place and the old
            // fourth entry is dropped. Example: with the table 131104, 65544, 65538, 2 and value
            // 65540, slots 0 and 1 are passed, slot 2 moves into 3 and the new result lands at 2.
            // Equal results rank after existing ones, and a value not above any entry is
            // discarded.
            if (value <= optionValues[i]) {
                i++;
                continue;
            }
            System.arraycopy(optionValues, i, optionValues, i + 1, 3 - i);
            System.arraycopy(names, i, names, i + 1, 3 - i);
            names[i] = name;
            optionValues[i] = value;
            break;
        }
    }

    // Stores an actor at the given index, growing the array when it is full.
    static Actor[] appendActor(Actor[] actors, int count, Actor actor) {
        // Grows the array by four slots and copies the first count entries. Callers must keep the
        // returned array, since a grown one replaces theirs. Example: count 8 in an 8-slot array
        // gives a 12-slot array with the actor at index 8. count must not exceed the current
        // length.
        if (count == actors.length) {
            Actor[] grown = new Actor[count + 4];
            System.arraycopy(actors, 0, grown, 0, count);
            actors = grown;
        }
        actors[count] = actor;
        return actors;
    }

    /**
     * Sets saveExists by opening the save record without creating it. Any failure, including a
     * missing store, counts as no save.
     */
    static void checkSaveRecord() {
        try {
            RecordStore.openRecordStore("div2sv", false).closeRecordStore();
            saveExists = true;
        } catch (Exception e) {
            saveExists = false;
        }
    }

    /**
     * Handles soft-key commands per state, telling BACK and OK apart by command type. Any
     * exception raised inside is caught and ignored.
     */
    public void commandAction(Command command, Displayable displayable) {
        try {
            switch (state) {
                case 0:
                    // Moves lastTick 3001 ms back, so the next render's three-second test passes
                    // at once and the splash advances.
                    lastTick = BaseCanvas.frameTime - 3000L - 1L;
                    return;
                case 1:
                    // Bit 0 is the main title list. The first command only activates the menu, and
                    // BACK hides it again.
                    if ((menuMask & 1) != 0) {
                        if (!menuActive) {
                            menuActive = true;
                            return;
                        }
                        if (command.getCommandType() == Command.BACK) {
                            menuActive = false;
                            return;
                        }
                        if (command.getCommandType() == Command.OK) {
                            // Without a save the list lacks its first entry, so adding one maps
                            // positions back to fixed item numbers: 0 continues the saved game, 1
                            // to 5 open the submenu whose bit is 1 << item, and 6 quits.
                            int item = menus[0].selectedIndex + (saveExists ? 0 : 1);
                            switch (item) {
                                case 0:
                                    state = 4;
                                    // Reads the level number at the head of the save record. State
                                    // 4 makes loadAssets call loadSave once the level is built.
                                    level = Game.openRecordStream("div2sv").readShort();
                                    needsReload = true;
                                    BaseCanvas.stopTrack(0);
                                    Game.setTitleMode(false);
                                    return;
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    // Example: item 2 gives mask 4, which shows menus[2], the list
                                    // whose check marks hold the music and sound flags.
                                    menuMask = 1 << item;
                                    return;
                                case 6:
                                    Game.quit();
                                    return;
                                default:
                                    return;
                            }
                        }
                        return;
                    }
                    // Bit 1 is the level select. Every entry before the last starts that level
                    // through state 10 with a full reload.
                    if ((menuMask & 2) != 0) {
                        if (command.getCommandType() == Command.BACK) {
                            menuMask = 1;
                            return;
                        }
                        if (command.getCommandType() == Command.OK) {
                            int selected = menus[1].selectedIndex;
                            if (selected < menus[1].itemCount - 1) {
                                level = (short) menus[1].selectedIndex;
                                BaseCanvas.stopTrack(0);
                                state = 10;
                                needsReload = true;
                                Game.setTitleMode(false);
                                return;
                            }
                            // the last entry resets the progress
                            menus[1].items[1] = menus[1].items[selected];
                            menus[1].itemCount = 2;
                            menus[1].selectedIndex = 1;
                            menus[1].topIndex = 0;
                            Actor.gold = 0;
                            Actor.checksum = bestLevel = 0;
                            return;
                        }
                    }
                    // Bits 3 to 5 are lists with no actions, so any command returns to the main
                    // list.
                    if ((menuMask & 0x38) != 0) {
                        menuMask = 1;
                        return;
                    }
                    if ((menuMask & 4) != 0) {
                        if (command.getCommandType() == Command.BACK) {
                            // Leaving the options list copies its two check marks into the music
                            // and sound flags, then reapplies music.
                            musicOn = menus[2].checked[0];
                            soundOn = menus[2].checked[1];
                            menuMask = 1;
                            BaseCanvas.updateMusic();
                            return;
                        }
                        // Ignored while onKey reports a key down, because that key is already
                        // passed to the menu; otherwise key value 1 is sent to the options list
                        // once.
                        if (command.getCommandType() == Command.OK && !keyHeld) {
                            keyHeld = true;
                            menus[2].handleKey(1);
                            keyHeld = false;
                            return;
                        }
                    }
                    return;
                case 2:
                    // In play, any command opens the in-level menu, the same as key 1 in onKey.
                    buildMainMenu();
                    state = 3;
                    return;
                case 3:
                    // BACK resumes play; other commands fall through to the OK test after the
                    // switch.
                    if (command.getCommandType() == Command.BACK) {
                        state = 2;
                    }
                    break;
                case 5:
                    if (command.getCommandType() == Command.BACK) {
                        // BACK passes key value 2 to the name entry list.
                        menus[1].handleKey(2);
                    }
                    if (command.getCommandType() == Command.OK) {
                        // Stores the typed name with the packed result. Then state 15 draws one
                        // more level frame before entering state 10, with title loading selected.
                        addHighScore(menus[1].items[0], (Actor.gold & 0xff) << 16 | Actor.checksum);
                        state = 15;
                        menuMask = 10;
                        Game.setTitleMode(true);
                    }
                    return;
                case 6:
                    state = 2;
                    // Dismissing the briefing drops its image and releases its list before play
                    // starts.
                    menus[2].background = null;
                    menus[2].release();
                    return;
                case 7:
                    break;
                case 12:
                    state = 2;
                    return;
                case 13:
                    if (command.getCommandType() == Command.BACK) {
                        state = 2;
                    }
                    return;
                default:
                    return;
            }
            // Reached from states 3 and 7 only; OK runs the selected in-level menu entry.
            if (command.getCommandType() == Command.OK) {
                selectMainMenuItem();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Refills menus[0] for states 3 and 7. labels 2 and 6 are always present, labels 5 only when a
     * save exists, and labels 4 and 3 only outside state 7, matching the item numbers
     * selectMainMenuItem expects. The selection starts on the second entry, and the box is capped
     * at the 220-pixel screen height.
     */
    static void buildMainMenu() {
        checkSaveRecord();
        OptionList optionList = menus[0];
        optionList.itemCount = 0;
        optionList.selectedIndex = 1;
        optionList.addItem(labels[2]);
        optionList.addItem(labels[6]);
        if (saveExists) {
            optionList.addItem(labels[5]);
        }
        if (state != 7) {
            optionList.addItem(labels[4]);
            optionList.addItem(labels[3]);
        }
        optionList.layout();
        if (optionList.boxHeight > 220) {
            optionList.boxHeight = 220;
        }
    }

    /**
     * Shared by keyPressed and keyReleased, with pressed telling them apart. The raw code is
     * converted by BaseCanvas.mapKey into the values compared below, and any exception is caught
     * and ignored.
     */
    void onKey(int keyCode, boolean pressed) {
        try {
            int key = BaseCanvas.mapKey(keyCode);
            switch (state) {
                case 0:
                    if (pressed) {
                        // Same splash skip as in commandAction, but only on a press.
                        lastTick = BaseCanvas.frameTime - 3000L - 1L;
                    }
                    return;
                case 1:
                    keyHeld = pressed;
                    if (!menuActive && pressed) {
                        menuActive = true;
                        return;
                    }
                    if (menuActive && pressed) {
                        if (!unlocked) {
                            // Counts consecutive matching presses, and any other key sets the
                            // count back to 0. After all six, bit 6 shows the overlay sprite and
                            // the extra play keys unlock.
                            if (cheatCode[konamiIndex] == key) {
                                konamiIndex++;
                            } else {
                                konamiIndex = 0;
                            }
                            if (konamiIndex == cheatCode.length) {
                                menuMask |= 0x40;
                                unlocked = true;
                                return;
                            }
                        }
                        // While the overlay is shown, the next press only hides it.
                        if ((menuMask & 0x40) != 0) {
                            menuMask &= ~0x40;
                            return;
                        }
                        // The key goes to the first menu whose bit is set, the same menu render
                        // chooses to paint.
                        for (int i = 0; i < 6; i++) {
                            if ((menuMask & 1 << i) != 0) {
                                menus[i].handleKey(key);
                                return;
                            }
                        }
                        return;
                    }
                    return;
                case 2:
                    // No play input is accepted while hero hp is zero or less.
                    if (hero.hp <= 0 && state != 11) {
                        return;
                    }
                    if (pressed) {
                        if (key == 1) {
                            buildMainMenu();
                            state = 3;
                            break;
                        }
                        // With the cheat unlocked, key 35 toggles vulnerable and key 42 ends the
                        // level at once, adding the session time the same way the exit box does.
                        if (unlocked && key == 35) {
                            vulnerable = !vulnerable;
                        }
                        if (unlocked && key == 42) {
                            state = 8;
                            elapsedTime += BaseCanvas.frameTime - sessionStart;
                        }
                        if (key == 52 | key == 5) {
                            Actor.leftHeld = true;
                            // When prone and facing the other way, a direction press first turns
                            // the hero through state 2 instead of moving.
                            if (hero.prone & !hero.facingLeft) {
                                hero.facingLeft = true;
                                hero.applyState(2);
                            } else {
                                hero.applyState(0);
                            }
                        }
                        if (key == 54 | key == 6) {
                            Actor.rightHeld = true;
                            if (hero.prone & hero.facingLeft) {
                                hero.facingLeft = false;
                                hero.applyState(2);
                            } else {
                                hero.applyState(1);
                            }
                        }
                        if (key == 50 | key == 3) {
                            Actor.jumpHeld = true;
                            hero.applyState(7);
                        }
                        if (key == 56 | key == 4) {
                            hero.applyState(2);
                        }
                        if (key == 53 || key == 7) {
                            hero.applyState(13);
                        }
                        if (key == 55) {
                            hero.applyState(10);
                        }
                        if (key == 57) {
                            hero.applyState(4);
                        }
                        // Key 49 opens the objectives list, but only in levels that have triggers.
                        if (key == 49 && triggerCount > 0) {
                            state = 13;
                        }
                        return;
                    }
                    // Releasing either direction clears both held flags, then applies state 11
                    // unless the hero is prone.
                    if (key == 52 | key == 54 | key == 5 | key == 6) {
                        Actor.rightHeld = false;
                        Actor.leftHeld = false;
                        if (!hero.prone) {
                            hero.applyState(11);
                        }
                    }
                    if (key == 50 | key == 3) {
                        Actor.jumpHeld = false;
                    }
                    // Only a release of 53 or 7 gets past here, ending action 13 with state 14.
                    if (key != 53 && key != 7) {
                        return;
                    }
                    hero.applyState(14);
                    return;
                case 3:
                case 7:
                    if (pressed) {
                        menus[0].handleKey(key);
                    }
                    return;
                case 5:
                    if (pressed) {
                        menus[1].handleKey(key);
                    }
                    return;
                case 6:
                    if (pressed) {
                        menus[2].handleKey(key);
                    }
                    return;
                case 8:
                    if (pressed) {
                        // After the results screen, level values below 5 load the next level, and
                        // reaching 5 shows state 9. sprites[0] is moved to y 220, below the
                        // 220-row clip, so the loading screen does not show the digit sprite.
                        level++;
                        if (level < 5) {
                            state = 10;
                            needsReload = true;
                            sprites[0].setPosition(0, 220);
                            Game.setTitleMode(false);
                            return;
                        }
                        state = 9;
                    }
                    return;
                case 9:
                    if (pressed) {
                        state = 10;
                        needsReload = true;
                        // The final screen returns to title loading with a full reload.
                        Game.setTitleMode(true);
                    }
                    return;
                case 12:
                    if (pressed) {
                        menus[3].handleKey(key);
                    }
                    return;
                case 13:
                    // Keys 1, 7 and 53 are kept from the objectives list.
                    if (pressed && key != 1 && key != 7 && key != 53) {
                        menus[4].handleKey(key);
                    }
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called once per frame. It paints the current state, advances the timed states, and in states
     * 2, 11 and 15 also steps the level simulation. Any Throwable is caught and ignored.
     */
    void render(Graphics graphics) {
        try {
            // Restores the full-screen clip, because the world drawing narrows it with clipRect.
            graphics.setClip(0, 0, 176, 220);
            switch (state) {
                case 0:
                    // Every three seconds the next splash image is decoded and centred. After two
                    // images, state 10 starts loading.
                    if (BaseCanvas.frameTime - lastTick > 3000L) {
                        lastTick = BaseCanvas.frameTime;
                        logoFrame++;
                        if (logoFrame >= 2) {
                            state = 10;
                            return;
                        }
                        SpriteSheet logo = BaseCanvas.readSprite((short) 0, Game.openEntry("sp.pak", logoFrame));
                        sprites[0] = new Sprite(logo, logo.width, logo.height);
                        // Centring uses (176 - width) >> 1; for example, a 120-pixel-wide image is
                        // placed at x 28.
                        sprites[0].setPosition((176 - logo.width) >> 1, (220 - logo.height) >> 1);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                        drawHealthBar(graphics);
                    }
                    return;
                case 1:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    sprites[0].draw(graphics);
                    if (menuActive) {
                        for (int i = 0; i < 6; i++) {
                            if ((menuMask & 1 << i) != 0) {
                                menus[i].paint(graphics);
                                break;
                            }
                        }
                    }
                    // Bit 6 is set by the completed cheat sequence.
                    if ((menuMask & 64) != 0) {
                        sprites[1].draw(graphics);
                    }
                    return;
                case 2:
                case 15:
                    break;
                case 3:
                case 7:
                    // State 7 shares the menu with state 3, but first draws a black strip two font
                    // lines tall and strings[4] in green. Anchor 17 is HCENTER | TOP, so text is
                    // centred on x 88.
                    if (state == 7) {
                        graphics.setColor(0);
                        int height = Font.getDefaultFont().getHeight();
                        graphics.fillRect(0, 0, 176, height << 1);
                        graphics.setColor(65280);
                        graphics.drawString(strings[4], 88, 10, 17);
                    }
                    menus[0].paint(graphics);
                    return;
                case 4:
                case 10:
                    // Loading states run one loadAssets step per frame and then draw the bar at
                    // its new width.
                    loadAssets(graphics);
                    drawHealthBar(graphics);
                    return;
                case 5:
                    menus[1].paint(graphics);
                    return;
                case 6:
                    menus[2].paint(graphics);
                    return;
                case 8:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.setColor(65280);
                    graphics.drawString(strings[0], 88, 0, 17);
                    graphics.drawString(strings[1], 88, 16, 17);
                    // Result lines are 16 pixels apart, all centred at x 88; the score is shown as
                    // score / minionCount.
                    graphics.drawString(new StringBuffer().append(strings[2]).append(score).append("/").append(minionCount).toString(), 88, 32, 17);
                    // Example: an elapsedTime of 3725000 ms is 3725 s and prints as 1:2:5, without
                    // zero padding.
                    int seconds = (int) (elapsedTime / 1000L);
                    graphics.drawString(new StringBuffer().append(strings[3]).append(seconds / 3600).append(":").append((seconds % 3600) / 60).append(":").append((seconds % 3600) % 60).toString(), 88, 48, 17);
                    // phase is positive only when the exit granted the bonus; zero or negative
                    // prints nothing more.
                    switch (phase) {
                        case 1:
                            graphics.drawString(strings[8], 88, 64, 17);
                            // Phase 1 is the gold bonus, and its line is chosen by the gold count,
                            // strings[10 + gold].
                            graphics.drawString(strings[10 + Actor.gold], 88, 80, 17);
                            return;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            graphics.drawString(strings[9], 88, 64, 17);
                            // Phases 2 to 7 use a pair of lines; for example, phase 4 shows
                            // strings[17] and strings[18], the same pair the high-score list shows
                            // for bit phase - 2.
                            graphics.drawString(strings[13 + ((phase - 2) << 1)], 88, 80, 17);
                            graphics.drawString(strings[14 + ((phase - 2) << 1)], 88, 96, 17);
                            return;
                        default:
                            return;
                    }
                case 9:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.setColor(65280);
                    graphics.drawString(strings[5], 88, 30, 17);
                    graphics.drawString(strings[6], 88, 50, 17);
                    graphics.drawString(strings[7], 88, 70, 17);
                    return;
                case 11:
                    // odd steps wait one second before the next step runs
                    if (BaseCanvas.frameTime - lastTick > 1000L && (animFrame & 1) == 1) {
                        animFrame++;
                    }
                    // Even steps do their work once and stamp lastTick; the test above then moves
                    // an odd step on once a second has passed.
                    switch (animFrame) {
                        case 0:
                            player.toggleSide();
                            animFrame++;
                            lastTick = BaseCanvas.frameTime;
                            break;
                        case 2:
                            // Step 2 may hand the sequence to another actor: a minX of 100 to 119
                            // selects decor[maxX], and 200 to 219 selects walls[maxX]. Camera mode
                            // 0 then centres on the chosen actor.
                            if (100 <= player.minX & player.minX < 120) {
                                player = decor[player.maxX];
                            }
                            if (200 <= player.minX & player.minX < 220) {
                                player = walls[player.maxX];
                            }
                            cameraMode = 0;
                            animFrame++;
                            lastTick = BaseCanvas.frameTime;
                            break;
                        case 4:
                            player.prone = !player.prone;
                            animFrame++;
                            lastTick = BaseCanvas.frameTime;
                            break;
                        case 5:
                            // While player.type is 200 to 219 and prone is false, each frame pulls
                            // lastTick to 333 ms ago. The one-second test therefore fails unless a
                            // single frame takes over 667 ms, and step 5 holds until prone becomes
                            // true.
                            if ((200 <= player.type & player.type < 220) && !player.prone) {
                                lastTick = BaseCanvas.frameTime - 333L;
                            }
                            break;
                        case 6:
                            // Returns to play and restarts the eased camera from computeCameraX,
                            // so no smoothing applies to this jump.
                            state = 2;
                            player = null;
                            cameraMode = 1;
                            cameraX = computeCameraX();
                            break;
                        default:
                            break;
                    }
                    break;
                case 12:
                    menus[3].paint(graphics);
                    return;
                case 13:
                    menus[4].paint(graphics);
                    return;
                case 14:
                    if (BaseCanvas.frameTime - lastTick > 3000L) {
                        state = 7;
                        buildMainMenu();
                    }
                    return;
                default:
                    return;
            }
            // The shared level update for states 2, 11 and 15 runs from here; decor moves before
            // the hero, and the camera follows the hero's new position.
            int i = 0;
            while (i < decorCount) {
                decor[i++].patrolVertical();
            }
            hero.update();
            switch (cameraMode) {
                case 0: {
                    // Mode 0 centres the actor horizontally at x - 88, clamped to 0 and to
                    // mapWidthPx - 176; for example, an actor at x 50 gives 0.
                    int x = player.x - 88;
                    cameraX = x > 0 ? x : 0;
                    cameraX = cameraX + 176 > mapWidthPx ? mapWidthPx - 176 : cameraX;
                    cameraY = computeCameraY(player.y);
                    break;
                }
                case 1: {
                    // Mode 1 eases toward computeCameraX by at most 16 pixels per frame; for
                    // example, a camera at 100 with a target of 140 moves to 116.
                    int previousX = cameraX;
                    cameraX = computeCameraX();
                    if (Math.abs(cameraX - previousX) > 16) {
                        cameraX = previousX + (previousX < cameraX ? 16 : -16);
                    }
                    int previousY = cameraY;
                    // While the hero is prone and not falling, the camera aims 73 pixels lower.
                    cameraY = computeCameraY(hero.y + (hero.prone & !Actor.falling ? 73 : 0));
                    if (Math.abs(cameraY - previousY) > 16) {
                        cameraY = previousY + (previousY < cameraY ? 16 : -16);
                    }
                    break;
                }
                default:
                    break;
            }
            cameraRight = cameraX + 176;
            cameraBottom = cameraY + 204;
            i = 0;
            while (i < minionCount) {
                minions[i++].updateEnemy();
            }
            i = 0;
            // A shot that becomes invisible is removed. The index is not advanced, because
            // removeActor shifts the next shot into slot i.
            while (i < shotCount) {
                Actor shot = shots[i];
                shot.updateWalker();
                if (shot.visible) {
                    i++;
                    continue;
                }
                shotCount = removeActor(shots, shotCount, shot);
            }
            i = 0;
            while (i < bulletCount) {
                bullets[i++].checkHit();
            }
            i = 0;
            while (i < guardCount) {
                sentries[i++].refreshFlag();
            }
            i = 0;
            while (i < wallCount) {
                walls[i++].updateDoor();
            }
            for (i = 0; i < triggerCount; i++) {
                Actor guard = guards[i];
                if (guard != null) {
                    guard.updateFrame();
                }
            }
            // Hero box edges, compared against every rectangle below.
            int left = hero.x;
            int top = hero.y;
            int right = left + hero.width;
            int bottom = top + hero.height;
            int n = 0;
            // Four shorts are read per box, so n ends at a multiple of four: n 4 is the exit, and
            // any larger n is checkpoint n / 4 - 1. Only the first overlapping box is handled per
            // frame.
            scan: while (n < hitboxes.length) {
                if (!Game.overlaps(left, top, right, bottom, hitboxes[n++], hitboxes[n++], hitboxes[n++], hitboxes[n++])) {
                    continue;
                }
                if (n == 4) {
                    // the first box is the level exit, open once both triggers are done
                    if (triggerState[0] == 0 & triggerState[1] == 0) {
                        // Reaching the exit ends the level, switching to the results state and
                        // adding the session time.
                        state = 8;
                        elapsedTime += BaseCanvas.frameTime - sessionStart;
                        if (phase != 0) {
                            // the bonus is only granted when every minion is dead
                            int k = 0;
                            // Walks the minions while each has hp 0 or less. If one is alive, the
                            // loop stops and the frame returns without drawing. If all are dead,
                            // phase is negated to positive: phase 1 adds one gold up to 2, and
                            // higher phases set bit phase - 2 in checksum, so phase 4 sets bit 2.
                            do {
                                if (k >= minionCount) {
                                    phase = (byte) -phase;
                                    switch (phase) {
                                        case 0:
                                            break;
                                        case 1:
                                            if (Actor.gold < 2) {
                                                Actor.gold++;
                                            }
                                            break;
                                        default:
                                            Actor.checksum |= 1 << phase - 2;
                                            break;
                                    }
                                    break scan;
                                }
                            } while (minions[k++].hp <= 0);
                            return;
                        }
                    }
                } else {
                    // the other boxes are checkpoints that save the game
                    int checkpoint = (n >> 2) - 1;
                    // Saves when a different checkpoint is entered, or the same one after more
                    // than 60 seconds.
                    if (hitIndex != checkpoint || hitIndex == checkpoint && BaseCanvas.frameTime - lastHitTime > 60000L) {
                        hitIndex = checkpoint;
                        lastHitTime = BaseCanvas.frameTime;
                        saveGame();
                    }
                }
                break;
            }
            // Checks pending triggers. Touching a guard counts for types 1 and 2, and a reached
            // counter target counts for type 3.
            for (int t = 0; t < triggerCount; t++) {
                if (triggerState[t] > 0) {
                    boolean hit = false;
                    Actor guard = guards[t];
                    if (guard != null && Game.overlaps(left, top, right, bottom, guard.x, guard.y, guard.x + guard.width, guard.y + guard.height)) {
                        hit = true;
                    }
                    // Type 1 releases its guard on contact; type 2 counts the contact but leaves
                    // its guard in place.
                    switch (triggerState[t]) {
                        case 1:
                            if (hit) {
                                guard.release();
                                guards[t] = null;
                            }
                            break;
                        case 3:
                            if (counters[triggerParam[t]] >= triggerTarget[t]) {
                                hit = true;
                            }
                            break;
                        default:
                            break;
                    }
                    // On completion, the popup is filled with the trigger's text, state 12 shows
                    // it, the objective is ticked in menus[4], and the hero stops with state 11
                    // and jump released. Only one trigger completes per frame.
                    if (hit) {
                        menus[3].itemCount = 0;
                        int line = 0;
                        while (line < texts[t].length) {
                            menus[3].addItem(texts[t][line++]);
                        }
                        menus[3].layout();
                        triggerState[t] = 0;
                        state = 12;
                        menus[4].checked[t] = true;
                        hero.applyState(11);
                        Actor.jumpHeld = false;
                        break;
                    }
                }
            }
            if (clearColor != 16777215) {
                graphics.setColor(clearColor);
                graphics.fillRect(0, 0, 176, 204);
            }
            // Status panel at y 204 below the world view, with the stage icon for Actor.stage 1 to
            // 3 taken from sprites 3 to 5.
            sprites[2].draw(graphics);
            if (Actor.stage != 0) {
                sprites[Actor.stage - 1 + 3].draw(graphics);
            }
            graphics.setColor(0);
            // The health bar is 31 pixels wide from x 140, and black covers the missing part.
            // Example: hp 50 of 100 gives bar 15, covering 16 pixels from x 155.
            int bar = 31 * hero.hp / maxHealth;
            graphics.fillRect(140 + bar, 212, 31 - bar, 5);
            // Same scheme for power, with a bar 29 pixels wide from x 99.
            bar = 29 * Actor.power / Actor.maxPower;
            graphics.fillRect(99 + bar, 209, 29 - bar, 5);
            // Digits are drawn right to left from x 90, moving left by the sprite width each time.
            // The do-while draws at least one digit, so 0 still shows; 305 draws 5, then 0, then
            // 3.
            int value = Actor.counters[Actor.stage] / Actor.maxPower;
            int digitX = 90;
            Sprite sprite = sprites[0];
            do {
                sprite.frameIndex = value % 10;
                sprite.setPosition(digitX, 206);
                sprite.draw(graphics);
                digitX -= sprite.width;
                value /= 10;
            } while (value > 0);
            // At stage 3 while attacking, a red bar Actor.bonus pixels wide overlays the power
            // bar.
            if (Actor.attacking & Actor.stage == 3) {
                graphics.setColor(16711680);
                graphics.fillRect(99, 209, Actor.bonus, 5);
            }
            // Parallax: offsetX = cameraX * mapWidth / (mapWidthPx - 176) maps the camera range
            // onto the background range. Example: with a 1000-pixel world and a 500-pixel
            // background, mapWidth is 324 and camera 412 gives 162. The zero checks cover a world
            // exactly one view in size.
            if (background != null) {
                int offsetX;
                if (mapWidthPx - 176 != 0) {
                    offsetX = cameraX * mapWidth / (mapWidthPx - 176);
                } else {
                    offsetX = 0;
                }
                int offsetY;
                if (mapHeightPx - 204 != 0) {
                    offsetY = cameraY * mapHeight / (mapHeightPx - 204);
                } else {
                    offsetY = 0;
                }
                // After the translate, the clip is set in translated coordinates, so it stays the
                // screen rectangle 0, 0, 176 by 204; the translate is then undone.
                graphics.translate(-offsetX, -offsetY);
                graphics.clipRect(offsetX, offsetY, 176, 204);
                background.paint(graphics);
                graphics.translate(offsetX, offsetY);
            }
            // World layers are drawn back to front. The reverse loops draw lower indices last, so
            // they appear on top within each array.
            graphics.translate(0 - cameraX, 0 - cameraY);
            graphics.clipRect(cameraX, cameraY, 176, 204);
            overlay.paint(graphics);
            if (guards[0] != null) {
                guards[0].sprite.draw(graphics);
            }
            if (guards[1] != null) {
                guards[1].sprite.draw(graphics);
            }
            for (i = wallCount - 1; i >= 0; i--) {
                Actor actor = walls[i];
                if (actor.visible) {
                    actor.sprite.draw(graphics);
                }
            }
            for (i = decorCount - 1; i >= 0; i--) {
                Actor actor = decor[i];
                if (actor.visible) {
                    actor.sprite.draw(graphics);
                }
            }
            for (i = minionCount - 1; i >= 0; i--) {
                Actor actor = minions[i];
                if (actor.visible) {
                    actor.drawSprite(graphics);
                }
            }
            for (i = bulletCount - 1; i >= 0; i--) {
                Actor actor = bullets[i];
                if (actor.visible) {
                    actor.sprite.draw(graphics);
                }
            }
            // The foreground map covers the actors drawn so far; the hero overlay, sentries and
            // red shots go over it.
            foreground.paint(graphics);
            hero.drawOverlay(graphics);
            for (i = guardCount - 1; i >= 0; i--) {
                Actor actor = sentries[i];
                if (actor.visible) {
                    actor.sprite.draw(graphics);
                }
            }
            graphics.setColor(16711680);
            for (i = shotCount - 1; i >= 0; i--) {
                Actor actor = shots[i];
                if (actor.visible) {
                    actor.drawSelf(graphics);
                }
            }
            graphics.translate(0 + cameraX, 0 + cameraY);
            // State 15 ends here after one drawn frame, entering the state held in menuMask and
            // skipping the fall check.
            if (state == 15) {
                state = menuMask;
                return;
            }
            // A hero below the map is set to state 6 with fallSpeed 0, which the next test turns
            // into state 14, the three-second wait before state 7.
            if (hero.y > mapHeightPx) {
                hero.state = 6;
                hero.fallSpeed = 0;
            }
            if (hero.state == 6 && hero.fallSpeed == 0) {
                lastTick = BaseCanvas.frameTime;
                state = 14;
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Draws the loading screen: sprites[0] if present, a grey outline at y 213, and a fill
     * loadProgress pixels wide from x 4. The maximum of 168 stays inside the outline.
     */
    static void drawHealthBar(Graphics graphics) {
        if (!(sprites == null || sprites[0] == null)) {
            sprites[0].draw(graphics);
        }
        graphics.setColor(6316128);
        graphics.drawRect(2, 213, 171, 5);
        graphics.setColor(16736352);
        graphics.fillRect(4, 215, loadProgress, 2);
    }

    /**
     * Linear search in levelIds; the sheet at the matching index in frames is returned.
     */
    static SpriteSheet findFrame(int id) {
        int index = 0;
        while (index < levelIds.length) {
            if (id != levelIds[index]) {
                index++;
            } else {
                return frames[index];
            }
        }
        return frames[index];
    }

    /**
     * Places the hero 29 pixels from the screen edge behind him, leaving more view ahead, then
     * clamps to the world. Example: facing right at x 500 in a 1000-pixel world gives 471. Facing
     * left with width 20, heroScreenX is 127 and the camera is 373.
     */
    static int computeCameraX() {
        int heroScreenX;
        int screenRest;
        int x;
        if (hero.facingLeft) {
            heroScreenX = (176 - hero.width) - 29;
            screenRest = hero.width + 29;
        } else {
            heroScreenX = 29;
            screenRest = 176 - 29;
        }
        if (hero.x <= heroScreenX) {
            x = 0;
        } else if (hero.x >= mapWidthPx - screenRest) {
            x = mapWidthPx - 176;
        } else {
            x = hero.x - heroScreenX;
        }
        return x;
    }

    /**
     * Centres y on row 102, half of the 204-row view. The result is 0 while y is at most 102,
     * mapHeightPx - 204 once y is within 102 of the bottom, and y - 102 otherwise. Example: with a
     * 600-pixel map, y 300 gives 198 and y 550 gives 396.
     */
    static int computeCameraY(int y) {
        int offset;
        if (y <= (204 - (204 >> 1))) {
            offset = 0;
        } else if (y > 0) {
            offset = -(y - (204 - (204 >> 1)));
        } else {
            offset = 0;
        }
        return mapHeightPx - (204 - (204 >> 1)) <= y ? mapHeightPx - 204 : -offset;
    }

    protected void keyPressed(int keyCode) {
        onKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        onKey(keyCode, false);
    }

    /**
     * Record layout: bestLevel short, gold byte, checksum short, sound and music booleans, then
     * four pairs of UTF name and int result; saveConfig writes the same order. Any read failure,
     * including a missing store, resets progress and settings and installs a default table.
     */
    static void loadConfig() {
        try {
            DataInputStream openRecordStream = Game.openRecordStream("div2cfg");
            bestLevel = openRecordStream.readShort();
            Actor.gold = openRecordStream.readByte();
            Actor.checksum = openRecordStream.readShort();
            soundOn = openRecordStream.readBoolean();
            musicOn = openRecordStream.readBoolean();
            int i = 0;
            while (i < 4) {
                names[i] = openRecordStream.readUTF();
                optionValues[i] = openRecordStream.readInt();
                i++;
            }
        } catch (Exception e) {
            Actor.checksum = bestLevel = 0;
            Actor.gold = 0;
            musicOn = true;
            soundOn = true;
            names[0] = "\u0410.\u041a\u043e\u0442\u043e\u0432";
            names[1] = "\u0411.\u041b\u0435\u0441\u043a\u043e\u0432";
            names[2] = "\u0414.\u041c\u0443\u0440\u043e\u0432";
            names[3] = "\u0415.\u0417\u0438\u043c\u0438\u043d";
            // Default results use the packed form, highest first: 131104 is 2 << 16 | 32 (gold 2,
            // bit 5), 65544 is 1 << 16 | 8, 65538 is 1 << 16 | 2, and 2 is gold 0 with bit 1.
            optionValues[0] = 131104;
            optionValues[1] = 65544;
            optionValues[2] = 65538;
            optionValues[3] = 2;
        }
    }

    /**
     * Runs after the level is built, from the last loading step in state 4. The actor counts come
     * from the level data, and the record stores a count only for bullets, so it must be read in
     * exactly saveGame's order.
     */
    static void loadSave() throws Exception {
        int i = 0;
        DataInputStream openRecordStream = Game.openRecordStream("div2sv");
        // Skips the level number, which the caller has already read to choose the level.
        openRecordStream.readShort();
        for (int j = 0; j < minionCount; j++) {
            minions[j].load(openRecordStream);
        }
        for (int j = 0; j < decorCount; j++) {
            decor[j].load(openRecordStream);
        }
        for (int j = 0; j < wallCount; j++) {
            walls[j].load(openRecordStream);
        }
        for (int j = 0; j < guardCount; j++) {
            sentries[j].load(openRecordStream);
        }
        // Drops the level's own bullets and grows the array with eight spare slots when the saved
        // count is larger.
        Game.clearArray(bullets, 2);
        bulletCount = openRecordStream.readShort();
        if (bulletCount > bullets.length) {
            bullets = new Actor[(bulletCount + 8)];
        }
        while (i < bulletCount) {
            bullets[i] = Actor.readObject(openRecordStream);
            i++;
        }
        hero.load(openRecordStream);
        cameraY = computeCameraY(hero.y);
        elapsedTime = openRecordStream.readLong();
        // Restarts the session clock so the saved total continues from now.
        sessionStart = BaseCanvas.frameTime;
        score = openRecordStream.readInt();
        for (i = 0; i < triggerCount; i++) {
            // triggerParam is not stored, because it comes from the level data. A trigger saved as
            // done is ticked in the objectives list, and if it was type 1 its guard is released as
            // if touched.
            short oldState = triggerState[i];
            triggerState[i] = openRecordStream.readShort();
            triggerTarget[i] = openRecordStream.readShort();
            if (triggerState[i] == 0) {
                menus[4].checked[i] = true;
                if (oldState == 1) {
                    guards[i].release();
                    guards[i] = null;
                }
            }
        }
        i = 0;
        while (i < counters.length) {
            counters[i] = openRecordStream.readShort();
            i++;
        }
        openRecordStream.close();
    }

    // Frees the previous data and loads the menu or the level one step per call.
    static void loadAssets(Graphics graphics) throws Exception {
        // loadProgress is reset each call, so a step that sets no value shows an empty bar for
        // that frame. Steps 0 to 8 are shared by both modes, and each step runs on its own frame.
        loadProgress = 0;
        switch (loadStep) {
            case 0:
                drawHealthBar(graphics);
                // Step 0 drops buffers, hitboxes, counters, menus, screen sprites and weapon
                // sprites.
                BaseCanvas.resetBuffer();
                hitboxes = null;
                Actor.counters = null;
                Game.clearArray(menus, 3);
                menus = null;
                Game.clearArray(sprites, 1);
                Game.clearArray(Actor.weaponSprites, 1);
                Actor.weaponSprites = null;
                loadProgress = 1;
                loadStep++;
                break;
            case 1:
                Game.clearArray(strings, 0);
                strings = null;
                Game.clearArray(labels, 0);
                labels = null;
                Game.clearArray(texts[0], 0);
                texts[0] = null;
                Game.clearArray(texts[1], 0);
                texts[1] = null;
                loadProgress = 3;
                loadStep++;
                break;
            case 2:
                if (hero != null) {
                    hero.release();
                }
                hero = null;
                if (foreground != null) {
                    foreground.release();
                }
                foreground = null;
                if (overlay != null) {
                    overlay.release();
                }
                overlay = null;
                if (background != null) {
                    background.release();
                }
                background = null;
                loadProgress = 5;
                loadStep++;
                break;
            case 3:
                Game.clearArray(minions, 2);
                minions = null;
                Game.clearArray(decor, 2);
                decor = null;
                loadProgress = 6;
                loadStep++;
                break;
            case 4:
                Game.clearArray(bullets, 2);
                bullets = null;
                Game.clearArray(walls, 2);
                walls = null;
                loadProgress = 8;
                loadStep++;
                break;
            case 5:
                Game.clearArray(sentries, 2);
                sentries = null;
                Game.clearArray(shots, 2);
                shots = null;
                Game.clearArray(guards, 2);
                loadProgress = 10;
                loadStep++;
                break;
            case 6:
                // Actor.clearAll runs only on a full reload.
                if (needsReload) {
                    Actor.clearAll();
                }
                loadProgress = 13;
                loadStep++;
                break;
            case 7:
                // Frames are freed only when a reload is requested and frames exist; otherwise
                // loading jumps to step 100 and the frames are kept for a restart of the same
                // level.
                if (needsReload && frames != null) {
                    menuMask = 0;
                    loadStep++;
                    break;
                }
                loadProgress = 33;
                loadStep = 100;
                break;
            case 8:
                // Frees one frame sheet per call, using menuMask as the index, and moves the bar
                // from 13 toward 33. Example: with 10 ids, after 5 the bar is 168 * (8 + 6) / 100
                // = 23. It returns early, skipping the pause.
                if (menuMask < levelIds.length) {
                    frames[menuMask].release();
                    frames[menuMask] = null;
                    menuMask++;
                    loadProgress = 168 * (8 + 12 * menuMask / levelIds.length) / 100;
                } else {
                    levelIds = null;
                    frames = null;
                    loadProgress = 33;
                    loadStep = 100;
                }
                return;
            default:
                break;
        }
        if (titleMode) {
            switch (loadStep) {
                case 100: {
                    // Title step 100 shows sp.pak entry 1 centred, and leaves the menu inactive
                    // until the first input.
                    checkSaveRecord();
                    menuActive = false;
                    DataInputStream in = Game.openEntry("sp.pak", 1);
                    SpriteSheet title = BaseCanvas.readSprite((short) 0, in);
                    in.close();
                    sprites[0] = new Sprite(title, title.width, title.height);
                    sprites[0].setPosition((176 - title.width) >> 1, (220 - title.height) >> 1);
                    loadProgress = 60;
                    loadStep++;
                    break;
                }
                case 101: {
                    // Overlay image for the completed cheat sequence, read from /logo.bin.
                    DataInputStream in = new DataInputStream("L".getClass().getResourceAsStream("/logo.bin"));
                    SpriteSheet cheatOverlay = BaseCanvas.readSprite((short) 0, in);
                    sprites[1] = new Sprite(cheatOverlay, cheatOverlay.width, cheatOverlay.height);
                    sprites[1].setPosition((176 - cheatOverlay.width) >> 1, (220 - cheatOverlay.height) >> 1);
                    in.close();
                    loadProgress = 87;
                    loadStep++;
                    break;
                }
                case 102: {
                    DataInputStream in = new DataInputStream(Game.instance.getClass().getResourceAsStream("/mn.bin"));
                    // mn.bin layout: four colours, three font values, then for each of six lists a
                    // string array and two ints. Each list's title is the main-list entry with the
                    // same item number, shifted by one when there is no save.
                    int fillColor = in.readInt();
                    int borderColor = in.readInt();
                    int highlightColor = in.readInt();
                    int textColor = in.readInt();
                    Font font = Font.getFont(in.readInt(), in.readInt(), in.readInt());
                    menus = new OptionList[6];
                    for (int i = 0; i < 6; i++) {
                        String[] entries = Game.readStringArray(in);
                        menus[i] = new OptionList(in.readInt(), entries.length, i == 0 ? "" : menus[0].items[saveExists ? i : i - 1], in.readInt(), font, fillColor, textColor, borderColor, highlightColor);
                        if (i == 1) {
                            // only the levels reached so far are offered, then the reset entry
                            int j = 0;
                            // For example, a bestLevel of 2 offers entries 0 to 2, followed by the
                            // last entry.
                            while (j < entries.length & j <= bestLevel) {
                                menus[i].addItem(entries[j++]);
                            }
                            menus[i].addItem(entries[entries.length - 1]);
                        } else {
                            // Without a save the first main entry, continue, is left out, which is
                            // why commandAction adds one to the position.
                            int j = i == 0 && !saveExists ? 1 : 0;
                            while (j < entries.length) {
                                menus[i].addItem(entries[j++]);
                            }
                        }
                        menus[i].boxX = -2;
                        menus[i].layout();
                        menus[i].listener = Game.canvas;
                        if (menus[i].boxHeight > 220) {
                            menus[i].boxHeight = 220;
                        }
                    }
                    in.close();
                    menus[3].boxWidth = 172;
                    menus[1].boxWidth = 172;
                    // Check mark 0 is music and 1 is sound, the same order commandAction reads
                    // back.
                    menus[2].checked[0] = musicOn;
                    menus[2].checked[1] = soundOn;
                    loadProgress = 114;
                    loadStep++;
                    break;
                }
                case 103: {
                    DataInputStream in = new DataInputStream(Game.instance.getClass().getResourceAsStream("/gm.bin"));
                    // Skips 28 bytes, which are the seven ints (four colours and three font
                    // values) at the head of gm.bin, then skips the labels and keeps the strings.
                    in.skip(28L);
                    Game.readStringArray(in);
                    strings = Game.readStringArray(in);
                    in.close();
                    // Fills the high-score list: per rank the name, a gold line strings[10 +
                    // (result >> 16)], then a pair of lines for each set bit 0 to 5. Four ranks of
                    // at most 2 + 12 lines need 56 slots. Example: 65544 gives the name,
                    // strings[11], strings[19] and strings[20].
                    menus[4].allocItems(56);
                    for (int rank = 0; rank < 4; rank++) {
                        int result = optionValues[rank];
                        menus[4].addItem(names[rank]);
                        menus[4].addItem(strings[10 + (result >> 16)]);
                        for (int i = 0; i <= 5; i++) {
                            if ((result & (1 << i)) != 0) {
                                menus[4].addItem(strings[13 + (i << 1)]);
                                menus[4].addItem(strings[14 + (i << 1)]);
                            }
                        }
                    }
                    menus[4].layout();
                    menus[4].boxHeight = 220;
                    loadProgress = 141;
                    loadStep++;
                    break;
                }
                case 104:
                    // Shows the active main list. State 0 is left as it is; any other state
                    // becomes the title state 1.
                    menuMask = 1;
                    menuActive = true;
                    if (state != 0) {
                        state = 1;
                    }
                    // Step 1024 matches no case, marking loading as finished.
                    loadStep = 1024;
                    loadProgress = 168;
                    break;
                default:
                    break;
            }
        } else {
            switch (loadStep) {
                case 100: {
                    if (level > bestLevel) {
                        bestLevel = level;
                    }
                    int counter = 0;
                    // Counters restart at zero for each level; a saved game overwrites them later
                    // in loadSave.
                    while (counter < 20) {
                        counters[counter++] = 0;
                    }
                    DataInputStream in = new DataInputStream(Game.instance.getClass().getResourceAsStream("/gm.bin"));
                    int fillColor = in.readInt();
                    int borderColor = in.readInt();
                    int highlightColor = in.readInt();
                    int textColor = in.readInt();
                    Font font = Font.getFont(in.readInt(), in.readInt(), in.readInt());
                    labels = Game.readStringArray(in);
                    strings = Game.readStringArray(in);
                    in.close();
                    menus = new OptionList[5];
                    // The in-level menu is only created here; buildMainMenu fills it when it is
                    // opened.
                    menus[0] = new OptionList(0, labels.length - 2, labels[0], 410, font, fillColor, textColor, borderColor, highlightColor);
                    menus[0].listener = Game.canvas;
                    OptionList nameEntry = menus[1] = new OptionList(3, 1, labels[1], 410, font, fillColor, textColor, borderColor, highlightColor);
                    nameEntry.addItem(labels[1]);
                    // Letter groups for digit keys 0 to 9. items[0] is emptied after layout, so
                    // the box is sized for labels[1] but the typed name starts blank.
                    nameEntry.digitLabels = new String[]{" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
                    nameEntry.layout();
                    nameEntry.items[0] = "";
                    nameEntry.boxWidth = 168;
                    nameEntry.listener = Game.canvas;
                    // The txt.pak entry for the level holds four string arrays in order: briefing,
                    // objectives, then the texts of triggers 0 and 1. In the first two, element 0
                    // is the list title.
                    DataInputStream textStream = Game.openEntry("txt.pak", level);
                    String[] lines = Game.readStringArray(textStream);
                    OptionList briefing = menus[2] = new OptionList(2, lines.length - 1, lines[0], 410, font, 10066278, textColor, borderColor, highlightColor);
                    int i = 1;
                    while (i < lines.length) {
                        briefing.addItem(lines[i++]);
                    }
                    briefing.boxWidth = 176;
                    briefing.listener = Game.canvas;
                    briefing.boxHeight = 220;
                    briefing.background = Image.createImage("/read.png");
                    lines = Game.readStringArray(textStream);
                    OptionList objectives = menus[4] = new OptionList(1, lines.length - 1, lines[0], 409, font, 10066278, textColor, borderColor, highlightColor);
                    i = 1;
                    while (i < lines.length) {
                        objectives.addItem(lines[i++]);
                    }
                    objectives.layout();
                    objectives.boxWidth = 168;
                    objectives.listener = Game.canvas;
                    texts[0] = Game.readStringArray(textStream);
                    texts[1] = Game.readStringArray(textStream);
                    textStream.close();
                    loadProgress = 40;
                    loadStep++;
                    break;
                }
                case 101:
                    levelStream = Game.openEntry("lev.pak", level);
                    if (needsReload) {
                        levelIds = new short[levelStream.readShort()];
                        frames = new SpriteSheet[levelIds.length];
                        Game.loadPak("gr0.pak");
                        menuMask = 0;
                        loadProgress = 42;
                        loadStep++;
                        break;
                    }
                    // When frames are kept, the id table is skipped (count times 2 bytes) and
                    // loading jumps to step 104.
                    levelStream.skip(levelStream.readShort() << 1);
                    loadProgress = 124;
                    loadStep = 104;
                    break;
                case 102:
                    if (menuMask < levelIds.length) {
                        short id;
                        levelIds[menuMask] = id = levelStream.readShort();
                        // Advances the open pak until its current chunk has this id, then decodes
                        // that chunk.
                        while (id != Game.chunkId) {
                            Game.advanceChunk();
                        }
                        frames[menuMask] = BaseCanvas.readSprite(id, Game.nextChunk());
                        menuMask++;
                        // The bar moves from 42 to 121 across the ids; for example, 5 of 10 gives
                        // 168 * (25 + 24) / 100 = 82.
                        loadProgress = 168 * (25 + 48 * menuMask / levelIds.length) / 100;
                        break;
                    }
                    loadStep++;
                    break;
                case 103:
                    Game.closePak();
                    BaseCanvas.resetBuffer();
                    loadProgress = 124;
                    loadStep++;
                    break;
                case 104:
                    Actor.loadAll(levelStream);
                    loadProgress = 131;
                    loadStep++;
                    break;
                case 105:
                    Actor.weaponSprites = new Sprite[4];
                    for (int weapon = 0; weapon < 4; weapon++) {
                        // Each record holds three big-endian unsigned 16-bit values: a frame id
                        // and two sizes. Example: bytes 0,5,0,16,0,12 give findFrame(5) with 16
                        // and 12.
                        byte[] record = Actor.findFrames(70 + weapon);
                        Actor.weaponSprites[weapon] = new Sprite(findFrame(((record[0] & 255) << 8) | (record[1] & 255)), ((record[2] & 255) << 8) | (record[3] & 255), ((record[4] & 255) << 8) | (record[5] & 255));
                    }
                    sprites[0] = new Sprite(findFrame(22), 6, 9);
                    sprites[0].setPosition(0, 220);
                    sprites[1] = new Sprite(findFrame(0), 22, 22);
                    sprites[2] = new Sprite(findFrame(99), 176, 16);
                    sprites[2].setPosition(0, 204);
                    for (int i = 0; i < 3; i++) {
                        sprites[3 + i] = new Sprite(findFrame(100 + i), 34, 13);
                        sprites[3 + i].setPosition(2, 206);
                    }
                    // Stored negated, so the results screen shows no bonus until the exit check
                    // flips it.
                    phase = (byte) (-levelStream.readShort());
                    loadProgress = 136;
                    loadStep++;
                    break;
                case 106: {
                    short mapCount = levelStream.readShort();
                    // Cleared first, so a level with fewer than three maps leaves the missing
                    // layers null; render checks background for null before using it.
                    overlay = null;
                    background = null;
                    for (int i = 0; i < mapCount; i++) {
                        // Each map is five shorts for the constructor, then its tile bytes and a
                        // pixel offset. Index 0 becomes foreground, 1 overlay and 2 background.
                        TileMap tileMap = new TileMap(levelStream.readShort(), levelStream.readShort(), findFrame(levelStream.readShort()), levelStream.readShort(), levelStream.readShort());
                        Game.readFully(levelStream, tileMap.tiles, 0, tileMap.tiles.length);
                        tileMap.offsetX = levelStream.readShort();
                        tileMap.offsetY = levelStream.readShort();
                        switch (i) {
                            case 0:
                                foreground = tileMap;
                                break;
                            case 1:
                                overlay = tileMap;
                                break;
                            case 2:
                                background = tileMap;
                                mapWidth = (background.getTileWidth() * background.getMapWidth()) - 176;
                                mapHeight = (background.getTileHeight() * background.getMapHeight()) - 204;
                                break;
                            default:
                                break;
                        }
                    }
                    loadProgress = 142;
                    loadStep++;
                    break;
                }
                case 107:
                    hero = Actor.readObject(levelStream);
                    // The hp read with the hero sets the full length of the health bar.
                    maxHealth = hero.hp;
                    hero.init();
                    minionCount = levelStream.readShort();
                    minions = new Actor[minionCount];
                    for (int i = 0; i < minionCount; i++) {
                        minions[i] = Actor.readObject(levelStream);
                    }
                    loadProgress = 149;
                    loadStep++;
                    break;
                case 108:
                    decorCount = levelStream.readShort();
                    decor = new Actor[decorCount];
                    for (int i = 0; i < decorCount; i++) {
                        decor[i] = Actor.readObject(levelStream);
                    }
                    bulletCount = levelStream.readShort();
                    // Eight spare slots leave room for more bullets without reallocation.
                    bullets = new Actor[(bulletCount + 8)];
                    for (int i = 0; i < bulletCount; i++) {
                        bullets[i] = Actor.readObject(levelStream);
                    }
                    wallCount = levelStream.readShort();
                    walls = new Actor[wallCount];
                    for (int i = 0; i < wallCount; i++) {
                        walls[i] = Actor.readObject(levelStream);
                    }
                    guardCount = levelStream.readShort();
                    sentries = new Actor[guardCount];
                    for (int i = 0; i < guardCount; i++) {
                        sentries[i] = Actor.readObject(levelStream);
                    }
                    shotCount = 0;
                    shots = new Actor[24];
                    loadProgress = 156;
                    loadStep++;
                    break;
                case 109: {
                    short exitX = levelStream.readShort();
                    short exitY = levelStream.readShort();
                    // Boxes are read as position and size but stored as edges; for example, x 10
                    // with width 30 gives 10 and 40.
                    short exitRight = (short) (exitX + levelStream.readShort());
                    short exitBottom = (short) (exitY + levelStream.readShort());
                    short boxCount = levelStream.readShort();
                    // One rectangle per checkpoint plus the exit; for example, 2 checkpoints need
                    // 12 shorts.
                    hitboxes = new short[((boxCount + 1) << 2)];
                    hitboxes[0] = exitX;
                    hitboxes[1] = exitY;
                    hitboxes[2] = exitRight;
                    hitboxes[3] = exitBottom;
                    for (int box = 0; box < boxCount; box++) {
                        // triggerCount serves here only as the box offset box * 4, and step 110
                        // overwrites it with the real trigger count.
                        triggerCount = (short) (box << 2);
                        hitboxes[triggerCount + 4] = levelStream.readShort();
                        hitboxes[triggerCount + 5] = levelStream.readShort();
                        hitboxes[triggerCount + 6] = (short) (hitboxes[triggerCount + 4] + levelStream.readShort());
                        hitboxes[triggerCount + 7] = (short) (hitboxes[triggerCount + 5] + levelStream.readShort());
                    }
                    loadProgress = 161;
                    loadStep++;
                    break;
                }
                case 110: {
                    // Reset so an unused trigger slot reads as done in the exit test, which checks
                    // both slots.
                    triggerState[0] = 0;
                    triggerState[1] = 0;
                    triggerCount = levelStream.readShort();
                    int maxLines = 0;
                    for (int i = 0; i < triggerCount; i++) {
                        switch (triggerState[i] = levelStream.readShort()) {
                            case 1:
                            case 2:
                                guards[i] = Actor.readObject(levelStream);
                                break;
                            case 3:
                                // The counter index is read with 10 subtracted, so a value of 12
                                // selects counters[2].
                                triggerParam[i] = (short) (levelStream.readShort() - 10);
                                triggerTarget[i] = levelStream.readShort();
                                break;
                            default:
                                break;
                        }
                        // The popup list is sized for the longest trigger text.
                        maxLines = maxLines < texts[i].length ? texts[i].length : maxLines;
                    }
                    OptionList mainMenu = menus[0];
                    int textColor = mainMenu.textColor;
                    int borderColor = mainMenu.borderColor;
                    int highlightColor = mainMenu.highlightColor;
                    Font font = mainMenu.font;
                    (menus[3] = new OptionList(2, maxLines, "", 410, font, 10066278, textColor, borderColor, highlightColor)).listener = Game.canvas;
                    // The clear colour is the last field of the level data; the stream is closed
                    // after it.
                    clearColor = levelStream.readInt();
                    levelStream.close();
                    levelStream = null;
                    // The world size comes from the foreground map and bounds the camera and the
                    // fall check.
                    mapWidthPx = foreground.getTileWidth() * foreground.getMapWidth();
                    mapHeightPx = foreground.getTileHeight() * foreground.getMapHeight();
                    score = 0;
                    elapsedTime = 0;
                    // A saved game is applied only after every level object exists.
                    if (state == 4) {
                        loadSave();
                    }
                    hitIndex = -1;
                    sessionStart = BaseCanvas.frameTime;
                    // Starts the eased camera at its target; cameraY stays at its previous value
                    // unless loadSave set it from the saved hero.
                    cameraMode = 1;
                    cameraX = computeCameraX();
                    cameraRight = cameraX + 176;
                    cameraBottom = cameraY + 204;
                    // The briefing, state 6, is shown before play begins.
                    state = 6;
                    loadStep = 1024;
                    loadProgress = 168;
                    break;
                }
                default:
                    break;
            }
        }
        // Collects garbage and pauses briefly between steps so memory is reclaimed and the bar can
        // repaint.
        System.gc();
        Thread.sleep(20L);
        Thread.yield();
    }

    void selectMainMenuItem() throws Exception {
        int item = menus[0].selectedIndex;
        if (item == 0) {
            // Item 0 leaves the level. If the packed result beats the fourth entry the name entry
            // opens; otherwise state 15 leads back to title loading.
            if (((Actor.gold & 255) << 16 | Actor.checksum) > optionValues[3]) {
                state = 5;
            } else {
                state = 15;
                menuMask = 10;
                needsReload = true;
                Game.setTitleMode(true);
            }
            return;
        }
        if (item == 1) {
            // Item 1 restarts the level through state 15 and then 10, keeping the loaded frames.
            state = 15;
            menuMask = 10;
            needsReload = false;
            Game.setTitleMode(false);
            return;
        }
        if (saveExists) {
            if (item == 2) {
                state = 15;
                menuMask = 4;
                // Item 2 loads the save; frames are reloaded only when the saved level differs
                // from the current one.
                short savedLevel = Game.openRecordStream("div2sv").readShort();
                needsReload = savedLevel != level;
                level = savedLevel;
                Game.setTitleMode(false);
                return;
            }
        } else {
            // Without a save the list has no entry 2, so later positions shift up to their fixed
            // numbers.
            item++;
        }
        // In state 7 only the items above act. Otherwise item 3 saves before resuming, and other
        // items just resume.
        if (state != 7) {
            if (item == 3) {
                saveGame();
            }
            state = 2;
        }
    }

    /**
     * Searches from the end for the same object, releases it, shifts the tail down and clears the
     * freed last slot. Example: removing index 2 of 5 copies 3 and 4 into 2 and 3, clears slot 4
     * and returns 4. The count is returned unchanged when the actor is absent.
     */
    static int removeActor(Actor[] actors, int count, Actor actor) {
        int i = count;
        while (--i >= 0) {
            if (actors[i] != actor) {
                continue;
            }
            actors[i].release();
            System.arraycopy(actors, i + 1, actors, i, count - i - 1);
            count--;
            actors[count] = null;
            break;
        }
        return count;
    }

    /**
     * Writes the same layout loadConfig reads.
     */
    static void saveConfig() throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        dataOutputStream.writeShort(bestLevel);
        dataOutputStream.writeByte(Actor.gold);
        dataOutputStream.writeShort(Actor.checksum);
        dataOutputStream.writeBoolean(soundOn);
        dataOutputStream.writeBoolean(musicOn);
        int i = 0;
        while (i < 4) {
            dataOutputStream.writeUTF(names[i]);
            dataOutputStream.writeInt(optionValues[i]);
            i++;
        }
        Game.saveRecord("div2cfg", byteArrayOutputStream);
    }

    /**
     * Writes the layout loadSave reads: level, the states of minions, decor, walls and sentries,
     * the bullet count and bullets, the hero, elapsed time, score, the state and target of each
     * trigger, and twenty counters.
     */
    static void saveGame() throws Exception {
        int i;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        dataOutputStream.writeShort(level);
        for (i = 0; i < minionCount; i++) {
            minions[i].save(dataOutputStream);
        }
        for (i = 0; i < decorCount; i++) {
            decor[i].save(dataOutputStream);
        }
        for (i = 0; i < wallCount; i++) {
            walls[i].save(dataOutputStream);
        }
        for (i = 0; i < guardCount; i++) {
            sentries[i].save(dataOutputStream);
        }
        dataOutputStream.writeShort(bulletCount);
        for (i = 0; i < bulletCount; i++) {
            bullets[i].save(dataOutputStream);
        }
        hero.save(dataOutputStream);
        // Includes the running session without moving sessionStart, so repeated saves do not count
        // time twice.
        dataOutputStream.writeLong(elapsedTime + BaseCanvas.frameTime - sessionStart);
        dataOutputStream.writeInt(score);
        for (i = 0; i < triggerCount; i++) {
            dataOutputStream.writeShort(triggerState[i]);
            dataOutputStream.writeShort(triggerTarget[i]);
        }
        for (i = 0; i < counters.length; i++) {
            dataOutputStream.writeShort(counters[i]);
        }
        Game.saveRecord("div2sv", byteArrayOutputStream);
    }
}

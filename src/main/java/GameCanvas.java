/*
 * Runs a small MIDP game's screens from one static state byte, screenState: paint draws whatever
 * the current state shows, and keyPressed and commandAction move between states. Play, the in-game
 * tab menu, items, tools, story pages, the maze transition and game over are drawn on this canvas.
 * The main menu, help, about and record screens are built as LCDUI Lists and Forms and made
 * current, and commandAction hands the display back to the canvas. The two soft-key Commands are
 * rebuilt on entering a state, gated by the static flags command_dirty, redrawSubMenu and
 * redrawStatus, which the other states set. Hero and level data live in the GameScreen held in
 * hero, which is replaced on new game, load and reset.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class GameCanvas extends Canvas implements CommandListener
{
    /**
     * The ANCHOR values are passed as anchor arguments to drawString, and the COLOR values are
     * packed RGB ints for setColor and fillScreen.
     */
    static final int ANCHOR_TOP_LEFT = 20, ANCHOR_BASELINE_HCENTER = 33, ANCHOR_TOP_HCENTER = 17, COLOR_BLACK = 0, COLOR_BLUE = 255,
            COLOR_GREEN = 65280, COLOR_RED = 16711680, COLOR_WHITE = 16777215;

    static final Font FONT_SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * The KEY values equal the key codes that keyPressed, keyReleased and commandAction use as
     * literals. The STATE values are the cases of the paint and keyPressed switches, stored in
     * screenState; a value with no case there draws nothing and ignores keys.
     */
    static final byte
            STATE_HELP_TEXT = 33,
            KEY_DOWN = -2, KEY_LEFT = -3, KEY_FIRE = -6, KEY_RIGHT = -4, KEY_BACK = -7, KEY_UP = -1,
            STATE_ABOUT = 7, STATE_STATUS = 13, STATE_NINE = 9, STATE_NEW_GAME = 11, STATE_STORY = 111,
            STATE_ITEMS = 12, STATE_EIGHT = 8, STATE_GAME_OVER = 15, STATE_PLAY = 3, STATE_ENDING = 17,
            STATE_PAUSE = 20, STATE_RECORD = 23, STATE_HELP_LIST = 4, STATE_INTRO_1 = -2, STATE_INTRO_2 = -1,
            STATE_INTRO_3 = 0, STATE_MAIN_MENU = 1, STATE_GAME_MENU = 2, STATE_SUB_MENU = 10,
            STATE_MAZE_TRANSITION = 16, STATE_TOOLS = 14;
    /**
     * Owns the hero, level and combat data. It is replaced with a new instance, not reset,
     * whenever a game starts, loads or ends.
     */
    GameScreen hero;
    /**
     * Each flag is set by one state's paint or key handler and cleared by another state's paint,
     * so a state swaps in its own soft keys once on entry rather than on every frame.
     */
    static boolean command_dirty, redrawStatus, redrawSubMenu;
    /**
     * Fixed by the static block rather than read from getWidth and getHeight, so every layout
     * coordinate here assumes a 128 by 127 screen.
     */
    static int screen_h, screen_w;
    /**
     * pauseCommand and menuCommand are the two soft keys on the canvas. Their labels change per
     * state, but commandAction always maps pauseCommand to the fire key and menuCommand to the
     * back key, whatever the label says.
     */
    Command aboutBackCommand, helpBackCommand, helpFormBackCommand, selectCommand, spareCommand, pauseCommand = new Command("Pause", Command.SCREEN, 1), extraCommand, mainMenuSelectCommand, recordBackCommand, menuCommand = new Command("Menu", Command.SCREEN, 1);
    StoryScreen story;
    Display display;
    Form aboutForm;
    Form helpForm;
    Form spareForm;
    Form spareForm2;
    Form recordForm;
    /**
     * Static, so it is shared by every instance and is read by paint and keyPressed on each event
     * and frame.
     */
    static byte screenState;
    /**
     * Index of the chosen help topic; it preselects the help list and picks which of the four
     * texts the help form shows.
     */
    int helpIndex = 0;
    Image kingImage, palaceImage, princeImage;
    /**
     * Highlighted row of the items panel, kept in 0 to 4 by wrap-around in keyPressed and reset to
     * 0 when leaving the panel.
     */
    byte itemIndex;
    /**
     * paused becomes true once the in-game menu receives any key and is cleared by its MainMenu
     * entry, so back actions from help and record return to the in-game menu instead of the main
     * menu. quitRequested is only set here.
     */
    volatile boolean quitRequested, paused = false, repaintPending;
    /**
     * While false, keyPressed ignores every key, although it still sets repaintPending.
     */
    public static boolean enabled = true;
    List gameHelpList, mainMenuList;
    /**
     * Shared frame count for drawLogo and drawLoading; each resets it to 0 when its own threshold
     * is passed.
     */
    byte frameCounter;
    /**
     * Remembers the last main menu choice so the List rebuilt on each paint reopens with that row
     * selected.
     */
    int mainMenuIndex;
    /**
     * Highlighted row of the in-game menu, kept in 0 to 4 with wrap-around.
     */
    byte menuSelection;
    /**
     * Selected tab on the left of the tab screen: 0 Status, 1 Items, 2 Info (tools) and 3 Setup
     * (in-game menu).
     */
    int subMenuIndex;
    MysticTrails app;
    /**
     * Side length in pixels of the four black corner squares in the maze transition; grows by 5
     * per paint and is reset by a key press.
     */
    int transitionSize;
    /**
     * Added to the panel text coordinates; both stay 0 in this class.
     */
    static int offsetX, offsetY;
    /**
     * pauseStartTime marks when the pause began; pausedDuration holds the total of all pause
     * intervals, built up in keyPressed on resume.
     */
    static long pauseStartTime = 0L, pausedDuration = 0L;
    /**
     * Blank command added next to Back on the about and record forms.
     */
    Command emptyCommand = new Command("", Command.SCREEN, 1);
    /**
     * Selected cell of the tools grid, 0 to 14, laid out four cells per row.
     */
    byte toolIndex;

    /**
     * Sets the fixed screen size and starts all three soft-key flags true, so the first state to
     * paint installs its commands.
     */
    static
    {
        screen_w = 128;
        screen_h = 127;
        offsetX = 0;
        offsetY = 0;
        command_dirty = true;
        redrawStatus = true;
        redrawSubMenu = true;
    }

    /**
     * Creates the story screen and the hero, then loads the current map. The app reference stays
     * null until setApp is called, and paint needs it once a List or Form screen is reached.
     */
    public GameCanvas()
    {
        hero = null;
        story = null;
        app = null;
        story = new StoryScreen();
        hero = new GameScreen(this);
        // Loads whichever map TileMap.mapId already names.
        hero.loadLevel(TileMap.mapId);

        // Starts at the first logo; drawLogo and keyPressed then step through the second and third
        // logos to the main menu.
        screenState = STATE_INTRO_1;
    }

    /**
     * Handles soft keys on the canvas and on the Lists and Forms. Canvas soft keys are forwarded
     * to keyPressed as key codes. Actions on the other screens set screenState and then put the
     * canvas back on the display, so the next paint shows the new state.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        this.repaintPending = true;
        // The pause soft key becomes a fire press (-6). In play its label is "Menu", so it opens
        // the tab screen.
        if (displayable == this && command == this.pauseCommand)
        {
            this.keyPressed(-6);
            this.repaintPending = true;
        }

        // The menu soft key becomes a back press (-7). In play its label is "Pause", so it pauses
        // the game.
        if (displayable == this && command == this.menuCommand)
        {
            this.keyPressed(-7);
            this.repaintPending = true;
        }

        // An implicit List sends SELECT_COMMAND when an item is chosen; selectCommand is also
        // accepted. The chosen topic is stored so paint can show its text.
        if (displayable == this.gameHelpList && (command == List.SELECT_COMMAND || command == this.selectCommand))
        {
            this.helpIndex = this.gameHelpList.getSelectedIndex();
            screenState = STATE_HELP_TEXT;
        } else if (displayable == this.gameHelpList && command == this.helpBackCommand)
        {
            // paused is set once the in-game menu gets a key, so back actions return to wherever the
            // help was opened from.
            screenState = !this.paused ? STATE_MAIN_MENU : STATE_GAME_MENU;
        }

        // Back from the help text goes to the topic list, not to a menu.
        if (displayable == this.helpForm && command == this.helpFormBackCommand)
        {
            screenState = STATE_HELP_LIST;
        }

        // Everything except a main menu selection returns to the canvas here
        if ((displayable != this.mainMenuList || command != List.SELECT_COMMAND) && command != this.mainMenuSelectCommand)
        {
            // Leaves the record form for whichever menu opened it, then returns the display to the
            // canvas.
            if (displayable == this.recordForm && command == this.recordBackCommand)
            {
                screenState = !this.paused ? STATE_MAIN_MENU : STATE_GAME_MENU;
                Display.getDisplay(this.app).setCurrent(this);
                return;
            }

            if (displayable == this.helpForm && command == this.helpBackCommand)
            {
                screenState = !this.paused ? STATE_MAIN_MENU : STATE_GAME_MENU;
                Display.getDisplay(this.app).setCurrent(this);
                return;
            }

            // Only this branch changes state; like every other non-main-menu action it ends by
            // making the canvas current.
            if (displayable == this.aboutForm && command == this.aboutBackCommand)
            {
                screenState = !this.paused ? STATE_MAIN_MENU : STATE_GAME_MENU;
            }

            // Without this the List or Form would stay on screen and the canvas would not paint
            // the new state.
            Display.getDisplay(this.app).setCurrent(this);
            return;
        }

        // Saved so the rebuilt main menu keeps this row selected.
        this.mainMenuIndex = this.mainMenuList.getSelectedIndex();
        switch (this.mainMenuList.getSelectedIndex())
        {
            case 0:
                screenState = STATE_NEW_GAME;
                break;
            case 1:
                // Load replaces the hero with a new GameScreen, restores it from the save and
                // loads the saved map. With no save, the record screen shows "No Record".
                if (hero.hasSave())
                {
                    try
                    {
                        // Set before rebuilding the hero, as in the other save-load path in
                        // keyPressed and in the maze transition.
                        TileMap.useFirstLayer = true;
                        hero = null;
                        hero = new GameScreen(this);
                        hero.loadGame();
                        hero.loadLevel(TileMap.mapId);
                        // If loadGame or loadLevel throws, this line is skipped and the exception
                        // is dropped, so the state stays at the main menu and the next paint shows
                        // the menu again.
                        screenState = STATE_PLAY;
                    } catch (Exception e)
                    {
                    }
                    break;
                } else
                {
                    screenState = STATE_RECORD;
                    break;
                }
            case 2:
                screenState = STATE_HELP_LIST;
                break;
            case 3:
                screenState = STATE_ABOUT;
                break;
            case 4:
                // Only the flag is set here; nothing in this class stops the application.
                this.quitRequested = true;
                break;
            default:
                break;
        }

        // Shows the canvas so paint runs for the chosen state.
        Display.getDisplay(this.app).setCurrent(this);
    }

    /**
     * Fills the screen with an 8 by 8 checkerboard in two colours. With screen_w 128 and screen_h
     * 127 this gives 16 columns and 15 rows, and the loop draws 19 rows (152 pixels), which covers
     * the 7 pixels that 127 / 8 drops.
     */
    static void drawBackground(Graphics graphics)
    {
        int columns = screen_w / 8;
        int rows = screen_h / 8;

        for (int column = 0; column < columns; ++column)
        {
            for (int row = 0; row < rows + 4; ++row)
            {
                // A tile's colour depends on whether row and column parity match, so neighbouring
                // tiles always differ: row 0 column 0 and row 1 column 1 get the second colour,
                // row 0 column 1 gets the first.
                graphics.setColor(row % 2 == 0 ? (column % 2 == 1 ? 3412235 : 6558742) : (column % 2 == 0 ? 3412235 : 6558742));
                graphics.fillRect(column * 8, row * 8, 8, 8);
            }
        }

    }

    void fillScreen(Graphics graphics, int color)
    {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screen_w, screen_h);
    }

    /**
     * Loads the image on the first call that finds it null and draws nothing on that call; later
     * calls draw it at the top left. A failed load leaves the field null, so the load is tried
     * again next time.
     */
    void drawPalace(Graphics graphics)
    {
        if (this.palaceImage == null)
        {
            try
            {
                this.palaceImage = Image.createImage("/palace.png");
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        } else
        {
            graphics.drawImage(this.palaceImage, 0, 0, 0);
        }

    }

    /**
     * Draws the tab screen, then redraws the selected item row in the highlight colour over the
     * plain list that drawSubMenu already drew.
     */
    void drawItems(Graphics graphics)
    {
        this.drawSubMenu(graphics);
        graphics.setColor(14576441);
        graphics.setFont(FONT_SMALL);
        // The names match the order of the counts below and the cases of the item switch in
        // keyPressed: 0 Pie, 1 Fungus, 2 Medicine, 3 Grass, 4 Stone.
        String[] names =
                {
                        "Pie", "Fungus", "Medicine", "Grass", "Stone"
                };
        byte[] counts =
                {
                        hero.pies, hero.fungi, hero.potions, hero.grass, hero.stones
                };

        for (int i = 0; i < 5; ++i)
        {
            // Rows are 20 pixels apart from y offsetY + 11; for example, itemIndex 2 puts the
            // highlighted row at y 51.
            graphics.drawString(names[i] + " " + counts[i], offsetX + 49, offsetY - 7 + 18 + i * 20, 0);
        }

        graphics.setColor(16698112);
        graphics.drawString(names[this.itemIndex] + " " + counts[this.itemIndex], offsetX + 49, offsetY - 7 + 18 + this.itemIndex * 20, 0);
    }

    /**
     * Draws the tab screen plus a status table of level, health, experience, attack and defence,
     * with health written as current/maximum.
     */
    void drawStatus(Graphics graphics)
    {
        this.drawSubMenu(graphics);
        graphics.setColor(14576441);
        graphics.setFont(FONT_SMALL);
        String[] labels =
                {
                        "Level", "HP:", "EXP:", "ATK:", "DEF:"
                };
        int[] values =
                {
                        GameScreen.levelIndex, hero.health, GameScreen.score, hero.attack, GameScreen.defense
                };
        // The hero's name heads the table at x 63, y 7.
        graphics.drawString("Blumn", offsetX + 63, offsetY + 12 - 5, 0);

        for (int i = 0; i < 5; ++i)
        {
            if (i == 1)
            {
                // Row 1 is health, so it alone gets the maximum appended: health 35 of 100 prints
                // as "35/100".
                graphics.drawString(labels[i] + ":  " + values[i] + "/" + GameScreen.maxHealth, offsetX + 49, offsetY + 30 + i * 18 - 5, 0);
            } else
            {
                graphics.drawString(labels[i] + ":  " + values[i], offsetX + 49, offsetY + 30 + i * 18 - 5, 0);
            }
        }

    }

    /**
     * Shows the checkerboard with "Game Over" centred; a fire press in keyPressed then resets the
     * game.
     */
    void drawGameOver(Graphics graphics)
    {
        drawBackground(graphics);
        graphics.setColor(14576441);
        graphics.setFont(FONT_SMALL);
        graphics.drawString("Game Over", screen_w / 2, screen_h / 2, ANCHOR_BASELINE_HCENTER);
    }

    /**
     * Draws one intro logo centred on white. Logo 3 loads "/logo3.png" and logos 1 and 2 both load
     * "/logo.png". The image is read from the JAR on every frame and any load exception is
     * dropped.
     */
    void drawLogo(Graphics graphics, int logo)
    {
        this.fillScreen(graphics, COLOR_WHITE);
        Image image = null;

        try
        {
            if (logo == 3)
            {
                image = Image.createImage("/logo" + logo + ".png");
            } else
            {
                image = Image.createImage("/logo.png");
            }
        } catch (Exception e)
        {
        }

        // Anchor 1 | 2 is HCENTER | VCENTER in MIDP Graphics, so the image is centred on the
        // canvas midpoint.
        graphics.drawImage(image, this.getWidth() / 2, this.getHeight() / 2, 1 | 2);
        ++this.frameCounter;

        // frameCounter reaches 4 on the fourth frame of a logo, which resets it and advances: logo
        // 1 to logo 2, logo 2 to logo 3, logo 3 to the main menu. Any key press skips ahead
        // sooner.
        if (this.frameCounter > 3)
        {
            this.frameCounter = 0;
            switch (logo)
            {
                case 1:
                    screenState = STATE_INTRO_2;
                    break;
                case 2:
                    screenState = STATE_INTRO_3;
                    break;
                case 3:
                    screenState = STATE_MAIN_MENU;
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Draws the tab screen, then redraws the selected in-game menu row in the highlight colour
     * over the Setup preview that drawSubMenu drew.
     */
    void drawGameMenu(Graphics graphics)
    {
        this.drawSubMenu(graphics);
        String[] entries =
                {
                        "ResumeGame", "LoadGame", "GameHelp", "MainMenu", "Quit"
                };
        graphics.setColor(14576441);
        // The clip is saved and opened to the whole canvas so the text is not cut off by a clip
        // left from earlier drawing, then restored at the end.
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());

        for (int i = 0; i < entries.length; ++i)
        {
            // Rows are centred at x offsetX + 85, 16 pixels apart from y 14; for example,
            // menuSelection 3 centres "MainMenu" at y 62.
            graphics.drawString(entries[i], offsetX + 90 - 5, offsetY - 5 + 19 + 16 * i, ANCHOR_TOP_HCENTER);
        }

        graphics.setColor(16698112);
        graphics.drawString(entries[this.menuSelection], offsetX + 90 - 5, offsetY - 5 + 19 + 16 * this.menuSelection, ANCHOR_TOP_HCENTER);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws the shared tab screen: background, four tab boxes on the left, a content panel on the
     * right and a preview of the selected tab's content. drawStatus, drawItems, drawTools and
     * drawGameMenu call this first and then draw their highlights on top.
     */
    void drawSubMenu(Graphics graphics)
    {
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        drawBackground(graphics);
        graphics.setColor(14576441);
        this.drawFrame(graphics, 1, 2, 42, 16);
        this.drawFrame(graphics, 1, 20, 42, 16);
        this.drawFrame(graphics, 1, 38, 42, 16);
        this.drawFrame(graphics, 1, 56, 42, 16);
        // The Info (tools) tab uses a shorter right panel of height 70 and a full-width bottom box
        // for the tool name; the other tabs keep a tall right panel and a small box with the
        // hero's heart.
        if (this.subMenuIndex == 2)
        {
            this.drawFrame(graphics, 1, 74, 125, 43);
            this.drawFrame(graphics, 45, 2, 81, 70);
        } else
        {
            this.drawFrame(graphics, 1, 75, 42, 42);
            this.drawFrame(graphics, 45, 2, 81, 115);
            hero.drawHeart(graphics, 12, 80);
        }

        graphics.setFont(FONT_SMALL);
        // Opens the clip to the whole canvas for the tab labels and the highlight box, then
        // restores it before the preview.
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        graphics.drawString("Status", 4, 2, 0);
        graphics.drawString("Items", 4, 20, 0);
        graphics.drawString("Info", 4, 38, 0);
        graphics.drawString("Setup", 4, 56, 0);
        graphics.setColor(16698112);
        // The highlight box is 18 pixels tall and starts at y 1 + 18 * subMenuIndex, so it
        // surrounds the tab label at y 2 + 18 * index; index 3 puts it at y 55 around "Setup".
        this.drawFrame(graphics, 1, 1 + 18 * this.subMenuIndex, 42, 18);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // Each tab shows a preview of its content in the normal colour; the highlighted versions
        // are drawn by the state-specific draw methods.
        switch (this.subMenuIndex)
        {
            case 0:
            {
                graphics.setColor(14576441);
                graphics.setFont(FONT_SMALL);
                String[] labels =
                        {
                                "LEVEL:", "HP:", "EXP:", "ATK:", "DEF:"
                        };
                int[] values =
                        {
                                GameScreen.levelIndex, hero.health, GameScreen.score, hero.attack, GameScreen.defense
                        };
                graphics.drawString("Blumn", offsetX + 63, offsetY + 12 - 5, 0);

                for (int i = 0; i < 5; ++i)
                {
                    if (i == 1)
                    {
                        graphics.drawString(labels[i] + "  " + values[i] + "/" + GameScreen.maxHealth, offsetX + 49, offsetY + 30 + i * 18 - 5, 0);
                    } else
                    {
                        graphics.drawString(labels[i] + "  " + values[i], offsetX + 49, offsetY + 30 + i * 18 - 5, 0);
                    }
                }
                break;
            }
            case 1:
            {
                graphics.setColor(14576441);
                graphics.setFont(FONT_SMALL);
                String[] names =
                        {
                                "Pie", "Fungus", "Medicine", "Grass", "Stone"
                        };
                byte[] counts =
                        {
                                hero.pies, hero.fungi, hero.potions, hero.grass, hero.stones
                        };

                for (int i = 0; i < 5; ++i)
                {
                    graphics.drawString(names[i] + " " + counts[i], offsetX + 49, offsetY - 7 + 18 + i * 20, 0);
                }
                break;
            }
            case 2:
            {
                Image toolsImage = null;

                try
                {
                    // The tools image is read from the JAR on each draw and nothing is cached; if
                    // it fails the stack trace is printed.
                    toolsImage = Image.createImage("/tools.png");
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                graphics.drawImage(toolsImage, 54, 6, 0);
                break;
            }
            case 3:
            {
                String[] entries =
                        {
                                "ResumeGame", "LoadGame", "GameHelp", "MainMenu", "Quit"
                        };
                graphics.setColor(14576441);
                int innerClipWidth = graphics.getClipWidth();
                int innerClipHeight = graphics.getClipHeight();
                int innerClipX = graphics.getClipX();
                int innerClipY = graphics.getClipY();
                graphics.setClip(0, 0, this.getWidth(), this.getHeight());

                for (int i = 0; i < entries.length; ++i)
                {
                    graphics.drawString(entries[i], offsetX + 90 - 5, offsetY - 5 + 19 + 16 * i, ANCHOR_TOP_HCENTER);
                }

                graphics.setClip(innerClipX, innerClipY, innerClipWidth, innerClipHeight);
                break;
            }
            default:
                break;
        }

    }

    /**
     * Each frame grows a black square in every corner by 5 pixels, closing the screen. Starting
     * from 0, the size passes 74 (screen_w / 2 + 10) on the fifteenth frame, reaching 75, and from
     * then on the checkerboard and level caption are drawn. A key press then starts the level.
     */
    void drawMazeTransition(Graphics graphics)
    {
        String[] mazeNames =
                {
                        "Grass", "Forest", "Bat", "Graveyard", "Dark", "Ancient Castle"
                };
        graphics.setColor(COLOR_BLACK);
        graphics.fillRect(0, 0, this.transitionSize, this.transitionSize);
        graphics.fillRect(screen_w - this.transitionSize, 0, this.transitionSize, this.transitionSize);
        graphics.fillRect(0, screen_h - this.transitionSize, this.transitionSize, this.transitionSize);
        graphics.fillRect(screen_w - this.transitionSize, screen_h - this.transitionSize, this.transitionSize, this.transitionSize);
        // Grows after drawing, so the first frame draws squares of size 0.
        this.transitionSize += 5;

        if (this.transitionSize > screen_w / 2 + 10)
        {
            drawBackground(graphics);
            graphics.setColor(14576441);
            // The level number is mapId + 1, so map 0 shows "No. 1 Level" and "Grass Maze".
            // mazeNames has six entries, so mapId must be 0 to 5 here.
            graphics.drawString("No. " + (TileMap.mapId + 1) + " Level", screen_w / 2, 60, ANCHOR_TOP_HCENTER);
            graphics.drawString(mazeNames[TileMap.mapId] + " Maze", screen_w / 2, 80, ANCHOR_TOP_HCENTER);
        }

    }

    /**
     * Draws a 2-pixel border as two nested outlines. drawRect covers width + 1 pixels, so the
     * outer line spans x to x + width and the inner line x + 1 to x + width - 1.
     */
    void drawFrame(Graphics graphics, int x, int y, int width, int height)
    {
        graphics.drawRect(x, y, width, height);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
    }

    /**
     * Draws the palace with the hero, the king and, when withoutPrince is false, the prince, then
     * the current story line from StoryScreen. The images load only while kingImage is null, and
     * the prince is loaded in that same step when requested. Load exceptions are dropped.
     */
    void drawStoryScene(Graphics graphics, boolean withoutPrince)
    {
        if (this.kingImage == null)
        {
            try
            {
                this.kingImage = Image.createImage("/king.png");
                if (!withoutPrince && this.princeImage == null)
                {
                    this.princeImage = Image.createImage("/prince.png");
                }
            } catch (Exception e)
            {
            }
        }

        this.drawPalace(graphics);
        // The prince appears only when withoutPrince is false. Story pages use true and the ending
        // uses false.
        // The first 22 by 32 frame of the hero image is drawn at x 40, y 89.
        drawImageClipped(graphics, 40, screen_w / 2 + 25, hero.heroImage, 0, 0, 22, 32, 0);
        graphics.drawImage(this.kingImage, 39, 37, 0);
        if (!withoutPrince)
        {
            graphics.drawImage(this.princeImage, 72, 35, 0);
        }

        // The same flag is passed on to StoryScreen.drawLine.
        this.story.drawLine(graphics, withoutPrince);
    }

    /**
     * Draws the tab screen, the tools image at (54, 6), a 17-pixel box on the selected grid cell
     * and the cell's name below.
     */
    void drawTools(Graphics graphics)
    {
        this.drawSubMenu(graphics);
        Image toolsImage = null;

        try
        {
            toolsImage = Image.createImage("/tools.png");
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        graphics.drawImage(toolsImage, 54, 6, 0);
        graphics.setColor(16698112);
        // The grid has four cells per row, 16 pixels apart: toolIndex 6 is column 2, row 1, giving
        // a box at x offsetX + 85, y offsetY + 21.
        graphics.drawRect(offsetX + 53 + 16 * (this.toolIndex % 4), offsetY + 5 + 16 * (this.toolIndex / 4), 17, 17);
        this.drawToolName(graphics);
    }

    /**
     * Prints the selected tool's name centred at x 64 in the bottom box.
     */
    void drawToolName(Graphics graphics)
    {
        graphics.setColor(14576441);
        graphics.setFont(FONT_SMALL);
        // Only every fourth slot holds a name, so the lookup below uses toolIndex * 4. Its 60
        // slots cover toolIndex 0 to 14 (largest index 56).
        String[] toolNames =
                {
                        "Apple", "", "", "", "Sapphire", "", "", "", "Ruby", "", "", "", "Emerald", "", "", "", "Medicine", "", "", "", "Stone", "", "", "", "Grass", "", "", "", "Pie", "", "", "", "Fungus", "", "", "", "Gateway", "", "", "", "Teleport Pad", "", "", "", "Silver Seal", "", "", "", "Gold Seal", "", "", "", "Crystal Seal", "", "", "", "Evil Magic Stone", "", "", ""
                };
        // For example, toolIndex 3 reads slot 12, "Emerald", and toolIndex 14 reads slot 56, "Evil
        // Magic Stone".
        graphics.drawString(toolNames[this.toolIndex * 4], 64, offsetY + 91, ANCHOR_TOP_HCENTER);
    }

    /**
     * The ending scene is the story scene with the prince shown. drawStoryScene draws the palace
     * again itself, so the first drawPalace here is painted over.
     */
    void drawEnding(Graphics graphics)
    {
        this.drawPalace(graphics);
        this.drawStoryScene(graphics, false);
    }

    /**
     * Draws one loading frame and returns true on the frame that ends the loading bar. The caller
     * must keep calling it once per frame, and it shares frameCounter with drawLogo.
     */
    boolean drawLoading(Graphics graphics)
    {
        this.fillScreen(graphics, COLOR_BLACK);
        ++this.frameCounter;
        graphics.setColor(COLOR_RED);
        graphics.setFont(FONT_SMALL);
        graphics.drawString("Loading", 30, 60, 0);

        // The dots cycle with frameCounter % 5: 1 gives one dot, 3 gives two, 4 gives three, and 0
        // or 2 give none.
        if (this.frameCounter % 5 == 1)
        {
            graphics.drawString(".", 65, 60, 0);
        }

        if (this.frameCounter % 5 == 3)
        {
            graphics.drawString(". .", 65, 60, 0);
        }

        if (this.frameCounter % 5 == 4)
        {
            graphics.drawString(". . .", 65, 60, 0);
        }

        graphics.drawRect(23, 90, 81, 7);
        graphics.fillRect(22, 91, 1, 6);
        graphics.fillRect(105, 91, 1, 6);
        graphics.fillRect(21, 92, 1, 4);
        graphics.fillRect(106, 92, 1, 4);
        graphics.setColor(15845759);
        // The bar grows 4 pixels per frame from x 24; at frameCounter 20 it is 80 pixels wide,
        // which fills the inside of the 81-wide outline.
        graphics.fillRect(24, 91, this.frameCounter * 4, 6);

        // The twentieth call passes 19, resets the counter and returns true; calls 1 to 19 return
        // false.
        if (this.frameCounter > 19)
        {
            this.frameCounter = 0;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Applies a key to the current state: moves menu selections with wrap or clamping, uses items,
     * starts play and resets games. It only changes fields and never draws; repaintPending tells
     * the caller a repaint is needed. Soft keys reach here through commandAction as -6 (fire) and
     * -7 (back).
     */
    public void keyPressed(int keyCode)
    {
        this.repaintPending = true;
        if (enabled)
        {
            // Any key during an intro logo skips to the next one.
            switch (screenState)
            {
                case STATE_INTRO_1:
                    screenState = STATE_INTRO_2;
                    break;
                case STATE_INTRO_2:
                    screenState = STATE_INTRO_3;
                    break;
                case STATE_INTRO_3:
                    screenState = STATE_MAIN_MENU;
                    break;
                case STATE_GAME_MENU:
                    // Set before the key is handled, so leaving for help or record remembers that
                    // the in-game menu opened them.
                    this.paused = true;
                    switch (keyCode)
                    {
                        case -7:
                            screenState = STATE_SUB_MENU;
                            break;
                        case -6:
                            switch (this.menuSelection)
                            {
                                case 0:
                                    // Raising all three flags makes the play screen and the tab
                                    // screen reinstall their soft keys the next time they are
                                    // shown, and the selections are reset for the next visit.
                                    command_dirty = true;
                                    redrawStatus = true;
                                    redrawSubMenu = true;
                                    screenState = STATE_PLAY;
                                    this.menuSelection = 0;
                                    this.subMenuIndex = 0;
                                    break;
                                case 1:
                                    // The same load path as the main menu's Load Game. When it
                                    // fails, the exception is dropped and the state stays on this
                                    // menu.
                                    if (hero.hasSave())
                                    {
                                        try
                                        {
                                            TileMap.useFirstLayer = true;
                                            hero = null;
                                            hero = new GameScreen(this);
                                            hero.loadGame();
                                            hero.loadLevel(TileMap.mapId);
                                            screenState = STATE_PLAY;
                                            this.menuSelection = 0;
                                            this.subMenuIndex = 0;
                                        } catch (Exception e)
                                        {
                                        }
                                        break;
                                    }
                                    screenState = STATE_RECORD;
                                    break;
                                case 2:
                                    screenState = STATE_HELP_LIST;
                                    break;
                                case 3:
                                    // Clearing paused makes later back actions from help, about or
                                    // record land on the main menu.
                                    this.paused = false;
                                    screenState = STATE_MAIN_MENU;
                                    this.menuSelection = 0;
                                    this.subMenuIndex = 0;
                                    break;
                                case 4:
                                    this.quitRequested = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -2:
                            ++this.menuSelection;
                            // menuSelection is a byte, so moving down from 4 wraps to 0 and moving
                            // up from 0 goes through -1 and wraps to 4.
                            if (this.menuSelection > 4)
                            {
                                this.menuSelection = 0;
                            }
                            break;
                        case -1:
                            --this.menuSelection;
                            if (this.menuSelection < 0)
                            {
                                this.menuSelection = 4;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_PLAY:
                    switch (keyCode)
                    {
                        case -7:
                            // The back key pauses and notes the time so the resume branch can add
                            // the elapsed time to pausedDuration.
                            screenState = STATE_PAUSE;
                            pauseStartTime = System.currentTimeMillis();
                            break;
                        case -6:
                            screenState = STATE_SUB_MENU;
                            break;
                        // Right, left, down and up, on the arrow keys or on 6, 4, 8 and 2 (key
                        // codes 54, 52, 56, 50), set facing to 1, 0, 3 and 2 and start animating.
                        // keyReleased stops it.
                        case -4:
                        case 54:
                            hero.facing = 1;
                            GameScreen.animating = true;
                            break;
                        case -3:
                        case 52:
                            hero.facing = 0;
                            GameScreen.animating = true;
                            break;
                        case -2:
                        case 56:
                            hero.facing = 3;
                            GameScreen.animating = true;
                            break;
                        case -1:
                        case 50:
                            hero.facing = 2;
                            GameScreen.animating = true;
                            break;
                        // Key 1 (code 49) sets hero.collidable; the help text lists key 1 as
                        // Attack.
                        case 49:
                            hero.collidable = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_SUB_MENU:
                    switch (keyCode)
                    {
                        case -7:
                            screenState = STATE_PLAY;
                            this.subMenuIndex = 0;
                            break;
                        case -6:
                            switch (this.subMenuIndex)
                            {
                                // Fire opens the selected tab: Items, Info (tools) or Setup
                                // (in-game menu). Status (0) has no case, which is why its select
                                // soft key is blank.
                                case 1:
                                    screenState = STATE_ITEMS;
                                    break;
                                case 2:
                                    screenState = STATE_TOOLS;
                                    break;
                                case 3:
                                    this.menuSelection = 0;
                                    screenState = STATE_GAME_MENU;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -2:
                            // redrawSubMenu makes the next paint rebuild the soft keys, because
                            // the select label depends on whether the Status tab is selected.
                            ++this.subMenuIndex;
                            if (this.subMenuIndex > 3)
                            {
                                this.subMenuIndex = 0;
                            }

                            redrawSubMenu = true;
                            break;
                        case -1:
                            --this.subMenuIndex;
                            if (this.subMenuIndex < 0)
                            {
                                this.subMenuIndex = 3;
                            }

                            redrawSubMenu = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_NEW_GAME:
                    // Only fire leaves the new-game screen for the story pages.
                    if (keyCode == -6)
                    {
                        screenState = STATE_STORY;
                    }
                    break;
                case STATE_ITEMS:
                    switch (keyCode)
                    {
                        case -7:
                            screenState = STATE_SUB_MENU;
                            this.itemIndex = 0;
                            break;
                        case -6:
                            // Each item is used only when its count is above zero, and the count
                            // drops by one.
                            switch (this.itemIndex)
                            {
                                case 0:
                                    // Pie heals 20 and fungus 10, and both are refused at full
                                    // health. The result is capped at maxHealth: health 90 of 100
                                    // plus 20 gives 110, stored as 100.
                                    if (hero.health < GameScreen.maxHealth && hero.pies > 0)
                                    {
                                        --hero.pies;
                                        hero.health += 20;
                                        hero.health = hero.health >= GameScreen.maxHealth ? GameScreen.maxHealth : hero.health;
                                    }
                                    break;
                                case 1:
                                    if (hero.health < GameScreen.maxHealth && hero.fungi > 0)
                                    {
                                        --hero.fungi;
                                        hero.health += 10;
                                        hero.health = hero.health >= GameScreen.maxHealth ? GameScreen.maxHealth : hero.health;
                                    }
                                    break;
                                case 2:
                                    // Medicine only records the time it was taken in the hero.
                                    if (hero.potions > 0)
                                    {
                                        hero.medicineStartTime = System.currentTimeMillis();
                                        --hero.potions;
                                    }
                                    break;
                                case 3:
                                    if (hero.grass > 0)
                                    {
                                        // A timestamp is recorded along with the attack boost, and
                                        // grassBoost is set.
                                        hero.grassStartTime = System.currentTimeMillis();
                                        hero.attack += 10;
                                        --hero.grass;
                                        hero.grassBoost = true;
                                    }
                                    break;
                                case 4:
                                    if (hero.stones > 0)
                                    {
                                        // Stone calls hideEnemiesNearHero and uses up one stone.
                                        hero.hideEnemiesNearHero();
                                        --hero.stones;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -2:
                            ++this.itemIndex;
                            if (this.itemIndex > 4)
                            {
                                this.itemIndex = 0;
                            }
                            break;
                        case -1:
                            --this.itemIndex;
                            if (this.itemIndex < 0)
                            {
                                this.itemIndex = 4;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_STATUS:
                    if (keyCode == -7)
                    {
                        screenState = STATE_SUB_MENU;
                    }
                    break;
                case STATE_TOOLS:
                    // Left and right step one cell and stop at 0 and 14; down and up step a row of
                    // four. Down from 10 reaches 14, while down from 11 is refused because 15
                    // would pass the last cell.
                    switch (keyCode)
                    {
                        case -7:
                            this.toolIndex = 0;
                            screenState = STATE_SUB_MENU;
                            break;
                        case -4:
                            // Right stops at 14, the last named tool.
                            if (this.toolIndex < 14)
                            {
                                ++this.toolIndex;
                            }
                            break;
                        case -3:
                            if (this.toolIndex > 0)
                            {
                                --this.toolIndex;
                            }
                            break;
                        case -2:
                            if (this.toolIndex <= 10)
                            {
                                this.toolIndex += 4;
                            }
                            break;
                        case -1:
                            if (this.toolIndex >= 4)
                            {
                                this.toolIndex -= 4;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_GAME_OVER:
                    if (keyCode == -6)
                    {
                        // Fire resets to map 0 with a new hero and returns to the main menu.
                        TileMap.mapId = 0;
                        hero = new GameScreen(this);
                        hero.loadLevel(TileMap.mapId);
                        screenState = STATE_MAIN_MENU;
                    }
                    break;
                case STATE_MAZE_TRANSITION:
                    // Any key ends the transition: the square size is reset for the next one, the
                    // current map is loaded and play starts.
                    this.transitionSize = 0;
                    TileMap.useFirstLayer = true;
                    hero.loadLevel(TileMap.mapId);
                    screenState = STATE_PLAY;
                    break;
                case STATE_ENDING:
                    // Each key advances one story line; the key after the last line resets the
                    // line index to 0, replaces the hero on map 0 and returns to the main menu.
                    if (StoryScreen.lineIndex < StoryScreen.lineCount - 1)
                    {
                        ++StoryScreen.lineIndex;
                        break;
                    }

                    StoryScreen.lineIndex = 0;
                    TileMap.mapId = 0;
                    hero = null;
                    hero = new GameScreen(this);
                    hero.loadLevel(TileMap.mapId);
                    screenState = STATE_MAIN_MENU;
                    break;
                case STATE_PAUSE:
                    if (keyCode == -7)
                    {
                        screenState = STATE_PLAY;
                        // Adds this pause to the total: paused at 10000 ms and resumed at 13500 ms
                        // adds 3500. pauseStartTime is reset to 0.
                        pausedDuration += System.currentTimeMillis() - pauseStartTime;
                        pauseStartTime = 0L;
                    }
                    break;
                case STATE_RECORD:
                    // Any key leaves the record screen for whichever menu opened it, chosen by
                    // paused.
                    if (!this.paused)
                    {
                        screenState = STATE_MAIN_MENU;
                        break;
                    }

                    screenState = STATE_GAME_MENU;
                    break;
                case STATE_STORY:
                    // Each key advances one story line. After the last line the game starts on map
                    // 0 with a new hero, by way of the maze transition, which loads the level on
                    // its key press.
                    if (StoryScreen.lineIndex < StoryScreen.lineCount - 1)
                    {
                        ++StoryScreen.lineIndex;
                        break;
                    }

                    StoryScreen.lineIndex = 0;
                    TileMap.mapId = 0;
                    hero = null;
                    hero = new GameScreen(this);
                    screenState = STATE_MAZE_TRANSITION;
                    // Clearing the scene images makes drawStoryScene and drawPalace load them
                    // again the next time a scene is drawn.
                    this.kingImage = null;
                    this.princeImage = null;
                    this.palaceImage = null;
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Releasing any direction key stops the walk animation and sets hero.state from the facing
     * that keyPressed set. Other keys are ignored.
     */
    public void keyReleased(int keyCode)
    {
        if (keyCode == -1 || keyCode == -2 || keyCode == -3 || keyCode == -4 || keyCode == 50 || keyCode == 52 || keyCode == 54 || keyCode == 56)
        {
            hero.state = hero.facing;
            GameScreen.animating = false;
        }

    }

    /**
     * Draws the current state. Canvas states draw here and rebuild their soft keys when their flag
     * is set. List and Form states build a new screen object on each call and make it current, so
     * the canvas stops painting until commandAction makes it current again.
     */
    public void paint(Graphics graphics)
    {
        // The List, Form and tab-panel states set it back to false below; the other states leave
        // it true.
        this.repaintPending = true;
        switch (screenState)
        {
            case STATE_INTRO_1:
                this.drawLogo(graphics, 1);
                break;
            case STATE_INTRO_2:
                this.drawLogo(graphics, 2);
                break;
            case STATE_INTRO_3:
                this.drawLogo(graphics, 3);
                break;
            case STATE_MAIN_MENU:
            {
                this.fillScreen(graphics, COLOR_BLACK);
                String[] menuItems =
                        {
                                "New Game", "Load Game", "Game Help", "About", "Quit"
                        };
                // Rebuilt on each paint of this state, with the saved index preselected and this
                // object as listener, so commandAction can tell which choice was made.
                this.mainMenuList = new List("Mystic Trails", List.IMPLICIT, menuItems, null);
                this.mainMenuList.setSelectedIndex(this.mainMenuIndex, true);
                this.mainMenuList.setCommandListener(this);
                // Needs app set through setApp; once the List is current, this canvas is hidden.
                Display.getDisplay(this.app).setCurrent(this.mainMenuList);
                this.repaintPending = false;
                // Setting command_dirty makes the next canvas state reinstall its soft keys after
                // returning from the List.
                command_dirty = true;
                break;
            }
            case STATE_GAME_MENU:
                this.drawGameMenu(graphics);
                redrawStatus = true;
                redrawSubMenu = true;
                // The right soft key (pauseCommand) reads Select and maps to fire, and the left
                // (menuCommand) reads Back and maps to back.
                if (command_dirty)
                {
                    command_dirty = false;
                    this.removeCommand(this.pauseCommand);
                    this.removeCommand(this.menuCommand);
                    this.pauseCommand = new Command("Select", Command.SCREEN, 0);
                    this.menuCommand = new Command("Back", Command.SCREEN, 0);
                    this.addCommand(this.menuCommand);
                    this.addCommand(this.pauseCommand);
                    this.setCommandListener(this);
                }

                // The right panel is outlined in the highlight colour to show that keys now act
                // inside it. The same is done for the items and tools states.
                graphics.setColor(16698112);
                if (this.subMenuIndex == 2)
                {
                    this.drawFrame(graphics, 45, 2, 81, 70);
                } else
                {
                    this.drawFrame(graphics, 45, 2, 81, 115);
                }

                this.repaintPending = false;
                break;
            case STATE_PLAY:
                // The screen is cleared each frame before GameScreen draws the play field.
                this.fillScreen(graphics, COLOR_BLACK);
                hero.paintGame(graphics);
                redrawStatus = false;
                redrawSubMenu = true;
                // In play the soft key that maps to fire is labelled Menu and the one that maps to
                // back is labelled Pause, matching what keyPressed does with -6 and -7.
                if (command_dirty)
                {
                    command_dirty = false;
                    this.removeCommand(this.pauseCommand);
                    this.removeCommand(this.menuCommand);
                    this.pauseCommand = new Command("Menu", Command.SCREEN, 0);
                    this.menuCommand = new Command("Pause", Command.SCREEN, 0);
                    this.addCommand(this.menuCommand);
                    this.addCommand(this.pauseCommand);
                    this.setCommandListener(this);
                }
                break;
            case STATE_HELP_LIST:
            {
                this.fillScreen(graphics, COLOR_BLACK);
                String[] helpTopics =
                        {
                                "Game Overview", "Item Info", "Game Play", "Game Controls"
                        };
                // Rebuilt on each paint with a Back command; choosing a topic or Back is handled
                // in commandAction.
                this.gameHelpList = new List("Game Help", List.IMPLICIT, helpTopics, null);
                this.gameHelpList.setSelectedIndex(this.helpIndex, true);
                this.helpBackCommand = new Command("Back", Command.SCREEN, 1);
                this.gameHelpList.addCommand(this.helpBackCommand);
                this.gameHelpList.setCommandListener(this);
                Display.getDisplay(this.app).setCurrent(this.gameHelpList);
                this.repaintPending = false;
                break;
            }
            case STATE_ABOUT:
            {
                this.fillScreen(graphics, COLOR_BLACK);
                String aboutText = "(c) Copperleaf 2004\nSupport and Info:\nwww.copperleaf.example";
                // The about form has a blank command and Back; only Back changes state in
                // commandAction.
                this.aboutForm = new Form("About");
                this.aboutForm.append(aboutText);
                this.aboutBackCommand = new Command("Back", Command.SCREEN, 1);
                this.aboutForm.addCommand(this.emptyCommand);
                this.aboutForm.addCommand(this.aboutBackCommand);
                this.aboutForm.setCommandListener(this);
                Display.getDisplay(this.app).setCurrent(this.aboutForm);
                this.repaintPending = false;
                break;
            }
            case STATE_SUB_MENU:
                this.drawSubMenu(graphics);
                // Set on every frame, so any state entered from the tab screen installs its own
                // soft keys.
                command_dirty = true;
                if (redrawSubMenu)
                {
                    redrawSubMenu = false;
                    this.removeCommand(this.pauseCommand);
                    this.removeCommand(this.menuCommand);
                    // The Status tab has no fire action in keyPressed, so its select key gets an
                    // empty label.
                    if (this.subMenuIndex != 0)
                    {
                        this.pauseCommand = new Command("Select", Command.SCREEN, 0);
                    } else
                    {
                        this.pauseCommand = new Command("", Command.SCREEN, 0);
                    }

                    this.menuCommand = new Command("Back", Command.SCREEN, 0);
                    this.addCommand(this.menuCommand);
                    this.addCommand(this.pauseCommand);
                    this.setCommandListener(this);
                }
                break;
            case STATE_NEW_GAME:
                // Both soft keys get space-only labels here; only fire, which comes from the right
                // soft key, leaves this screen.
                if (command_dirty)
                {
                    command_dirty = false;
                    this.removeCommand(this.pauseCommand);
                    this.removeCommand(this.menuCommand);
                    this.pauseCommand = new Command("       ", Command.SCREEN, 0);
                    this.menuCommand = new Command("       ", Command.SCREEN, 0);
                    this.addCommand(this.pauseCommand);
                    this.addCommand(this.menuCommand);
                    this.setCommandListener(this);
                }

                this.story.drawStory(graphics);
                break;
            case STATE_ITEMS:
                this.drawItems(graphics);
                redrawStatus = true;
                redrawSubMenu = true;
                if (command_dirty)
                {
                    command_dirty = false;
                    this.removeCommand(this.pauseCommand);
                    this.removeCommand(this.menuCommand);
                    this.pauseCommand = new Command("Select", Command.SCREEN, 0);
                    this.menuCommand = new Command("Back", Command.SCREEN, 0);
                    this.addCommand(this.menuCommand);
                    this.addCommand(this.pauseCommand);
                    this.setCommandListener(this);
                }

                graphics.setColor(16698112);
                if (this.subMenuIndex == 2)
                {
                    this.drawFrame(graphics, 45, 2, 81, 70);
                } else
                {
                    this.drawFrame(graphics, 45, 2, 81, 115);
                }

                this.repaintPending = false;
                break;
            case STATE_STATUS:
                this.drawStatus(graphics);
                redrawSubMenu = true;
                // Uses redrawStatus as its own gate; the other tab-panel states set it true so
                // their soft keys get replaced on entry here.
                if (redrawStatus)
                {
                    redrawStatus = false;
                    this.removeCommand(this.pauseCommand);
                    this.removeCommand(this.menuCommand);
                    this.pauseCommand = new Command("", Command.SCREEN, 0);
                    this.menuCommand = new Command("Back", Command.SCREEN, 0);
                    this.addCommand(this.menuCommand);
                    this.addCommand(this.pauseCommand);
                    this.setCommandListener(this);
                }
                break;
            case STATE_TOOLS:
                this.drawTools(graphics);
                redrawStatus = true;
                redrawSubMenu = true;
                if (command_dirty)
                {
                    command_dirty = false;
                    this.removeCommand(this.pauseCommand);
                    this.removeCommand(this.menuCommand);
                    this.pauseCommand = new Command("", Command.SCREEN, 0);
                    this.menuCommand = new Command("Back", Command.SCREEN, 0);
                    this.addCommand(this.menuCommand);
                    this.addCommand(this.pauseCommand);
                    this.setCommandListener(this);
                }

                graphics.setColor(16698112);
                if (this.subMenuIndex == 2)
                {
                    this.drawFrame(graphics, 45, 2, 81, 70);
                } else
                {
                    this.drawFrame(graphics, 45, 2, 81, 115);
                }

                this.repaintPending = false;
                break;
            case STATE_GAME_OVER:
                this.drawGameOver(graphics);
                break;
            case STATE_MAZE_TRANSITION:
                // Gated by redrawSubMenu; both soft keys get space-only labels during the
                // transition.
                if (redrawSubMenu)
                {
                    redrawSubMenu = false;
                    this.removeCommand(this.pauseCommand);
                    this.removeCommand(this.menuCommand);
                    this.pauseCommand = new Command("       ", Command.SCREEN, 0);
                    this.menuCommand = new Command("       ", Command.SCREEN, 0);
                    this.addCommand(this.pauseCommand);
                    this.addCommand(this.menuCommand);
                    this.setCommandListener(this);
                }

                this.drawMazeTransition(graphics);
                break;
            case STATE_ENDING:
                this.drawEnding(graphics);
                break;
            case STATE_PAUSE:
                // Only the pause caption is drawn, with no background fill, centred on the fixed
                // screen size.
                graphics.setColor(COLOR_WHITE);
                graphics.setFont(FONT_SMALL);
                graphics.drawString("--Pause--", screen_w / 2, screen_h / 2, ANCHOR_BASELINE_HCENTER);
                break;
            case STATE_RECORD:
                this.fillScreen(graphics, COLOR_BLACK);
                // The record form always says "No Record"; it opens only when no save exists.
                this.recordForm = new Form("Read Record");
                this.recordForm.append("No Record");
                this.recordBackCommand = new Command("Back", Command.SCREEN, 1);
                this.recordForm.addCommand(this.emptyCommand);
                this.recordForm.addCommand(this.recordBackCommand);
                this.recordForm.setCommandListener(this);
                Display.getDisplay(this.app).setCurrent(this.recordForm);
                this.repaintPending = false;
                break;
            case STATE_HELP_TEXT:
            {
                this.fillScreen(graphics, COLOR_BLACK);
                this.helpForm = new Form("Help");
                String[] helpTexts =
                        {
                                "The princess of the lands has been abducted by a demon lord. The King has asked his bravest knight to go save her. Guide Sir Blumn through 6 mazes in order to find and defeat the demon lord and save the princess.  ", "Apple: +10 HP\nSapphire: +40 EXP\nRuby: +20 EXP\nEmerald: +60 EXP\nMedicine:Pacify Monsters.They won't attack for 10 seconds.\nStone: Monsters around a small radius will be killed.\nGrass: +10 ATK for 10 seconds.\nPie: Heals 20 Hit Points.\nFungus: Heals 10 Hit Points.\nGateway: Brings you to the next level.\nTeleport Pad: Brings you to another area in the level.\nSilver, Gold, Crystal Seal: In some levels collect seals to enable the teleport pad.\nEvil - Stone: The source of the Demon Lords power.\n", "Find equipment and items to help Blumn defeat the Demon Lord. Your objective is to reach the mystical ancient castle where the princess is being held hostage. Blumn will level as he gains experience. New levels will increase Blumn's attack and defense abilities. You need to defeat a level's boss before you can proceed to the next maze. Find and use teleport pads to transport Blumn to a boss' lair. ", "Direction keys or 2,4,6,8: Move Blumn\nKey 1: Attack\nRight Soft Key: Open Menu/Select\nLeft Soft Key: Pause/Cancel\n"
                        };
                // Picks the text for helpIndex; an index outside 0 to 3 leaves the form empty.
                this.helpForm = new Form("Help");
                switch (this.helpIndex)
                {
                    case 0:
                        this.helpForm.append(helpTexts[0]);
                        break;
                    case 1:
                        this.helpForm.append(helpTexts[1]);
                        break;
                    case 2:
                        this.helpForm.append(helpTexts[2]);
                        break;
                    case 3:
                        this.helpForm.append(helpTexts[3]);
                        break;
                    default:
                        break;
                }

                this.helpFormBackCommand = new Command("Back", Command.SCREEN, 1);
                this.helpForm.addCommand(this.helpFormBackCommand);
                this.helpForm.setCommandListener(this);
                Display.getDisplay(this.app).setCurrent(this.helpForm);
                this.repaintPending = false;
                break;
            }
            case STATE_STORY:
                command_dirty = true;
                // command_dirty is raised so the maze transition that follows the story rebuilds
                // its soft keys, and the scene is drawn without the prince.
                this.drawStoryScene(graphics, true);
                break;
            default:
                break;
        }

    }

    // Draws the given image region mirrored horizontally, one pixel column at a time
    static void drawMirrored(Graphics graphics, int x, int y, Image image, int sourceX, int sourceY, int width, int height)
    {
        // The caller's clip is saved and restored, so drawing one column at a time does not leak
        // into later drawing.
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        graphics.setClip(x, y, width, height);

        for (int column = 0; column < width; ++column)
        {
            graphics.setClip(x + column, y, 1, height);
            // Offsets the image so screen column x + column shows source column sourceX + width -
            // 1 - column. With sourceX 0 and width 22, column 0 shows source column 21 and column
            // 21 shows source column 0.
            graphics.drawImage(image, x + column - sourceX - width + column + 1, y - sourceY, 0);
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws only the width by height region at (sourceX, sourceY) of the image, placed at (x, y):
     * the clip is the destination rectangle and the image is shifted back by the source origin.
     * The caller's clip is restored afterwards. Anchor 0 is treated as TOP | LEFT by MIDP.
     */
    static void drawImageClipped(Graphics graphics, int x, int y, Image image, int sourceX, int sourceY, int width, int height, int anchor)
    {
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - sourceX, y - sourceY, anchor);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Must be called before any paint reaches a List or Form state, since those call
     * Display.getDisplay with this reference.
     */
    public void setApp(MysticTrails trails)
    {
        this.app = trails;
    }
}

/*
 * Drives each job a player can do, end to end, through the shared MIDlet that GameDriver starts.
 * Each test presses keys, chooses list entries and paints frames, then checks the static game
 * state and the pixels of the last painted frame. The MIDlet, its canvas and the static fields of
 * GameCanvas, GameScreen, TileMap and LevelItems carry over from one test to the next, so every
 * test first sets the screen state or starts a new game. Pixel checks only look for a colour
 * anywhere in a rectangle, so they prove that something of that colour was drawn there, not which
 * text it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** One short test for each job the game does, but Start and Quit, which have JVMs of their own. */
public class JobsTest extends GameDriver {

    /**
     * drawn() compares these colours against the low 24 bits of each frame pixel: TEXT for titles
     * and menu texts, WHITE for the pickup and EXP messages and the pause text.
     */
    static final int TEXT = 0xDE6B39, WHITE = 0xFFFFFF;

    /** Lights the pad of maze 1 with its twelfth kill and walks onto it, into the boss room. */
    static void enterBossRoom() {
        newGame();
        // Eleven kills plus the one made below make twelve, the count that lights the pad of maze
        // 1; RulesTest shows that eleven leave it dark.
        Character.killCount = 11;
        place(10, 5, 1);
        // With health 1, a single attack with key 49 kills the enemy next to (10, 5), instead of
        // the four swings a full bar takes.
        hero().enemies[0].health = 1;
        key(49);
        paint(1);
        // The hero now stands one tile above the pad on (2, 10). The paints let the lit pad show
        // before the step down moves onto it and switches to the second layer.
        place(2, 9, 3);
        paint(6);
        walk(-2);
        paint(2);
    }

    @Test
    public void newGameShowsIntroStoryAndMazeTitleThenPlays() {
        // Setting the state and painting once makes the canvas show the main menu list, where
        // entry 0 is New Game.
        GameCanvas.screenState = GameCanvas.STATE_MAIN_MENU;
        paint(1);
        choose(canvas.mainMenuList, 0);
        assertEquals(GameCanvas.STATE_NEW_GAME, GameCanvas.screenState);
        assertSame(canvas, shown());
        int scroll = StoryScreen.scrollY;
        paint(2);
        // Two painted frames move the intro 6 pixels down the scroll.
        assertEquals("the intro scrolls", scroll + 6, StoryScreen.scrollY);
        key(-2);
        assertEquals("only fire skips the intro", GameCanvas.STATE_NEW_GAME, GameCanvas.screenState);
        key(-6);
        assertEquals(GameCanvas.STATE_STORY, GameCanvas.screenState);
        paint(1);
        // The story screen takes the boss lines as its pages. The first press turns to page 1, the
        // loop makes length presses in all, and the last press leaves for the maze title.
        assertEquals(StoryScreen.bossLines.length, StoryScreen.lineCount);
        key(-1);
        assertEquals("any key turns the page", 1, StoryScreen.lineIndex);
        for (int page = 1; page < StoryScreen.bossLines.length; page++) {
            key(-1);
        }
        assertEquals(GameCanvas.STATE_MAZE_TRANSITION, GameCanvas.screenState);
        // Sixteen frames are painted before the title colour is looked for in the rectangle, as
        // newGame does too.
        paint(16);
        assertTrue("No. 1 Level / Grass Maze", drawn(TEXT, 20, 60, 90, 30));
        key(-6);
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.screenState);
        assertEquals(0, TileMap.mapId);
        assertTrue(TileMap.useFirstLayer);
        // The start tile (2, 2) gives 2 * 16 + 1 = 33 on both axes, the same +1 offset that
        // place() uses.
        assertEquals(33, hero().posX);
        assertEquals(33, hero().posY);
    }

    @Test
    public void walkStepsOnFloorIsStoppedByWallsAndEnemiesAndScrolls() {
        newGame();
        // On (2, 4), x is 33. Five steps right add 16 each and end on column 7 at 113.
        place(2, 4, 1);
        for (int step = 0; step < 5; step++) {
            walk(-4);
        }
        assertEquals("a tile per frame", 7 * 16 + 1, hero().posX);
        // With the hero at x 113, the view has moved four tiles, to 64.
        assertEquals("the view follows", 64, TileMap.viewX);
        walk(56);
        assertEquals("key 8 walks down", 5 * 16 + 1, hero().posY);
        // From column 1, a step left would reach column 0, and the wall keeps the hero out of it,
        // so x stays 17.
        place(1, 4, 0);
        walk(-3);
        assertEquals("the border wall stops", 17, hero().posX);
        place(14, 9, 1);
        walk(-4);
        assertEquals("the enemy on (15, 9) stops", 14 * 16 + 1, hero().posX);
        // totalRows - 1 is the bottom row. A step up must still work there, while the top row
        // below must not let the hero step off the map.
        place(3, TileMap.totalRows - 1, 2);
        walk(-1);
        assertEquals("up from the bottom row", (TileMap.totalRows - 2) * 16 + 1, hero().posY);
        place(3, 0, 2);
        walk(-1);
        assertEquals("the top row stops", 1, hero().posY);
        // The view moves a tile right and a tile up between two frames: the exposed column holds
        // the rows the view had, then shifts down with them.
        TileMap.currentLayer[1][8] = 0;
        // Clearing cached makes this first frame draw every tile for view (0, 16). The next frame
        // then moves the view one tile along each axis.
        TileMap.viewX = 0;
        TileMap.viewY = 16;
        hero().map.cached = false;
        paint(1);
        TileMap.viewX = 16;
        TileMap.viewY = 0;
        paint(1);
        // Column 8 lies at screen x 128 - 16 = 112 to 127 and row 1 at y 16 to 31, so (120, 24)
        // falls inside that cell.
        assertTrue("the empty cell of row 1 shows black on the view's row 1", drawn(0x000000, 120, 24, 1, 1));
    }

    @Test
    public void attackKillsEnemyForExpAndAdjacentEnemyHurts() {
        newGame();
        Character enemy = hero().enemies[0];
        place(10, 5, 1);
        // Key 49 attacks. The enemy beside (10, 5) loses the hero's ATK 5 from its 20.
        key(49);
        paint(1);
        assertEquals("ATK 5 off 20", 15, enemy.health);
        // Three more hits take it from 15 to 0, four hits at 5 each in all.
        for (int hit = 0; hit < 3; hit++) {
            key(49);
            paint(1);
        }
        assertFalse(enemy.visible);
        // Each kill is worth 10 EXP and adds one to killCount.
        assertEquals(10, GameScreen.score);
        assertEquals(1, Character.killCount);
        assertTrue("EXP + 10", drawn(WHITE, 0, 8, 128, 16));
        place(11, 6, 1);
        // On (11, 6) the enemy on (12, 6) is adjacent. Eight frames give it time to lunge once,
        // which takes 10 of the 100.
        paint(8);
        assertEquals("the lunge of the enemy on (12, 6) takes its 10", 90, hero().health);
    }

    @Test
    public void walkingOntoItemTakesItAndShowsItsName() {
        newGame();
        // A step right from (3, 2) lands on the medicine on (4, 2). pickupIndex takes the item's
        // kind, 4, which picks the name the message line shows.
        place(3, 2, 1);
        walk(-4);
        assertEquals(1, hero().potions);
        assertEquals(4, hero().pickupIndex);
        assertTrue("Item : Medicine", drawn(WHITE, 0, 8, 128, 16));
        // Stepping off and back onto the same tile shows the item left the map when it was taken.
        walk(-3);
        walk(-4);
        assertEquals("taken once", 1, hero().potions);
    }

    @Test
    public void litPadLeadsToBossWhoFightsAndDies() {
        enterBossRoom();
        assertTrue("the twelfth kill lights the pad", LevelItems.hasItem10);
        assertFalse("the pad leads to the second layer", TileMap.useFirstLayer);
        assertTrue("Teleport Pad", drawn(WHITE, 0, 8, 128, 16));
        BossSprite boss = hero().boss;
        int bossY = boss.posY;
        paint(1);
        assertTrue("the boss moves", boss.posY != bossY);
        paint(30);
        assertTrue("the boss strikes", hero().health < 100);
        hero().facing = 2;
        // The 200-frame cap ends the loop if the boss never dies, so the assertion below fails
        // instead of the test hanging.
        for (int frame = 0; frame < 200 && boss.health > 0; frame++) {
            key(49);
            paint(1);
        }
        assertTrue("its bar falls to nothing", boss.health <= 0);
        // The boss is worth 100 and the kill in enterBossRoom 10, which gives 110.
        assertEquals("EXP + 100 on the 10 of the kill", 110, GameScreen.score);
        assertTrue(drawn(WHITE, 0, 8, 128, 16));
        // One more frame removes the dead boss and sets hasItem9, the gateway.
        paint(1);
        assertFalse(boss.visible);
        assertTrue("the gateway shows", LevelItems.hasItem9);
    }

    @Test
    public void gatewaySavesAndLeadsToNextMaze() throws Exception {
        deleteSave();
        enterBossRoom();
        // With the boss at 0 health, the next paint treats it as dead and shows the gateway that
        // the step right from (11, 2) reaches.
        hero().boss.health = 0;
        paint(1);
        // Three potions are set so that byte 8 of the saved record can be checked.
        hero().potions = 3;
        place(11, 2, 1);
        walk(-4);
        assertEquals(GameCanvas.STATE_MAZE_TRANSITION, GameCanvas.screenState);
        assertEquals(1, TileMap.mapId);
        // Stepping on the gateway saves before the next maze starts. Byte 0 holds the new mapId 1
        // and byte 8 the potions, in the layout that RulesTest checks.
        RecordStore store = RecordStore.openRecordStore("rpg", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(1, record[0]);
        assertEquals(3, record[8]);
        paint(16);
        assertTrue("No. 2 Level / Forest Maze", drawn(TEXT, 20, 60, 90, 30));
        key(-6);
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.screenState);
        assertTrue(TileMap.useFirstLayer);
        assertEquals(65, hero().posX);
        // Maze 2 starts the hero at x 65, tile 4, with twenty enemies.
        assertEquals(20, hero().enemies.length);
    }

    @Test
    public void sealsOfMaze6OpenTheWayToTheEnding() {
        newGame();
        // mapId 5 is the sixth maze. The fire key on the maze screen builds it, as
        // RulesTest.loadMaze does.
        TileMap.mapId = 5;
        GameCanvas.screenState = GameCanvas.STATE_MAZE_TRANSITION;
        key(-6);
        // With 41 kills, the next frame shows both the silver and the gold seal.
        Character.killCount = 41;
        paint(1);
        assertTrue("silver seal", LevelItems.hasItem11);
        assertTrue("gold seal", LevelItems.hasItem12);
        // The two walks take the items on (30, 31) and (1, 21). Their flags, hasItem15 and
        // hasItem16, light the pad.
        place(29, 31, 1);
        walk(-4);
        place(2, 21, 0);
        walk(-3);
        assertTrue(LevelItems.hasItem15 && LevelItems.hasItem16);
        assertTrue("both seals light the pad", LevelItems.hasItem10);
        paint(1);
        assertTrue("and show the crystal seal", LevelItems.hasItem13);
        place(4, 8, 3);
        walk(-2);
        assertFalse(TileMap.useFirstLayer);
        paint(2);
        place(12, 13, 1);
        walk(-4);
        assertTrue(LevelItems.hasItem17);
        paint(1);
        assertTrue("the evil magic stone shows", LevelItems.hasItem14);
        // With the boss at 0 health, the next frames near (10, 8) open the princess panel.
        // 0xFECB00 is the colour checked at the top of the frame.
        hero().boss.health = 0;
        place(10, 8, 1);
        paint(3);
        assertTrue("the princess panel", StoryScreen.panelHeight > 0);
        assertTrue(drawn(0xFECB00, 0, 0, 128, 20));
        // Down the pad to the first layer, up onto (3, 3) for hasItem18, down the pad at (4, 9)
        // again, then right onto (7, 6), the last gateway.
        place(3, 7, 3);
        walk(-2);
        assertTrue(TileMap.useFirstLayer);
        paint(2);
        place(3, 4, 2);
        walk(-1);
        assertTrue(LevelItems.hasItem18);
        place(4, 8, 3);
        walk(-2);
        paint(2);
        place(6, 6, 1);
        walk(-4);
        assertEquals("the last gateway", GameCanvas.STATE_ENDING, GameCanvas.screenState);
        paint(1);
        assertEquals(StoryScreen.endingLines.length, StoryScreen.lineCount);
        // Each fire press turns one ending page. The press on the last page returns to the main
        // menu and resets mapId to 0.
        for (int page = 0; page < StoryScreen.endingLines.length; page++) {
            key(-6);
        }
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.screenState);
        assertEquals(0, TileMap.mapId);
    }

    @Test
    public void noHealthEndsTheGame() {
        newGame();
        GameScreen lost = hero();
        // Health 5 is less than the 10 that the adjacent enemy's lunge takes, so eight frames at
        // (10, 5) end the game.
        lost.health = 5;
        place(10, 5, 1);
        paint(8);
        assertEquals(GameCanvas.STATE_GAME_OVER, GameCanvas.screenState);
        paint(1);
        assertTrue("Game Over", drawn(TEXT, 30, 40, 70, 30));
        // Down does nothing on the game over screen; only fire leaves it.
        key(-2);
        assertEquals(GameCanvas.STATE_GAME_OVER, GameCanvas.screenState);
        key(-6);
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.screenState);
        // Leaving game over puts in a new hero object with full health, on maze 0.
        assertTrue("a fresh game", hero() != lost);
        assertEquals(100, hero().health);
        assertEquals(0, TileMap.mapId);
    }

    @Test
    public void pauseStopsPlayAndItsTimeIsLeftOut() throws Exception {
        newGame();
        hero().grass = 1;
        // In the item list, grass is the fourth entry, after pie, fungus and medicine, so three
        // steps down reach it. Fire uses it, and two right soft keys go back to play.
        openItems();
        key(-2);
        key(-2);
        key(-2);
        key(-6);
        key(-7);
        key(-7);
        assertTrue(hero().grassBoost);
        // Moving the start back 9.5 s leaves half a second of the 10 s boost. The one-second sleep
        // while paused would end the boost if paused time counted.
        hero().grassStartTime -= 9500;
        key(-7);
        assertEquals(GameCanvas.STATE_PAUSE, GameCanvas.screenState);
        paint(1);
        assertTrue("--Pause--", drawn(WHITE, 30, 40, 70, 30));
        Thread.sleep(1000);
        key(-7);
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.screenState);
        paint(1);
        assertTrue("the grass still works: the pause is left out", hero().grassBoost);
    }

    @Test
    public void subMenuShowsTabsAndUsesItems() {
        newGame();
        key(-6);
        assertEquals(GameCanvas.STATE_SUB_MENU, GameCanvas.screenState);
        paint(1);
        assertTrue("status text", drawn(TEXT, 48, 20, 78, 90));
        // Down, then fire, moves from the status tab to the Items tab and opens it.
        key(-2);
        key(-6);
        assertEquals(GameCanvas.STATE_ITEMS, GameCanvas.screenState);
        // The pie is the first entry, so fire uses it at once: 50 + 20 = 70.
        hero().pies = 1;
        hero().health = 50;
        key(-6);
        assertEquals("a pie heals 20", 70, hero().health);
        assertEquals(0, hero().pies);
        // The right soft key leaves the list, down moves to the next tab and fire opens the tools
        // grid.
        key(-7);
        key(-2);
        key(-6);
        assertEquals(GameCanvas.STATE_TOOLS, GameCanvas.screenState);
        paint(1);
        key(-2);
        assertTrue("an arrow asks for the grid to be redrawn", canvas.repaintPending);
        key(-4);
        paint(1);
        // After down and right, the selection is tool 5, Medicine, whose name the next paint draws
        // in the text colour.
        assertEquals("Medicine is the fifth tool", 5, canvas.toolIndex);
        assertTrue("its name", drawn(TEXT, 20, 85, 90, 30));
        // Back, next tab and fire open the game menu. Two right soft keys then return to play.
        key(-7);
        key(-2);
        key(-6);
        assertEquals(GameCanvas.STATE_GAME_MENU, GameCanvas.screenState);
        key(-7);
        key(-7);
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.screenState);
    }

    @Test
    public void gameMenuEntriesDoWhatTheySay() {
        deleteSave();
        newGame();
        // Fire opens the sub menu, up moves to the game menu tab and fire opens it. Its first
        // entry resumes play.
        key(-6);
        key(-1);
        key(-6);
        assertEquals(GameCanvas.STATE_GAME_MENU, GameCanvas.screenState);
        key(-6);
        assertEquals("ResumeGame", GameCanvas.STATE_PLAY, GameCanvas.screenState);
        key(-6);
        key(-1);
        key(-6);
        // Down to the second entry, LoadGame. With no save, it shows the record form.
        key(-2);
        key(-6);
        assertEquals("LoadGame without a save", GameCanvas.STATE_RECORD, GameCanvas.screenState);
        paint(1);
        command(canvas.recordBackCommand, canvas.recordForm);
        assertEquals(GameCanvas.STATE_GAME_MENU, GameCanvas.screenState);
        paint(1);
        // Down to the next entry, GameHelp.
        key(-2);
        assertTrue("an arrow asks for the menu to be redrawn", canvas.repaintPending);
        key(-6);
        assertEquals("GameHelp", GameCanvas.STATE_HELP_LIST, GameCanvas.screenState);
        paint(1);
        command(canvas.helpBackCommand, canvas.gameHelpList);
        assertEquals("back to the game menu", GameCanvas.STATE_GAME_MENU, GameCanvas.screenState);
        // Two more steps down reach Quit.
        key(-2);
        key(-2);
        key(-6);
        assertTrue("Quit asks the MIDlet's thread to end it", canvas.quitRequested);
        // Clearing the flag keeps the request from carrying over to later tests; the MIDlet's
        // thread that would act on it is stopped here.
        canvas.quitRequested = false;
        // One entry up from Quit is MainMenu, which must also leave the game unpaused.
        key(-1);
        key(-6);
        assertEquals("MainMenu", GameCanvas.STATE_MAIN_MENU, GameCanvas.screenState);
        assertFalse(canvas.paused);
    }

    @Test
    public void loadGamePlaysTheSavedMaze() {
        deleteSave();
        GameCanvas.screenState = GameCanvas.STATE_MAIN_MENU;
        paint(1);
        // Entry 1 of the main menu is LoadGame. With no save, it shows the record form holding "No
        // Record".
        choose(canvas.mainMenuList, 1);
        assertEquals(GameCanvas.STATE_RECORD, GameCanvas.screenState);
        paint(1);
        assertSame(canvas.recordForm, shown());
        assertEquals("No Record", ((StringItem) canvas.recordForm.get(0)).getText());
        command(canvas.recordBackCommand, canvas.recordForm);
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.screenState);

        newGame();
        TileMap.mapId = 2;
        GameScreen.score = 350;
        GameScreen.levelIndex = 2;
        GameScreen.maxHealth = 120;
        hero().health = 110;
        hero().stones = 4;
        // saveGame writes record 1 directly, so the load below reads these values rather than
        // those a gateway would save.
        hero().saveGame();
        // mapId goes back to 0 so that the load's restore of 2 can be seen.
        TileMap.mapId = 0;
        GameCanvas.screenState = GameCanvas.STATE_MAIN_MENU;
        paint(1);
        choose(canvas.mainMenuList, 1);
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.screenState);
        assertEquals(2, TileMap.mapId);
        assertEquals(2, GameScreen.levelIndex);
        assertEquals(350, GameScreen.score);
        assertEquals(110, hero().health);
        assertEquals(120, GameScreen.maxHealth);
        assertEquals(4, hero().stones);
        // Maze 3 loads thirty-five enemies, which shows that the saved maze was built and not only
        // its id set.
        assertEquals(35, hero().enemies.length);
    }

    @Test
    public void gameHelpListsFourTopicsWithTheirTexts() {
        GameCanvas.screenState = GameCanvas.STATE_MAIN_MENU;
        canvas.paused = false;
        paint(1);
        choose(canvas.mainMenuList, 2);
        paint(1);
        List topics = canvas.gameHelpList;
        assertSame(topics, shown());
        assertEquals(4, topics.size());
        for (int topic = 0; topic < 4; topic++) {
            choose(topics, topic);
            assertEquals(GameCanvas.STATE_HELP_TEXT, GameCanvas.screenState);
            paint(1);
            Form help = canvas.helpForm;
            assertSame(help, shown());
            assertEquals(1, help.size());
            command(canvas.helpFormBackCommand, help);
            assertEquals(GameCanvas.STATE_HELP_LIST, GameCanvas.screenState);
            paint(1);
            // The list is read from the canvas again after each Back, so the next choice goes to
            // whatever list the canvas now holds.
            topics = canvas.gameHelpList;
        }
        // After the loop, the form holds the text of the last topic, which begins "Direction
        // keys".
        assertTrue(((StringItem) canvas.helpForm.get(0)).getText().startsWith("Direction keys"));
        command(canvas.helpBackCommand, topics);
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.screenState);
    }

    @Test
    public void aboutShowsItsFormAndGoesBack() {
        GameCanvas.screenState = GameCanvas.STATE_MAIN_MENU;
        canvas.paused = false;
        paint(1);
        choose(canvas.mainMenuList, 3);
        assertEquals(GameCanvas.STATE_ABOUT, GameCanvas.screenState);
        paint(1);
        assertSame(canvas.aboutForm, shown());
        assertEquals("About", canvas.aboutForm.getTitle());
        command(canvas.aboutBackCommand, canvas.aboutForm);
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.screenState);
        assertSame("the canvas, shown again, builds the menu", canvas.mainMenuList, shown());
    }

    @Test
    public void hostPauseParksPlayAndResumesIt() throws Exception {
        newGame();
        // startApp starts a new repaint thread. The test keeps hold of it to check that it ends
        // once pauseApp and the second startApp have run.
        midlet.startApp();
        Thread loop = midlet.gameThread;
        midlet.pauseApp();
        assertEquals(GameCanvas.STATE_PAUSE, GameCanvas.screenState);
        midlet.startApp();
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.screenState);
        loop.join(2000);
        assertFalse("the loop that pauseApp let go of ends", loop.isAlive());
        assertTrue(midlet.gameThread.isAlive());
        // This ends the thread that the second startApp made, so later tests again paint every
        // frame themselves.
        stopRepaints();
    }
}

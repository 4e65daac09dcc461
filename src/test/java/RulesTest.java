/*
 * Checks the numeric rules behind the game's jobs. Each test sets static state of GameScreen,
 * TileMap, LevelItems and Character directly, paints frames through GameDriver and compares the
 * results against tables of expected values. loadMaze moves play into any maze the way the maze
 * screen's fire key does, so each group can start in the maze it needs. Several tests put fields
 * such as score, mapId or useFirstLayer back after use, because the MIDlet and its static fields
 * are shared by all tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on, each group through the game as it runs. */
public class RulesTest extends GameDriver {

    /** Moves play to the maze, the way the maze screen's key does. */
    static void loadMaze(int mapId) {
        // The cast matches the type of TileMap.mapId. The fire key on STATE_MAZE_TRANSITION then
        // builds that maze, and one paint lays out its first frame.
        TileMap.mapId = (short) mapId;
        GameCanvas.screenState = GameCanvas.STATE_MAZE_TRANSITION;
        key(-6);
        paint(1);
    }

    @Test
    public void expSetsLevelAttackAndDefense() {
        newGame();
        // score, level, ATK, DEF
        int[][] table = {{99, 0, 5, 0}, {100, 1, 10, 5}, {299, 1, 10, 5}, {300, 2, 15, 10}, {999, 3, 20, 10},
            {1000, 4, 25, 15}, {5499, 9, 60, 30}, {5500, 10, 70, 50}, {-5, 10, 70, 50}};
        // Each row gives a score, then the level, ATK and DEF that one paint derives from it. For
        // example, 100 is the first score on level 1 and 5500 the first on level 10; the last row
        // checks a score of -5 against the values of 5500.
        for (int[] row : table) {
            GameScreen.score = row[0];
            paint(1);
            assertEquals("level at " + row[0], row[1], GameScreen.levelIndex);
            assertEquals("ATK at " + row[0], row[2], hero().attack);
            assertEquals("DEF at " + row[0], row[3], GameScreen.defense);
        }
        // The score goes back to 0 so later tests start without EXP.
        GameScreen.score = 0;
    }

    @Test
    public void eachItemKindHasItsEffectOnce() {
        newGame();
        // mapId 1, maze 2, must hold an item of each of the nine kinds, or the search below finds
        // no row.
        loadMaze(1);
        GameScreen taker = hero();
        // kind: max HP, EXP, medicine, grass, fungus, pie, stone
        int[][] effects = {{10, 0, 0, 0, 0, 0, 0}, {0, 40, 0, 0, 0, 0, 0}, {0, 20, 0, 0, 0, 0, 0}, {0, 60, 0, 0, 0, 0, 0},
            {0, 0, 1, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 1}, {0, 0, 0, 1, 0, 0, 0}, {0, 0, 0, 0, 0, 1, 0}, {0, 0, 0, 0, 1, 0, 0}};
        // For each kind, the first stageLayout row with that kind is used. A row holds the kind,
        // then the column and row of its tile. For example, kind 0 raises max HP by 10 and kind 4
        // adds a medicine.
        for (int kind = 0; kind <= 8; kind++) {
            byte[] item = null;
            for (byte[] row : LevelItems.stageLayout) {
                if (row[0] == kind && item == null) {
                    item = row;
                }
            }
            int[] before = {GameScreen.maxHealth, GameScreen.score, taker.potions, taker.grass, taker.fungi, taker.pies, taker.stones};
            int health = taker.health;
            // Placing the hero on the item's tile and painting once takes the item without a step.
            place(item[1], item[2], 1);
            paint(1);
            assertEquals("its name shows", kind, taker.pickupIndex);
            int[] after = {GameScreen.maxHealth, GameScreen.score, taker.potions, taker.grass, taker.fungi, taker.pies, taker.stones};
            for (int i = 0; i < after.length; i++) {
                after[i] -= before[i];
            }
            assertArrayEquals("kind " + kind, effects[kind], after);
            assertEquals("the health itself stays", health, taker.health);
            // Taking an item sets its row's kind to -1. The six further paints then check that max
            // HP did not rise a second time.
            assertEquals("the item is gone", -1, item[0]);
            paint(6);
            assertEquals("and taken once", before[0] + effects[kind][0], GameScreen.maxHealth);
        }
    }

    @Test
    public void itemsTabUsesItemsOnTheirConditions() {
        newGame();
        openItems();
        GameScreen user = hero();
        user.pies = 1;
        key(-6);
        // At full health, 100, the pie is refused and kept.
        assertEquals("no pie at full health", 1, user.pies);
        user.health = 90;
        key(-6);
        // 90 + 20 would pass 100, so the pie heals only up to max HP.
        assertEquals("a pie heals up to max HP", 100, user.health);
        assertEquals(0, user.pies);
        user.health = 50;
        key(-6);
        assertEquals("none left", 50, user.health);
        key(-2);
        user.fungi = 1;
        key(-6);
        assertEquals("a fungus heals 10", 60, user.health);
        key(-2);
        user.potions = 1;
        key(-6);
        assertEquals(0, user.potions);
        key(-2);
        user.grass = 1;
        key(-6);
        assertEquals("grass: ATK + 10", 15, user.attack);
        key(-2);
        user.stones = 1;
        // From (10, 5), a stone kills both enemies next to it, at 10 EXP each.
        place(10, 5, 1);
        key(-6);
        assertEquals("a stone kills the two enemies around", 20, GameScreen.score);
        assertEquals(0, user.stones);
        // Two right soft keys return to play. The paint recomputes ATK from the level, yet the
        // grass bonus keeps it at 15.
        key(-7);
        key(-7);
        paint(1);
        assertEquals("the grass outlasts the level's reset", 15, user.attack);
        place(14, 9, 1);
        paint(9);
        // On (14, 9), next to the enemy on (15, 9), nine frames pass without damage while medicine
        // is in effect.
        assertEquals("medicine keeps the enemy on (15, 9) from striking", 60, user.health);
        // Moving the medicine start back 10 s ends its effect, so the next nine frames let the
        // enemy strike once: 60 - 10 = 50.
        user.medicineStartTime -= 10000;
        // The grass ends once more than 10 s have passed; the frames may all fall in one millisecond.
        user.grassStartTime -= 10001;
        paint(9);
        assertEquals("for 10 s", 50, user.health);
        assertEquals("and the grass is over too", 5, user.attack);
    }

    @Test
    public void padAndGatewayFollowEachMazesConditions() {
        newGame();
        // With eleven kills, the pad on (2, 10) stays dark, and standing on it keeps the first
        // layer.
        Character.killCount = 11;
        place(2, 10, 3);
        paint(1);
        assertFalse("eleven kills leave the pad of maze 1 dark", LevelItems.hasItem10);
        assertTrue("a dark pad is floor", TileMap.useFirstLayer);
        place(2, 9, 3);
        Character.killCount = 12;
        paint(1);
        assertTrue(LevelItems.hasItem10);
        // The step down from (2, 9) onto the lit pad switches to the second layer, the boss room.
        walk(-2);
        assertFalse(TileMap.useFirstLayer);
        paint(2);
        // The gateway stays shut while the boss of maze 1 lives, so play goes on.
        place(11, 2, 1);
        walk(-4);
        assertEquals("the gateway waits for the boss", GameCanvas.STATE_PLAY, GameCanvas.screenState);
        // A step down from (2, 8) reaches the boss room's pad on (2, 9), which leads back to the
        // first layer.
        place(2, 8, 3);
        walk(-2);
        assertTrue("the pad of the boss room leads back", TileMap.useFirstLayer);
        paint(2);

        // mapId 3 is maze 4. There, 47 kills bring out the silver seal (hasItem11) but leave the
        // pad dark. Standing on (9, 23) afterwards lights the pad.
        loadMaze(3);
        Character.killCount = 47;
        paint(1);
        assertFalse("kills light no pad past maze 3", LevelItems.hasItem10);
        assertTrue(LevelItems.hasItem11);
        place(9, 23, 1);
        paint(1);
        assertTrue("the silver seal lights the pad of maze 4", LevelItems.hasItem10);
        place(3, 9, 3);
        walk(-2);
        paint(2);
        // The gateway that the step right from (4, 3) reaches opens with the boss still alive and
        // moves mapId to 4.
        place(4, 3, 1);
        walk(-4);
        assertEquals("and opens its gateway with the boss alive", GameCanvas.STATE_MAZE_TRANSITION, GameCanvas.screenState);
        assertEquals(4, TileMap.mapId);

        // Fire leaves the maze title into maze 5. There, 44 kills and the tile (29, 29) give
        // hasItem15, but the pad also waits for the gold seal.
        key(-6);
        Character.killCount = 44;
        paint(1);
        place(29, 29, 1);
        paint(1);
        assertTrue(LevelItems.hasItem15);
        assertFalse("maze 5 needs the gold seal too", LevelItems.hasItem10);
    }

    @Test
    public void eachMazeHasItsFloorCodes() {
        newGame();
        // maze, code, direction key, steps
        int[][] table = {{0, 3, -4, 1}, {0, 4, -4, 0}, {0, 1, -1, 0}, {0, 1, -2, 0}, {1, 1, -3, 1}, {1, 2, -3, 0},
            {2, 15, -2, 1}, {2, 14, -2, 0}, {2, 13, -4, 0}, {3, 7, -4, 1}, {4, 2, -3, 1}, {4, 1, -2, 1}, {5, 8, -2, 1},
            {5, 7, -4, 1}, {5, 5, -4, 0}};
        // Each row writes a code into one cell next to (5, 5) and walks onto it, expecting a step
        // or none. For example, {0, 3, -4, 1} puts code 3 on (6, 5) in maze 1, and the step right
        // succeeds. Rows are grouped by maze, so each maze loads once.
        int maze = -1;
        for (int[] row : table) {
            if (row[0] != maze) {
                maze = row[0];
                loadMaze(maze);
            }
            place(5, 5, 0);
            // Right (-4) and left (-3) change the column, down (-2) and up (-1) the row.
            // currentLayer is indexed by row, then column.
            int column = 5 + (row[2] == -4 ? 1 : row[2] == -3 ? -1 : 0);
            int line = 5 + (row[2] == -2 ? 1 : row[2] == -1 ? -1 : 0);
            TileMap.currentLayer[line][column] = (byte) row[1];
            walk(row[2]);
            // place(5, 5) gives 5 * 16 + 1 = 81 on both axes, so any change means a step was
            // taken.
            boolean moved = hero().posX != 81 || hero().posY != 81;
            assertEquals("maze " + maze + " code " + row[1] + " key " + row[2], row[3] == 1, moved);
        }
    }

    @Test
    public void saveRecordHoldsThirteenBytesThatLoadReads() throws Exception {
        deleteSave();
        newGame();
        GameScreen saver = hero();
        TileMap.mapId = 4;
        GameScreen.levelIndex = 7;
        saver.health = 250;
        GameScreen.maxHealth = 310;
        GameScreen.score = 1234;
        saver.potions = 1;
        saver.grass = 2;
        saver.fungi = 3;
        saver.pies = 4;
        saver.stones = 5;
        saver.saveGame();
        // Saving twice in a row must still leave a single record.
        saver.saveGame();
        RecordStore store = RecordStore.openRecordStore("rpg", false);
        assertEquals("a second save overwrites record 1", 1, store.getNumRecords());
        // The bytes are mapId, level, health as hundreds and remainder (250 gives 2, 50), max HP
        // the same way (310 gives 3, 10), score the same way (1234 gives 12, 34), then potions,
        // grass, fungi, pies and stones.
        assertArrayEquals(new byte[]{4, 7, 2, 50, 3, 10, 12, 34, 1, 2, 3, 4, 5}, store.getRecord(1));
        store.closeRecordStore();
        // mapId is reset before a second GameScreen loads the record, so the restored 4 shows that
        // the load read it.
        TileMap.mapId = 0;
        GameScreen loader = new GameScreen(canvas);
        loader.loadGame();
        assertEquals(4, TileMap.mapId);
        assertEquals(7, GameScreen.levelIndex);
        assertEquals(250, loader.health);
        assertEquals(310, GameScreen.maxHealth);
        assertEquals(1234, GameScreen.score);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, new byte[]{loader.potions, loader.grass, loader.fungi, loader.pies, loader.stones});
        TileMap.mapId = 0;
        deleteSave();
    }

    @Test
    public void mapFilesHoldRowsOfHexCells() {
        newGame();
        TileMap map = hero().map;
        // loadLayer reads a map file, by name and index, into rows of byte cells. The first two
        // rows of file "T" 0 must read as these values.
        byte[][] cells = map.loadLayer("T", 0);
        assertArrayEquals(new byte[]{0, 9, 10, 15}, cells[0]);
        assertArrayEquals(new byte[]{11, 12, 13, 14}, cells[1]);
        // With no file at index 9, loadLayer returns the very array it returned last.
        assertTrue("a missing file keeps the last layer", cells == map.loadLayer("T", 9));
        // sizes gives the row and column counts of each maze's first layer, and floors the cell
        // code that enemies and items must stand on.
        int[][] sizes = {{17, 32}, {23, 24}, {24, 32}, {30, 31}, {32, 32}, {39, 32}};
        int[] floors = {3, 1, 15, 3, 3, 3};
        for (int maze = 0; maze < 6; maze++) {
            loadMaze(maze);
            assertEquals(sizes[maze][0], TileMap.layerA.length);
            assertEquals(sizes[maze][1], TileMap.layerA[0].length);
            assertEquals(16, TileMap.layerB.length);
            // Each triggers row gives a column, then a row, so the layer is indexed
            // [enemy[1]][enemy[0]]. stageLayout rows put the kind first, so their indices move by
            // one.
            for (byte[] enemy : hero().map.triggers) {
                assertEquals("enemies stand on floor", floors[maze], TileMap.layerA[enemy[1]][enemy[0]]);
            }
            for (byte[] item : LevelItems.stageLayout) {
                assertEquals("items lie on floor", floors[maze], TileMap.layerA[item[2]][item[1]]);
            }
        }
    }

    @Test
    public void bossesRespawnFromMaze3WithAFullBar() {
        newGame();
        // These are the full boss health values of mazes 1 to 6, checked as each maze loads.
        int[] healths = {100, 250, 250, 350, 750, 1000};
        for (int maze = 0; maze < 6; maze++) {
            loadMaze(maze);
            assertEquals(healths[maze], hero().boss.health);
        }
        loadMaze(2);
        GameScreen fighter = hero();
        fighter.boss.health = 0;
        // The boss is dead and was last hit 4 s ago, so it stays hidden. Two more seconds make 6
        // s, past the 5 s respawn time. It then comes back at its full 250, and the gateway cell
        // in altLayout becomes -3.
        fighter.lastHitTime = System.currentTimeMillis() - 4000;
        // The boss room's layout and layer are set by hand so the paints run the boss checks
        // there.
        LevelItems.activeLayout = LevelItems.altLayout;
        TileMap.useFirstLayer = false;
        paint(1);
        assertFalse(fighter.boss.visible);
        fighter.lastHitTime -= 2000;
        paint(1);
        assertTrue("back after 5 s", fighter.boss.visible);
        assertEquals(250, fighter.boss.health);
        assertEquals("its gateway leaves", -3, LevelItems.altLayout[0][1]);
        fighter.boss.health = 1;
        // After a respawn, lastHitTime is 0. The loop stands the hero one tile below the boss and
        // swings until the kill sets it again, for at most 40 frames.
        for (int frame = 0; frame < 40 && fighter.lastHitTime == 0; frame++) {
            place(fighter.boss.posX / 16, fighter.boss.posY / 16 + 1, 2);
            key(49);
            paint(1);
        }
        // Moving the kill 3 s back keeps it under the 5 s respawn time. A swing where the boss
        // died must then leave the clock unchanged.
        fighter.lastHitTime -= 3000;
        long killed = fighter.lastHitTime;
        key(49);
        paint(1);
        assertEquals("a swing where it died leaves the respawn clock", killed, fighter.lastHitTime);
        // The first layer is restored for later tests.
        TileMap.useFirstLayer = true;
    }
}

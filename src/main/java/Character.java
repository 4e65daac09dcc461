import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Character extends Entity {

    int lungeX = 0;
    int lungeY = 0;
    static Image spriteSheet; // The character's sprite sheet
    boolean striking = false;
    static int killCount;
    /**
     * Both tables are indexed by TileMap.mapId and cover maps 0 to 5.
     */
    static int[] enemyCounts = {15, 20, 36, 47, 59, 50};
    static int[] frameHeights = {19, 27, 13, 30, 31, 30}; // Sprite frame height per map

    // Constructor to place the character at a given position
    public Character(int x, int y) {
        killCount = 0;
        posX = x;
        posY = y;
        state = 0;
        visible = true; // Make the character visible
        striking = false;
        // Reads TileMap.mapId, so the TileMap for the current map must be built first.
        setStats(TileMap.mapId);
    }

    // Load the sprite sheet based on the map
    static void loadSprite(int mapId) {
        try {
            spriteSheet = Image.createImage("/sprite" + mapId + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Set the per-map values of the character
    void setStats(int mapId) {
        int[] attacks = {10, 20, 25, 25, 40, 70};
        int[] healths = {20, 100, 100, 200, 300, 400};
        attack = attacks[mapId];
        health = healths[mapId];
    }

    // Draw the given sprite frame if it lies within the view
    void drawFrame(Graphics g, byte spriteState, int x, int y) {
        // Drawn only on the first layer; the 16 px margin keeps a sprite partly off the left edge
        // visible.
        if (TileMap.useFirstLayer && visible && (x >= TileMap.viewX - 16) & (x < TileMap.viewX + GameCanvas.screen_w) & (y >= TileMap.viewY) & (y < TileMap.viewY + GameCanvas.screen_h)) {
            // Frames sit 16 px apart in the sheet; taller frames are raised to stand on the tile,
            // e.g. height 27 starts 11 px above y.
            GameCanvas.drawImageClipped(g, x, y - (frameHeights[TileMap.mapId] - 16), spriteSheet, spriteState * 16, 0, 16, frameHeights[TileMap.mapId], 0);
        }
    }
}

/*
 * Turns the digit-coded map layers into a scrolling 8×8-tile view, each tile 16 pixels. The view
 * is drawn into a 128×128 cache image. The constructor loads the tileset and both layers. The
 * first render call builds the cache from the tiles around viewX/viewY. Later calls slide the
 * cache by one tile through shiftBuffer and paint only the newly exposed column and row. The cache
 * is rebuilt when useFirstLayer no longer matches the layer it was built for. mapId, viewX/viewY,
 * useFirstLayer and currentLayer are static, so Character.drawFrame reads the same view position
 * and layer choice.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    Image tileset; // Main tileset image
    /**
     * dirty stores the useFirstLayer value at the last build; render compares the two to choose
     * between scrolling the cache and rebuilding it.
     */
    boolean cached, dirty; // Whether the cache is built, and which layer it was built for
    /**
     * Static so Character can index its per-map frame heights with the same map number.
     */
    static short mapId = 0; // Current map number
    Graphics screen; // Graphics of the tile cache
    Image tileCache, shiftBuffer; // Cached tile view and scroll buffer
    /**
     * Character.drawFrame draws nothing while this is false.
     */
    static boolean useFirstLayer = true; // Flag for active layer
    /**
     * layerA comes from the "B" resource and layerB from the "L" resource; loadLayer also uses
     * currentLayer as its working array, so it only names the active layer after updateLayer runs.
     */
    static byte[][] currentLayer, layerA, layerB; // Current and alternate layers
    /**
     * viewX and viewY are pixel offsets; dividing by 16 gives the map row or column shown at the
     * view's top-left tile.
     */
    static int totalRows, totalCols, rows, cols, viewX, viewY; // Map dimensions and scroll position
    /**
     * Holds the view position the cache currently shows; scrollView compares it with viewX/viewY
     * to find which side gained new tiles.
     */
    int lastViewX, lastViewY; // Previous view position

    // Dimensions and offsets for tilesets
    static int[][] tileSheetDims = {{2, 3}, {4, 4}, {3, 8}, {6, 4}, {3, 3}, {6, 4}};
    /**
     * Indices at or above the threshold are shifted back by the offset and drawn with
     * drawMirrored. For map 1 (4 per row, threshold 16, offset 10), index 17 becomes 7, source
     * (48, 16); index 5 stays, source (16, 16).
     */
    static int[] tileThresholds = {6, 16, 23, 24, 9, 24};
    /**
     * For map 2 (8 tiles per row, threshold 23, offset 7), index 25 becomes 18 and is drawn
     * mirrored from source (32, 16); index 10 is drawn as is from source (32, 16).
     */
    static int[] tileOffsets = {3, 10, 7, 5, 0, 12};

    /**
     * Eight 16-pixel tiles give the 128-pixel cache in each direction.
     */
    static final int CACHE_SIZE = 128, CACHE_HEIGHT = 128, TILES_WIDE = 8, TILES_HIGH = 8;
    byte[][] triggers; // Per-map tile coordinates
    LevelItems mapData = null;

    /**
     * mapNum must be 0 to 5, since every per-map table here and in Character has six entries.
     */
    public TileMap(short mapNum) {
        cached = false;
        dirty = false;
        // shiftBuffer matches the cache size so a whole cache can be copied into it before each
        // shift.
        shiftBuffer = Image.createImage(CACHE_SIZE, CACHE_HEIGHT);
        // These are static, so a new map resets the view shared with every other reader.
        viewX = viewY = 0;
        mapId = mapNum;
        try {
            // If the image fails to load, the exception is swallowed and tileset stays null.
            tileset = Image.createImage("/map" + mapNum + ".png");
        } catch (Exception e) {
        }
        mapData = new LevelItems(mapId);

        // Set tile coordinates based on map
        switch (mapNum) {
            // Each entry is a pair of byte values in tile units; a map number outside 0–5 leaves
            // triggers null.
            case 0:
                triggers = new byte[][]{{11, 5}, {12, 6}, {15, 9}, {14, 13}, {12, 14}, {4, 9}, {3, 8}, {27, 14},
                {28, 13}, {26, 8}, {27, 7}, {15, 6}, {15, 2}, {19, 9}, {19, 10}};
                break;
            case 1:
                triggers = new byte[][]{{15, 8}, {9, 3}, {11, 4}, {10, 13}, {9, 12}, {1, 15}, {3, 8}, {2, 6}, {19, 16}, {20, 16}, {2, 15},
                {2, 17}, {10, 21}, {11, 20}, {12, 21}, {4, 4}, {6, 3}, {15, 6}, {16, 5}, {17, 7}};
                break;
            case 2:
                triggers = new byte[][]{{2, 12}, {3, 13}, {3, 15}, {2, 16}, {22, 10}, {23, 9}, {5, 4}, {16, 6}, {23, 5}, {25, 11},
                {22, 16}, {21, 19}, {17, 19}, {9, 21}, {7, 19}, {9, 4}, {10, 3}, {11, 4}, {22, 3}, {22, 7}, {21, 8},
                {22, 13}, {21, 14}, {23, 14}, {27, 17}, {28, 18}, {26, 21}, {15, 15}, {16, 16}, {15, 17}, {16, 18},
                {8, 10}, {7, 11}, {12, 21}, {13, 22}};
                break;
            case 3:
                triggers = new byte[][]{{15, 3}, {3, 5}, {3, 8}, {2, 9}, {2, 16}, {4, 19}, {2, 23}, {12, 6}, {10, 7}, {8, 13},
                {8, 15}, {10, 14}, {8, 19}, {15, 6}, {14, 20}, {16, 20}, {17, 23}, {14, 25}, {16, 26}, {22, 9},
                {23, 11}, {23, 14}, {21, 16}, {23, 23}, {25, 19}, {28, 12}, {29, 15}, {28, 16}, {29, 22}, {29, 5},
                {20, 7}, {21, 7}, {21, 8}, {3, 16}, {9, 11}, {10, 10}, {21, 19}, {22, 20}, {28, 7}, {28, 9}, {28, 25},
                {28, 26}, {28, 28}, {14, 16}, {17, 16}, {8, 23}, {9, 22}};
                break;
            case 4:
                triggers = new byte[][]{{5, 1}, {6, 1}, {2, 4}, {1, 5}, {14, 8}, {15, 7}, {16, 8}, {23, 12}, {20, 15}, {19, 15},
                {1, 18}, {3, 17}, {25, 22}, {28, 22}, {29, 21}, {13, 17}, {15, 20}, {14, 13}, {23, 3}, {22, 4},
                {27, 3}, {29, 4}, {30, 5}, {27, 29}, {15, 28}, {2, 27}, {13, 1}, {14, 2}, {16, 3}, {9, 5}, {8, 6},
                {8, 11}, {9, 12}, {9, 20}, {8, 21}, {21, 29}, {22, 30}, {5, 22}, {3, 23}, {1, 11}, {2, 10}, {9, 28},
                {26, 15}, {26, 8}, {19, 8}, {9, 15}, {20, 22}, {30, 24}, {13, 29}, {1, 24}, {6, 8}, {27, 17},
                {27, 1}, {29, 13}, {6, 15}, {18, 27}, {23, 25}, {29, 10}, {15, 17}, {24, 15}, {12, 15}, {11, 22}};
                break;
            case 5:
                triggers = new byte[][]{{2, 5}, {3, 6}, {9, 5}, {10, 6}, {9, 9}, {23, 5}, {24, 3}, {25, 8}, {27, 6}, {29, 4}, {20, 30},
                {15, 30}, {13, 31}, {18, 33}, {20, 35}, {10, 17}, {9, 22}, {21, 14}, {21, 17}, {21, 25}, {26, 22}, {28, 21},
                {3, 23}, {4, 37}, {6, 36}, {17, 12}, {13, 10}, {10, 34}, {23, 36}, {15, 36}, {20, 10}, {6, 6}, {10, 25},
                {28, 36}, {11, 12}, {23, 23}, {28, 24}, {17, 30}, {8, 37}, {6, 21}, {23, 7}, {22, 8}, {2, 9}, {19, 14},
                {11, 20}, {10, 21}, {22, 28}, {21, 29}, {13, 34}, {18, 37}};
                break;
        }

        // After both loads, currentLayer still refers to layerB's array until updateLayer is
        // called.
        layerA = loadLayer("B", mapId);
        layerB = loadLayer("L", mapId);
    }

    // Update the current layer and its dimensions
    public static void updateLayer() {
        // Both cols/totalCols and rows/totalRows are set from the chosen layer, so all four agree
        // after this call.
        currentLayer = useFirstLayer ? layerA : layerB;
        cols = currentLayer[0].length;
        rows = currentLayer.length;
        totalRows = currentLayer.length;
        totalCols = currentLayer[0].length;
    }

    // Shift the cached view and draw the newly exposed tile column and row
    void scrollView() {
        // Runs before the early return so currentLayer follows a layer switch even when the view
        // has not moved.
        updateLayer();
        if (lastViewX == viewX && lastViewY == viewY) {
            return; // No scrolling needed
        }

        // tileIndex keeps its previous value whenever a lookup throws, so an out-of-range cell
        // repeats the last tile drawn.
        int tileIndex = 0;
        // Save the current view to the shift buffer
        shiftBuffer.getGraphics().drawImage(tileCache, 0, 0, 0);

        // Scroll horizontally
        if (lastViewX > viewX) {
            // Scrolling left
            screen.drawImage(shiftBuffer, 16, 0, 0);
            // The old cache was drawn back 16 pixels to the right, so column 0 is the only stale
            // one. Each step moves by exactly one tile per axis, whatever the real distance
            // between lastViewX and viewX.
            for (int y = 0; y < TILES_HIGH; y++) {
                try {
                    // The vertical shift has not happened yet, so the rows still match lastViewY,
                    // not viewY.
                    tileIndex = currentLayer[y + lastViewY / 16][viewX / 16] - 1;
                } catch (Exception e) {
                }
                // Indices at or above the map's threshold take the mirrored branch with the offset
                // subtracted; lower indices use the index directly as a position in the tileset
                // grid.
                if (tileIndex >= tileThresholds[mapId]) {
                    GameCanvas.drawMirrored(screen, 0, y * 16, tileset, (tileIndex - tileOffsets[mapId]) % tileSheetDims[mapId][1] * 16, (tileIndex - tileOffsets[mapId]) / tileSheetDims[mapId][1] * 16, 16, 16);
                } else {
                    GameCanvas.drawImageClipped(screen, 0, y * 16, tileset, tileIndex % tileSheetDims[mapId][1] * 16, tileIndex / tileSheetDims[mapId][1] * 16, 16, 16, 0);
                }
                // A stored 0 becomes -1 here; the cell is painted black over whatever the clipped
                // draw produced from that negative index.
                if (tileIndex == -1) {
                    screen.setColor(0, 0, 0);
                    screen.fillRect(0, y * 16, 16, 16); // Fill blank space
                }
            }
        } else if (lastViewX < viewX) {
            // Scrolling right
            screen.drawImage(shiftBuffer, -16, 0, 0);
            // After shifting left by 16 pixels, the exposed column is the last one, at x = 112 (7
            // × 16), read from map column viewX/16 + 7.
            for (int y = 0; y < TILES_HIGH; y++) {
                try {
                    tileIndex = currentLayer[y + lastViewY / 16][viewX / 16 + TILES_WIDE - 1] - 1;
                } catch (Exception e) {
                }
                if (tileIndex >= tileThresholds[mapId]) {
                    GameCanvas.drawMirrored(screen, 112, y * 16, tileset, (tileIndex - tileOffsets[mapId]) % tileSheetDims[mapId][1] * 16, (tileIndex - tileOffsets[mapId]) / tileSheetDims[mapId][1] * 16, 16, 16);
                } else {
                    GameCanvas.drawImageClipped(screen, 112, y * 16, tileset, tileIndex % tileSheetDims[mapId][1] * 16, tileIndex / tileSheetDims[mapId][1] * 16, 16, 16, 0);
                }
                if (tileIndex == -1) {
                    screen.setColor(0, 0, 0);
                    screen.fillRect(112, y * 16, 16, 16); // Fill blank space
                }
            }
        }

        // Save the current view again for vertical scrolling
        shiftBuffer.getGraphics().drawImage(tileCache, 0, 0, 0);

        // Scroll vertically
        if (lastViewY > viewY) {
            // Scrolling up
            screen.drawImage(shiftBuffer, 0, 16, 0);
            for (int x = 0; x < TILES_WIDE; x++) {
                try {
                    // Horizontal scrolling is already applied to the cache, so columns use the new
                    // viewX while the row comes from the new viewY.
                    tileIndex = currentLayer[viewY / 16][x + viewX / 16] - 1;
                } catch (Exception e) {
                }
                if (tileIndex >= tileThresholds[mapId]) {
                    GameCanvas.drawMirrored(screen, x * 16, 0, tileset, (tileIndex - tileOffsets[mapId]) % tileSheetDims[mapId][1] * 16, (tileIndex - tileOffsets[mapId]) / tileSheetDims[mapId][1] * 16, 16, 16);
                } else {
                    GameCanvas.drawImageClipped(screen, x * 16, 0, tileset, tileIndex % tileSheetDims[mapId][1] * 16, tileIndex / tileSheetDims[mapId][1] * 16, 16, 16, 0);
                }
                if (tileIndex == -1) {
                    screen.setColor(0, 0, 0);
                    screen.fillRect(x * 16, 0, 16, 16); // Fill blank space
                }
            }
        } else if (lastViewY < viewY) {
            // Scrolling down
            screen.drawImage(shiftBuffer, 0, -16, 0);
            for (int x = 0; x < TILES_WIDE; x++) {
                try {
                    // Map row viewY/16 + 7 fills the bottom cache row at y = 112.
                    tileIndex = currentLayer[viewY / 16 + TILES_HIGH - 1][x + viewX / 16] - 1;
                } catch (Exception e) {
                }
                if (tileIndex >= tileThresholds[mapId]) {
                    GameCanvas.drawMirrored(screen, x * 16, 112, tileset, (tileIndex - tileOffsets[mapId]) % tileSheetDims[mapId][1] * 16, (tileIndex - tileOffsets[mapId]) / tileSheetDims[mapId][1] * 16, 16, 16);
                } else {
                    GameCanvas.drawImageClipped(screen, x * 16, 112, tileset, tileIndex % tileSheetDims[mapId][1] * 16, tileIndex / tileSheetDims[mapId][1] * 16, 16, 16, 0);
                }
                if (tileIndex == -1) {
                    screen.setColor(0, 0, 0);
                    screen.fillRect(x * 16, 112, 16, 16); // Fill blank space
                }
            }
        }
        // Records the position the cache now shows, so the next call shifts only on a further
        // change.
        lastViewX = viewX;
        lastViewY = viewY;
    }

    // Build the main view of the map
    void buildView() {
        // A fresh cache image is allocated on every full build, and screen is repointed to it so
        // scrollView draws into the new one.
        tileCache = Image.createImage(CACHE_SIZE, CACHE_HEIGHT);
        screen = tileCache.getGraphics();
        cols = layerA[0].length;
        rows = layerA.length;

        int tileIndex = 0;
        // Fills the 8×8 window column by column from layerA, starting at tile (viewX/16,
        // viewY/16); for example, viewX = 32 and viewY = 48 start at column 2, row 3.
        for (int x = 0; x < TILES_WIDE; x++) {
            for (int y = 0; y < TILES_HIGH; y++) {
                try {
                    tileIndex = layerA[y + viewY / 16][x + viewX / 16] - 1;
                } catch (Exception e) {
                }
                if (tileIndex >= tileThresholds[mapId]) {
                    GameCanvas.drawMirrored(screen, x * 16, y * 16, tileset, (tileIndex - tileOffsets[mapId]) % tileSheetDims[mapId][1] * 16, (tileIndex - tileOffsets[mapId]) / tileSheetDims[mapId][1] * 16, 16, 16);
                } else {
                    GameCanvas.drawImageClipped(screen, x * 16, y * 16, tileset, tileIndex % tileSheetDims[mapId][1] * 16, tileIndex / tileSheetDims[mapId][1] * 16, 16, 16, 0);
                }
                if (tileIndex == -1) {
                    screen.setColor(0, 0, 0);
                    screen.fillRect(x * 16, y * 16, 16, 16);
                }
            }
        }

        // Marks the cache valid and stores which layer flag it was built under, which render
        // checks on the next frame.
        cached = true;
        dirty = useFirstLayer;
        lastViewX = viewX;
        lastViewY = viewY;
        updateLayer();
    }

    // Build the alternate view of the map from the bottom rows of the alternate layer
    void buildAltView() {
        // Same steps as buildView, but reads layerB and always takes its last eight rows, ignoring
        // viewY.
        tileCache = Image.createImage(CACHE_SIZE, CACHE_HEIGHT);
        screen = tileCache.getGraphics();
        int tileIndex = 0;
        cols = layerB[0].length;
        rows = layerB.length;
        for (int x = 0; x < TILES_WIDE; x++) {
            for (int y = 0; y < TILES_HIGH; y++) {
                try {
                    // For a 20-row layerB, cache row y shows map row y + 12, covering rows 12 to
                    // 19.
                    tileIndex = layerB[y + rows - TILES_HIGH][x + viewX / 16] - 1;
                } catch (Exception e) {
                }
                if (tileIndex >= tileThresholds[mapId]) {
                    GameCanvas.drawMirrored(screen, x * 16, y * 16, tileset, (tileIndex - tileOffsets[mapId]) % tileSheetDims[mapId][1] * 16, (tileIndex - tileOffsets[mapId]) / tileSheetDims[mapId][1] * 16, 16, 16);
                } else {
                    GameCanvas.drawImageClipped(screen, x * 16, y * 16, tileset, tileIndex % tileSheetDims[mapId][1] * 16, tileIndex / tileSheetDims[mapId][1] * 16, 16, 16, 0);
                }
                if (tileIndex == -1) {
                    screen.setColor(0, 0, 0);
                    screen.fillRect(x * 16, y * 16, 16, 16);
                }
            }
        }

        cached = true;
        // Storing the flag lets render keep scrolling this cache until useFirstLayer changes
        // again.
        dirty = useFirstLayer;
        lastViewX = viewX;
        lastViewY = viewY;
        updateLayer();
    }

    // Load a map layer from a file
    byte[][] loadLayer(String type, int mapId) {
        // The header holds four ASCII digits: two for the row count, then two for the column
        // count.
        byte[] sizeData = new byte[4], rowData;
        try {
            DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream("/map" + type + mapId + ".map"));
            dataStream.read(sizeData);
            // For a header of "2030", rowCount = 2×10+0 = 20 and colCount = 3×10+0 = 30.
            int rowCount = (sizeData[0] - '0') * 10 + (sizeData[1] - '0');
            int colCount = (sizeData[2] - '0') * 10 + (sizeData[3] - '0');
            rowData = new byte[colCount];

            // A new array is allocated on each call, so layerA and layerB never share storage.
            currentLayer = null;
            currentLayer = new byte[rowCount][colCount];
            for (int r = 0; r < rowCount; r++) {
                // Two bytes are skipped before each row's data.
                dataStream.read();
                dataStream.read();
                dataStream.read(rowData);
                // Each byte is one hex digit: 'a' (97) to 'f' map to 10–15 by subtracting 87, and
                // '0' to '9' map to 0–9 by subtracting 48.
                for (int c = 0; c < colCount; ++c) {
                    // Convert hex value to tile number
                    currentLayer[r][c] = (byte) (rowData[c] >= 97 ? rowData[c] - 87 : rowData[c] - 48);
                }
            }
            dataStream.close();
        } catch (Exception e) {
        }
        // On any exception, the method returns whatever currentLayer holds at that point.
        return currentLayer;
    }

    void render(Graphics g) {
        // Drawing happens in map coordinates, so the cache placed at (viewX, viewY) lands at the
        // screen origin.
        g.translate(-viewX, -viewY);
        // The first render always builds from layerA through buildView, whatever the layer flag
        // says.
        if (!cached) {
            buildView();
            g.drawImage(tileCache, viewX, viewY, 0);
        } else if (dirty == useFirstLayer) {
            scrollView();
            g.drawImage(tileCache, viewX, viewY, 0);
            // GameCanvas.enabled is set only on frames that reuse the cache, not on frames that
            // rebuild it.
            GameCanvas.enabled = true;
        } else {
            // The layer flag changed since the last build, so the whole view is rebuilt from the
            // matching layer.
            if (useFirstLayer) {
                buildView();
            } else {
                buildAltView();
            }
            g.drawImage(tileCache, viewX, viewY, 0);
        }
        // Repeats the update scrollView and the builders make, covering every branch.
        lastViewX = viewX;
        lastViewY = viewY;
        // Items are drawn with the map translation still applied, so they use map coordinates.
        mapData.drawItems(g, useFirstLayer);
    }
}

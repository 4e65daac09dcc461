/*
 * Holds one stage's item placements and draws the visible ones from the tools.png sprite sheet.
 * The constructor clears the item flags and fills two static tables by stage number. drawItems
 * then picks one of those tables per call and draws each entry whose tile is on screen and whose
 * kind is allowed. Tables and flags are static, so the stage of the last constructed instance
 * applies everywhere. A stage outside 0 to 5 leaves the tables as they were.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelItems
// // // // // // // // // // // // // // // //
{
	public LevelItems( short stage )
	{
		// Every flag from 9 to 18 starts false for each stage. drawItems reads only flags 9 to 14
		// to decide whether those item kinds appear.
		hasItem9 = false;
		hasItem10 = false;
		hasItem11 = false;
		hasItem12 = false;
		hasItem13 = false;
		hasItem14 = false;
		hasItem15 = false;
		hasItem16 = false;
		hasItem17 = false;
		hasItem18 = false;
		try{ toolsImage = Image.createImage("/tools.png"); }catch( Exception e ){ e.printStackTrace();}
		// Each row is { tile index in tools.png, tile column, tile row }
		switch( stage )
		{
			case 0:
				stageLayout = new byte[][]{{0,6,15},{1,2,5},{2,30,14},{4,4,2},{4,29,15},{4,30,10},{5,11,15},{6,19,2},
				{7,30,6},{7,23,10},{8,8,7},{8,11,2},{8,24,3},{8,29,2},{8,19,6},{10,2,10}};

				// altLayout is the second table, and drawItems uses it when top is false.
				altLayout = new byte[][]{{10,2,9},{9,12,2},{8,13,11},{8,13,14},{7,12,9}};
				break;

			case 1:
				stageLayout = new byte[][]{{0,1,5},{0,1,19},{0,21,1},{0,20,19},{1,5,2},{1,22,7},{1,12,12},{1,1,20},
				{1,22,17},{2,10,1},{2,11,1},{2,21,8},{2,6,6},{2,14,20},{3,1,8},{3,22,2},{4,19,12},{4,6,5},{4,12,16},
				{5,21,17},{6,7,20},{6,2,11},{7,20,6},{7,19,7},{7,6,13},{7,7,14},{7,18,20},{8,20,10},{8,20,14},{8,12,2},
				{8,2,13},{8,11,18},{10,3,9}};

				altLayout = new byte[][]{{9,6,2},{10,2,10}};
				break;

			case 2:
				stageLayout = new byte[][]{{0,1,3},{0,30,3},{0,4,21},{0,30,18},{1,1,10},{1,25,3},{1,10,9},{1,27,10},{1,15,12},
					{1,7,17},{2,1,14},{2,16,12},{2,25,17},{2,7,3},{2,8,3},{2,29,13},{3,6,10},{3,16,3},{3,14,12},{3,17,12},
					{3,24,21},{4,18,12},{4,20,5},{4,9,8},{4,10,19},{4,1,17},{5,30,10},{5,6,22},{6,12,6},{6,13,12},{6,21,22},
					{7,19,3},{7,4,11},{7,16,22},{7,17,21},{7,24,21},{8,28,4},{8,27,3},{8,22,12},{8,9,12},{8,4,18},{8,10,15},{10,3,11}};

				altLayout = new byte[][]{{9,5,4},{0,14,4},{8,8,14},{7,13,13},{7,10,12},{7,13,9},{10,2,12}};
				break;

			case 3:
				stageLayout = new byte[][]{{0,2,8},{0,10,19},{0,28,20},{0,29,27},{0,19,5},{1,2,6},{1,8,7},{1,23,7},{1,29,8},
					{1,29,10},{1,23,18},{1,8,18},{1,2,26},{1,29,24},{1,15,1},{2,2,20},{2,13,5},{2,16,16},{2,14,23},{3,15,1},
					{3,16,1},{3,18,5},{3,3,4},{3,10,13},{3,21,12},{3,17,27},{4,3,11},{4,8,10},{4,18,6},{4,26,19},{4,14,27},
					{5,29,13},{5,17,20},{5,2,13},{6,21,14},{6,29,20},{6,12,20},{6,3,27},{6,6,19},{7,12,5},{7,8,8},{7,9,8},{7,29,17},
					{7,2,27},{7,3,21},{8,10,17},{8,24,24},{8,21,24},{8,2,28},{8,2,5},{10,3,10},{11,9,23}};

				altLayout = new byte[][]{{9,5,3},{7,2,9},{7,8,13},{8,10,10},{8,12,9},{8,12,12},{10,3,12}};
				break;

			case 4:
				stageLayout = new byte[][]{{0,1,1},{0,16,1},{0,30,1},{0,1,15},{0,16,15},{0,30,15},{0,1,30},{0,16,30},
					{0,30,30},{1,8,9},{1,30,9},{1,22,22},{2,15,15},{2,9,24},{3,2,16},{3,23,8},{4,3,8},{4,10,2},
					{4,22,11},{4,30,20},{4,15,22},{4,7,30},{5,9,23},{5,16,14},{5,17,1},{5,1,28},{6,22,8},{6,29,16},
					{6,3,22},{6,17,16},{7,21,1},{7,8,8},{7,13,13},{7,30,29},{7,4,27},{7,4,13},{8,22,1},{8,3,1},
					{8,2,7},{8,2,21},{8,15,23},{8,24,29},{8,30,21},{10,4,8},{11,29,29},{12,13,13}};

				altLayout = new byte[][]{{9,2,2},{0,14,10},{7,13,12},{7,12,7},{8,9,11},{8,2,13},{8,9,8},{10,2,8}};
				break;

			case 5:
				stageLayout = new byte[][]{{0,3,4},{0,27,4},{0,1,24},{0,30,22},{0,11,36},{1,17,21},{2,13,3},{2,1,15},{2,30,15},
					{2,1,30},{2,30,30},{3,18,3},{3,25,30},{4,8,3},{4,7,9},{4,6,24},{4,20,22},{4,30,36},{5,14,21},{5,25,15},{6,14,3},
					{6,6,15},{6,6,30},{6,26,30},{7,1,3},{7,21,3},{7,30,9},{7,9,12},{7,1,37},{7,30,37},{8,21,5},{8,14,15},{8,23,21},
					{8,22,32},{8,9,30},{8,1,21},{8,30,24},{8,14,24},{8,17,23},{8,3,15},{10,4,9},{11,30,31},{12,1,21},{14,3,3}};

				altLayout = new byte[][]{{9,7,6},{0,12,4},{0,1,3},{10,3,8},{13,13,13}};
				break;
		}
	}
	// // // // // // // // // // // // // // // //
	void drawItems( Graphics g, boolean top )
	// // // // // // // // // // // // // // // //
	{
		// Both tables are set only by the constructor. If no instance was built for a stage 0 to
		// 5, activeLayout is null and reading its length throws.
		activeLayout = top ? stageLayout : altLayout;
		rowCount = (byte)activeLayout.length;
		for( int i = 0; i < rowCount; i++ )
		{
			// An entry is drawn only if three tests pass. Its kind is not -1. The top-left pixel
			// of its tile (column*16, row*16) lies inside the view starting at
			// TileMap.viewX/viewY. Its kind is 0 to 8, or an unlocked kind: 9 and 10 need their
			// flag, 11 also needs mapId 3 or more, 12 needs mapId 4 or more, and 13 and 14 need
			// mapId 5. For example, {4,29,15} with viewX 400 gives 464-400 = 64, so it is drawn if
			// screen_w is over 64. Only the corner is tested, so a tile partly past the left or
			// top edge is skipped.
			if(
			(  activeLayout[i][0] != -1
			&& (activeLayout[i][1]*16-TileMap.viewX >= 0
			&& activeLayout[i][1]*16 - TileMap.viewX < GameCanvas.screen_w )
			&& (activeLayout[i][2]*16-TileMap.viewY >= 0
			&& activeLayout[i][2]*16 - TileMap.viewY < GameCanvas.screen_h ) )
			&& ( activeLayout[i][0] <= 8 || (activeLayout[i][0] == 9 && hasItem9 ) || (activeLayout[i][0] == 10 && hasItem10 ) || (TileMap.mapId >= 3 && activeLayout[i][0] == 11 && hasItem11 ) || (TileMap.mapId >= 4 && activeLayout[i][0] == 12 && hasItem12 ) || ((TileMap.mapId == 5) && ((activeLayout[i][0] == 13 && hasItem13 ) || (activeLayout[i][0] == 14 && hasItem14)) ))
			)
			{
				// The sheet is four 16-pixel tiles wide, so kind 10 is cut from source x (10%4)*16
				// = 32 and y (10/4)*16 = 32.
				GameCanvas.drawImageClipped(
				g,
				activeLayout[i][1]*16,activeLayout[i][2]*16,
				toolsImage,
				(activeLayout[i][0]%4)*16, (activeLayout[i][0]/4)*16,
				16,16,
				0);

			}
		}
	}
	// // // // // // // // // // // // // // // //
	Image toolsImage = null;
	static byte currentStage = -1;
	/**
	 * These flags are shared by all instances and reset by each constructor. StoryScreen.drawPanel
	 * also reads hasItem18.
	 */
	static boolean hasItem9, hasItem10, hasItem11, hasItem12, hasItem13, hasItem14, hasItem15, hasItem16, hasItem17, hasItem18;
	static byte rowCount = 0;
	/**
	 * activeLayout keeps whichever table the latest drawItems call chose.
	 */
	static byte[][] activeLayout = null, stageLayout = null, altLayout = null;
	// // // // // // // // // // // // // // // //
}

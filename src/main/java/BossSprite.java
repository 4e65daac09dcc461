/*
 * Creates and draws the boss for the current map. The constructor uses TileMap.mapId to pick the
 * start y, attack, health and image file. drawBoss draws a 32-pixel-wide frame from that image,
 * and state 1 selects frame 1. The frame fields are static, so every instance shares one
 * animation.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BossSprite extends Entity
// // // // // // // // // // // // // // // // 
{
	// // // // // // // // // // // // // // // // 
	public BossSprite()
	// // // // // // // // // // // // // // // // 
	{
		startY = new byte[]{ 49,49,97,97,33,49 };
		posX = 49;
		// The boss's y comes from startY indexed by mapId, so mapId must be 0 to 5 here and in
		// setBossStats.
		posY = startY[ TileMap.mapId ];
		state = 0;
		visible = true;
		collidable = false;
		setBossStats( TileMap.mapId );

		try{ bossImage = Image.createImage( "/"+"boss"+TileMap.mapId+".png" ); }catch(Exception e){ e.printStackTrace(); }
	}
	// // // // // // // // // // // // // // // //
	void setBossStats( int bossIndex )
	// // // // // // // // // // // // // // // //
	{
		int[] bossAttack = new int[]{ 20,30,40,60,80,100 };
		int[] bossHealth = new int[]{ 100,250,250,350,750,1000 };

		attack = bossAttack[bossIndex];
		health = bossHealth[bossIndex];
	}
	// // // // // // // // // // // // // // // //
	void drawBoss( Graphics g, int drawX,int drawY )
	{
		if( state == 1 )
		{
			animFrame = state;
			frameDelay = 2;
		}

		// After state leaves 1, frame 1 stays for two more draws. frameDelay goes 2 to 1 to 0,
		// then the third draw finds 0 <= 0 and resets to frame 0.
		if( state != animFrame && frameDelay-- <= 0 ) animFrame = 0;

		if( canDraw && (!TileMap.useFirstLayer && visible) )
		GameCanvas.drawImageClipped( g, drawX-16, drawY-16, bossImage,
				animFrame*32, 0,
				32, 32,  0);
	}
	static public boolean canDraw = true;
	static byte[] startY;
	static Image bossImage;
	static int animFrame = 0;
	static int frameDelay = 2;
	// // // // // // // // // // // // // // // // 
}

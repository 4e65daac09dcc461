/*
 * Draws the text screens: the scrolling intro story, one line of boss or ending dialogue, and a
 * message panel that slides down from the top of the view. All progress is kept in static fields,
 * namely scroll offset, panel height and line index. Each call draws one frame and moves the
 * scroll or panel a step.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StoryScreen
// // // // // // // // // // // // // // // // 
{
	public StoryScreen()
	{
		lineIndex = 0;
		lineCount = 0;
		try{ skipImage = Image.createImage("/skip.png"); }catch(Exception e ){}
	}
	// // // // // // // // // // // // // // // //
	static void drawPanel( Graphics g )
	// // // // // // // // // // // // // // // //
	{
		animatePanel(g);

		g.setColor(85,9,11);
		g.setFont(GameCanvas.FONT_SMALL);
		// The text is placed relative to panelHeight, so it moves with the panel as it grows and
		// shrinks.
		if(LevelItems.hasItem18 ) g.drawString("  Let's go home.", TileMap.viewX + 10, TileMap.viewY + panelHeight - 20 - 5, 0 );
		else
		{
			g.drawString("  You need to find the", TileMap.viewX + 5, TileMap.viewY + panelHeight - 26 - 7, 0);
			g.drawString("evil magic stone to save me.",TileMap.viewX + 5, TileMap.viewY + panelHeight - 14 - 7, 0);
		}
	}
	// // // // // // // // // // // // // // // //
	static void animatePanel( Graphics g )
	// // // // // // // // // // // // // // // //
	{
		if( !scrollDone )
		{
			panelHeight += 2;
			// The panel grows 2 pixels per call, from 0 to 36 in 18 calls.
			scrollDone = panelHeight >= 35;
		}
		else
		{
			// Once grown, it shrinks 1 pixel per call. On reaching 0, scrollDone is cleared, so
			// the next call grows it again: 36 back to 0 takes 36 calls.
			panelHeight = panelHeight>-40 ? --panelHeight : 0;
			scrollDone = panelHeight == 0 ? false : true;
		}

		// Panel background and border
		g.setColor( 0xFECB00 );
		g.fillRect(TileMap.viewX,TileMap.viewY, GameCanvas.screen_w,panelHeight);
		g.setColor( 0x000000 );
		g.drawRect(TileMap.viewX,TileMap.viewY, GameCanvas.screen_w,panelHeight);
	}
	// // // // // // // // // // // // // // // //
	void drawStory( Graphics g )
	// // // // // // // // // // // // // // // //
	{
		lineCount = introLines.length;
		GameCanvas.drawBackground(g);
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g.setColor(0xDE6B39);
		// scrollY rises 3 per call, so the 184th call reaches 552. That is the first value not
		// under 550, so that call switches the screen state and resets scrollY.
		scrollY += 3;
		if( scrollY < 550 )
		{
		for( int i = 0; i < lineCount; ++i )
		{
			if( (i*18 + GameCanvas.screen_h - scrollY) > 30 && (i*18 - scrollY) < -40 )
			{
				g.drawString( introLines[i],
					GameCanvas.screen_w/2,
					i*18 + GameCanvas.screen_h - scrollY,
					Graphics.TOP|Graphics.HCENTER );	
			}
		}
		}
		else
		{
			GameCanvas.screenState = GameCanvas.STATE_STORY;
			scrollY = 0;
		}
		g.drawImage( skipImage, 5,110,0 );
	}
	void drawLine( Graphics g, boolean boss )
	{
		if( boss  ) currentLines = bossLines;
		else currentLines = endingLines;
		lineCount = currentLines.length;
		// drawLine never changes lineIndex. Both tables share that index, and once it reaches the
		// chosen table's length nothing is drawn.
		if( lineIndex < lineCount )
		{
			
			g.setColor(0xFFFFFF);
			g.drawString( ""+currentLines[lineIndex]+"", GameCanvas.screen_w/2, GameCanvas.screen_h/2, Graphics.TOP|Graphics.HCENTER );
		}
	}
	String[] currentLines = null;
	String[] introLines = { "In the Middle Ages", "there was a country", "where the King loved", "his daughter very",
							"much. A Demon Lord", "wanted to be king", "and devised a plan.", "He abducted the", "princess and told",
							"the king that he", "will spare his","daughter's life","in exchange for","the throne. The King","asked his bravest",
							"knight, Sir Blumn.","to rescue his lovely","daughter. Can the","warrior save the","princess?"
	};
	static String[] bossLines = { "Blumn: Abducted AGAIN?!", "This was the Nth time!", "King: ......", "Blumn: It's only been", "6 days since",
								  "her last abduction.", "King: What can I say.", "She's a popular girl.", "Blumn: #@!* I need rest!!", "King: But you are our","bravest warrior?!",
								  "Blumn: NEED REST!", "King: I promise", "a long vacation", "after this.", "Blumn: Really?", "You better mean it.", "King: Promise!","Blumn: Ok! Let's go\u2026"
	};
	static String[] endingLines = { "King: Oh, my daughter.", "I miss you so much.", "Blumn: Great!","Now I can finally", "get my vacation.", "King: Sir Blumn.", "You really are", "the bravest in the country.",
								   "Blumn: Of course.", "Now what about","my vacation?", "King: Yes of course. ",	"Blumn: Haha. Finally!", "King: But\u2026", "Blumn: But? But what?!",
								   "King: The princess", "will go with you.", "Blumn: ?????!","King: She will be safe","with you.","You can protect her.","Blumn: But\u2026", "that`s not a vacation!","King: hehe\u2026","Blumn: Sigh~~~"
	};
	static int lineCount, lineIndex;
	static Image skipImage;
	static boolean scrollDone = false;
	static int scrollY = 0;
	/**
	 * Panel height in pixels, used both for the filled rectangle and to place the panel's text.
	 */
	static int panelHeight = 0;
	// // // // // // // // // // // // // // // // 
}

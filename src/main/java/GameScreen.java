/*
 * Runs the player's side of play and the fights, frame by frame. paintGame is the per-frame entry:
 * it moves the player from input and renders the map. On the boss layer (map.useFirstLayer false)
 * it runs updateBossAi and the hit exchange; on the enemy layer it draws the enemies and settles
 * their hits. It then draws the player, the HUD, unlocks, pickups and messages. The boss behaviors
 * share static timers and flags (idle, actionTimer, aiState, ready, introDone, wandering, phase)
 * with small movement helpers, so each helper relies on the state its caller left; loadLevel must
 * run before paintGame because it builds map, boss and enemies, and progress is kept as one
 * 13-byte record in the RecordStore named rpg.
 */
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The entity itself is the player, with its own position, health, attack and facing. boss holds the
 * BossSprite it fights, and enemies holds the map's other characters. Several static fields are
 * reset by the constructors.
 */
public class GameScreen extends Entity{
	/**
	 * The boss the player fights on the boss layer; loadLevel replaces it with a new BossSprite
	 * for each map.
	 */
	BossSprite boss;
	/**
	 * One Character per map.triggers entry at the same index, so enemies[i] stands on tile
	 * map.triggers[i].
	 */
	Character[] enemies;
	TileMap map;
	GameCanvas canvas;
	/**
	 * Shared source for the patrol turn points and for teleportBossAround.
	 */
	Random random = new Random();
	
	/**
	 * Direction the player faces, as moveHeroByInput moves: 0 left, 1 right, 2 up, 3 down. It also
	 * indexes footGfx in drawPlayer and picks the sword image.
	 */
	byte facing = 1;
	/**
	 * Animation counter shared by drawPlayer, which cycles it 0 to 5, and drawHeart, which cycles
	 * it 0 to 2.
	 */
	byte frame = 0;
	/**
	 * Respawns since the boss last stayed dead; respawnTimer raises it and clears it.
	 */
	byte kills=0;
	/**
	 * Display frame count shared by drawExpPopup and drawItemMessage; each stops its message once
	 * the count passes 5.
	 */
	byte frameCounter = 0;
	/**
	 * Inventory counts, raised by applyPickup and written to and read from the save record as
	 * single bytes.
	 */
	byte potions, fungi, grass, pies, stones;
	
	Image heroImage ;
	Image heartImage = null;
	Image swordImage ;
	/**
	 * Lets behaviorAlert record savedNewY only once.
	 */
	static boolean firstFrame = true;
	/**
	 * Frame countdown for the boss's current action. Each behavior decrements it once per call and
	 * sets idle again once it had reached 0.
	 */
	static int actionTimer=0;
	
	/**
	 * Horizontal direction of patrolX; true means the boss is moving left.
	 */
	boolean movingLeft=false;
	/**
	 * While true, the boss behaviors may choose a new aiState; timed actions clear it.
	 */
	static boolean idle=true;
	/**
	 * Set by a behavior on frames it spends wandering; updateBossAi then advances phase.
	 */
	static boolean wandering=false;
	/**
	 * While false, updateBossAi and updateAndDrawBoss keep the boss in its walking pose. chaseHero
	 * clears it when it starts its 40-frame chase.
	 */
	static boolean introDone=true;
	/**
	 * True when freezeEnemy is not holding the boss in place.
	 */
	static boolean ready=true;
	/**
	 * Set when the player's swing lands on the boss; updateKnockback then lifts the boss over
	 * several frames.
	 */
	boolean knocked=false;
	
	/**
	 * Kind of the item picked up, taken from the layout row, or -1 when no message is pending.
	 */
	int pickupIndex = -1;
	/**
	 * Index into enemies of the enemy found by findAdjacentEnemy or adjacentDirection, or -1 when
	 * there is none.
	 */
	int targetIndex = -1;
	/**
	 * Amount subtracted from each hit the player takes; set by updateLevelStats.
	 */
	static int defense ;
	static int levelIndex=0 ;
	static int score =0 ;
	/**
	 * Growing lift used by updateKnockback, 4 more on each frame.
	 */
	int knockback=0 ;
	static int stepSize;
	static int spriteWidth;
	static int moveStep;
	/**
	 * Boss action chosen by the current behavior. The same number means different actions in
	 * different behaviors: for example, 2 is a strike in behaviorWalking but a chase in
	 * behaviorAlert.
	 */
	static int aiState=0;
	
	/**
	 * Position that freezeEnemy pins the boss to while it is frozen.
	 */
	static int savedX ;
	static int savedY;
    
    static int savedNewY;
	/**
	 * Step in the per-map behavior cycle of updateBossAi; it advances on wandering frames and
	 * wraps to 0.
	 */
	public static int phase = 0;
	static final int STATE_IDLE=0, STATE_WALK=1, STATE_ATTACK=2, STATE_HURT=3, STATE_DEAD=4 ,STATE_PAUSED=5;
	/**
	 * Time of the kill that starts the respawn clock, or 0 when no kill is pending.
	 */
	long lastHitTime=0 ;
	long nowTime=0;
	/**
	 * Whether a boss kill adds 100 to score. respawnTimer clears it, so a respawned boss gives no
	 * points.
	 */
	boolean expEnabled=true;
	
	/**
	 * moveHeroByInput moves the player only while this is true, and drawPlayer shows walk frames
	 * then; a pad pickup in applyPickup clears it.
	 */
	static boolean  animating = false;
	/**
	 * Full-health value. The HUD bar is health scaled against it, and apple pickups raise it by
	 * 10.
	 */
	static int maxHealth;
	static RecordStore recordStore;
/**
 * Requests the EXP popup, which drawExpPopup then shows for six frames.
 */
boolean showExpText = false;
	long grassStartTime = 0;
/**
 * While true, updateEnemyHits skips updateLevelStats, so attack and defense are not reset from
 * score. It lapses 10 s after grassStartTime.
 */
boolean grassBoost = false;
	long touchTime = 0;
/**
 * Vertical direction of patrolY; true means the boss is moving down.
 */
boolean movingDown = false;

	/**
	 * Until 10 s (less paused time) have passed since this time, finished enemy lunges do no
	 * damage.
	 */
	long medicineStartTime = 0;
	long attackTime = 0;
	/**
	 * Flipped on each bobSprite call to produce the +2/-2 shake.
	 */
	boolean bobDirection = true;
	 /**
	  * Starts the player with 100 health and score 0, loads the hero, sword and heart images, and
	  * leaves canvas null.
	  */
	 public GameScreen() {
	        spriteWidth = 22;
	        stepSize = 32;
	        moveStep = 16;
	        levelIndex = 0;
	        score = 0;
	        health = 100;
	        maxHealth = health;
	        // A missing image is reported and leaves that field null, and any image after it in
	        // the block is skipped too.
	        try {
	            heroImage = Image.createImage("/boy.png");
	            swordImage = Image.createImage("/sword.png");
	            heartImage  = Image.createImage("/heart.png");
	            
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	 /**
	  * Same set-up as the no-argument constructor, but keeps the canvas and ignores image load
	  * failures.
	  */
	 public GameScreen(GameCanvas gameCanvas) {
	        spriteWidth = 22;
	        stepSize = 32;
	        moveStep = 16;
	        levelIndex = 0;
	        score = 0;
	        canvas = gameCanvas;
	        health = 100;
	        maxHealth = health;
	        try {
	            heroImage = Image.createImage("/boy.png");
	            swordImage = Image.createImage("/sword.png");
	            heartImage  = Image.createImage("/heart.png");
	        } catch (Exception e) {
	        }
	    }
	 
	     /**
	      * Derives the player's levelIndex, attack and defense from score. It is called every
	      * frame from updateAndDrawBoss, and from updateEnemyHits unless grassBoost is set, so
	      * other changes to attack or defense last only until then.
	      */
	     void updateLevelStats() {
	        int[] levels = {0,1,3,6,10,15,21,28,36,45,55};
	        // Level thresholds are 100 times the triangular numbers: score 0-99 is level 0,
	        // 100-299 is level 1, 600-999 is level 3, and 5500 or more is level 10. A score of 650
	        // gives attack 20, the damage the player deals, and defense 10, which is subtracted
	        // from damage taken. A negative score matches no range and keeps the old level.
	        if (score < 100 * levels[levels.length - 1]) {
	            for (int i = 0; i < levels.length - 1; i++) {
	                if (score >= 100 * levels[i] && score < 100 * levels[i + 1]) {
	                    levelIndex = i;
	                }
	            } } else { levelIndex = levels.length - 1;
	        }
	        // Both tables have 11 entries, one per levelIndex; for example, level 10 gives attack
	        // 70 and defense 50.
	        int[] attacks = {5,10,15,20,25,30,35,40,45,60,70};
	        int[] defenses = {0,5,10,10,15,15,20,20,25,30,50};
	        
	        attack = attacks[levelIndex];
	        defense = defenses[levelIndex];
	    }

	     /**
	      * Draws a 50-pixel bar at (x, y): a yellow outline with two-step rounded ends, a black
	      * interior, then red from the left for filled pixels. filled is expected to be 0 to 50,
	      * and callers scale to it; for example, 60 of 100 health gives 30.
	      */
	     void drawHealthBar(Graphics g, int x, int y, int filled) {
	        g.setColor(0xF8FC38);
	        g.drawRect(x, y, 51, 7);
	        g.fillRect(x-1, y+1, 1, 6);
	        g.fillRect(x-2, y+2, 1, 4);
	        g.fillRect(x+52, y+1, 1, 6);
	        g.fillRect(x+53, y+2, 1, 4);
	        g.setColor(0x000000);
	        g.fillRect(x+1, y+1, 50, 6);
	        g.setColor(0xE00707);
	        g.fillRect(x+1, y+1, filled, 6);
	    }

	     /**
	      * Runs one frame of boss AI by map: map 0 uses followPlayer, map 1 behaviorWalking, and
	      * maps 2 to 5 cycle behaviors through phase. Afterwards it hides the boss once its health
	      * is gone.
	      */
	     void updateBossAi() {
	        boss.canDraw = true;
	        // Before the intro chase has finished, the boss pose shows whether it is hitting this
	        // frame.
	        if (!introDone) {
	    		if (boss.collidable) {
	    		    boss.state = 1;
	    		} else {
	    		    boss.state = 0;
		}
	        }
	        switch (map.mapId) {
	
	            case 0:
	                followPlayer();
	                break;
	            case 1:
	                behaviorWalking();
	                break;
	            case 2:
	                // Maps 2 to 4 cycle phase 0, 1, 2: the map's first behavior in phase 0 and
	                // behaviorWalking in phases 1 and 2. A behavior sets wandering only while its
	                // boss wanders, so each such frame moves one phase on, and phase 3 is wrapped
	                // to 0 before use.
	                if (phase == 3) {
	                    phase = 0;
	                }
	                switch (phase) {
	                    case 0:
	                        behaviorAlert();
	                        break;
	                    default:
	                        behaviorWalking();
	                        break;
	                }
	                if (wandering) {
	                    phase = phase + 1;
	                }
	                break;
	            case 3:
	                if (phase == 3) {
	                    phase = 0;
	                }
	                switch (phase) {
	                    case 0:
	                        behaviorPatrol();
	                        break;
	                    default:
	                        behaviorWalking();
	                        break;
	                }
	                if (wandering) {
	                    phase = phase + 1;
	                }
	                break;
	            case 4:
	                if (phase == 3) {
	                    phase = 0;
	                }
	                switch (phase) {
	                    case 0:
	                        behaviorPatrol();
	                        break;
	                    default:
	                        behaviorWalking();
	                        break;
	                }
	                if (wandering) {
	                    phase = phase + 1;
	                }
	                break;
	            case 5:
	                // Map 5 cycles four phases: behaviorSpecial, behaviorWalking, behaviorPatrol,
	                // behaviorWalking. For any phase value, only one of the four switches acts.
	                if (phase == 4) {
	                    phase = 0;
	                }
	                switch (phase) {
	                    case 0:
	                        behaviorSpecial();
	                        break;

	                    default:
	                        break;
	                }
	                switch (phase) {
	                    case 1:
	                        behaviorWalking();
	                        break;
	                    default:
	                        break;
	                }
	                switch (phase) {
	                    case 2:
	                        behaviorPatrol();
	                        break;
	                    default:
	                        break;
	                }
	                switch (phase) {
	                    case 3:
	                        behaviorWalking();
	                        break;
	                    default:
	                        break;
	                }
	                if (wandering) {
	                    phase = phase + 1;
	                }
	                break;
	            default:
	                break;
	        }
	        // Health at or below 0 hides the boss and stops it from hitting.
	        if (boss.health <= 0) {
	            boss.visible = false;
	            boss.collidable = false;
	        }
	        // Item 9 is available exactly while the boss is hidden, and this is re-evaluated every
	        // frame.
	        LevelItems.hasItem9 = !boss.visible;
	    }

	    /**
	     * Lifts a knocked boss with a step that grows 4, 8, 12, 16, 20. One knockback therefore
	     * moves the boss 60 pixels up over five frames, then clears knocked.
	     */
	    void updateKnockback() {
	        if (knocked) {
	            boss.state = 2;
	            knockback = knockback + 4;
	            boss.posY = boss.posY - knockback;
	            if (knockback >= 20) {
	                knockback = 0;
	                knocked = false;
	            }
	        }
	    }

	    void beginStrike() {
	        boss.collidable = true;
	        // aiState 4 and a 10-frame timer hand control to chargeAttack on the following frames.
	        // The collidable flag is the hit itself, consumed by updateAndDrawBoss.
	        aiState = 4;
	        idle = false;
	        actionTimer = 10;
	    }

	    /**
	     * Runs the charge set up by beginStrike or a behavior's case 4. While actionTimer is above
	     * 5, a boss within 48 pixels of the player's x is pushed 16 pixels: left when the player
	     * is 64 or more pixels from the view's left edge, otherwise right. After that it rises by
	     * speed per frame while its y is above 32. Leaving the 4-tile range sets aiState to 0,
	     * which ends the charge with actionTimer 0 and idle true.
	     */
	    void chargeAttack(int speed) {
	        int side = 16;
	        if (posX - map.viewX >= 64) {
	            side = -16;
	        } else {
	            side = 16;
	        }
	        if (isNear(4)) {
	        } else {
	            aiState = 0;
	        }
	        if (aiState == 4) {
	            if (actionTimer > 5) {
	                if (boss.posX > posX - 48 && boss.posX < posX + 48) {
	                    boss.posX = boss.posX + side;
	                }
	            } else {
	                if (boss.posY > 32) {
	                    boss.posY = boss.posY - speed;
	                }
	            }
	        } else {
	            actionTimer = 0;
	            idle = true;
	        }
	    }

	    /**
	     * Moves the boss sideways by speed, with turn points re-rolled on each call. offset % 60
	     * is -59 to 59, so the right turn point is 96 to 155 and the left one 32 to 91; for
	     * example, -20 turns a right-moving boss once its x passes 116.
	     */
	    void patrolX(int speed) {
	        int offset = random.nextInt();
	        if (!movingLeft) {
	            boss.posX = boss.posX + speed;
	            if (boss.posX > 96 + Math.abs(offset % 60)) {
	                movingLeft = true;
	            }
	        } else {
	            boss.posX = boss.posX - speed;
	            if (boss.posX < 32 + Math.abs(offset % 60)) {
	                movingLeft = false;
	            }
	        }
	    }

	    /**
	     * Steps the boss speed pixels toward the player on both axes at once. On an equal
	     * coordinate it still moves, in the plus direction, so the boss swings across the player's
	     * line instead of stopping on it.
	     */
	    void chaseX(int speed) {
	        if (boss.posX > posX) {
	            boss.posX = boss.posX - speed;
	        } else {
	            boss.posX = boss.posX + speed;
	        }
	        if (boss.posY > posY) {
	            boss.posY = boss.posY - speed;
	        } else {
	            boss.posY = boss.posY + speed;
	        }
	    }

	    /**
	     * Places the boss 32 pixels above the player in one of three columns: pick 0 to the left,
	     * 1 straight above, 2 and 3 to the right, so the right spot comes up half the time.
	     * Math.abs of Integer.MIN_VALUE stays negative, but its remainder by 4 is 0, so pick is
	     * always 0 to 3.
	     */
	    void teleportBossAround() {
	        int pick = Math.abs(random.nextInt()) % 4;
	        switch (pick) {
	            case 0:
	                boss.posX = posX - 32;
	                boss.posY = posY - 32;
	                break;
	            default:
	                break;
	        }
	        switch (pick) {
	            case 1:
	                boss.posX = posX;
	                boss.posY = posY - 32;
	                break;
	            default:
	                break;
	        }
	        switch (pick) {
	            case 2:
	                boss.posX = posX + 32;
	                boss.posY = posY - 32;
	                break;
	            default:
	                break;
	        }
	        switch (pick) {
	            case 3:
	                boss.posX = posX + 32;
	                boss.posY = posY - 32;
	                break;
	            default:
	                break;
	        }
	    }

	    /**
	     * Moves like chaseX. On the first call while introDone and idle are both true, it starts a
	     * 40-frame chase and clears introDone. A boss within 16 pixels on both axes sets
	     * boss.collidable, which updateAndDrawBoss takes as a hit on the player.
	     */
	    void chaseHero(int speed) {
	        if (introDone && idle) {
	            idle = false;
	            actionTimer = 40;
	            introDone = false;
	        }
	        if (boss.posX > posX) {
	            boss.posX = boss.posX - speed;
	        } else {
	            boss.posX = boss.posX + speed;
	        }
	        if (boss.posY > posY) {
	            boss.posY = boss.posY - speed;
	        } else {
	            boss.posY = boss.posY + speed;
	        }
	        if (isBossNearby()) {
	            boss.collidable = true;
	        }
	    }

	    /**
	     * Vertical patrol with bounds re-rolled on each call, as in patrolX. The boss moves up
	     * until its y is at or below a point from 48 to 107, then down until it is at or above a
	     * point from 96 to 155.
	     */
	    void patrolY(int speed) {
	        int offset = random.nextInt();
	        if (!movingDown) {
	            boss.posY = boss.posY - speed;
	            if (boss.posY <= 48 + Math.abs(offset % 60)) {
	                movingDown = true;
	            }
	        } else {
	            boss.posY = boss.posY + speed;
	            if (boss.posY >= 96 + Math.abs(offset % 60)) {
	                movingDown = false;
	            }
	        }
	    }
	    /**
	     * Blinks boss.canDraw as the freeze timer runs down: hidden above 17, then alternating in
	     * short bands, and shown at 1 and 0. updateAndDrawBoss lets the player's swing land only
	     * while canDraw is true, so the hidden frames cannot be hit.
	     */
	    void flickerHitbox() {
	        if (actionTimer > 17) {
	            boss.canDraw = false;
	        }
	        if (actionTimer <= 17 && actionTimer > 14) {
	            boss.canDraw = true;
	        }
	        if (actionTimer <= 14 && actionTimer > 12) {
	            boss.canDraw = false;
	        }
	        if (actionTimer <= 12 && actionTimer > 10) {
	            boss.canDraw = true;
	        }
	        if (actionTimer <= 10 && actionTimer > 8) {
	            boss.canDraw = false;
	        }
	        if (actionTimer <= 8 && actionTimer > 6) {
	            boss.canDraw = true;
	        }
	        if (actionTimer == 6) {
	            boss.canDraw = false;
	        }
	        if (actionTimer == 5) {
	            boss.canDraw = true;
	        }
	        if (actionTimer == 4) {
	            boss.canDraw = false;
	        }
	        if (actionTimer == 3) {
	            boss.canDraw = true;
	        }
	        if (actionTimer == 2) {
	            boss.canDraw = false;
	        }
	        if (actionTimer == 1) {
	            boss.canDraw = true;
	        }
	        if (actionTimer == 0) {
	            boss.canDraw = true;
	        }
	    }

	    void endAttack() {
	        boss.canDraw = false;
	        boss.collidable = false;
	    }

	    /**
	     * Shakes the boss with an offset that alternates +2 and -2 on successive calls. It is
	     * applied only once actionTimer is 15 or less, so the boss jitters in place without
	     * drifting.
	     */
	    void bobSprite() {
	        bobDirection = !bobDirection;
	        int offset = bobDirection ? 2 : -2;
	        if (actionTimer <= 15) {
	            boss.posX += offset;
	        }
	    }

	    void enableHit() {
	        boss.canDraw = true;
	    }

	    /**
	     * Holds the boss still for duration frames. The first call, while ready, starts the timer,
	     * saves the position and clears boss.collidable. Later calls pin the boss to the saved
	     * spot, and once the caller's decrements bring actionTimer to 0 or below they set ready
	     * and idle again; callers move on when ready turns true.
	     */
	    void freezeEnemy(int duration) {
	        if (ready) {
	            actionTimer = duration;
	            ready = false;
	            savedX = boss.posX;
	            savedY = boss.posY;
	            idle = false;
	            boss.collidable = false;
	        } else {
	            if (actionTimer <= 0) {
	                ready = true;
	                idle = true;
	            }
	            boss.posX = savedX;
	            boss.posY = savedY;
	        }
	    }

	    /**
	     * Map 0 boss: it tracks the player's x closely and walks down toward the player's row,
	     * with the hit test below.
	     */
	    void followPlayer() {
	        if (boss.health > 0 && map.mapId == 0) {
	            if (map.mapId >= 2 && map.mapId <= 3) {
	                patrolX(8);
	                patrolY(4);
	                if(boss.posX/16 <= (posX/16)+1 && boss.posX/16 >= (posX/16)-1) {
	                    boss.state = STATE_WALK;}
	                else {
	                    boss.state = 0;}
	                if (boss.posX / 16 == posX / 16) {
	                    if(boss.posY/16 <= (posY/16)+1 && boss.posY/16 >= (posY/16)-1) {boss.collidable = true;}
	                }
	            } else {
	            // posX is rounded down to a multiple of 5 and 10 is added, e.g. 33 becomes 40. The
	            // boss steps down 4 while at or above the player, otherwise jumps back up 32. Its
	            // y is never left below BossSprite.startY for this map.
	            boss.posX = posX / 5 * 5 + 10;
	            boss.posY = (boss.posY <= posY) ? boss.posY+4 : boss.posY-32;
	            boss.posY = (boss.posY <= BossSprite.startY[map.mapId]) ? BossSprite.startY[map.mapId] : boss.posY;
	            // The walking pose shows while the boss's row plus 4 reaches the player's row.
	            if (boss.posY / 16 + 4 >= posY / 16) {
	                boss.state = STATE_WALK;}
	            else {
	                    boss.state = 0;}
	            // A boss on or below the player's row counts as a hit this frame.
	            if (boss.posY / 16 >= posY / 16) {
	            	boss.collidable = true;
	                }
	            }
	        }
	    }

	    /**
	     * Basic boss loop. It wanders (aiState 0) until within 4 tiles, then chases (1), strikes
	     * when within 16 pixels (2, which beginStrike turns into 4), or charges (4).
	     */
	    void behaviorWalking() {
	        wandering = false;
	        boss.state = 0;
	        if (idle) {
	            // Decisions are made only while idle. isBossBelow is tested before isBossNearby,
	            // so a boss below the player charges rather than strikes.
	            aiState = isNear(4) ? 1 : 0;
	            if(aiState == 1) {aiState = isBossBelow()? 4 : aiState;}
	            if (aiState == 1) {aiState = isBossNearby()? 2 : aiState;} }
	            // Post-decrement: the old value is tested, so a timer of 10 frees the boss on the
	            // 11th call, and while the boss is idle the timer keeps falling below 0.
	            if(actionTimer-- <= 0) {idle =true;}
	            if (boss.health > 0) {
	                switch (aiState) {
	                    case 1:
	                        chaseX(8);
	                        break;
	                    case 2:
	                        beginStrike();
	                        break;
	                    case 4:
	                        chargeAttack(8);
	                        // If idle is true at this point, another 10-frame timer starts before
	                        // the next decision can be made.
	                        if (idle) {
	                            actionTimer = 10;
	                            idle = false;
	                        }
	                        break;
	                    case 0:	
	                        wandering = true;
	                        patrolX(4);
	                        patrolY(4);
	                        break;
	                }
	            }
	    }

	    /**
	     * Map 2's opening behavior. The boss wanders (0); once within 4 tiles it freezes for 10
	     * frames with a shake (1), then chases (2). From the chase, a boss below the player
	     * charges (4) and one within 16 pixels strikes (3, which beginStrike turns into 4).
	     * Decisions run only while idle and only from states 0 and 2.
	     */
	    void behaviorAlert() {
	        wandering = false;
	        if (firstFrame) {
	                savedNewY = boss.posY;
	                firstFrame = false;
	        }
	        boss.state = 0;
	        if (idle) {
	            if (aiState == 0) {aiState = isNear(4)?1:0;}
	            if (aiState == 2) {aiState = isBossBelow()?4:aiState;}
	            if (aiState == 2) {aiState = isBossNearby()?3:aiState;}
	        }
	        if(actionTimer-- <= 0) {idle =true;}
	            if (boss.health > 0) {
	                switch (aiState) {
	                    case 0:
	                        wandering = true;
	                        patrolX(6);
	                        patrolY(6);
	                        break;
	                    case 1:
	                        freezeEnemy(10);
	                        bobSprite();
	                        // ready turns true only on the call where the freeze ends, so the
	                        // chase starts on the next call.
	                        if (ready) {
	                            aiState = 2;
	                        }
	                        break;
	                    case 2:
	                        chaseX(8);
	                        break;
	                    case 3:
	                        beginStrike();
	                        break;
	                    case 4:
	                        chargeAttack(8);
	                        if (idle) {
	                            actionTimer = 10;
	                            idle = false;
	                        }
	                        break;}
	            }
	        }

	    /**
	     * Used on maps 3 and 4 and in map 5's cycle. The boss wanders (0), freezes for 15 frames
	     * while blinking (1), teleports 32 pixels above the player (2) and chases at 12 pixels a
	     * frame (3). It then charges if below the player (4), or strikes if within 16 pixels (5,
	     * which beginStrike turns into 4).
	     */
	    void behaviorPatrol() {
	        wandering = false;
	        boss.state = 0;
	        if (idle) {
	            if (aiState == 0) {aiState = isNear(4) ? 1 : 0;}
	            if (aiState == 3) {aiState = isBossBelow() ? 4 : aiState;}
	            if (aiState == 3) {aiState = isBossNearby() ? 5 : aiState;}}
	            if(actionTimer-- <= 0) {idle =true;}
	            if (boss.health > 0) {
	                switch (aiState) {
	                    case 0:
	                        wandering = true;
	                        patrolX(4);
	                        patrolY(4);
	                        break;
	                    case 1:
	                        freezeEnemy(15);
	                        flickerHitbox();
	                        if (ready) {
	                            aiState = 2;}
	                        break;
	                    case 2:
	                        // The teleport takes a single call, and the fast chase follows from
	                        // the next call.
	                        teleportBossAround();
	                        aiState = 3;
	                        break;
	                    case 3:
	                        chaseX(12);
	                        break;
	                    case 5:
	                        beginStrike();
	                        break;
	                    case 4:
	                        chargeAttack(8);
	                        if (idle) {
	                            actionTimer = 10;
	                            idle = false;
	                        }
	                        break;}
	            }
	        }

	    /**
	     * Map 5's opening behavior. The boss wanders (0); within 4 tiles it freezes for 15 frames,
	     * blinking and shaking (1), then runs chaseHero's 40-frame chase (2), which can hit by
	     * contact. When that timer runs out it moves to the charge (4) with 15-frame waits and
	     * sets introDone again.
	     */
	    void behaviorSpecial() {
	        wandering = false;
	        boss.state = 0;
	        if (idle) {
	            if (aiState == 0) {aiState = isNear(4)?1:0;}
	            // A boss below the player leaves the chase and charges at once.
	            if (aiState == 2) {aiState = isBossBelow()?4:aiState;}
	        }
	        if(actionTimer-- <= 0) {idle =true;}
	        if (boss.health > 0) {
	            switch (aiState) {
	                case 1:
	                    freezeEnemy(15);
	                    flickerHitbox();
	                    bobSprite();
	                    if (ready) {
	                        aiState = 2;}
	                    break;
	                case 2:
	                    chaseHero(8);
	                    if (idle) {
	                        aiState = 4;
	                        introDone = true;
	                    }
	                    break;
	                case 4:
	                    chargeAttack(8);
	                    if (idle) {
	                        actionTimer = 15;
	                        idle = false;
	                    }
	                    break;
	                case 0:
	                    wandering = true;
	                    patrolX(4);
	                    patrolY(4);
	                    break;}
	            }
	        }

	void respawnTimer() {
	    		nowTime = System.currentTimeMillis();
	    		int[] delays = {5, 5, 5, 10};
	    		int[] healths = {250, 350, 750, 1000};
	    		// The arrays are indexed by mapId - 2, so this must only run on maps 2 to 5, which
	    		// updateAndDrawBoss guarantees. Paused time is subtracted. For example, on map 5
	    		// the boss returns 10 s after the kill with 1000 health. A lastHitTime of 0 means
	    		// no kill is pending.
	    		if (nowTime - lastHitTime - GameCanvas.pausedDuration > 1000 * delays[map.mapId - 2] && lastHitTime > 0 ) {
	    		    // The paused time is used up by this respawn.
	    		    GameCanvas.pausedDuration = 0;
	    		    kills += 1;
	    		    boss.visible = true;
	    		    boss.state = 0;
	    		    phase = 0;
	    		    boss.collidable = false;
	    		    boss.canDraw = true;
	    		    boss.health = healths[map.mapId - 2];
	    		    lastHitTime = 0;
	    		    LevelItems.hasItem9 = false;
	    		    // A respawned boss gives no score when it is killed again.
	    		    expEnabled = false;
	    		    // Row 0 of the item layout is sent to column -3, off the map, so its tile
	    		    // cannot be picked up while the boss is back.
	    		    LevelItems.activeLayout[0][1] = -3;
	    		}
	    		// After at least one respawn, the next kill puts row 0 back at column 6, allows
	    		// item 9 again and clears the count.
	    		if (kills > 0 && !boss.visible) {
	    		    LevelItems.activeLayout[0][1] = 6;
	    		    LevelItems.hasItem9 = true;
	    		    kills = 0;
	    		}
	}

	     /**
	      * Finds the first visible enemy on the 16-pixel tile next to the player in the facing
	      * direction. It sets targetIndex to that enemy, or to -1 when there is none.
	      */
	     boolean findAdjacentEnemy() {
	        for (int i = 0; i < map.triggers.length; i++) {
	            if (enemies[i].visible && ((
	            posX/16 - 1 == map.triggers[i][0] && posY/16 == map.triggers[i][1] && facing ==0 ||
	            posX/16 + 1 == map.triggers[i][0] && posY/16 == map.triggers[i][1] && facing ==1 ||
	            posY/16 - 1 == map.triggers[i][1] && posX/16 == map.triggers[i][0] && facing ==2 ||
	            posY/16 + 1 == map.triggers[i][1] && posX/16 == map.triggers[i][0] && facing ==3 
	            ))){
	                targetIndex = i;
	                return true;
	           }
	        }
	        targetIndex = -1;
	        return false;
	    }

	    /**
	     * Draws the sword beside the player for the facing direction. Left and right share the 16
	     * by 15 image at source x 68, mirrored for right; up and down use 34 by 15 images at x 34
	     * and x 0.
	     */
	    void drawSword(Graphics g) {
	        switch (facing) {
	            case 1:
	                GameCanvas.drawMirrored(g, posX + 12, posY - 5, swordImage, 68, 0, 16, 15);
	                break;
	            case 0:
	                GameCanvas.drawImageClipped(g, posX - 11, posY - 7, swordImage, 68, 0, 16, 15, 0);
	                break;
	            case 2:
	                GameCanvas.drawImageClipped(g, posX - 7, posY - 3 - 15, swordImage, 34, 0, 34, 15, 0);
	                break;
	            case 3:
	                GameCanvas.drawImageClipped(g, posX - 10, posY + 5, swordImage, 0, 0, 34, 15, 0);
	                break;
	        }
	    }

	    /**
	     * While moving, frame runs 0 to 5 and its parity alternates two walk frames starting at
	     * footGfx[facing]; for example, facing 1 gives drawSprite indices 6 and 7. While standing,
	     * state picks the frame: a facing, or 12 for the hurt pose.
	     */
	    void drawPlayer(Graphics g) {
	        if (animating) {
	            byte[] footGfx = {4,6,8,10};
	            if(frame > 4) {frame = 0;}else {frame = (byte) (frame+1);}
	            drawSprite(g, footGfx[facing]+(frame%2), posX - 4, posY + 15, 36);
	        } else { drawSprite(g, state, posX - 4, posY + 15, 36);}
	    }

	     /**
	      * Works like findAdjacentEnemy but ignores facing. It returns the direction from the
	      * player to the first visible enemy on a neighbouring tile (0 left, 1 right, 2 up, 3
	      * down) and sets targetIndex; otherwise it returns -1 and clears targetIndex.
	      */
	     int adjacentDirection() {
	        for (int i = 0; i < map.triggers.length; i++) {
	            if (enemies[i].visible) {
	                if (posX/16 - 1 == map.triggers[i][0] && posY/16 == map.triggers[i][1]) {
	                    targetIndex = i;
	                    return 0;
	                }
	                if (posX/16 + 1 == map.triggers[i][0] && posY/16 == map.triggers[i][1]) {
	                    targetIndex = i;
	                    return 1;
	                }
	                if (posY/16 - 1 == map.triggers[i][1] && posX/16 == map.triggers[i][0]) {
	                    targetIndex = i;
	                    return 2;
	                }
	                if (posY/16 + 1 == map.triggers[i][1] && posX/16 == map.triggers[i][0]) {
	                    targetIndex = i;

	                    return 3;
	                }
	            }
	        }
	        targetIndex = -1;
	        return -1;
	    }

	     /**
	      * Tile-distance test on the sum of the pixel gaps, truncated. For example, gaps of 40 and
	      * 30 give 70 / 16 = 4, which is near for n = 4; gaps summing to 79 still count as 4.
	      */
	     boolean isNear(int n) {
	            return (Math.abs(boss.posX - posX) + Math.abs(boss.posY - posY)) / 16 <= n;
	    }

	    void drawEnemies(Graphics g) {
	        int playerX =0;
	        int playerY =0;
	        // small random jitter so the enemies appear to shuffle in place
	        int random = (new Random()).nextInt() % 3;
	        // random is -2 to 2 because % keeps the sign. The first three enemies shift by
	        // random*2-1 and the rest by the opposite; for example, random 1 moves them +1 and -1
	        // pixels.
	        for (int i = 0; i < map.triggers.length; i++) {
	            if (enemies[i].visible) {
	                playerX = 0;
	                playerY = 0;
	                // An enemy in state 2, just hit, is drawn 20 pixels off in the player's facing
	                // direction.
	                if (enemies[i].state ==2) {
	                switch(facing) {
	                        case 0:
	                            playerX = -20;
	                            break;
	                        case 1:
	                            playerX = 20;
	                            break;
	                        case 2:
	                            playerY = -20;
	                            break;
	                        case 3:
	                            playerY = 20;
	                            break;

	                    } } else {
	                    playerX = 0;
	                    playerY = 0;
	                }
	                // Only the current target adds its lunge offsets from updateEnemyTouch.
	                enemies[i].drawFrame(g, enemies[i].state, (playerX + map.triggers[i][0] * 16) +
	                 (i/3==0?(random*2-1):1-random*2)+(targetIndex!=i?0:enemies[targetIndex].lungeX),
	                  playerY + map.triggers[i][1] * 16 +
	                  (targetIndex!=i?0:enemies[targetIndex].lungeY));
	            }
	        }
	    }

	    /**
	     * Draws the player's health bar and heart icon at screen position (x, y), shifted by the
	     * view offsets; for example, 75 of 150 health fills 25 pixels. On the boss layer, a
	     * visible boss also gets a bar.
	     */
	    void drawHud(Graphics g, int x, int y) {
	        int hpWidth = 50 * health / maxHealth;
	        drawHealthBar(g, x + map.viewX, y + map.viewY, hpWidth);
	        g.drawImage(heartImage, (x - 13) + map.viewX, (y + map.viewY) - 5, 0);
	        if (!map.useFirstLayer && boss.visible) {
	            // For maps 2 to 5, the respawn healths in respawnTimer (250, 350, 750, 1000)
	            // divided by these entries give exactly 50, a full bar. With paintGame's y of
	            // screen_h - 15, the boss bar sits 5 pixels below the top.
	            byte[] hpDivisors = {2,5,5,7,15,20};
	            drawHealthBar(g, (x + map.viewX) - 5, y + map.viewY - GameCanvas.screen_h + 20, boss.health / hpDivisors[map.mapId]);
	        }
	    }

	/**
	 * One frame of the boss fight: AI, stats, the boss's hit on the player, then the player's
	 * swing on the boss, knockback and respawn.
	 */
	void updateAndDrawBoss(Graphics g) {
	        updateBossAi();
	        updateLevelStats();
	        // If the AI set boss.collidable this frame, the boss's attack reached the player.
	        // Damage is the boss's attack minus the player's defense, e.g. 30 - 10 = 20, and
	        // the flag is consumed here.
	        if (boss.collidable) {
	            boss.state = STATE_WALK;
	            // hurt pose
	            state = 12;
	            health = health - (boss.attack - defense);
	            boss.collidable = false;
	        } else {
	            if (!introDone) {
	            		boss.state = STATE_WALK;
	            } else {
	                	boss.state = STATE_IDLE;
	            }
	            // With no hit, the player's standing frame is the facing.
	            state = facing;
	        }
	        // The swing can land only while no freeze is running and boss.canDraw is true. The
	        // player's collidable marks a swing this frame and is used up whether or not it hits.
	        if (ready) {
	            if (boss.canDraw) {
	                if (!boss.collidable && collidable) {
	                    drawSword(g);
	                    // Hit tiles by facing. Up needs the boss one row above, and in the same
	                    // column on maps 2 and 3 only. Down needs it one row below in the same
	                    // column. Left needs the same row, with the boss in the player's column or
	                    // one to the left; right is the same but one to the right.
	                    if ((map.mapId < 2 || map.mapId > 3) && posY / 16 == boss.posY / 16 + 1 && facing == 2 ||
	                    (map.mapId == 2 || map.mapId == 3) && boss.posY / 16 + 1 == posY / 16 && boss.posX / 16 == posX / 16 && facing == 2 ||
	                     boss.posY / 16 - 1 == posY / 16 && boss.posX / 16 == posX / 16 && facing == 3 ||
	                    boss.posY / 16 == posY / 16 && boss.posX / 16 <= posX / 16 && boss.posX / 16 + 1 >= posX / 16 && facing == 0 ||
	                    boss.posY / 16 == posY / 16 && boss.posX / 16 >= posX / 16 && boss.posX / 16 - 1 <= posX / 16 && facing == 1 ){
	                        boss.collidable = false;
	                        knocked = true;
	                        boss.health = boss.health - attack;
	                        // A death is scored once: only the swing that takes health from above
	                        // 0 to 0 or below counts. Only maps 2 and up start the respawn clock.
	                        if (boss.health <= 0 && boss.health + attack > 0) {
	                            score = expEnabled ? score + 100 : score;
	                            if (map.mapId >= 2) {
	                                lastHitTime = System.currentTimeMillis();
	                            }
	                            showExpText = true;
	                            boss.health = -1;
	                        }
	                    }
	                    collidable = false;
	                }
	            }
	        }
	        // Maps 2 and 3 skip the knockback lift.
	        if (map.mapId < 2 || map.mapId > 3) {
	            updateKnockback();
	        }
	        if (map.mapId >= 2) {
	            respawnTimer();
	        }
	    }

	    void drawSprite(Graphics g, int frameIndex, int x, int y, int h)
	    {	
	    	// sprite sheet cell for each frame index
	    	byte[] cells= {1,1,0,5,4,9,4,9,2,7,3,8,6};
	        // Cells are 22 by 32: cell % 5 is the column and cell / 5 the row, so index 12 (hurt
	        // pose) maps to cell 6 at source (22, 32). Indices 1, 6 and 7 are drawn with
	        // drawMirrored, all others with drawImageClipped.
	        if (frameIndex == 1 ||frameIndex == 6  ||frameIndex == 7){
	        	GameCanvas.drawMirrored(g, x , y - 32, heroImage, cells[frameIndex]%5 * spriteWidth, (cells[frameIndex]/5) * 32, spriteWidth, 32);
	        } else {
	        	GameCanvas.drawImageClipped(g, x , y - 2 - 32, heroImage, cells[frameIndex]%5*spriteWidth, (cells[frameIndex]/5) * 32, spriteWidth, 32, 0);
	        }
	    }

	    /**
	     * Shows the EXP text for six frames: frameCounter counts 1 to 6, and the popup clears
	     * after the sixth. The enemy layer shows +10; the boss layer shows +100 only while
	     * expEnabled, matching the score added.
	     */
	    void drawExpPopup(Graphics g) {
	        if (showExpText) {
	            g.setColor(0xffffff);
	            g.setFont(GameCanvas.FONT_SMALL);
	            if (map.useFirstLayer) {
	                g.drawString("EXP + 10", map.viewX + 64, map.viewY + 10, Graphics.HCENTER | Graphics.TOP);
	            } else if (expEnabled) {
	                g.drawString("EXP + 100", map.viewX + 64, map.viewY + 10, Graphics.HCENTER | Graphics.TOP);
	            }
	            frameCounter++;
	            showExpText = frameCounter <= 5;
	            frameCounter = frameCounter > 5 ? (byte)0 : frameCounter;
	        }
	    }

	    /**
	     * Draws an image from source x 66 of the hero sheet. frame cycles 0, 1, 2 and only 0 uses
	     * the top row, so the top image shows on one call in three.
	     */
	    void drawHeart(Graphics g, int x, int y) {
		if(frame >1) {frame = 0;}else {frame = (byte) (frame+1);}
			GameCanvas.drawImageClipped(g, x , y,heroImage,66, frame==0?0:32, spriteWidth, 32, 0);
	    }

	    /**
	     * Once the boss is hidden, draws the prince image. While the player stands within tiles 9
	     * to 11 across and 7 to 9 down, it opens the story panel; stepping away resets the panel
	     * so it plays again.
	     */
	    void drawPrince(Graphics g) {
	        Image prince = null;
	        try {
	        	// The image is loaded again on every call.
	        	prince = Image.createImage("/prince.png");
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        if (!boss.visible) {
	        	g.drawImage(prince, 160, 128, Graphics.HCENTER | Graphics.BOTTOM);
	            if (posX / 16 >= 9 && posX / 16 <= 11 && posY / 16 >= 7 && posY / 16 <= 9){
	                StoryScreen.drawPanel(g);
	            }else {StoryScreen.scrollDone = false;StoryScreen.panelHeight = 0;}
	        }
	    }

	/**
	 * One frame of the enemy layer: advance lunges, refresh stats, apply a finished lunge, expire
	 * the grass boost, then resolve the player's swing.
	 */
	void updateEnemyHits(Graphics g) {
	        updateEnemyTouch();
	        if (!grassBoost) {
	            updateLevelStats();
	        }
	        // A striking enemy finished its lunge this frame in updateEnemyTouch. The damage is
	        // applied once and the flag is cleared.
	        if (targetIndex != -1 && enemies[targetIndex].striking) {
	            health = health - (enemies[targetIndex].attack - defense);
	            // hurt pose
	            state = 12;
	            enemies[targetIndex].lungeX = 0;
	            enemies[targetIndex].striking = false;
	        } else {
	            state = facing;
	        }
	        // The grass boost ends 10 s after grassStartTime, less paused time; on every other
	        // frame the pause total is cleared.
	        touchTime = System.currentTimeMillis();
	        if (grassStartTime > 0 && touchTime - grassStartTime - GameCanvas.pausedDuration > 1000 * 10) {
	            grassBoost = false;
	        } else {
	            GameCanvas.pausedDuration = 0;}
	        if (collidable) {
	            drawSword(g);
	            if (findAdjacentEnemy()) {
	                // A hit sets state 2, which drawEnemies shows 20 pixels off. A kill hides the
	                // enemy, counts it and adds 10 score.
	                enemies[targetIndex].health = enemies[targetIndex].health - attack ;
	                enemies[targetIndex].state = 2;
	                if (enemies[targetIndex].health <= 0) {
	                    enemies[targetIndex].visible = false;
	                    Character.killCount = Character.killCount + 1;
	                    score = score + 10;
	                    showExpText = true;
	                }
	            }
	            collidable = false;
	        }
	        // Character.killCount rises by one per enemy kill. Division happens before
	        // multiplication: with enemyCounts 10 the threshold is 3 * 2 + 2 = 8, so the ninth
	        // kill unlocks the pad. This applies only on maps 0 to 2.
	        if (map.mapId <= 2 && Character.killCount > (3*(Character.enemyCounts[map.mapId]/4))+2) {
	            LevelItems.hasItem10 = true;}
	    }

	/**
	 * Resolves pickups under the player first, then shows the pending item's label for six frames.
	 */
	void drawItemMessage(Graphics g) {
		applyPickup();
	        g.setColor(0xffffff);
	        g.setFont(GameCanvas.FONT_SMALL);
	        // Two entries per item kind, read at pickupIndex * 2 and pickupIndex * 2 + 1. The
	        // second line is blank for every kind, and kinds 9 to 14 read blank until their flag
	        // is set.
	        String[] labels = {
	        "Apple: +10 HP","",
	        "Sapphire: +40 EXP","",
	        "Ruby: +20 EXP","",
	        "Emerald: +60 EXP","",
	        "Item : Medicine","",
	        "Item : Stone","",
	        "Item : Grass","",
	        "Item : Pie","",
	        "Item : Fungus","",
	        (LevelItems.hasItem9?"Gateway":""),"",
	        (LevelItems.hasItem10?"Teleport Pad":""),"",
	        (LevelItems.hasItem11?"Silver Seal":""), "",
	        (LevelItems.hasItem12?"Gold Seal":""),"",
	        (LevelItems.hasItem13?"Crystal Seal":""),"",
	        (LevelItems.hasItem14?"Evil Magic Stone":""),""
	        };
	        // Kinds 0 to 8 always show, and kinds 9 to 14 only once their flag is set, so an empty
	        // label is never drawn. Other values, including -1, draw nothing.
	        if ((pickupIndex >= 0 && pickupIndex <= 8) || (pickupIndex == 11 && LevelItems.hasItem11) ||
	            (pickupIndex == 12 && LevelItems.hasItem12) || (pickupIndex == 13 && LevelItems.hasItem13) ||
	            (pickupIndex == 14 && LevelItems.hasItem14) || (pickupIndex == 10 && LevelItems.hasItem10) ||
	             (pickupIndex == 9 && LevelItems.hasItem9)
	        ) {
	            frameCounter++;
	            g.drawString(labels[pickupIndex * 2], map.viewX + 64, map.viewY + 10, Graphics.HCENTER | Graphics.TOP);
	            g.drawString(labels[pickupIndex * 2 + 1], map.viewX + 64, map.viewY + 30, Graphics.HCENTER | Graphics.TOP);
	            if (frameCounter > 5) {
	                pickupIndex = -1;
	                frameCounter = 0;
	            }
	        }
	}

	/**
	 * Applies each item-layout row whose tile (column in [1], row in [2]) is the player's tile;
	 * [0] holds the kind. Kind 0 raises maxHealth by 10, kinds 1 to 3 add 40, 20 and 60 score, and
	 * kinds 4 to 8 count an inventory item. Kind 10 is the pad between layers, 11 to 14 are seals
	 * taken only when their preconditions hold, and 9 leads to the next map.
	 */
	void applyPickup() {
		for (int i = 0; i < LevelItems.rowCount; i++) {
		    if (posX/16 == LevelItems.activeLayout[i][1] && posY/16 == LevelItems.activeLayout[i][2]) {
		        pickupIndex = LevelItems.activeLayout[i][0];
		        switch (LevelItems.activeLayout[i][0]) {
		            case 0:
		                maxHealth = maxHealth + 10;
		                break;
		            case 1:
		                score = score + 40;
		                break;
		            case 2:
		                score = score + 20;
		                break;
		            case 3:
		                score = score + 60;
		                break;
		            case 4:
		                potions++;
		                break;
		            case 5:
		                stones++;
		                break;
		            case 6:
		                grass++;
		                break;
		            case 7:
		                pies++;
		                break;
		            case 8:
		                fungi++;
		                break;
		            // The pad flips between the enemy and boss layers, stops movement and the
		            // boss, and rebuilds the scroll from the player's position. It then lowers the
		            // view by a per-map amount.
		            case 10:
		                if (LevelItems.hasItem10) {
		                    map.useFirstLayer = !map.useFirstLayer;
		                    map.updateLayer();
		                    GameCanvas.enabled = false;
		                    animating = false;
		                    aiState = 0;
		                    boss.state = 0;
		                    recalcScroll();
		                    if (map.mapId == 0) {map.viewY = map.viewY + 32;}
		                    if (map.mapId == 1) {map.viewY = map.viewY + 48;}
		                    if (map.mapId == 2) {map.viewY = map.viewY + 16;}
		                    if (map.mapId == 3) {map.viewY = map.viewY + 32;}
		                    if (map.mapId == 4) {map.viewY = map.viewY + 64;}
		                    if (map.mapId == 5) {map.viewY = map.viewY + 48;}
		                }
		                frame = 0;
		                break;
		            case 11:
		                // Seal 11 sets hasItem15. On map 3 that alone unlocks the pad; on maps 4
		                // and 5, seal 12 is needed too.
		                if (LevelItems.hasItem11) {
		                    LevelItems.hasItem15 = true;
		                    if (map.mapId == 3) {LevelItems.hasItem10 = true;}
		                    if (map.mapId == 4 && LevelItems.hasItem15 && LevelItems.hasItem16) {LevelItems.hasItem10 = true;}
		                    if (map.mapId == 5 && LevelItems.hasItem15 && LevelItems.hasItem16) {LevelItems.hasItem10 = true;}
		                    // A taken seal's row is cleared like a used item: kind -1, column -10,
		                    // off the map.
		                    LevelItems.activeLayout[i][0] = -1;
		                    LevelItems.activeLayout[i][1] = -10;
		                }
		                break;
		            case 12:
		                // Seal 12 also requires seal 11's flag.
		                if (LevelItems.hasItem11 && LevelItems.hasItem12) {
		                    LevelItems.hasItem16 = true;
		                    if (map.mapId == 4 && LevelItems.hasItem15 && LevelItems.hasItem16) {LevelItems.hasItem10 = true;}
		                    if (map.mapId == 5 && LevelItems.hasItem15 && LevelItems.hasItem16) {LevelItems.hasItem10 = true;}
		                    LevelItems.activeLayout[i][0] = -1;
		                    LevelItems.activeLayout[i][1] = -10;
		                }
		                break;
		            case 13:
		                // Seal 13 needs seals 11 and 12, and it also unlocks item 9.
		                if (LevelItems.hasItem11 && LevelItems.hasItem12 && LevelItems.hasItem13) {
		                    LevelItems.hasItem17 = true;
		                    LevelItems.hasItem9 = true;
		                    LevelItems.activeLayout[i][0] = -1;
		                    LevelItems.activeLayout[i][1] = -10;
		                }
		                break;
		            case 14:
		                if (LevelItems.hasItem14) {
		                    LevelItems.hasItem18 = true;
		                    LevelItems.activeLayout[i][0] = -1;
		                    LevelItems.activeLayout[i][1] = -10;
		                }
		                break;
		        }
		        // Kinds 0 to 8 are used up at once, while untaken seals and the pad stay on the
		        // map. Kind 9 advances only when the map's condition holds: maps 0 to 2 need the
		        // boss gone, map 3 needs seal 11, map 4 seals 11 and 12 with the boss gone, and
		        // map 5 all four seal flags.
		        if (LevelItems.activeLayout[i][0] <= 8) {
		            LevelItems.activeLayout[i][0] = -1;
		            LevelItems.activeLayout[i][1] = -10;
		        } else if (LevelItems.activeLayout[i][0] == 9 &&
		                    ((map.mapId < 3 && !boss.visible)||
		                    (map.mapId == 3 && LevelItems.hasItem15)||
		                    (map.mapId == 4 && LevelItems.hasItem15 && LevelItems.hasItem16&& !boss.visible) ||
		                    (map.mapId == 5 && LevelItems.hasItem15 && LevelItems.hasItem16 && LevelItems.hasItem17 && LevelItems.hasItem18)))
		                    {
		                        // Map 5's gate ends the game. Any other gate raises mapId and
		                        // saves before the transition, so the save points at the new map.
		                        if (map.mapId == 5) { GameCanvas.screenState = GameCanvas.STATE_ENDING;} else {
		                        map.mapId++;
		                        saveGame();
		                        GameCanvas.screenState = GameCanvas.STATE_MAZE_TRANSITION;
		                    }
		        }
		    }
		}
	}

	    /**
	     * Builds a level: tile map, fresh boss, level stats, enemy sprites and one enemy per
	     * trigger tile, then clears the swing flag and places the player by map.mapId. Start
	     * positions are 1 pixel into a tile; for example, 33 is column 2, so map 3 starts on tile
	     * (2, 4).
	     */
	    void loadLevel(short id) {
	        map = new TileMap(id);
	        boss = new BossSprite();
	        updateLevelStats();
	        Character.loadSprite(id);
	        enemies = new Character[map.triggers.length];
	        for (int i = 0; i < map.triggers.length; i++) {
	            enemies[i] = new Character(map.triggers[i][0], map.triggers[i][1]);
	        }
	        collidable = false;
	       
	        int[] x_posn = {33,65,33,33,33,33};
	        int[] y_posn = {33,33,49,65,33,49};
	        posX = x_posn[map.mapId];
	        posY= y_posn[map.mapId];
	        state = STATE_WALK;
	    }

	     /**
	      * True when the boss is within 16 pixels on each axis, edges included.
	      */
	     boolean isBossNearby() {
	        return boss.posX >= posX - 16 && boss.posY >= posY - 16 &&
	                boss.posX <= posX + 16 && boss.posY <= posY + 16;
	    }

	     /**
	      * A larger y is lower on the screen.
	      */
	     boolean isBossBelow() {
	        return boss.posY > posY;
	    }

	    /**
	     * Opens the rpg store without creating it; a missing store or any other failure counts as
	     * no save.
	     */
	    boolean hasSave() {
	        int slots = 0;
	        try {
	            recordStore = RecordStore.openRecordStore("rpg", false);
	            slots = recordStore.getNumRecords();
	            recordStore.closeRecordStore();
	        } catch (Exception e) {
	            slots = 0;
	        }
	        return slots > 0;
	    }

	    /**
	     * Moves the player one moveStep in the facing direction while animating. The target tile
	     * must be the map's floor code, or also code 7 on map 3, codes 2 and 1 on map 4, or codes
	     * 4, 7 and 8 on map 5; the empty branch is the refusal. blockedDirection then refuses a
	     * step into an enemy or the boss. The view scrolls 16 pixels once the player is within 64
	     * pixels of the edge being approached, up to cols - 8 or rows - 8 tiles.
	     */
	    void moveHeroByInput() {
	        if (animating) {
	        // floor tile code for each map
	        int[] floorTiles = {3,1,15,3,3,3};
	            switch (facing) {
	                case 0:
	                    // Bounds checks: a step left needs a column to the left, and the row check
	                    // keeps the lookup inside the layer.
	                    if (posX/16 > 0 && posY/16 < map.totalRows) {
	                        byte tile = map.currentLayer[posY/16][posX/16 - 1];
	                        if (tile != floorTiles[map.mapId] &&
	                        !(map.mapId == 3 && tile == 4 + floorTiles[map.mapId]) &&
	                        !(map.mapId == 4 && (tile == floorTiles[map.mapId] - 1 || tile == floorTiles[map.mapId] - 2)) &&
	                        !(map.mapId == 5 && (tile == 4 || tile == 7 || tile == 8))){}
	                        else if (blockedDirection() == 0);else {
	                            posX = posX - moveStep;
	                            if (posX - map.viewX <= 64 && map.viewX > 0 )
	                            map.viewX = map.viewX - 16;}}
	                    break;
	                case 1:
	                    if (posX/16 + 1 < map.totalCols && posY/16 < map.totalRows) {
	                        byte tile = map.currentLayer[posY/16][posX/16 + 1];
	                        if (tile != floorTiles[map.mapId] &&
	                        !(map.mapId == 3 && tile == 4 + floorTiles[map.mapId]) &&
	                        !(map.mapId == 4 && (tile == floorTiles[map.mapId] - 1 || tile == floorTiles[map.mapId] - 2)) &&
	                        !(map.mapId == 5 && (tile == 4 || tile == 7 || tile == 8))){}
	                        else if (blockedDirection() == 1);else {
	                            posX = posX + moveStep;
	                            // 128 - screen x <= 64 means the player is in the right half of
	                            // the 128-pixel view.
	                            if (128 - (posX - map.viewX) <= 64 && map.viewX/16 < map.cols - 8)
	                            map.viewX = map.viewX + 16;}
	                    }
	                    break;
	                case 2:
	                    if (posY/16 > 0 && posX/16 < map.totalCols) {
	                        byte tile = map.currentLayer[posY/16 - 1][posX/16];
	                        if (tile != floorTiles[map.mapId] &&
	                        !(map.mapId == 3 && tile == 4 + floorTiles[map.mapId]) &&
	                        !(map.mapId == 4 && (tile == floorTiles[map.mapId] - 1 || tile == floorTiles[map.mapId] - 2)) &&
	                        !(map.mapId == 5 && (tile == 4 || tile == 7 || tile == 8))){}
	                        else if (blockedDirection() == 2);else {
	                            posY = posY - moveStep;
	                            if (posY - map.viewY <= 64 && map.viewY > 0 )
	                            map.viewY = map.viewY - 16;}


	                    }
	                    break;
	                case 3:
	                    if (posY/16 + 1 < map.totalRows && posX/16 < map.totalCols) {
	                        byte tile = map.currentLayer[posY/16 + 1][posX/16];
	                        if (tile != floorTiles[map.mapId] &&
	                        !(map.mapId == 3 && tile == 4 + floorTiles[map.mapId]) &&
	                        !(map.mapId == 4 && (tile == floorTiles[map.mapId] - 1 || tile == floorTiles[map.mapId] - 2)) &&
	                        !(map.mapId == 5 && (tile == 4 || tile == 7 || tile == 8))){}
	                        else if (blockedDirection() == 3);else {
	                            posY = posY + moveStep;
	                            if (128 - (posY - map.viewY) <= 64 && map.viewY/16 < map.rows - 8)
	                            map. viewY = map.viewY + 16;
	                        }
	                    }
	                    break;
	            }
	        }
	    }

	    /**
	     * Returns the facing direction when the step is blocked, or -1. On the enemy layer, any
	     * visible enemy on the faced tile blocks. On the boss layer only right and down are
	     * checked, against a 32-pixel box at the boss's position; for example, facing right blocks
	     * when posX + 32 is between boss.posX and boss.posX + 32 and the y gap is under 16.
	     */
	    byte blockedDirection() {

	        if (map.useFirstLayer) {
	            for (int i = 0; i < map.triggers.length; i++) {
	                if (enemies[i].visible) {
	                    if (map.useFirstLayer) {
	                        if (posX/16 - 1 == map.triggers[i][0] && posY/16 == map.triggers[i][1] && facing == 0) {return 0;}
	                        if (posX/16 + 1 == map.triggers[i][0] && posY/16 == map.triggers[i][1] && facing == 1) {return 1;}
	                        if (posY/16 - 1 == map.triggers[i][1] && posX/16 == map.triggers[i][0] && facing == 2) {return 2;}
	                        if (posY/16 + 1 == map.triggers[i][1] && posX/16 == map.triggers[i][0] && facing == 3) {return 3;}
	                    }
	                }
	            }
	            return -1;
	      } else {
	            if (boss.visible) {
	                if (posX + 32 >= boss.posX && posX + 32 <= boss.posX + 32 &&
	                        posY > boss.posY - 16 && posY < boss.posY + 16 && facing == 1) {return 1;}
	                if (posY + 32 >= boss.posY && posY + 32 <= boss.posY + 32 &&
	                        posX > boss.posX - 16 && posX < boss.posX + 16 && facing == 3) {return 3;}

	                }
	            return -1;
	        }
	    }

	    /**
	     * Failures are ignored, including a null store.
	     */
	    void closeStore() {
	        try {
	            recordStore.closeRecordStore();
	        } catch (Exception ex) {
	        }
	    }

	     /**
	      * Opens the rpg store, creating it if it is missing; on failure, recordStore keeps its
	      * previous value.
	      */
	     void openStore() {
	        try {
	            recordStore = RecordStore.openRecordStore("rpg", true);
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	    }

	    /**
	     * Per-frame entry. Movement comes first so the map renders at the new view, the layer
	     * chooses the boss fight or the enemies, and the game-over check runs after all drawing.
	     */
	    void paintGame(Graphics g) {
	        moveHeroByInput();
	        map.render(g);
	        if (!map.useFirstLayer) {
	        	boss.drawBoss(g,boss.posX,boss.posY);
	            updateAndDrawBoss(g);
	        	
	            if (map.mapId == 5) {
	                drawPrince(g);}
	        } else {
	            drawEnemies(g);
	            updateEnemyHits(g);
	        }
	        drawPlayer(g);
	      drawHud(g, 38, GameCanvas.screen_h - 15);
	        unlockItems();
	        drawExpPopup(g);
	        drawItemMessage(g);
	        if(health <= 0) {
	        	GameCanvas.screenState = GameCanvas.STATE_GAME_OVER;
	        	}    
	    }

	/**
	 * Reads record 1 and restores progress; if it cannot be read, nothing changes. Values are
	 * rebuilt as hundreds * 100 + remainder; for example, bytes 2 and 35 give 235 health. Bytes
	 * are signed, so a value round-trips only while its hundreds part is 0 to 127.
	 */
	void loadGame() {
	        openStore();
	        byte[] profile = new byte[13];
	        try {
	            profile = recordStore.getRecord(1);
	            closeStore();
	        } catch (Exception e) {
	            e.printStackTrace();
	            closeStore();
	            return;
	        }
	        map.mapId = (short) profile[0];
	        levelIndex = profile[1];
	        health = profile[2] * 100 + profile[3];
	        maxHealth = profile[4] * 100 + profile[5];
	        score = profile[6] * 100 + profile[7];
	        potions = profile[8];
	        grass = profile[9];
	        fungi = profile[10];
	        pies = profile[11];
	        stones = profile[12];
	    }

	    /**
	     * Rebuilds the view offsets from scratch, applying moveHeroByInput's 64-pixel scroll rule
	     * and the cols - 8 and rows - 8 limits over the columns and rows left of and above the
	     * player. When the player is in column 0 or row 0, no inner step runs and the view resets
	     * to (0, 0).
	     */
	    void recalcScroll() {
	        map.updateLayer();
	        int tx = 0;
	        int ty = 0;
	        for (int col = 0; col < posX / 16; col++) {
	            for (int row = 0; row < posY / 16; row++) {
	                if (128 - (col * 16 - tx) <= 64 && tx / 16 < map.cols - 8) {
	                    tx = tx + 16;
	                }
	                if (128 - (row * 16 - ty) <= 64 && ty / 16 < map.rows - 8) {
	                    ty = ty + 16;
	                }
	            }
	        }
	        map.viewX = tx;
	        map.viewY = ty;
	    }

	/**
	 * Writes the player's progress as record 1 of the rpg store.
	 */
	void saveGame() {
	        ByteArrayOutputStream os = new ByteArrayOutputStream();
	        // ByteArrayOutputStream.write keeps only the low 8 bits of each int. The record is 13
	        // bytes: map id and level index, then health, max health and score, each as hundreds
	        // followed by remainder, then potions, grass, fungi, pies and stones.
	        os.write(map.mapId);
	        os.write(levelIndex);
	        os.write(health / 100);
	        os.write(health % 100);
	        os.write(maxHealth / 100);
	        os.write(maxHealth % 100);
	        os.write(score / 100);
	        os.write(score % 100);
	        os.write(potions);
	        os.write(grass);
	        os.write(fungi);
	        os.write(pies);
	        os.write(stones);
	        boolean saved = hasSave();
	        openStore();
	        try {
	            // hasSave opens and closes the same store, so it is asked before openStore: a host
	            // may close a store on its first close, whatever the count of opens. If the store
	            // already has records, record 1 is overwritten; otherwise the first addRecord
	            // becomes record 1, which loadGame reads.
	            if (saved) {
	                recordStore.setRecord(1, os.toByteArray(), 0, os.toByteArray().length);
	            } else {
	                recordStore.addRecord(os.toByteArray(), 0, os.toByteArray().length);
	            }
	            os.close();
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            // The store is closed whether or not the write succeeded.
	            closeStore();
	        }
	    }

	    /**
	     * Grants seal flags by kill count and earlier seals. From map 3, more than 2 * enemyCounts
	     * / 3 + 4 kills sets item 11; 12 enemies give 12, so the 13th kill does it. From map 4,
	     * more than 3 * (enemyCounts / 4) + 4 sets item 12; 12 enemies give 13. Items 13 and 14
	     * follow the seal flags set in applyPickup.
	     */
	    void unlockItems() {
	        if (map.mapId >= 3 && Character.killCount > 2* Character.enemyCounts[map.mapId]/3+4) {
	            LevelItems.hasItem11 = true; }
	        if (map.mapId >= 4 && Character.killCount > 3* (Character.enemyCounts[map.mapId]/4)+4) {
	            LevelItems.hasItem12 = true; }
	        if (map.mapId >= 5 && LevelItems.hasItem15 && LevelItems.hasItem16) {
	            LevelItems.hasItem13 = true; }
	        if (map.mapId == 5 && LevelItems.hasItem15 && LevelItems.hasItem16 && LevelItems.hasItem17) {
	            LevelItems.hasItem14 = true; }
	    }

	    void updateEnemyTouch() {
	            // An adjacent enemy slides 2 pixels per frame toward the player. When the offset
	            // reaches exactly 16 (8 frames, one tile), it attacks: striking is set, state
	            // becomes 1 and the offsets reset. updateEnemyHits applies that attack and clears
	            // striking.
	            if (adjacentDirection() != -1) {
	                    // adjacentDirection is asked again and returns the same direction, because
	                    // nothing has changed in between.
	                    switch (adjacentDirection()) {
	                        case 0:enemies[targetIndex].lungeX += 2;break;
	                        case 1:enemies[targetIndex].lungeX -= 2;break;
	                        case 2:enemies[targetIndex].lungeY += 2;break;
	                        case 3:enemies[targetIndex].lungeY -= 2;break;
	                    }
	                    if (Math.abs(enemies[targetIndex].lungeX) != 16
	                    		&& Math.abs(enemies[targetIndex].lungeY) != 16) {
	                        enemies[targetIndex].state = 0;
	                    } else {
	                        attackTime = System.currentTimeMillis();
	                        // Within 10 s of medicineStartTime, less paused time, a finished lunge
	                        // does no damage but still resets.
	                        if (medicineStartTime > 0 && (attackTime - medicineStartTime - GameCanvas.pausedDuration) < 1000 * 10) {
	                            enemies[targetIndex].striking = false;
	                        } else {
	                            GameCanvas.pausedDuration = 0;
	                            enemies[targetIndex].striking = true;
	                        }
	                        enemies[targetIndex].state = 1;
	                        enemies[targetIndex].lungeX = 0 ;
	                        enemies[targetIndex].lungeY = 0;
	                    }
	            }
	    }

	     /**
	      * Clears every trigger in the 8 by 8 tile block running from 3 tiles before to 4 tiles
	      * after the player's tile on each axis. Each such trigger moves to column -30, which
	      * takes it out of the adjacency tests and makes drawEnemies draw it at x -480; each one
	      * adds 10 score and one kill. A moved trigger cannot match again.
	      */
	     void hideEnemiesNearHero() {
	        for (int i = 0; i < map.triggers.length; i++) {
	            for (int x = posX/16 - 3; x <= posX/16 + 4; x++) {
	                for (int y = posY/16 - 3; y <= posY/16 + 4; y++) {
	                    if (map.triggers[i][0] == x && map.triggers[i][1] == y) {
	                        map.triggers[i][0] = -30;
	                        score+=10;
	                        Character.killCount+=1;
	                    }
	                }
	            }
	        }
	}
}

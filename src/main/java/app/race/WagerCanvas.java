/*
 * Runs the wager screen as a step machine: stake amount, bet type, then straight, wheel or box for
 * exotic types, then runner picks, ending on a summary of the bets placed. Key presses only move
 * focus and set pressed flags, and keyReleased carries out the chosen action. setState keeps a
 * back-stack of steps and calls an enter method that loads the option grid, soft buttons and
 * counters for that step, while updateBet recomputes the wager from them. Confirmed bets are
 * stored in the race entry's BetSelections and their cost is taken from OwnerData cash. Painting
 * copies a cached background that is rebuilt whenever needsRebuild is set, so init must supply the
 * race entry before the first paint.
 */
package app.race;

import app.core.GameUtils;
import app.ui.FullScreenCanvas;
import com.ralvidor.bc.midlet.MainBC;
import horse.store.BetSelections;
import horse.store.BetTypeNames;
import horse.store.HorseRecord;
import horse.store.OwnerData;
import horse.store.RaceCalendar;
import horse.store.RaceEntry;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import ui.BitmapFont;
import ui.TextField;

/**
 * Fonts are registered in showNotify and released in hideNotify, so every font handle is valid
 * only while the canvas is shown.
 */
public class WagerCanvas extends FullScreenCanvas implements ScreenLifecycle
{
	/**
	 * Number of summary lines that fit in the bet list, recomputed on each drawSummary and used to
	 * place the totals line below the list.
	 */
	private int maxRows;
	/**
	 * Stake grid for the amount step; each numeric cell adds its value to the running wager, and
	 * "..." opens a numeric entry popup instead.
	 */
	private static final String[][] amountChoices =
	{
		{ "1", "2", "3", "4" },
		{ "5", "10", "15", "20" },
		{ "25", "30", "40", "50" },
		{ "100", "200", "400", "..." }
	};
	
	/**
	 * Bet type grid; a cell's position counted across the rows becomes betMode, so WIN is 0, PLC
	 * 1, SHW 2, EX 3, TRI 4 and SUP 5.
	 */
	private static final String[][] placeOptions =
	{
		{ "WIN", "PLC", "SHW" },
		{ "EX", "TRI"},
		{ "SUP"}
	};
	
	/**
	 * Only the row index is read here: row 0 gives a straight bet, row 1 BET_WHEEL and row 2
	 * BET_BOX.
	 */
	private static final String[][] modeOptions =
	{
		{ "STRAIGHT" },
		{ "WHEEL" },
		{ "BOX" }
	};
	
	/**
	 * Runner grid; cell (r, c) holds runner number r*4 + c + 1, which setOptions relies on when it
	 * disables numbers above the field size.
	 */
	private static final String[][] horseOptions =
	{
		{ "1", "2", "3", "4" },
		{ "5", "6", "7", "8" },
		{ "9", "10", "11", "12" },
		{"13", "14"}
	};
	
	// states
	private static final int S_AMOUNT  = 0;
	/**
	 * The order matters: paint and buildScreenBuffer treat every state below S_SUMMARY as a board
	 * state.
	 */
	private static final int S_TYPE    = 1;
	private static final int S_COMBO   = 2;
	private static final int S_RUNNERS = 3;
	private static final int S_SUMMARY = 4;

	// bet modes
	private static final int BET_BOX   = 8;
	/**
	 * BET_BOX and BET_WHEEL are betType values, and 0 means a straight bet.
	 */
	private static final int BET_WHEEL = 16;

	// screens
	private static final int SCREEN_HELP = 6;
	/**
	 * Screen ids passed to midlet.changeScreen.
	 */
	private static final int SCREEN_TOTE = 11;
	private static final int SCREEN_RACE = 13;

	// soft keys
	private static final int KEY_BACK = 30;
	/**
	 * Compared against the result of getGameAction, as with the standard directions.
	 */
	private static final int KEY_HELP = 31;

	// board border
	private static final int border = 7;

	// state machine
	private int[] previousStates = new int[4];
	/**
	 * previousStates is a stack of the steps left behind; four slots cover the longest path,
	 * amount, type, combo, runners, before the summary.
	 */
	private int   stackDepth = 0;
	private int   screenState;

	// layout
	private int   canvasWidth;
	private int   canvasHeight;
	/**
	 * Off-screen image holding the static background, header and empty board; paint copies it
	 * first and draws the live parts over it.
	 */
	private Image screenBuffer;
	
	private int boardX;
	private int boardY;
	private int boardHeight;
	private int boardWidth;
	/**
	 * boardHeight is the height of the upper info area inside the board image; boardImageHeight is
	 * the full image height, and the gap between them holds the grid and buttons.
	 */
	private int boardImageHeight;
	
	private int placeFont;
	private int titleFont;
	private int infoFont;
	private int smallFont;
	private int bodyFont;
	private int fieldFont;
	private int buttonFont;
	private int buttonFontPressed;

	// text
	private StringBuffer textBuffer = new StringBuffer();

	// data
	private OwnerData     ownerData;
	private RaceEntry     raceEntry;
	private BetSelections betSelections;

	// current selections
	private int baseStake;
	private int wagerAmount;
	private int betMode;
	private int betType;
	/**
	 * Runner numbers picked so far, in order; only the first pickCount entries count, and
	 * enterAmountState fills the array with -1.
	 */
	private int[] selected       = new int[14];
	/**
	 * One pick list per finishing position for wheel bets, indexed by selectionIndex;
	 * enterRunnerState resizes it to the number of positions.
	 */
	private int[][] selections   = new int[4][];
	private int selectionIndex;
	private int pickCount        = 0;
	/**
	 * Picks still needed before the bet is complete; 14 for single-place and box bets, and the
	 * number of positions for exotic straights and wheels.
	 */
	private int picksRemaining;
	
	// bits for the seed pattern
	private int seed;
	
	// buttons
	private String[][] options;
	/**
	 * Whether each grid cell can be chosen; FIRE on a disabled cell does nothing, and the cell is
	 * drawn as disabled.
	 */
	private boolean[][] cellEnabled = new boolean[4][4];
	private String[]    buttonLabels = new String[3];
	private boolean[]   buttonEnabled = new boolean[3];
	private int         buttonCount;
	private int         focusedButton;
	/**
	 * When true, arrows and FIRE act on the soft-button column at the right of the board instead
	 * of the grid.
	 */
	private boolean     buttonFocus = false;

	// cursor
	private int      col;
	private int      row;
	private boolean  pressed;
	private boolean  backPressed;
	private boolean  helpPressed;

	// dynamic layout
	private int      runnerX;
	private int      runnerY;
	private int      labelX;
	private int      centerY;
	/**
	 * Anchor points found while building the background: runnerX/runnerY locate the bet line in
	 * the summary box, and labelX, centerY and selectY centre the labels in the two grey boxes.
	 */
	private int      selectY;

	private MainBC midlet;
	private int        scrollOffset;
	/**
	 * Set for the 500 ms after an unaffordable choice; while set, the balance is drawn in the
	 * larger body font, and a second failure in that window starts no new timer.
	 */
	boolean retryScheduled = false;
	/**
	 * True when the last summary list line of the previous paint ended inside the visible window,
	 * which stops DOWN from scrolling further.
	 */
	private boolean    hasOverflow    = false;
	private boolean    needsRebuild   = true;
	/**
	 * Set when the race entry has a timeout; the screen then shows a countdown and leaves for the
	 * tote board once betting has closed.
	 */
	private boolean    timed;
	
	//popup
	private Image headerImage;
	/**
	 * Per runner: nickname, odds text and a starts-first-second-third record, built once in init
	 * for the runner popup.
	 */
	private String[][] runnerInfo;
	
	/**
	 * Non-null while the custom amount popup is open; key handling then goes to the popup and
	 * nothing else.
	 */
	private TextField amountPopup;

	public WagerCanvas()
	{
		ownerData = OwnerData.getInstance();
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		seed = (int)System.currentTimeMillis();
		// Runs before init, so raceEntry is still null; this is safe only because the amount
		// step's setOptions never reads the race entry.
		setState(S_AMOUNT);
	}

	public final void init( int param, Object[] data )
	{
		// Only the first call takes effect; later calls keep the current race and its bets.
		if ( raceEntry == null )
		{
			raceEntry  = ( RaceEntry )data[0];
			
				// A timeout of -1 marks an untimed race.
				this.timed = raceEntry.timeout != -1;
			
			// ensure betSelections exist
			if ( raceEntry.bets != null )
			{
				
				// Reusing the stored selections means the summary and bet totals include wagers
				// placed on earlier visits to this screen.
				betSelections = raceEntry.bets;
			}
			else
			{
				betSelections      = new BetSelections( raceEntry );
				raceEntry.bets   = betSelections;
			}
			
			// The second argument is a Boolean that opens the screen directly on the summary.
			if ( ((Boolean)data[1]).booleanValue() )
			{
				showSummary();
			}
			
			//predefine runner information
			int[][] odds = raceEntry.getOdds();
		
			this.runnerInfo = new String[raceEntry.horseCount][3];
			for(int i=0; i < raceEntry.horseCount; i++)
			{ 
				runnerInfo[i][0] = raceEntry.horses[i].getNickname();
				// Odds with a denominator of 1 show as a single number; for example odds {5, 2}
				// give "5-2" and {3, 1} give "3".
				runnerInfo[i][1] = (odds[i][1] == 1 ? Integer.toString(odds[i][0]) : odds[i][0]+"-"+odds[i][1]);
				HorseRecord h = raceEntry.horses[i];
				// starts - first - second - third
				runnerInfo[i][2] = ""+h.getStat(27)+"-"+h.getStat(4)+"-"+
				h.getStat(5)+"-"+h.getStat(6);
							
			}
		}
	}
	
	public final void showSummary()
	{
		screenState = S_SUMMARY;
	}

	protected final void showNotify()
	{
		
		try
		{
			// Forces the background to be rebuilt on the next paint, since hideNotify dropped the
			// buffer and fonts.
			this.needsRebuild   = true;
			loadFonts();
			repaint();
			
		}
		catch(IOException x)
		{
			
		}
		
	}
	protected final void hideNotify()
	{
		releaseFonts();
	}
	private void releaseFonts()
	{
		// Dropping the buffer frees its memory; paint rebuilds it because showNotify sets
		// needsRebuild.
		screenBuffer = null;
		
		if(this.placeFont != -1)
			BitmapFont.releaseImage(this.placeFont);
		if(this.titleFont != -1)
			BitmapFont.releaseImage(this.titleFont);
		if(this.infoFont != -1)
			BitmapFont.releaseImage(this.infoFont);
		
		if(this.smallFont != -1)
			BitmapFont.releaseImage(this.smallFont);
		if(this.bodyFont != -1)
			BitmapFont.releaseImage(this.bodyFont);
		if(this.fieldFont != -1)
			BitmapFont.releaseImage(this.fieldFont);
		if(this.buttonFont != -1)
			BitmapFont.releaseImage(this.buttonFont);
		if(this.buttonFontPressed != -1)
			BitmapFont.releaseImage(this.buttonFontPressed);
		// Setting each handle to -1 makes a second release call skip fonts that are already freed.
		this.placeFont = -1;
		this.titleFont = -1;
		this.infoFont  = -1;
		
		this.smallFont = -1;
		this.bodyFont = -1;
		this.fieldFont = -1;
		this.buttonFont = -1;
		this.buttonFontPressed = -1;
		System.gc();
	}
	public final void loadFonts() throws IOException
	{
		// Each image becomes a font handle, and setSpacing then adjusts the gap between glyphs for
		// that font.
		this.placeFont = BitmapFont.registerImage(GameUtils.loadImage(121));
		BitmapFont.setSpacing(this.placeFont, -3, 0);
		this.titleFont = BitmapFont.registerImage(GameUtils.loadImage(120));
		BitmapFont.setSpacing(this.titleFont, -5, 0);
		this.infoFont = BitmapFont.registerImage(GameUtils.loadImage(129));//tinier info text
		BitmapFont.setSpacing(this.infoFont, -1, 0);
		
		this.smallFont =  BitmapFont.registerImage(GameUtils.loadImage(122));
		this.bodyFont = BitmapFont.registerImage(GameUtils.loadImage(118));
		this.fieldFont = BitmapFont.registerImage(GameUtils.loadImage(125));
		BitmapFont.setSpacing(this.fieldFont, -1, 0);
		
		this.buttonFont = BitmapFont.registerImage(GameUtils.loadImage(123));
		BitmapFont.setSpacing(this.buttonFont, -2, 1);
		this.buttonFontPressed = BitmapFont.registerImage(GameUtils.loadImage(119));
		BitmapFont.setSpacing(this.buttonFontPressed, -2, 1);
	}
	// build static layout
	private void buildScreenBuffer() throws java.io.IOException
	{
		screenBuffer = GameUtils.getBufferImage( canvasWidth, canvasHeight );
		Graphics g   = screenBuffer.getGraphics();
		g.setColor( 0xff162834 );
		g.fillRect( 0, 0, canvasWidth, canvasHeight );
		// x is the right edge, six pixels in from the screen edge, used to right-align the title
		// text.
		int sx = 0, sy  = 0, x  = canvasWidth - 6;
		
		Image img = GameUtils.loadImage(72);
		g.drawImage(img,sx,sy,  Graphics.TOP | Graphics.LEFT);
		sy += img.getHeight();
		
		// The title's bottom edge sits at the header image height or at the two title line heights
		// added together, whichever is smaller, so both title lines fit inside the header image.
		BitmapFont.drawString( g, titleFont, "WAGERS", x, (sy>(BitmapFont.lineHeight(titleFont)+
		BitmapFont.lineHeight(placeFont))?(BitmapFont.lineHeight(titleFont)+
		BitmapFont.lineHeight(placeFont)):sy), Graphics.BOTTOM | Graphics.RIGHT);
		BitmapFont.drawString( g, placeFont, "PLACE YOUR", x, 0, Graphics.TOP | Graphics.RIGHT );
		
		int width = 5;
		int textY = sy+6;
		img = GameUtils.loadImage(70);
		g.drawImage(img,sx,sy,  Graphics.TOP | Graphics.LEFT);
		sy += img.getHeight();
		
		img = GameUtils.loadImage(69);
		g.drawImage(img,sx,sy,  Graphics.TOP | Graphics.LEFT);
		
		BitmapFont.drawString( g, infoFont, BetTypeNames.trackName( raceEntry.trackId ), width << 1, textY, Graphics.TOP | Graphics.LEFT );
		textBuffer.setLength(0);
		textBuffer.append("RACE ");
		textBuffer.append(this.raceEntry.raceNumber);
		
		
		// An untimed race shows its race number at the top right; a timed race shows the "To Race:
		// " label there instead, placed to leave room for the countdown that drawHeader draws each
		// frame.
		if(!timed)
		{
			textBuffer.setLength(0);
			textBuffer.append("RACE ");
			textBuffer.append(this.raceEntry.raceNumber);
			BitmapFont.drawString( g, infoFont, textBuffer.toString(), canvasWidth-3, textY, Graphics.TOP | Graphics.RIGHT );
		}
		else
		{
			BitmapFont.drawString( g, infoFont, "To Race: ",canvasWidth-BitmapFont.stringWidth( infoFont, "2:00 MIN"), sy+3+6, Graphics.TOP | Graphics.RIGHT );
			
		}
		
		//- header graphics
		//--primary rounded rect
		img = GameUtils.loadImage(0);
		this.boardWidth =  img.getWidth();
		this.boardImageHeight = img.getHeight();
		int bg = 0x878787,bg2,leftX;
		//--stuff to write in the box
		int buttonHeight = (this.boardImageHeight-(border<<1))>>2;
		int buttonWidth = (this.boardWidth-(border<<1))/3;
		
		// Centres the board horizontally just below the header images.
		this.boardX =(canvasWidth>>1)-( boardWidth>>1);
		this.boardY = sy+6;
		// The info area is two button rows plus a 3 pixel gap and the border; with 41-pixel
		// buttons it is 3+82+7 = 92.
		this.boardHeight = 3+(buttonHeight<<1)+border;
		// The summary screen draws its own white panel over the board area each frame, so the
		// board and info boxes are drawn into the background only for the betting steps.
		if(screenState < S_SUMMARY)
		{	
			g.drawImage(img, this.boardX,this.boardY, Graphics.TOP | Graphics.LEFT);
			
			g.setColor(bg);
			// Two grey boxes on the left hold the balance and the current step's label that
			// drawHeader writes over them.
			g.fillRect(this.boardX+border, this.boardY+border, buttonWidth, buttonHeight);
			
			g.fillRect(this.boardX+border, this.boardY+border+buttonHeight+3, buttonWidth, buttonHeight);
			this.labelX = this.boardX+border+(buttonWidth>>1);
			this.centerY = this.boardY+border+(buttonHeight>>1);
			this.selectY = centerY+buttonHeight+3;
			
			//Summary
			leftX = boardX+border+3+buttonWidth;
			int topY = this.boardY+border;
			int rightX = boardX+boardWidth -border;
			bg2 =  0xffffffff;
			
			g.setColor(bg2);
			g.fillRect(leftX,topY,rightX-leftX,(buttonHeight<<1)+3);
			int boxBottom = topY+(buttonHeight<<1)+3;
			topY = topY+3;
			leftX = leftX+3;
			
			textBuffer.setLength(0);
			textBuffer.append(RaceCalendar.monthName(RaceCalendar.monthOfDay(raceEntry.dayCode)));
			textBuffer.append(' ');
			textBuffer.append(RaceCalendar.dayInMonth(raceEntry.dayCode));
			BitmapFont.drawString(g, bodyFont, textBuffer.toString(), leftX, topY, Graphics.TOP | Graphics.LEFT );
			topY = topY+(3+BitmapFont.lineHeight(bodyFont)) ;
			g.setColor(0x000);
			g.drawLine(leftX,topY,rightX-3,topY);
			topY=topY+3;
			
			
			textBuffer.setLength(0);
			textBuffer.append("RACE ");
			textBuffer.append(this.raceEntry.raceNumber);
			BitmapFont.drawString(g, bodyFont, textBuffer.toString(), leftX, topY, Graphics.TOP | Graphics.LEFT );
			BitmapFont.drawString(g, bodyFont, BetTypeNames.trackName(raceEntry.trackId), rightX-3, topY, Graphics.TOP | Graphics.RIGHT );
			topY = topY+(3+BitmapFont.lineHeight(bodyFont)) ;
			g.drawLine(leftX,topY,rightX-3,topY);
			// drawHeader writes the stake and bet line on this row and the total and bet count one
			// row lower.
			this.runnerX = leftX;this.runnerY=topY+3;
			topY = topY+(6+BitmapFont.lineHeight(bodyFont)) ;
			g.drawLine(leftX,topY,rightX-3,topY);
			
			topY = topY+(6+BitmapFont.lineHeight(bodyFont)) ;
			int leftover = boxBottom-topY;
			
			
			int seedHeight = leftover;
			int seedTopY = topY;
			// The pattern is at most 12 pixels tall; when there is more room it is moved down so
			// its bottom lines up with the bottom of the lower grey box.
			if(seedHeight > 12)
			{
				seedHeight = 12;
				seedTopY = (this.selectY+(buttonHeight>>1))-seedHeight;
			}
				drawSeedPattern(g,leftX,seedTopY,(rightX-3)-leftX ,seedHeight);

			
		}
		
		// Loaded here but not drawn by the code in this class.
		headerImage = GameUtils.loadImage(95);
		this.needsRebuild = false;
	}
	private void drawSeedPattern(Graphics g,int leftX,int topY,int width,int height)
	{
		
		// three rows of six boxes, one box per set bit of the seed
		int boxWidth = (width-15)/6;
		// Boxes are sized so six fit per row with 3 pixel gaps; for width 111 and height 12 each
		// box is (111-15)/6 = 16 wide and (12-3)/3 = 3 tall, clamped to 1..3 pixels high.
		int boxHeight = (height-3)/3;
		int startleft = leftX;
		if(boxHeight < 1)
			boxHeight = 1;
		if(boxHeight > 3)
			boxHeight= 3;
		// Starts one box-row above topY because the first pass through the loop steps down by a
		// box height plus one.
		int localtop = topY-(boxHeight+1);
		
		
		g.setColor(0x0);
		int cntr = 0;
		for(int i=0;i<(3*6);i++,cntr++)
		{
			if((i % 6) == 0)
			{
				localtop = localtop+(boxHeight+1);
				leftX = startleft;
			}
			else
			{
				leftX = leftX+boxWidth+3;
			}
			// Box i, counting left to right then top to bottom, is filled when bit i of the seed
			// is set, so 18 bits of the seed decide the pattern.
			if(((this.seed >>> cntr) & 0x0001) == 0x0001)
				g.fillRect(leftX,localtop,boxWidth,boxHeight);
			
		}
	}
	public final void keyPressed( int key )
	{
		if(timed)
		{
			// Betting stays open until two minutes (120000 ms) after closeTime; once that has
			// passed, any key jumps to the tote board for this race.
			long remaining = this.raceEntry.closeTime - System.currentTimeMillis()+120000;
			if(remaining <0)
			{
				midlet.changeScreen( SCREEN_TOTE, new Object[]
				{ 
					raceEntry 
				}
				);
				return;
			}
		}
		
		// While the amount popup is open, key presses are ignored here and keyReleased feeds the
		// popup instead.
		if (screenState == S_AMOUNT && amountPopup != null)
		{
			return;
		}
		int gameAction = getGameAction( key );

		if( screenState == S_SUMMARY )
		{
			
			if(gameAction == LEFT)
			{
				if(focusedButton > 0)
					--focusedButton;
			}
			else if(gameAction == RIGHT)
			{
				if(focusedButton < (buttonCount-1))
					++focusedButton;
			}
			else if(gameAction == UP)
			{
				// scrollOffset is zero or negative: UP moves the list back by one line but never
				// past its start.
				scrollOffset += BitmapFont.lineHeight( bodyFont )+3;
				
				if ( scrollOffset > 0 )
				{
					scrollOffset = 0;
				}
			}
			else if(gameAction == DOWN)
			{
				if ( ! hasOverflow )
				{
					scrollOffset -= BitmapFont.lineHeight( bodyFont )+3;
				}
			}
			else if(gameAction == FIRE)
			{
				pressed = true;
			}
			
		}
		else if( gameAction == LEFT )
		{
			// LEFT from the button column returns to the first cell of the top grid row;
			// moveCursor always succeeds from col -1, so button focus is cleared.
			if ( buttonFocus )
			{
				row         = 0;
				col         = -1;
				buttonFocus = !moveCursor( RIGHT, false );
			}
			else
			{
				moveCursor( LEFT, false );
			}
		}
		else if( gameAction == RIGHT )
		{
			if ( ! buttonFocus )
			{
				// RIGHT from the last cell of a row moves focus to the first soft button rather
				// than wrapping.
				if ( col < ( options[row].length - 1 ) )
				{
					moveCursor( RIGHT, false );
				}
				else
				{
					
					buttonFocus   = true;
					focusedButton = 0;
				}
			}
		}
		else if( gameAction == UP )
		{
			if ( buttonFocus )
			{
				// UP and DOWN in the button column step over disabled buttons and stay put when no
				// enabled button lies in that direction.
				int i = focusedButton-1;
				while(i > 0 && !buttonEnabled[i])
				{
					--i;
				}
				
				if(i > -1 && buttonEnabled[i])
					focusedButton = i;
			}
			else if ( row > 0 )
			{
				moveCursor( UP, false );
			}
		}
		else if( gameAction == DOWN )
		{
			if ( buttonFocus )
			{
				
				int i = focusedButton+1;
				while(i < buttonCount && !buttonEnabled[i])
				{
					++i;
				}
				
				if(i < buttonCount && buttonEnabled[i])
					focusedButton = i;
			}
			else if ( row < ( options.length - 1 ) )
			{
				moveCursor( DOWN, false );
			}
		}
		else if( gameAction == FIRE )
		{
			// FIRE on a key press only marks the focused control as pressed for drawing; the
			// action runs in keyReleased.
			if ( buttonFocus )
			{
				pressed = true;
			}
			else if ( ! cellEnabled[row][col] )
			{
				
			}
			else
			{
				pressed = true;
			}
		}
		
		
		if( gameAction == KEY_BACK)
		{
			backPressed = true;
		}
		else if(gameAction == KEY_HELP)
		{
			helpPressed = true;
		}
		repaint();
	}


	public final void keyReleased( int key )
	{
		final int gameAction = getGameAction( key );
		
		// The popup gets every released key: FIRE accepts its value, BACK discards it, and any
		// other key is passed to the field.
		if (screenState == S_AMOUNT && amountPopup != null)
		{
			if(gameAction == FIRE)
			{
				// Digit keys were given to the text field when the popup opened; this hands them
				// back to the canvas.
				this.setDigitKeyActions(true);
				int amount = amountPopup.getValue();
				// A popup amount replaces the running wager instead of adding to it, and is taken
				// only if the cash balance covers it.
				if ( ownerData.getCash() >= amount )
				{
					wagerAmount   = amount;
					buttonEnabled[1] = true;
				}
				else
				{
					scheduleRetry();
				}
				amountPopup = null;
				repaint();
				return;
			}
			else if(gameAction == KEY_BACK)
			{
				amountPopup = null;
				repaint();
				return;
			}
			else
				amountPopup.keyPressed(gameAction, key);
			this.repaint();
			return;
		}
		
		if( gameAction == KEY_BACK )
		{
			backPressed = false;
			
			switch( screenState )
			{
				case S_AMOUNT:
				// BACK on the amount step first clears a nonzero amount; only when the amount is
				// already zero does it leave for the tote board.
				if ( wagerAmount > 0 )
				{
					setState( S_AMOUNT );
				}
				else
				{
					midlet.changeScreen(SCREEN_TOTE,null);	
				}
				break;

				case S_TYPE:
				case S_COMBO:
				setState( -1 );
				break;

				case S_RUNNERS:
				// BACK on the runner step first clears any picks; with no picks it returns to the
				// previous step.
				if ( pickCount == 0 )
				{
					setState( -1 );
					break;
				}
				enterRunnerState();
				repaint();
				break;

				case S_SUMMARY:
				
				midlet.changeScreen(SCREEN_TOTE,null);	
				setState( 0 );
				break;
			}
		}
		else if(gameAction == KEY_HELP)
		{
			helpPressed = false;
			int selectedFile = -1;
			// The help screen gets the tutorial text and a start index: 1 on the bet-type step and
			// 0 otherwise.
			if(screenState == 1)
				selectedFile = 1;
			if(selectedFile == -1)
			{
				selectedFile = 0;
			}
			if(selectedFile != -1)
			{
				try
				{
					InputStream is = getClass().getResourceAsStream( "/tut_wager.txt" );
					String[][] info = TutorialScreen2.parseTutorial(is);
					is.close();
					Object[] args = new Object[4];
					args[0] = "WAGERS";
					args[1] = info[0];
					args[2] = info[1];
					args[3] = new Integer(selectedFile);
					midlet.changeScreen(SCREEN_HELP,args);	
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		else if( gameAction == FIRE )
		{
			pressed = false;
			if( screenState == S_SUMMARY)
			{
				//--you are dealing with buttons
					if(focusedButton == 1)//- wager again
					{
						setState(S_AMOUNT);
					}
					else if(focusedButton == 0)////- tote board
					{
						midlet.changeScreen(SCREEN_TOTE,null);
						setState( 0 );
					}
					else if(focusedButton == 2)////- to the race
					{
						RaceScreen.cacheLocalDay();
						Object[] args = new Object[1];
						args[0] = raceEntry;
						midlet.changeScreen(SCREEN_RACE,args);
						setState( 0 );
					}
					
			}
			else if( buttonFocus || cellEnabled[row][col] )
			{
				// "Exit" is matched by its label because it sits at a different index in different
				// steps.
				if( buttonFocus && buttonLabels[focusedButton].equals("Exit"))
				{
					midlet.changeScreen(SCREEN_TOTE,null);	
					setState( 0 );
					return;
				}
				// CLEAR with nothing picked goes back a step; in the type and combo steps
				// pickCount is always 0, so CLEAR there always goes back.
				if( buttonFocus && screenState > S_AMOUNT && buttonLabels[focusedButton].equals("CLEAR") && pickCount == 0)
				{
					setState( -1 );
				}
				else switch( screenState )
				{
					case S_AMOUNT:
					if ( buttonFocus )
					{
						if ( focusedButton == 0 )
						{
							setState( 0 );
						}
						else if ( ( focusedButton == 1 ) && ( wagerAmount > 0 ) )
						{
							baseStake = wagerAmount;
							setState( S_TYPE );
						}
						
					}
					else if ( amountChoices[row][col].equals( "..." ) )
					{
						// The popup is two thirds of the screen wide, centred, and a third of the
						// way down.
						final int width = ( getWidth() << 1 ) / 3;
						final int height = BitmapFont.lineHeight( smallFont ) + 6;
						final int y      = getHeight() / 3;
						amountPopup = new TextField( ( getWidth() - width ) >> 1, y, width, height, fieldFont, 1000);
						amountPopup.setBackgroundColor( 0x000000 );
						amountPopup.setBorderColor( 0xFFFFFF );
						amountPopup.setBordered( true );
						this.setDigitKeyActions(false);
					}
					else
					{
						int amount = Integer.parseInt( amountChoices[row][col] );
						// Preset amounts add up, so pressing 5 then 10 gives 15, but only while
						// the cash balance covers the new total.
						if ( ownerData.getCash() >= wagerAmount + amount )
						{
							wagerAmount   += amount;
							buttonEnabled[1] = true;
						}
						else
						{
							scheduleRetry();
						}
						
					}
					break;
					case S_TYPE:
					// Turns the grid position into betMode by adding the lengths of the rows
					// above; for example TRI at row 1, col 1 gives 1 + 3 = 4.
					betMode = col;

					for ( int r = 0; r < row; ++r )
					{
						betMode += options[r].length;
					}

					// Types above 2 (EX, TRI, SUP) first ask for straight, wheel or box; WIN, PLC
					// and SHW go straight to the runners.
					setState( (betMode > 2 )?S_COMBO:S_RUNNERS );
					break;

					case S_COMBO:

					if ( row == 0 )
					{
						betType = 0; // straight
					}
					else if ( row == 1 )
					{
						betType = BET_WHEEL;
					}
					else if ( row == 2 ) // box
					{
						betType = BET_BOX;
						// Box bets get their price recomputed here, before the runner step starts.
						updateBet();
					}

					setState( S_RUNNERS );
					break;

					case S_RUNNERS:
					if ( buttonFocus )
					{
						if ( focusedButton == 0 )
						{
							enterRunnerState();
						}
						else
						if ( ( focusedButton == 1 ) && ( pickCount > 0 ) )
						{
							if ( betType == BET_WHEEL )
							{
								// Saves the current position's pick list; if more positions
								// remain, the grid is reset for the next one, with the confirm
								// button disabled until a runner is picked.
								selections[selectionIndex] = new int[pickCount];
								System.arraycopy( selected, 0, selections[selectionIndex], 0, pickCount );

								if ( picksRemaining > 1 )
								{
									--picksRemaining;
									++selectionIndex;
									pickCount    = 0;
									buttonEnabled[1] = false;
									focusedButton    = 0;
									setOptions( horseOptions );

									if ( picksRemaining == 1 )
									{
										// The label changes to CONFIRM when the last position is
										// reached, so the next press places the bet.
										buttonLabels[1] = "CONFIRM";
									}
								}
								else
								{
									updateBet();

									// The cash is checked again after the final recompute, because
									// wheel costs grow with every position's picks.
									if ( wagerAmount <= ownerData.getCash() )
									{
										ownerData.addCash( -wagerAmount );
										betSelections.addMultiEntry( baseStake, wagerAmount, betMode, selections );
										setState( S_SUMMARY );
									}
									else
									{
										scheduleRetry();
									}
								}
							}
							else
							{
								updateBet();

								if ( wagerAmount <= ownerData.getCash() )
								{
									betSelections.addEntry( baseStake, wagerAmount, betMode, betType, pickCount, selected );
									ownerData.addCash( -wagerAmount );
									setState( S_SUMMARY );
								}
								else
								{
									scheduleRetry();
								}
							}
						}
					}
					else
					{
						// Adds the runner and reprices at once; if the new price is more than the
						// cash balance, the pick is undone and the retry flash shows.
						selected[pickCount++] = Integer.parseInt( options[row][col] );
						updateBet();

						if ( wagerAmount > ownerData.getCash() )
						{
							pickCount--;
							updateBet();
							scheduleRetry();
							return;
						}

						// Wheel picks do not count down here; their positions are counted by the
						// NEXT button instead.
						if ( betType != BET_WHEEL )
						{
							--picksRemaining;
						}

						// Once every needed pick is made, all cells are locked and focus jumps to
						// the confirm button.
						if ( picksRemaining < 1 )
						{
							buttonFocus = true;
							buttonEnabled[1] = true;
							focusedButton = 1;

							for ( int rowIdx = 0; rowIdx < 4; ++rowIdx )
							{
								for ( int colIdx = 0; colIdx < 4; ++colIdx )
								{
									cellEnabled[rowIdx][colIdx] = false;
								}
							}
						}
						else if ( ( betMode > 2 ) && ( betType == 0 ) ) // straight
						{
							cellEnabled[row][col] = false;
						}
						else
						{
							// Other bets can be confirmed after any pick, and a picked runner
							// cannot be picked twice.
							cellEnabled[row][col] = false;
							buttonEnabled[1] = true;
							updateBet();
						}
						
					}
					break;
				}
			}
		}

		repaint();
	}

	private void scheduleRetry()
	{
		if ( ! retryScheduled )
		{
			retryScheduled = true;
			repaint();
			// The timer gets this canvas so its task can act on the flag after 500 ms.
			new Timer().schedule( new ClearFlagTask( this ), 500 );
		}
	}

	private boolean moveCursor( final int direction, final boolean wrap )
	{
		int newRow         = row;
		int newCol         = col;

		if ( direction == RIGHT )
		{
			// Leaving the fourth column either wraps to the next row or moves focus to the
			// buttons, which then fails the bounds check and returns false.
			if ( ++newCol == 4 )
			{
				if ( wrap )
				{
					++newRow;
					newCol = 0;
				}
				else
				{
					
					buttonFocus   = true;
					focusedButton = 0;
				}
			}
		}
		else if ( direction == LEFT )
		{
			if ( --newCol < 0 && wrap )
			{
				--newRow;
				newCol = 3;
			}
		}
		else if ( direction == UP )
		{
			if ( --newRow > -1 )
			{
				// Going up into a wider row shifts the column right; for the runners, col 1 of the
				// two-cell bottom row becomes 1 + (4-2)/2 = 2 in the row above.
				newCol = ( options[newRow].length > options[row].length ) ? ( col + ( ( options[newRow].length - options[row].length ) / options[row].length ) ) : col;
			}
		}
		else if ( direction == DOWN )
		{
			if ( ++newRow < 4 )
			{
				// Going down into a narrower row divides the column and clamps it to the row; for
				// bet types, SHW at col 2 becomes 2/2 = 1, which is TRI.
				newCol = ( options[row].length > options[newRow].length ) ? ( col / options[newRow].length ) : col;

				if ( newCol >= ( options[newRow].length ) )
				{
					newCol = options[newRow].length - 1;
				}
			}
		}

		// Moves only inside the fixed 4x4 bounds; cell existence beyond that is not checked here,
		// so callers limit moves by row lengths first.
		if ( ( newRow > -1 ) && ( newCol > -1 ) && ( newRow < 4 ) && ( newCol < 4 ) )
		{
			row    = newRow;
			col    = newCol;
			return true;
		}

		return false;
	}

	private void updateBet()
	{
		// For wheels the current picks are copied into this position's slot first, so the count
		// includes them.
		if ( betType == BET_WHEEL )
		{
			selections[selectionIndex] = new int[pickCount];
			System.arraycopy( selected, 0, selections[selectionIndex], 0, pickCount );
		}

		// The price is the stake per combination times the number of combinations; for example a 2
		// stake with 3 combinations costs 6.
		wagerAmount = baseStake * BetSelections.combinationCount( betMode, betType, pickCount, selections );
	}
	public final void setListener( MainBC midlet )
	{
		this.midlet = midlet;
	}

	/**
	 * Pause, resume and release do nothing; resources are handled in showNotify and hideNotify.
	 */
	public final void pause()
	{
	}

	public final void resume()
	{
	}

	public final void release()
	{
	}


	private void setState( final int state )
	{
		// The amount step is the root: entering it clears the back-stack instead of pushing onto
		// it.
		if ( state == S_AMOUNT )
		{
			stackDepth          = 0;
			screenState         = state;
		}
		else if ( state == -1 )
		{
			// -1 means go back, popping the step saved when the current one was entered.
			screenState = previousStates[--stackDepth];
		}
		else
		{
			previousStates[stackDepth++] = screenState;
			screenState                      = state;
		}

		switch ( screenState )
		{
			case S_AMOUNT:
				enterAmountState();
				break;

			case S_TYPE:
				enterTypeState();
				break;

			case S_COMBO:
				enterComboState();
				break;

			case S_RUNNERS:
				enterRunnerState();
				break;

			case S_SUMMARY:
				enterSummaryState();
				break;
		}

		repaint();
	}

	private void enterAmountState()
	{
		screenState  = S_AMOUNT;
		// The amount step needs a rebuild so the board is drawn again into the background, for
		// example after coming from the summary.
		needsRebuild = true;

		focusedButton   = 0;
		buttonFocus     = false;
		pressed     = false;

		// screenState is set before setOptions because setOptions reads it to decide which cells
		// to disable.
		setOptions( amountChoices );

		pickCount  = 0;
		wagerAmount   = 0;
		baseStake     = 0;
		betMode = -1;
		betType          = 0;

		for ( int i = 0; i < selected.length; ++i )
		{
			// -1 marks an empty pick slot.
			selected[i] = -1;
		}

		buttonCount = 3;

		buttonLabels[0] = "CLEAR";
		buttonLabels[1] = "NEXT";
		buttonLabels[2] = "Exit";

		buttonEnabled[0] = true;
		buttonEnabled[1] = false;
		buttonEnabled[2] = true;
	}

	private void enterTypeState()
	{
		screenState  = S_TYPE;
		betMode = -1;

		focusedButton   = 0;
		buttonFocus     = false;
		pressed     = false;

		setOptions( placeOptions );

		// The type step has no NEXT button; choosing a cell advances.
		buttonCount = 2;

		buttonLabels[0] = "CLEAR";
		buttonLabels[1] = "Exit";

		buttonEnabled[0] = true;
		buttonEnabled[1] = true;
	}

	private void enterComboState()
	{
		screenState = S_COMBO;
		betType         = 0;
		// While choosing straight, wheel or box, the shown wager is just the base stake.
		wagerAmount     = baseStake;
		buttonFocus     = false;
		pressed     = false;
		focusedButton   = 0;

		setOptions( modeOptions );

		buttonCount = 2;

		buttonLabels[0] = "CLEAR";
		buttonLabels[1] = "Exit";

		buttonEnabled[0] = true;
		buttonEnabled[1] = true;
	}

	private void enterRunnerState()
	{
		screenState = S_RUNNERS;

		buttonFocus   = false;
		pressed   = false;
		focusedButton = 0;
		pickCount = 0;

		setOptions( horseOptions );

		// Reprices with no picks, which resets the shown wager for the new pick round.
		updateBet();

		buttonCount = 3;

		buttonLabels[0] = "CLEAR";
		// Wheels use NEXT to move from one finishing position to the next, and other bets confirm
		// at once.
		buttonLabels[1] = ( betType == BET_WHEEL ) ? "NEXT" : "CONFIRM";
		buttonLabels[2] = "Exit";

		buttonEnabled[0] = true;
		buttonEnabled[1] = false;
		buttonEnabled[2] = true;

		pickCount = 0;

		// Exotic straights and wheels need one pick list per finishing position. betMode 3
		// (EX) needs 2, 4 (TRI) needs 3, and 5 (SUP) needs 4. Single-place bets and boxes may take
		// up to all 14 runners.
		if ( ( ( betMode > 2 ) && ( betType == 0 ) ) || ( betType == BET_WHEEL ) )
		{
			if ( betMode == 3 )
			{
				picksRemaining = 2;
			}
			else if ( betMode == 4 )
			{
				picksRemaining = 3;
			}
			else if ( betMode == 5 )
			{
				picksRemaining = 4;
			}
		}
		else
		{
			picksRemaining = 14;
		}

		if ( betType == BET_WHEEL )
		{
			selectionIndex = 0;
			// A fresh pick-list slot is made for each finishing position.
			selections         = new int[picksRemaining][];
		}
	}

	private void enterSummaryState()
	{
		screenState = S_SUMMARY;
		// Rebuilding leaves the board out of the background, since the summary draws its own
		// panel.
		needsRebuild = true;
		col     = 0;
		row     = 0;

		scrollOffset = 0;
		pressed      = false;
		buttonFocus       = true;

		buttonCount = 3;
		
		// Focus starts on WAGER AGAIN, the middle of the three summary buttons.
		focusedButton = 1;
	}

	private void setOptions( final String[][] newOptions )
	{
		options = newOptions;

		for ( int i = 0; i < 4; ++i )
		{
			for ( int j = 0; j < 4; ++j )
			{
				// A cell is enabled only when the new grid has an entry there.
				cellEnabled[i][j] = ( i < options.length ) && ( j < options[i].length );
			}
		}

		// With a base stake below 2, the whole first bet-type row, WIN, PLC and SHW, is disabled.
		if ( screenState == S_TYPE && baseStake < 2 )
		{
			for ( int i = 0; i < options[0].length; ++i )
			{
				cellEnabled[0][i] = false;
			}
		}
		else if ( screenState == S_RUNNERS )
		{
			// Disables runner numbers above the field size; with 10 horses, indices 10 to 13 turn
			// off cells (2,2), (2,3), (3,0) and (3,1), that is runners 11 to 14.
			for ( int i = raceEntry.horseCount; i < 14; ++i )
			{
				cellEnabled[i / 4][i % 4] = false;
			}
		}
		else if ( screenState == S_COMBO )
		{
			betType = 0;
			updateBet();
		}

		// Starting at col -1 and moving right puts the cursor on the first cell, whether or not it
		// is enabled.
		row     = 0;
		col     = -1;
		moveCursor( RIGHT, true );
	}
	
	public final void paint( Graphics g )
	{
		if ( needsRebuild )
		{
			// A failed image load leaves the previous buffer in place and needsRebuild still set,
			// so the next paint tries again.
			try { buildScreenBuffer(); } catch( IOException e ) {}
		}

		g.drawImage( screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );

		if( screenState < S_SUMMARY )
		{
			drawHeader( g );
			drawBoard( g );
		}
		else
		{
			drawSummary( g );
		}
		
		// The Back and Help soft-key labels switch to the pressed font while their key is held.
		BitmapFont.drawString( g, backPressed?buttonFontPressed:buttonFont , "Back", 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT );
		BitmapFont.drawString( g, helpPressed?buttonFontPressed: buttonFont , "Help", getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT );
		if ( amountPopup != null )
		{
			amountPopup.paint( g );
		}
	}

	private void drawHeader( final Graphics g )
	{
		int       y         = runnerY+BitmapFont.lineHeight( bodyFont )+6;
		int       x         = boardX+boardWidth-border-3;

		BitmapFont.drawString( g, (retryScheduled ? bodyFont : smallFont) , "BALANCE", labelX, centerY - 1, Graphics.HCENTER | Graphics.BOTTOM );
		
		// The balance uses the larger font during the retry flash to show that the choice cost
		// more than the cash on hand.
		GameUtils.appendMoney( textBuffer, ownerData.getCash(), true );
		
		BitmapFont.drawString( g, (retryScheduled ? bodyFont : smallFont), textBuffer.toString(), labelX, centerY + 1, Graphics.HCENTER | Graphics.TOP );
		BitmapFont.drawString( g, smallFont , "SELECT", labelX, selectY - 1, Graphics.HCENTER | Graphics.BOTTOM );
		String str = "";
		switch( screenState )
		{
			case S_AMOUNT:
				str  = "AMOUNT";
				break;

			case S_RUNNERS:
				str  = "RUNNERS";
				
				// For wheels, the label names the finishing position being picked instead of
				// "RUNNERS".
				if(betType == BET_WHEEL)
				{
					switch(selectionIndex)
					{
						case 0:
							str = "WIN";
							break;
						case 1:
							str = "PLACE";
							break;
						case 2:
							str = "SHOW";
							break;
						case 3:
							str = "4th";
							break;
					}
				}
				
				break;

			default:
				str  = "POOL";
				break;
		}
		BitmapFont.drawString( g, smallFont , str, labelX, selectY + 1, Graphics.HCENTER | Graphics.TOP );
		int fieldWidth = x-runnerX;
		
		
		GameUtils.appendMoney( textBuffer, wagerAmount, true );
		// The bet line is clipped to the width left of the stake amount so a long description
		// cannot run under it.
		fieldWidth = fieldWidth - BitmapFont.stringWidth( bodyFont, textBuffer.toString() )  ;
		BitmapFont.drawString( g, bodyFont, textBuffer.toString(), x, runnerY, Graphics.TOP | Graphics.RIGHT );
		
		if ( betMode > -1 )
		{
			g.setClip( runnerX, runnerY, fieldWidth, BitmapFont.lineHeight( bodyFont ) );
			BitmapFont.drawString( g, bodyFont, BetSelections.formatBet( baseStake, betMode, betType, pickCount, selected, true ), runnerX, runnerY, Graphics.TOP | Graphics.LEFT );
			g.setClip( 0, 0, canvasWidth, canvasHeight );
		}
		textBuffer.setLength( 0 );
		textBuffer.append(GameUtils.formatMoney(betSelections.getTotal(), true));
		BitmapFont.drawString( g, bodyFont, textBuffer.toString(), x, y, Graphics.TOP | Graphics.RIGHT );
		textBuffer.setLength( 0 );
		textBuffer.append(betSelections.totalCombinations());
							
		textBuffer.append(( betSelections.totalCombinations() == 1 ) ?  "BET" : "BETS" );
		BitmapFont.drawString( g, bodyFont, textBuffer.toString(), runnerX, y, Graphics.TOP | Graphics.LEFT );
		
		//--report time to close
		if(this.timed)
		{
			// Remaining time includes the two-minute grace; 75000 ms gives 75 s and shows "1:15
			// min", and 65000 ms shows "1:05" with the zero pad.
			long remaining = this.raceEntry.closeTime - System.currentTimeMillis()+120000;
			String available =null;
			if ( remaining > 0 )
			{	
						long seconds = ( remaining / 1000 );
						long secondsPart = ( seconds % 60 ); 
						
						if ( secondsPart < 10 )
						{
							available = seconds/60 + ":0" + secondsPart + " min";
						}
						else
						{
							available = seconds/60 + ":" + secondsPart + " min";
						}
			}else
				available = "Closed";
			
			BitmapFont.drawString( g,smallFont,available, getWidth(), boardY-5, Graphics.BOTTOM | Graphics.RIGHT );
		}
	}

	private void drawBoard( final Graphics g )
	{
		final int   buttonWidth  = ( ( boardWidth-(border<<1) ) / 3 );
		// Cell width splits the left two button columns among the four cells of the first row;
		// with 62-pixel buttons that is 124/4 - 3 = 28.
		final int   width    = ((buttonWidth << 1) / options[0].length) - 3;
		final int   height   = ((boardImageHeight-boardHeight-border-9) >> 2);
		int         x        = this.boardX+border;
		int         y        = this.boardY+boardHeight-height;

		GameUtils.setColors( 0xff878787, 0xffbebebe, 0xff404040 );

		for ( int rowIdx = 0; rowIdx < options.length; ++rowIdx )
		{
			y += height + 3;
			// Each row is centred in that area; a two-cell row of 28-pixel cells starts (124 -
			// 31*2)/2 = 31 pixels in.
			x = this.boardX+border + ( ( ( buttonWidth<<1) - ( ( width + 3 ) * options[rowIdx].length ) ) >> 1 );

			for ( int colIdx = 0; colIdx < options[rowIdx].length; ++colIdx )
			{
				final boolean isFocused = !buttonFocus && ( rowIdx == row ) && ( colIdx == col );
				GameUtils.drawButton( g, options[rowIdx][colIdx], smallFont, x, y, width, height, Graphics.TOP | Graphics.LEFT, cellEnabled[rowIdx][colIdx], isFocused, isFocused && pressed );
				
				//-- draw info 4 horse when race screen
				if(isFocused && (screenState == S_RUNNERS))
				{
					
					try
					{
						// The runner number on the focused cell, minus one, indexes runnerInfo.
						int i = Integer.parseInt(options[row][col])-1;
						if(i >= 0 && i < raceEntry.horseCount)
						{
							
							int numberWidth = BitmapFont.stringWidth( fieldFont, runnerInfo[i][0]);
							int infoWidth = 4+numberWidth+BitmapFont.stringWidth( fieldFont, runnerInfo[i][1]);
							
							int justRight = width;
							// The popup is placed to the left of the focused cell, half a cell
							// width further left, and pinned at the screen's left edge.
							int popX = x-infoWidth-justRight/2;
							
							if(popX < 0)
								popX=0;
							int ddWidth = infoWidth;
							int ddHeight = BitmapFont.lineHeight( fieldFont )+4;
							int ddLeft = popX;
							int ddTop = y-(BitmapFont.lineHeight( fieldFont )+4);
							
							g.setColor( 0x436B7F );
							g.fillRect(ddLeft,ddTop, ddWidth, ddHeight);
							g.setColor(0x000);
							g.drawRect(ddLeft,ddTop, ddWidth, ddHeight);
							BitmapFont.drawString(g,smallFont,
							
							runnerInfo[i][0]+":  "+runnerInfo[i][1], ddLeft+(ddWidth/2), ddTop+2, Graphics.HCENTER | Graphics.TOP );
						}
							
					}
					catch(NumberFormatException nx)
					{
						
					}
					
				}
					
				
				x += width + 3;
			}
		}
		y = this.boardY+boardHeight+3;
		// The soft buttons stack down the board's third column, right-aligned to the inner border,
		// each a third of the space below the info area high.
		x = this.boardX+boardWidth-border;

		final int  numButtons   = buttonCount;
		
		int height2 = ((boardImageHeight-boardHeight-border-9)/3);

		for ( int i = 0; i < numButtons; ++i )
		{
			
			GameUtils.drawButton( g, buttonLabels[i], smallFont, x, y, buttonWidth, height2, Graphics.TOP | Graphics.RIGHT, buttonEnabled[i], ( buttonFocus && ( focusedButton == i ) ), ( buttonFocus && ( focusedButton == i ) && pressed ) );
			y += height2 + 3;
		}
	}

	private void drawSummary( final Graphics g )
	{
		final int butHeight = BitmapFont.lineHeight( smallFont ) + 4;
		final int width = boardWidth;
		final int height = (boardImageHeight ) - ( butHeight << 1 )-9;
		final int leftX = this.boardX+3;
		final int rightX = this.boardX+width - 3;
		final int topY   = this.boardY+3;
		
		int bodyLineH = BitmapFont.lineHeight( bodyFont );
		// Fits list lines below the four header lines and fixed padding; for example height 150
		// and 10-pixel lines give (150-40-32)/13 = 6 rows, and a result below 5 is recomputed with
		// 6 pixels less padding.
		maxRows = ( ( height ) - ( bodyLineH << 2 ) - 18-2-12 ) / ( bodyLineH + 3 );
		
		if ( maxRows < 5 )
		{
			maxRows = ( ( height ) - ( bodyLineH << 2 ) - 18-2-6 ) / ( bodyLineH + 3 );
		}
		
		
		
		
		g.setColor( 0xffffff );
		g.fillRect( this.boardX, this.boardY, width, height );
		
		g.setColor( 0x000000 );

		textBuffer.setLength( 0 );
		textBuffer.append( RaceCalendar.monthName( RaceCalendar.monthOfDay( raceEntry.dayCode ) ) );
		textBuffer.append( ' ' );
		textBuffer.append( RaceCalendar.dayInMonth( raceEntry.dayCode ) );
		BitmapFont.drawString( g, bodyFont, textBuffer.toString(), leftX, topY, Graphics.TOP | Graphics.LEFT );

		int y = topY+(3+BitmapFont.lineHeight( bodyFont )) ;
		textBuffer.setLength( 0 );
		textBuffer.append( "RACE " );
		textBuffer.append( raceEntry.raceNumber );
		BitmapFont.drawString( g, bodyFont, textBuffer.toString(), leftX, y, Graphics.TOP | Graphics.LEFT );
		BitmapFont.drawString( g, bodyFont, BetTypeNames.trackName( raceEntry.trackId ), rightX, y, Graphics.TOP | Graphics.RIGHT );
		y = y+(3+BitmapFont.lineHeight( bodyFont )) ;
		
		g.drawLine( leftX, y, rightX, y );
		final int topOfList = y;

		int       entryCount     = betSelections.getEntryCount();
		final int bottomOfList = y + maxRows * ( BitmapFont.lineHeight( bodyFont ) + 3 );
		y+=3;
		// scrollOffset moves every line up; lines outside the window between topOfList and
		// bottomOfList are skipped but still take up their height.
		y += scrollOffset;

		int       wayCount;
		final int areaWidth = rightX - leftX;

		for ( int i = 0; i < entryCount; ++i )
		{
			wayCount = betSelections.getWayCount( i );

			for ( int j = 0; j < wayCount; ++j )
			{
				if ( ( y >= topOfList ) && ( y <= bottomOfList - BitmapFont.lineHeight( bodyFont ) ) )
				{
					g.setClip( leftX, y, areaWidth, BitmapFont.lineHeight( bodyFont ) );
					BitmapFont.drawString( g, bodyFont, betSelections.describe( i, j ), leftX, y, Graphics.TOP | Graphics.LEFT );
					g.setClip( 0, 0, canvasWidth, canvasHeight );

					// An entry may have several lines, one per way, and its stake is printed only
					// on the first.
					if ( j == 0 )
					{
						GameUtils.appendMoney( textBuffer, betSelections.getStake( i ), true );
						BitmapFont.drawString( g, bodyFont, textBuffer.toString(), rightX, y, Graphics.TOP | Graphics.RIGHT );
					}
				}

				y += BitmapFont.lineHeight( bodyFont ) + 3;
			}
		}

		hasOverflow = ( y <= bottomOfList );
		// The totals line sits below the fixed list window, so its position does not depend on how
		// many bets there are.
		y = this.boardY + ( maxRows + 2 ) * ( BitmapFont.lineHeight( bodyFont ) + 3 ) + 6;
		g.drawLine( leftX, y, rightX, y );
		y+=3;

		textBuffer.setLength( 0 );
		textBuffer.append( betSelections.totalCombinations() ).append( ' ' ).append( ( betSelections.totalCombinations() == 1 ) ? "BET" : "BETS" );
		BitmapFont.drawString( g, bodyFont, textBuffer.toString(), leftX, y, Graphics.TOP | Graphics.LEFT );
		textBuffer.setLength( 0 );
		textBuffer.append( GameUtils.formatMoney( betSelections.getTotal(), true ) );
		BitmapFont.drawString( g, bodyFont, textBuffer.toString(), rightX, y, Graphics.TOP | Graphics.RIGHT );
		y=y+(3+BitmapFont.lineHeight( bodyFont )) ;
		
		
		int seedHeight = (this.boardY+height-3)-y;
		int seedTopY = y;
		
		// As on the board, the pattern is at most 12 pixels tall and is bottom-aligned in the
		// panel when there is extra room.
		if(seedHeight > 12)
		{
			seedHeight = 12;
			seedTopY = (this.boardY+height)-seedHeight;
		}
			drawSeedPattern(g,leftX,seedTopY,(rightX)-leftX ,seedHeight);
		
		GameUtils.setColors( 0xffd39b0a, 0xfff9c573, 0xff9e7512 );
		// WAGER AGAIN is centred above the other two buttons, which split the bottom row; the
		// focus indices match the summary handling in keyReleased.
		GameUtils.drawButton( g, "WAGER AGAIN", smallFont, ( canvasWidth >> 1 ), canvasHeight - ( 3 << 1 ) - butHeight, ( canvasWidth >> 1 ) - 3, butHeight, Graphics.BOTTOM | Graphics.HCENTER, true, ( focusedButton == 1 ), ( focusedButton == 1 ) && pressed );
		GameUtils.drawButton( g, "TOTE BOARD", smallFont, ( canvasWidth >> 1 ) - 1, canvasHeight - 3, ( canvasWidth >> 1 ) - 3, butHeight, Graphics.BOTTOM | Graphics.RIGHT, true, focusedButton == 0, (focusedButton == 0) && pressed );
		GameUtils.drawButton( g, "TO THE RACE", smallFont, ( canvasWidth >> 1 ) + 1, canvasHeight - 3, ( canvasWidth >> 1 ) - 3, butHeight, Graphics.BOTTOM | Graphics.LEFT, true, focusedButton == 2, (focusedButton == 2) && pressed );
	}
}

/*
 * Runs the new-game setup screen, where the player picks one of 24 countries by flag, types a
 * name, then presses a LETS GO button to create the owner record and leave. showNotify builds a
 * static back buffer holding the header art and instruction text, and works out where the flag,
 * arrows, name field and button go. paint then draws the current flag, arrows, country name, text
 * field and button over that buffer. Input is a two-step state machine driven by mode and ready:
 * the first FIRE on a country confirms it and moves focus to the name field, FIRE in the field
 * returns to the country row, and a later FIRE there submits.
 */
package app.race;

import app.core.GameUtils;
import app.ui.FullScreenCanvas;
import com.ralvidor.bc.midlet.MainBC;
import horse.store.OwnerData;
import racing.constants.RaceTables;
import ui.BitmapFont;
import ui.TextField;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NewGameScreen extends FullScreenCanvas implements ScreenLifecycle {

	/* screen state */
	/**0 = editing the name, 1 = choosing country */
	private int mode;
	/**
	 * Index of the shown country, kept between 0 and 23 by keyReleased; it indexes countryNames,
	 * flagImageIds and countryFlags alike.
	 */
	private int selectedIndex;
	
	
	/* data/display */
	private MainBC mainApp;
	/**
	 * Static art drawn once by layoutScreen and copied to the screen first in every paint.
	 */
	private Image backBuffer;
	private static final String[] countryNames = RaceTables.COUNTRY_NAMES;
	/**
	 * Flag image resource id for each country, in the same order as countryNames.
	 */
	private static final int[] flagImageIds = { 37,29,36,31,33,30,34,28,32,35,49,38,39,43,40,50,44,46,41,51,47,42,45,48 };
	/**
	 * Flag images by country index; paint keeps at most the selected one loaded.
	 */
	private Image[] countryFlags = new Image[ 24 ];
	/**
	 * Set by the first FIRE on the country row; it enables the LETS GO button and moving UP into
	 * the name field.
	 */
	private boolean ready;
	/**
	 * True from FIRE press to release on the country row, so the button is drawn pushed in
	 * between.
	 */
	private boolean goPressed;
	
	/* text */
	private TextField nameField;
	
	/* images */
	private Image rightArrow;
	private Image leftArrow;
	private int countryFont;
	/**
	 * Top-left of the flag; every flag is drawn at the position measured from flag 0.
	 */
	private int countryY;
	private int countryX;
	private int nameFont;
	
	/**
	 * Vertical centre of the flag, used as the VCENTER anchor for both arrows.
	 */
	private int arrowY;
	private int countryNameY;
	public final void init( int screenType, Object[] args ) {
		
	}
	
	

	
	/**
	 * Rebuilds the layout each time the screen appears and starts on the country row. layoutScreen
	 * creates a new TextField, so a typed name does not survive hiding the screen.
	 */
	protected final void showNotify() {
		layoutScreen();
		mode = 1;
		nameField.setBordered( false );
	}
	
	/**
	 * Frees what layoutScreen and paint loaded, and sets the font ids to -1 so a second hide does
	 * not release them again.
	 */
	protected final void hideNotify() {
		backBuffer = null;
		for( int i = 0; i < countryFlags.length; i++ ) countryFlags[ i ] = null;
		leftArrow = rightArrow = null;
		selectedIndex = 0;
		// The country is chosen again, so LETS GO waits for it to be confirmed.
		ready = false;
		if( countryFont != -1 ) BitmapFont.releaseImage( countryFont );
		if( goFont != -1 ) BitmapFont.releaseImage( goFont );
		if( nameFont != -1 ) BitmapFont.releaseImage( nameFont );
		countryFont = goFont = nameFont = -1;
	}
	
	private void layoutScreen() {
		backBuffer = GameUtils.getBufferImage( getWidth(), getHeight() );
		Graphics g = backBuffer.getGraphics();

		final int W = getWidth();
		final int H = getHeight();

		// Clear the screen
		g.setColor( 0 );
		g.fillRect( 0, 0, W, H );

		try {
			int drawY = 0;
			// Logo first, then two header strips stacked under it; logoHeight keeps the logo's
			// bottom so SETUP can sit just above it.
			Image tempImg = GameUtils.loadImage( 72 );
			g.drawImage( tempImg, 0, 0, Graphics.TOP | Graphics.LEFT );
			drawY += tempImg.getHeight();
			int logoHeight = drawY;
			tempImg = GameUtils.loadImage( 70 );
			g.drawImage( tempImg, 0, drawY, Graphics.TOP | Graphics.LEFT );
			drawY += tempImg.getHeight();
			tempImg = GameUtils.loadImage( 69 );
			g.drawImage( tempImg, 0, drawY, Graphics.TOP | Graphics.LEFT );
			tempImg = null;
			int fontId1 = BitmapFont.registerImage( GameUtils.loadImage( 120 ) );
			BitmapFont.setSpacing( fontId1, -6, 0 );
			int fontId2 = BitmapFont.registerImage( GameUtils.loadImage( 121 ) );
			BitmapFont.setSpacing( fontId2, -2, 0 );
			
			
			// SETUP is right-aligned 6 px from the edge with its bottom 2 px above the logo's
			// bottom; NEW GAME ends near the horizontal middle of SETUP.
			BitmapFont.drawString( g, fontId1, "SETUP", W - 6, logoHeight - 2, Graphics.BOTTOM | Graphics.RIGHT );
			BitmapFont.drawString( g, fontId2, "NEW GAME", W - 3 - BitmapFont.stringWidth( fontId1, "SETUP" ) / 2, 4, Graphics.TOP | Graphics.RIGHT );
			
			// These two fonts serve only this static drawing, so they are released at once.
			BitmapFont.releaseImage( fontId1 );
			BitmapFont.releaseImage( fontId2 );
			
			countryFont = BitmapFont.registerImage( GameUtils.loadImage( 123 ) );
			BitmapFont.setSpacing( countryFont, -2, 1 );
			// Wraps to two thirds of the width and offsets by half the leftover, which centres the
			// block; with W = 240 lines are 160 wide starting at x = 40.
			int[] lineOffsets = BitmapFont.wrapLines( "CHOOSE YOUR COUNTRY AND ENTER YOUR NAME", countryFont, W * 2 / 3, false );
			BitmapFont.drawLines( g, countryFont, "CHOOSE YOUR COUNTRY AND ENTER YOUR NAME", lineOffsets, ( W - (W * 2 / 3) ) >> 1, drawY, Graphics.TOP | Graphics.LEFT );
			
			
			countryFlags[ 0 ] = GameUtils.loadImage( flagImageIds[ 0 ] );
			// The flag row starts 8 px below the last wrapped line; two lines of height 10 from
			// drawY 50 give countryY = 78.
			countryY = drawY + lineOffsets.length * BitmapFont.lineHeight( countryFont ) + 8;
			countryX = ( W - countryFlags[ 0 ].getWidth() ) >> 1;
			arrowY = countryY + ( countryFlags[ 0 ].getHeight() >> 1 );
			countryNameY = countryY + countryFlags[ 0 ].getHeight() + 4;

			
			/* draw "NAME:" */
			
			drawY += countryY - drawY + countryFlags[ 0 ].getHeight() + BitmapFont.lineHeight( countryFont ) + 8;
			
			int nameLabelFont =
				BitmapFont.registerImage( GameUtils.loadImage( 127 ) );
			nameFont = BitmapFont.registerImage( GameUtils.loadImage( 118 ) );
			BitmapFont.setSpacing( nameFont, 1, 0 );
			drawY += 3;
			int nameLabelWidth = BitmapFont.stringWidth( nameLabelFont, "NAME:" );
			// The box fits 12 'A' advances plus 9 px of padding, and is one nameFont line plus 8
			// px tall.
			int nameBoxWidth = 9 + BitmapFont.charAdvance( nameFont, 'A' ) * 12;
			int nameBoxHeight = 8 + BitmapFont.lineHeight( nameFont );
			// Centres label, 3 px gap and box as one group and returns the box's left edge. With W
			// = 176, label 30 and box 93, dx = 88 - 63 + 30 = 55.
			int dx = (W >> 1) - ( (nameLabelWidth + nameBoxWidth + 3) >> 1 ) + nameLabelWidth;

			BitmapFont.drawString( g, nameLabelFont, "NAME:", dx - 3, drawY + 4, Graphics.TOP | Graphics.RIGHT );
			BitmapFont.releaseImage( nameLabelFont );
			// The field starts without text at the measured box; the 12 passed here is the same
			// count used to size the box.
			nameField = new TextField( null, 12, dx, drawY, nameBoxWidth, nameBoxHeight, nameFont, 1 );
			nameField.setBackgroundColor( 0x9F9F9F );
			nameField.setBorderColor( 0xFFF9C573 );
			goFont = BitmapFont.registerImage( GameUtils.loadImage( 122 ) );
			BitmapFont.setSpacing( goFont, 0, 0 );
			// The button is centred horizontally; goY is its bottom edge because paint anchors it
			// at BOTTOM, leaving 4 px below it.
			goWidth = 6 + BitmapFont.stringWidth( goFont, "LETS GO!" );
			goHeight = 8 + BitmapFont.lineHeight( goFont );
			goX = ( getWidth() - goWidth ) >> 1;
			goY = getHeight() - 4;
			leftArrow = GameUtils.loadImage( 68 );
			rightArrow = GameUtils.loadImage( 71 );
		} catch( IOException e ) {
			e.printStackTrace();
		}
	}
	
	
	private int goFont;
	private int goX;
	private int goY;
	private int goWidth;
	private int goHeight;
	/**
	 * Only shows the button pushed; the action itself runs on release.
	 */
	public final void keyPressed( int keyCode ) {
		int action = getGameAction( keyCode );
		
		if( action == Canvas.FIRE && mode == 1 && ready ) {
			goPressed = true;
			repaint();
		}
	} 
	
	public final void keyReleased( int keyCode ) {
		int action = getGameAction( keyCode );
		
		// Mode 0: FIRE leaves the name field, and every other key edits it.
		if( mode == 0 ) {
			if( action == Canvas.FIRE ) {
				nameField.setBordered( false );
				mode = 1;
				// Digit key actions are turned on when leaving the field and off when entering it,
				// so these calls must stay paired with the mode changes.
				setDigitKeyActions(true);
				repaint();
			} else { 
				/* communicate move to text box */
				nameField.keyPressed( action, keyCode );
				repaint();
			}
		} else { /* mode == 1 */
			switch( action ) {
				case Canvas.UP: {
					// Moving up to the name field is only allowed after a country has been
					// confirmed.
					if( ready ) {
						mode = 0;
						setDigitKeyActions(false);
						nameField.setBordered( true );
						repaint();
					}
				} break;
				case Canvas.LEFT: {
					if( selectedIndex > 0 ) { selectedIndex--; repaint(); }
				} break;
				case Canvas.RIGHT: {
					if( selectedIndex < 23 ) { selectedIndex++; repaint(); }
				} break;
				case Canvas.FIRE: {
					// The first FIRE confirms the country and moves focus to the name field,
					// without submitting.
					if( !ready ) {
						ready = true;
						mode = 0;
						setDigitKeyActions(false);
						nameField.setBordered( true );
						repaint();
						return;
					}
					goPressed = false;
					repaint();
					// finished
					String playerName = nameField.getText();
					// With an empty name nothing is saved and the screen stays.
					if( playerName.length() > 0 ) {
						/* create new player */
						OwnerData od = OwnerData.getInstance();
						
						/* set default data */
						od.setOwner( playerName, 20000, selectedIndex );
						mainApp.changeScreen( -1, null );
					}
				} break;
			}
		}
	}
	
	public final void setListener( MainBC mainApp ) {
		this.mainApp = mainApp;
	}
	
	public final void pause() {
			
	}
	
	public final void resume() {
			
	}
	
	public final void release() {
			
	}
	
	public final void paint( Graphics g ) {
		
		final int W = getWidth();
		final int H = getHeight();
		
		g.drawImage( backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
		// keep only the selected flag loaded
		if( countryFlags[ selectedIndex ] == null ) {
			for( int i = 0; i < countryFlags.length; i++ )
			{
			    countryFlags[ i ] = null;
			}
			try {
				countryFlags[ selectedIndex ] = GameUtils.loadImage( flagImageIds[ selectedIndex ] );
			} catch( IOException e ) {
			}
		}
		/* draw selector rectangle */
		if( !ready ) {
			g.setColor( 0xFFD39B0A );
			g.drawRect( countryX - 1, countryY - 1, countryFlags[ selectedIndex ].getWidth() + 1, countryFlags[ selectedIndex ].getHeight() + 1 );
		}
		g.drawImage( countryFlags[ selectedIndex ], countryX, countryY, Graphics.TOP | Graphics.LEFT );
		// The right arrow is hidden at the last country and the left arrow at the first.
		if( selectedIndex == 0 ) {
			g.drawImage( rightArrow, W - 3, arrowY, Graphics.VCENTER | Graphics.RIGHT );
		} else if( selectedIndex == 23 ) {
			g.drawImage( leftArrow, 5, arrowY, Graphics.VCENTER | Graphics.LEFT );
		} else {
			g.drawImage( rightArrow, W - 3, arrowY, Graphics.VCENTER | Graphics.RIGHT );
			g.drawImage( leftArrow, 5, arrowY, Graphics.VCENTER | Graphics.LEFT );
		}
		
		BitmapFont.drawString( g, countryFont, countryNames[ selectedIndex ], W >> 1, countryNameY, Graphics.TOP | Graphics.HCENTER );
		
		nameField.paint( g );
		
		// The button's states follow ready, whether focus is on the country row while ready, and
		// goPressed.
		GameUtils.setColors( 0xFFD39B0A, 0xFFF9C573, 0xFF9E7512 );
		GameUtils.drawButton( g, "LETS GO!", goFont, goX, goY, goWidth, goHeight, Graphics.BOTTOM | Graphics.LEFT, ready, mode == 1 && ready, goPressed );
		
	}
}

/*
 * Shows scrollable text for two screen types: type 0 shows the /help resource as one page, and
 * type 1 shows one of three tutorials split into titled pages. The constructor loads the text, and
 * showNotify builds the static background and fonts; for tutorials it also wraps the current page
 * and installs three options. Key handlers scroll lines, turn pages, toggle an options popup and
 * call finish, which passes the args stored by init back to the listener. paint draws the back
 * buffer, the clipped visible lines, scroll arrows, soft-key labels and the popup, and hideNotify
 * frees what layoutScreen allocated.
 */
package app.race;

import app.core.GameUtils;
import app.ui.FullScreenCanvas;
import com.ralvidor.bc.midlet.MainBC;
import ui.BitmapFont;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TutorialScreen extends FullScreenCanvas implements ScreenLifecycle {
	
	/**
	 * screenType 0 ignores var. For type 1, a var outside 0..2 loads nothing and leaves title and
	 * pages null.
	 */
	public TutorialScreen( int type, int var )
	{
	    this.screenType = type;
	    
	    switch( screenType )
	    {
	        case 0: // pocket guide
	            title = "POCKET GUIDE";
	            loadText( "/help" );
	            break;
	            
        case 1: // tutorial
            switch (var)
            {
                case 0:
                    title = "Visit Stables";
                    loadPages( "/tut_stable.txt" );
                    break;
                case 1:
                    title = "Calendar";
                    loadPages( "/tut_racecal.txt" );
                    break;
                case 2:
                    title = "WAGERS";
                    loadPages( "/tut_wager.txt" );
                    break;
            }
        }
	}
		
    /**
     * Only keeps args, so finish can hand them back to the listener.
     */
    public final void init( int screenType, Object[] args ) 
    {
        this.args = args;
    }
    
	public int screenType;
	
	/**
	 * Body text per page; for tutorials, headings[i] titles pages[i].
	 */
	private String[] pages;
	private String[] headings;
	
	/* size and placement of memo */
	/** bottom y of the message */
	private int textBottom;
	/* top y of the message */
	private int textTop;
	/** bottom Y of header */
	private int headerBottom;
	private int textRight;
	private int margin;
	/** y of the footer */
	private int footerY;
	
	/* images */
	private Image upArrow;
	private Image downArrow;
	/** font for the BACK / option buttons */
	private int buttonFont;
	private int bodyFont;
	/**
	 * Starts at -1 because only tutorials register it, which lets hideNotify skip it for the
	 * guide.
	 */
	private int titleFont = -1;
	/**
	 * Font used for a soft-key label while its key is held.
	 */
	private int selectedFont;
	private String title;
	/** first visible line */
	private int scrollLine;
	/** for the memos, there can be multiple pages */
	private int pageIndex;
	/**
	 * Number of body lines that fit in the text area, computed in layoutScreen.
	 */
	private int visibleLines;
	/**
	 * Start index of each wrapped line in the current page; paint draws each line up to the next
	 * offset.
	 */
	private int[] lineOffsets;
	private boolean okPressed;
	
	// options menu
	private String[] options;
	private boolean optionMode;
	private boolean backPressed;
	private boolean optionsPressed;
	/**
	 * Starts at -1 for the same reason as titleFont.
	 */
	private int optionFont = -1;
	// selected option
	private int optionIndex;
	/**
	 * Widest option label plus 6 px, used as the popup width.
	 */
	private int optionsWidth;
	private int optionRowHeight;
		
	Object[] args;
    private MainBC listener;
    
	
	/**
	 * Reads the whole resource in 256-char chunks into a single page.
	 */
	private void loadText( final String filename ) 
	{
	    char[] c = new char[256];
		InputStream in;
		InputStreamReader reader;
		StringBuffer sb = new StringBuffer();
		int count;
		
		try {
			in = getClass().getResourceAsStream( filename );
			reader = new InputStreamReader( in );
			
			while( ( count = reader.read( c, 0, c.length ) ) != -1 )
			{
			    sb.append( c, 0, count );
			}
			
			reader.close();
			
			this.pages = new String[ 1 ];
			pages[ 0 ] = sb.toString();
			
		} catch( Exception e ) { 
		    // Any failure leaves an empty page array.
		    pages = new String[0];
		}
	}
	
	/**
	 * Splits the resource into pages. The first line is a heading, following non-empty lines form
	 * the body, and a blank line closes the page so the next line is a heading. For example, "A /
	 * x / y / blank / B / z" gives headings [A, B] and pages ["x\ny\n", "z\n"].
	 */
	public final void loadPages( final String resource )
	{
		try 
		{
			InputStream is = getClass().getResourceAsStream( resource );
			InputStreamReader reader = new InputStreamReader( is );
			StringBuffer sb = new StringBuffer();
			Vector headingVec = new Vector();
			Vector bodyVec = new Vector();
			boolean isHeading = true;
			String s;
			
			while( ( s = readLine( reader ) ) != null ) 
			{					
				if( isHeading )
				{
				    headingVec.addElement( s );
				    isHeading = false;
				}
				else
				{
				    if( s.length() > 0 )
				    {
				        sb.append( s ).append( '\n' );
				    }
				    else
				    {
				        // A second blank line in a row is read as an empty heading, because
				        // isHeading is already true.
				        bodyVec.addElement( sb.toString() );
				        sb.setLength( 0 );
				        isHeading = true;
				    }
				}
				
			}
			
			// Keeps the last page when the text does not end with a blank line.
			if( sb.length() > 0 ) {
			    bodyVec.addElement( sb.toString() );
			}
			
			pages = new String[ bodyVec.size() ];
			headings = new String[ headingVec.size() ];
			
			headingVec.copyInto( headings );
			bodyVec.copyInto( pages );
			is.close();
		}
		catch( IOException e )
		{
			// On a read error both arrays are empty, so the page count is zero.
			pages = new String[ 0 ];
			headings = new String[ 0 ];
		}
	}
	
	/**
	 * Reads one line, dropping '\r' and stopping at '\n'. A blank line returns "", while end of
	 * stream returns the partial line, or null if nothing was read, which ends the loop in
	 * loadPages.
	 */
	private static final String readLine( final InputStreamReader in ) throws IOException {
		StringBuffer sb = new StringBuffer();
		boolean lineRead = false;
		int c;
		
		while( !lineRead ) {
			c = in.read();
			switch( c ) {
				// end of stream
				case -1: {
					return ( sb.length() > 0 ) ? sb.toString() : null;	
				}
				case '\r': break;
				case '\n': {
					lineRead = true;
				} break;
				default: {
					sb.append( (char)c );
				} break;
			}
		}
		return sb.toString();
	}
	
	private void layoutScreen()
	{
		try
		{
			final int W = getWidth();
			final int H = getHeight();
			
			backBuffer = GameUtils.getBufferImage( W, H );
			Graphics g = backBuffer.getGraphics();
			g.setColor( 0 );
			g.fillRect( 0, 0, W, H );
			
			int drawY = 0;
			
			/* small logo */
			Image tempImg = GameUtils.loadImage( 72 );
			g.drawImage( tempImg, 0, 0, Graphics.TOP | Graphics.LEFT );
			drawY += tempImg.getHeight();
			// Bottom of the logo, used as the top anchor of the up arrow.
			headerBottom = drawY;
			
			/* tabs + side border */
			tempImg = GameUtils.loadImage( 70 );
			g.drawImage( tempImg, 0, drawY, Graphics.TOP | Graphics.LEFT );
			drawY += tempImg.getHeight();
			g.drawImage( GameUtils.loadImage( 69 ), 0, drawY, Graphics.TOP | Graphics.LEFT );
			tempImg = null;
			int headerFont = BitmapFont.registerImage( GameUtils.loadImage( 120 ) );
			BitmapFont.setSpacing( headerFont, -5, 0 );
			BitmapFont.drawString( g, headerFont, title, W - 4, 2, Graphics.TOP | Graphics.RIGHT );
			BitmapFont.releaseImage( headerFont );
			
			// The guide and the tutorials use different body font images.
			bodyFont = BitmapFont.registerImage( GameUtils.loadImage( screenType == 0 ? 127 : 122 ) );
			BitmapFont.setSpacing( bodyFont, 0, 2 );
			buttonFont = BitmapFont.registerImage( GameUtils.loadImage( 123 ) );
			BitmapFont.setSpacing( buttonFont, -2, 0 );
			selectedFont = BitmapFont.registerImage( GameUtils.loadImage( 119 ) );
			BitmapFont.setSpacing( selectedFont, -2, 0 );
			margin = 5;
			textTop = drawY;
			// Keeps one buttonFont line at the bottom for the Back and Options labels.
			textBottom = H - BitmapFont.lineHeight( buttonFont );
			textRight = W - margin;
			footerY = textBottom;
			upArrow = GameUtils.loadImage( 73 );
			downArrow = GameUtils.loadImage( 67 );
			
			switch( screenType )
			{
				case 0:
					// For example, a 240 px text area with 12 px body lines gives 20 lines.
					visibleLines = ( textBottom - textTop ) / BitmapFont.lineHeight( bodyFont );
					// wrap the text into display lines
					lineOffsets = BitmapFont.wrapLines( pages[ 0 ], bodyFont, textRight - margin, false );
					break;
					
				case 1:
					optionFont = BitmapFont.registerImage( GameUtils.loadImage( 128 ) );
					BitmapFont.setSpacing( optionFont, -2, 0 );
					titleFont = BitmapFont.registerImage( GameUtils.loadImage( 129 ) );
					BitmapFont.setSpacing( titleFont, 0, 1 );
					optionRowHeight = 2 + BitmapFont.lineHeight( optionFont );
					// Reserves two title lines for the page heading; with area 240, title 12 and
					// body 14, (240 - 24) / 14 = 15 lines.
					visibleLines = ( ( textBottom - textTop ) - ( BitmapFont.lineHeight( titleFont ) << 1 ) )/ BitmapFont.lineHeight( bodyFont );
					break;
			}
		}
		catch( IOException e ) {
			
		}
	}
	
	/**
	 * For tutorials, the page is rewrapped at the current pageIndex, so the page is kept across a
	 * hide and show but scrolling restarts at the top.
	 */
	protected final void showNotify() {
		layoutScreen();

		switch( screenType )
		{
			case 1:
				showPage( pageIndex );
				setOptions( new String[] { "Next", "SKIP", "DISABLE ALL TUTORIALS" } );
				break;
		}
	}
	
	/**
	 * Wraps page i with the current body font and scrolls to its top; layoutScreen must have run
	 * first so that bodyFont and the margins are set.
	 */
	private void showPage( int i ) {
		lineOffsets = BitmapFont.wrapLines( pages[ i ], bodyFont, textRight - margin, false );
		scrollLine = 0;
		pageIndex = i;
	}
	
	/**
	 * Closes the popup, selects the first entry and measures the popup width from the widest
	 * label.
	 */
	private void setOptions( final String[] options )
	{
		optionMode = false;
		optionIndex = 0;
		this.options = options;
		optionsWidth = 0;
		
		for( int i = 0; i < options.length; i++ ) 
		{
			if( 6 + BitmapFont.stringWidth( optionFont, options[ i ] ) > optionsWidth )
			{
				optionsWidth = 6 + BitmapFont.stringWidth( optionFont, options[ i ] );
			}
		}
	}

	
	
	protected final void hideNotify() {
		backBuffer = null;
		upArrow =
		downArrow = null;
		if( titleFont != -1 ) BitmapFont.releaseImage( titleFont );
		if( bodyFont != -1 ) BitmapFont.releaseImage( bodyFont );
		if( buttonFont != -1 ) BitmapFont.releaseImage( buttonFont );
		if( selectedFont != -1 ) BitmapFont.releaseImage( selectedFont );
		if( optionFont != -1 ) BitmapFont.releaseImage( optionFont );
		titleFont = bodyFont = buttonFont = selectedFont = optionFont = -1;
	}
	
	/**
	 * In the popup, UP and DOWN move the selection within bounds; otherwise they scroll three
	 * lines.
	 */
	public final void keyPressed( int keyCode ) {
		int action = getGameAction( keyCode );
		
		if( optionMode )
		{
			if( action == UP ) {
				if( optionIndex > 0 ) optionIndex--;
			} else if( action == DOWN ) {
				if( optionIndex < this.options.length - 1 ) optionIndex++; 
			}
		} else {
			if( action == UP ) {
				scrollLine -= 3;
				if( scrollLine < 0 ) scrollLine = 0;
			} else if( action == DOWN ) {
				scrollLine += 3;
				// Stops when the last line reaches the bottom: with 20 lines and 15 visible,
				// scrolling from 3 to 6 is clamped to 5, and to 0 when all lines fit.
				if( scrollLine + visibleLines > lineOffsets.length ) {
					scrollLine = lineOffsets.length - visibleLines;
					if( scrollLine < 0 ) scrollLine = 0;
				}
			}
		}
		
		
		// The pressed flags only change the drawing; they are cleared and acted on in keyReleased.
		if( action == FIRE ) {
			okPressed = true;	
		} else if( action == 30 ) { // back soft key
			backPressed = true;
		} else if( action == 31 ) { // options soft key
			optionsPressed = true;
		}
		
		repaint();
	}
	
	/**
	 * Only UP and DOWN repeat, reusing keyPressed so a held key keeps scrolling or moving the
	 * selection.
	 */
	public final void keyRepeated( int keyCode )
	{
		int button = getGameAction(keyCode);
		switch( button )
		{
		case UP:
		case DOWN:
			keyPressed( keyCode );
			break;
		}

	}
	
	private Image backBuffer;
	
	public final void keyReleased( int keyCode ) {
		int action = getGameAction( keyCode );
		// the layout of the button depends on the screen we are in
		
		if( action == 30 ){
			backPressed = false;
			
			if( screenType != 1 ){
				finish();
			} else {
				if( pageIndex <= 0 ) {
					finish();
				} else {
					showPage( pageIndex - 1 );
				}
			}
		} else if( action == 31 ) { // option command
			optionsPressed = false;
			if( options != null ) {
				// With a single option, the key runs it at once; with several it opens or closes
				// the popup.
				if( options.length == 1 ) {
					handleOption( options[ 0 ] );
				} else {
					optionMode = !optionMode;
				} 	
			} else {
				optionMode = false;
			}
		} else if( action == FIRE ) {
			// user selects the current option
			okPressed = false;
			// FIRE only acts in tutorials: it runs the selected option in the popup, and otherwise
			// goes to the next page or finishes after the last page.
			if( screenType == 1 ) {
				if( optionMode ) {
					optionMode = false;
					handleOption( options[ optionIndex ] );
				} else {
					if( pageIndex < headings.length - 1 ) { 
						showPage( pageIndex + 1 );
					} else {
						finish();						
					}
				}
			}
		}
		repaint();
	}

	/**
	 * == compares references. The labels match because they come from the literal array in
	 * showNotify, and identical string literals are the same interned object.
	 */
	private void handleOption( final String s ){
		if( s == "Next" ) {
			if( pageIndex < headings.length - 1 )  { 
				showPage( pageIndex + 1 );
			} else {
				finish();
			}
		} else if( s == "SKIP" ) {
			// do not show the rest of the tutorials, realize that the user finished
			finish();
		} else if( s == "DISABLE ALL TUTORIALS" ){
			// Clears the shared flag before leaving.
			GameUtils.tutorialsOn = false;
			finish();
		}
	} 
	
	/**
	 * Does nothing until setListener has been called; otherwise it returns control with the args
	 * saved by init.
	 */
	private void finish() {
		if( listener != null )
		{
		    listener.changeScreen( -1, args );
		}
	}
	
	public final void pause() {
		
	}
	
	public final void resume() {
		
	}
	
	public final void release() {
		
	}
	
	public final void setListener( MainBC mainApp ) {
		this.listener = mainApp;
	}
	
	public final void paint( Graphics g ) {
		int textY;
		final int W = getWidth();
		final int H = getHeight();
		
		g.setClip( 0, 0, W, H );
		textY = textTop + 1;
		// The last line index plus one; with 20 lines, 15 visible and scrollLine 5 it is 20.
		int lastVisibleLine = scrollLine + ( ( visibleLines < lineOffsets.length ) ? visibleLines : lineOffsets.length );
		g.drawImage( backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
		// Body text is clipped to the area between the margins, textTop and textBottom.
		g.clipRect( margin, textTop, textRight - margin, textBottom - textTop ); // clip	
		
		/* special case for the tutorial */
		if( screenType == 1 ) {
			// The heading takes the top of the area, and the body moves down by its height plus 2.
			BitmapFont.drawString( g, titleFont, headings[ pageIndex ], margin, textTop, Graphics.TOP | Graphics.LEFT );
			textY += BitmapFont.lineHeight( titleFont ) + 2;
		}
		
		// scroll the memo			

		for( int i = scrollLine; i < lastVisibleLine; i++ ) {
			// The last wrapped line has no next offset, so it runs to the end of the page.
			if( i + 1 == lineOffsets.length ) {
				BitmapFont.drawString( g, bodyFont, pages[ pageIndex ], lineOffsets[ i ],
									   pages[ pageIndex ].length() - lineOffsets[ i ], margin, textY, Graphics.TOP | Graphics.LEFT );
			} else {
				BitmapFont.drawString( g, bodyFont, pages[ pageIndex ], lineOffsets[ i ], lineOffsets[ i + 1 ] - lineOffsets[ i ],
									   margin, textY, Graphics.TOP | Graphics.LEFT );
			}
			textY += BitmapFont.lineHeight( bodyFont );
		}
		
		// The clip is reset so the arrows and labels outside the text area are drawn.
		g.setClip( 0, 0, W, H );		
		// draw the arrows
		if( scrollLine > 0 ) {
			g.drawImage( upArrow, W - 1, headerBottom, Graphics.TOP | Graphics.RIGHT );
		}
		if( lastVisibleLine < lineOffsets.length ) {
			// In tutorials the down arrow sits above the footer; in the guide it reaches the
			// screen bottom.
			g.drawImage( downArrow, W - 1, ( screenType == 1 ) ? footerY : H, Graphics.BOTTOM | Graphics.RIGHT );
		}
		
		// drawing button back 
		BitmapFont.drawString( g, backPressed ? selectedFont : buttonFont, "Back", 0, H, Graphics.BOTTOM | Graphics.LEFT );
		// With several options the right soft key reads Options; with one it shows that option's
		// own label.
		if( options != null ) {
			if( options.length > 1 ) {
				BitmapFont.drawString( g, optionsPressed ? selectedFont : buttonFont, "Options", W, H, Graphics.BOTTOM | Graphics.RIGHT );
			} else if( options.length == 1 ) {
				BitmapFont.drawString( g, optionsPressed ? selectedFont : buttonFont, options[ 0 ], W, H, Graphics.BOTTOM | Graphics.RIGHT );
			}
			// draw box with options
			if( optionMode && options.length > 1 ) {
				GameUtils.setColors( 0xFFD39B0A, 0xFFF9C573, 0xFF9E7512 );
				int bx, by, bw, bh;
				
				bw = optionsWidth;
				// Each row takes optionRowHeight plus 2 px of spacing, and the popup is centred on
				// the screen.
				bh = options.length * ( optionRowHeight + 2 );
				bx = ( W - bw ) >> 1;
				by = ( H - bh ) >> 1;
				// draw dark filled border
				g.setColor( 0x000000 );
				// A black block, a grey frame around it, then a black inner fill form the popup
				// background.
				g.fillRect( bx, by, bw + 4, bh + 2 );
				// draw inner border with this color
				g.setColor( 0x7F7F7F );
				g.drawRect( bx - 2, by - 2, bw + 3, bh + 1 );
				// fill it
				g.setColor( 0 );
				g.fillRect( bx - 1, by - 1, bw + 2, bh );
				// draw button
				for( int i = 0; i < options.length; i++ ) {
					// Each row is drawn as a button; the selected row is highlighted and drawn
					// pushed while FIRE is held.
					GameUtils.drawButton( g, options[ i ], optionFont, bx, by, bw, optionRowHeight, Graphics.TOP | Graphics.LEFT, true, optionIndex == i, optionIndex == i && okPressed );
					by += optionRowHeight + 2;	
				}
			}
		}
	}
	
	
}

package app.race;

import com.ralvidor.bc.midlet.MainBC;

import horse.store.BetTypeNames;
import horse.store.RaceCalendar;
import horse.store.RaceEntry;

import app.core.GameUtils;
import app.ui.FullScreenCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import sound.SoundErrorListener;
import ui.BitmapFont;

/**
 * Plays the animated race.
 */
public class RaceCanvas extends FullScreenCanvas implements ScreenLifecycle, Runnable, SoundErrorListener {

	// IDs of the images that make up the fonts
	private int	titleFont		= -1,
				textFont		= -1,
				timeFont		= -1,
				infoFont		= -1,
				bannerFont		= -1;

	/** The width of each horse's sprite. */
	private int	frameWidth;

	/** The height of each horse's sprite. */
	private int	frameHeight;
	
	/** The image drawn at the camera position before the first section of the race. */
    private Image	horseBlankImage;

    /** The image of the starting gate. */
    private Image	startGateImage;

	/** The lane image drawn while the horses are still. */
	private Image	horseStillImage;

	/** The lane image drawn while the horses are moving. */
	private Image	horseRunImage;

	/** The y-position at which the start gate is drawn. */
	private int	startGateY;

	/** true if the horses are currently still. */
	private boolean	staticFrame;

	/** The class's double-buffered graphics object. */
	private Graphics graphicsContext;

	/** The background graphic for the text. */
	private Image	headerImage;

	/** The ground graphic tiled behind the horses. */
	private Image	groundImage;

	/** The width of each part of the ground graphic. */
	private int		groundTileWidth;

	/** The position at which to draw the next part of the ground. */
	private int		groundOffset;

	/** The height of the header banner. */
	private int		headerHeight;

	/** A buffered view of the track graphic. */
	private Image	trackImage;

	/** The x-position of the edge of the buffered track graphics. */
	private int		viewOffsetX;

	/** The y-position at which the track buffer is drawn. */
	private int		trackY;

	/** The base y-position of the horse labels within the track buffer. */
	private int		laneBaseY;

	/** The image of the running horses. */
	private Image[]	horseFrames	= new Image[4];
	
	/** The sprite sheet used to draw the positions of the horses on the left of the screen */
	private Image	positionSheet;

	/** The width of each position graphic in positionSheet. */	
	private int		positionCellWidth;

	/** The hight of each position graphic in positionSheet. */	
	private int		positionCellHeight;
	
	/** A sprite sheet of the horse numbers. */	
	private Image	horseNumberImage;

	/** The width of each horse's number in the number sprite sheet. */	
	private int		horseNumberWidth;

	/** The height of each horse's number in the number sprite sheet. */	
	private int		horseNumberHeight;
	
	/** A sprite sheet of the horse body numbers. */	
	private Image	horseBodyImage;

	/** The width of each horse's body number in the number sprite sheet. */	
	private int		horseBodyWidth;

	/** The height of each horse's body number in the number sprite sheet. */	
	private int		horseBodyHeight;

	/** The marker drawn at each section of the track. */
    private Image	lapMarkerImage;

	/** The marker drawn at the finish. */
    private Image	finishMarkerImage;
	
	/** The progress graphic shown after a quarter of the race. */	
	private Image	quarterImage;

	/** The progress graphic shown after half of the race. */	
	private Image	halfImage;

	/** The progress graphic shown after three quarters of the race. */	
	private Image	threeQuarterImage;

	/** The offset at which the progress graphics are drawn in the track buffer. */
	private int		flagOffsetX,
					flagOffsetY;

	/** The formatted time that the race has been running. */
	StringBuffer	timeBuffer		= new StringBuffer();

	/** A reusable string buffer. */
	StringBuffer	textBuffer		= new StringBuffer(50);

	/** true if headerImage needs to be redrawn */
	private boolean	headerDirty	= true;

	/** true if trackImage needs to be updated */
	private boolean	statsDirty	= true;

	/** The width of the visible part of the canvas. */
	private int canvasWidth;

	/** The bottom of the visible part of the canvas. */
	private int canvasHeight;

	/** The data for the race being run. */
    RaceEntry	raceData;

	/** The number of horses in the race. */
	private int	horseCount;
    
    /** The screen x-position of each horse in 16:16 fixed point. */
    private int[]	horseScreenX	= new int[14];

	/** The vertical offset of each horse in 16:16 fixed point. */
    private long[]	horseScreenY		= new long[14];

	/** The head start of each horse, used up over the first frames of the race. */
    private int[]	horseBoost		= new int[14];

	/** The label position of each horse in the track buffer. */
	private int[]	horseDrawX		= new int[14],
					horseDrawY		= new int[14];

	/** The animation phase of each horse in the range 0 to 2047. */
    private int[]	horseAnimPhase	= new int[14];

	/** The distance each horse has run, in 8:8 fixed point. */
    private int[]	horsePosition	= new int[14];

	/** The lane position of each horse, in 8:8 fixed point. */
    private int[]	horseLane	= new int[14];

	/** The animation sprite sheet for each horse. */
    private int[]	horseSpriteIndex	= new int[14];
    
	/** The amount of time that the race has been run for in milliseconds. */
    private long	raceClock;

    /** The position of the current lead horse. */
	private int		leaderPosition;

	/** The tracking position of the camera. */
	private int		leaderMarker;

	/** The left of the visible part of the track. */
	private int		cameraOffset;

	/** The length of the race in track units. */
	private int		raceLength;
	
	/** The canvas's current clipping window values. */
	private int clipX, clipY, clipWidth, clipHeight;
	
	/** The horses ordered by position, with element 0 containing the leader. */
	private int[]	rankOrder		= new int[14];
	
	/** true if the track buffer is drawn. */
	private boolean	trackShown	= false;

	/** true if the track buffer scrolls with the horses. */
	private boolean	trackScrolling	= false;
	
	/** The number of sections of the track completed so far. */
	private int		lapIndex		= 0;
	
	/** The screen position of the current marker in 8:8 fixed point. */
	private int		markerX;
	
	/** Pre-calculated value for converting from horse movement units to pixels. */
	private int		scaleFactor;
	
	/** The number of pixels to move the camera per unit of horse position. */
	private int		pixelScale;
	
	/** The number of screen pixels, in 16:16, per unit of horse lane position. */
	private int		laneScale;
	
	/** The MIDlet to return to when the race ends. */
    private MainBC	midletMain;
	
	/** Set when a sound error is reported. */
	private boolean	finishedFlag;
	
	/** true if the canvas is currently visible. */
	private boolean	visibleFlag		= false;

	/** Is the canvas paused? */
	private boolean	pausedFlag		= false;

	/** Used to ensure that the canvas has finsished with the Graphics reference when stopped. */
	private boolean	pauseAckFlag	= false;

	/** Is a banner shown in the middle of the screen? */
	private boolean bannerShown;

	/** The first line of the banner. */
	private String	bannerTitle;

	/** The second line of the banner. */
	private String	bannerText;

	/** The x-position at which to draw the banner when it scrolls onto the screen. */
	private int		bannerX;
	
	/** true to abandon the race while it is paused. */
	private boolean	abortFlag		= false;
	
	/** true if the canvas is currently loading. */
	boolean	loadingFlag		= false;

	/** true once the loading animation has been drawn. */
	boolean	loadedFlag		= false;

	/** The sprite sheet of the loading dots. */
    private Image	overlayImage;

	/** The image shown on the loading screen. */
    private Image	splashImage;

	/** The most recently loaded image during the intro. */
	private Image	loadingImage;

	/** The current frame of the loading dots animation. */
	private int		loadingFrame;

    /** The sprite column of each dot in each frame of the loading animation. */
	private static final byte loadingDots[][] = {
		{2, 3, 3, 3, 3}, {1, 2, 3, 3, 3}, {0, 1, 2, 3, 3},
		{0, 0, 1, 2, 3}, {0, 0, 0, 1, 2}, {0, 0, 0, 0, 1},
		{0, 0, 0, 0, 0}, {1, 0, 0, 0, 0}, {2, 1, 0, 0, 0},
		{3, 2, 1, 0, 0}, {3, 3, 2, 1, 0}, {3, 3, 3, 2, 1},
		{3, 3, 3, 3, 2}, {3, 3, 3, 3, 3}};


	/**
	 * Create the race screen.
	 */
    public RaceCanvas() {
		canvasWidth		= getWidth();
		canvasHeight	= getHeight();
		
		graphicsContext	= getGraphics();
	}

	/**
	 * Prepare the race screen to be run.
	 * @param screenId The screen ID.
	 * @param arguments The arguments; the first is the race data.
	 */
	public final void init(int screenId, Object[] arguments)
	{
		raceData	= (RaceEntry)arguments[0];
		loadingFlag	= true;

		// the run method loads the screen and begins the race
		new Thread(this).start();

		// generate tick events
		new InitThread(this).start();
	}

	/**
	 * Set the MIDlet to return to when the race ends.
	 * @param midlet The MIDlet.
	 */
	public final void setListener(MainBC midlet)
	{
		midletMain	= midlet;
	}

	/**
	 * Suspend the race canvas.
	 */
	public final void pause()
	{
		// Blocks the caller until the race thread acknowledges the pause. It does that while
		// waiting in a pause (the intro, the start-gate walk or the race loop), or when runRace has
		// ended.
		if(!pausedFlag)
		{
			pausedFlag	= true;

			// wait for acknowledgement that the pause message has been processed
			while(!pauseAckFlag)
				try { Thread.sleep(10); }
				catch(InterruptedException ex) {}
		}
	}

	/**
	 * Unpause the race canvas.
	 */
	public final void resume()
	{
		// Wakes the race thread from wait(1000); without the notify it would resume only at the
		// next one-second timeout.
		pausedFlag	= false;

		// notify the thread running the canvas
		synchronized(this) { this.notifyAll(); }
	}

	/**
	 * Clean up the race screen before it's abandoned.
	 * This method is part of the Screen interface.
	 */
    public final void release() {}

	/**
	 * Load the canvas resources so that they can be used.
	 */
    protected final void showNotify()
	{
		// load the text font
        try {
			textFont	= BitmapFont.registerImage(GameUtils.loadImage(123));
			BitmapFont.setSpacing(textFont, -2, 0);
		}
        catch(Exception ex) {}

		// While loading, only the dot sheet is needed; run() loads the race images once the intro
		// ends.
		if(loadingFlag)
			loadOverlay();
		else
			loadResources();

		visibleFlag		=
		headerDirty		= true;

		if(pausedFlag)
			resume();
	}

	/**
	 * Clean up the race screen when it is hidden, so that the player
	 * has more memory available.
	 */
    protected final void hideNotify()
	{
		visibleFlag	= false;
		// Pause first, so the race thread has stopped drawing before the images it uses are set to
		// null.
		pause();
		releaseResources();
	}

	/**
	 * Load the resources needed to display the loading animation overlay.
	 */
	private void loadOverlay()
	{
		try
		{
            overlayImage = GameUtils.loadImage(65);
		}
        catch(IOException ex) {}
	}

	/**
	 * Load the race resources.
	 */
	void loadResources()
	{
		try
		{
			try
			{
				System.gc();
				Thread.sleep(50);
			}
	        catch(InterruptedException ex) {}

	        // headerImage doubles as the loaded marker: releaseResources nulls it, so returning to
	        // the screen reloads everything.
	        if(headerImage == null) // make sure that screen data hasn't already been loaded
			{
				// load the background images
				buildBackground();
		        
				// load the font images into memory and set the spacing between letters
				loadFonts();

				onFontsLoaded();
			}
		}
		catch(Exception ex) {}
	}

	/**
	 * Build the background image of the screen and load the race graphics.
	 */
	private void buildBackground() throws IOException
	{
		// get the background banner to fill the top of the graphic, and use the 
		// height of this graphic as a reference point for drawing other elements
		Image graphic = GameUtils.loadImage(94);
		headerImage = GameUtils.getBufferImage(graphic.getWidth(), graphic.getHeight());
		Graphics g = headerImage.getGraphics();

		// clear the background
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());

		// fill the background
		g.drawImage(graphic, 0, 0, Graphics.TOP | Graphics.LEFT);

		// store the height of the banner at the top of the screen
		headerHeight = graphic.getHeight();

		// draw the track graphic at the bottom of the banner
		graphic = GameUtils.loadImage(78);
		g.drawImage(graphic, 0, headerHeight, Graphics.TOP | Graphics.LEFT);
		// The track buffer is drawn so that its bottom lines up with the bottom of the banner.
		trackY = headerHeight - graphic.getHeight();

		// create a buffer to store the visible portion
		trackImage = Image.createImage(graphic.getWidth(), graphic.getHeight());

		// The label baseline sits a quarter of the banner height, plus 2 px, above the bottom of
		// the track buffer.
		laneBaseY = trackImage.getHeight() - (headerHeight >> 2);

		// move the lines slightly up the page
		laneBaseY -= 2;

		// get the ground graphic to appear behind the horses
		graphic = (raceData == null || raceData.active == 1) ? GameUtils.loadImage(26) : GameUtils.loadImage(105);
		groundImage = graphic;

		// store the width of each part of the ground
		groundTileWidth = graphic.getWidth();

		// load in the horse frames
		horseFrames[1]	=
		horseFrames[2]	=
		horseFrames[3]	=
		horseFrames[0]	= GameUtils.loadImage(58);

		// the horse sheet has 4 columns and 2 rows of frames
		frameWidth	= horseFrames[0].getWidth() / 4;
		// Four columns by two rows gives the 8 frames that phase >> 8 selects.
		frameHeight	= horseFrames[0].getHeight() / 2;

		// load in the graphics of the horse bodies and their numbers
		horseBodyImage	= GameUtils.loadImage(64);
		horseBodyWidth	= horseBodyImage.getWidth() / 7;
		horseBodyHeight	= horseBodyImage.getHeight() / 2;
		
		horseNumberImage	= GameUtils.loadImage(63);
		horseNumberWidth	= horseNumberImage.getWidth() / 7;	// 7 numbers per row
		horseNumberHeight	= horseNumberImage.getHeight() / 2;	// 2 rows

		// load the position numbers
		positionSheet	= GameUtils.loadImage(62);
		positionCellWidth	= positionSheet.getWidth() / 7;		// 7 numbers per row
		positionCellHeight	= positionSheet.getHeight() / 2;	// 2 rows

		// get the section and finish marker images
		lapMarkerImage		= GameUtils.loadImage(52);
		finishMarkerImage	= GameUtils.loadImage(27);
		
		// get the start of race images
		horseBlankImage	= GameUtils.loadImage(53);

		// choose the start gate graphic
		if(raceData.entryStatus == -1 && RaceCalendar.getSelected() == RaceCalendar.maxDay)
            startGateImage = GameUtils.loadImage(57);
		else
            startGateImage = GameUtils.loadImage(56);

        horseStillImage	= GameUtils.loadImage(55);
        horseRunImage	= GameUtils.loadImage(54);
		
		// get the progress graphics
        quarterImage		= GameUtils.loadImage(96);
        halfImage	= GameUtils.loadImage(97);
        threeQuarterImage	= GameUtils.loadImage(98);

		flagOffsetX	= threeQuarterImage.getWidth();
      	flagOffsetY	= (threeQuarterImage.getHeight() + 1) + 1;
        flagOffsetX	+= 2;

		// One track unit per 32 screen pixels; for example, 176 >> 5 = 5. laneScale is in 16:16:
		// the playfield height, less half a frame, divided over 11200 lane units.
		pixelScale		= canvasWidth >> 5;
		
		// calculate the number of screen pixels per fixed-point unit of horse lane position
		laneScale		= (((canvasHeight - headerHeight - (frameHeight >> 1)) << 16) / 11200);		
	}

	/**
	 * Load the screen's fonts.
	 */
    private void loadFonts() throws IOException
	{
        bannerFont = BitmapFont.registerImage(GameUtils.loadImage(126));
		BitmapFont.setSpacing(bannerFont, -5, 0);

		titleFont	=
		timeFont	=
		infoFont	= textFont;
	}

	/**
	 * Called after the fonts have been loaded.
	 */
	private void onFontsLoaded() {}

	/**
	 * Release as much memory as possible owned by this object.
	 */
    private void releaseResources()
	{
		// Nothing is released while loadingFlag is set, so the intro keeps its resources across a
		// hide.
		try
		{
			// keep the resources while the loading screen is shown
			if(!loadingFlag)
			{
				// release the fonts
				if(textFont		!= -1) BitmapFont.releaseImage(textFont);
				if(infoFont		!= -1) BitmapFont.releaseImage(infoFont);
				if(bannerFont	!= -1) BitmapFont.releaseImage(bannerFont);

				// The IDs are reset to -1 so a later release does not free them again.
				titleFont	=
				textFont	=
				timeFont	=
				infoFont	=
				bannerFont	= -1;

				headerImage			=
				groundImage			= null;

				horseFrames[0]		=
				horseFrames[1]		=
				horseFrames[2]		=
				horseFrames[3]		=
				horseBodyImage		=
				positionSheet		=
				horseNumberImage	=
				lapMarkerImage		=
				finishMarkerImage	=
				horseBlankImage		=
				startGateImage		=
				horseStillImage		=
				horseRunImage		= null;
			}
        }catch(Exception ex) {}

        System.gc();
	}

	/**
	 * Respond to a sound error.
	 * This method is part of the implementation of the SoundErrorListener interface.
	 * @param error The number of the error.
	 */
	public final void onError(int error)
	{
		finishedFlag = true;
	}

	/**
	 * Run the race.
	 * This method is part of the implementation of the Runnable interface.
	 */
	public final void run()
	{
		// wait until the screen is on display before running
		while(!visibleFlag)
			try { Thread.sleep(50); }
			catch(InterruptedException ex) {}

		// show the loading animation while the intro images are loaded
		runIntro();

		// load in the graphical elements if they haven't been loaded already
		loadResources();

		// determine how many horses will be drawn
		horseCount = raceData.horseCount;

		// set the positions of the ground and the track buffer
		groundOffset = 0;
		// The track buffer starts one pixel past the right edge, so it scrolls in from off-screen.
		viewOffsetX	= canvasWidth + 1;

		// set the initial position of the start gate marker
		markerX	= startGateImage.getWidth() << 8;

		// set the vertical position at which the start gate is drawn
        startGateY = canvasHeight - startGateImage.getHeight() + 5;
		
		trackShown	= false;
		lapIndex		= 0;
		// This converts the gap between horses into label pixels; a 176-pixel canvas gives (176 <<
		// 8) / 165 = 273.
		scaleFactor		= (canvasWidth << 8) / (100 + (120 - 55));

		// select the current sprites for each horse
		for(int i = horseCount -1; i > -1; --i)
		{
			// The returned value indexes horseFrames, so it must be 0 to 3; all four slots hold
			// the same sheet.
			horseSpriteIndex[i] = raceData.horses[i].getStat(2);
		}

		// draw the horses lined up at the start gate
		runStartGate();
		
		// draw the horses standing still
		render();

		// call the method that makes the horses run down the track
		runRace(raceData);

		// show the player's animal's place if they owned a horse in the race
		if(visibleFlag)
		{
			if(raceData.userHorseIndex > -1) showFinishPlace();

			releaseResources();

			if(midletMain != null) midletMain.changeScreen(-1, null);
		}
	}


	/**
	 * Send the horses down the track.
	 */
	private void runRace(RaceEntry raceData)
	{
		long frameTime;

		int eventCount		= raceData.eventCount;
		// This is 2048 past the last section boundary; the finish marker is drawn while the camera
		// marker is inside those final 2048.
		raceLength		= ((raceData.distance * 84480) + 2048);

		int horseSpeedNew;

		int[]	speedEvents		= RaceEntry.speedEvents,
				forwardRate	= new int[horseCount],
				laneRate	= new int[horseCount];

		int		eventIndex		= 0;

		// the time step of the last frame
		long	updateTime		= 0,
				lastFrame		= System.currentTimeMillis();

		// the track buffer does not scroll until the first section is passed
		trackScrolling = false;

		boolean liveHorse = true;

		while(liveHorse)
		{
			if(pausedFlag)
			{
				synchronized(this)
				{
					// This also waits while hidden. An abort is checked only after a wake-up, at
					// most about one second apart.
					while(pausedFlag || !visibleFlag)
					{
						// abandon the race if requested
						if(abortFlag)
						{
							return;
						}
						else
						{
							try
							{
								// Setting pauseAckFlag releases pause, which is spinning until
								// the race thread has stopped drawing.
								pauseAckFlag = true;
								wait(1000);
							}
							catch(InterruptedException ex) {}

							// reset the frame time so that the pause isn't counted as race time
							lastFrame = System.currentTimeMillis() - updateTime;
						}
					}
				}
				pauseAckFlag = false;
			}

			// wait 1/20 second between frames
            if((frameTime = System.currentTimeMillis()) - lastFrame >= 50)
            {
				// the race runs at twice real time
                updateTime = frameTime - lastFrame << 1;
                // updateTime is (frameTime - lastFrame) << 1, because '-' binds tighter than '<<';
                // 60 ms of wall time adds 120 ms to the race clock.
                raceClock += updateTime;

				clipY = trackY;
				leaderPosition = 0;

				// move the horses along the track and update their
				// speeds and positions
				for(int i = horseCount -1; i >= 0; --i)
				{
					// update the horse's current position and lane
					horsePosition[i] = (int)(horsePosition[i] + (forwardRate[i] * (long)updateTime));
					horseLane[i] = (int)(horseLane[i] + (laneRate[i] * (long)updateTime));

					// Lane 0 is the top edge of the track; a horse drifting past it is held there.
					if (horseLane[i] < 0) {
						horseLane[i] = 0;
					}

					// The 2 * i term makes horses with equal speed advance their animation at
					// different rates. For example, a rate of 256 over 120 ms gives 30 plus 2 * i.
					horseSpeedNew = (int)((long)forwardRate[i] * updateTime / 1024L) + (i << 1);

					// Any step above 512 is replaced by 384, so very fast horses animate at a
					// fixed rate.
					if (horseSpeedNew > 512) {
						horseSpeedNew = 384;
					}

					horseAnimPhase[i] += horseSpeedNew;

					// The phase wraps at 2048, dropping any overshoot; phase >> 8 then selects one
					// of the 8 frames on the 4 x 2 horse sheet.
					if (horseAnimPhase[i] >= 2048) {
						horseAnimPhase[i] = 0;
					}

					// if this horse has run the furthest, then it is in the lead
					if (horsePosition[i] >> 8 > leaderPosition) {
						// leaderPosition holds whole units (the 8:8 position >> 8).
						leaderPosition = horsePosition[i] >> 8;
					}
				}

				// see if the camera should be updated to reflect the current running position
				if (leaderPosition + (2 << 8) > leaderMarker && leaderMarker < raceLength) {
					// The camera only moves forward, and only while the leader is more than 2
					// units past the marker and the marker is short of raceLength.
					int cameraStep = ((leaderPosition + (2 << 8)) - leaderMarker) * pixelScale;

					// the ground scrolls only half as fast as the horses
					groundOffset -= cameraStep >> 1;

					// This keeps the 8:8 ground offset within one tile width, so the tiling loop
					// in drawHorses always starts at or left of x = 0.
					if(groundOffset >> 8 <= -groundTileWidth)
						groundOffset += groundTileWidth << 8;

					// move the marker with the camera
					markerX -= cameraStep;

					if(trackScrolling)
					{
						viewOffsetX -= cameraStep >> 8;

						// On the first section the track buffer stops at the left edge instead of
						// scrolling off.
						if(lapIndex == 1 && viewOffsetX < 0)
						{
							viewOffsetX = 0;
							trackScrolling = false;

							// update the stats for the next section
							statsDirty = true;
						}

						// if the track buffer is off the screen, stop drawing it
						else if(lapIndex + 1 == raceData.distance >> 1 && viewOffsetX + canvasWidth < 0)
						{
							trackShown = false;
							trackScrolling = false;
						}
					}

					leaderMarker = leaderPosition + (2 << 8);

					// move the camera to follow this horse
					cameraOffset = leaderMarker - (32 << 8);
				}

				// the leader has passed the next section of the track
				if (leaderMarker > (lapIndex + 1) * 168960) {
					// Sections are 168960 = 2 * 84480 long, so a race of distance d has d >> 1
					// sections.
					++lapIndex;
					
					if (lapIndex == 1) {
						trackScrolling = true;
						trackShown = true;
						statsDirty	= true;
						
						// rank the horses and lay out their labels
						rankHorses();
						layoutLabels();
						
						// update the area containing the time and positions buffers
						statsDirty	= true;
					} else if (lapIndex == (raceData.distance >> 1) - 1) {
						trackScrolling = true;
					}
					
					// This places the section marker at the screen position of the boundary just
					// passed, in 8:8 pixels.
					markerX = (lapIndex * 168960 - cameraOffset) * pixelScale;
				}

				// update the ranking of the horses every second
				if ((frameTime / 1000) > (lastFrame / 1000)) {
					// Ranking runs whenever the wall clock crosses a whole-second boundary, which
					// integer division of the two frame times detects.
					rankHorses();
					layoutLabels();
					statsDirty = true;
				}

				// The race ends once every horse's x is past canvasWidth plus two frame widths.
				liveHorse = false;

				for (int i = horseCount -1; i >= 0; --i) {
					// convert the horse's position to screen coordinates
					horseScreenX[i] = (horsePosition[i] - ((cameraOffset << 8))) * pixelScale;

					// use up the head start given at the start gate
					if (horseBoost[i] > 0) {
						horseScreenX[i] += horseBoost[i];
						// The boost shrinks by a quarter pixel (16 << 10 in 16:16) per frame. It
						// is no longer added once it reaches zero or below.
						horseBoost[i] -= 16 << 10;
					}

					// update the horse's vertical offset
					horseScreenY[i] = (((long)horseLane[i] * laneScale)) >> 8;

					// keep running while any horse is still on the screen
					if (horseScreenX[i] >> 16 < canvasWidth + (frameWidth << 1)) {
						// horseScreenY is in 16:16 pixels: lane * laneScale >> 8 with lane in 8:8,
						// so lane 11200 maps to the playfield height.
						liveHorse = true;
					}
				}

				// set the speeds and lane changes of any horses that have
				// reached the next checkpoint
				while (eventIndex < eventCount && raceClock >= speedEvents[eventIndex])
				{
					// speedEvents is one flat stream: a time entry, then pairs of (horse index
					// below 14, packed rate). This loop skips the time entry, consumes pairs until
					// it reaches an entry of 14 or more, and leaves eventIndex on that entry as
					// the next time. Because of this, a time below 14 would be read as a horse
					// index.
					for(++eventIndex; eventIndex < eventCount && speedEvents[eventIndex] < 14; ++eventIndex)
					{
						// horseSpeedNew is reused here as the horse index; the post-increment
						// moves eventIndex onto that horse's packed rate, and the loop's
						// ++eventIndex then steps past it.
						horseSpeedNew = speedEvents[eventIndex++];

						// The low 16 bits are the forward rate, scaled to 8:8 per millisecond; for
						// example, 500 gives (500 << 8) / 1000 = 128 per ms.
						forwardRate[horseSpeedNew] = ((speedEvents[eventIndex] & 0xFFFF) << 8) / 1000;
						// The high 16 bits are the lane rate. The arithmetic shift keeps the sign,
						// so a negative value moves the horse towards lane 0.
						laneRate[horseSpeedNew] = ((speedEvents[eventIndex] >> 16) << 8) / 1000;
					}
				}

				// generate the string to show the current time
				timeBuffer.setLength(0);
				// For example, 83456 ms is formatted as "1:23.45".
				formatTime(timeBuffer, (int)raceClock);

				lastFrame = frameTime;

				// draw the horses and their background
				paint(graphicsContext);
                flushGraphics(0, clipY, canvasWidth, canvasHeight - clipY);
            }
			else try { Thread.sleep(50 - (frameTime - lastFrame)); } catch(InterruptedException ex) {}
		}
		
		// ensure that the canvas has finsished with the Graphics reference when stopped
		pauseAckFlag	= true;
	}


	/**
	 * Display the position of the player's horse.
	 */
	private void showFinishPlace()
	{
		// find the place of the player's horse in the finishing order
		int[] finishOrder = raceData.getOrder(); 
		// If the player's horse is not in the finish order, the place stays 0 and the banner reads
		// "0th".
		int place = 0;
		
		for(int i = 0; i < finishOrder.length; ++i)
		{
			if(finishOrder[i] == raceData.userHorseIndex)
			{
				place = i + 1;
				break;
			}
		}

		// show the places banner
		bannerShown = true;
		
		bannerTitle	= "YOUR HORSE IS";

		textBuffer.setLength(0);
		textBuffer.append(place);

		// Places 11 to 13 fall through to "th".
		switch(place)
		{
			case 1:  textBuffer.append("st"); break;
			case 2:  textBuffer.append("nd"); break;
			case 3:  textBuffer.append("rd"); break;
			default: textBuffer.append("th");
		}

		bannerText	= textBuffer.toString();

		// start the banner off the left of the screen
		bannerX	= -(BitmapFont.stringWidth(bannerFont, bannerTitle) >> 1);

		// move the banner across the screen
		while(bannerX < canvasWidth >> 1)
		{
			paint(graphicsContext);
			flushGraphics(0, 0, canvasWidth, canvasHeight);

			scrollBanner();				
			
			try { Thread.sleep(50); } catch(InterruptedException ex) {}
		}

		// wait two seconds
		try { Thread.sleep(2000); } catch(InterruptedException ex) {}
		
		// hide the banner
		bannerShown = false;
	}

	/**
	 * Determine the ranks of the horses in the race.
	 */
	private void rankHorses()
	{
		// do a bubble sort of all horses, leader first
		int horseCountMinusOne = horseCount - 1;
		int[] positions = new int[horseCount];

		for(int i = horseCount - 1; i > -1; --i)
		{
			rankOrder[i]	= i;
			positions[i]	= horsePosition[i];
		}
		
		// The sort is descending by position and swaps only on strict less-than, so tied horses
		// keep their lower index first. Only the first horseCount entries of rankOrder are set.
		for(int pass = horseCountMinusOne, index, tempInt; pass != 0; --pass)
		{
			for(index = -1; ++index < pass;)
			{
				// if the current horse is behind the next one in the
				// queue then swap them
				if(positions[index] < positions[index + 1])
				{
					tempInt					= positions[index];
					positions[index]		= positions[index + 1];
					positions[index + 1]	= tempInt;

					tempInt				= rankOrder[index];
					rankOrder[index]	= rankOrder[index + 1];
					rankOrder[index + 1]= tempInt;
				}
			}
		}
	}
	
	/**
	 * Layout the horse position labels in the track buffer.
	 */
	private void layoutLabels()
	{
		// the minimum gap between two labels
		int nameAreaInset = (positionCellWidth * 3) / 4;
		
		// The leader's label sits three quarters across the buffer; each other label is moved left
		// by its gap to the leader times scaleFactor.
		int startCamX = viewOffsetX + ((canvasWidth * 3) >> 2),
			startIndex,
			horse,
			lastDistX,
			lastDistY;
		
		// work out the distance between each horse
		for(int rankIndex = 0; rankIndex < horseCount; ++rankIndex)
		{
			// get the horse at this rank
			horse = rankOrder[rankIndex];

			// work out the horse's position relative to the leader
			horseDrawX[horse] = startCamX - (((horsePosition[rankOrder[startIndex = 0]] -
				(horsePosition[horse])) >> 8) * scaleFactor >> 16);
			
			// place the label by the horse's lane
			horseDrawY[horse]	= laneBaseY + (int)((horseScreenY[horse] / 6) >> 16);

			// check to see if the label overlaps the one before it
			if(rankIndex > 0 && horseDrawX[rankOrder[rankIndex - 1]] - horseDrawX[horse] < nameAreaInset)
			{
				// move the label left, above or below the one in front
				if((lastDistX = horseDrawX[rankOrder[rankIndex - 1]] - horseDrawX[horse]) > (lastDistY = horseDrawY[rankOrder[rankIndex - 1]] - horseDrawY[horse]))
				{
					// Overlapping labels are pushed apart along whichever axis already has the
					// larger gap.
					horseDrawX[horse] = horseDrawX[rankOrder[rankIndex - 1]] - nameAreaInset;
				}
				else if(lastDistY > -1)
				{
					// A lastDistY of 0 or more means this label is level with or above the one in
					// front, so it moves up; otherwise it moves down.
					horseDrawY[horse] = horseDrawY[rankOrder[rankIndex - 1]] - nameAreaInset;
				}
				else
				{
					horseDrawY[horse] = horseDrawY[rankOrder[rankIndex - 1]] + nameAreaInset;
				}
			}
		}
	}
	
	/**
	 * Scroll the banner.
	 */
	private void scrollBanner()
	{
		// The banner moves a fixed 20 px while its centre is left of the screen, then a fifth of
		// the remaining distance to the centre, at least 1 px. For example, with 176 px and
		// bannerX 8 the step is (88 - 8) / 5 = 16.
		int gap = bannerX < 0 ? 20 : ((canvasWidth >> 1) - bannerX) / 5;

		if(gap < 1 && bannerX < canvasWidth >> 1) gap = 1;
		
		bannerX += gap;
	}

	/**
	 * Insert into the specified string buffer a value representing the time as <mins>:<secs>.<hundredths>.
	 * @param buffer The buffer to use to generate the time string.
	 * @param time The running duration to be formatted, in milliseconds.
	 */
	private void formatTime(
		StringBuffer buffer,
		int time)
	{
		// add the minutes
		buffer.append(time / 60000);

		// insert the separator between minutes and seconds
		buffer.append(':');

		// add a leading zero if the number of seconds is less than 10
		if((time %= 60000) < 10000) buffer.append(0);

		// add the seconds
		buffer.append(time / 1000);
		
		// add the decimal separator
		buffer.append('.');

		// add a leading zero if the number of hundredths of a second is less than 10
		if((time %= 1000) < 100) buffer.append(0);

		// add the hundredths
		buffer.append(time / 10);
	}
		
	/**
	 * Show the loading animation while the intro images are loaded.
	 */
	private void runIntro()
	{
		int		loadCount		= 0,
				waitTime		= 100;
		long	startTimestamp;

		while(loadingFlag)
		{
			waitWhilePaused();
			System.gc();

			startTimestamp = System.currentTimeMillis();

			// Images 15 to 25 are loaded one per pass; each replaces the last in loadingImage, and
			// after the eleventh loadedFlag is set.
			try
			{
				// load the next intro image
				if(loadCount < 11)
                    loadingImage = GameUtils.loadImage(15 + loadCount++);
				else
					loadedFlag = true;
			}
			catch(Exception ex) { loadingImage = null; }

			// Each intro pass lasts at least 100 ms, or 1000 ms after the fifth image, counting
			// the load time. A failed load keeps the previous wait.
			if(loadingImage != null)
			{
				// wait longer after the fifth image
				waitTime = Math.max(0, (loadCount == 5 ? 1000 : 100) - (int)(System.currentTimeMillis() - startTimestamp));
			}

			paint(graphicsContext);
			flushGraphics();

			try { Thread.sleep(waitTime); } catch(Exception ignored) {}
		}

		// release the loading images
		overlayImage = null;
		loadingImage = null;
	}
	
	/**
	 * Acknowledge a pause before the race loop runs, as the race loop does, and wait until the
	 * canvas is resumed and shown again.
	 */
	private synchronized void waitWhilePaused()
	{
		while(pausedFlag || !visibleFlag)
		{
			pauseAckFlag = true;
			try { wait(1000); } catch(InterruptedException ex) {}
		}
		pauseAckFlag = false;
	}

	/**
	 * Walk the horses up to the start gate.
	 */
	private void runStartGate()
	{
		long	frameTimestamp	= 0,
				nextFrame		= 0;

		int nextHorse = 0;

		// reset the static image flag so that the running horses show
		staticFrame = false;

		// draw to the whole screen
		graphicsContext.setClip(0, 0, canvasWidth, canvasHeight);

		// place each horse in its lane
		for(int i = 0; i < horseCount; ++i)
		{
			// Lanes are 800 units apart, so 14 horses span lanes 0 to 10400 of the 11200 that
			// laneScale covers.
			horseLane[i] = (i * 800) << 8;
			horseScreenY[i] = (long)horseLane[i] * laneScale >> 8;
			horseAnimPhase[i]	= 0;
			horsePosition[i]	= 0;
		}

		paint(graphicsContext);
		flushGraphics(0, 0, canvasWidth, canvasHeight);

		if(raceData.userHorseIndex > -1)
		{
			// show the player's horse index#
			bannerShown = true;
			bannerTitle	= "YOUR HORSE IS";
			// The shown horse number is one more than the index.
			bannerText	= new StringBuffer().append('#').append(String.valueOf(raceData.userHorseIndex + 1)).toString();

			// start the banner off the left of the screen
			bannerX	= -(BitmapFont.stringWidth(bannerFont, bannerTitle) >> 1);
		}

		// walk the horses across the screen
		boolean atStartLine = false;
		
		while(!atStartLine)
		{
			// wait 1/20 second between frames
			if((nextFrame = System.currentTimeMillis()) - frameTimestamp >= 50)
			{
				atStartLine = true;
				// Horse 0 stops 10 pixels left of the gate's 8:8 position, and each later horse 4
				// pixels further left. horseScreenX is 16:16, so >> 8 compares it in 8:8.
				nextHorse = markerX - (10 << 8);

				for(int i = 0; i < horseCount; ++i)
				{
					// move the horses forward
					if((horseScreenX[i]) >> 8 < nextHorse)
					{
						horseScreenX[i] += 1 << 16;
						// The phase rises by 64 per 1-pixel step, so the frame changes every 4
						// steps and the 2048 cycle takes 32 steps.
						horseAnimPhase[i] += 64;

						if (horseAnimPhase[i] >= 2048) {
							horseAnimPhase[i] = 0;
						}

						// A horse that has reached its spot gets phase 7, whose >> 8 is 0, so it
						// stands on frame 0.
						atStartLine = false;
					}
					else
					{
						// put the horse into a standstill from now on
						horseAnimPhase[i] = 7;
					}

					nextHorse -= 4 << 8;
				}

				waitWhilePaused();
				paint(graphicsContext);
                flushGraphics(0, 0, canvasWidth, canvasHeight);

				scrollBanner();
				
				// record the current time so that the point of the next frame can be calculated
				frameTimestamp = nextFrame;
			}
			else try { Thread.sleep(50 - (nextFrame - frameTimestamp)); } catch(InterruptedException ex) {}
		}

		// work out each horse's head start relative to the last horse
		for(int i = horseCount - 1; i > -1; --i)
		{
			// The last horse gets no boost. Each other horse keeps its lined-up lead over the last
			// horse, since all race positions start at 0.
			horseBoost[i] = horseScreenX[i] - horseScreenX[horseCount - 1];
		}

		// set the camera from the first horse's position
		cameraOffset = -((horseScreenX[0] - horseBoost[0]) / ((pixelScale << 8)));
		// The camera offset is chosen so that horsePosition 0 maps to the last horse's lined-up x;
		// leaderMarker keeps the 32 << 8 gap that the race loop uses.
		leaderMarker = cameraOffset + (32 << 8);

		// remain stationary while the banner is shown
		try { Thread.sleep(1000); } catch(InterruptedException ex) {}

		bannerShown = false;
	}
	
	/**
	 * Draw one frame with the horses standing still.
	 */
    private void render()
	{
		staticFrame = true;

		paint(graphicsContext);
        flushGraphics(0, 0, canvasWidth, canvasHeight);
	}

	/**
	 * Draw the animation of the horses running down the screen.
	 */
	public final void paint(Graphics g)
	{
		// Nothing is drawn while paused or hidden, which is what makes the pause handshake hold.
		if(pausedFlag || !visibleFlag) return;

		if(loadingFlag)
		{
			drawCallToPost(g);
		}
		else
		{
			// record the current clipping window so that it can later be restored
			clipX		= g.getClipX();
			clipY		= g.getClipY();
			clipWidth	= g.getClipWidth();
			clipHeight	= g.getClipHeight();

			// draw the header at the start and the end of the race
			if(lapIndex < 1 || lapIndex >= (raceData.distance >> 1) - 1) drawHeader(g);

			// draw the track buffer
			if(trackShown) drawTrack(g);
			
			// add the horses and the markers
			drawHorses(g);

			if(raceData.userHorseIndex != -1)
			{
				// mark which horse the player owns with a marker at the bottom left
				int x = 2, y = getHeight() - 2 - positionCellHeight;

				g.setClip(x, y, positionCellWidth, positionCellHeight);
				// The player's marker uses the same 7 x 2 layout: column index % 7, row index / 7.
				g.drawImage(positionSheet, x - ((raceData.userHorseIndex % 7) * positionCellWidth), y - ((raceData.userHorseIndex / 7) * positionCellHeight), Graphics.TOP | Graphics.LEFT);
				g.setClip(clipX, clipY, clipWidth, clipHeight);

				g.setColor(0);
				g.drawRect(1, getHeight() - positionCellHeight - 3, positionCellWidth + 1, positionCellHeight + 1);
				
				// show the name of the player's horse
				BitmapFont.drawString(g, textFont, raceData.horses[raceData.userHorseIndex].getNickname(),
									  positionCellWidth + 4, getHeight() - 1, Graphics.LEFT | Graphics.BOTTOM);
			}

			// draw the banner over the header and horses but not the loading animation
			if(bannerShown) drawBanner(g);
		}
	}

	/**
	 * Draw the "Call to the post" message at the centre of the screen.
	 */
	private void drawCallToPost(Graphics g)
	{
		// mark the loading animation as drawn
		loadedFlag	= true;

		// clear the screen; the last frame left the clip on one dot cell
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0x7EC022);
		g.fillRect(0, 0, getWidth(), getHeight());

		// load the splash graphic
		try { splashImage = GameUtils.loadImage(14); } catch (Exception ignored) {}

		// draw the splash image at the centre of the screen
		g.drawImage(splashImage, getWidth() / 2, getHeight()/ 2, Graphics.HCENTER | Graphics.VCENTER);

		// show the "Call to the post" message
		BitmapFont.drawString(g, textFont, "Call to the post", getWidth() / 2, getHeight() / 2 + splashImage.getHeight() / 2 + 10, Graphics.HCENTER | Graphics.TOP);

		// The 5 dots are 10 px wide with 4 gaps of 4 px, 66 px in all, centred with a 14 px step.
		int offset = 0, x, y;
		
		// draw the dots horizontally centred
		for(int dotIndex = 0; dotIndex < loadingDots[loadingFrame].length; ++dotIndex)
		{
			// draw one frame of the dot animation
			x = ((getWidth() - ((10 * 5) + ((14 - 10) * 4))) >> 1) + (dotIndex * 14);
			y = getHeight()- 10;

			offset = loadingDots[loadingFrame][dotIndex];

			// The clip is one pixel shorter than a dot cell.
			g.setClip(x, y, 10, 10 - 1);
			g.drawImage(overlayImage, x - offset * 10, y, Graphics.TOP | Graphics.LEFT);
		}

		// The animation cycles through the 14 rows of loadingDots.
		if(++loadingFrame >= loadingDots.length) loadingFrame = 0;
	}

	/**
	 * Draw the header with the race details.
	 */
	private void drawHeader(Graphics g)
	{
		// The header buffer is rebuilt only when marked dirty, which showNotify does each time the
		// screen is shown.
		if(headerDirty)
		{
			// draw the race details onto the background buffer
			Graphics graphics = headerImage.getGraphics();
			graphics.setClip(0, 0, canvasWidth, headerHeight);

			// generate the title string
			textBuffer.setLength(0);
			textBuffer.append("RACE ");
			textBuffer.append(raceData.raceNumber);
			textBuffer.append(' ');
			textBuffer.append(RaceCalendar.monthName(RaceCalendar.monthOfDay(raceData.dayCode)));
			textBuffer.append(' ');
			textBuffer.append(RaceCalendar.dayInMonth(raceData.dayCode));

			// draw the title and the purse
			BitmapFont.drawString(graphics, titleFont, textBuffer.toString(), 2, 2, Graphics.LEFT | Graphics.TOP);
			BitmapFont.drawString(graphics, titleFont, "PURSE ", 2, BitmapFont.lineHeight(titleFont) + 2, Graphics.LEFT | Graphics.TOP);
			GameUtils.appendMoney(textBuffer, raceData.prize, true);
			BitmapFont.drawString(graphics, textFont, textBuffer.toString(), 2 + BitmapFont.stringWidth(titleFont, "PURSE "), BitmapFont.lineHeight(titleFont) + 2, Graphics.LEFT | Graphics.TOP);

			drawInfoText(graphics, BetTypeNames.trackName(raceData.trackId));
			
			headerDirty = false;
		}

		// draw the background buffer onto the screen
		g.setClip(0, 0, canvasWidth, headerHeight);
		g.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		// reset the clipping window
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draw the track buffer and the horses' current positions on it.
	 */
	private void drawTrack(Graphics g)
	{
		if(statsDirty)
		{
			Graphics graphics = trackImage.getGraphics();

			// copy the header background
			graphics.drawImage(headerImage, 0, -headerHeight, Graphics.TOP | Graphics.LEFT);
			
			if(!trackScrolling)
			{
				// The three progress graphics appear as the camera passes a quarter, a half and
				// three quarters of distance * 84480.
				if(cameraOffset >= ((raceData.distance * 84480) >> 2))
				{
					graphics.drawImage(quarterImage, flagOffsetX, flagOffsetY, Graphics.TOP | Graphics.LEFT);
				}

				if(cameraOffset >= ((raceData.distance * 84480) >> 1))
				{
					graphics.drawImage(halfImage, flagOffsetX, flagOffsetY, Graphics.BOTTOM | Graphics.LEFT);
				}
				
				if(cameraOffset >= ((raceData.distance * 84480) * 3 >> 2))
				{
					graphics.drawImage(threeQuarterImage, flagOffsetX, flagOffsetY, Graphics.BOTTOM | Graphics.RIGHT);
				}

				textBuffer.setLength(0);
				textBuffer.append(GameUtils.formatRatio(raceData.distance));
				BitmapFont.drawString(graphics, textFont, textBuffer.toString(), 15 * 2 + 1, 7, Graphics.TOP | Graphics.HCENTER);

				// draw the box with the first four horses
				int boxX = viewOffsetX + canvasWidth - 6 - positionCellWidth;
				int boxY = (trackImage.getHeight() >> 1) - (positionCellHeight << 1) - 2;
				
				// clear the area beneath the first four horses
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(boxX, boxY, positionCellWidth + 4, (positionCellHeight << 2) + 4);
				graphics.setColor(0x000000);
				graphics.drawRect(boxX + 1, boxY + 1, positionCellWidth + 1, (positionCellHeight << 2) + 1);

				// show the numbers of the first four horses
				boxX += 2;
				boxY += 2;
				
				for(int index = 0; index < 4; ++index)
				{
					// draw a section of the position graphic
					graphics.setClip(boxX, boxY, positionCellWidth, positionCellHeight);
					graphics.drawImage(positionSheet, boxX - ((rankOrder[index] % 7) * positionCellWidth), boxY - ((rankOrder[index] / 7) * positionCellHeight), Graphics.TOP | Graphics.LEFT);

					boxY += positionCellHeight;
				}

				// label each horse with its number
				int horse;
				for(int index = horseCount - 1; index > -1; --index)
				{
					horse = rankOrder[index];
					
					// draw a section of the position graphic
					graphics.setClip(horseDrawX[horse], horseDrawY[horse], positionCellWidth, positionCellHeight);
					graphics.drawImage(positionSheet, viewOffsetX + horseDrawX[horse] - ((horse % 7) * positionCellWidth), horseDrawY[horse] - ((horse / 7) * positionCellHeight), Graphics.TOP | Graphics.LEFT);
					
					// reset the clipping window
					graphics.setClip(0, 0, canvasWidth, canvasHeight);
				}

				BitmapFont.drawString(graphics, titleFont, "Time:", viewOffsetX + 95, 32 - trackY, Graphics.TOP | Graphics.RIGHT);

				if(lapIndex > 1)
				{
					// There are two sections per checkpoint, so section n reads checkpointTimes[(n
					// >> 1) - 1]. If that time is still ahead of raceClock, the previous one is
					// shown.
					int lap = lapIndex;
					
					// show the previous checkpoint time if the race hasn't reached this one yet
					if(raceData.checkpointTimes[(lapIndex >> 1) - 1] > raceClock) --lap;
					
					if(lap > 1)
					{
						textBuffer.setLength(0);
						// Sections 2 to 3 label 1/4, 4 to 5 label 1/2, and so on; from 12 upward
						// nothing is appended.
						if(lap < 4) textBuffer.append("1/4:");
						else if(lap < 6) textBuffer.append("1/2:");
						else if(lap < 8) textBuffer.append("3/4:");
						else if(lap < 10) textBuffer.append("1:");
						else if(lap < 12) textBuffer.append("1 1/4:");
						
						BitmapFont.drawString(graphics, titleFont, textBuffer.toString(), viewOffsetX + 95, 32 + BitmapFont.lineHeight(titleFont) - trackY, Graphics.TOP | Graphics.RIGHT);

						// Past the last stored checkpoint, the last time is repeated.
						if((lap >> 1) - 1 < raceData.checkpointTimes.length)
						{
							textBuffer.setLength(0);
							formatTime(textBuffer, raceData.checkpointTimes[(lap >> 1) - 1]);
						}
						else
						{
							textBuffer.setLength(0);
							formatTime(textBuffer, raceData.checkpointTimes[raceData.checkpointTimes.length - 1]);
						}

						BitmapFont.drawString(graphics, timeFont, textBuffer.toString(), viewOffsetX + 95, 32 + BitmapFont.lineHeight(titleFont) - trackY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}

			statsDirty	= false;
		}

		// draw the background buffer over the displayed surface
		g.drawImage(trackImage, viewOffsetX, trackY, Graphics.TOP | Graphics.LEFT);

		// draw the current time
		if(!trackScrolling)
			BitmapFont.drawString(g, timeFont, timeBuffer.toString(), viewOffsetX + 95, 32, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draw the ground, the markers, the start gate and the horses.
	 */
	private void drawHorses(Graphics g)
	{
		int i;
		
		// tile the ground across the screen
		for(int offset = groundOffset >> 8; offset < canvasWidth; offset += groundTileWidth)
		{
			g.drawImage(groundImage, offset, headerHeight, Graphics.TOP | Graphics.LEFT);
		}

		// draw the section marker
		if(markerX > 0 && lapIndex > 0 && lapIndex < raceData.distance >> 1)
		{
			g.drawImage(lapMarkerImage, markerX >> 8, headerHeight + 10, Graphics.HCENTER | Graphics.BOTTOM);
		}

		// The finish marker slides in from the right edge: at 2048 remaining it is at canvasWidth,
		// and at 0 it is 8 * pixelScale pixels left of it.
		if(lapIndex > 0 && leaderMarker > raceLength - (2048))
			g.drawImage(finishMarkerImage, canvasWidth - ((((2048) - (raceLength - leaderMarker)) * pixelScale) >> 8), headerHeight + 10, Graphics.HCENTER | Graphics.BOTTOM);
		
		// draw the start gate
		if(lapIndex == 0 && markerX > 0)
		{
			int stallX = markerX - (10 << 8);
			
			// horseY is in 8:8 pixels, and each stall steps one lane (800 units) lower.
			int horseY = (((800 * laneScale) >> 8)) + (frameHeight << 8);

			g.drawImage(horseBlankImage, markerX >> 8, headerHeight + 10, Graphics.BOTTOM | Graphics.RIGHT);
			horseY = horseY * 3 >> 2;

			// display the horses lining up to start the race
			for(i = 0; i < 14; ++i, stallX -= (4 << 8), horseY += 800 * laneScale >> 8)
			{
				// All 14 stalls are drawn, but horses only for i < horseCount.
				if(i < horseCount)
					drawHorse(g, i, horseScreenX[i] >> 16, (int)((horseScreenY[i] >> 16) + headerHeight));

				g.drawImage(staticFrame ? horseStillImage : horseRunImage, stallX >> 8, headerHeight + (horseY >> 8), Graphics.BOTTOM | Graphics.RIGHT);
			}
			
			g.drawImage(startGateImage, markerX >> 8, startGateY, Graphics.TOP | Graphics.RIGHT);
		}
		
		// draw the running horses from top to bottom so that lower horses overlap higher ones
		else
		{
			int heightOffset = 0;

			// Every playfield row is scanned and horses whose top y equals the row are drawn, so
			// lower horses overlap higher ones.
			for(int row = canvasHeight - headerHeight; heightOffset < row; ++heightOffset)
			{
				for(i = horseCount - 1; i >= 0; --i)
				{
					// Horses at or left of x = 0 are skipped.
					if(horseScreenX[i] <= 0 || horseScreenY[i] >> 16 != heightOffset) continue;

					drawHorse(g, i, horseScreenX[i] >> 16, (int)((horseScreenY[i] >> 16) + headerHeight));
				}
			}
		}		
	}
	
	/**
	 * Draw one running horse.
	 * @param index The index of the horse to draw.
	 * @param screenX The x-position of the front of the horse.
	 * @param screenY The y-position of the horse.
	 */
	private void drawHorse(Graphics g, int index, int screenX, int screenY)
	{
		// The phase is 0 to 7; the body drifts right by phase / 2 and down by phase / 4 relative
		// to the frame.
		int phase	= horseAnimPhase[index] >> 8,
		   	offsetX	= phase / 2,
		   	offsetY	= phase / 4,
			
			x = screenX - frameWidth,
			y = screenY;

		// draw the current sprite frame
		g.setClip(x, y, frameWidth, frameHeight);
		// The frame is column phase % 4 and row phase / 4 of the sheet, shown through the clip.
		g.drawImage(horseFrames[horseSpriteIndex[index]], x - (phase % 4) * frameWidth, y - (phase / 4) * frameHeight, Graphics.TOP | Graphics.LEFT);

		// draw the horse's body with the correctly positioned number
		g.setClip(x + offsetX, y + offsetY, horseBodyWidth, horseBodyHeight);
		// The body and number sheets hold 7 horses per row in 2 rows, matching the 14-entry
		// arrays.
		g.drawImage(horseBodyImage, (x + offsetX) - ((index % 7) * horseBodyWidth), (y + offsetY) - ((index / 7) * horseBodyHeight), Graphics.TOP | Graphics.LEFT);

		// work out where to put the number on the horse
		x	= screenX - (frameWidth >> 1) - (horseNumberWidth >> 1) + offsetX;
		y	= screenY + (frameHeight >> 1) - horseNumberHeight;

		g.setClip(x, y, horseNumberWidth, horseNumberHeight);
		
		g.drawImage(horseNumberImage, x - (((index % 7) * horseNumberWidth)), y - ((index / 7) * horseNumberHeight), Graphics.TOP | Graphics.LEFT);

		// reset the clipping window
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draw the two-line banner at the middle of the screen.
	 */
	private void drawBanner(Graphics g)
	{
		BitmapFont.drawString(g, bannerFont, bannerTitle, bannerX, canvasHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
		BitmapFont.drawString(g, bannerFont, bannerText, bannerX, canvasHeight >> 1, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draw information in up to two lines of text in the top right corner of the header.
	 * @param g The graphics to draw to.
	 * @param info The information to show.
	 */
	private void drawInfoText(
		Graphics g,
		String info)
	{
		// try to break the text up over two lines
		int wrapWidth = canvasWidth * 6 / 10;

  		// The second entry is used as the start of the second line; the first line is drawn up to
  		// one character before it.
  		int lineLengths[] = BitmapFont.wrapLines(info, infoFont, wrapWidth, true);

		// see if the text needs two lines
		if(lineLengths.length > 1)
		{
			BitmapFont.drawString(g, infoFont, info, 0, lineLengths[1] - 1,
				canvasWidth, 0, Graphics.RIGHT | Graphics.TOP);
			BitmapFont.drawString(g, infoFont, info, lineLengths[1], info.length() - lineLengths[1],
				canvasWidth, BitmapFont.lineHeight(infoFont) - 2, Graphics.RIGHT | Graphics.TOP);
		}
		else BitmapFont.drawString(g, infoFont, info, canvasWidth, 0, Graphics.RIGHT | Graphics.TOP);
	}
}

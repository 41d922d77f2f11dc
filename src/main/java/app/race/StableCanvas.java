/*
 * Runs the stable screen where the player buys, inspects, sells and trains the single horse held
 * in the shared OwnerData singleton. An integer mode (0 purchase, 1 status, 2 sell, 3 training
 * menu, 4 surface choice) decides which images showNotify loads and which static layer paint
 * renders into an offscreen buffer, redrawn only when needsRedraw is set. Per-frame overlays such
 * as the cursor highlight, pressed buttons and popups are then drawn over that buffer. keyPressed
 * only records pressed-state flags. keyReleased does the navigation, buying, selling, training,
 * help and back transitions, swapping resource sets through paired load and clear methods.
 * hideNotify frees every image and font, and setListener must run before any key leads to a screen
 * change.
 */
package app.race;

import app.core.GameUtils;
import app.ui.FullScreenCanvas;
import com.ralvidor.bc.midlet.MainBC;
import horse.store.HorseRecord;
import horse.store.HorseStore;
import horse.store.OwnerData;
import horse.store.RaceCalendar;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import ui.BitmapFont;
import ui.Button;
import ui.ImageListPanel;
import ui.TextField;

/**
 * Implements ScreenLifecycle, whose init receives the id of the previous screen plus optional
 * extra data before the canvas is shown.
 */
public class StableCanvas extends FullScreenCanvas implements ScreenLifecycle {
	//back buffer and canvas
	private int mode;	//0 = purchase, 1 = status, 2 = sell, 3 = training, 4 = surface choice
	/**
	 * Offscreen image the size captured in the constructor; it holds the background and the static
	 * text of the current mode between redraws.
	 */
	private Image buffer;
	/**
	 * Set by every change that alters the static layer; paint clears it after re-rendering the
	 * buffer, so a change that forgets to set it shows stale labels.
	 */
	boolean needsRedraw = true;
	//images
	//images - purchase mode
	private Image[] typeIcons;
	private Image surfaceIcon, leftArrow, rightArrow;
	//images - status mode
	private Image neutralIcon, barSegment, upIcon, downIcon;

	//images - training mode
	private Image choiceBox, rowIcon;
	/**
	 * Six images whose index equals the mode 3 row under the cursor; modes other than 3 always
	 * show entry 0.
	 */
	private Image[] optionIcons;

	//fonts
	private int titleFont, headerFont, labelFont, valueFont, optionFont, textFont, buttonFont, hintFont;
	
	/**
	 * headerHeight is taken from the background image height inside paint and used as the top of
	 * the content area by every draw method, so it must be refreshed before those methods run in
	 * the same frame.
	 */
	private int canvasWidth, canvasHeight, headerHeight;
	//runtime data - purchase
	private OwnerData gameData;
	/**
	 * The generator and the 20-slot horse list exist only while in purchase mode; clearHorses
	 * drops both.
	 */
	private HorseStore horseGenerator;
	private HorseRecord[] horses;
	
	/**
	 * selectedIndex walks the purchase list from 0 to 19. cursor depends on mode: in mode 1, 0 is
	 * the name field, 1 TRAIN, 2 SELL and 3 Buy; in modes 3 and 4 it is the option row.
	 */
	private int selectedIndex, cursor;
	/**
	 * True between a FIRE press and its release; the draw methods use it to show the focused
	 * button pressed.
	 */
	private boolean fireHeld;
	
	/**
	 * Shared scratch buffer that every draw method reuses for money and number text.
	 */
	private StringBuffer textBuffer = new StringBuffer();
	private MainBC midlet;
	/**
	 * Recomputed on each paint by drawTraining and drawTrainingDetail (6 in mode 3, otherwise 2);
	 * keyReleased clamps cursor with whatever value the last paint left here.
	 */
	private int optionCount;
	//structures
	private TextField nameField;
	private boolean nameMissing = false;
	private boolean adviceOpen = false;
	/**
	 * Non-null while the modal NAME YOUR HORSE box is open; while it is set, keyReleased sends
	 * every key to it and returns early.
	 */
	private Button nameDialog;
	private boolean cancelRequested;
	/**
	 * Inside the name dialog this stays false while promptField is being edited and becomes true
	 * when a non-empty name is confirmed.
	 */
	private boolean nameEntered;
	private TextField promptField;
	/**
	 * backPressed and helpPressed are set on press and cleared on release; while set, paint draws
	 * the matching soft key label in hintFont.
	 */
	private boolean backPressed = false;
	private boolean helpPressed = false;
	/**
	 * Change of each status stat since the last training or race; drawBar uses only the sign to
	 * choose an up, down or neutral arrow.
	 */
	private int dirtChange, turfChange, staminaChange, gutsChange;
	/**
	 * Modal result or advice panel. While it is set, keyPressed ignores keys in mode 1, and
	 * keyReleased scrolls or closes it before anything else.
	 */
	private ImageListPanel popup; 
	/**
	 * pendingTraining keeps the result of the last performTraining call, and -1 is handled when
	 * its popup closes. returnCommand is the screen id used when Back leaves the stables.
	 */
	private int pendingTraining, returnCommand;
	/**
	 * Starts in purchase mode when no horse is owned and in status mode otherwise. The canvas size
	 * is read once here, so the buffer and all layout use these dimensions.
	 */
	public StableCanvas(){
		gameData = OwnerData.getInstance();
		if(gameData.ownedHorse == null)
			mode = 0;
		else
			mode = 1;
		canvasWidth = getWidth();
		canvasHeight = getHeight();

	}

	/**
	 * Coming back from screen 5, the id this class opens for help, returnCommand becomes -1 so
	 * that Back does not reopen help. Any other id is kept as the Back target.
	 */
	public final void init(int fromScreen, Object[] extraData){
		if(fromScreen == 5)
			returnCommand = -1;
		else
			returnCommand = fromScreen;
		// After screen 11 the newest history entry sets the surface trackers: type 4 with a result
		// above 0 gives dirt up and turf down, and type 5 the reverse. Other types or results
		// leave them as they were, and an owned horse is required.
		if (fromScreen == 11){
			//adjust the surface trackers from the last race result
			int race = gameData.ownedHorse.getHistoryType(0);
			int trackSide = gameData.ownedHorse.getHistoryResult(0);
			if(race == 4){
				if(trackSide > 0){
					dirtChange = 1;
					turfChange = -1;				
				}
			}else if(race == 5){
				if(trackSide > 0){
					dirtChange = -1;
					turfChange = 1;					
				}				
			}
        }else if (fromScreen == 5){
            // From screen 5, extraData must be non-null with an Integer at index 0. Its values 1,
            // 2, 3 and 4 select modes 0, 1, 3 and 2, which reverses the mode-to-page table in
            // keyReleased's help branch (sell mode opens page 4, and 4 brings back mode 2). Any
            // other value keeps the current mode.
            int scrollMode = (Integer)extraData[0];
            switch (scrollMode) {
                case 1:
                    mode = 0;
                    break;
                case 2:
                    mode = 1;
                    break;
                case 3:
                    mode = 3;
                    break;
                case 4:
                    mode = 2;
                    break;
            }
        }
	}

	/**
	 * The arrows are loaded here rather than with the purchase icons because they belong to the
	 * base set that showNotify loads in every mode.
	 */
	private void createBuffers() throws IOException {
        buffer = GameUtils.getBufferImage(canvasWidth, canvasHeight);
        leftArrow = GameUtils.loadImage(68);
        rightArrow = GameUtils.loadImage(71);
	}

	/**
	 * Runs on every showNotify because hideNotify releases all fonts. The negative setSpacing
	 * values tighten the horizontal gap of the condensed fonts.
	 */
	public final void loadFonts() throws IOException {
        titleFont = BitmapFont.registerImage(GameUtils.loadImage(121));
        BitmapFont.setSpacing(titleFont, -3, 0);
        headerFont = BitmapFont.registerImage(GameUtils.loadImage(120));
        BitmapFont.setSpacing(headerFont, -5, 0);
        labelFont = BitmapFont.registerImage(GameUtils.loadImage(127));
        valueFont = BitmapFont.registerImage(GameUtils.loadImage(129));
        BitmapFont.setSpacing(valueFont, -1, 0);
        optionFont = BitmapFont.registerImage(GameUtils.loadImage(128));
        BitmapFont.setSpacing(optionFont, -2, 0);
        textFont = BitmapFont.registerImage(GameUtils.loadImage(122));
        buttonFont = BitmapFont.registerImage(GameUtils.loadImage(123));
        BitmapFont.setSpacing(buttonFont, -2, 0);
        hintFont = BitmapFont.registerImage(GameUtils.loadImage(119));
        BitmapFont.setSpacing(hintFont, -2, 0);
	}

	/**
	 * Fills the 20 slots in three blocks: 5 from loadAll at index 0, then the count returned by
	 * loadFiltered (up to 5, filtered by cash) from index 5, then selectHorses fills the rest. For
	 * example, if loadFiltered returns 3, loadCount is 8 and 12 slots are filled from index 8.
	 * Selection is reset to the first horse.
	 */
	public final void generateHorses(){
        selectedIndex = 0;
		cursor = 0;
		fireHeld = false;
		horseGenerator = HorseStore.getInstance();
		// The list length of 20 is repeated as 20 - 1 in keyReleased and drawPurchase; all of them
		// must change together.
		horses =  new HorseRecord[20];
		int loadCount = 0;
		horseGenerator.loadAll(horses, loadCount, 5);
		loadCount = 5;
		//then horses filtered by the player's cash
		loadCount += horseGenerator.loadFiltered(horses, loadCount, 5, gameData.getCash());
		horseGenerator.selectHorses( horses,  loadCount,  20 - loadCount, 0,
		                             5, -1,  0,
		                             0, 5, 1,  0,   4);
		try {
			typeIcons = new Image[4];
			//get icons for each type of horse
			typeIcons[0] = GameUtils.loadImage(85);
			typeIcons[1] = GameUtils.loadImage(82);
			typeIcons[2] = GameUtils.loadImage(84);
			typeIcons[3] = GameUtils.loadImage(83);
		} catch (IOException ioe) {
		}
		needsRedraw = true;
	}

	/**
	 * Called on every path that leaves purchase mode, so a later visit always builds a new list.
	 */
	public final void clearHorses(){
		//allow the old array and horses to get garbage collected
		horseGenerator = null;
		horses = null;
		//clear your selection as well
        selectedIndex = 0;
        cursor = 0;
        fireHeld = false;
	}

	/**
	 * Chooses the surface icon from stat 2 (values 0 to 3; any other value keeps resource 0) and
	 * loads the arrow and bar images used by drawBar. An IOException skips the rest, including the
	 * name prompt.
	 */
	public final void loadSurfaceIcons(){
		//let's load the surface icon for the horse
		try {
			int resource = 0;
			switch(gameData.ownedHorse.getStat(2)){
			case 0:
				resource = 92;
				break;
			case 1:
				resource = 89;
				break;
			case 2:
				resource = 91;
				break;
			case 3:
				resource = 90;
				break;
			}
			surfaceIcon = GameUtils.loadImage(resource);
			upIcon = GameUtils.loadImage(131);
			downIcon = GameUtils.loadImage(132);
			neutralIcon = GameUtils.loadImage(86);
			barSegment = GameUtils.loadImage(81);
			//get a new name field ready
			showNamePrompt();
			
		} catch (IOException e) {
		}
		needsRedraw = true;
	}
	/**
	 * Opens the naming dialog only when the horse has no nickname. The dialog is three quarters of
	 * the screen wide and centred; at a width of 240 it is 180 wide at x 30. Digit key actions are
	 * turned off while it is open and turned back on when keyReleased closes it.
	 */
	private void showNamePrompt(){
		nameMissing = false;
		
		cursor = nameMissing ? 0 : 1;
		if(gameData.ownedHorse.getNickname() == null){
			//create a new name panel
			setDigitKeyActions(false);
			nameDialog = new Button(getWidth() * 3 / 4, buttonFont, "NAME YOUR HORSE:\n\n\n\n");
			nameDialog.setFillColor(0x26465B);
			nameDialog.setBorderColor(0xFFD73C);
			nameDialog.setPosition(getWidth() / 8, (getHeight() - nameDialog.getHeight()) >> 1);
			// The blank lines in the dialog caption leave room for this 18-character field. It is
			// centred horizontally in the dialog and placed three button-font lines above the
			// dialog's bottom edge.
			promptField = new TextField("", 18, 
					nameDialog.getX() + (nameDialog.getWidth() - BitmapFont.charAdvance(textFont, ' ') * 18) / 2, 
					nameDialog.getY() + nameDialog.getHeight() - BitmapFont.lineHeight(buttonFont) * 3,
                    BitmapFont.charAdvance(textFont, 'A') * 18, 
                    BitmapFont.lineHeight(textFont)+2, 
                    textFont, 1);
			promptField.setBorderColor(0xFFD39B0A);
			promptField.setBordered(true);
			nameEntered = false;
		}
		
	}
	/**
	 * nameField and the dialog are left alone, so a typed name stays on screen until a sale or
	 * purchase clears it explicitly.
	 */
	public final void clearSurfaceIcons(){
		surfaceIcon = null;
		neutralIcon = null;
		barSegment = null;
		nameMissing = false;
	}

	/**
	 * Loads the training menu box, its row background and the six option icons. Both callers then
	 * set cursor back to row 0.
	 */
	private void loadChoiceIcons(){
        cursor = optionCount - 1;
		adviceOpen = false;
		try {
			choiceBox = GameUtils.loadImage(80);
			rowIcon = GameUtils.loadImage(87);
			optionIcons = new Image[6];
			optionIcons[0] = GameUtils.loadImage(103);
			optionIcons[1] = GameUtils.loadImage(100);
			optionIcons[2] = GameUtils.loadImage(99);
			optionIcons[3] = GameUtils.loadImage(101);
			optionIcons[4] = GameUtils.loadImage(102);
			optionIcons[5] = GameUtils.loadImage(104);
		} catch (IOException e) {
		}
		needsRedraw = true;
	}
	private void clearChoiceIcons(){
		choiceBox = null;
		optionIcons = null;
		adviceOpen = false;
		
	}
	/**
	 * Resetting each font handle to -1 after release means a second call skips the release.
	 * System.gc is then asked to reclaim the dropped images.
	 */
	private void releaseAll(){
		clearHorses();
		clearSurfaceIcons();
		clearChoiceIcons();
		buffer = null;
		leftArrow = null;
		rightArrow = null;
		if(titleFont != -1)
			BitmapFont.releaseImage(titleFont);
		if(headerFont != -1)
			BitmapFont.releaseImage(headerFont);
		if(labelFont != -1)
			BitmapFont.releaseImage(labelFont);
		if(valueFont != -1)
			BitmapFont.releaseImage(valueFont);
		if(optionFont != -1)
			BitmapFont.releaseImage(optionFont);
		if(textFont != -1)
			BitmapFont.releaseImage(textFont);
		if(buttonFont != -1)
			BitmapFont.releaseImage(buttonFont);
		if(hintFont != -1)
			BitmapFont.releaseImage(hintFont);
		titleFont = -1;
		headerFont = -1;
		labelFont = -1;
		valueFont = -1;
		optionFont = -1;
		textFont = -1;
		buttonFont = -1;
		hintFont = -1;
		System.gc();
	}
	/**
	 * Reloads the base buffer and fonts, then the set for the current mode. Sell mode loads the
	 * surface icons because drawSell reuses drawNameInfo. A failure in the base load skips the
	 * mode set entirely.
	 */
	protected final void showNotify(){
		try {
			createBuffers();
			loadFonts();
			if(mode == 0){
				generateHorses();
			}else if(mode == 1 || mode == 2){
				loadSurfaceIcons();
			}else if(mode >= 3){
				loadChoiceIcons();
				cursor = 0;
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Because everything is freed, returning to purchase mode through showNotify generates a new
	 * horse list and resets the selection.
	 */
	protected final void hideNotify(){
		releaseAll();
	}

	//game actions 30 and 31 are the back and help soft keys
	public final void keyPressed( int key ){
		int gameAction = getGameAction( key );
		if(mode == 1){
			if(popup != null)
				return;
		}
		// With a confirmed name still in the dialog, FIRE marks cancelRequested instead of
		// pressing a button.
		if(nameDialog != null && nameEntered && gameAction == FIRE){
			cancelRequested = true;
		}else if(gameAction == 30){
			backPressed = true;
		}else if(gameAction == 31){
			helpPressed = true;
		}else if(gameAction == FIRE){
			// In status mode with the name field focused, FIRE does not show a pressed button.
			if( mode != 1 || cursor != 0)
				fireHeld = true;
		}
        repaint();
	}
	/**
	 * Branches are checked in order (popup, name dialog, navigation, FIRE, Help, Back), and each
	 * earlier branch returns so later ones never see the key.
	 */
	public final void keyReleased( int key ){
		int gameAction = getGameAction( key );
		
		// Cleared first so the pressed look ends even when a popup or the dialog consumes the key.
		if(gameAction == FIRE){
			fireHeld = false;	
		}
		if(mode == 1 || mode == 3){

			if(popup != null){
				// A training result of -1 means the horse is gone. Any key release while its popup
				// is open closes it, returns to purchase mode and clears both name fields, so the
				// next horse does not inherit the name. nameField exists here because painting mode
				// 1 creates it.
				if(mode == 1 && pendingTraining == -1){
					popup = null;
					pendingTraining = 0;
					gameData.ownedHorse = null;
					clearSurfaceIcons();
					generateHorses();
					fireHeld = false;
					mode = 0;
					nameField.setText("");
					if(promptField != null)
						promptField.setText("");
					repaint();
					return;
				}
				// FIRE scrolls the popup down until the end is reached and then closes it, UP and
				// DOWN scroll it, and Back or Help only close it and reset the soft key flags that
				// keyPressed set.
				if(gameAction != 30 && gameAction != 31){
					if(gameAction == FIRE){							
						if(popup.isScrollAtEnd())
							popup = null;
						else
							popup.handleKey( key, DOWN );
					}else{
						if(gameAction == UP || gameAction == DOWN){
							popup.handleKey( key, gameAction );
						}
							
					}
								
				}else{
					popup = null;
					backPressed = false;
					helpPressed = false;
				}
                repaint();
				return;
			}
		}
		if(nameDialog != null){
			// While the name is being edited, FIRE, Help or Back confirm it only when promptField
			// holds text; an empty field keeps the dialog open. Confirming copies the text to
			// nameField, stores the nickname and moves the focus to TRAIN.
			if(!nameEntered){
				//confirm the name or pass the key on
				if(gameAction == FIRE || gameAction == 31 || gameAction == 30){
					if(promptField.getText().length() > 0){
						setDigitKeyActions(true);
						nameField.setText(promptField.getText());
						nameEntered = true;
						promptField.setBordered(false);
						nameDialog = null;
						nameField.setBordered(false);
						OwnerData.getInstance().ownedHorse.setNickname(nameField.getText());
						cursor = 1;
						needsRedraw = true;
					}
				}else{
					//send the key to the edit field
					promptField.keyPressed(gameAction, key);
				}
			}else{
				if(gameAction == UP){
					nameEntered = false;
					setDigitKeyActions(false);
					promptField.setBordered(true);	
				}else if(gameAction == FIRE){
					cancelRequested = true;
					nameDialog = null;
					setDigitKeyActions(true);
					nameField.setBordered(false);
					OwnerData.getInstance().ownedHorse.setNickname(nameField.getText());
					cursor = 1;
					needsRedraw = true;					
				}
			}
            repaint();
			return;
		}
		if(mode == 1){
			
			// A game action of 0 means the key has no game mapping, as with digits, so only such
			// keys are typed into the name field when it has focus.
			if(cursor == 0 && gameAction == 0){
				nameField.keyPressed(gameAction, key);
			}
		}
		if(gameAction == UP){
			// In the training menus, UP first closes the advice selection before it moves rows. In
			// status mode the cursor stops at 1, so UP never returns to the name field.
			if(mode >= 3){
				if(mode == 3 && adviceOpen){
					adviceOpen = false;
				}else if(cursor > 0)
					cursor--;
			}else if(mode == 1){
				if(cursor > 1)
					cursor--;
			}else if(mode == 0)
			if(selectedIndex > 0)
				selectedIndex--;
		}else if(gameAction == DOWN){
			// On the last mode 3 row, DOWN selects the Trainer Advice button. Mode 4 simply stops
			// at its last row, and status mode goes no further than 3 (Buy).
			if(mode >= 3){
				if((cursor < optionCount - 1) && !adviceOpen)
					cursor++;
				else
					if(mode == 3)
						adviceOpen = true;			
			}else if(mode == 1){
				if(cursor < 3)
					cursor++;
			}else if(mode == 0)
			if(selectedIndex < 20 - 1)
				selectedIndex++;
		}else if(gameAction == LEFT) {
			if(mode == 0){
				if(selectedIndex > 0)
					selectedIndex--;
			}else if(mode == 1){
				if(cursor > 1)
					cursor--;
			}

		}else if(gameAction == RIGHT) {
			if(mode == 0){
				if(selectedIndex < 20 - 1)
					selectedIndex++;
			}else if(mode == 1){
				if(cursor < 3)
					cursor++;
			}

		}else if(gameAction == FIRE){
			// The current horse's price counts as a trade-in. With cash 500, an owned horse worth
			// 300 and a new horse at 700, 800 is at least 700, so the purchase goes ahead: cash
			// becomes 800 after the trade-in, then 100 after paying.
			if(mode == 0){
				//try to buy
				//See if we have the cash to buy
				//check if we can afford the trade-in
				int cash =  gameData.getCash();
				if (gameData.ownedHorse != null) {
                    cash += gameData.ownedHorse.getPrice();
                }
				if(horses[selectedIndex].getPrice() <= cash){
					//trade in the old horse
					if (gameData.ownedHorse != null) {
                        gameData.addCash(gameData.ownedHorse.getPrice());
                    }
					// The owned horse is a new HorseRecord built from the list entry, while
					// saveHorse receives the list entry itself.
					gameData.ownedHorse = new HorseRecord(horses[selectedIndex]);
					horseGenerator.saveHorse(horses[selectedIndex]);
					gameData.ownedHorse.resetSession();

					//deduct from the player's cash on hand
					gameData.addCash(-gameData.ownedHorse.getPrice());
					//remove all the resources used to draw this interface
					clearHorses();
					//now load up the status/training interface
					loadSurfaceIcons();
					//zero out the tracker
					dirtChange = 0;
					turfChange = 0;
					staminaChange = 0;
					gutsChange = 0;
					if (nameField != null) {
                        nameField.setText("");
                    }
					mode = 1;
				}
			}else if(mode == 1){
				// Commits the typed name. An empty string is turned back into null, so Back in
				// status mode still refuses to leave.
				if(cursor == 0){
					gameData.ownedHorse.setNickname(nameField.getText());
					if(gameData.ownedHorse.getNickname() != null){
						if(gameData.ownedHorse.getNickname().length() > 0){
							cursor = 1;
							nameField.setBordered(false);
						}else{
							gameData.ownedHorse.setNickname(null);
						}
					}
				}else if(cursor == 1){
					//training
					if(RaceCalendar.getSelected() != RaceCalendar.maxDay){
						clearSurfaceIcons();
						loadChoiceIcons();
						cursor = 0;
						mode = 3;							
					}
				}else if(cursor == 3){
					clearSurfaceIcons();
					//buy horse
					generateHorses();
					mode = 0;
				}else if(cursor == 2){
					//sell horse
					mode = 2;
	                needsRedraw = true;
				}
			}else if(mode == 2){
				//sell the horse and go back to buy mode
				gameData.addCash(gameData.ownedHorse.getPrice());
				gameData.ownedHorse = null;
				clearSurfaceIcons();
				//create new horses
				generateHorses();
				//go back to mode 0
				mode = 0;
				nameField.setText("");
				if(promptField != null)
					promptField.setText("");
			}else if(mode == 3){
				int training = -1;
				// With advice selected, FIRE shows the trainer note instead of training: element 0
				// is an image resource path and element 1 is the text, shown in a centred popup.
				if(adviceOpen){
						String[] info = gameData.ownedHorse.getTrainerNote();
						try {
							Image image = Image.createImage(info[0]);
							popup = new ImageListPanel(info[1], textFont, image, getWidth() * 3 / 4);
							popup.setColors(0xFFD73C, 0x26465B);
							popup.setPosition((getWidth() - popup.getWidth()) / 2,(getHeight() - popup.getHeight()) / 2);							
						} catch (IOException e) {
						}
				}else{
					// Row 0 opens the surface choice without training, and rows 1 to 5 map to
					// training ids 2, 3, 8, 7 and 6. Row 0 still reaches applyTraining with -1,
					// which does nothing.
					switch(cursor){
					case 0:
						//the player wants to do a workout
						cursor = 0;
						//change mode to select the surface
						mode = 4;
                        needsRedraw = true;
						break;
					case 1:
						training = 2;
						break;
					case 2:
						training = 3;
						break;
					case 3:
						training = 8;
						break;
					case 4:
						training = 7;
						break;
					case 5:
						training = 6;
						break;
					}
					applyTraining(training);

				}
			}else if( mode == 4){
				// DIRT (row 0) trains as id 4 and TURF as id 5. mode is set back to 3 first, so an
				// unaffordable choice leaves the player in the training menu, while a successful
				// one moves to status.
				mode = 3;
                needsRedraw = true;
				applyTraining(cursor == 0 ? 4 : 5);

			}else if(mode == 5){

			}
			fireHeld = false;
		}else if(gameAction == 31){
			//load help data
			cursor = 0;
			fireHeld = false;
			helpPressed = false;
			int page = -1;
			switch(mode){
			case 0:
				page = 1;
				break;
			case 1:
				page = 2;
				break;
			case 2:
				page = 4;
				break;
			case 4:
			case 5:
			case 3:
				page = 3;
				break;
			}
			if(page != -1){
				try {
					InputStream tutRes = getClass().getResourceAsStream("/tut_stable.txt");
					String[][] temp = TutorialScreen2.parseTutorial(tutRes);
					//close resources
					tutRes.close();
					Object[] extraData = new Object[4];
					extraData[0] = "Stables";
					extraData[1] = temp[0];
					extraData[2] = temp[1];
					extraData[3] = new Integer(page);
					midlet.changeScreen(5, extraData );

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}else if(gameAction == 30){
			//cancel
			cursor = 0;
			fireHeld = false;
			backPressed = false;
			
			switch(mode){
			case 0:
				//leave the stables when there is no horse to return to
				if(gameData.ownedHorse == null)
					midlet.changeScreen(returnCommand, null);
				else{
					clearHorses();
					loadSurfaceIcons();
					mode = 1;
				}
				break;
			case 1:
				//only leave once the horse has a name
				if(gameData.ownedHorse.getNickname() != null){
					
					midlet.changeScreen(returnCommand, null);
				}
				break;
			case 2:
				showNamePrompt();
				mode = 1;
				break;
			case 3:
				clearChoiceIcons();
				loadSurfaceIcons();
				mode = 1;
				break;
			case 4:
				mode = 3;
				break;
			case 5:
				mode = 4;
				break;
			}
            needsRedraw = true;
		}
        repaint();
	}
	//applies training
	private void applyTraining(int training){
		int time = training == 8 ? 1 : 7;

		int oldDirt = gameData.ownedHorse.getStat(12);
		int oldTurf = gameData.ownedHorse.getStat(11);
		int oldStamina = gameData.ownedHorse.getStat(9);
		int oldGuts = gameData.ownedHorse.getStat(8);
		
		// The -1 test comes first so trainingCosts is never indexed with -1. The cash check uses the
		// same entry that is deducted for every id passed in here, since none of them is 1.
		if( ( training != -1 ) && ( gameData.getCash() >= HorseRecord.trainingCosts[training] ) ) {
			// Its result is kept so that a -1 can end ownership when the result popup closes.
			int result = gameData.ownedHorse.performTraining(training);
			pendingTraining = result;
			//let's get the message
			String[] msg = gameData.ownedHorse.buildMessage(training, result);
			dirtChange = gameData.ownedHorse.getStat(12) - oldDirt;
			turfChange = gameData.ownedHorse.getStat(11) - oldTurf;
			staminaChange = gameData.ownedHorse.getStat(9) - oldStamina;
			gutsChange = gameData.ownedHorse.getStat(8) - oldGuts;
			gameData.addCash( -HorseRecord.trainingCosts[( training == 1 ? 4 : training )] );
			// Returns to status mode with the status images loaded, so the popup opens over the
			// updated bars.
			clearChoiceIcons();
			loadSurfaceIcons();
			mode = 1;
			//one more thing, we need to show the player what happened in training
			String path = msg[0];							
			// Ids 3 (maintain form) and 8 (reward) show no result popup; the others show the
			// message image and text, placed 20 pixels above centre.
			if(training != 3 && training != 8) {
				//try create a new popup
				try {
					//let's load the image too
					Image image = Image.createImage(path);
					popup = new ImageListPanel(msg[1], textFont, image, getWidth() * 3 / 4);
					popup.setColors(0xFFD73C, 0x26465B);
                    popup.setPosition((getWidth() - popup.getWidth()) / 2, -20 + (getHeight() - popup.getHeight()) / 2);
				} catch (IOException e) {

				}
			}
			// Checked only after a successful training. Reaching the last calendar day leaves the
			// stables through screen -1.
			if(RaceCalendar.getSelected() == RaceCalendar.maxDay){
				midlet.changeScreen(-1, null);
			}
		}
	}

	/**
	 * Must be called before any key that leads to changeScreen, since those paths use midlet
	 * directly.
	 */
	public final void setListener(MainBC owner){
		midlet = owner;
	}

	public final void pause(){

	}
	public final void resume(){

	}

	public final void release(){

	}

	/**
	 * Two layers: the buffer (background, bottom bar and the static mode text) is rebuilt only
	 * when needsRedraw is set. Each frame then blits it and draws the live parts over it: values,
	 * highlights, buttons, popups, soft keys and the name dialog last.
	 */
	public final void paint(Graphics g){
		if(needsRedraw){
			Graphics bufferGraphics = buffer.getGraphics();
			//clear the background
			bufferGraphics.setColor(0xFF162834);
			bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
			try {
                // The background is loaded on each rebuild, and its height sets the header area
                // that every draw method lays out below.
                Image background = GameUtils.loadImage(93);
				bufferGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				headerHeight = background.getHeight();

				Image barOverlay = GameUtils.loadImage(88);
                bufferGraphics.drawImage(barOverlay, 0, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
			} catch (Exception e) {
            }

			// Sell mode adds nothing to the buffer; drawSell draws its whole page every frame.
			if(mode == 0){
				drawPurchaseInfo(bufferGraphics);
			}else if(mode == 1){
				drawStatus(bufferGraphics);
			}else if(mode >= 3){
				drawTraining(bufferGraphics);
			}
			needsRedraw = false;
		}
		//draw the rest of the interface over it
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		if(mode == 0){
			//draw the selector for the selected horse
			drawPurchase(g);
		}else if(mode == 1 ){
			drawButtons(g);
			if(popup != null)
				popup.paint(g);
		}else if(mode == 2){
			//draw sell elements over the buffer (name, cash, offer)
			drawSell(g);
		}else if(mode >= 3){
			drawTrainingDetail(g);
			if(popup != null)
				popup.paint(g);
		}
        BitmapFont.drawString(g, backPressed ? hintFont : textFont, "Back", 1, canvasHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        BitmapFont.drawString(g, helpPressed ? hintFont : textFont, "Help", canvasWidth - BitmapFont.stringWidth(textFont , "Help") - 1, canvasHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        if(nameDialog != null){
			nameDialog.paint(g);
            GameUtils.setColors(0xFFD39B0A, 0xFFF9C573, 0xFF9E7512);
			promptField.paint(g);
		}
	}
	/**
	 * Draws only the fixed labels of the purchase page. drawPurchase draws the values at matching
	 * positions, so the two vertical step sequences must stay in step.
	 */
	private void drawPurchaseInfo(Graphics g){
		int h = BitmapFont.lineHeight(labelFont);
		HorseRecord horse = horses[selectedIndex];      
        boolean affordable = horse.getPrice() <= gameData.getCash();
        if(gameData.ownedHorse != null)
            affordable = horse.getPrice() <= gameData.getCash() + gameData.ownedHorse.getPrice();
		//draw the heading
		int baseline = headerHeight - 5;
		if(baseline > BitmapFont.lineHeight(titleFont) + BitmapFont.lineHeight(headerFont)){
			baseline = BitmapFont.lineHeight(titleFont) + BitmapFont.lineHeight(headerFont) + 1;
		}
		BitmapFont.drawString(g, headerFont , "HORSE", canvasWidth - 3, baseline, Graphics.BOTTOM | Graphics.RIGHT);
		BitmapFont.drawString(g, titleFont, "PURCHASE YOUR", canvasWidth - 3, 0, Graphics.TOP | Graphics.RIGHT);

		//draw cash in the top right
		int y = headerHeight;
		GameUtils.appendMoney(textBuffer, gameData.getCash(), false);
        String s = textBuffer.toString();
		//draw cash on hand
		BitmapFont.drawString(g, textFont, s, canvasWidth - 3, y, Graphics.TOP | Graphics.RIGHT);
		BitmapFont.drawString(g, labelFont, "CASH:", canvasWidth - BitmapFont.stringWidth(textFont, s) - 3, y, Graphics.TOP | Graphics.RIGHT);
		//move 12 pixels below the type icon
        y += h + 12 + typeIcons[0].getHeight();
		//draw type and win labels
		BitmapFont.drawString(g, labelFont, "TYPE:", 5, y, Graphics.TOP | Graphics.LEFT);
		// The second column starts at half the width, minus five label-font spaces, plus 5.
		int x = (canvasWidth >> 1) - BitmapFont.stringWidth(labelFont , "     ") + 5;
		BitmapFont.drawString(g, labelFont , "WIN:", x, y, Graphics.TOP | Graphics.LEFT);
	   //draw age and bloodline below that
        y += h + 4;

		BitmapFont.drawString(g, labelFont, "AGE:", 5, y, Graphics.TOP | Graphics.LEFT);
		textBuffer.setLength(0);
		BitmapFont.drawString(g, labelFont, "Bloodline:", x, y, Graphics.TOP | Graphics.LEFT); 
        y += h + 4;
		//draw style and price
		x = 5;
		BitmapFont.drawString(g, labelFont, "STYLE:", x, y, Graphics.TOP | Graphics.LEFT);
        y += h + 4;
		GameUtils.appendMoney(textBuffer, horse.getPrice(),false);
		BitmapFont.drawString(g, labelFont, "PRICE:", x, y, Graphics.TOP | Graphics.LEFT);
        y += h + 4;
		if(gameData.ownedHorse != null)
			BitmapFont.drawString(g, labelFont, "Current Horse Trade-in Value:",  5, y, Graphics.TOP | Graphics.LEFT);

	}
	/**
	 * Draws the per-frame part of the purchase page: the type icon between the arrows, the values
	 * beside the labels drawn by drawPurchaseInfo, and the PURCHASE button.
	 */
	private void drawPurchase(Graphics g){
		int h = BitmapFont.lineHeight(labelFont);
		//draw the selected horse, and the surrounding ones
		HorseRecord horse = horses[selectedIndex];      
        boolean affordable = horse.getPrice() <= gameData.getCash();
        if(gameData.ownedHorse != null)
            affordable = horse.getPrice() <= gameData.getCash() + gameData.ownedHorse.getPrice();
        int y = headerHeight;
		int centerX = canvasWidth >> 1;

        y += h + 4;
		//draw the type of horse and the direction arrows
        g.drawImage(typeIcons[horse.getStat(2)], centerX, y, Graphics.TOP | Graphics.HCENTER);
		int offset = typeIcons[0].getHeight() >> 1;
        y += offset;
		// The arrows are hidden at the ends of the 20-entry list, matching the limits keyReleased
		// enforces.
		if(selectedIndex > 0)
			g.drawImage(leftArrow, centerX - (typeIcons[0].getWidth() >> 1) - 3, y, Graphics.TOP | Graphics.RIGHT);
		if(selectedIndex < 20 - 1)
			g.drawImage(rightArrow, centerX + (typeIcons[0].getWidth() >> 1) + 3, y, Graphics.TOP | Graphics.LEFT);
		//draw type and win
		y += (offset + 8);
		BitmapFont.drawString(g, textFont , horse.getSex() , 5 + BitmapFont.stringWidth(labelFont, "TYPE:"), y, Graphics.TOP | Graphics.LEFT);
		int x = (canvasWidth >> 1) - BitmapFont.stringWidth(labelFont , "     ") + 5;
		textBuffer.setLength(0);
		textBuffer.append(horse.getStat(4));
		BitmapFont.drawString(g, textFont, textBuffer.toString(), x + BitmapFont.stringWidth(labelFont, "WIN:"), y, Graphics.TOP | Graphics.LEFT);
	   //draw age and bloodline below that
        y += h + 4;
		textBuffer.setLength(0);
		textBuffer.append(horse.getStat(0));
		BitmapFont.drawString(g, textFont, textBuffer.toString() , 5 + BitmapFont.stringWidth(labelFont, "AGE:"), y, Graphics.TOP | Graphics.LEFT);
		textBuffer.setLength(0);
		BitmapFont.drawString(g, textFont, horse.getMoodText(), x + BitmapFont.stringWidth(labelFont, "Bloodline:"), y, Graphics.TOP | Graphics.LEFT); 
        y += h + 4;
		//draw style and price
		x = 5;
		BitmapFont.drawString(g, textFont,horse.getRunningStyle() , x + BitmapFont.stringWidth(labelFont, "STYLE:"), y, Graphics.TOP | Graphics.LEFT);
        y += h + 4;
		GameUtils.appendMoney(textBuffer, horse.getPrice(),false);
		BitmapFont.drawString(g, textFont,textBuffer.toString() , x + BitmapFont.stringWidth(labelFont, "PRICE:"), y, Graphics.TOP | Graphics.LEFT);
        y += h + 4;
		// The trade-in value goes one row below its label, because y has already moved past the
		// PRICE row.
		if(gameData.ownedHorse != null)
		BitmapFont.drawString(g, textFont, GameUtils.formatMoney(gameData.ownedHorse.getPrice(), false), 5, y + (h + 4), Graphics.TOP | Graphics.LEFT);  

        GameUtils.setColors(0xFFD39B0A, 0xFFF9C573, 0xFF9E7512);
		// The button is drawn enabled and focused only when the price, including any trade-in, is
		// affordable, and it looks pressed only while FIRE is also held.
		GameUtils.drawButton(g, "PURCHASE", buttonFont, canvasWidth >> 1, canvasHeight - 4, BitmapFont.stringWidth(textFont , "PURCHASE") + 4, BitmapFont.lineHeight(textFont) + 4, Graphics.BOTTOM | Graphics.HCENTER, affordable, affordable, affordable && fireHeld);
	}

	/**
	 * Four bars, each out of 100, stacked 8 + h apart and starting 8 pixels below the bottom that
	 * drawNameInfo returns.
	 */
	private void drawStatus(Graphics g){
		int h = BitmapFont.lineHeight(labelFont);
		
		
		//draw the top part of panel
		BitmapFont.drawString(g, headerFont, "HORSE STATUS", canvasWidth - 3, 8, Graphics.TOP | Graphics.RIGHT);

		int bottom = drawNameInfo(g);
		//draw the stat values  4 bars
		int x = 10;
		int y = bottom + 8;
		drawBar( g, x, y, "DIRT SPEED", gameData.ownedHorse.getStat(12), 100, dirtChange );
        y += 8 + h;
		drawBar( g, x, y, "TURF SPEED", gameData.ownedHorse.getStat(11), 100, turfChange );
        y += 8 + h;
		drawBar( g, x, y, "STAMINA", gameData.ownedHorse.getStat(9), 100, staminaChange );
        y += 8 + h;
		drawBar( g, x, y, "GUTS", gameData.ownedHorse.getStat(8), 100, gutsChange );

	}

	/**
	 * SELL starts at the centre minus half its own width, so it is roughly centred. TRAIN ends 6
	 * pixels before SELL's left edge, and Buy starts 6 pixels after SELL's right edge. Button i is
	 * focused when cursor equals 1, 2 or 3.
	 */
	private void drawButtons(Graphics g){
    	int h = BitmapFont.lineHeight(labelFont);
		int x = BitmapFont.stringWidth(textFont , "SELL") + 4;
        int centerX = canvasWidth >> 1;
        int baseline = canvasHeight - 4;
		
        // On the last calendar day TRAIN is drawn in grey but can still be focused; keyReleased
        // refuses the action itself.
        if(RaceCalendar.getSelected() == RaceCalendar.maxDay) {
        	GameUtils.setColors(0x7F7F7F, 0xFFFFFF, 0x7F7F7F);        	
        }else{
        	GameUtils.setColors(0xFFD39B0A, 0xFFF9C573, 0xFF9E7512);
        }

		GameUtils.drawButton(g, "TRAIN", buttonFont, centerX - (x / 2) - 2*3, baseline, BitmapFont.stringWidth(textFont, "TRAIN") + 4, BitmapFont.lineHeight(textFont) + 4, Graphics.BOTTOM | Graphics.RIGHT, true, cursor == 1, cursor == 1 && fireHeld);
        GameUtils.setColors(0xFFD39B0A, 0xFFF9C573, 0xFF9E7512);
        GameUtils.drawButton(g, "SELL", buttonFont, centerX - (x / 2) , baseline, BitmapFont.stringWidth(textFont, "SELL") + 4, BitmapFont.lineHeight(textFont) + 4, Graphics.BOTTOM | Graphics.LEFT, true, cursor == 2, cursor == 2 && fireHeld);
        GameUtils.drawButton(g, "Buy", buttonFont, centerX + (x / 2) + 2*3, baseline, BitmapFont.stringWidth(textFont, "Buy") + 4, BitmapFont.lineHeight(textFont) + 4, Graphics.BOTTOM | Graphics.LEFT, true, cursor == 3, cursor == 3 && fireHeld);
	}
	/**
	 * Shared by status and sell. It puts the name, age, type and style beside the surface icon,
	 * then full-width rows for earnings, cash and the race record. It returns the bottom of the
	 * last row.
	 */
	private int drawNameInfo(Graphics g){
		int h = BitmapFont.lineHeight(labelFont);
		int x = 5, y = 0,calc = 0;
		//draw the top part of panel
        g.drawImage(surfaceIcon, x, headerHeight, Graphics.TOP | Graphics.LEFT);
        x += surfaceIcon.getWidth() + 1;
        y = headerHeight;
		BitmapFont.drawString(g, labelFont , "NAME:", x, y , Graphics.TOP | Graphics.LEFT);

		// The field is built on first paint from the stored nickname. An unnamed horse puts the
		// focus on it and sets nameMissing, which keyReleased relies on when it writes nameField.
		if(nameField == null){
            nameField = new TextField(gameData.ownedHorse.getNickname() == null ? "" : gameData.ownedHorse.getNickname(), 18, x + BitmapFont.stringWidth(labelFont, "NAME:".trim()) + 1, y, BitmapFont.charAdvance(textFont, ' ') * 18, BitmapFont.lineHeight(textFont)+1, textFont, 1);
			nameField.setBorderColor(0xFFD39B0A);
			if(gameData.ownedHorse.getNickname() == null){
				cursor = 0;
				nameMissing = true;
			}
		}
		nameField.paint(g);
		GameUtils.appendMoney(textBuffer, gameData.getCash(), true);
		calc = BitmapFont.stringWidth(labelFont, "CASH:") + BitmapFont.stringWidth(textFont,textBuffer.toString());
		// The cash figure is right-aligned in the screen's top right, one label line above the
		// header bottom.
		BitmapFont.drawString(g, labelFont , "CASH:", getWidth() - calc - 2, headerHeight - BitmapFont.lineHeight(labelFont), Graphics.TOP | Graphics.LEFT);
		BitmapFont.drawString(g, textFont, textBuffer.toString(), getWidth() - 2, headerHeight - BitmapFont.lineHeight(labelFont), Graphics.TOP | Graphics.RIGHT);
        y += h + 4;
		textBuffer.setLength(0);
		textBuffer.append(gameData.ownedHorse.getStat(0));
		BitmapFont.drawString(g, labelFont, "AGE:", x, y, Graphics.TOP | Graphics.LEFT);
		BitmapFont.drawString(g, textFont, textBuffer.toString() , x + BitmapFont.stringWidth(labelFont, "AGE:"), y, Graphics.TOP | Graphics.LEFT);
		
		
        y += h + 4;
		//draw type and style
		BitmapFont.drawString(g, labelFont, "TYPE:", x, y, Graphics.TOP | Graphics.LEFT);
		BitmapFont.drawString(g, textFont, gameData.ownedHorse.getSex(), x + BitmapFont.stringWidth(labelFont, "TYPE:"), y, Graphics.TOP | Graphics.LEFT);
        y += h + 4;
		BitmapFont.drawString(g, labelFont, "STYLE:", x, y, Graphics.TOP | Graphics.LEFT);
		BitmapFont.drawString(g, textFont, gameData.ownedHorse.getRunningStyle(), x + BitmapFont.stringWidth(labelFont, "STYLE:"), y, Graphics.TOP | Graphics.LEFT);
        y += h + 4;
		//draw bloodline, below the icon if there is no room beside it
        if(y > headerHeight + surfaceIcon.getHeight() + 4 )
            x = 5;
		BitmapFont.drawString(g, labelFont, "Bloodline:", x, y, Graphics.TOP | Graphics.LEFT);
		String moodInfo = gameData.ownedHorse.getMoodText();
		BitmapFont.drawString(g, textFont, moodInfo, x + BitmapFont.stringWidth(labelFont, "Bloodline:"), y, Graphics.TOP | Graphics.LEFT);
        y += h + 4;
		//draw winnings
        if(y < headerHeight + surfaceIcon.getHeight() + 4)
            y = headerHeight + surfaceIcon.getHeight() + 4;
        x = 5;
		GameUtils.appendMoney(textBuffer, gameData.ownedHorse.getStat(19), true);
		BitmapFont.drawString(g, labelFont, "TOTAL EARNINGS: ", x, y, Graphics.TOP | Graphics.LEFT );
		BitmapFont.drawString(g, textFont, textBuffer.toString(), x + BitmapFont.stringWidth(labelFont, "TOTAL EARNINGS: "), y, Graphics.TOP | Graphics.LEFT );
        y += h + 4;
		GameUtils.appendMoney(textBuffer, gameData.getCash(), false);
		BitmapFont.drawString(g, labelFont, "CASH AVAILABLE:", x, y, Graphics.TOP | Graphics.LEFT);
		BitmapFont.drawString(g, textFont, textBuffer.toString(), x+BitmapFont.stringWidth(labelFont, "CASH AVAILABLE:"), y, Graphics.TOP | Graphics.LEFT);
        y += h + 4;
		//draw race record
		BitmapFont.drawString(g, labelFont, "STARTS:", x, y, Graphics.TOP | Graphics.LEFT);
		int calc2 = x + BitmapFont.stringWidth(labelFont,"STARTS:");
		String sCalc = Integer.toString(gameData.ownedHorse.getStat(27));
		BitmapFont.drawString(g, textFont, sCalc, calc2, y, Graphics.TOP | Graphics.LEFT);
		calc = calc2 + BitmapFont.stringWidth(labelFont, sCalc) + 2;
		BitmapFont.drawString(g, labelFont, "W:", calc, y, Graphics.TOP | Graphics.LEFT);
		textBuffer.setLength(0);
		textBuffer.append(gameData.ownedHorse.getStat(4));
		sCalc = textBuffer.toString();
		calc2 = calc + BitmapFont.stringWidth(labelFont, "W:");
		BitmapFont.drawString(g, textFont, sCalc, calc2, y, Graphics.TOP | Graphics.LEFT);
		calc = calc2 + BitmapFont.stringWidth(textFont, sCalc);
		BitmapFont.drawString(g, labelFont, " P:", calc, y, Graphics.TOP | Graphics.LEFT);
		calc2 = calc + BitmapFont.stringWidth(labelFont, " P:");
		textBuffer.setLength(0);
		textBuffer.append(gameData.ownedHorse.getStat(5));
		sCalc = textBuffer.toString();
		BitmapFont.drawString(g, textFont, sCalc, calc2, y, Graphics.TOP | Graphics.LEFT);
		calc = calc2 + BitmapFont.stringWidth(textFont, sCalc);
		BitmapFont.drawString(g, labelFont, " S:", calc, y, Graphics.TOP | Graphics.LEFT);
		calc2 = calc + BitmapFont.stringWidth(labelFont, " S:");
		textBuffer.setLength(0);
		textBuffer.append(gameData.ownedHorse.getStat(6));
		sCalc = textBuffer.toString();
		BitmapFont.drawString(g, textFont, sCalc, calc2, y, Graphics.TOP | Graphics.LEFT);
		return y + h;
	}
	/**
	 * Draws segments from the right end of the icon leftward, each one segment width plus 1 apart.
	 * With value 50 and max 100, 7*50/100 is 3, so length is 4 and three segments are drawn; 100
	 * draws none and 0 draws six. A non-zero remainder (here 350 % 100 = 50) adds one clipped
	 * partial segment.
	 */
	private void drawBar(Graphics g, int x, int y, String label, int value, int max, int change ){
		//x, y is top left x,y
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		int segs = max / 7;
		int length = 7 - ( 7 * value / max );
		int extra = 7 * value % max;
        // Centres the label font's line vertically on the icon.
        int baseline = y + ((neutralIcon.getHeight() >>1) - (BitmapFont.lineHeight(buttonFont) >> 1));
		//draw the big up/down/sideways icon
		g.drawImage( (change == 0 ) ?  neutralIcon : ((change < 0) ? downIcon : upIcon), x, y, Graphics.TOP | Graphics.LEFT );
		BitmapFont.drawString(g, buttonFont, label, x + 3, baseline, Graphics.TOP | Graphics.LEFT );
		//subtract the length of 1 bar + 1 extra space to position the last bar on the icon
        //add plus one extra for the empty space on the segment image
        int segmentWidth = barSegment.getWidth() + 1;
		x += neutralIcon.getWidth() - segmentWidth;
        x-=2;
        y+=2;
		while(length > 1){
			g.drawImage(barSegment, x, y, Graphics.TOP | Graphics.LEFT );
            x -= segmentWidth;
			length--;
		}
		//draw the last partial block if any
		if(extra > 0){
			//set the clip to only show the part of the image we're interested in
            g.setClip(x + ((extra * segmentWidth) / segs), y, (segmentWidth), barSegment.getHeight() );
            g.drawImage(barSegment, x, y, Graphics.TOP | Graphics.LEFT );
			//restore to the previous clip settings
			g.setClip(clipX, clipY, clipW, clipH);
		}

	}
	/**
	 * Redrawn in full every frame: the header and name block from drawNameInfo, the offered price
	 * centred above the SELL button, and the button, which is always enabled and looks pressed
	 * while FIRE is held.
	 */
	private void drawSell(Graphics g){
		//draw the top part of panel
        int y = headerHeight;
		BitmapFont.drawString(g, headerFont, "HORSE", canvasWidth - 3, y - 5, Graphics.BOTTOM | Graphics.RIGHT);
		BitmapFont.drawString(g, titleFont, "SELL YOUR", canvasWidth - 12, 0, Graphics.TOP | Graphics.RIGHT);

		drawNameInfo(g);
		// Leaves room for three text lines plus 8 pixels of spacing and a 12-pixel margin above
		// the bottom edge.
		y = canvasHeight - ((BitmapFont.lineHeight( textFont ) * 3 ) + 8) - 12;		//offer, bottom middle
		BitmapFont.drawString(g, labelFont, "OFFERING:", getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += BitmapFont.lineHeight(labelFont) + 4;
		GameUtils.appendMoney(textBuffer, gameData.ownedHorse.getPrice(), false);
		BitmapFont.drawString(g, textFont, textBuffer.toString(), getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);

		//draw a "sell" button
        GameUtils.setColors(0xFFD39B0A, 0xFFF9C573, 0xFF9E7512);
		GameUtils.drawButton(g, "SELL", buttonFont, canvasWidth >> 1, canvasHeight - 4, BitmapFont.stringWidth(textFont , "SELL") + 4, BitmapFont.lineHeight(textFont) + 4, Graphics.BOTTOM | Graphics.HCENTER, true, true, fireHeld);

	}
	/**
	 * Static half of the training menus: headings, the CASH label, the choice box and one row per
	 * option. It also sets optionCount for keyReleased. The final else branch covers modes above
	 * 4.
	 */
	private void drawTraining(Graphics g){
		int baseline = headerHeight - 5;
		optionCount = (mode == 3) ? 6 : 2;
		String[] strings = new String[optionCount];
		if(mode == 3){
			strings[0] = "TRACK WORK";
			strings[1] = "POOL";
			strings[2] = "MAINTAIN FORM";
			strings[3] = "REWARD";
			strings[4] = "SCHOOLING";
			strings[5] = "TO THE VET";			
		}else if(mode == 4){
			strings[0] = "DIRT";
			strings[1] = "TURF";	
		}else{
			strings[0] = "SHORT";
			strings[1] = "LONG";	
			
		}
		//draw the heading
		if(baseline > BitmapFont.lineHeight(titleFont) + BitmapFont.lineHeight(headerFont)){
			baseline = BitmapFont.lineHeight(titleFont) + BitmapFont.lineHeight(headerFont) + 1;
		}
		BitmapFont.drawString(g, headerFont,"DEVELOPMENT", canvasWidth - 3 , baseline, Graphics.BOTTOM | Graphics.RIGHT);
		BitmapFont.drawString(g, titleFont,"TRAINING AND", canvasWidth - 3 , 0, Graphics.TOP | Graphics.RIGHT);
		//draw a choice box
		int y = headerHeight;
        y += 4;
		BitmapFont.drawString(g, labelFont, "CASH:", 5 + 1 , y, Graphics.TOP | Graphics.LEFT);
        y += BitmapFont.lineHeight(valueFont) + 4;
		// The box image is sized for six rows, so the two-row menus clip it to optionCount / 6 of
		// its height; a 180-pixel box shows 60.
		if(mode > 3)
			g.setClip(5, y, choiceBox.getWidth(), (choiceBox.getHeight() * optionCount / 6 ));

        g.drawImage(choiceBox, 5, y, Graphics.TOP | Graphics.LEFT);

		// The clip is reset to the full canvas so the following rows are not cut off.
		if(mode > 3)
			g.setClip(0, 0, canvasWidth, canvasHeight);
		y++;
		int x = 5 + choiceBox.getWidth();
		//draw a row for each training option
		int h = rowIcon.getHeight();
		int offset = ( h >> 1 ) - ( BitmapFont.lineHeight(buttonFont) >> 1);
		int x1 = (5 + (choiceBox.getWidth()>>1));
		for(int i = 0; i < optionCount; i ++){
			g.drawImage(rowIcon, x, y, Graphics.TOP | Graphics.LEFT );
			BitmapFont.drawString(g, buttonFont, strings[i], x1, y + offset, Graphics.TOP | Graphics.LEFT);
			y += h + 4;
		}
	}
	/**
	 * Per-frame half of the training menus: the cash value, the date at three quarters of the
	 * width, the highlighted option label, and the icon, description, cost and duration of the
	 * focused row.
	 */
	private void drawTrainingDetail(Graphics g){
		int y = headerHeight;
		String noopt = null;
        y += 4;
		optionCount = (mode == 3) ? 6 : 2;
		String[] strings = new String[optionCount];
		if(mode == 3){
			strings[0] = "TRACK WORK";
			strings[1] = "POOL";
			strings[2] = "MAINTAIN FORM";
			strings[3] = "REWARD";
			strings[4] = "SCHOOLING";
			strings[5] = "TO THE VET";			
		}else if(mode == 4){
			strings[0] = "DIRT";
			strings[1] = "TURF";	
		}else{
			strings[0] = "SHORT";
			strings[1] = "LONG";	
			
		}
		GameUtils.appendMoney(textBuffer, gameData.getCash(), false);
		BitmapFont.drawString(g, textFont, textBuffer.toString(), 5 + BitmapFont.stringWidth(labelFont,"CASH:") , y, Graphics.TOP | Graphics.LEFT);
		//draw the current date
		int time = RaceCalendar.getSelected();
		textBuffer.setLength(0);
		textBuffer.append(RaceCalendar.monthName(RaceCalendar.monthOfDay(time)));
		textBuffer.append(' ');
		textBuffer.append(RaceCalendar.dayInMonth(time));

		int x = canvasWidth - (canvasWidth >> 2);
		
		BitmapFont.drawString(g, valueFont, textBuffer.toString(), x, y, Graphics.TOP | Graphics.HCENTER);
		
		int offset = BitmapFont.lineHeight(valueFont) + 4;

		if(!adviceOpen){
			//highlight the selected option
			int h = rowIcon.getHeight();
			// Matches the row positions in drawTraining (headerHeight + 4, one value-font line +
			// 4, then + 1, then h + 4 per row), so the highlight text covers row cursor exactly.
			// It is skipped while advice is selected.
			y += offset + ((h + 4) * cursor) + 1;

			int rowX = 5 + choiceBox.getWidth();
			offset = ( h >> 1 ) - ( BitmapFont.lineHeight(buttonFont) >> 1);
			int x1 = 5 + (choiceBox.getWidth() >> 1);
			BitmapFont.drawString(g, optionFont, strings[cursor], x1, y + offset, Graphics.TOP | Graphics.LEFT);
            y += (4 + h);
		}
		//draw an image and explain what the selected training option does
        y = headerHeight + BitmapFont.lineHeight(valueFont) + 8;
        g.drawImage((( mode == 3 ) ? optionIcons[(cursor)] : optionIcons[0]), x, y, Graphics.TOP | Graphics.HCENTER);
		String msg = noopt;
	    y += optionIcons[0].getHeight() + 4;
		// Row 0 and the surface choice show the cost of id 4. The other rows show the cost of the
		// id keyReleased passes for them, so the displayed price matches the charge.
		int cost = HorseRecord.trainingCosts[4];
		msg = "Pick a surface and distance to focus on";
		if(mode == 3){
			switch(cursor){
			case 1:
				cost = HorseRecord.trainingCosts[2];
				msg = "Relaxes and increases performance";
				break;
			case 2:
				cost = HorseRecord.trainingCosts[3];
				msg = "Stay the course";  
				break;
			case 3:
				cost = HorseRecord.trainingCosts[8];
				msg = "For good behavior"; 
				break;
			case 4:
				cost = HorseRecord.trainingCosts[7];
				msg = "Lead and develop your horse";
				break;
			case 5:
				cost = HorseRecord.trainingCosts[6];
				msg = "Keep your horse in top shape";
				break;
			}
		}
		BitmapFont.setSpacing(textFont, 0, 4);
		// The text is centred on x, so twice the distance to the right edge minus 3 gives the
		// usable width; at width 240, x is 180 and the width is 114. The extra line spacing of 4
		// is reset right after drawing because the font is shared.
		int[] lines = BitmapFont.wrapLines(msg, textFont, (canvasWidth - x - 3) << 1, true);
		BitmapFont.drawLines(g, textFont, msg, lines, x, y, Graphics.TOP | Graphics.HCENTER);
        y += lines.length * (BitmapFont.lineHeight(textFont));
		BitmapFont.setSpacing(textFont, 0, 0);
		textBuffer.setLength(0);
		textBuffer.append("COST ");
		textBuffer.append(GameUtils.formatMoney(cost, false));
		BitmapFont.drawString(g, textFont, textBuffer.toString(), x, y, Graphics.TOP | Graphics.HCENTER);
		y += BitmapFont.lineHeight(textFont) + 4;
		textBuffer.setLength(0);
		textBuffer.append("TAKES ONE ");
		// Row 3 is REWARD in the training menu, the option shown as taking a day.
		textBuffer.append((cursor == 3) ? "DAY" : "WEEK");
		BitmapFont.drawString(g, textFont, textBuffer.toString(), x, y, Graphics.TOP | Graphics.HCENTER);
		//draw an extra button for trainer advice if we're in mode 3
		if(mode == 3){
			x = canvasWidth >> 1;
			y = canvasHeight - 4;
			GameUtils.setColors(0xFFD39B0A, 0xFFF9C573, 0xFF9E7512);
			GameUtils.drawButton(g, "Trainer Advice", buttonFont, x, y, BitmapFont.stringWidth( textFont , "Trainer Advice" ) + 4, BitmapFont.lineHeight(textFont) + 4, Graphics.BOTTOM | Graphics.HCENTER, true, adviceOpen, adviceOpen && fireHeld );
		}
		
		
	}
}

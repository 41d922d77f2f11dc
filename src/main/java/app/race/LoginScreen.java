/*
 * Login and account-creation form, drawn over a prebuilt background image, with username, password
 * and email fields and CREATE and LOGIN buttons. One static session client is shared by all
 * instances. showNotify creates or re-attaches the session and builds the layout and fonts;
 * hideNotify releases them, so the two bracket each display. Key releases move focus among the
 * controls, and a submit sends command 1 or 2 through the session and waits in state 1. The
 * session answers through onResult, which picks the message shown in a centred box and whether the
 * screen moves on or returns to the form.
 */
package app.race;

import app.core.GameUtils;
import app.ui.FullScreenCanvas;
import com.ralvidor.bc.midlet.MainBC;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import net.dalsalio.GatewayClient;
import net.renvatec.CommandSender;
import net.renvatec.Handler;
import ui.BitmapFont;
import ui.Button;
import ui.TextField;

public class LoginScreen extends FullScreenCanvas implements ScreenLifecycle, Handler {
   /**
    * Screen phase: 0 editing the form, 1 waiting for the server after a submit, 2 after a
    * successful reply, 3 showing an error until FIRE.
    */
   private int state;
   /**
    * Shared by every instance and exposed through getSession and setSession; showNotify creates it
    * on first display.
    */
   private static GatewayClient session;
   private Image background;
   /**
    * Font ids registered in buildLayout and kept for painting; hideNotify releases each one and
    * resets it to -1.
    */
   private int fieldFont;
   private int buttonFont;
   private int backFont;
   private int backPressedFont;
   /**
    * Active control: 0 username, 1 password, 2 CREATE button, 3 LOGIN button, 4 email field; paint
    * derives the field borders from it.
    */
   private int focus;
   private TextField usernameField;
   private TextField passwordField;
   private MainBC listener;
   /**
    * Set while FIRE is held on CREATE or LOGIN so that button is drawn pressed; cleared when the
    * key is released.
    */
   private boolean createFocused;
   private boolean loginFocused;
   /**
    * Set while game action 30 is held, selecting the pressed font for the Back label.
    */
   private boolean backPressed;
   private TextField emailField;
   /**
    * Rebuilt by updateMessageBox whenever message changes; painted over the form in states 1 to 3.
    */
   private Button messageBox;
   private String message;

   public final void init(int screenId, Object[] context) {
   }

   /**
    * Command 1 answers submitCreate and command 2 answers submitLogin. Status 100 sets state 2;
    * any other status sets state 3, where the message shows until FIRE returns to the form.
    */
   public final void onResult(byte command, int statusId, Object value) {
      String message = null;
      switch(command) {
      case 1:
         switch(statusId) {
         case 3:
            message = "USERNAME AND/OR PASSWORD IS INCORRECT";
            break;
         case 5:
            message = "USERNAME IS IN USE";
            break;
         case 8:
            message = "EMAIL IS INVALID";
            break;
         case 100:
            message = "LOGIN SUCCESSFUL.  PRESS ANY KEY TO CONTINUE";
            this.state = 2;
            CommandSender.getInstance().setState((byte)5);
            break;
         default:
            message = "ERROR IN NETWORK COMMUNICATIONS.  TRY AGAIN LATER";
         }
         break;
      case 2:
         switch(statusId) {
         case 3:
         case 4:
            message = "USERNAME AND/OR PASSWORD IS INCORRECT";
            break;
         case 100:
            message = "LOGIN SUCCESSFUL.  PRESS ANY KEY TO CONTINUE";
            this.state = 2;
            CommandSender.getInstance().setState((byte)5);
            break;
         default:
            message = "ERROR IN NETWORK COMMUNICATIONS.  TRY AGAIN LATER";
         }
      }

      if (statusId != 100) {
         this.state = 3;
      }
      this.message = message;
      this.updateMessageBox();
      this.repaint();
   }

   public final void resume() {
   }

   public final void release() {
   }

   public final void pause() {
   }

   public static final GatewayClient getSession() {
      return session;
   }

   public static final void setSession(GatewayClient session) {
      LoginScreen.session = session;
   }

   public final void setListener(MainBC listener) {
      this.listener = listener;
   }

   private void buildLayout() {
      // The off-screen image is kept between builds and dropped by hideNotify, so it is allocated
      // again only after the screen was hidden.
      if (this.background == null) {
         this.background = GameUtils.getBufferImage(this.getWidth(), this.getHeight());
      }

      Graphics g = this.background.getGraphics();
      // Clearing to black first means a rebuild never shows the previous layout underneath.
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());

      try {
         int x = 0;
         int y = 0;
         // Header images are stacked from the top; y tracks the next free row.
         Image top = GameUtils.loadImage(72);
         g.drawImage(top, x, y, Graphics.TOP | Graphics.LEFT);
         y += top.getHeight();
         Image bottom = GameUtils.loadImage(70);
         g.drawImage(bottom, x, y, Graphics.TOP | Graphics.LEFT);
         y += bottom.getHeight();
         // y is not advanced past this third image, so the intro text below is drawn over it.
         bottom = GameUtils.loadImage(69);
         g.drawImage(bottom, x, y, Graphics.TOP | Graphics.LEFT);
         int titleFont = BitmapFont.registerImage(GameUtils.loadImage(120));
         BitmapFont.setSpacing(titleFont, -6, -6);
         BitmapFont.drawString(g, titleFont, "LOGIN", this.getWidth() - 4, 2, Graphics.TOP | Graphics.RIGHT);
         // The title font is needed only for the background, so it is released at once; the label
         // font is likewise released once the fields are laid out.
         BitmapFont.releaseImage(titleFont);
         this.buttonFont = BitmapFont.registerImage(GameUtils.loadImage(122));
         BitmapFont.setSpacing(this.buttonFont, 0, 1);
         // Wraps the intro between a 5-pixel left margin and a 2-pixel right margin; y then moves
         // past all wrapped lines plus 8 pixels.
         int[] lines = BitmapFont.wrapLines("PLEASE CHOOSE A USERNAME AND PASSWORD TO VIEW NETWORK RACES.", this.buttonFont, this.getWidth() - 5 - 2, false);
         BitmapFont.drawLines(g, this.buttonFont, "PLEASE CHOOSE A USERNAME AND PASSWORD TO VIEW NETWORK RACES.", lines, 5, y + 2, Graphics.TOP | Graphics.LEFT);
         y += lines.length * BitmapFont.lineHeight(this.buttonFont) + 8;
         int labelFontId = BitmapFont.registerImage(GameUtils.loadImage(127));
         BitmapFont.setSpacing(labelFontId, 0, 0);
         BitmapFont.drawString(g, labelFontId, "USERNAME: ", 5, y + 2, Graphics.TOP | Graphics.LEFT);
         this.fieldFont = BitmapFont.registerImage(GameUtils.loadImage(118));
         BitmapFont.setSpacing(this.fieldFont, 0, 0);
         // Each field starts right after its label and is 14 'A' advances wide; its text comes
         // from the session, so stored values reappear.
         this.usernameField = new TextField(session.getUsername(), 14, 5 + BitmapFont.stringWidth(labelFontId, "USERNAME: "), y + 2, 14 * BitmapFont.charAdvance(this.fieldFont, 'A'), 4 + BitmapFont.lineHeight(this.fieldFont), this.fieldFont, 1);
         this.usernameField.setBackgroundColor(0x9F9F9F);
         this.usernameField.setBorderColor(0xFFF9C573);
         y += BitmapFont.lineHeight(this.fieldFont) + 8;
         BitmapFont.drawString(g, labelFontId, "PASSWORD: ", 5, y + 2, Graphics.TOP | Graphics.LEFT);
         this.passwordField = new TextField(session.getPassword(), 14, 5 + BitmapFont.stringWidth(labelFontId, "PASSWORD: "), y + 2, 14 * BitmapFont.charAdvance(this.fieldFont, 'A'), 4 + BitmapFont.lineHeight(this.fieldFont), this.fieldFont, 1);
         this.passwordField.setBackgroundColor(0x9F9F9F);
         this.passwordField.setBorderColor(0xFFF9C573);
         // Skips the password row, two label lines with 2 pixels each, before the email label.
         y += (BitmapFont.lineHeight(labelFontId) + 2) * 2;
         BitmapFont.drawString(g, labelFontId, "EMAIL: ", 5, y, Graphics.TOP | Graphics.LEFT);
         y += BitmapFont.lineHeight(labelFontId) + 6;
         // Email width is rounded down to a whole number of 'A' advances: for width 240 and
         // advance 7, (235 / 7) * 7 = 231.
         this.emailField = new TextField(session.getEmail(), 256, 5, y, (this.getWidth() - 5) / BitmapFont.charAdvance(this.fieldFont, 'A') * BitmapFont.charAdvance(this.fieldFont, 'A'), 4 + BitmapFont.lineHeight(this.fieldFont), this.fieldFont, 1);
         this.emailField.setBackgroundColor(0x9F9F9F);
         this.emailField.setBorderColor(0xFFF9C573);
         BitmapFont.releaseImage(labelFontId);
         this.backFont = BitmapFont.registerImage(GameUtils.loadImage(123));
         BitmapFont.setSpacing(this.backFont, -2, 0);
         this.backPressedFont = BitmapFont.registerImage(GameUtils.loadImage(119));
         BitmapFont.setSpacing(this.backPressedFont, -2, 0);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   protected final void showNotify() {
      // A new session is bound to this screen; an existing one is re-pointed here so its replies
      // reach onResult.
      if (session == null) {
         session = new GatewayClient(this);
      } else {
         session.setListener(this);
      }

      this.buildLayout();
      // With no saved username, editing starts on the username field, with the digit keys left to
      // the text field. Otherwise focus goes to the LOGIN button.
      if (session.getUsername() == null) {
         this.focus = 0;
         super.setDigitKeyActions(false);
         this.usernameField.setBordered(true);
      } else {
         this.focus = 3;
      }

      // The box uses backFont, whose id was just registered again, so it is rebuilt rather than
      // reused.
      if (this.messageBox != null) {
         this.updateMessageBox();
      }

   }

   protected final void hideNotify() {
      // Dropping the background frees its memory while hidden; showNotify rebuilds it.
      this.background = null;
      if (this.fieldFont != -1) {
         BitmapFont.releaseImage(this.fieldFont);
      }

      if (this.buttonFont != -1) {
         BitmapFont.releaseImage(this.buttonFont);
      }

      if (this.backFont != -1) {
         BitmapFont.releaseImage(this.backFont);
      }

      if (this.backPressedFont != -1) {
         BitmapFont.releaseImage(this.backPressedFont);
      }

      // -1 marks each font as released, so a second hideNotify does not release an id twice.
      this.buttonFont = this.fieldFont = this.backPressedFont = this.backFont = -1;
   }

   public final void keyPressed(int keyCode) {
      // Presses only change appearance; the actions themselves happen on release in keyReleased.
      if (this.state == 0) {
         if (this.focus == 2 && this.getGameAction(keyCode) == FIRE) {
            this.createFocused = true;
            this.loginFocused = false;
            this.repaint();
         } else if (this.focus == 3 && this.getGameAction(keyCode) == FIRE) {
            this.createFocused = false;
            this.loginFocused = true;
            this.repaint();
         }

         // Game action 30 is checked whatever the focus.
         if (this.getGameAction(keyCode) == 30) {
            this.backPressed = true;
            this.repaint();
         }
      }

   }

   public final void keyReleased(int keyCode) {
      int gameAction = this.getGameAction(keyCode);
      // Game action 30 leaves the screen from any state except 2, but only when a listener is set;
      // without one the key falls through to the focus handling below.
      if (gameAction == 30 && this.state != 2) {
         this.backPressed = false;
         this.repaint();
         if (this.listener != null) {
            this.listener.changeScreen(-1, null);
            // A logged-in session has just been routed on to the network races, which use it.
            if (!session.isLoggedIn()) {
               // A session that is not logged in is detached and discarded, so showNotify creates
               // a fresh one next time.
               session.setListener(null);
               session = null;
            }
            // The screen has been left and the session dropped; stop handling this key.
            return;
         }
      }

      switch(this.state) {
      case 0:
         switch(this.focus) {
         case 0:
            // FIRE, 30 and DOWN move to the password field and UP is consumed with no effect;
            // every other key edits the username.
            if (gameAction == FIRE || gameAction == 30 || gameAction == UP || gameAction == DOWN) {
               if (gameAction != UP) {
                  this.usernameField.setBordered(false);
                  this.passwordField.setBordered(true);
                  this.focus = 1;
                  this.repaint();
               }
               break;
            }

            this.usernameField.keyPressed(gameAction, keyCode);
            this.repaint();
            break;
         case 1:
            if (gameAction == FIRE || gameAction == 30 || gameAction == UP || gameAction == DOWN) {
               // UP returns to the username field; FIRE, 30 and DOWN go on to the email field,
               // skipping the buttons.
               if (gameAction == UP) {
                  this.focus = 0;
               } else {
                  this.focus = 4;
                  this.repaint();
               }
               break;
            }

            this.passwordField.keyPressed(gameAction, keyCode);
            this.repaint();
            break;
         case 2:
            // Releasing FIRE undoes the pressed look and submits only when both username and
            // password are non-empty; email may be empty.
            if (gameAction == FIRE) {
               this.createFocused = false;
               this.repaint();
               if (this.usernameField.getText().length() > 0 && this.passwordField.getText().length() > 0) {
                  this.submitCreate();
               }
            } else if (gameAction == RIGHT) {
               this.focus = 3;
               this.repaint();
            } else if (gameAction == UP) {
               // Going up from either button re-enters the username field and hands the digit keys
               // back to text entry.
               this.focus = 0;
               super.setDigitKeyActions(false);
               this.usernameField.setBordered(true);
               this.repaint();
            }
            break;
         case 3:
            if (gameAction == FIRE) {
               this.loginFocused = false;
               this.repaint();
               if (this.usernameField.getText().length() > 0 && this.passwordField.getText().length() > 0) {
                  this.submitLogin();
               }
            } else if (gameAction == LEFT) {
               this.focus = 2;
               this.repaint();
            } else if (gameAction == UP) {
               this.focus = 0;
               super.setDigitKeyActions(false);
               this.usernameField.setBordered(true);
               this.repaint();
            }
            break;
         case 4:
            // Keys other than FIRE, 30, UP and DOWN edit the email; UP goes back to the password
            // field.
            if (gameAction != FIRE && gameAction != 30 && gameAction != UP && gameAction != DOWN) {
               this.emailField.keyPressed(gameAction, keyCode);
               this.repaint();
            } else if (gameAction == UP) {
               this.focus = 1;
            } else {
               // Leaving the email field downward saves it to the session, clears all borders and
               // restores digit key actions before focusing CREATE.
               session.setEmail(this.emailField.getText());
               this.usernameField.setBordered(false);
               this.passwordField.setBordered(false);
               this.emailField.setBordered(false);
               super.setDigitKeyActions(true);
               this.focus = 2;
               this.repaint();
            }
         }
         break;
      // While waiting for the server (state 1), key releases are ignored.
      case 1:
      default:
         break;
      case 2:
         // After success, any key release resets the form state and leaves through the listener,
         // or only redraws when there is none.
         this.state = 0;
         if (this.listener != null) {
            this.listener.changeScreen(-1, null);
         } else {
            this.repaint();
         }
         break;
      case 3:
         // In the error state only FIRE dismisses the message.
         if (gameAction == FIRE) {
            this.state = 0;
            this.repaint();
         }
      }

   }

   /**
    * Shows a connecting message, enters the waiting state and sends command 1 with the entered
    * fields; onResult ends the wait. Unlike submitLogin, username and password are trimmed.
    */
   private void submitCreate() {
      this.message = "CONNECTING TO SERVER...";
      this.updateMessageBox();
      this.state = 1;
      session.setUsername(this.usernameField.getText().trim());
      session.setPassword(this.passwordField.getText().trim());
      session.setEmail(this.emailField.getText());
      session.sendCommand((byte)1);
      this.repaint();
   }

   /**
    * Same as submitCreate, but sends command 2 and passes username and password untrimmed.
    */
   private void submitLogin() {
      this.message = "CONNECTING TO SERVER...";
      this.updateMessageBox();
      this.state = 1;
      session.setUsername(this.usernameField.getText());
      session.setPassword(this.passwordField.getText());
      session.setEmail(this.emailField.getText());
      session.sendCommand((byte)2);
      this.repaint();
   }

   public final void paint(Graphics g) {
      // Borders are reapplied from focus on every paint, so a focus change needs only a repaint to
      // show.
      this.usernameField.setBordered(this.focus == 0);
      this.passwordField.setBordered(this.focus == 1);
      this.emailField.setBordered(this.focus == 4);
      int width = this.getWidth();
      int height = this.getHeight();
      g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
      this.usernameField.paint(g);
      this.passwordField.paint(g);
      this.emailField.paint(g);
      GameUtils.setColors(0xFFD39B0A, 0xFFF9C573, 0xFF9E7512);
      // Both buttons share the width of the wider label.
      int buttonWidth = BitmapFont.stringWidth(this.buttonFont, "CREATE") + 4;
      if (BitmapFont.stringWidth(this.buttonFont, "LOGIN") + 4 > buttonWidth) {
         buttonWidth = BitmapFont.stringWidth(this.buttonFont, "LOGIN") + 4;
      }

      // CREATE is right-aligned 2 pixels left of centre and LOGIN left-aligned 2 pixels right of
      // it: for width 240 they end at x 118 and start at x 122, leaving a 4-pixel gap.
      GameUtils.drawButton(g, "CREATE", this.buttonFont, (width >> 1) - 2, height - 2, buttonWidth, BitmapFont.lineHeight(this.buttonFont) + 2, Graphics.BOTTOM | Graphics.RIGHT, true, this.focus == 2, this.createFocused);
      GameUtils.drawButton(g, "LOGIN", this.buttonFont, (width >> 1) + 2, height - 2, buttonWidth, BitmapFont.lineHeight(this.buttonFont) + 2, Graphics.BOTTOM | Graphics.LEFT, true, this.focus == 3, this.loginFocused);
      BitmapFont.drawString(g, this.backPressed ? this.backPressedFont : this.backFont, "Back", 0, height, Graphics.BOTTOM | Graphics.LEFT);
      // The message box is drawn last so it covers the form while waiting, after success and on
      // error.
      switch(this.state) {
      case 1:
      case 2:
      case 3:
         this.messageBox.paint(g);
      default:
      }
   }

   private void updateMessageBox() {
      // The box is two thirds of the screen wide and centred: for a 240-wide screen it is 160 wide
      // at x (240 - 160) >> 1 = 40. It depends on backFont, so buildLayout must have run first.
      this.messageBox = new Button(this.getWidth() * 2 / 3, this.backFont, this.message);
      int messageH = this.messageBox.getHeight();
      this.messageBox.setPosition(this.getWidth() - this.getWidth() * 2 / 3 >> 1, this.getHeight() - messageH >> 1);
      this.messageBox.setFillColor(0x7F7F7F);
      this.messageBox.setBorderColor(0);
   }
}

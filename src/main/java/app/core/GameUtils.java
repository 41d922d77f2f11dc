/*
 * Shared static helpers for the game: a single offscreen image, button drawing from a three-color
 * palette, money and ratio text, prize and fee arithmetic, option storage in the "bcoptions"
 * record store, background music control through SoundManager, and numbered image lookup. Options
 * live in public static fields: loadOptions fills them from the store or from defaults, the
 * setters change them and pass volume and music changes on to SoundManager, and writeOptions
 * stores them back in the same field order. Music playback is tracked through musicState and
 * musicId together, so setMusicOn, setMusicState and stopMusic must each go through these fields
 * to keep the held player and the state in step. drawButton reads the palette that setColors
 * fills.
 */
package app.core;

import horse.store.RaceEntry;

import sound.SoundManager;

import ui.BitmapFont;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameUtils {
    /**
     * Button palette indexed as drawButton reads it: 0 is the selected fill, 1 the normal fill and
     * 2 the border. All three are 0 until setColors runs.
     */
    private static int[] colors = new int[3];
    public static boolean musicOn;
    public static boolean sfxOn;
    public static boolean netRacesOn;
    public static boolean tutorialsOn;
    /**
     * Kept within 0 to 9 by setVolume; SoundManager receives ten times this value.
     */
    public static int volume;
    /**
     * State codes stored in musicState and passed to setMusicState.
     */
    public static byte STATE_STOPPED = 0;
    public static byte STATE_PLAYING = 1;
    public static byte STATE_PAUSED = 2;
    private static byte musicState = 0;
    /**
     * Id of the SoundManager player that holds the background music, or -1 when none is held;
     * setMusicState and stopMusic set it back to -1 when they release.
     */
    private static int musicId = -1;
    public static Random random = new Random(System.currentTimeMillis());
    private static Image bufferImage;

    public static final Image getBufferImage(int w, int h) {
        // Created once, on the first call; later calls return that same image whatever w and h
        // they pass, so the first caller fixes its size.
        if (bufferImage == null) {
            bufferImage = Image.createImage(w, h);
        }
        return bufferImage;
    }

    /**
     * The argument order differs from the array order: the normal color goes to slot 1 and the
     * border color to slot 2, which are the slots drawButton reads.
     */
    public static final void setColors(int sel, int bdr, int nrm) {
        colors[0] = sel;
        colors[2] = bdr;
        colors[1] = nrm;
    }

    /**
     * Anchor bits follow Graphics: VCENTER or BOTTOM, HCENTER or RIGHT. Without them the box is
     * placed from its top-left corner. The caller's color is restored at the end.
     */
    public static final void drawButton(Graphics g, String text, int font, int x, int y, int w, int h, int anchor, boolean selected, boolean bordered, boolean focused) {
        int col = g.getColor();
        int stringWidth = BitmapFont.stringWidth(font, text);
        int lheight = BitmapFont.lineHeight(font);
        // Trim the label until it fits the button width.
        while (stringWidth > w) {
            // Drops one trailing character per pass and measures again, so a label that is too
            // long loses characters from its end.
            text = text.substring(0, text.length() - 1);
            stringWidth = BitmapFont.stringWidth(font, text);
        }
        // These shifts turn the anchor point into the top-left corner. Example: w=60, h=20 with
        // VCENTER|HCENTER at (100, 50) gives a box starting at (70, 40).
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if (selected) {
            g.setColor(colors[0]);
        } else {
            g.setColor(colors[1]);
        }
        g.fillRect(x, y, w, h);
        if (bordered) {
            g.setColor(colors[2]);
            // Two nested outlines, the second inset by one pixel, make a border two pixels thick;
            // the w-1 and h-1 sizes keep the outer one inside the filled area.
            g.drawRect(x, y, w - 1, h - 1);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
        // Text is centered by halving widths and heights with shifts, so an odd remainder puts it
        // up to one pixel toward the top-left.
        BitmapFont.drawString(g, font, text, (x + (w >> 1)) - (stringWidth >> 1), (y + (h >> 1)) - (lheight >> 1), Graphics.TOP | Graphics.LEFT);
        if (focused) {
            // The focus outline is drawn in color 1 after the text, over the inner border
            // rectangle, so it replaces the inner ring of the border.
            g.setColor(1);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
        // Restores the color saved at entry so the caller's later drawing is unaffected.
        g.setColor(col);
    }

    /**
     * Clears target and writes money as a dollar string. Values up to 9999, or any value when
     * abbreviated is false, get full comma grouping; larger abbreviated values are divided by 1000
     * or 1000000 and get a K or M suffix.
     */
    public static final void appendMoney(StringBuffer target, int money, boolean abbreviated) {
        int count = 0;
        int origMoney = money;
        // Divisor for the abbreviated form: millions above 999999, thousands otherwise.
        int nextHighest = money > 999999 ? 1000000 : 1000;
        target.setLength(0);
        target.append('$');
        if (money <= 9999 || !abbreviated) {
            if (money == 0) {
                target.append('0');
            } else {
                // Print in groups of three digits separated by commas.
                int base = 1000000000;
                // Walks bases 10^9, 10^6, 10^3 and 1. Leading zero groups are skipped while only
                // the '$' is written; after that each group is padded to three digits and followed
                // by a comma, except the last. Example: 1005 gives "$1," then "005", so $1,005;
                // 1234567 gives $1,234,567.
                while (base > 0) {
                    int digit = money / base;
                    if (target.length() > 1 && digit < 100) {
                        target.append('0');
                        if (digit < 10) {
                            target.append('0');
                        }
                    }
                    if (target.length() > 1 || digit > 0) {
                        target.append(digit);
                    }
                    if (base > 999 && target.length() > 1) {
                        target.append(',');
                    }
                    money %= base;
                    base /= 1000;
                }
            }
        } else {
            // Abbreviated form with up to two decimals and a K or M suffix.
            target.append(money / nextHighest);
            money %= nextHighest;
            if (money > 0) {
                target.append('.');
                while (money > 0 && count < 2) {
                    nextHighest /= 10;
                    target.append(money / nextHighest);
                    money %= nextHighest;
                    count++;
                }
            }
            target.append(origMoney > 999999 ? 'M' : 'K');
        }
    }

    public static final String formatMoney(int value, boolean abbreviated) {
        StringBuffer sb = new StringBuffer();
        appendMoney(sb, value, abbreviated);
        return sb.toString();
    }

    public static final int getEntryFee(RaceEntry e) {
        // The fee is 5 percent of the prize for raceClass 2 and 2.5 percent otherwise, using
        // integer division: a prize of 10000 gives 500 or 250.
        return e.raceClass == 2 ? e.prize / 20 : e.prize / 40;
    }

    /**
     * Places 1 to 4 give shares of 60, 25, 10 and 5 percent, which sum to 100. Any other place
     * gives 0. The multiply comes first, so totals above about 35.7 million overflow int for place
     * 1.
     */
    public static final int getPercentOf(int place, int total) {
        // Example: a total of 1000 gives 600, 250, 100 and 50 for places 1 to 4; integer division
        // drops any remainder.
        switch (place) {
            case 1:
                return (total * 60) / 100;
            case 2:
                return (total * 25) / 100;
            case 3:
                return (total * 10) / 100;
            case 4:
                return (total * 5) / 100;
            default:
                return 0;
        }
    }

    public static final int getSlotCount(int level) {
        // Levels 1, 2 and 3 give 10, 6 and 3 slots; any other level gives 0.
        switch (level) {
            case 1:
                return 10;
            case 2:
                return 6;
            case 3:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Writes n as a whole part, a reduced fraction and a letter. Values of 16 and up are counted
     * in sixteenths with an M suffix, smaller ones in halves with an F suffix. Example: 20 gives 1
     * and 4/16, reduced to "1 1/4M"; 5 gives "2 1/2F"; 4 gives "2F".
     */
    public static final String formatRatio(int n) {
        StringBuffer sb = new StringBuffer();
        int divisor = n >= 16 ? 16 : 2;
        int numerator = n % divisor;
        sb.append(Integer.toString(n / divisor));
        if (numerator > 0) {
            // Reduce the fraction.
            while ((numerator & 1) == 0) {
                numerator >>= 1;
                divisor >>= 1;
            }
            sb.append(' ').append(numerator).append('/').append(divisor);
        }
        sb.append(n >= 16 ? 'M' : 'F');
        return sb.toString();
    }

    public static final void loadOptions() {
        RecordStore rs = null;
        try {
            // Opens the store without creating it, so a missing store throws and ends up in the
            // defaults below.
            rs = RecordStore.openRecordStore("bcoptions", false);
            // Reads the first record the enumeration returns. Its layout must match writeOptions:
            // two booleans, an int volume, then two booleans. A short or absent record also lands
            // in the catch.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.enumerateRecords(null, null, false).nextRecord()));
            // The stored music and SFX flags are skipped: both start off.
            dis.readBoolean();
            dis.readBoolean();
            musicOn = false;
            sfxOn = false;
            // setVolume clamps the stored value and passes it on to SoundManager.
            setVolume(dis.readInt());
            netRacesOn = dis.readBoolean();
            tutorialsOn = dis.readBoolean();
            dis.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            // Defaults after any failure: every flag off and volume 5.
            tutorialsOn = false;
            musicOn = false;
            sfxOn = false;
            setVolume(5);
            netRacesOn = false;
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e2) {
                }
            }
        }
    }

    public static final void saveOptions() {
        writeOptions();
    }

    public static final void writeOptions() {
        RecordStore rs = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Creates the store when none exists, so the first save can succeed.
            rs = RecordStore.openRecordStore("bcoptions", true);
            dos.writeBoolean(musicOn);
            dos.writeBoolean(sfxOn);
            dos.writeInt(volume);
            dos.writeBoolean(netRacesOn);
            dos.writeBoolean(tutorialsOn);
            byte[] bytes = baos.toByteArray();
            // Keeps a single record: the first save adds it, and later saves overwrite whichever
            // record the enumeration returns first.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), bytes, 0, bytes.length);
            }
            dos.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            // On any failure the store is closed and deleted, so the next loadOptions finds no
            // store and uses its defaults.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
                RecordStore.deleteRecordStore("bcoptions");
            } catch (RecordStoreException e2) {
            }
        }
    }

    public static final void setMusicOn(boolean b) {
        // Acts only on a real change; setMusicState then starts playback when music is turned on
        // and releases the player when it is turned off.
        if (musicOn != b) {
            musicOn = b;
            setMusicState(musicOn ? STATE_PLAYING : STATE_STOPPED);
        }
    }

    public static final void setSfxOn(boolean b) {
        if (sfxOn != b) {
            sfxOn = b;
        }
    }

    public static final void setVolume(int vol) {
        // Clamps to 0..9 and scales by ten for SoundManager: 12 becomes 9 (sent as 90), and -3
        // becomes 0.
        volume = Math.max(0, Math.min(vol, 9));
        SoundManager.getInstance().setVolume(volume * 10);
    }

    public static final void setNetRacesOn(boolean b) {
        if (netRacesOn != b) {
            netRacesOn = b;
        }
    }

    public static final void setMusicState(byte state) {
        // While music is disabled, every request becomes STATE_STOPPED, so asking to play does
        // nothing.
        if (!musicOn) {
            state = STATE_STOPPED;
        }
        // Acts only when the state changes; musicState is updated even if the player could not be
        // created.
        if (musicState != state) {
            if (state == STATE_PLAYING) {
                SoundManager mgr = SoundManager.getInstance();
                // The player is created lazily from /snd/mm.wav. If play throws, musicId stays -1
                // and no start is attempted.
                if (musicId == -1) {
                    try {
                        musicId = mgr.play("/snd/mm.wav");
                    } catch (Exception e) {
                        musicId = -1;
                    }
                }
                if (musicId != -1) {
                    mgr.startPlayer(musicId, -1);
                }
            } else if (state == STATE_STOPPED || state == STATE_PAUSED) {
                if (musicId != -1) {
                    SoundManager mgr2 = SoundManager.getInstance();
                    mgr2.resumePlayer(musicId);
                    mgr2.release(musicId);
                    musicId = -1;
                }
            }
            musicState = state;
        }
    }

    public static final int getMusicState() {
        return musicState;
    }

    public static final void stopMusic() {
        // Releases every SoundManager player, not only the music one, and resets the state without
        // checking musicOn.
        SoundManager.getInstance().releaseAll();
        musicState = STATE_STOPPED;
        musicId = -1;
    }

    /**
     * Throws IOException when the resource cannot be read; for ids with no path, imagePath returns
     * null.
     */
    public static final Image loadImage(int id) throws IOException {
        return Image.createImage(imagePath(id));
    }

    private static String imagePath(int id) {
        // Ids are positions in this table, so inserting or reordering cases changes which file
        // every existing caller loads. Cases 118 to 129 point into /font with no extension.
        switch (id) {
            case 0:
                return "/b_kiosk.png";
            case 1:
                return "/bc1.png";
            case 2:
                return "/bc2.png";
            case 3:
                return "/bc3.png";
            case 4:
                return "/bc4.png";
            case 5:
                return "/bc5.png";
            case 6:
                return "/bc6.png";
            case 7:
                return "/bc7.png";
            case 8:
                return "/bc8.png";
            case 9:
                return "/bcwin.png";
            case 10:
                return "/calLogo.png";
            case 11:
                return "/calLogo2.png";
            case 12:
                return "/calLogo3.png";
            case 13:
                return "/creditmagmic.png";
            case 14:
                return "/creditntra.png";
            case 15:
                return "/ctp1.png";
            case 16:
                return "/ctp2.png";
            case 17:
                return "/ctp3.png";
            case 18:
                return "/ctp4.png";
            case 19:
                return "/ctp5.png";
            case 20:
                return "/ctp6.png";
            case 21:
                return "/ctp7.png";
            case 22:
                return "/ctp8.png";
            case 23:
                return "/ctp9.png";
            case 24:
                return "/ctp10.png";
            case 25:
                return "/ctp11.png";
            case 26:
                return "/dirt.png";
            case 27:
                return "/finishMark.png";
            case 28:
                return "/flag_au.png";
            case 29:
                return "/flag_can.png";
            case 30:
                return "/flag_de.png";
            case 31:
                return "/flag_fr.png";
            case 32:
                return "/flag_hk.png";
            case 33:
                return "/flag_ire.png";
            case 34:
                return "/flag_ja.png";
            case 35:
                return "/flag_sig.png";
            case 36:
                return "/flag_uk.png";
            case 37:
                return "/flag_usa.png";
            case 38:
                return "/flags_ARG.png";
            case 39:
                return "/flags_BRZ.png";
            case 40:
                return "/flags_CHI.png";
            case 41:
                return "/flags_CHN.png";
            case 42:
                return "/flags_IND.png";
            case 43:
                return "/flags_ITA.png";
            case 44:
                return "/flags_NWZ.png";
            case 45:
                return "/flags_PAK.png";
            case 46:
                return "/flags_PER.png";
            case 47:
                return "/flags_PHL.png";
            case 48:
                return "/flags_RUS.png";
            case 49:
                return "/flags_SAF.png";
            case 50:
                return "/flags_SKO.png";
            case 51:
                return "/flags_UAE.png";
            case 52:
                return "/furlongMark.png";
            case 53:
                return "/gateBack.png";
            case 54:
                return "/gateClosed.png";
            case 55:
                return "/gateOpen.png";
            case 56:
                return "/gateTop.png";
            case 57:
                return "/gateTopBC.png";
            case 58:
                return "/horseBay.png";
            case 59:
                return "/horseBlack.png";
            case 60:
                return "/horseBrown.png";
            case 61:
                return "/horseGrey.png";
            case 62:
                return "/horseNumBig.png";
            case 63:
                return "/horseNumSmall.png";
            case 64:
                return "/jockeys.png";
            case 65:
                return "/loading_ctp.png";
            case 66:
                return "/loading_splash.png";
            case 67:
                return "/m_dn.png";
            case 68:
                return "/m_left.png";
            case 69:
                return "/m_ls.png";
            case 70:
                return "/m_lstop.png";
            case 71:
                return "/m_right.png";
            case 72:
                return "/m_top.png";
            case 73:
                return "/m_up.png";
            case 74:
                return "/mm_b.png";
            case 75:
                return "/mm_bcl.png";
            case 76:
                return "/mm_bg.png";
            case 77:
                return "/mm_bs.png";
            case 78:
                return "/ovBck.png";
            case 79:
                return "/progLogo.png";
            case 80:
                return "/sv_colourBar.png";
            case 81:
                return "/sv_greyarrow.png";
            case 82:
                return "/sv_horses_bay.png";
            case 83:
                return "/sv_horses_black.png";
            case 84:
                return "/sv_horses_brown.png";
            case 85:
                return "/sv_horses_grey.png";
            case 86:
                return "/sv_levelbar.png";
            case 87:
                return "/sv_menuItem.png";
            case 88:
                return "/sv_sidebar.png";
            case 89:
                return "/sv_sm_bay.png";
            case 90:
                return "/sv_sm_black.png";
            case 91:
                return "/sv_sm_brown.png";
            case 92:
                return "/sv_sm_grey.png";
            case 93:
                return "/sv_top.png";
            case 94:
                return "/topBck.png";
            case 95:
                return "/totenums.png";
            case 96:
                return "/track1.png";
            case 97:
                return "/track2.png";
            case 98:
                return "/track3.png";
            case 99:
                return "/train_maintain.png";
            case 100:
                return "/train_pool.png";
            case 101:
                return "/train_reward.png";
            case 102:
                return "/train_schooling.png";
            case 103:
                return "/train_track.png";
            case 104:
                return "/train_vet.png";
            case 105:
                return "/turf.png";
            case 106:
                return "/win.png";
            case 107:
                return "/intro/bc_title0.png";
            case 108:
                return "/intro/bc_title1.png";
            case 109:
                return "/intro/bc_title2.png";
            case 110:
                return "/intro/bc_title3.png";
            case 111:
                return "/intro/champ0.png";
            case 112:
                return "/intro/champ4.png";
            case 113:
                return "/intro/mag.jpg";
            case 114:
                return "/intro/mag_ntra.png";
            case 115:
                return "/intro/zoom1.jpg";
            case 116:
                return "/intro/zoom2.jpg";
            case 117:
                return "/intro/zoom3.jpg";
            case 118:
                return "/font/f_bq";
            case 119:
                return "/font/f_gqo";
            case 120:
                return "/font/f_ih";
            case 121:
                return "/font/f_smih";
            case 122:
                return "/font/f_wq";
            case 123:
                return "/font/f_wqo";
            case 124:
                return "/font/f_wsf";
            case 125:
                return "/font/f_wsfo";
            case 126:
                return "/font/f_yih";
            case 127:
                return "/font/f_yq";
            case 128:
                return "/font/f_yqo";
            case 129:
                return "/font/f_ysfo";
            case 130:
                return "/intro/BCSplash.png";
            case 131:
                return "/sv_levelbar_green.png";
            case 132:
                return "/sv_levelbar_red.png";
            default:
                return null;
        }
    }
}

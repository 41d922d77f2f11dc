package ui;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static registry of up to 16 glyph sheets. Slot index owns glyphSize and glyphSpacing entries
 * 2*index (x) and 2*index+1 (y), plus an x,y pair per glyph in glyphOffsets.
 */
public final class BitmapFont
{
	private static Image images[] = new Image[16];
	private static byte glyphSize[] = new byte[16 << 1];
	private static byte glyphSpacing[] = new byte[16 << 1];
	private static short glyphOffsets[][] = new short[16][];
	/**
	 * Maps a char code below 256 to its glyph position in the sheet, or -1 when the sheet has no
	 * glyph for it.
	 */
	static final byte charIndex[] = new byte[256];
	/**
	 * The glyph order of the font sheet; lower case letters share the upper case glyphs.
	 */
	static final String GLYPHS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"'&@_";
	private static final Object lock = new Object();
	static
	{
		for (int i = 0; i<charIndex.length; i++)
			charIndex[i] = (byte) -1;
		for (int i = 0; i<GLYPHS.length(); i++)
		{
			char c = GLYPHS.charAt(i);
			charIndex[c] = (byte) i;
			if (c >= 'A' && c <= 'Z')
				charIndex[c + ('a' - 'A')] = (byte) i;
		}
	}
	
	private BitmapFont()
	{
	}
	
	public static final int registerImage(Image image) throws IOException
	{
		synchronized (lock)
		{
			int index = -1;
			for (int i = 0; i<images.length; i++)
				if (images[i] == null)
				{
					index = i;
					break;
				}
			// All 16 slots are taken.
			if (index == -1)
				throw new IOException();
			images[index] = image;
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			// The sheet is always cut into 8 columns. A 128x112 sheet gives 16 px cells, 7 rows
			// for the 56 glyphs, and 16 px glyph height.
			int columnWidth = imageWidth >> 3;
			int columns = imageWidth / columnWidth;
			int rows = (GLYPHS.length() + columns - 1) / columns;
			int glyphWidth = columnWidth;
			int glyphHeight = imageHeight / rows;
			
			glyphSize[index << 1] = (byte) glyphWidth;
			glyphSize[(index << 1) + 1] = (byte) glyphHeight;
			glyphSpacing[index << 1] = 0;
			glyphSpacing[(index << 1) + 1] = 0;
			glyphOffsets[index] = new short[GLYPHS.length() << 1];
			for (int i = 0; i<GLYPHS.length(); i++)
			{
				// Glyphs run row by row. With 8 columns of 16 px, 'A' (glyph 10) sits at x 32, y
				// 16.
				glyphOffsets[index][i << 1] = (short) ((i % (imageWidth / columnWidth)) * columnWidth);
				glyphOffsets[index][(i << 1) + 1] = (short) ((i / (imageWidth / columnWidth)) * glyphHeight);
			}
			return index;
		}
	}
	
	public static final void setSpacing(int index, int spacingX, int spacingY)
	{
		glyphSpacing[index << 1] = (byte) spacingX;
		glyphSpacing[(index << 1) + 1] = (byte) spacingY;
	}
	
	public static final void releaseImage(int index)
	{
		synchronized (lock)
		{
			images[index] = null;
			glyphOffsets[index] = null;
		}
	}
	
	public static final int stringWidth(int index, String s)
	{
		return substringWidth(index, s, 0, s.length());
	}
	
	public static final int substringWidth(int index, String s, int offset, int len)
	{
		// Spacing falls only between characters. For 3 chars of width 8 with spacing 1 this gives
		// 26; len 0 gives minus the spacing.
		return (len * glyphSize[index << 1]) + (len - 1) * glyphSpacing[index << 1];
	}
	
	public static final int charAdvance(int index, char c)
	{
		return glyphSize[index << 1] + glyphSpacing[index << 1];
	}
	
	public static final int charsWidth(int index, char s[], int offset, int len)
	{
		// Unlike substringWidth, this counts the spacing after the last character too.
		return len * (glyphSize[index << 1] + glyphSpacing[index << 1]);
	}
	
	public static final int lineHeight(int index)
	{
		return glyphSize[(index << 1) + 1] + glyphSpacing[(index << 1) + 1];
	}
	
	public static final void drawString(Graphics g, int index, String s, int x, int y, int anchor)
	{
		drawString(g, index, s, 0, s.length(), x, y, anchor);
	}
	
	public static final void drawChars(Graphics g, int index, char s[], int offset, int len, int x, int y, int anchor)
	{
		Image image = images[index];
		short offsets[] = glyphOffsets[index];
		int spacingX = glyphSize[index << 1] + glyphSpacing[index << 1];
		int spacingY = glyphSize[(index << 1) + 1] + glyphSpacing[(index << 1) + 1];
		// Any vertical anchor other than BOTTOM or VCENTER is drawn as TOP.
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= spacingY;
		else if ((anchor & Graphics.VCENTER) != 0)
			y -= spacingY >> 1;
		if ((anchor & Graphics.RIGHT) != 0)
			x -= charsWidth(index, s, offset, len);
		if ((anchor & Graphics.HCENTER) != 0)
			x -= charsWidth(index, s, offset, len) >> 1;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		for (int i = 0; i<len; i++, x += spacingX)
		{
			char c = s[offset + i];
			// '*' has no glyph, so unmapped characters are skipped but still advance x.
			if (c >= charIndex.length)
				c = '*';
			
			if ((charIndex[c] << 1) >= offsets.length)
				c = '*';
			if (charIndex[c] != -1)
			{
				// The clip is narrowed to one cell and the whole sheet is drawn shifted so the
				// glyph lands at x,y. The clip is restored afterwards because clipRect can only
				// shrink it.
				g.clipRect(x, y, glyphSize[index << 1], glyphSize[(index << 1) + 1]);
				g.drawImage(image, x - offsets[charIndex[c] << 1], y - offsets[(charIndex[c] << 1) + 1], Graphics.LEFT | Graphics.TOP);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}
	}
	
	public static final void drawString(Graphics g, int index, String s, int offset, int len, int x, int y, int anchor)
	{
		Image image = images[index];
		short offsets[] = glyphOffsets[index];
		int spacingX = glyphSize[index << 1] + glyphSpacing[index << 1];
		int spacingY = glyphSize[(index << 1) + 1] + glyphSpacing[(index << 1) + 1];
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= spacingY;
		else if ((anchor & Graphics.VCENTER) != 0)
			y -= spacingY >> 1;
		if ((anchor & Graphics.RIGHT) != 0)
			x -= substringWidth(index, s, offset, len);
		if ((anchor & Graphics.HCENTER) != 0)
			x -= substringWidth(index, s, offset, len) >> 1;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		for (int i = 0; i<len; i++, x += spacingX)
		{
			char c = s.charAt(offset + i);
			if (c >= charIndex.length)
				c = '*';
			
			if ((charIndex[c] << 1) >= offsets.length)
				c = '*';
			if (charIndex[c] != -1)
			{
				g.clipRect(x, y, glyphSize[index << 1], glyphSize[(index << 1) + 1]);
				g.drawImage(image, x - offsets[charIndex[c] << 1], y - offsets[(charIndex[c] << 1) + 1], Graphics.LEFT | Graphics.TOP);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}
	}
	
	public static final void drawWrapped(Graphics g, int index, String s, int lineBreaks[], int line, int x, int y, int w, int h, int sx, int sy, int anchor)
	{
		int lineHeight = glyphSize[(index << 1) + 1] + glyphSpacing[(index << 1) + 1];
		// One extra line covers a partly visible line at the bottom.
		int maxLine = line + h / lineHeight + 1;
		x += sx;
		for (int i = line; i<lineBreaks.length && i <= maxLine; i++)
		{
			if (y + sy + lineHeight >= y)
			{
				// The last line runs to the end of the string.
				if (i + 1 == lineBreaks.length)
					drawString(g, index, s, lineBreaks[i], s.length() - lineBreaks[i], x, y + sy, anchor);
				else
					drawString(g, index, s, lineBreaks[i], lineBreaks[i + 1] - lineBreaks[i], x, y + sy, anchor);
				y += lineHeight;
			}
		}
	}
	
	public static final void drawLines(Graphics g, int index, String s, int lineBreaks[], int x, int y, int anchor)
	{
		// Uses a fixed 176x208 area with no scroll.
		drawWrapped(g, index, s, lineBreaks, 0, x, y, 176, 208, 0, 0, anchor);
	}
	
	public static final int[] wrapLines(String s, int index, int w, boolean truncate)
	{
		return wrapChars(s.toCharArray(), null, index, w, truncate);
	}

	/**
	 * Returns the start offset of each line; the first is always 0. With a null font, widths come
	 * from the bitmap slot.
	 */
	private static final int[] wrapChars(char s[], Font font, int bitmapIndex, int w, boolean truncate)
	{
		int breaks[] = new int[10];
		int count = 0;
		int lastSpace = -1;
		int width = 0;
		boolean lastChar = false;
		int pos = 0;
		// Width cache for codes 0-255. Larger codes are replaced by '*' in the array, which
		// wrapLines builds with toCharArray.
		byte charWidths[] = new byte[256];
		breaks[count++] = 0;
		for (int i = 0; i<s.length; i++)
		{
			char c = s[i];
			if (c >= charWidths.length)
				s[i] = c = '*';
			if (charWidths[c] == 0)
				charWidths[c] = (byte) (font != null ? font.charWidth(c) : charAdvance(bitmapIndex, c));
			width += charWidths[c];
			// Control characters count as break points. A newline forces a break unless it is the
			// final character.
			if (c <= ' ')
			{
				lastSpace = i;
				if (c == '\n' && i + 1 < s.length)
					lastChar = true;
			}
			else if (width > w)
				lastChar = true;
			if (lastChar)
			{
				boolean put = false;
				if (count >= breaks.length)
				{
					int newBreaks[] = new int[breaks.length + 10];
					System.arraycopy(breaks, 0, newBreaks, 0, breaks.length);
					breaks = newBreaks;
				}
				// break after the last whitespace, or mid-word unless truncating
				if (lastSpace >= breaks[count - 1])
				{
					breaks[count] = lastSpace + 1;
					put = true;
				}
				else if (!truncate)
				{
					breaks[count] = i;
					put = true;
				}
				if (put)
				{
					// The loop increment resumes scanning at the new line start. When truncating
					// with no whitespace, no break is set and the line keeps growing.
					i = breaks[count] - 1;
					count++;
					width = 0;
					lastChar = false;
				}
			}
		}
		int newBreaks[] = new int[count];
		System.arraycopy(breaks, 0, newBreaks, 0, count);
		return newBreaks;
	}
	
}

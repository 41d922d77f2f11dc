package ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * <p>Description: A custom text field.</p>
 *
 * Flag bits: 0x100 no background, 8 right aligned, 0x10 centered,
 * 0x80 money entry, 2 digits only.
 */
public class TextField {

    /**
     * chars has length maxLength, with the first count entries in use. The money constructor never
     * allocates it, so only the money paths of paint and keyPressed apply to that form.
     */
    protected char[]        chars;
    protected int           count;
    protected int           flags;
    protected int           backgroundColor;
    protected int           x;
    protected int           y;
    protected int           width;
    protected int           height;
    protected int           maxLength;
    protected int           fontIndex;
    protected int           borderColor;
    private boolean bordered;
    protected int           value;
    private int lastKey = -1;
    private int pressCount;
    private long lastKeyTime = 0;
    /**
     * Multi-tap table indexed by digit. Repeating a key within a second steps along its row and
     * wraps to the first entry.
     */
    private static final char[][] keyMap = { {' ', '0'},
                                                    {'.', '-', ',', '1', '@'},
                                                    {'a', 'b', 'c', '2'},
                                                    {'d', 'e', 'f', '3'},
                                                    {'g', 'h', 'i', '4'},
                                                    {'j', 'k', 'l', '5'},
                                                    {'m', 'n', 'o', '6'},
                                                    {'p', 'q', 'r', 's', '7'},
                                                    {'t', 'u', 'v', '8'},
                                                    {'w', 'x', 'y', 'z', '9'}};

    /**
     * Number-Entry textfield constructor used for entering money values
     *
     * @param x2 The x location of the field
     * @param y2 The y location of the field
     * @param width2 field width
     * @param height2 height added below the prompt line
     * @param fontIndex2 The font index for this field
     * @param value2 The initial amount
     */
    public TextField(final int x2, final int y2, final int width2,
        final int height2, final int fontIndex2, final int value2) {
        // money entry, right aligned
        flags = 0x80 | 8;
        x = x2;
        y = y2;
        width = width2;
        // Widened to the prompt width plus 4 pixels when too narrow.
        if (width < BitmapFont.stringWidth(fontIndex2, "Enter an amount:")) {
            width = BitmapFont.stringWidth(fontIndex2, "Enter an amount:") + 4;
        }
        // Adds room for the prompt line and 4 pixels above the amount.
        height = height2 + BitmapFont.lineHeight(fontIndex2) + 4;
        fontIndex = fontIndex2;
        value = value2;
    }

    /**
     * Constructor method
     *
     * @param initialText Receives the initial value of the text field
     * @param maxStringLength Receives the maximum length of the text field
     * @param x2 The x location of the field
     * @param y2 The y location of the field
     * @param width2 field width
     * @param height2 field height
     * @param fontIndex2 The font index for this field
     * @param align The display flags, including the alignment
     */
    public TextField(final String initialText, final int maxStringLength,
        final int x2, final int y2, final int width2, final int height2,
        final int fontIndex2, final int align) {
        maxLength = maxStringLength;
        x = x2;
        y = y2;
        width = width2;
        height = height2;
        fontIndex = fontIndex2;
        flags = align;
        setText(initialText);
    }

    /**
     * This method returns the text for this field.
     *
     * @return STring the text field.
     */
    public final String getText() {
        return new String(chars, 0, count);
    }

    /**
     * This method returns the value for this field.
     *
     * @return Int the numeric value of this field
     */
    public final int getValue() {
        return value;
    }

    /**
     * This method sets the text for this field
     *
     * @param newText new string
     */
    public final void setText(final String newText) {
        // The buffer is always reallocated at maxLength, so earlier text is dropped. Text longer
        // than maxLength throws IllegalArgumentException.
        if (newText == null) {
            chars = new char[maxLength];
        } else {
            chars = new char[maxLength];
            if (newText.length() > maxLength) {
                throw new IllegalArgumentException("String is larger than maxSize");
            }
            newText.getChars(0, newText.length(), chars, 0);
            count = newText.length();
        }
    }

    /**
     * This method sets the background color for this field
     */
    public final void setBackgroundColor(final int bc) {
        backgroundColor = bc;
    }

    /**
     * This method sets the border color for this field
     */
    public final void setBorderColor(final int bc) {
        borderColor = bc;
    }

    /**
     * This method sets the bordered for this field
     */
    public final void setBordered(final boolean border) {
        bordered = border;
    }

    /**
     * This method draws this field.
     */
    public final void paint(final Graphics gg) {
        int drawX = 0;
        // 0x100 skips both background and border. The border starts one pixel outside the top-left
        // and ends on the last inside pixel at bottom-right.
        if ((flags & 0x100) == 0) {
            gg.setColor(backgroundColor);
            gg.fillRect(x, y, width, height);
            if (bordered) {
                gg.setColor(borderColor);
                gg.drawRect(x - 1, y - 1, width, height);
            }
        }
        drawX = x;
        int align = Graphics.LEFT;
        // Right alignment wins over centring when both bits are set.
        if ((flags & 8) != 0) {
            drawX += width;
            align = Graphics.RIGHT;
        } else if ((flags & 0x10) != 0) {
            drawX += width >> 1;
            align = Graphics.HCENTER;
        }
        align |= Graphics.TOP;
        if ((flags & 0x80) != 0) {
            BitmapFont.drawString(gg, fontIndex, "Enter an amount:", x + (width / 2), y + 2, Graphics.TOP
                | Graphics.HCENTER);
            String formattedText;
            formattedText = formatNumber(value, false);
            // The amount sits 2 pixels in from the right edge, one line plus 4 pixels below the
            // top.
            BitmapFont.drawString(gg, fontIndex, formattedText, x + width - 2, y
                + BitmapFont.lineHeight(fontIndex) + 4, align);
        } else {
            // Shows only the tail that fits, taking every glyph as wide as 'A'. With room for 10
            // and 15 characters, drawing starts at index 6.
            int drawNum = (width / BitmapFont.charAdvance(fontIndex, 'A'));
            int firstChar = count - (drawNum - 1);
            if (firstChar < 0) {
                firstChar = 0;
            }
            int numChars = count;
            // Keeps firstChar + numChars within the buffer.
            if ((firstChar + numChars) >= chars.length) {
                numChars = chars.length - firstChar;
            }
            BitmapFont.drawChars(gg, fontIndex, chars, firstChar, numChars, drawX + 2, y
                + ((height - BitmapFont.lineHeight(fontIndex)) >> 1), align);
        }
    }

    public final void keyPressed(final int gameAction, final int keyCode) {
        // Key codes other than '0'..'9' give -1.
        int num = digitOf(keyCode);
        if ((flags & 0x80) != 0) {
            switch (gameAction) {
                case Canvas.UP:
                    // UP adds 1000; a wrap past Integer.MAX_VALUE turns negative and is
                    // pinned to the maximum.
                    value += 1000;
                    if (value < 0) {
                        value = Integer.MAX_VALUE;
                    }
                    break;
                case Canvas.DOWN:
                    // DOWN subtracts 1000, floored at 0.
                    value -= 1000;
                    if (value < 0) {
                        value = 0;
                    }
                    break;
                case Canvas.RIGHT:
                    // RIGHT drops the last digit, e.g. 1234 becomes 123.
                    value /= 10;
                    if (value < 0) {
                        value = 0;
                    }
                    break;
                default:
                    if (num != -1) {
                        // Appends a digit: 123 followed by key '4' gives 1234.
                        value = (value * 10) + num;
                        break;
                    }
            }
        } else {
            if (num != -1) {
                // multi-tap entry: pressing the same key within a second
                // cycles the last character instead of adding a new one
                if ((System.currentTimeMillis() - lastKeyTime) >= 1000) {
                    lastKey = -1;
                }
                // The same digit again within the window replaces the last character with the next
                // entry in its row. E.g. '2' pressed three times gives 'c'.
                if (lastKey != -1 && (lastKey == num)) {
                    pressCount++;
                    if (pressCount >= keyMap[lastKey].length) {
                        pressCount = 0;
                    }
                    // After the field was emptied, the cycled character goes into slot 0.
                    if (count == 0) {
                        count++;
                    }
                    lastKeyTime = System.currentTimeMillis();
                    if ((count < maxLength)) {
                        chars[count - 1] = keyMap[lastKey][pressCount];
                    }
                } else {
                    lastKey = num;
                    pressCount = 0;
                    lastKeyTime = System.currentTimeMillis();
                    // A new digit appends the first entry of its row, e.g. '7' adds 'p'. In a full
                    // field nothing is added, but a cycle still begins.
                    if ((count < maxLength)) {
                        chars[count++] = keyMap[lastKey][pressCount];
                    }
                }
            } else {
                // Any non-digit key ends the multi-tap cycle.
                lastKey = -1;
                // On an empty field, any key but LEFT inserts a starting character and does
                // nothing else. The character is 'A', or '0' when flag 2 is set.
                if (count == 0 && (gameAction != Canvas.LEFT)) {
                    chars[0] = (flags & 2) == 0 ? 'A' : '0';
                    count++;
                    return;
                }
                switch (gameAction) {
                    case Canvas.RIGHT:
                        // RIGHT appends a new starting character.
                        if (count < maxLength) {
                            chars[count++] = (flags & 2) == 0 ? 'A' : '0';
                        }
                        break;
                    case Canvas.UP: {
                        int temp;
                        // UP steps the last character forward. In digits-only mode, 9
                        // wraps to 0. Otherwise it moves to the next character of the set string
                        // after the position BitmapFont.charIndex gives, wrapping at the end.
                        char c = chars[count - 1];
                        if ((flags & 2) != 0) {
                            temp = ((c - '0') + 1);
                            if (temp > 9) {
                                temp = 0;
                            }
                            chars[count - 1] = (char) (temp + '0');
                        } else {
                            temp = BitmapFont.charIndex[c] + 1;
                            if (temp >= BitmapFont.GLYPHS.length()) {
                                temp = 0;
                            }
                            chars[count - 1] = BitmapFont.GLYPHS
                                .charAt(temp);
                        }
                        break;
                    }
                    case Canvas.LEFT:
                        // LEFT deletes the last character by shrinking count; the old char
                        // stays in the buffer past count.
                        if (count > 0) {
                            count--;
                        }
                        break;
                    case Canvas.DOWN: {
                        int temp;
                        // DOWN steps backward, wrapping 0 to 9 or the first set character
                        // to the last.
                        char c = chars[count - 1];
                        if ((flags & 2) != 0) {
                            temp = ((c - '0') - 1);
                            if (temp < 0) {
                                temp = 9;
                            }
                            chars[count - 1] = (char) (temp + '0');
                        } else {
                            temp = BitmapFont.charIndex[c] - 1;
                            if (temp < 0) {
                                temp = BitmapFont.GLYPHS.length() - 1;
                            }
                            chars[count - 1] = BitmapFont.GLYPHS
                                .charAt(temp);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    
    
    
    /**
     * This method translates an integer into a string that represents
     * the number for use in money fields on the game
     *
     * @param amount
     *            Value for the amount to convert.
     * @param abbreviate
     *            Set to true to shorten to K or M, false to not.
     * @return String of the formatted amount
     */
    private static final String formatNumber(int amount, boolean abbreviate) {
        // In abbreviated form, amounts above 999999 are divided by a million, others by a
        // thousand.
        int separator = amount > 999999 ? 1000000 : 1000;
        int origAmount = amount;
        int i = 0;
        StringBuffer s = new StringBuffer();
        s.append('$');
        // The abbreviated form keeps up to two truncated decimals: 12345 gives $12.34K, 2500000
        // gives $2.5M. Amounts up to 9999 fall through to the full form.
        if (amount > 9999 && abbreviate) {
            s.append(amount / separator);
            amount %= separator;
            if (amount > 0) {
                s.append('.');
                while (amount > 0 && i < 2) {
                    separator /= 10;
                    s.append(amount / separator);
                    amount %= separator;
                    i++;
                }
            }
            s.append(origAmount > 999999 ? 'M' : 'K');
        } else {
            if (amount == 0) {
                s.append('0');
                return s.toString();
            }
            // The full form prints three-digit groups from billions down, zero-padding every group
            // after the first. E.g. 1005 gives $1,005 and 1234567 gives $1,234,567.
            separator = 1000000000;
            while (separator > 0) {
                i = amount / separator;
                if (s.length() > 1 && i < 100) {
                    s.append('0');
                    if (i < 10)
                        s.append('0');
                }
                if (s.length() > 1 || i > 0) {
                    s.append(i);
                }
                if (separator > 999 && s.length() > 1) {
                    s.append(',');
                }
                amount %= separator;
                separator /= 1000;
            }
        }
        return s.toString();
    }

    /**
     * This method translates the key pressed codes to integer format for
     * use with the text box key function that works with a number based
     * text box.
     */
    private static final int digitOf(final int keyCode) {
        // Matches character codes, so only keys reporting '0'..'9' count as digits.
        switch (keyCode) {
            case '0':
                return 0;
            case '1':
                return 1;
            case '2':
                return 2;
            case '3':
                return 3;
            case '4':
                return 4;
            case '5':
                return 5;
            case '6':
                return 6;
            case '7':
                return 7;
            case '8':
                return 8;
            case '9':
                return 9;
            default:
                return -1;
        }
    }
}

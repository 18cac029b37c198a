/*
 * Restricts typed and pasted text to character classes chosen by flag bits, serving both as an
 * InputFilter and, through its TextKeyListener base, as a key listener that supplies the keyboard
 * type. filter accepts an all-allowed change unchanged, rejects a disallowed single character, and
 * otherwise returns a copy with the disallowed characters removed and spans kept. An optional
 * Validator can reject a whole change first, and getInputType maps the flags to a phone or
 * sentence-capitalised text keyboard.
 */
package app.ui.input;

import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.TextKeyListener;

public class CharacterFilter extends TextKeyListener implements InputFilter {

    private byte flags = 0;
    private Validator validator = null;

    /**
     * Chooses the fixed symbol list over the wider isSymbolChar ranges when the symbol bit is set.
     */
    private boolean strictSymbols = false;
    public CharacterFilter(byte flags) {
        this(flags, false);
    }

    public CharacterFilter(byte flags, boolean strict) {
        super(TextKeyListener.Capitalize.SENTENCES, false);
        this.flags = flags;
        strictSymbols = strict;
    }

    // Flag bits: 0x10 digits and '.', 0x02 digits, 0x01 ASCII letters, 0x04 spaces, 0x08 symbols.
    public boolean isAllowedChar(char c) {

        if (((flags & 0x10) > 0 && (Character.isDigit(c) || c == '.')) ||
                ((flags & 2) > 0 && Character.isDigit(c)) ||
                ((flags & 1) > 0 && Character.isLetter(c) && c < 128) ||
                ((flags & 4) > 0 && Character.isSpaceChar(c)) ||
                ((flags & 8) > 0 && ((strictSymbols && "+-*/=#.?!@&_(){}[]%$^|\\~".indexOf(c) > -1) || (!strictSymbols && isSymbolChar(c))))) {
            return true;
        }

        return false;
    }

    public boolean isSymbolChar(char c) {
        // The ASCII punctuation blocks, plus the Latin-1 range 128 to 255; digits, letters and
        // space are outside these ranges.
        return (c >= '!' && c <= '/') ||
                (c >= ':' && c <= '@') ||
                (c >= '[' && c <= '`') ||
                (c >= '{' && c <= '~') ||
                (c >= 128 && c <= 255);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The validator field has no setter here, so this check applies only if it is set
        // elsewhere.
        if (validator != null && !validator.validate(source)) {
            return "";
        }

        // With letters allowed, a two-character ". " change, such as some keyboards insert after a
        // double space, becomes two spaces.
        if ((flags & 1) > 0 && source.length() == 2 && source.toString().equals(". ")) {
            return new SpannableStringBuilder("  ");
        }

        int index = start;
        while (index < end && isAllowedChar(source.charAt(index)))
            ++index;

        // Returning null tells the framework to accept the source unchanged.
        if (index == end) {
            return null;
        }

        int sourceLen = end - start;
        // A single disallowed character is dropped outright.
        if (sourceLen == 1) {
            return "";
        }

        SpannableStringBuilder result = new SpannableStringBuilder(source, start, end);
        if (source instanceof Spanned) {
            TextUtils.copySpansFrom((Spanned)source, start, end, null, result, 0);
        }

        index -= start;
        // Deleting from the end keeps earlier positions valid; for example, with flags 0x02,
        // "a1b2" is scanned back to front, removing 'b' then 'a' and leaving "12".
        for (int i = sourceLen - 1; i >= index; --i) {
            if (!isAllowedChar(source.charAt(i + start))) {
                result.delete(i, i + 1);
            }
        }

        return result;
    }

    @Override
    public int getInputType() {
        // Flag 0x10, or digits alone, gives a phone keypad; any other positive flags give text
        // with sentence capitals.
        if ((flags & 0x10) > 0 || flags == 2)
            return InputType.TYPE_CLASS_PHONE;
        else if (flags > 0)
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        else
            return 0;
    }

    public interface Validator {
        boolean validate(CharSequence text);
    }
}

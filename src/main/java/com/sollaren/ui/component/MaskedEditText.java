package com.sollaren.ui.component;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Toast;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.util.Logger;
import app.ui.UiHelper;
import app.ui.input.CharacterFilter;
import app.ui.input.FilteredEditText;

import java.math.BigDecimal;

/**
 * An edit field that keeps its text to a numeric pattern or, for the "US" mask, to a 14-character
 * phone template. Programmatic changes set suppressChange so that handleTextChange skips them.
 */
public class MaskedEditText extends FilteredEditText {

	/** The pattern is used to determine the input mask */
	private String pattern;
	
	/** The prefix character taken from the start of the pattern */
	private char prefixChar;

	/** The maximum number of digits before the decimal point  */
	private int maxIntegerDigits;
	
	/** The maximum number of digits after the decimal point */
	private int maxDecimalDigits;
	
	/** The field change listener */
	protected ItemActionListener listener = null;
	
	/** The last successfully formatted valid value */
	private String lastValue;
	
	/** Set at one of the digit limits is reached */
	private boolean overflowToastShown = false;
	
	/** Allows a decimal point to be inserted automatically */
	private boolean allowDecimalInsert = true;
	
	/** Indicates if the decimal point has been used */
	private boolean hasDecimalPoint;

	/** Set to true while we are changing the text programmatically */
	private boolean suppressChange;
	
	private boolean usPhoneMode = false;
	
	private StringBuilder phoneDigits;

	private String initialValue;
	
	public MaskedEditText(Context context, String pattern, String value, boolean passwordMode) {
		this(context, pattern, false, value, passwordMode);
	}

	/**
	 * Formats the number so it has the required decimal digits. Automatically
	 * adds the decimal point if needed.
	 * @param text The string representation of the value to format.
	 * @return The formatted string value
	 */
	private String formatDecimals(String text) {
		int missing;
		StringBuffer sb = new StringBuffer();
		sb.append(text);
		// An unlimited fraction ('*' after the point) is left as it is.
		if (maxDecimalDigits > 0 && maxDecimalDigits != Integer.MAX_VALUE) {
			int decimalPos = text.indexOf('.');
			if (decimalPos == -1) {
				missing = maxDecimalDigits;
				sb.append('.');
			} else {
				// Counts the digits already after the point. For example, "12.5" with 2 allowed
				// leaves 1 missing, and "12" becomes "12.00".
				missing = maxDecimalDigits - ((text.length() - decimalPos - 1));
				if (missing < 0) {
					missing = 0;
				}
			}

			// Pad with zeros if we need to:
			if (missing > 0) {
				for (int i = 0; i < missing; i++) {
					sb.append('0');
				}
			}
		}
		return sb.toString();
	}	
	
	/**
	 * Figures out how many digits are allowed before/after the decimal point. 
	 * Also saves the prefix character if the pattern starts with one.
	 * 
	 * @param str The data template (ie: "999.99")
	 */
	private void parsePattern(String str) {
		// For example, "999.99" gives 3 integer and 2 decimal digits. A '*' before any point
		// removes the integer limit. A '*' after the point removes the decimal limit and ends the
		// parsing. 'U' and other characters past the first are ignored.
		int maxLengthUntilDecimalPoint = 0;
		int maxLengthAfterDecimalPoint = 0;
		int currentNumChars = 0;
		boolean beforeDecimal = true;
		maxIntegerDigits = 0;
		maxDecimalDigits = 0;
		prefixChar = 0;
		hasDecimalPoint = false;
		for (int i = 0; i < str.length(); i++) {
			switch (str.charAt(i)) {
			case '9':
				currentNumChars++;
				break;
			case '.':
				if (beforeDecimal) {
					beforeDecimal = false;
					maxLengthUntilDecimalPoint = currentNumChars;
				}
				currentNumChars = 0;
				break;
			case '*':
				if (beforeDecimal) {
					maxLengthUntilDecimalPoint = Integer.MAX_VALUE;
					beforeDecimal = false;
					currentNumChars = 0;
				} else {
					maxIntegerDigits = maxLengthUntilDecimalPoint;
					maxDecimalDigits = Integer.MAX_VALUE;
					lastValue = getText().toString();
					suppressChange = false;
					return; // decimal point limits do not apply
				}
				break;
			case 'U':
				break;
			default:
				if (i == 0) {
					// A non-digit first character becomes the prefix. It is written into the field
					// with the cursor after it.
					prefixChar = str.charAt(0);
					setText(String.valueOf(prefixChar));
					setSelection(1, 1);
				}
			}
		}
		
		if (beforeDecimal) {
			maxLengthUntilDecimalPoint = currentNumChars;
		} else {
			maxLengthAfterDecimalPoint = currentNumChars;
		}
		lastValue = getText().toString();
		maxIntegerDigits = maxLengthUntilDecimalPoint;
		maxDecimalDigits = maxLengthAfterDecimalPoint;
		// Clears the flag that reset sets before calling here.
		suppressChange = false;
	}
	
	public MaskedEditText(Context context, String inputMask, boolean singleLine, String value, boolean passwordMode) {
		super(context);
		
		// "International" allows up to 30 integer digits and no prefix.
		if (inputMask.equals("International")) {
			pattern = "999999999999999999999999999999"; // 30 digits
		} else if (inputMask.equals("US")) {
			pattern = inputMask;
			// Phone mode keeps the typed digits in phoneDigits and redraws the whole template on
			// every change.
			setText("(___) ___-____");
			usPhoneMode = true;
			setTypeface(Typeface.MONOSPACE);
			setCursorVisible(false);
			phoneDigits = new StringBuilder();
		} else {
			pattern = inputMask;
		}
		
		if (passwordMode) {
			setPasswordMode();
		}
		
		// This runs before the text watcher is added, so the prefix and template text set so far
		// are not handled as edits.
		parsePattern(pattern);
		addTextChangedListener(new TextWatcher() {
		
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Required override
			}
		
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Required override
			}
		
			@Override
			public void afterTextChanged(Editable s) {
				handleTextChange(s);
			}
		});
		
		applyInputFilter(true);
		setDirty(false);	
		
		if (value != null) {
			// A numeric value without the prefix gets it prepended. A non-numeric value becomes
			// empty, which setValue turns into the prefix alone.
			boolean prefixed = prefixChar != 0 && value.startsWith(String.valueOf(prefixChar));
			if (prefixChar != 0 && !prefixed && isNumeric(value)) {
				this.initialValue = String.format("%c%s", prefixChar, value);
			} else if (usPhoneMode) {
				// Only digits are kept, so "(123) 456-7890" gives "1234567890".
				phoneDigits = new StringBuilder(value.replaceAll("[^0-9]", ""));
			} else if (isNumeric(prefixed ? value.substring(1) : value)) {
				this.initialValue = value;
			} else {
				this.initialValue = "";
			}
			if (!usPhoneMode) {
				setValue(this.initialValue, true);
			} else {
				setText(formatPhone(new StringBuilder()));
			}
		}
	}
	
	private String formatPhone(StringBuilder sb) {
		// Fills the digit slots 1-3, 6-8 and 10-13 in order from a copy of phoneDigits, using '_'
		// once the digits run out. For example, "12345" gives "(123) 45_-____". Digits past the
		// tenth are not shown. The passed builder is emptied and reused.
		StringBuilder front = new StringBuilder(phoneDigits);
		sb.delete(0, sb.length());
		for (int i = 0; i < "(___) ___-____".length(); i++) {
			if (i == 0) {
				sb.insert(0, '(');	
			} else if (i == 4) {
					sb.insert(4, ')');
			} else if (i == 5) {
					sb.insert(5, ' ');
			} else if (i == 9) {
					sb.insert(9, '-');
			} else {		
				if (front.length() > 0) {
					sb.insert(i, front.charAt(0));
					front.deleteCharAt(0);
				} else {
					sb.insert(i, '_');
				}				
			}
		}
		return sb.toString();
	}

	public static boolean isNumeric(String str) { 
		  try { 
			  // Anything Double.parseDouble accepts counts, including exponents and surrounding
			  // whitespace.
			  Double.parseDouble(str); 
		  } catch(NumberFormatException nfe) { 
			  return false; 
		  } 
		  return true; 
	}

	
	/**
	 * Checks whether the field holds no value, ignoring the prefix character.
	 * 
	 * @return Returns true if no data has been entered.
	 */
	@Override
	public boolean isValid() {
		// True when the field holds nothing but the prefix, or only a decimal point.
		return getCleanText(true).length() == 0;
	}
	
	/**
	 * Clears the field and resets the mask
	 */
	public void reset() {
		// The flag stops the cleared text from being handled as an edit. parsePattern clears it
		// again.
		suppressChange = true;
		setText("");
		if (usPhoneMode) {
			phoneDigits.setLength(0);
			setText(formatPhone(new StringBuilder()));
		}
		parsePattern(pattern);
		setDirty(false);
		if (initialValue != null) {
			setValue(initialValue, true);
		}			
	}
	
	public void handleTextChange(Editable s) {
		// Ignore changes made programmatically:
		if (suppressChange) {
			return;
		}
		
		// Drop a character entered within 100 ms of the previous change
		if (lastChangeTime > 0) {
			// Only accepted changes move lastChangeTime. A change within 100 ms of it removes the
			// final character of the whole text, wherever the edit was. In phone mode the template
			// is redrawn from the digits kept so far instead.
			long elapsed = System.currentTimeMillis() - lastChangeTime;
			if (elapsed < 100) {
				String v = getText().toString();
				if (usPhoneMode) {
					v = formatPhone(new StringBuilder());
				} else if (v.length() > 0) {
					v = v.substring(0, v.length() - 1);
				}
				suppressChange = true;
				setText(v);
				suppressChange = false;
				Logger.debug("fieldChanged():v=" + v);			
				return;				
			} else {
				lastChangeTime = System.currentTimeMillis();
			}
		} else {
			lastChangeTime = System.currentTimeMillis();
		}
		
		if (!usPhoneMode) {
			boolean isClean = true;
			boolean useLastValue = false;
			boolean prefixCharFound = false;
			int decimalPointCount = 0;
			boolean beforeDecimal = true;
			int currentNumChars = 0;
			int numIntegerDigits = 0;
			int numDecimalDigits = 0;
			int insertBufferPosition = 1;
			
			final String text = getText().toString();
			
			for (int i = 0; i < text.length(); i++) {
				char currentCharacter = text.charAt(i);
				// The prefix is recognised only at index 0. Characters other than digits and '.'
				// are not counted.
				if (i == 0 && currentCharacter == prefixChar) {
					prefixCharFound = true;			
				} else {
					switch (currentCharacter) {
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						currentNumChars++;
						break;
					case '.':
						hasDecimalPoint = true;
						decimalPointCount++;
						if (beforeDecimal) {
							numIntegerDigits = currentNumChars;
							beforeDecimal = false;
						}
						currentNumChars = 0;
						break;
					}					
				}
			}

			if (beforeDecimal) {
				numIntegerDigits = currentNumChars;
			} else {
				numDecimalDigits = currentNumChars;
			}
			
			StringBuffer newNumberText = new StringBuffer(text);
			
			// Removing the prefix reverts to lastValue, or to the prefix alone, with the cursor
			// one place further on.
			if (prefixChar > 0 && !prefixCharFound) {
				isClean = false;
				useLastValue = true;
				newNumberText = new StringBuffer(lastValue);
				if (newNumberText.length() == 0) {
					newNumberText.append(prefixChar);
				}
				insertBufferPosition = 1;
			} else if (hasDecimalPoint && decimalPointCount != 1) {
				isClean = false;
				useLastValue = true;
				newNumberText = new StringBuffer(lastValue);
				insertBufferPosition = 0;
			} else if (allowDecimalInsert && maxDecimalDigits > 0 && (numIntegerDigits > maxDecimalDigits) && decimalPointCount == 0) {
				// Insert a decimal point if we have too many digits in the front half
				isClean = false;
				useLastValue = false;
				newNumberText = new StringBuffer(text);
				// With 2 decimal digits, "123" becomes "1.23". The point goes after the first
				// digit, or after the prefix and first digit.
				int insertPosition = prefixCharFound ? 2 : 1;
				newNumberText.insert(insertPosition, '.');
				allowDecimalInsert = true;
			} else {
				insertBufferPosition = 0;
		
				// Insert decimal point if needed:
				if (numIntegerDigits > maxIntegerDigits) {
					isClean = false;
					// If the fraction is already full, the edit is reverted. Otherwise the point
					// moves one digit left: with 3 and 2 digits, "1234" becomes "123.4" and
					// "1234.5" becomes "123.45".
					if (numDecimalDigits >= maxDecimalDigits) {
						useLastValue = true;
						newNumberText = new StringBuffer(lastValue);
						// The message shows once, until an edit is accepted or the point is moved.
						if (!overflowToastShown) {
		    				overflowToastShown = true;
		    				Toast toast = Toast.makeText(MainApp.getAppContext(), R.string.field_full, Toast.LENGTH_LONG);
		    				toast.setGravity(Gravity.TOP, 0, UiHelper.pxToDp(100));
		    				toast.show();
						}
					} else {
						overflowToastShown = false;
						int decimalInsertFrom = 0;
						if (decimalPointCount > 0) {
							decimalInsertFrom = text.indexOf('.');
							newNumberText.deleteCharAt(decimalInsertFrom);
						} else {
							decimalInsertFrom = text.length();						
							hasDecimalPoint = true;
						}
						
						newNumberText.insert(decimalInsertFrom - 1, '.');
						insertBufferPosition = 1;
					}
				}
		
				// Delete over the decimal point if needed:
				if (numDecimalDigits > maxDecimalDigits) {
					isClean = false;
					// The point moves one digit right unless the integer part is full. For
					// example, with 2 decimals "1.234" becomes "12.34".
					if (numIntegerDigits >= maxIntegerDigits) {
						useLastValue = true;
						newNumberText = new StringBuffer(lastValue);
						if (!overflowToastShown) {
		    				overflowToastShown = true;
		    				Toast toast = Toast.makeText(MainApp.getAppContext(), R.string.field_full, Toast.LENGTH_LONG);
		    				toast.setGravity(Gravity.TOP, 0, UiHelper.pxToDp(100));
		    				toast.show();
						} 
					} else {
						overflowToastShown = false;
						int decimalInsertFrom = 0;
						decimalInsertFrom = text.indexOf('.');
						newNumberText.deleteCharAt(decimalInsertFrom);
						newNumberText.insert(decimalInsertFrom + 1, '.');			
					}
				}
			}
					
			if (!isClean) {
				suppressChange = true;
				int insertPos = getSelectionEnd();
				// The cursor moves by insertBufferPosition, capped at the new length.
				int newInsertPos = Math.min(insertPos + insertBufferPosition, newNumberText.length());
				setText(newNumberText.toString());
				setSelection(newInsertPos, newInsertPos);
				suppressChange = false;
			} else {
				overflowToastShown = false;
			}
			// Reverted edits leave lastValue unchanged. Dirty is set and the listener is called
			// for every handled change, reverted or not.
			if (!useLastValue) {
				lastValue = getText().toString();
			}
			setDirty(true);		
			if (listener != null) {
				listener.onAction(this, 0);
			}		
		} else {
			suppressChange = true;
			StringBuilder currentText = new StringBuilder(getText().toString());
			// The template is 14 characters, so a length of 15 means one was typed. That character
			// sits just before the cursor. At most 10 digits are kept.
			if (currentText.length() > 14 && phoneDigits.length() < 10) {
				phoneDigits.append(currentText.charAt(getSelectionStart()-1));
			} else if (currentText.length() < 14 && phoneDigits.length() > 0){
				phoneDigits.deleteCharAt(phoneDigits.length() - 1);
			}
			
			setText(formatPhone(currentText));
			suppressChange = false;
		}		
	}

	private long lastChangeTime = 0;

	/**
	 * Gets the value of the text property, keeping the prefix character
	 * @return The value of the text property
	 */
	public String getValue() {
		return getCleanText(false);
	}

	/**
	 * Returns the clean value of the text field
	 * @param dropPrefix if true, the prefix character is dropped
	 * @return The text value of the field, dropping unused characters
	 */
	public String getCleanText(boolean dropPrefix) {
	    String retVal = getText().toString();
	    
	    // drop the prefix character
		if (dropPrefix && prefixChar > 0) {
	        if (retVal.length() > 0) {
        		retVal = retVal.substring(1);
        	}
	    }
	        
	    // A lone point, with or without the prefix, counts as empty.
	    if ((retVal.length() == 1 && retVal.charAt(0) == '.') || 
	    	  (prefixChar > 0 && retVal.length() == 2 && retVal.charAt(0) == prefixChar && retVal.charAt(1) == '.')) {
	    	retVal = "";
	    }
	    
		return retVal;
	}
	
	/**
	 * Adds the character filter to the field.
	 *
	 * @param isNumeric if false, the non-numeric filter is used, otherwise a numeric one
	 * @return The filter added to the field
	 */
	public CharacterFilter applyInputFilter(boolean isNumeric) {
		CharacterFilter filterToUse;
		
		if (!isNumeric) {
			filterToUse = new CharacterFilter((byte) 0);
		}
		else {
			// test to see if the data needs a decimal point
			if (pattern.indexOf('.') != -1) {
				filterToUse = new CharacterFilter((byte) 16);
			} else {				
				filterToUse = new CharacterFilter((byte) 2);
			}
		}
		
		setFilter(filterToUse);	
		return filterToUse;
	}
	
	public void setValue(String text, boolean padDecimals) {
		// Empty text with a prefix becomes the prefix alone.
		if (text.length() == 0 && prefixChar > 0) {
			text = String.valueOf(prefixChar);
		}
		suppressChange = true;
		
		if (text.length() > 0 && prefixChar > 0) {
			if (text.charAt(0) != prefixChar) {
				StringBuffer newText = new StringBuffer();
				newText.append(text);
				newText.insert(0, prefixChar);
				text = newText.toString();
			}
		}
		
		if (text.indexOf('.') != -1) {
			hasDecimalPoint = true;
		} else {
			hasDecimalPoint = false;
		}
		
		if (padDecimals) {
			text = formatDecimals(text);
		}
		// lastValue keeps the text as shown, with the prefix added and the decimals padded.
		lastValue = text;
		setText(text);
		suppressChange = false;
	}
	
	/**
	 * Put the calculation result in the field
	 * @param result result value
	 */
	public void setCalcValue(BigDecimal result) {
		suppressChange = true;
		StringBuffer newText = new StringBuffer();
		setText("");
		setHint("Result");
		if (result != null) {
			// Rounds half up to the decimal limit. For example, with 2 digits 1.005 becomes
			// "1.01".
			// An unlimited fraction keeps the result unrounded.
			String resultText = String.valueOf(maxDecimalDigits == Integer.MAX_VALUE ? result : result.setScale(maxDecimalDigits, BigDecimal.ROUND_HALF_UP));
			newText.append(resultText);
			if (prefixChar > 0) {
				newText.insert(0, prefixChar);
			}
		}
		setText(newText.toString());
		suppressChange = false;
	}
	

	@Override
	public void setFieldChangeListener(ItemActionListener listener) {
		this.listener = listener;
	}	
}

/*
 * A horizontal row showing the chosen values, joined by ", ", in one read-only text field; tapping
 * it opens a dialog for searching, picking, adding and, by long press, deleting values. In
 * drop-down mode the full item list lives in dropDownSource. setDropDownChoices copies a vector
 * into dropDownItems and dropDownList, and each newly built DropDownAdapter reads those, so every
 * filter or change recopies and then rebuilds the adapter. Email mode does the same with
 * emailChoices, emailList and EmailListAdapter, and loads contacts from contactProvider on the
 * first tap. selectedLabels holds what is shown, refreshDisplay must run after it changes, and
 * dialogOpen keeps a second dialog from opening until cancel, save or a pick clears it.
 */
package com.sollaren.ui.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.ComponentProvider;
import com.sollaren.util.Utils;
import app.store.FieldSetStore;
import app.store.FormField;
import app.ui.UiHelper;
import app.ui.input.CharacterFilter;
import app.ui.input.FilteredEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class MultiSelectField extends LinearLayout
{
	/**
	 * A non-null mask swaps the display to secondaryField and the dialog's search box to a
	 * MaskedEditText.
	 */
	private String mask;
	/**
	 * After setChoices(Vector), slot 0 is a spare slot for a typed or default value, and the given
	 * choices start at 1.
	 */
	private String[] choices;
	/**
	 * The array behind dropDownList; item clicks set checked here by row position, and those are
	 * the same item objects as in dropDownSource.
	 */
	private DropDownItem[] dropDownItems;
	private EmailItem[] emailItems;
	/**
	 * Index into choices, where 0 is the spare slot, not into dropDownSource.
	 */
	private int selectedIndex = 0;
	private boolean searchable = false;
	private int maxLength = 0;
	/**
	 * Passed as a byte to CharacterFilter for the search box; 0 means the plain mode-0 filter.
	 */
	int filterMode;
	private FilteredEditText textField = null;
	private FilteredEditText editField = null;
	private FilteredEditText secondaryField = null;
	private MaskedEditText autoCompleteField = null;
	private ItemActionListener changeListener = null;
	/**
	 * Offset index of the item selected at construction; reloadSelection restores it when it is
	 * above -1.
	 */
	private int initialIndex = -1;
	/**
	 * The shown values in selection order; getMultiChoices returns this same vector.
	 */
	Vector<String> selectedLabels = new Vector<String>();

	/**
	 * Fixed-size view of dropDownItems, possibly filtered; adapters are built on it.
	 */
	List<DropDownItem> dropDownList = new ArrayList<DropDownItem>();
	/**
	 * Full item list; values added in the dialog are inserted at position 0.
	 */
	Vector<DropDownItem> dropDownSource = new Vector<DropDownItem>();
	protected DropDownAdapter dropDownAdapter;
	/**
	 * Items given to the email constructor; setEmailContacts puts them ahead of the loaded
	 * contacts.
	 */
	private Vector<EmailItem> emailSource = new Vector<EmailItem>();
	List<EmailItem> emailList = new ArrayList<EmailItem>();
	/**
	 * The full email list: source items, then contacts, with typed addresses inserted at 0.
	 */
	Vector<EmailItem> emailChoices = new Vector<EmailItem>();
	protected EmailListAdapter emailAdapter;
	/**
	 * Row positions in the list as shown, not item indexes; the add button shifts each one by one
	 * because new rows go in at 0.
	 */
	Vector<Integer> selectedIndexes = new Vector<Integer>();
	/**
	 * Offset indexes of selected items that map to formField.choices (index above -1).
	 */
	private Vector<Integer> selectedUniqueIndexes = new Vector<Integer>();
	/**
	 * Labels added or deleted since the last reset; deleting a label added earlier takes it back
	 * out.
	 */
	Vector dropDownVectorChanges = new Vector();
	/**
	 * Scratch list for one search keystroke, emptied and nulled once its contents are copied.
	 */
	private Vector filteredChoices;

	/**
	 * When true, values added or deleted in the dialog are not written to formField.
	 */
	boolean filterFlag;
	boolean emailLoaded = false;
	private boolean dialogOpen = false;
	FormField formField;
	private boolean allowAdd;
	private boolean emailMode;
	private boolean emailField;
	ComponentProvider contactProvider;
	
	private LinkedHashMap dropDownVectorMap = new LinkedHashMap();

	/**
	 * Counts the spare slot too, so after setChoices(Vector) it is one more than the number of
	 * given choices.
	 */
	public int getSize()
	{
		return this.choices.length;
	}
	public Vector getDropDownVectorChanges()
	{
		return dropDownVectorChanges;
	}
	public LinkedHashMap getDropDownVectorMap()
	{
		return dropDownVectorMap;
	}
	public List getDropDownList()
	{
		if(emailMode)
			return emailList;
		else
			return dropDownList;
	}
	public String getChoice(int index)
	{
		return this.choices[index];
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	/**
	 * Returns a copy, so callers cannot change the internal positions.
	 */
	public Vector<Integer> getSelectedIndexes()
	{
		return new Vector(selectedIndexes);
	}
	
	/**
	 * Returns the live vector, so changes by the caller affect this field.
	 */
	public Vector<Integer> getSelectedUniqueIndexes()
	{	
		return selectedUniqueIndexes;
	}

	/**
	 * Maps a choices index back to a position in the original choice list, for example 3 to 2.
	 */
	public int getSelectedIndexEx()
	{
		return this.getSelectedIndex() - 1;
	}

	/**
	 * True when the box shows no value; the rows' emptiness checks (BaseField.isEmpty and isValid,
	 * CompositeField.isEmptyField) rest on that.
	 */
	public boolean isEmpty()
	{
		return (secondaryField != null ? secondaryField.isEmpty() : textField.isEmpty());
	}

	public boolean hasSelectedItems()
	{
		return !selectedLabels.isEmpty();
	}

	/**
	 * Reads the dirty flag of whichever field shows the value, the same one that setDirty writes.
	 */
	public boolean isModified()
	{
		return (secondaryField != null ? secondaryField.isDirty() : textField.isDirty());
	}

	/**
	 * Used on devices without a touchscreen: the field can take focus but accepts no typing,
	 * because its key listener is null. Focus changes restyle the row through setFocused, and a
	 * click opens the dialog for the current mode.
	 */
	private void buildFocusableField(int maxLen, int filterMode, boolean filterFlag)
	{
		textField = new FilteredEditText(getContext());
		textField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_down_15px, 0);
		textField.setClickable(true);
		textField.setFocusable(true);
		textField.setKeyListener(null);

		textField.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					setFocused(true);
				}
				else
				{
					setFocused(false);
				}
			}
		});

		textField.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(emailMode && !emailLoaded)
				{
					// Contacts are fetched once; a null result ends the click without a dialog,
					// and emailLoaded stays false so the next click tries again.
					if(contactProvider != null)
					{
						Vector<EmailItem> emailContacts = contactProvider.getComponents();
						if(emailContacts == null)
							return;
						setEmailContacts(emailContacts);
						emailLoaded = true;
					}
				}
				if (!searchable)
				{
					if(emailMode)
						showEmailDialog();
					else
						showDropDownDialog();
				}
				else
				{
					// A searchable row takes focus before its dialog opens.
					if (!isFocused())
					{
						requestFocus();
					}
					if(emailMode)
						showEmailDialog();
					else
						showDropDownDialog();
				}
			}
		});

		textField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// While the spare slot is selected, whatever the box shows is copied into
				// choices[0] in drop-down mode.
				if (selectedIndex == 0 && !emailMode)
				{
					choices[0] = textField.getText().toString();
				}
			}
		});

		this.addView(textField);
	}

	/**
	 * Used when a mask is given: a non-focusable field whose click opens the drop-down dialog.
	 */
	private void buildSelectButton(String label)
	{
		secondaryField = new FilteredEditText(getContext());
		secondaryField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_down_15px, 0);
		secondaryField.setClickable(true);
		secondaryField.setFocusable(false);

		secondaryField.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				showDropDownDialog();
			}
		});

		secondaryField.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				if (!searchable)
				{
					showDropDownDialog();
				}
				else
				{
					if (!isFocused())
					{
						requestFocus();
					}

					showDropDownDialog();
				}
			}
		});
		this.addView(secondaryField);
	}

	/**
	 * Returns null when a mask is given. Otherwise it builds a new search box on each call and
	 * keeps it in editField. Only searchable rows get the length filter (when maxLength > 0) and a
	 * CharacterFilter.
	 */
	private FilteredEditText createEditField()
	{
		if (mask != null)
			return null;

		editField = new FilteredEditText(getContext());

		editField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_btn_search_20px, 0);

		editField.setClickable(true);
		editField.setFocusable(true);

		if (searchable)
		{
			if (maxLength > 0)
			{
				InputFilter[] iFilter = new InputFilter[1];

				iFilter[0] = new MaxLengthToastFilter(maxLength);
				editField.setFilters(iFilter);
			}

			// The inner searchable check is always true here, so filterMode alone decides between
			// the configured filter and mode 0.
			CharacterFilter iFilter = ((searchable && filterMode != 0) ? new CharacterFilter((byte) filterMode, filterFlag) : new CharacterFilter((byte) 0));
			editField.setFilter(iFilter);
		}
		return editField;
	}

	/**
	 * Counterpart of createEditField: returns null without a mask, otherwise a new masked search
	 * box.
	 */
	private MaskedEditText createAutoCompleteField()
	{
		if (mask == null)
			return null;

		autoCompleteField = new MaskedEditText(getContext(), mask, true, null, false);

		autoCompleteField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_btn_search_20px, 0);

		autoCompleteField.setClickable(true);
		autoCompleteField.setFocusable(true);

		autoCompleteField.applyInputFilter(searchable);

		return autoCompleteField;
	}

	/**
	 * Must run after selectedLabels is set, because its closing refreshDisplay writes that
	 * selection into the newly built field. A maxLen of 0 or less leaves maxLength at 0, and the
	 * search box then gets no length filter.
	 */
	private void initialize(int maxLen, int filterMode, String mask, boolean isSearchable, boolean filterFlag)
	{
		this.mask = mask;
		this.filterMode = filterMode;
		this.filterFlag = filterFlag;

		if (maxLen > 0)
		{
			maxLength = maxLen;
		}

		setOrientation(LinearLayout.HORIZONTAL);

		LayoutParams vllp = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		setLayoutParams(vllp);

		searchable = isSearchable;

		// Without a mask, touch devices get a non-focusable field that opens the
		// dialog on tap; other devices get a focusable one.
		if (mask == null)
		{
			if (Utils.hasTouchscreen(MainApp.getAppContext()))
			{
				buildTextField(maxLen, filterMode, filterFlag);
			}
			else
			{
				buildFocusableField(maxLen, filterMode, filterFlag);
			}
		}
		else
		{
			buildSelectButton(mask);
		}

		refreshDisplay();
	}

	public MultiSelectField(Context context, Vector<String> choiceList, int index, int maxLen,
			int filterMode, String mask, boolean isSearchable, boolean allowAddNew, FormField formField)
	{
		super(context);
		this.formField = formField;
		
		dialogOpen = false;
		// index is 1-based into choiceList: index 1 selects choiceList[0]. An index of 0 gives -1,
		// and elementAt then throws. initialIndex is the item's offset index, as the items get it
		// below.
		selectedIndex = index - 1;
		// With entryCount 2 and index 4, selectedIndex is 3 and initialIndex is 1, so item 3,
		// whose offset index is 1, is the one built checked below.
		initialIndex = selectedIndex - (this.formField != null ? this.formField.entryCount : 0);
		selectedLabels.addElement(choiceList.elementAt(selectedIndex));
		selectedUniqueIndexes.addElement(initialIndex);
		
		for (int i = 0; i < choiceList.size(); i++)
		{
			DropDownItem ddi;
			
			boolean showDecision = false;
			// The first entryCount items get negative indexes (i - entryCount). Later items map to
			// their position in formField.choices and show the decision mark when that value is above
			// -1. With entryCount 2, items 0, 1, 2 get -2, -1, 0.
			if(this.formField != null && this.formField.choices != null)
				if(i >= this.formField.entryCount)
				{
					if(this.formField.choices.elementAt(i - this.formField.entryCount).intValue() > -1)
						showDecision = true;
				}

				// Runs for every item; only showDecision depends on the checks above.
				ddi = new DropDownItem(choiceList.elementAt(i), Boolean.FALSE, i - (this.formField != null ? this.formField.entryCount : 0), showDecision);	
			// Exactly one i gives an offset equal to initialIndex, so at most one item is rebuilt
			// as checked.
			if(initialIndex == i - (this.formField != null ? this.formField.entryCount : 0))
				ddi = new DropDownItem(choiceList.elementAt(i), Boolean.TRUE, i-(this.formField != null ? this.formField.entryCount : 0), showDecision);

			dropDownSource.addElement(ddi);
			
		}

		allowAdd = allowAddNew;
		// The order matters: choices and dropDownItems must exist before initialize builds the
		// display. This constructor always passes filterFlag false.
		setChoices(choiceList);
		setDropDownChoices(dropDownSource);
		initialize(maxLen, filterMode, mask, isSearchable, false);
	}
	
	/**
	 * Builds the same items with nothing selected or checked, and passes filterFlag on to
	 * initialize.
	 */
	public MultiSelectField(Context context, Vector<String> choiceList, int maxLen, int filterMode, String mask, boolean isSearchable, boolean filterFlag, boolean allowAddNew, FormField formField)
	{
		super(context);
		this.formField = formField;
		dialogOpen = false;
		
		for (int i = 0; i < choiceList.size(); i++)
		{
			DropDownItem ddi;
			
			boolean showDecision = false;
			if(this.formField != null && this.formField.choices != null)
				if(i >= this.formField.entryCount)
					if(this.formField.choices.elementAt(i - this.formField.entryCount).intValue() > -1)
						showDecision = true;

				ddi = new DropDownItem(choiceList.elementAt(i), Boolean.FALSE, i - (this.formField != null ? this.formField.entryCount : 0), showDecision);	

			dropDownSource.addElement(ddi);
			
		}


		allowAdd = allowAddNew;
		setChoices(choiceList);
		setDropDownChoices(dropDownSource);
		initialize(maxLen, filterMode, mask, isSearchable, filterFlag);
	}
	
	/**
	 * Email mode: choiceList becomes emailSource. Until contacts are loaded or setSelectedIndexes
	 * runs, emailItems stays null and showEmailDialog opens nothing. selectFirst needs a non-empty
	 * list, because it reads element 0.
	 */
	public MultiSelectField(Context context, Vector<EmailItem> choiceList, boolean selectFirst, int maxLen, 
			int filterMode, boolean isSearchable, boolean emailField, FormField formField, ComponentProvider comProv)
	{
		super(context);
		this.formField = formField;
		emailMode = true;
		this.emailField = emailField;
		emailSource = choiceList;
		contactProvider = comProv;
		if(selectFirst)
		{
			selectedLabels.addElement(emailSource.elementAt(0).key);
			selectedUniqueIndexes.addElement(0);
		}		
		initialize(maxLen, filterMode, null, isSearchable, false);
	}

	/**
	 * Needs the row to be attached: the FieldTag is read from the parent, or from the grandparent
	 * when the parent has none. Nothing changes unless the tag allows edited choices or override
	 * is true.
	 */
	public void applyDefault(String choice, boolean override)
	{
		View parent = (View) getParent();

		FieldTag tag = (FieldTag) parent.getTag();

		if (tag == null)
		{
			tag = (FieldTag) ((View) parent.getParent()).getTag();
		}

		if (tag.isEditableChoice || override)
		{
			// A value matching no choice is placed in slot 0 and selected there, and shown.
			if (!selectChoice(choice))
			{
				choices[0] = choice;

				setSelectedIndex(0);
				selectedLabels.addElement(choice);
				refreshDisplay();
			}
		}
	}

	/**
	 * Returns true without selecting when choices is null, so applyDefault then does nothing. The
	 * first exact match is selected, written straight into the box and appended to selectedLabels
	 * without clearing earlier labels.
	 */
	public boolean selectChoice(String choice)
	{
		if (choices == null)
		{
			return true;
		}

		for (int i = 0; i < choices.length; i++)
		{
			if (choices[i].equals(choice))
			{
				setSelectedIndex(i);

				(secondaryField != null ? secondaryField : textField).setText(choice);
				
				selectedLabels.addElement(choice);

				return true;
			}
		}

		return false;
	}

	/**
	 * Joins the labels with ", ", for example ["a", "b"] gives "a, b". With no labels the box is
	 * emptied, and the hint is picked from searchable and allowAdd, giving one of four strings.
	 */
	public void refreshDisplay()
	{
		StringBuffer inputStringBuffer = new StringBuffer();
		
		if(selectedLabels.size() > 0)
		{
			for(int i = 0; i < selectedLabels.size(); i++)
			{

				if(i == selectedLabels.size() - 1)
					inputStringBuffer.append(selectedLabels.elementAt(i)  );
				else
					inputStringBuffer.append(selectedLabels.elementAt(i) + ", " );
			}
		}
		
		if (mask == null)
		{
			if(selectedLabels.size() == 0)
			{
				textField.setText("");
				if(searchable)
				{
					if(allowAdd)
						textField.setHint(getResources().getString(R.string.tap_to_select_add_values));
					else
						textField.setHint(getResources().getString(R.string.tap_to_select_add_value));
				}
				else
				{
					if(allowAdd)
						textField.setHint(getResources().getString(R.string.tap_to_select_values));
					else
						textField.setHint(getResources().getString(R.string.tap_to_select_value));
				}
			}
			else
				textField.setText(inputStringBuffer.toString());
		}
		else
		{
			if(selectedLabels.size() == 0)
			{
				secondaryField.setText("");
				if(searchable)
				{
					if(allowAdd)
						secondaryField.setHint(getResources().getString(R.string.tap_to_select_add_values));
					else
						secondaryField.setHint(getResources().getString(R.string.tap_to_select_add_value));
				}
				else
				{
					if(allowAdd)
						secondaryField.setHint(getResources().getString(R.string.tap_to_select_values));
					else
						secondaryField.setHint(getResources().getString(R.string.tap_to_select_value));
				}
			}
			else
				secondaryField.setText(inputStringBuffer.toString());
		}
	}

	/**
	 * Used on touch devices: the field itself never takes focus. A click loads contacts once in
	 * email mode, then opens the dialog for the current mode.
	 */
	private void buildTextField(int maxLen, int filterMode, boolean filterFlag)
	{
		textField = new FilteredEditText(getContext());
		textField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_down_15px, 0);
		textField.setClickable(true);
		textField.setFocusable(false);
		// The row itself takes the focus that a tap on a searchable row asks for.
		setFocusableInTouchMode(searchable);

		textField.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				if(emailMode && !emailLoaded)
				{
					if(contactProvider != null)
					{
						Vector<EmailItem> emailContacts = contactProvider.getComponents();
						if(emailContacts == null)
							return;
						setEmailContacts(emailContacts);
						emailLoaded = true;
					}
				}
				if (!searchable)
				{
					if(emailMode)
						showEmailDialog();
					else
						showDropDownDialog();
				}
				else
				{
					if (!isFocused())
					{
						requestFocus();
					}
					if(emailMode)
						showEmailDialog();
					else
						showDropDownDialog();
				}
			}
		});

		textField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (selectedIndex == 0 && !emailMode)
				{
					choices[0] = textField.getText().toString();
				}
			}
		});

		this.addView(textField);
	}

	/**
	 * Adds the spare slot in front, for example ["x", "y"] becomes ["", "x", "y"].
	 */
	public void setChoices(Vector<String> choiceList)
	{
		this.choices = new String[choiceList.size() + 1];

		choices[0] = "";

		for (int i = 0; i < choiceList.size(); i++)
		{
			choices[i + 1] = choiceList.elementAt(i);
		}
	}

	/**
	 * Takes the array as given, with no spare slot added, and resets the selection to slot 0.
	 */
	public void setChoices(String[] choiceList)
	{
		this.choices = choiceList;
		this.setSelectedIndex(0);
	}

	public void setSelectedIndex(int index)
	{
		this.selectedIndex = index;
	}

	/**
	 * values holds labels, not indexes. Each item whose label equals a value is checked and
	 * selected, so a label that occurs twice in the source is added twice. Drop-down mode also
	 * clears the change list and notifies changeListener with 0; email mode does neither.
	 */
	public void setSelectedIndexes(Vector values)
	{
		if(!emailMode)
		{
			dropDownVectorChanges.removeAllElements();
			selectedLabels.removeAllElements();
			selectedUniqueIndexes.removeAllElements();
			for(int i = 0; i < dropDownSource.size(); i++)
				dropDownSource.elementAt(i).checked = false;
			for(int i = 0; i < values.size(); i ++)
			{
				for(int j = 0; j < dropDownSource.size(); j++)
				{
					if(values.elementAt(i).equals(dropDownSource.elementAt(j).label))
					{
						dropDownSource.elementAt(j).checked = true;
						selectedLabels.addElement(dropDownSource.elementAt(j).label);
						if(dropDownSource.elementAt(j).index > -1)
							selectedUniqueIndexes.addElement(dropDownSource.elementAt(j).index);
					}
				}
			}
			setDropDownChoices(dropDownSource);

			refreshDisplay();
			if(changeListener != null)
			{
				changeListener.onAction(this, 0);
			}
		}
		else
		{
			selectedLabels.removeAllElements();
			for(int i = 0; i < emailChoices.size(); i++)
			{
				emailChoices.elementAt(i).checked = false;
			}
			for(int i = 0; i < values.size(); i ++)
			{
				for(int j = 0; j < emailChoices.size(); j++)
				{
					if(values.elementAt(i).equals(emailChoices.elementAt(j).key))
					{
						emailChoices.elementAt(j).checked = true;
						selectedLabels.addElement(emailChoices.elementAt(j).key);
					}
				}
			}
			// A LinkedHashSet drops repeated keys and keeps first-seen order, for example [a, b,
			// a] becomes [a, b].
			Set uniqueEntries = new LinkedHashSet(selectedLabels);
			selectedLabels.clear();
			selectedLabels.addAll(uniqueEntries);
			setEmailChoices(emailChoices);
			refreshDisplay();
		}
	}

	public String getSelectedItem()
	{
		return this.choices[this.getSelectedIndex()];
	}

	/**
	 * Selects the first exact match; null, empty or unmatched input selects slot 0.
	 */
	public void setSelectedItem(String item)
	{
		int selectedIndex = 0;

		if (item != null && item.length() > 0)
		{
			choicelistloop: for (int i = 0, size = this.choices.length; i < size; i++)
			{
				if (choices[i].equals(item))
				{
					selectedIndex = i;

					break choicelistloop;
				}
			}
		}

		this.setSelectedIndex(selectedIndex);
	}

	/**
	 * The context must be an Activity for the keyboard call. Only textField gets the focus colour;
	 * a masked row changes just its background.
	 */
	private void setFocused(boolean focused)
	{
		if (focused)
		{
			UiHelper.setKeyboardVisible((Activity) this.getContext(), false);
		}

		setBackgroundResource(focused ? R.drawable.bkgnd_edit_text_selected : R.drawable.bkgnd_edit_text_normal);

		int foregroundColor = focused ? this.getContext().getResources().getColor(R.color.blue) : this.getContext().getResources().getColor(R.color.black_100);

		if (textField != null)
		{
			textField.setTextColor(foregroundColor);
		}
	}

	public void setFieldChangeListener(ItemActionListener listener)
	{
		changeListener = listener;
	}

	public void setDirty(boolean dirty)
	{
		if (secondaryField != null)
		{
			secondaryField.setDirty(dirty);
		}
		else
		{
			textField.setDirty(dirty);
		}
	}

	/**
	 * Builds and shows the drop-down dialog; dialogOpen keeps it from opening twice. Typing
	 * filters the list, and the add button inserts values. In multi-select mode (allowAdd) item
	 * clicks toggle rows and save closes the dialog. In single-select mode a click replaces the
	 * selection and closes the dialog.
	 */
	private final synchronized void showDropDownDialog()
	{	
		if (dialogOpen)
		{
			return;
		}

		dialogOpen = true;
		if (dropDownSource == null || dropDownSource.size() <= 0)
		{
			
		}
		else
		{
			final AlertDialog.Builder alertbox = new AlertDialog.Builder(getContext());
			
			final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = inflater.inflate(R.layout.custom_multiselect_dialog, (ViewGroup) findViewById(R.id.layout_root));
			
			final Button saveButton = (Button) view.findViewById(R.id.multiselect_button);
			final ImageButton addButton = (ImageButton) view.findViewById(R.id.add_multiselect_button );

			// The add button is shown only for searchable rows, and the save button only in
			// multi-select mode, so a single-select dialog closes when a row is picked.
			if(!searchable)
				addButton.setVisibility(View.GONE);
			if(!allowAdd)
				saveButton.setVisibility(View.GONE);
				
			
			((EditText) view.findViewById(R.id.new_multiselect_text)).setVisibility(View.GONE);
			// Exactly one of these is non-null: the auto-complete field when a mask is
			// given, the plain search field otherwise.
			final EditText autoEdit = createAutoCompleteField();
			final EditText searchField = createEditField();
			// The search field only exists when no mask is given.
			if(searchField != null)
				searchField.setMaxLines(1);
			final LinearLayout searchContainer = (LinearLayout)view.findViewById(R.id.search_container);
			final LayoutParams llp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			searchContainer.setGravity(Gravity.CENTER_VERTICAL);
			if(autoEdit == null)
			{
				searchField.setLayoutParams(llp);
				if(searchable)
					searchField.setHint("Search or add a value");
				else
					searchField.setHint("Search for a value");
				searchContainer.addView(searchField);
				
			}
			else
			{
				autoEdit.setLayoutParams(llp);
				if(searchable)
					autoEdit.setHint("Search or add a value");
				else
					autoEdit.setHint("Search for a value");
				searchContainer.addView(autoEdit);
			}
			// The adapter reads whatever dropDownList last received from setDropDownChoices.
			dropDownAdapter = new DropDownAdapter(getContext(), R.layout.list_row_dropdown, dropDownList);
			final ListView listView = (ListView) view.findViewById(R.id.multiselect_list);	
			alertbox.setView(view);
			listView.setAdapter(dropDownAdapter);
			
			
			listView.setItemsCanFocus(true);

			listView.setVerticalFadingEdgeEnabled(true);

			// Cancelling restores the full list, so the next dialog opens unfiltered.
			alertbox.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					dialogOpen = false;
					if (filteredChoices != null)
					{
						filteredChoices.removeAllElements();
						filteredChoices = null;
					}
					setDropDownChoices(dropDownSource);

				}
			});

			final AlertDialog dialog = alertbox.create();
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			if(mask == null)
			{
				searchField.addTextChangedListener(new TextWatcher()
				{

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{

					}

					@Override
					public void afterTextChanged(Editable s)
					{
						// Prefix matches come first, then, once two or more characters are typed,
						// substring matches not already listed; case is ignored. With "Apple" and
						// "Pineapple", "a" shows only "Apple", while "ap" shows "Apple" and then
						// "Pineapple".
						final String searchText = searchField.getText().toString();
						filteredChoices = new Vector();

						for (int i = 0; i < dropDownSource.size(); i++)
						{
							if (dropDownSource.elementAt(i).label.toLowerCase().startsWith(searchText.toLowerCase()))
							{
								filteredChoices.addElement(dropDownSource.elementAt(i));

							}
						}
						if (searchText.length() > 1)
						{
							for (int i = 0; i < dropDownSource.size(); i++)
							{
								if (dropDownSource.elementAt(i).label.toLowerCase().contains(searchText.toLowerCase()) && !filteredChoices.contains(dropDownSource.elementAt(i)))
								{
									filteredChoices.addElement(dropDownSource.elementAt(i));
								}
							}
						}

						// The filtered items are copied into dropDownItems, so click and
						// long-press positions refer to the filtered rows.
						setDropDownChoices(filteredChoices);
						
						dropDownAdapter = new DropDownAdapter(getContext(), R.layout.list_row_dropdown, dropDownList);
						listView.setAdapter(dropDownAdapter);
						dropDownAdapter.notifyDataSetChanged();
						// Clearing the scratch list is harmless here, because the shown list holds
						// its own copy of the item references.
						filteredChoices.removeAllElements();
						filteredChoices = null;
					}
				});
			}
			else
			{
				autoEdit.addTextChangedListener(new TextWatcher()
				{

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{

					}

					@Override
					public void afterTextChanged(Editable s)
					{
						// Same filter as the plain search box, but it compares case-sensitively.
						final String searchText = autoEdit.getText().toString();
						filteredChoices = new Vector();

						for (int i = 0; i < dropDownSource.size(); i++)
						{
							if (dropDownSource.elementAt(i).label.startsWith(searchText))
							{
								filteredChoices.addElement(dropDownSource.elementAt(i));

							}
						}
						if (searchText.length() > 1)
						{
							for (int i = 0; i < dropDownSource.size(); i++)
							{
								if (dropDownSource.elementAt(i).label.contains(searchText) && !filteredChoices.contains(dropDownSource.elementAt(i)))
								{
									filteredChoices.addElement(dropDownSource.elementAt(i));
								}
							}
						}

						setDropDownChoices(filteredChoices);
						
						dropDownAdapter = new DropDownAdapter(getContext(), R.layout.list_row_dropdown, dropDownList);
						listView.setAdapter(dropDownAdapter);
						dropDownAdapter.notifyDataSetChanged();
						filteredChoices.removeAllElements();
						filteredChoices = null;
					}
				});
			}
			addButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View view)
				{

					// The value is trimmed, and a label already in the source is refused with a
					// toast before anything is stored.
					String value = "";
					if(mask == null)
					{
						value = searchField.getText().toString().trim();
					}
					else
					{
						value = autoEdit.getText().toString().trim();
					}
					if(value.equals(""))
					{ 

						// Empty input adds nothing to the list.
					}
					else
					{ 
						for(int i = 0; i < dropDownSource.size(); i++)
						{
							
							if(dropDownSource.elementAt(i).label.equals(value))
							{
								Toast.makeText(getContext(), "Error: Value already present" , Toast.LENGTH_SHORT).show();
								return;
							}
							
						}
						if(allowAdd)
						{
							// New items get index -1, so they never enter selectedUniqueIndexes
							// and can be deleted by long press.
							DropDownItem ddi = new DropDownItem(value, Boolean.TRUE, -1, false);
							dropDownSource.add(0, ddi );
							dropDownVectorChanges.addElement(value);
							// Every stored row position moves down one to make room for the new
							// row 0, for example [0, 2] becomes [1, 3], and 0 is then appended.
							for(int i = 0; i < selectedIndexes.size(); i++)
								selectedIndexes.set(i, selectedIndexes.elementAt(i).intValue()  + 1);
							selectedIndexes.addElement(0);
							
							selectedLabels.addElement(value);

							setDropDownChoices(dropDownSource);

							setDirty(true);
							if(mask == null)
								searchField.setText("");
							else
								autoEdit.setText("");

							dropDownAdapter = new DropDownAdapter(getContext(), R.layout.list_row_dropdown, dropDownList);
							listView.setAdapter(dropDownAdapter);
							dropDownAdapter.notifyDataSetChanged();

							InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
						else
						{
							// Single-select add: all earlier selections are cleared, the new value
							// becomes the only selection, and the dialog closes and notifies
							// changeListener.
							for(int i = 0; i < dropDownSource.size(); i++)
							{
								dropDownSource.elementAt(i).checked = false;
							}
							selectedUniqueIndexes.removeAllElements();
							selectedIndexes.removeAllElements();
							selectedLabels.removeAllElements();

							DropDownItem ddi = new DropDownItem(value, Boolean.TRUE, -1, false);
							dropDownSource.add(0, ddi );
							dropDownVectorChanges.addElement(value);
							selectedIndexes.addElement(0);

							selectedLabels.addElement(value);
							dialogOpen = false;
							setDropDownChoices(dropDownSource);
							refreshDisplay();
							InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							
							dialog.dismiss();
							if(changeListener != null)
							{
								changeListener.onAction(MultiSelectField.this, 0);
							}

						}
					}
					// Unless filterFlag is set, the value is stored in formField, and the
					// FieldSetStore count is updated on a new background thread.
					if(!filterFlag)
					{
						formField.addEntry(value);
						Runnable updateCount = new Runnable() 
						{
							@Override
							public synchronized void run()
							{							
								FieldSetStore.getInstance().updateCount();
							}
						};
						new Thread(updateCount).start();
					}
				}
			});
			listView.setOnItemLongClickListener(new DropDownLongClickListener(this, listView));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View v, int i, long id) 
				{
					// i is the row in the list as shown, which may be filtered, so the item is
					// read through the current adapter.
					int index = dropDownAdapter.getItem(i).index;
					String label = dropDownAdapter.getItem(i).label;
					
					ImageView checkBox = (ImageView) v.findViewById(R.id.dropdown_checkbox);
					// Multi-select toggles the row position, the label, the check mark and the
					// item's checked flag. Items above -1 also toggle in selectedUniqueIndexes.
					// The box text is not redrawn until save.
					if(allowAdd)
					{
						if(selectedIndexes.contains(i))
						{
							selectedIndexes.remove((Object)i);
						}
						else
						{
							selectedIndexes.addElement(i);
						}
						if(!selectedLabels.contains(label))
						{
							selectedLabels.addElement(label);
							checkBox.setVisibility(View.VISIBLE);
							dropDownItems[i].checked = true;
						}
						else
						{
							selectedLabels.remove(label);
							checkBox.setVisibility(View.GONE);
							dropDownItems[i].checked = false;
						}
						if(index > -1)
						{
							if(!selectedUniqueIndexes.contains(index))
							{
								selectedUniqueIndexes.addElement(index);
							}
							else
							{
								selectedUniqueIndexes.remove((Object)index);
							}
						}
						setDirty(true);
					}
					else
					{
						// Single-select: tapping the selected label clears the selection, and
						// tapping any other label makes it the only one. The dialog then closes
						// and the full list is restored.
						for(int j = 0; j < dropDownSource.size(); j++)
						{
							dropDownSource.elementAt(j).checked = false;
						}
						selectedUniqueIndexes.removeAllElements();
						if(selectedLabels.contains(label))
						{
							selectedLabels.removeAllElements();
						}
						else
						{
							selectedLabels.removeAllElements();
							selectedLabels.addElement(label);
							checkBox.setVisibility(View.VISIBLE);
							dropDownItems[i].checked = true;
							if(index > -1)
								selectedUniqueIndexes.addElement(index);
						}
						refreshDisplay();
						setDirty(true);
						InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

						dialogOpen = false;
						setDropDownChoices(dropDownSource);
						dialog.dismiss();
						if(changeListener != null)
						{
							changeListener.onAction(MultiSelectField.this, 0);

						}
					}
				}
			});
			dialog.show();

			// Save notifies changeListener before it restores the full list and redraws the box.
			saveButton.setOnClickListener(new Button.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialogOpen = false;
					if (filteredChoices != null)
					{
						filteredChoices.removeAllElements();
						filteredChoices = null;
					}
					
					if (changeListener != null)
					{

						changeListener.onAction(MultiSelectField.this, 0);
					}
					setDropDownChoices(dropDownSource);
					refreshDisplay();
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * copyInto copies item references into a fresh array, so dropDownList is a fixed-size view
	 * sharing item objects with the given vector. A checked flag set through dropDownItems
	 * therefore also shows in dropDownSource.
	 */
	public void setDropDownChoices(Vector<DropDownItem> list)
	{
		dropDownItems = new DropDownItem[list.size()];
		list.copyInto(dropDownItems);
		dropDownList = Arrays.asList(dropDownItems);

	}
	
	/**
	 * Same copy for email items: emailList is a fixed-size view whose items are shared with the
	 * given vector.
	 */
	public void setEmailChoices(Vector<EmailItem> list)
	{
		emailItems = new EmailItem[list.size()];
		list.copyInto(emailItems);
		emailList = Arrays.asList(emailItems);

	}
	
	/**
	 * Reads choices at the selected slot, so the spare slot gives the typed or default value.
	 */
	public String getCurrentChoice()
	{
		return getChoice(getSelectedIndex());
	}

	/**
	 * Builds and shows the email dialog. It returns without a dialog, and resets dialogOpen, when
	 * no email items are loaded. With no mask in email mode, the search box is always the plain
	 * one. Typing filters and colours the text, the add button inserts valid addresses, and item
	 * clicks toggle keys and redraw the box at once.
	 */
	private final synchronized void showEmailDialog()
	{
		if(dialogOpen)
		{
			return;
		}
		dialogOpen = true;

		if(emailItems == null)
		{
			dialogOpen = false;
			return;
		}
		final AlertDialog.Builder alertbox = new AlertDialog.Builder(getContext());
		
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.custom_multiselect_dialog, (ViewGroup) findViewById(R.id.layout_root));



		((EditText) view.findViewById(R.id.new_multiselect_text)).setVisibility(View.GONE);
		// The email constructor gives no mask, so createEditField always returns a field
		// here.
		final EditText searchField = createEditField();
		final LinearLayout searchContainer = (LinearLayout)view.findViewById(R.id.search_container);
		final LayoutParams llp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		searchContainer.setGravity(Gravity.CENTER_VERTICAL);

		

		searchField.setLayoutParams(llp);
		searchField.setHint("Search or add emails");


		searchContainer.addView(searchField);

		final ListView listView = (ListView) view.findViewById(R.id.multiselect_list);

		emailAdapter = new EmailListAdapter(getContext(), R.layout.list_row_email, emailList);

		final Button saveButton = (Button) view.findViewById(R.id.multiselect_button);
		
		final ImageButton addButton = (ImageButton) view.findViewById(R.id.add_multiselect_button );

		searchField.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) 
			{
				final String searchText = searchField.getText().toString();
				filteredChoices = new Vector();
				for (int i = 0; i < emailChoices.size(); i++)
				{
					if (emailChoices.elementAt(i).key.toLowerCase().startsWith(searchText.toLowerCase()))
					{
						filteredChoices.addElement(emailChoices.elementAt(i));

					}
				}
				if (searchText.length() > 1)
				{
					for (int i = 0; i < emailChoices.size(); i++)
					{
						if (emailChoices.elementAt(i).key.toLowerCase().contains(searchText.toLowerCase()) && !filteredChoices.contains(emailChoices.elementAt(i)))
						{
							filteredChoices.addElement(emailChoices.elementAt(i));
						}
					}
				}
				setEmailChoices(filteredChoices);

				// A valid address turns the text green; otherwise it is black while some entry
				// matches and red when none does.
				if(Utils.isValidEmail(searchText))
					searchField.setTextColor(Color.GREEN);
				else
				{
					if(filteredChoices.size() > 0)
						searchField.setTextColor(Color.BLACK);
					else
						searchField.setTextColor(Color.RED);
				}
				emailAdapter = new EmailListAdapter(getContext(), R.layout.list_row_email, emailList);
				listView.setAdapter(emailAdapter);
				emailAdapter.notifyDataSetChanged();
				filteredChoices.removeAllElements();
				filteredChoices = null;

			}
		});
		
		addButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view)
			{
				String value = searchField.getText().toString();
				// Only a valid address not yet selected is added: checked, at row 0, with index
				// -1, and stored in formField whatever filterFlag is.
				if(Utils.isValidEmail(value) && !selectedLabels.contains(value) )
				{
					EmailItem ei = new EmailItem();
					ei.name = "---";
					ei.key = value;
					ei.type = "-";
					ei.checked = true;
					ei.index = -1;
					emailChoices.add(0, ei );
					selectedLabels.addElement(value);

					setEmailChoices(emailChoices);

					refreshDisplay();

					setDirty(true);
					searchField.setText("");
					dialogOpen = false;
					formField.addEntry(value);

					emailAdapter = new EmailListAdapter(getContext(), R.layout.list_row_email, emailList);
					listView.setAdapter(emailAdapter);
					emailAdapter.notifyDataSetChanged();
					
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					
					
				}
				else
					searchField.setTextColor(Color.RED);
			}
		});
		alertbox.setView(view);
		listView.setAdapter(emailAdapter);
		listView.setItemsCanFocus(true);
		listView.setOnItemLongClickListener(new EmailLongClickListener(this, listView));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int i, long id)
			{
				// Toggles the key in selectedLabels. emailItems[i] is the same object as the entry
				// in emailChoices, so the checked flag carries over.
				String key = emailAdapter.getItem(i).key;
				ImageView checkBox = (ImageView) v.findViewById(R.id.email_checkbox);

				if(!selectedLabels.contains(key))
				{
					selectedLabels.addElement(key);
					checkBox.setVisibility(View.VISIBLE);
					emailItems[i].checked = true;
				}
				else
				{
					selectedLabels.remove(key);
					checkBox.setVisibility(View.GONE);
					emailItems[i].checked = false;
				}

				refreshDisplay();
				setDirty(true);
				dialogOpen = false;
				
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		// Cancelling restores the full email list for the next opening.
		alertbox.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				dialogOpen = false;
				if (filteredChoices != null)
				{
					filteredChoices.removeAllElements();
					filteredChoices = null;
				}
				setEmailChoices(emailChoices);
			}
		});

		final AlertDialog dialog = alertbox.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		dialog.show();

		saveButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialogOpen = false;
				if (filteredChoices != null)
				{
					filteredChoices.removeAllElements();
					filteredChoices = null;
				}

				setDropDownChoices(dropDownSource);
				setEmailChoices(emailChoices);


				refreshDisplay();
				
				dialog.dismiss();
			}
		});


	}

	/**
	 * Source items come first, then the contacts; for example, 2 source items and 3 contacts give
	 * 5 rows, with the source items at rows 0 and 1.
	 */
	private void setEmailContacts(Vector<EmailItem> emails)
	{
		emailChoices.removeAllElements();
		emailChoices.addAll(emailSource);
		emailChoices.addAll(emails);
		setEmailChoices(emailChoices);
	}
	/**
	 * Returns the live vector that refreshDisplay reads, not a copy.
	 */
	public Vector<String> getMultiChoices()
	{
		return selectedLabels;
	}
	/**
	 * Email mode reselects every entry whose index is 0. Drop-down mode clears the change list and
	 * reselects the item whose index equals initialIndex, when that is above -1. Both redraw the
	 * box.
	 */
	public void reloadSelection()
	{
		selectedLabels.removeAllElements();
		if(emailMode)
		{
			for(int i = 0; i < emailChoices.size(); i++)
			{
				emailChoices.elementAt(i).checked = false;
				if(emailChoices.elementAt(i).index == 0)
				{
					selectedLabels.addElement(emailChoices.elementAt(i).key);
					emailChoices.elementAt(i).checked = true;
				}

			}
		}
		else
		{
			dropDownVectorChanges.removeAllElements();
			selectedUniqueIndexes.removeAllElements();
			for(int i = 0; i < dropDownSource.size(); i++)
			{
				dropDownSource.elementAt(i).checked = false;
				if(initialIndex > -1 && initialIndex == dropDownSource.elementAt(i).index)
				{
					selectedLabels.addElement(dropDownSource.elementAt(i).label);
					selectedUniqueIndexes.addElement(initialIndex);
					dropDownSource.elementAt(i).checked = true;
				}

			}
		}
		refreshDisplay();
	}
	/**
	 * Returns the search box from the most recent createEditField call, or null before any dialog
	 * has built one.
	 */
	public EditText getEditField()
	{
		return editField;
	}
	public boolean isEmailField()
	{
		return emailField;
	}
}

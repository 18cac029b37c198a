/*
 * Wraps one primary child field, or a set of check-box children, inside a layout and forwards the
 * BaseField API to it: the primary child sits at index 1 when a header occupies index 0, and at
 * index 0 otherwise. Changes from children arrive through onAction. It first pushes the raw value
 * text to every value listener, then reads the kind flags on the FieldTag tag and asks
 * fieldListener to enable or disable the field groups listed in choiceIndexes. clearValue(int)
 * resets the value with suppressEvents raised, so those resets do not toggle groups. setEnabled
 * shows or hides the whole field, refreshes formula nodes and re-announces the groups of the
 * current selection.
 */
package com.sollaren.ui.component;

import android.content.Context;
import android.view.View;

import com.sollaren.ui.activity.BaseFieldsActivity;
import com.sollaren.util.Logger;

import app.store.Formula;
import app.ui.input.CharacterFilter;
import app.ui.input.FilteredEditText;

import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

public class CompositeField extends BaseField implements ItemActionListener {
    /**
     * Maps a choice position to the group id handed to fieldListener.setFieldGroupEnabled. Null
     * means the field controls no groups, and every group-toggling path checks for that first.
     * Example: with [4, 7, 9], picking the third choice enables group 9.
     */
    public Vector<Integer> choiceIndexes = null;
    /**
     * Only whether this is null is read here: a non-null value lets clearValue(int) hide the
     * field.
     */
    public Vector<Integer> lockedIndexes = null;
    /**
     * This flag is kept apart from the View's own state. isEnabled returns it and
     * notifyChoiceListener passes it on, so it reads false until setEnabled runs.
     */
    private boolean enabled = false;
    /**
     * When true, child 0 is a header, so the primary child or first check box sits at index 1;
     * every delegating method applies this offset.
     */
    public boolean hasHeader = false;
    /**
     * Passed to fieldListener.onPageChanged when a repeat-group field reports an action.
     */
    public int selectionId = -1;
    @SuppressWarnings("unchecked")
    public Hashtable labelMap = null;
    /**
     * Records that the first-change un-bolding of a highlighted check box has happened;
     * resetChecks clears it so the un-bolding can happen again.
     */
    boolean boldApplied = false;
    public BaseFieldsActivity fieldListener = null;
    boolean suppressEvents = false;
    /**
     * A highlighted field starts with its first check box bold, and setEnabled gives it its own
     * background colour.
     */
    boolean highlighted = false;
    /**
     * When true, choice position 0 is an empty entry with no group, so each later position maps to
     * the choiceIndexes entry one lower.
     */
    boolean hasEmptyChoice = false;
    public boolean labelAbove = false;
    public int displayMode;

    public CompositeField(Context c) {
        super(c);
    }

    /**
     * Returns 0 when this field's own inputView has focus. Otherwise it returns the index of the
     * first child whose inputView is focused (for a BaseField), or which is itself focused,
     * selected or pressed (for any other view); it returns -1 if none match.
     */
    private int getFieldWithFocusIndex() {
        if (inputView != null && inputView.isFocused()) return 0;
        int ret = -1;
        for (int i = 0; i < getChildCount(); i++) {
            View currentView = getChildAt(i);
            if (currentView instanceof BaseField) {
                View ed = ((BaseField) currentView).inputView;
                if (ed.isFocused()) {
                    ret = i;
                    break;
                }
            } else if (currentView.isFocused() ||
                    currentView.isSelected() ||
                    currentView.isPressed()) {
                ret = i;
                break;
            }
        }

        return ret;
    }

    @Override
    public void clearValue() {
        ((BaseField) getChildAt(hasHeader ? 1 : 0)).clearValue();
    }

    @Override
    public void resetChecks() {
        // Check boxes follow the optional header in labelMap order, so box i is child i +
        // childOffset.
        int childOffset = hasHeader ? 1 : 0;
        for (int i = 0; i < labelMap.size(); i++) {
            ((CheckBoxField) getChildAt(i + childOffset)).setCheckedEx(false);
            ((CheckBoxField) getChildAt(i + childOffset)).setDirty(false);
            // A highlighted field puts the bold back on its first box and clears boldApplied, so
            // the next user change removes it again.
            if (highlighted && i == 0) {
                ((CheckBoxField) getChildAt(i + childOffset)).setBold(true);
                boldApplied = false;
            }
        }
    }

    @Override
    public void setDecimalValue(BigDecimal val) {
        ((BaseField) getChildAt(hasHeader ? 1 : 0)).setDecimalValue(val);
        //fire the listener
        if (valueListeners != null) {
            // Listeners are notified from the last to the first, each receiving the primary
            // child's raw value text after the new value is in place.
            for (int i = valueListeners.size() - 1; i >= 0; i--) {
                Logger.debug("firing a child value listener");
                valueListeners.elementAt(i).setValue(getValueText(true));
            }
        }
    }

    @Override
    public void setCalcDisplay(String val) {
        ((BaseField) getChildAt(hasHeader ? 1 : 0)).setCalcDisplay(val);
        //fire the listener
        if (valueListeners != null) {
            // Same notification as setDecimalValue, sent after the display text changes.
            for (int i = valueListeners.size() - 1; i >= 0; i--) {
                Logger.debug("firing a child value listener");
                valueListeners.elementAt(i).setValue(getValueText(true));
            }
        }
    }

    @Override
    public boolean hasValidValue() {
        return ((BaseField) getChildAt(hasHeader ? 1 : 0)).hasValidValue();
    }

    @Override
    public boolean selectChoice(String val) {
        boolean ret = ((BaseField) getChildAt(hasHeader ? 1 : 0)).selectChoice(val);
        // Caches the child's resulting selection so notifyChoiceListener sees the chosen position.
        selectedIndex = getSelectedIndex();

        return ret;
    }

    @Override
    public void setChoice(String value, boolean override) {
        ((BaseField) getChildAt(hasHeader ? 1 : 0)).setChoice(value, override);
    }

    @Override
    public void clearSelection() {
        ((BaseField) getChildAt(hasHeader ? 1 : 0)).clearSelection();
    }

    @Override
    public void setResultHint() {
        ((BaseField) getChildAt(hasHeader ? 1 : 0)).setResultHint();
    }

    @Override
    public void makeReadOnly() {
        ((BaseField) getChildAt(hasHeader ? 1 : 0)).makeReadOnly();
    }

    public void addChoiceView(View choice) {
        FieldTag fTag = (FieldTag) getTag();
        // The first child added to a non-repeat field is a DividerView, and each choice is then
        // inserted at getChildCount() - 1, just before the last child, so the divider stays last.
        // Example: [divider], insert at 0 gives [choice, divider], insert at 1 gives [choice,
        // choice, divider]. For an empty repeat group the index is -1, which ViewGroup.addView
        // treats as append.
        if (getChildCount() == 0 && !fTag.isRepeatGroup) {
            DividerView dv = new DividerView(getContext());
            addView(dv);
        }
        insertChoiceView(choice, this.getChildCount() - 1);
    }

    public boolean hasCheckedChoice() {
        boolean ret = false;
        int childOffset = hasHeader ? 1 : 0;
        // Stops at the first checked box; false when no box is checked or labelMap is empty.
        for (int i = 0; i < labelMap.size(); i++) {
            if (((CheckBoxField) getChildAt(i + childOffset)).isChecked())
                return true;
        }

        return ret;
    }

    @SuppressWarnings("unchecked")
    public void populateChoices(Vector labels) {
        for (int i = 0; i < labels.size(); i++) {
            CheckBoxField cbField = new CheckBoxField(getContext(), (String) labels.elementAt(i));
            if (highlighted && i == 0)
                cbField.setBold(true);
            // The tag is the box's Integer position in labels; onAction reads it back to pick the
            // matching entry in choiceIndexes.
            cbField.setTag(Integer.valueOf(i));
            addChoiceView(cbField);
        }
    }

    public void insertChoiceView(View choice, int index) {
        addView(choice, index);
        // Check boxes get this field attached as their change listener; any other child is handled
        // by setFieldChangeListener(this) instead.
        if (choice instanceof CheckBoxField) {
            attachChangeListener(choice, this);
        } else {
            setFieldChangeListener(this);
        }
    }

    @Override
    public void onAction(View currentView, int changeFlag) {
        //fire the listener
        if (valueListeners != null) {
            // Listeners fire before any early return, so they run even for a null view, during
            // clearValue(int), or when the field has no tag.
            for (int i = valueListeners.size() - 1; i >= 0; i--) {
                Logger.debug("firing a child value listener");
                valueListeners.elementAt(i).setValue(getValueText(true));
            }
        }
        if (currentView == null) return;

        FieldTag cTag = (FieldTag) getTag();

        // suppressEvents is set while clearValue(int) resets the value, so changes it causes do not
        // toggle groups. Listeners above still fire.
        if (suppressEvents || cTag == null) return;
        boolean hasGroups = choiceIndexes != null;
        if (cTag.isChoice) {
            if (currentView instanceof MultiSelectField) {
                // Keeps a copy of the dropdown's selected unique indexes, disables every group in
                // choiceIndexes, then re-enables the group of each selected position, skipping -1.
                // Example: choiceIndexes [4, 7, 9] and selection [2] disable 4, 7 and 9, then
                // enable 9.
                selectedUniqueIndexes = new Vector<>(((MultiSelectField) currentView).getSelectedUniqueIndexes());
                if (hasGroups) {
                    for (int i = 0; i < choiceIndexes.size(); i++) {
                        fieldListener.setFieldGroupEnabled(this, choiceIndexes.elementAt(i).intValue(), false);
                    }
                }
                for (int i = 0; i < selectedUniqueIndexes.size(); i++) {
                    int choiceIndex = selectedUniqueIndexes.elementAt(i).intValue();
                    if (hasGroups && choiceIndex > -1) {
                        fieldListener.setFieldGroupEnabled(this, choiceIndexes.elementAt(choiceIndex).intValue(), true);
                    }
                }
            }
        } else if (cTag.isCheckboxes) {
            // On the first change after highlighting, bold is removed from the box that changed,
            // and boldApplied blocks further un-bolding until resetChecks.
            if (highlighted && !boldApplied) {
                boldApplied = true;
                ((CheckBoxField) currentView).setBold(false);
            }
            // Position tag set in populateChoices: checking enables that box's group and
            // unchecking disables it, leaving other boxes' groups untouched.
            int index = ((Integer) currentView.getTag()).intValue();
            if (((CheckBoxField) currentView).getChecked()) {
                if (hasGroups)
                    fieldListener.setFieldGroupEnabled(this, choiceIndexes.elementAt(index).intValue(), true);
            } else {
                if (hasGroups)
                    fieldListener.setFieldGroupEnabled(this, choiceIndexes.elementAt(index).intValue(), false);
            }
        } else if (cTag.isRadio) {
            RadioChoiceGroup rcg = (RadioChoiceGroup) currentView;
            // disable the groups of all other choices
            int sIndex = rcg.getSelectedIndex();
            // Cached so notifyChoiceListener can later re-announce this radio choice.
            selectedIndex = sIndex;
            if (hasGroups) {
                for (int i = 0; i < rcg.getChildCount(); i++) {
                    if (i != sIndex) {
                        fieldListener.setFieldGroupEnabled(this, choiceIndexes.elementAt(i).intValue(), false);
                    }
                }
                // The selected choice's group is enabled last, after the others are disabled, so
                // it ends up on even if another choice maps to the same group id.
                fieldListener.setFieldGroupEnabled(this, choiceIndexes.elementAt(sIndex).intValue(), true);
            }
        } else if (cTag.isRepeatGroup) {
            // Repeat groups toggle no groups; they only report selectionId to fieldListener.
            fieldListener.onPageChanged(selectionId);
        } else if (cTag.isMaskedField) {
            MaskedEditText ed = (MaskedEditText) currentView;
            // A masked field counts as position 0 when it holds any value. Its single group,
            // choiceIndexes[0], is enabled while the field is non-empty, and disabled with
            // selectedIndex set to -1 when it is emptied.
            if (ed.getValue().length() > 0) {
                selectedIndex = 0;
                if (hasGroups) {
                    fieldListener.setFieldGroupEnabled(this, choiceIndexes.elementAt(0).intValue(), true);
                }
            } else {
                if (hasGroups)
                    fieldListener.setFieldGroupEnabled(this, choiceIndexes.elementAt(0).intValue(), false);
                selectedIndex = -1;
            }
        } else if (cTag.isDate) {
        } else {
            // Every other kind is read as a FilteredEditText with the same empty/non-empty rule as
            // masked fields; date fields above toggle nothing.
            FilteredEditText ed = (FilteredEditText) currentView;
            if (ed.getText().length() > 0) {
                selectedIndex = 0;
                if (hasGroups) {
                    fieldListener.setFieldGroupEnabled(this, choiceIndexes.elementAt(0).intValue(), true);
                }
            } else {
                if (hasGroups)
                    fieldListener.setFieldGroupEnabled(this, choiceIndexes.elementAt(0).intValue(), false);
                selectedIndex = -1;
            }
        }
    }

    @Override
    public void clearValue(int disable) {
        // Raised before the reset so that onAction calls it triggers only notify listeners, and
        // lowered again at the end.
        suppressEvents = true;
        FieldTag cTag = (FieldTag) getTag();
        if (cTag.isChoice) {
            resetDropDown();
        } else if (cTag.isCheckboxes) {
            resetChecks();
        } else if (cTag.isRadio) {
            setRadioIndex("");
        } else if (cTag.isDate) {
            resetDate();
        } else if (cTag.isMaskedField) {
            // Masked-field resets notify value listeners here directly.
            resetMaskedValue();
            //fire the listener
            if (valueListeners != null) {
                for (int i = valueListeners.size() - 1; i >= 0; i--) {
                    Logger.debug("firing a child value listener");
                    valueListeners.elementAt(i).setValue(getValueText(true));
                }
            }
        } else if (cTag.isLabel) {

        } else if (cTag.isRepeatGroup) {

        } else {
            resetText();
        }
        // The cached selection is cleared for every kind, including labels and repeat groups,
        // which have no value to reset.
        selectedIndex = -1;
        // A non-zero disable argument on a field with lockedIndexes hides it through setEnabled(false).
        if (disable !=0 && lockedIndexes != null) {
            setEnabled(false);
        }
        suppressEvents = false;
    }

    @Override
    public void resetDropDown() {
        ((BaseField) getChildAt(hasHeader ? 1 : 0)).resetDropDown();
    }

    @Override
    public void resetDate() {
        ((BaseField) getChildAt(hasHeader ? 1 : 0)).resetDate();
    }

    @Override
    public String getDate() {
        return ((BaseField) getChildAt(hasHeader ? 1 : 0)).getDate();
    }

    @Override
    public long getDateLong() {
        return ((BaseField) getChildAt(hasHeader ? 1 : 0)).getDateLong();
    }

    @Override
    public List getDropDownList() {
        return ((BaseField) getChildAt(hasHeader ? 1 : 0)).getDropDownList();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Vector getDropDownVectorChanges() {
        return ((BaseField) getChildAt(hasHeader ? 1 : 0)).getDropDownVectorChanges();
    }

    @Override
    public LinkedHashMap getDropDownVectorMap() {
        return ((BaseField) getChildAt(hasHeader ? 1 : 0)).getDropDownVectorMap();
    }

    @Override
    public String getMaskedValue() {
        return ((BaseField) getChildAt(hasHeader ? 1 : 0)).getMaskedValue();
    }

    @Override
    public int getSelectedIndex() {
        return ((BaseField) getChildAt(hasHeader ? 1 : 0)).getSelectedIndex();
    }

    @Override
    public Vector getSelectedIndexes() {
        return ((BaseField) getChildAt(hasHeader ? 1 : 0)).getSelectedIndexes();
    }

    @Override
    public int getSize() {
        return ((BaseField) getChildAt(hasHeader ? 1 : 0)).getSize();
    }

    @Override
    public String getText() {
        String ret = "";
        // Returns an empty string instead of failing when the primary child is not a BaseField.
        View childView = getChildAt(hasHeader ? 1 : 0);
        if (childView instanceof BaseField) {
            ret = ((BaseField) childView).getText();
        }

        return ret;
    }

    @Override
    public void resetMaskedValue() {
        ((BaseField) getChildAt(hasHeader ? 1 : 0)).resetMaskedValue();
    }

    @Override
    public void resetText() {
        try {
            // A missing child is skipped, and any exception from the cast or the reset is
            // swallowed.
            BaseField firstField = (BaseField) getChildAt(hasHeader ? 1 : 0);
            if (firstField != null) {
                firstField.resetText();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean isEnabled() {
        // Reports the flag stored by setEnabled rather than the View's own state.
        return enabled;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Vector getCheckedChoices(boolean labels) {
        // With labels true, collects the labels of checked boxes in order; otherwise collects the
        // labelMap value stored under each checked box's label.
        Vector ret = new Vector<>();
        for (int i = 0; i < labelMap.size(); i++) {
            if (((CheckBoxField) getChildAt(i + (hasHeader ? 1 : 0))).getChecked()) {
                if (labels) {
                    ret.addElement(((CheckBoxField) getChildAt(i + (hasHeader ? 1 : 0))).getLabel());
                } else {
                    ret.addElement(labelMap.get(((CheckBoxField) getChildAt(i + (hasHeader ? 1 : 0))).getLabel()));
                }
            }
        }

        return ret;
    }

    @Override
    public String getChoice(boolean rawValue) {
        // A null choice from the child is turned into an empty string.
        return ((BaseField) getChildAt(hasHeader ? 1 : 0)).getChoice(rawValue) == null ? "" : ((BaseField) getChildAt(hasHeader ? 1 : 0)).getChoice(rawValue);
    }

    @Override
    public String getValueText(boolean rawValue) {
        return ((BaseField) getChildAt(hasHeader ? 1 : 0)).getValueText(rawValue);
    }

    @Override
    public Vector getChoiceList(boolean rawValue) {
        return ((BaseField) getChildAt(hasHeader ? 1 : 0)).getChoiceList(rawValue) == null ? null : ((BaseField) getChildAt(hasHeader ? 1 : 0)).getChoiceList(rawValue);
    }

    @Override
    public String getRadioValue(boolean rawValue) {
        // Assumes the primary child is a RadioChoiceGroup.
        return ((RadioChoiceGroup) getChildAt(hasHeader ? 1 : 0)).getSelectedValue(rawValue);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setCheckedBoxes(Vector values) {
        // Each box is first unchecked, then checked through setCheckedEx if its label equals any
        // entry of values, so values must hold labels rather than mapped values. Example: boxes A,
        // B, C with values [C] leave only C checked.
        for (int i = 0; i < labelMap.size(); i++) {
            ((CheckBoxField) getChildAt(i + (hasHeader ? 1 : 0))).setChecked(false);
            for (int j = 0; j < values.size(); j++) {
                if (((CheckBoxField) getChildAt(i + (hasHeader ? 1 : 0))).getLabel().equals(values.elementAt(j))) {
                    ((CheckBoxField) getChildAt(i + (hasHeader ? 1 : 0))).setCheckedEx(true);
                    // Checking the first box of a highlighted field removes its bold once, as a
                    // user change would.
                    if (highlighted && i == 0) {
                        if (!boldApplied) {
                            boldApplied = true;
                            ((CheckBoxField) getChildAt(i + (hasHeader ? 1 : 0))).setBold(false);
                        }
                    }
                }
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setChoices(Vector c) {
        ((BaseField) getChildAt(hasHeader ? 1 : 0)).setChoices(c);
    }

    @Override
    public void setDate(long date) {
        ((BaseField) getChildAt(hasHeader ? 1 : 0)).setDate(date);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // GONE removes the field from layout entirely instead of only hiding its pixels.
        setVisibility((enabled ? VISIBLE : GONE));
        FieldTag cTag = (FieldTag) getTag();
        // Each formula node gets watched set to the new state and recalculates, unless the tag's
        // skipFormulaUpdate is set.
        if (valueListeners != null && !cTag.skipFormulaUpdate) {
            for (int i = valueListeners.size() - 1; i >= 0; i--) {
                Logger.debug("firing a child value listener");
                Formula.FormulaNode fn = valueListeners.elementAt(i);
                fn.watched = enabled;
                fn.recalculate();
            }
        }
        // Stored before notifyChoiceListener, which passes this flag to fieldListener; storing it
        // afterwards would announce the previous state.
        this.enabled = enabled;
        notifyChoiceListener();
        // Highlighted fields take precedence; fields with choiceIndexes get the other colour, and
        // all other fields keep their background.
        if (highlighted)
            setBackgroundColor(0xFFB1C6E4);
        else if (choiceIndexes != null)
            setBackgroundColor(0x30FFFF00);

    }

    @Override
    public void setFilter(CharacterFilter filter) {
        ((BaseField) getChildAt(hasHeader ? 1 : 0)).setFilter(filter);
    }

    @Override
    public void setMaxOffset(int maxOffset) {
        // Ignored when the primary child is not a BaseField.
        if (getChildAt(hasHeader ? 1 : 0) instanceof BaseField) {
            BaseField bf = (BaseField) getChildAt(hasHeader ? 1 : 0);
            bf.setMaxOffset(maxOffset);
        }
    }

    @Override
    public void setRadioIndex(String value) {
        try {
            ((RadioChoiceGroup) getChildAt(hasHeader ? 1 : 0)).setSelectedItem(value);
        } catch (Exception ex) {
            Logger.debug("Failed to set Radio index: " + ex.toString());
        }
        // Re-read even after a failure, so selectedIndex matches whatever the radio group actually
        // holds.
        selectedIndex = ((RadioChoiceGroup) getChildAt(hasHeader ? 1 : 0)).getSelectedIndex();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setSelectedIndexes(Vector sIndexes) {
        ((BaseField) getChildAt(hasHeader ? 1 : 0)).setSelectedIndexes(sIndexes);
    }

    @Override
    public void setText(String value) {
        try {
            BaseField firstField = (BaseField) getChildAt(hasHeader ? 1 : 0);
            if (firstField != null) {
                firstField.setText(value);
            } else {
                Logger.debug("setText():null");
            }
            // Uses the same rule as onAction for text: position 0 when there is text, -1 when
            // empty; exceptions are swallowed.
            if (getText().length() > 0) {
                selectedIndex = 0;
            } else {
                selectedIndex = -1;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean isEmptyField() {
        // Repeat groups and labels never count as empty. Each other kind checks its own emptiness
        // marker, for example a date equal to Long.MIN_VALUE, and any exception gives false.
        boolean ret = false;
        try {
            FieldTag cTag = (FieldTag) getTag();
            if (cTag.isRepeatGroup)
                return false;//pages are ignored
            if (cTag.isLabel)
                return false;
            if (cTag.isCheckboxes) { //checks
                return !hasCheckedChoice();
            } else if (cTag.isChoice) { // dropdowns
                return ((MultiSelectField) getField()).isEmpty();
            } else if (cTag.isRadio) { //radios
                return ((RadioChoiceGroup) getChildAt(hasHeader ? 1 : 0)).getSelectedIndex() == -1;
            } else if (cTag.isDate) { //date
                return ((BaseField) getChildAt(hasHeader ? 1 : 0)).getDateLong() == Long.MIN_VALUE;
            } else if (cTag.isMaskedField) {
                return ((BaseField) getChildAt(hasHeader ? 1 : 0)).getValueText(true).length() == 0;
            } else {
                return ((BaseField) getChildAt(hasHeader ? 1 : 0)).getText().length() == 0;
            }
        } catch (Exception ex) {
        }

        return ret;
    }

    @Override
    public boolean isModified() {
        FieldTag cTag = (FieldTag) getTag();
        if (cTag.isRepeatGroup)
            return false;//pages are ignored
        if (cTag.isLabel)
            return false;
        boolean ret = false;
        // Check-box fields count as modified when any box is dirty; other kinds use their own
        // dirty or modified flag, and plain text falls back to false if the field is null or the
        // cast fails.
        if (cTag.isCheckboxes) {
            for (int i = 0; i < labelMap.size(); i++) {
                if (((CheckBoxField) getChildAt(i + (hasHeader ? 1 : 0))).isDirty())
                    return true;
            }
        } else if (cTag.isRadio) { //radios
            return ((RadioChoiceGroup) getField()).isDirty();
        } else if (cTag.isDate) { //date
            return ((DateTimeField) getField()).isDirty();
        } else if (cTag.isChoice) { //dropdown
            return ((MultiSelectField) getField()).isModified();
        } else if (cTag.isMaskedField) {
            return ((MaskedEditText) getField()).isDirty();
        } else {
            try {
                FilteredEditText ed = (FilteredEditText) getField();
                if (ed != null) {
                    return ed.isDirty();
                }
            } catch (Exception ex) {
            }
        }

        return ret;
    }

    @Override
    public void notifyChoiceListener() {
        // Fields without groups have nothing to announce.
        if (choiceIndexes == null) return;
        if (selectedIndex >= 0||labelMap!=null) {//notify the listener only when a selection or check boxes are present
            if (selectedIndex >= 0) {
                // With an empty choice, position 0 has no group and the rest shift down. Example:
                // selectedIndex 3 uses choiceIndexes[2]. The current enabled flag is passed, so
                // hiding the field disables the selected choice's group and showing it re-enables
                // the group.
                if (selectedIndex != 0 || !hasEmptyChoice)
                    fieldListener.setFieldGroupEnabled(this, choiceIndexes.elementAt(hasEmptyChoice ? selectedIndex - 1 : selectedIndex).intValue(), enabled);
            }
            else {
                // With no selection, each checked box's group takes the current enabled state;
                // groups of unchecked boxes are left as they are.
                for (int i = 0; i < labelMap.size(); i++) {
                    if (((CheckBoxField) getChildAt(i + (hasHeader ? 1 : 0))).getChecked()) {
                        fieldListener.setFieldGroupEnabled(this, choiceIndexes.elementAt(i).intValue(), enabled);
                    }
                }
            }
        }
    }
}

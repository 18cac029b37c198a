/*
 * Holds one choice row as public fields that callers read and change directly; the constructor
 * turns a null checked into false, so a missing Boolean never needs a null check before use.
 */
package com.sollaren.ui.component;

/**
 * One row of a choice list. index is the choice's position in the form field's choices; it is
 * negative for values added on the device (and for the first entryCount items), which may be
 * deleted. showDecision marks a choice that drives a group of fields.
 */
public class DropDownItem {
    public String label;
    public boolean checked;
    public int index;
    public boolean showDecision;

    public DropDownItem(String label, Boolean checked, int index, boolean showDecision) {
        this.label = label;
        this.checked = checked != null && checked.booleanValue();
        this.index = index;
        this.showDecision = showDecision;
    }
}

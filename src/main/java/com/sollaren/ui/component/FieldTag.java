/*
 * Carries the per-row state of a built form as public fields that the form code reads and writes
 * directly; the kind flags decide how a row's value is handled, and the indexes tie the row back
 * to its page, field and group.
 */
package com.sollaren.ui.component;

/**
 * The flags and indexes of one form row, set as the view tag of the row (and of its value view)
 * when the form is built. Each flag is read under the name it is set under.
 */
public class FieldTag {
    // kind of row
    public boolean isChoice;
    public boolean isEditableChoice;
    public boolean isRadio;
    public boolean isCheckboxes;
    public boolean isLabel;
    public boolean isRepeatGroup;
    public boolean isDate;
    public boolean isMaskedField;
    public boolean isPassword;
    public boolean isImage;
    public boolean isSignature;
    public boolean isDrawing;

    // behaviour
    public boolean barcodeEnabled;
    public boolean printable;
    public boolean isRequired;
    public boolean requiresAttachment;
    public boolean alwaysActive;
    public boolean autoCapture;
    public boolean captureAttempted;
    public boolean hasImageButton;
    public boolean hasPhoto;
    public boolean hasDrawnImage;

    // no builder sets these; they stay false
    public boolean enlargedPreview;
    public boolean offsetAllowed;
    public boolean skipFormulaUpdate;
    // only reset or copied by the task screens (TaskActivity.clearFieldTags, ChildTaskActivity.saveRecord)
    public boolean enabledPending;
    public boolean editablePending;
    public boolean visited;
    public boolean changed;

    /** Row index on its page. */
    public int position;
    /** -1 for rows of forms without pages: their attachments are matched by position. */
    public int pageIndex = -1;
    /**
     * fieldIndex and groupIndex stay -1 until a builder sets them, while position has no such
     * default and starts at Java's 0.
     */
    public int fieldIndex = -1;
    public int groupIndex = -1;
}

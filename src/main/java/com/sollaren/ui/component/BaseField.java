/*
 * Builds one labelled form field as a vertical LinearLayout that holds a single input view, either
 * a choice list, an email item list, a length-limited text box, or nothing for a bare field. The
 * constructors set shared defaults, create the input view, and call layoutLabel, which may put a
 * horizontal row holding the label before the input. Most accessors cast inputView to the class
 * they expect, so each must be called only on the matching kind of field. Methods that branch by
 * field kind read a FieldTag that callers must set as the view tag first. Image previews come from
 * file URIs, which are decoded with downsampling and scaled to a share of the screen size.
 */
package com.sollaren.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sollaren.mcomet2.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import app.store.FormField;
import app.store.Formula;
import app.ui.UiHelper;
import app.ui.input.CharacterFilter;
import app.ui.input.FilterListener;
import app.ui.input.FilteredEditText;
import com.sollaren.ui.activity.ComponentProvider;
import com.sollaren.util.Logger;
import com.sollaren.util.Utils;

/**
 * Kind-specific getters and setters throw ClassCastException when inputView is not the class they
 * cast to. Several hooks are empty here and return nothing, null or an empty Vector.
 */
public class BaseField extends LinearLayout {
    private StarredTextView labelView;
    /**
     * The view the typed accessors work on. It is null for a bare field, and getField then
     * searches the children.
     */
    protected View inputView;
    public String label = null;
    public boolean hasChoices;
    public Vector<Formula.FormulaNode> valueListeners;
    public Vector<Integer> selectedUniqueIndexes;
    public boolean bare;
    /**
     * When non-null, getChoice and getChoiceList look up the selected value in this table unless
     * the raw value is asked for.
     */
    protected Hashtable choiceMap;
    public boolean offsetEnabled;
    public boolean modified;
    /**
     * Set to -1 by the constructors and by clearValue(int).
     */
    public int selectedIndex;
    private LinearLayout outerLayout;
    /**
     * Exists only when layoutLabel got a non-empty label or surroundLabel was true. Otherwise the
     * input is added straight to this field, and addLeadingView and addIcon do nothing.
     */
    private LinearLayout rowLayout;
    private LinearLayout previewLayout;
    /**
     * isEnabled returns this value, and this class only ever sets it to true.
     */
    private boolean enabledState;
    public long lastValue;
    /**
     * Kept so that resetText can restore the text given at construction, not just clear it.
     */
    String initialText;
    public boolean calculated;
    public boolean required;
    public boolean hidden;
    public boolean dependent;
    public boolean isDynamic;
    public boolean multiValue;
    /**
     * Returned by getMaxOffset only when offsets are allowed by the flag or the tag.
     */
    int maxOffset;

    /**
     * Every constructor resets the same field defaults itself, since there is no shared
     * initializer. A new default must be added to each one. This form passes 30 as the length
     * limit and builds with filterFlag true.
     */
    public BaseField(Context context, String label, Vector<String> choices, int initialValue,
                     int filterMode, boolean searchable, boolean allowAdd, FormField formField) {
        super(context);
        hasChoices = false;
        bare = false;
        offsetEnabled = false;
        modified = false;
        selectedIndex = -1;
        enabledState = true;
        calculated = false;
        maxOffset = 15;
        // hasChoices was reset to false by the default block above, so the value left after
        // construction is true.
        hasChoices = true;
        initChoiceField(label, choices, initialValue, 30, filterMode, null, searchable, true, allowAdd, formField);
    }

    public BaseField(Context context, String label, Vector<String> choices, String initialValue,
                     int maxLength, int filterMode, String mask, boolean searchable, boolean allowAdd, FormField formField) {
        super(context);
        hasChoices = false;
        bare = false;
        offsetEnabled = false;
        modified = false;
        selectedIndex = -1;
        enabledState = true;
        calculated = false;
        maxOffset = 15;
        hasChoices = true;
        // The choices are copied so that the MultiSelectField gets its own Vector. The matching
        // position is turned into a 1-based index.
        Vector<String> vector = new Vector<>();
        int index = -1;
        for (int i = 0; i < choices.size(); ++i) {
            String choice = choices.elementAt(i);
            vector.addElement(choice);
            // For choices [A, B] and initialValue B, index becomes 2. With duplicate entries the
            // last match wins, since the loop never breaks. No match or a null value leaves -1,
            // which picks the non-preset MultiSelectField constructor.
            if (initialValue != null && initialValue.equals(choice))
                index = i + 1;
        }

        initChoiceField(label, vector, index, maxLength, filterMode, mask,
                searchable, false, allowAdd, formField);
    }

    public BaseField(Context context, String label, Vector<EmailItem> emailItems, boolean selectFirst,
                     int maxLength, int filterMode, String mask, boolean searchable,
                     boolean emailField, FormField formField, ComponentProvider componentProvider) {
        super(context);
        hasChoices = false;
        bare = false;
        offsetEnabled = false;
        modified = false;
        selectedIndex = -1;
        enabledState = true;
        calculated = false;
        maxOffset = 15;
        hasChoices = true;
        // Unlike the other choice constructors, the email list is handed over together with the
        // ComponentProvider, and no initial index is worked out here.
        initListField(label, emailItems, selectFirst, maxLength, filterMode, mask,
                searchable, emailField, formField, componentProvider);
    }

    public BaseField(Context context, String label, String content, int charLimit) {
        // Builds the text field without a surrounding label layout.
        this(context, label, content, charLimit, false);
    }

    public BaseField(Context context, String label, String content, int charLimit, boolean adjustLabelHeight) {
        super(context);
        maxOffset = 15;
        hasChoices = false;
        bare = false;
        offsetEnabled = false;
        modified = false;
        selectedIndex = -1;
        enabledState = true;
        calculated = false;
        // adjustLabelHeight arrives in initTextField as surroundLabel. When true, a row is built
        // even without a label.
        initTextField(label, content, charLimit, adjustLabelHeight);
    }

    public BaseField(Context context) {
        // Bare form, with no inputView and no label row. Content is added later, for example
        // through setGenericField.
        super(context);
        hasChoices = false;
        bare = false;
        offsetEnabled = false;
        modified = false;
        selectedIndex = -1;
        enabledState = true;
        calculated = false;
        maxOffset = 15;
        bare = true;
        setupLabel(null);
        // The left padding is 2 here and 5 in every other constructor.
        setPadding(UiHelper.pxToDp(2), UiHelper.pxToDp(5), UiHelper.pxToDp(5), 0);
    }

    private void setupLabel(String label) {
        layoutLabel(label, false);
    }

    private void initTextField(String label, String initialText, int maxLength, boolean surroundLabel) {
        inputView = new FilteredEditText(getContext());
        // A maxLength of zero or less installs no filter, so the length is unlimited.
        if (maxLength > 0)
            ((FilteredEditText) inputView).setFilters(new InputFilter[]{new MaxLengthToastFilter(maxLength)});

        this.initialText = initialText;
        if (initialText != null) {
            ((FieldEditText) inputView).setTextEx(initialText);
        }

        // The label is laid out before the input is added, so in the row the label comes first and
        // the input sits to its right.
        layoutLabel(label, surroundLabel);
        setPadding(UiHelper.pxToDp(5), UiHelper.pxToDp(5), UiHelper.pxToDp(5), 0);
        if (rowLayout != null)
            rowLayout.addView(inputView);
        else
            addView(inputView);
    }

    private void initChoiceField(String label, Vector<String> choices, int initialValue,
                                 int maxLength, int filterMode, String mask, boolean searchable, boolean filterFlag,

                                 boolean allowAdd, FormField formField) {
        // A non-negative initial index selects the MultiSelectField constructor that presets a
        // selection. A negative index selects the one that takes filterFlag.
        if (initialValue >= 0) {
            inputView = new MultiSelectField(getContext(), choices, initialValue, maxLength,
                    filterMode, mask, searchable, allowAdd, formField);
        } else {
            inputView = new MultiSelectField(getContext(), choices, maxLength,
                    filterMode, mask, searchable, filterFlag, allowAdd, formField);
        }

        // As in initTextField, the input is added only after setupLabel, so that rowLayout exists
        // when the label is non-empty.
        setupLabel(label);
        setPadding(UiHelper.pxToDp(5), UiHelper.pxToDp(5), UiHelper.pxToDp(5), 0);
        if (rowLayout != null)
            rowLayout.addView(inputView);
        else
            addView(inputView);

    }

    private void initListField(String label, Vector<EmailItem> items, boolean selectFirst, int maxLength, int filterMode, String mask,
                               boolean searchable, boolean emailField, FormField formField,
                               ComponentProvider componentProvider) {
        inputView = new MultiSelectField(getContext(), items, selectFirst, maxLength,
                filterMode, searchable, emailField, formField, componentProvider);

        setupLabel(label);
        setPadding(UiHelper.pxToDp(5), UiHelper.pxToDp(5), UiHelper.pxToDp(5), 0);
        if (rowLayout != null)
            rowLayout.addView(inputView);
        else
            addView(inputView);
    }

    private void layoutLabel(String label, boolean surroundLabel) {
        // The field's own orientation and layout params are set even when no label row follows.
        setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(layout);
        // With no label and no surround request, no row is built, and both rowLayout and labelView
        // stay null.
        if (((label == null) || (label.length() <= 0)) && !surroundLabel)
            return;

        rowLayout = new LinearLayout(getContext());
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        layout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowLayout.setLayoutParams(layout);
        rowLayout.setGravity(Gravity.CENTER_VERTICAL);


        // With surroundLabel the row is wrapped in a vertical outerLayout, and that wrapper is the
        // child of this field.
        if (surroundLabel) {
            outerLayout = new LinearLayout(getContext());
            outerLayout.setOrientation(LinearLayout.VERTICAL);
            outerLayout.addView(rowLayout);
            addView(outerLayout);
        } else
            addView(rowLayout);

        // surroundLabel with an empty label gives a row without labelView. In that case the label
        // field stays null, and setLabel, setLabelOffset and getLabelWidth would throw.
        if (label == null || label.length() <= 0)
            return;

        this.label = label;
        labelView = new StarredTextView(getContext(), label);
        layout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelView.setLayoutParams(layout);
        labelView.setPadding(0, 0, UiHelper.pxToDp(5), 0);
        rowLayout.addView(labelView);
    }

    public boolean selectChoice(String choice) {
        // Valid only for choice fields, because inputView is cast to MultiSelectField.
        return ((MultiSelectField) inputView).selectChoice(choice);
    }

    public void clearSelection() {
    }

    public void setChoice(String choice, boolean override) {
        ((MultiSelectField) inputView).applyDefault(choice, override);
    }

    public void attachChangeListener(View field, ItemActionListener changeListener) {
        // A null argument falls back to getField(). If that also finds nothing, no listener is
        // attached.
        if (field == null)
            field = getField();
        if (field == null)
            return;

        // The FieldTag must already be set. The first flag that matches decides the cast, so a tag
        // with several flags set uses the earliest one in this chain.
        FieldTag tag = (FieldTag) getTag();
        if (tag.isChoice)
            ((MultiSelectField)field).setFieldChangeListener(changeListener);
        else if (tag.isCheckboxes)
            ((CheckBoxField)field).setFieldChangeListener(changeListener);
        else if (tag.isRadio)
            ((RadioChoiceGroup)field).setFieldChangeListener(changeListener);
        else if (tag.isDate)
            ((DateTimeField)field).setFieldChangeListener(changeListener);
        else if (tag.isMaskedField)
            ((MaskedEditText) field).setFieldChangeListener(changeListener);
        else if (field instanceof ImageTextButton)
            ((ImageTextButton)field).setFieldChangeListener(changeListener);
        else if (!tag.isRepeatGroup && !tag.isLabel)
            ((FieldEditText)field).setFieldChangeListener(changeListener);
    }

    public void clearBackground() {
        ((FilteredEditText) inputView).setBackgroundResource(0);
    }

    /**
     * Checkbox and radio views are reset instead of focused. The result is true whenever a field
     * view exists, whatever happened to the focus request.
     */
    public boolean focusField() {
        View view = getField();
        if (view != null) {
            if (view instanceof  CheckBoxField)
                ((CheckBoxField) view).onFieldReset();
            else if (view instanceof RadioChoiceGroup)
                ((RadioChoiceGroup) view).reset();
            else
                view.requestFocus();
            return true;
        }
        return false;
    }

    public void makeReadOnly() {
        ((FilteredEditText) inputView).setClickable(false);
        ((FilteredEditText) inputView).setFocusable(false);
    }

    public void setResultHint() {
        ((FilteredEditText) inputView).setHint("Result");
    }

    public void setPasswordMode() {
        ((FilteredEditText) inputView).setPasswordMode();
    }

    /**
     * Index 0 puts the view before the label.
     */
    public void addLeadingView(View view) {
        if (rowLayout == null)
            return;

        rowLayout.addView(view, 0);
    }

    public void addIcon(int imageId) {

        if (rowLayout == null)
            return;

        // The icon is appended after the existing children of the row.
        ImageView iconView = new ImageView(getContext());
        iconView.setImageResource(imageId);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layout.leftMargin = UiHelper.pxToDp(2);
        iconView.setLayoutParams(layout);

        rowLayout.addView(iconView);

        // The row child is looked up at an index equal to this field's own child count. For a
        // field whose only child is rowLayout, holding [label, input], that index is 1, so the
        // input gets weight 1 and fills the width left over before the icons.
        View child = rowLayout.getChildAt(getChildCount());
        if (!(child instanceof ImageView)) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.weight = 1;
            child.setLayoutParams(lp);
        }
    }

    // returns -1 on success, otherwise the index of the image being added when the error occurred
    public int addImagePreview(Vector<Uri> imagePaths) {
        FieldTag tag;
        ImageView imageView;
        int i = 0;

        try {
            tag = (FieldTag) getTag();

            previewLayout = new LinearLayout(getContext());
            previewLayout.setOrientation(LinearLayout.HORIZONTAL);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            previewLayout.setLayoutParams(layoutParams);
            previewLayout.setGravity(Gravity.CENTER);

            HorizontalScrollView hsrc = new HorizontalScrollView(getContext());
            hsrc.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            for (i = 0; i < imagePaths.size(); ++i) {
                imageView = new ImageView(getContext());
                if (tag.enlargedPreview)
                    imageView.setPadding(5, 5, 5, 5);
                else
                    imageView.setPadding(2, 2, 2, 2);
                imageView.setImageBitmap(loadThumbnail(true, imagePaths.elementAt(i)));
                imageView.setClickable(true);
                // The hosting Context must implement View.OnClickListener. Otherwise the cast
                // throws, the catch below logs it, and the method returns the current index.
                imageView.setOnClickListener((View.OnClickListener) getContext());
                // The Uri is stored on each thumbnail, so the shared click handler can tell which
                // image was tapped.
                imageView.setTag(imagePaths.elementAt(i));
                imageView.setBackgroundResource(R.drawable.drop_shadow_selector);
                imageView.setFocusable(true);
                previewLayout.addView(imageView);
            }

            /* cleanup old images (if they exist) */
            for (int childIndex = 0; childIndex < 4; ++childIndex) {
                View v = getChildAt(childIndex);
                if (v != null) {
                    String val = v.getClass().getName();
                    // The class name is compared as text, so this removes only views whose runtime
                    // class is exactly DividerView or exactly HorizontalScrollView.
                    // Subclasses of either are left in place.
                    if (val.equals(DividerView.class.getName()) || val.equals("android.widget.HorizontalScrollView")) {
                        removeViewAt(childIndex);
                        // Removing a child shifts the later ones down, so the same slot is checked
                        // again. Only the first four slots are scanned.
                        --childIndex;
                    }
                }

            }

            // The scroll view and a new divider are attached only after all images load. On
            // failure nothing new is added to this field.
            hsrc.addView(previewLayout);
            addView(hsrc);
            addView(new DividerView(getContext()));
            return -1;
        } catch (Exception e) {
            Logger.log("CustomField.addImagePreview error adding image: " +  Utils.getErrorMessage(e));
        }
        // Returns the index of the image being loaded when the error occurred. If the error comes
        // after the loop, this equals the number of images.
        return i;
    }

    public void clearValue(int disable) {
        // Branches in the same order as attachChangeListener. Labels and repeat groups are left
        // unchanged.
        FieldTag tag = (FieldTag) getTag();
        if (tag.isChoice) {
            resetDropDown();
        } else if (tag.isCheckboxes) {
            resetChecks();
        } else if (tag.isRadio) {
            setRadioIndex("");
        } else if (tag.isDate) {
            resetDate();
        } else if (tag.isMaskedField) {
            resetMaskedValue();
        } else if (!tag.isLabel && !tag.isRepeatGroup)
            resetText();

        selectedIndex = -1;
        // Any non-zero value counts as a request to disable.
        if (disable != 0)
            setEnabled(false);
    }

    public void resetDropDown() {
        ((MultiSelectField) inputView).reloadSelection();
    }

    public void prepareInput() {
    }

    public void setSurroundLabel(boolean surround) {
    }

    public void resetDate() {
        ((DateTimeField) inputView).reset();
    }

    /**
     * Mode 2 formats only the date, mode 3 only the time, and mode 4 both.
     */
    public String getDate() {
        DateTimeField field = (DateTimeField) inputView;
        StringBuffer sb = new StringBuffer();

        long time = field.getDate();
        // Long.MIN_VALUE marks an unset date. That case, like any mode other than 2 to 4, gives an
        // empty string.
        if (time != Long.MIN_VALUE) {
            int mode = field.getMode();
            switch (mode) {
                case 2:
                    sb.append(Utils.formatPattern(time, "yyyy-M-d", true));
                    break;
                case 3:
                    sb.append(Utils.formatPattern(time, "H:m:s", true));
                    break;
                case 4:
                    sb.append(Utils.formatPattern(time, "yyyy-M-dTH:m:s", true));
                    break;
            }
        }

        return sb.toString();
    }

    /**
     * Unlike getDate, this reads the view through getField() and returns null, not an empty
     * string, when unset or in an unknown mode.
     */
    public String getDateHTML() {
        DateTimeField field = (DateTimeField) getField();
        if (field.getDate() != Long.MIN_VALUE) {
            int mode = field.getMode();
            switch (mode) {
                case 2:
                    return field.getDateFieldHTML();
                case 3:
                    return field.getTimeFieldHTML();
                case 4:
                    // Mode 4 joins the date and time parts with two spaces.
                    return field.getDateFieldHTML() + "  " + field.getTimeFieldHTML();
            }
        }

        return null;
    }

    public long getDateLong() {
        return ((DateTimeField) getField()).getDate();
    }

    public List getDropDownList() {
        return ((MultiSelectField) inputView).getDropDownList();
    }

    public Vector getDropDownVectorChanges() {
        return ((MultiSelectField) inputView).getDropDownVectorChanges();
    }

    public LinkedHashMap getDropDownVectorMap() {
        return ((MultiSelectField) inputView).getDropDownVectorMap();
    }

    public Vector getSelectionList(boolean addRemovePrefixes) {
        return null;
    }

    public View getField() {
        if (inputView != null)
            return inputView;
        else {
            // in some cases, a level of nesting may exist, in order to decorate an input field with an attached label or
            // button or the like, rather than having it directly placed in BaseField's view hierarchy
            View field;
            // Only the first candidate is returned. A nested BaseField ends the search with its
            // own inputView, or with its first child when it has no inputView.
            int n = getChildCount();
            for (int i = 0; i < n; ++i) {
                field = getChildAt(i);
                if (field instanceof BaseField) {
                    BaseField innerField = (BaseField) field;
                    if (innerField.inputView != null)
                        return innerField.inputView;
                    else
                        return innerField.getChildAt(0);
                } else if (!(field instanceof StarredTextView) && !(field instanceof DividerView))
                    return field;
            }
        }
        return null;
    }

    public static BaseField findTopField(View view)
    {
        // Starts from the parent, so the view itself is never returned. The walk goes all the way
        // to the root and keeps the last match, which is the outermost BaseField.
        ViewParent parent = view.getParent();
        BaseField field = null;
        while (parent != null) {
            if (parent instanceof BaseField)
                field = (BaseField) parent;
            parent = parent.getParent();
        }

        return field;
    }

    public static BaseField findNearestField(View view) {
        // Stops at the first BaseField ancestor, which gives the innermost enclosing field.
        ViewParent parent = view.getParent();
        BaseField field = null;
        while (parent != null) {
            if (parent instanceof BaseField) {
                field = (BaseField) parent;
                break;
            }
            parent = parent.getParent();
        }

        return field;
    }

    public String getLabel() {
        if (label != null)
            return label;

        // When the first child is a nested BaseField with a null label, "" is returned without
        // checking labelView.
        if (getChildAt(0) instanceof BaseField) {
            if (((BaseField) getChildAt(0)).label != null)
                return ((BaseField) getChildAt(0)).label;
        } else if (labelView != null)
            return labelView.getText().toString();

        return "";
    }

    public int getLabelWidth() {
        // Needs a labelView, so it works only for fields built with a non-empty label.
        return labelView.getLabelWidth();
    }

    public String getMaskedValue() {
        return getValueText(false);
    }

    public int getMaxOffset() {
        FieldTag tag = (FieldTag) getTag();
        // An untagged field has no offset. A tagged one gets maxOffset, which is 15 by default,
        // only if offsetEnabled, enlargedPreview or offsetAllowed is set.
        if (tag == null)
            return 0;

        if ((offsetEnabled) || (tag.enlargedPreview) || (tag.offsetAllowed)) {
            return maxOffset;
        }
        return 0;
    }

    public int getSelectedIndex() {
        return ((MultiSelectField) inputView).getSelectedIndex();
    }

    public Vector getSelectedIndexes() {
        return ((MultiSelectField) inputView).getSelectedIndexes();
    }

    public int getSize() {
        return ((MultiSelectField) inputView).getSize();
    }

    public String getText() {
        return ((FieldEditText) inputView).getText().toString();
    }

    public void resetMaskedValue() {
        ((MaskedEditText) inputView).reset();
    }

    public void resetChecks() {
    }

    public void resetText() {
        // Restores the text given at construction. Without it the field is cleared through
        // setText.
        if (initialText != null)
            ((FieldEditText) inputView).setText(initialText);
        else
            setText("");
    }

    public void setCheckedBoxes(Vector vector) {
    }

    public void setRadioIndex(String index) {
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public boolean isEnabled() {
        return enabledState;
    }

    public Bitmap loadScaledBitmap(File file) {
        InputStream in = null;
        boolean scaled = false;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A sample size of 2 makes BitmapFactory decode half the width and height, a quarter of
        // the pixels.
        opts.inSampleSize = 2;
        try {
            try {
                in = new FileInputStream(file);
                // available() is taken as the file size. Only above 1230000 bytes are sample
                // options passed on the first attempt. Below that the bitmap is decoded at full
                // size.
                int size = in.available();
                Logger.log("Image raw size:" + size);
                if (size > 1230000)
                    scaled = true;

                if (scaled)
                    Logger.log("Image too big, scaling by 2");

                // With null options the image decodes at full size. For example, a 500000-byte
                // file decodes at full size, and after an OutOfMemoryError it is retried at 4 and
                // then 8. A 2000000-byte file starts at 2.
                return BitmapFactory.decodeStream(in, null, scaled ? opts : null);
            } catch (OutOfMemoryError ex) {
                // retry below with a larger sample size
            }

            // Runs only after an OutOfMemoryError. It decodes again from a reopened stream with
            // sample size 4 and then 8. If every attempt fails or the file is missing, the method
            // returns null, and the finally block always closes the stream.
            try {
                opts.inSampleSize = 4;
                if (scaled)
                    Logger.log("Image too big, scaling by 4");

                // The first stream was consumed by the failed decode, so it is closed and the file
                // is opened again.
                in.close();
                in = new FileInputStream(file);
                return BitmapFactory.decodeStream(in, null, opts);
            } catch (OutOfMemoryError ex) {
                try {
                    // The same options object is reused, so only the sample size changes between
                    // attempts.
                    opts.inSampleSize = 8;
                    if (scaled)
                        Logger.log("Image too big, scaling by 8");
                    in.close();
                    in = new FileInputStream(file);
                    return BitmapFactory.decodeStream(in, null, opts);
                } catch (OutOfMemoryError e) {
                    Logger.log("CustomField.decodeFile: " + Utils.getErrorMessage(e));
                }
            }
        } catch (FileNotFoundException e) {
            Logger.log("CustomField.decodeFile: " + Utils.getErrorMessage(e));
        } catch (IOException e) {
            Logger.log("CustomField.decodeFile: " + Utils.getErrorMessage(e));
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    public Bitmap loadThumbnail(Boolean bypassMax, Uri imagePath) {

        // bypassMax is a boxed Boolean, so passing null throws on unboxing. True shrinks the
        // target to a fifth of the screen. False uses the full shorter screen side.
        int max = bypassMax ? 5 : 1;
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        int px;
        // px is the shorter screen dimension divided by max. On a 1080x1920 screen with bypassMax
        // true, px is 216.
        if (height < width)
            px = height / max;
        else
            px = width / max;


        Bitmap bmpOut = null;
        File file;
        try {
            // Spaces are escaped so java.net.URI can parse the path. Other characters that are not
            // allowed make the URI parse fail, which is logged, and null is returned.
            file = new File(new URI(imagePath.toString().replace(" ", "%20")));
            Bitmap bmp = loadScaledBitmap(file);
            Double scale;
            // The scale maps the bitmap's shorter side onto px. A 2000x1500 bitmap with px 216
            // gives a scale of 0.144 and a 288x216 result. Bitmaps smaller than px are enlarged.
            if (bmp.getHeight() < bmp.getWidth())
                scale = px / (double)bmp.getHeight();
            else
                scale = px / (double)bmp.getWidth();

            int newWidth = (int)(bmp.getWidth() * scale);
            int newHeight = (int)(bmp.getHeight() * scale);
            // A null result from loadScaledBitmap is not handled here, so the exception reaches
            // the caller, for example addImagePreview.
            bmpOut = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
            if (bmpOut != bmp)// cleanup, if scale made a new bitmap
                bmp.recycle();

        } catch (URISyntaxException e) {
            Logger.log("Error formating image - " + e);

        }
        return bmpOut;
    }

    public String getChoice(boolean rawValue) {
        // Returns the mapped value for the displayed choice, which is null when the table has no
        // entry for it. rawValue true skips the table.
        if (choiceMap != null && !rawValue)
            return (String) choiceMap.get(((MultiSelectField) inputView).getCurrentChoice());
        else
            return ((MultiSelectField) inputView).getCurrentChoice();
    }

    public String getValueText(boolean raw) {
        return ((MaskedEditText) inputView).getCleanText(raw);
    }

    public Vector getChoiceList(boolean rawValue) {
        // The whole Vector of selected choices is used as the lookup key.
        if (choiceMap != null && !rawValue)
            return (Vector) choiceMap.get(((MultiSelectField) inputView).getMultiChoices());
        else
            return ((MultiSelectField) inputView).getMultiChoices();
    }

    public void setChoices(Vector<String> list) {
        ((MultiSelectField) inputView).setChoices(list);
    }

    public void setDate(long value) {
        ((DateTimeField) inputView).setDate(value);
    }

    public void setDirty(boolean dirty) {
        View view = getField();
        if (view == null)
            return;

        // This check stands apart from the chain below, so a MultiSelectField that is also one of
        // the later types is marked twice.
        if (view instanceof MultiSelectField)
            ((MultiSelectField) view).setDirty(dirty);
        if (view instanceof FieldEditText)
            ((FieldEditText) view).setDirty(dirty);
        else if (view instanceof CheckBoxField)
            ((CheckBoxField)view).setDirty(dirty);
        else if (view instanceof DateTimeField)
            ((DateTimeField)view).setDirty(dirty);
        else if (view instanceof RadioChoiceGroup)
            ((RadioChoiceGroup)view).setDirty(dirty);
        else if (view instanceof MaskedEditText)
            ((MaskedEditText)view).setDirty(dirty);

    }

    public void setFieldChangeListener(ItemActionListener listener) {
        attachChangeListener(null, listener);
    }

    public void setFilter(CharacterFilter filter) {
        ((FilteredEditText) inputView).setFilter(filter);
    }

    public void setGenericField(View view) {
        int index = 0;
        // A bare field has no inputView; the view then goes in first among its own children.
        ViewGroup parentView = inputView != null ? (ViewGroup) inputView.getParent() : this;

        if (inputView != null) {
            // The index is read before removal, so the new view takes the old slot. In a row
            // [label, input] it lands at 1, after the label.
            index = parentView.indexOfChild(inputView);
            parentView.removeView(inputView);
        }
        inputView = view;
        parentView.addView(view, index);
    }

    public void setLabel(String label) {
        // Requires a labelView, which exists only when construction got a non-empty label.
        labelView.setText(label);
    }

    public void setLabelOffset(int offset) {
        // Fixes the label width, so that the inputs of several fields can line up.
        labelView.setWidth(offset);
    }

    public void setCalcDisplay(String display) {
        ((MaskedEditText) inputView).setValue(display, false);
    }

    public void setDecimalValue(BigDecimal value) {
        ((MaskedEditText) inputView).setCalcValue(value);
    }

    public void setMaskFilter(FilterListener filter) {
        ((FilteredEditText) inputView).setFilter(filter);
    }

    public void setMaxOffset(int maxOffset) {
        this.maxOffset = maxOffset;
    }

    public void setSelectedIndexes(Vector vector) {
        ((MultiSelectField) inputView).setSelectedIndexes(vector);
    }

    public void setText(String value) {
        ((FieldEditText) inputView).setTextEx(value);
    }

    public String getStatusText(boolean complete) { return null; }

    public boolean hasSelection() {
        return ((MultiSelectField) inputView).hasSelectedItems();
    }

    public boolean isValid() {
        // Returns true when the value is missing. That covers an empty choice field, no checked
        // boxes, no radio selection or an unset date. Labels give false.
        FieldTag tag = (FieldTag) getTag();
        if (tag.isLabel)
            return false;
        else  if (tag.isChoice)
            return ((MultiSelectField) getField()).isEmpty();
        else if (tag.isCheckboxes)
            return getCheckedChoices(true).isEmpty();
        else if (tag.isRadio)
            return ((RadioChoiceGroup) getField()).getSelectedIndex() == -1;
        else if (tag.isDate)
            return getDateLong() == Long.MIN_VALUE;
        else
            return ((FilteredEditText) getField()).isValid();
    }

    public boolean isEmpty() {
        // Only labels and choice fields have their own branch. Every other kind is cast to
        // FilteredEditText.
        FieldTag tag = (FieldTag) getTag();
        if (tag.isLabel)
            return false;
        else  if (tag.isChoice)
            return ((MultiSelectField) getField()).isEmpty();
        else
            return ((FilteredEditText) getField()).isEmpty();
    }

    public void clearValue() {
        clearValue(0);
    }

    public boolean hasValidValue() {
        // Goes through isEmptyField, so a subclass that overrides isEmptyField changes this result
        // as well.
        return !isEmptyField();
    }

    public boolean isEmptyField() {
        return isEmpty();
    }

    public boolean isModified() {
        // The modified flag wins first. After that, only choice fields and FieldEditText views
        // report changes of their own, and other kinds rely on the flag alone.
        View field = getField();
        return modified || (field instanceof MultiSelectField ? ((MultiSelectField) field).isModified()
                : field instanceof FieldEditText && ((FieldEditText) field).isDirty());
    }

    public void notifyChoiceListener() {
    }

    /**
     * Called once restored values have been applied to the row.
     */
    public void refreshValue() {
        // The base notifyChoiceListener is empty, so this does something only where a subclass
        // overrides it.
        notifyChoiceListener();
    }

    public String getRadioValue(boolean rawValue) {
        return ((RadioChoiceGroup) getField()).getSelectedValue(rawValue);
    }

    public Vector getCheckedChoices(boolean labels) {
        return new Vector();
    }

    public boolean isEmailField() {
        View field = getField();
        return field instanceof MultiSelectField && ((MultiSelectField) field).isEmailField();
    }

    public String getValue(boolean raw) {
        // Delegates to getValueText, so it works only when inputView is a MaskedEditText. raw is
        // passed through to getCleanText.
        return getValueText(raw);
    }
}

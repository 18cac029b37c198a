/*
 * Exercises the form row widgets directly on a Robolectric activity, without a server or form
 * download. Each test builds a `BaseField` or `ImageSketchView` with the same constructor
 * arguments the form screens use. It then drives the row through `Steps` helpers or its own
 * methods and checks the visible text, the checked drop-down items or the saved image. The
 * `screen` activity is rebuilt before every test, so no row or file outlives its test.
 */
package com.sollaren.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import com.sollaren.ui.component.BaseField;
import com.sollaren.ui.component.DropDownItem;
import com.sollaren.ui.component.FieldTag;
import com.sollaren.ui.component.ImageSketchView;
import com.sollaren.ui.component.MultiSelectField;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import app.store.FormField;

/** The rules of the form row widgets the form screens build: choice rows, bare rows, the sketch canvas. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FieldRulesTest {
    /**
     * Context for every widget; it is created in `phone()` after `Steps.phone()`, so each test
     * gets a fresh activity.
     */
    private Activity screen;

    @Before
    public void phone() {
        Steps.phone();
        // `setup()` runs the activity through its start-up calls before `get()`, so rows added
        // with `setContentView` are attached to a live window.
        screen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The row constructors take a `Vector` of labels, so varargs are wrapped in one; the order
     * given is the order of the drop-down items.
     */
    private static Vector<String> choices(String... labels) {
        return new Vector<String>(Arrays.asList(labels));
    }

    /**
     * Walks the row's drop-down list in order, casting each item to `DropDownItem`, and keeps the
     * labels whose `checked` flag is set. An empty list or no checked item gives an empty list.
     */
    private static List<String> checked(BaseField row) {
        List<String> out = new ArrayList<String>();
        for (Object item : row.getDropDownList()) {
            if (((DropDownItem) item).checked) out.add(((DropDownItem) item).label);
        }
        return out;
    }

    /**
     * Reads the first `EditText` found in the row, which for these rows is the box that shows the
     * chosen value.
     */
    private static String text(BaseField row) {
        return Steps.all(row, EditText.class).get(0).getText().toString();
    }

    @Test
    public void aChoiceRowIsEmptyUntilAValueIsPicked() {
        // a legacy form's choice row, as BaseFieldsActivity builds it
        BaseField row = new BaseField(screen, "Condition: ", choices("Good", "Damaged"), -1, 0, false, false, null);
        // The tag flags the row as a choice row before the emptiness checks below.
        FieldTag tag = new FieldTag();
        tag.isChoice = true;
        row.setTag(tag);
        // Attaches the row so that `Steps.choose` can act on a laid-out view.
        screen.setContentView(row);
        assertTrue(row.isEmptyField());
        Steps.choose(row, "Damaged");
        assertFalse(row.isEmptyField());
    }

    @Test
    public void aDefaultChoiceIsShownCheckedAndRestoredOnReset() {
        FormField field = new FormField();
        field.entryCount = 1; // a value added on the phone goes ahead of the form's choices
        BaseField row = new BaseField(screen, "Job type", choices("Shed", "install", "repair", "service"), "repair",
                0, 0, null, false, false, field);
        MultiSelectField box = (MultiSelectField) row.getField();
        assertEquals("repair", text(row));
        assertEquals(Arrays.asList("repair"), checked(row));
        // The unique index counts past the one phone-added entry: "repair" is at position 2 of the
        // four choices, minus `entryCount` 1, giving 1.
        assertEquals(Arrays.asList(1), box.getSelectedUniqueIndexes());
        row.setSelectedIndexes(choices("service"));
        // After "service" is picked, the reset must bring back the default "repair" in the text,
        // the checked item and the index alike.
        row.resetDropDown();
        assertEquals("repair", text(row));
        assertEquals(Arrays.asList("repair"), checked(row));
        assertEquals(Arrays.asList(1), box.getSelectedUniqueIndexes());

        // With a null `FormField`, the default must still be shown and checked.
        BaseField plain = new BaseField(screen, "Weather", choices("Clear", "Rain"), "Rain", 0, 0, null, false, false, null);
        assertEquals("Rain", text(plain));
        assertEquals(Arrays.asList("Rain"), checked(plain));
    }

    @Test
    public void aMaskedChoiceRowTakesAValueOfItsList() {
        // The mask "A-999" is set on the row, yet `selectChoice` must accept a value straight from
        // the list and show it unchanged.
        BaseField row = new BaseField(screen, "Part number", choices("P-100", "P-200"), null, 0, 0, "A-999", true, false, new FormField());
        assertTrue(row.selectChoice("P-200"));
        assertEquals("P-200", text(row));
    }

    @Test
    public void aBareRowTakesTheInputItIsGiven() {
        BaseField row = new BaseField(screen);
        EditText input = new EditText(screen);
        // A row built with only a context takes the given input as its field and as its child
        // view.
        row.setGenericField(input);
        assertSame(input, row.getField());
        assertSame(row, input.getParent());
    }

    @Test
    public void aTurnedPictureIsSavedUprightAtEverySave() throws Exception {
        File photo = Steps.jpeg(new File(screen.getCacheDir(), "wide.jpg"), 640, 480, Color.BLUE);
        ImageSketchView sketch = new ImageSketchView(screen, Uri.fromFile(photo), false);
        // The canvas is reset once before saving, and both saves then run from the same canvas.
        sketch.resetCanvas();
        File first = new File(screen.getCacheDir(), "first.jpg");
        File second = new File(screen.getCacheDir(), "second.jpg");
        sketch.saveImage(Uri.fromFile(first));
        sketch.saveImage(Uri.fromFile(second));
        Bitmap a = Steps.bitmap(first);
        Bitmap b = Steps.bitmap(second);
        // The first save must come out wider than tall, and the second must match it exactly, so
        // saving again neither turns nor rescales the picture.
        assertTrue(a.getWidth() > a.getHeight());
        assertEquals(a.getWidth(), b.getWidth());
        assertEquals(a.getHeight(), b.getHeight());
    }
}

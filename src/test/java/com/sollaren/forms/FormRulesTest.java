/*
 * Runs whole form jobs against a `StandInServer` started with edits to the served form
 * definitions. It opens a task screen, types or keys values into rows, presses the send button and
 * reads either the refusal dialog or the posted "tsk", "ctk" and "bin" bodies. It covers required
 * values, masks, length limits, formulas, field groups and copies saved to storage and reopened.
 * The string arrays hold find and replace pairs, each replacement repeating the text it follows
 * with rows or formulas added. The server is started inside each test and stopped after it, and
 * tests that never start one leave `server` null for `stop()`.
 */
package com.sollaren.forms;

import com.sollaren.Fixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.ChildTaskActivity;
import com.sollaren.ui.activity.TaskActivity;
import com.sollaren.ui.component.BaseField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.util.Vector;

import app.store.FieldSet;
import app.store.FieldSetStore;
import app.store.FieldValueStore;
import app.store.SavedRecord;
import app.store.StoreRecord;
import app.store.TaskRecord;
import standin.server.StandInServer;

/** The rules the form jobs rest on: required values, masks and lengths, formulas, field groups, stored copies. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormRulesTest {
    /**
     * forms.xml edits: numeric masked rows (a "$" prefix on money) with formulas: Labour cost = Rate * Hours billed,
     * Boxes used = the sum of Boxes over the Parts used records (page 1).
     */
    static final String[] FORMULAS = {
        "<field><cp>Parts used</cp>", "<field><cp>Rate</cp><i>21</i><ft>0</ft><dt>1</dt><m>$999.99</m></field>"
            + "<field><cp>Hours billed</cp><i>22</i><ft>0</ft><dt>1</dt><m>99.9</m></field>"
            + "<field><cp>Labour cost</cp><i>23</i><ft>0</ft><dt>1</dt><m>$9999.99</m></field>"
            + "<field><cp>Boxes used</cp><i>25</i><ft>0</ft><dt>1</dt><m>999</m></field><field><cp>Parts used</cp>",
        "<field><cp>Quantity</cp>", "<field><cp>Boxes</cp><i>24</i><ft>0</ft><dt>1</dt><m>99</m></field><field><cp>Quantity</cp>",
        "</form>", "<expressions><formula><key>0|23</key><op>*</op><key>0|21</key><key>0|22</key></formula>"
            + "<formula><key>0|25</key><op>SUM</op><key>1|24</key></formula></expressions></form>"};

    /** forms.xml edits: choosing "repair" for Job type (its 2nd choice) shows the required row Repair notes (i 30). */
    static final String[] GROUPS = {
        "<field><cp>Part number</cp>", "<field><cp>Repair notes</cp><i>30</i><ft>0</ft><dt>0</dt><cn>31</cn><p>1</p></field>"
            + "<field><cp>Part number</cp>",
        "<cp>Job type</cp><i>8</i><ft>1</ft><dt>0</dt>", "<cp>Job type</cp><i>8</i><ft>1</ft><dt>0</dt><c>-1,30,-1</c>"};

    /**
     * Set by the tests that need a server; it stays null in the two tests that only parse or
     * render.
     */
    private StandInServer server;

    @Before
    public void phone() {
        Steps.phone();
    }

    @After
    public void stop() throws Exception {
        // Runs after every test, including those that never started a server.
        Steps.stop(server);
    }

    /**
     * Takes the current dialog from `Steps`, reads its message and dismisses it, so the next
     * refusal is read from a new dialog. It returns null when no dialog is showing; the `form`
     * argument is not used.
     */
    private static String refusal(Activity form) {
        AlertDialog d = Steps.dialog();
        String text = d == null ? null : Steps.message(d);
        if (d != null) d.dismiss();
        return text;
    }

    /**
     * The first `EditText` inside a row is the box these tests type into and read.
     */
    private static EditText box(BaseField row) {
        return Steps.all(row, EditText.class).get(0);
    }

    /** Enters digits one key at a time, as a phone's keyboard does (masked rows drop keys closer than 100 ms). */
    private static void key(BaseField row, String digits) throws Exception {
        EditText box = box(row);
        Steps.focus(box);
        for (char c : digits.toCharArray()) {
            // Waiting 110 ms before each key keeps every key beyond the 100 ms gap under which
            // masked rows drop input.
            Thread.sleep(110);
            // Inserting at the selection end appends each character the way a keyboard would, so
            // the mask's watcher sees one key at a time.
            box.getText().insert(box.getSelectionEnd(), String.valueOf(c));
            // Lets the posted work of the watchers and formulas run before the next key.
            Steps.idle();
        }
    }

    @Test
    public void missingRequiredValuesAreRefusedWithTheirMessage() throws Exception {
        // Four strings as two find and replace pairs: the Photo row's `cn` value is replaced, and
        // the Postcode row's mask "99999" is replaced by a US phone format.
        server = Steps.start("<cp>Photo</cp><i>14</i><ft>0</ft><dt>0</dt><cn>32</cn>", "<cp>Photo</cp><i>14</i><ft>0</ft><dt>0</dt><cn>288</cn>",
                "<m>99999</m>", "<phnt>US</phnt>");
        TaskActivity task = AttachmentsJobTest.open(102, "Job report");
        Steps.click(task, R.id.button_one);
        // Customer name is checked first; with it empty, the send is refused with this message and
        // nothing is posted.
        assertEquals("Customer name must have a value.", refusal(task));
        Steps.type(Steps.row(task, "Customer name"), "Ann");
        Steps.click(task, R.id.button_one);
        assertEquals("Photo needs an attached image.", refusal(task));
        Steps.photo(task, Steps.row(task, "Photo"), android.graphics.Color.GRAY);
        key(Steps.row(task, "Postcode"), "55512");
        // Five digits fill the first five slots of the phone format, and the other slots keep
        // their placeholders.
        assertEquals("(555) 12_-____", box(Steps.row(task, "Postcode")).getText().toString());
        Steps.click(task, R.id.button_one);
        // A partly filled phone row blocks the send until it holds ten digits.
        assertEquals("US phone fields require 10 digits", refusal(task));
        key(Steps.row(task, "Postcode"), "34567");
        Steps.click(task, R.id.button_one);
        String tsk = Fixture.posts(server, "tsk", 1).get(0);
        // The keys "34567" fill the remaining five slots, and the value is sent with its
        // punctuation kept, under field 6.
        assertTrue(tsk, tsk.contains("<field i=\"6\">(555) 123-4567</field>"));
    }

    @Test
    public void aLegacyFormChecksItsRequiredBitsAndChildRecords() throws Exception {
        // bits of r per field, its child form's above the tenth, 0x8000 at least one child record
        server = Steps.start(Steps.LEGACY_FORM[0], Steps.LEGACY_FORM[1], Steps.LEGACY_FORM[2], Steps.LEGACY_FORM[3],
                "<r>1025</r>", "<r>33793</r>");
        // `1025` is 0x400 + 1, one bit on the page and one at the tenth bit for the child form;
        // `33793` adds 0x8000 to it.
        TaskActivity task = AttachmentsJobTest.open(101, "Site inspection");
        Steps.click(task, R.id.button_one);
        assertEquals("Site name:  must have a value.", refusal(task));
        Steps.type(Steps.row(task, "Site name"), "Dock");
        Steps.click(task, R.id.button_one);
        // Only after Site name is filled does the 0x8000 bit refuse the send for want of a child
        // record.
        assertEquals("At least one child form record is required.", refusal(task));
        FormsJobTest.menu(task, 2);
        ChildTaskActivity child = Steps.next(task, ChildTaskActivity.class);
        Steps.type(Steps.row(child, "Count"), "4");
        Steps.click(child, R.id.button_one);
        assertEquals("Item:  must have a value.", refusal(child));
        // A refused child save must leave no record behind.
        assertEquals(0, child.childTaskRecs.size());
        Steps.type(Steps.row(child, "Item"), "Crate");
        // `button_two` saves the child record and returns to the parent, which can then be sent.
        Steps.click(child, R.id.button_two);
        Steps.click(task, R.id.button_one);
        // The child record is posted as comma-separated values, and the empty third field leaves
        // the trailing comma.
        assertTrue(Fixture.posts(server, "ctk", 1).get(0).contains("<d>Crate,4,</d>"));
    }

    @Test
    public void masksAndLengthsKeepValuesInShape() throws Exception {
        server = Steps.start(FORMULAS);
        TaskActivity task = AttachmentsJobTest.open(102, "Job report");
        EditText name = box(Steps.row(task, "Customer name"));
        // The given text is 56 characters long; it is cut to 40, and a toast says the field is
        // full.
        name.setText("A name far longer than the forty characters allowed here");
        assertEquals(40, name.getText().length());
        assertEquals("This field is full.", ShadowToast.getTextOfLatestToast());

        key(Steps.row(task, "Postcode"), "123456");
        // The mask "99999" keeps five digits, so the sixth key is dropped.
        assertEquals("12345", box(Steps.row(task, "Postcode")).getText().toString());
        EditText rate = box(Steps.row(task, "Rate"));
        // The literal "$" of the mask shows before any key is pressed.
        assertEquals("$", rate.getText().toString());
        key(Steps.row(task, "Rate"), "1234");
        assertEquals("$12.34", rate.getText().toString()); // a point is put in once the whole part is full
        EditText hours = box(Steps.row(task, "Hours billed"));
        key(Steps.row(task, "Hours billed"), "7.");
        // A second point is inserted at once, without the 110 ms wait, and the row must still read
        // "7.".
        hours.getText().insert(hours.length(), ".");
        Thread.sleep(110);
        Steps.idle();
        assertEquals("7.", hours.getText().toString());
        Steps.type(Steps.row(task, "Customer name"), "Ann");
        Steps.click(task, R.id.button_one);
        String tsk = Fixture.posts(server, "tsk", 1).get(0);
        assertTrue(tsk, tsk.contains("<field i=\"6\">12345</field>"));
        // Values are sent without the mask's "$", and "7." is sent as typed.
        assertTrue(tsk, tsk.contains("<field i=\"21\">12.34</field><field i=\"22\">7.</field>"));
    }

    @Test
    public void formulasRecalculateFromTheFieldsAndChildRecordsTheyRead() throws Exception {
        server = Steps.start(FORMULAS);
        TaskActivity task = AttachmentsJobTest.open(102, "Job report");
        EditText cost = box(Steps.row(task, "Labour cost"));
        // A formula row cannot take focus and shows the hint "Result"; the SUM row starts at "0"
        // when there are no child records.
        assertFalse(cost.isFocusable());
        assertEquals("Result", cost.getHint().toString());
        assertEquals("0", box(Steps.row(task, "Boxes used")).getText().toString());

        key(Steps.row(task, "Rate"), "12.50");
        assertEquals("", cost.getText().toString()); // Hours billed is still empty
        key(Steps.row(task, "Hours billed"), "2");
        // Labour cost is Rate times Hours billed: 12.50 × 2 = 25.00, shown with the mask's "$".
        assertEquals("$25.00", cost.getText().toString());
        Thread.sleep(110);
        // Replacing the digit rather than appending to it must still recalculate: 12.50 × 3 =
        // 37.50.
        box(Steps.row(task, "Hours billed")).getText().replace(0, 1, "3");
        Steps.idle();
        assertEquals("$37.50", cost.getText().toString());

        // The second view inside the Parts used row is clicked to open its child form.
        Steps.click(Steps.all(Steps.row(task, "Parts used"), View.class).get(1));
        ChildTaskActivity parts = Steps.next(task, ChildTaskActivity.class);
        key(Steps.row(parts, "Boxes"), "2");
        Steps.type(Steps.row(parts, "Part"), "Filter");
        // `button_one` saves this record and keeps the child form open for the next one;
        // `button_two` below saves and returns.
        Steps.click(parts, R.id.button_one);
        key(Steps.row(parts, "Boxes"), "3");
        Steps.type(Steps.row(parts, "Part"), "Hose");
        Steps.click(parts, R.id.button_two);
        // Boxes used sums field 24 over the Parts used records: 2 + 3 = 5.
        assertEquals("5", box(Steps.row(task, "Boxes used")).getText().toString());

        Steps.type(Steps.row(task, "Customer name"), "Ann");
        Steps.click(task, R.id.button_one);
        String tsk = Fixture.posts(server, "tsk", 1).get(0);
        assertTrue(tsk, tsk.contains("<field i=\"21\">12.50</field><field i=\"22\">3</field><field i=\"23\">37.50</field>"
                + "<field i=\"25\">5</field>"));
        // The first child record is sent with its rows in form order, and the untouched field 20
        // is sent empty.
        assertTrue(tsk, tsk.contains("<cp i=\"0\"><field i=\"19\">Filter</field><field i=\"24\">2</field><field i=\"20\"/></cp>"));
    }

    @Test
    public void aChoiceShowsItsFieldGroupAndOnlyShownRowsAreCheckedAndSent() throws Exception {
        server = Steps.start(GROUPS);
        TaskActivity task = AttachmentsJobTest.open(102, "Job report");
        BaseField notes = Steps.row(task, "Repair notes");
        // Repair notes is hidden until its choice is picked.
        assertEquals(View.GONE, notes.getVisibility());
        Steps.type(Steps.row(task, "Customer name"), "Ann");
        Steps.choose(Steps.row(task, "Job type"), "repair");
        assertEquals(View.VISIBLE, notes.getVisibility());
        Steps.click(task, R.id.button_one);
        // Once shown, the required row blocks the send.
        assertEquals("Repair notes must have a value.", refusal(task));
        Steps.type(notes, "Seal worn");
        Steps.choose(Steps.row(task, "Job type"), "service");
        // Switching to "service" hides the row again, even though it now holds "Seal worn".
        assertEquals(View.GONE, notes.getVisibility());
        Steps.click(task, R.id.button_one);
        String tsk = Fixture.posts(server, "tsk", 1).get(0);
        assertTrue(tsk, tsk.contains("<field i=\"8\"><v>service</v></field>"));
        // The hidden row is neither checked nor sent, so its typed value is dropped.
        assertFalse(tsk, tsk.contains("<field i=\"30\">"));
    }

    /** Makes FieldValueStore read its records back from storage, as a new start of the app does. */
    private static void restart() throws Exception {
        // The private no-argument constructor is called by reflection. The new instance is
        // discarded, and only its effect on the static `fieldValues` is read afterwards.
        Constructor<FieldValueStore> c = FieldValueStore.class.getDeclaredConstructor();
        c.setAccessible(true);
        c.newInstance();
    }

    @Test
    public void aSavedCopyKeepsItsValuesPicturesAndChildRecordsInStorage() throws Exception {
        server = Steps.start(Steps.LEGACY_FORM);
        TaskActivity task = AttachmentsJobTest.open(101, "Site inspection");
        Steps.type(Steps.row(task, "Site name"), "Dock");
        Steps.choose(Steps.row(task, "Weather"), "Cloudy");
        FormsJobTest.menu(task, 2);
        ChildTaskActivity child = Steps.next(task, ChildTaskActivity.class);
        Steps.type(Steps.row(child, "Item"), "Crate");
        Steps.choose(Steps.row(child, "Condition"), "Good");
        Steps.click(child, R.id.button_two);
        FormsJobTest.menu(task, 3);
        // Menu item 3 stores a copy and closes the screen, which must finish within 3 s.
        assertTrue(Fixture.until(task::isFinishing, 3000));
        Thread.sleep(1100); // the next copy is keyed by another second

        task = AttachmentsJobTest.open(102, "Job report");
        Steps.type(Steps.row(task, "Customer name"), "Ann");
        Steps.photo(task, Steps.row(task, "Photo"), android.graphics.Color.CYAN);
        Steps.click(Steps.all(Steps.row(task, "Parts used"), View.class).get(1));
        ChildTaskActivity parts = Steps.next(task, ChildTaskActivity.class);
        Steps.type(Steps.row(parts, "Part"), "Hose");
        Steps.click(parts, R.id.button_two);
        FormsJobTest.menu(task, 3);
        assertTrue(Fixture.until(task::isFinishing, 3000));

        restart();
        // Both stored copies must come back after the reload, in the order they were saved.
        assertEquals(2, FieldValueStore.fieldValues.size());
        SavedRecord legacy = (SavedRecord) FieldValueStore.fieldValues.elementAt(0);
        // The page values keep empty slots for unfilled fields, and the choice row's value is
        // stored as a nested list.
        assertEquals("[Dock, , , , [Cloudy]]", legacy.values.toString());
        assertEquals(1, legacy.childRecords.size());
        assertEquals("[Crate, , [Good]]", ((TaskRecord) legacy.childRecords.elementAt(0)).values.toString());
        assertEquals(101, legacy.fieldSet.taskId);
        SavedRecord page = (SavedRecord) FieldValueStore.fieldValues.elementAt(1);
        assertEquals("Ann", page.values.elementAt(0));
        assertEquals(1, page.binaryData.size());
        // The stored picture is kept as a file path, and the file must still exist.
        assertTrue(new java.io.File((String) ((StoreRecord) page.binaryData.elementAt(0)).value).exists());
        assertEquals(1, page.repeatGroups.size());
        // Page child records are kept per repeat group: the first group's first record holds
        // "Hose".
        assertEquals("Hose", ((TaskRecord) ((Vector) page.repeatGroups.elementAt(0)).elementAt(0)).values.elementAt(0));
        assertEquals(2, page.fieldSet.parts.size());

        // reopened from storage and sent, each with its child records
        MainApp.getInstance().openTask(task, 101, false, false, false, legacy.archiveId, false, false);
        // The legacy copy is reopened by its `archiveId` and its values are shown again.
        task = Steps.next(task, TaskActivity.class);
        assertEquals("Dock", box(Steps.row(task, "Site name")).getText().toString());
        Steps.click(task, R.id.button_one);
        // The stored child record is posted; Count was left empty, so the middle value is blank.
        assertTrue(Fixture.posts(server, "ctk", 1).get(0).contains("<d>Crate,,Good</d>"));
        assertTrue(Fixture.until(task::isFinishing, 10000));

        MainApp.getInstance().openTask(task, 102, false, false, false, page.archiveId, false, false);
        task = Steps.next(task, TaskActivity.class);
        Steps.click(task, R.id.button_one);
        // The second "tsk" post belongs to the page copy reopened by its `archiveId`.
        String tsk = Fixture.posts(server, "tsk", 2).get(1);
        assertTrue(tsk, tsk.contains(" b=\"1\" ") && tsk.contains("<rf><cp i=\"0\"><field i=\"19\">Hose</field>"));
        // The stored picture is posted as a binary attachment for field 14, the Photo row.
        assertTrue(Fixture.posts(server, "bin", 1).get(0).contains("<af v=\"1\" p=\"0\" f=\"14\" s=\"-1\"/>"));
        assertTrue(Fixture.until(task::isFinishing, 10000));
        // Once both copies are sent, no stored copy is left.
        assertTrue(FieldValueStore.fieldValues.isEmpty());
    }

    @Test
    public void formsSentWithLineBreaksBetweenTheirTagsAreAllRead() throws Exception {
        org.xmlpull.v1.XmlPullParser xpp = android.util.Xml.newPullParser();
        // Newlines and spaces between the `fs` elements must not stop the second set from being
        // read.
        xpp.setInput(new java.io.StringReader("<tfs>\n  <fs><rid>101</rid><n>Site inspection</n><tm>1</tm><r>1</r><c>4095</c>"
                + "<f>Site name,Notes,,,,,,,,</f></fs>\n  <fs><rid>103</rid><n>Delivery</n><tm>1</tm><r>0</r><c>4095</c>"
                + "<f>Receiver,,,,,,,,,</f></fs>\n</tfs>"));
        // Moves the parser onto the `tfs` start tag before `parseXml` reads from it.
        xpp.nextTag();
        FieldSetStore.getInstance().parseXml(xpp, true);
        Vector<String> names = new Vector<String>();
        for (FieldSet fs : FieldSetStore.getInstance().getVisibleSets(true)) names.add(fs.name);
        // Both sets are listed, in a different order from the input.
        assertEquals("[Delivery, Site inspection]", names.toString());
    }

    @Test
    public void aChildRecordsTickedBoxesArePreviewedByTheirLabels() {
        app.store.FormField checks = new app.store.FormField();
        checks.name = "Checks";
        checks.type = 3;
        // The type 3 field maps each stored key to its label.
        checks.valueMap.put("seal", "Seal fitted");
        checks.valueMap.put("test", "Pressure tested");
        app.store.PageGroup page = new app.store.PageGroup();
        page.formulas.addElement(checks);
        TaskRecord record = new TaskRecord(1);
        // The record's single value is a `Vector` of keys, as a row with several ticked boxes
        // stores it.
        record.values.addElement(new Vector<String>(java.util.Arrays.asList("seal", "test")));
        // Each label is rendered with the `&#149;` bullet and a line break; the empty
        // `StoreRecord` vector leaves no binary data to render.
        assertEquals("<tr><td>Checks</td><td>&#149; Seal fitted<br />&#149; Pressure tested<br /></td></tr>",
                record.toHtml(page, new Vector<StoreRecord>()));
    }

    @Test
    public void aRequiredLabelBeforeTheTextRowsStillBuildsTheForm() throws Exception {
        // A label row (`ft` 4, `i` 30) is inserted ahead of Customer name.
        server = Steps.start("<field><cp>Customer name</cp>",
                "<field><cp>Read first</cp><i>30</i><ft>4</ft><dt>0</dt><cn>16</cn></field><field><cp>Customer name</cp>");
        TaskActivity task = AttachmentsJobTest.open(102, "Job report");
        Steps.type(Steps.row(task, "Customer name"), "Ann");
        Steps.click(task, R.id.button_one);
        // The form still builds with the label row ahead, and Customer name is sent under field 1.
        assertTrue(Fixture.posts(server, "tsk", 1).get(0).contains("<field i=\"1\">Ann</field>"));
    }
}

/*
 * Drives the forms screens end to end under Robolectric and checks what reaches the server and
 * what the app keeps afterwards. A test starts the server, reaches a form through the main menu
 * with forms() or open(), fills rows with the Steps helpers and sends, saves or cancels it. It
 * then reads the XML the server received through Fixture.posts, and reads the static stores:
 * FieldValueStore.fieldValues for saved copies, FieldSetStore for each form's read-only flag, and
 * LostFormTable for a form kept while its screen was covered. The one main menu controller is
 * reused across forms() calls within a test, and stop() ends it before stopping the server.
 */
package com.sollaren.forms;

import com.sollaren.Fixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.sollaren.Screens;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.ArchivedFormsActivity;
import com.sollaren.ui.activity.ChildTaskActivity;
import com.sollaren.ui.activity.FormPreviewActivity;
import com.sollaren.ui.activity.FormsActivity;
import com.sollaren.ui.activity.HistoryActivity;
import com.sollaren.ui.activity.MainMenuActivity;
import com.sollaren.ui.activity.TaskActivity;
import com.sollaren.ui.component.CheckBoxField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import app.store.FieldSetStore;
import app.store.FieldValueStore;
import app.store.LostFormTable;
import app.store.SavedRecord;
import standin.server.StandInServer;

/** Job 9: forms from the main menu, filled, sent, saved, reopened, with child records, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormsJobTest {
    /**
     * Started at the top of each test that needs it, sometimes with altered form definitions. It
     * stays null in the test that never starts one.
     */
    private StandInServer server;
    /**
     * Stays null until forms() first runs. It is then kept, so later forms() calls and the restore
     * test use the same main menu instance.
     */
    private ActivityController<MainMenuActivity> menu;

    @Before
    public void phone() {
        Steps.phone();
    }

    @After
    public void stop() throws Exception {
        // Tests that never call forms() leave menu null. Otherwise the main menu is taken through
        // pause, stop and destroy before the server is stopped.
        if (menu != null) menu.pause().stop().destroy();
        // Runs after every test, including the one that leaves server null.
        Steps.stop(server);
    }

    /** The main menu (one instance, as the app keeps it) with the forms button tapped: the list of new forms. */
    private FormsActivity forms() {
        // The first call builds and sets up the menu. Later calls pause and resume it so it is in
        // front again before the button is tapped.
        if (menu == null) menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
        else menu.pause().resume();
        Steps.click(menu.get(), R.id.formsButton);
        // Once a saved copy exists, the forms button opens the archived list first, and its
        // new_form button leads on to the new forms. Otherwise the button opens the new forms
        // directly.
        if (!FieldValueStore.fieldValues.isEmpty()) {
            ArchivedFormsActivity archived = Steps.next(menu.get(), ArchivedFormsActivity.class);
            Steps.click(archived, R.id.new_form);
            return Steps.next(archived, FormsActivity.class);
        }
        return Steps.next(menu.get(), FormsActivity.class);
    }

    private TaskActivity open(String form) {
        FormsActivity list = forms();
        Steps.pick((ListView) list.findViewById(R.id.listView), form);
        // Choosing a form closes the list, so the returned TaskActivity is the only forms screen
        // left open.
        assertTrue(list.isFinishing());
        return Steps.next(list, TaskActivity.class);
    }

    /**
     * Hands a menu item with this id straight to onOptionsItemSelected, without an inflated menu.
     * It then idles so that dialogs, started screens and posted work all run before the caller
     * checks them.
     */
    static void menu(Activity a, int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        Steps.idle();
    }

    /**
     * Reads the first EditText in the labelled row. For picker and choice rows this is the text
     * they display, for example "ladder, drill" for two chosen tools.
     */
    private static String value(TaskActivity task, String row) {
        return Steps.all(Steps.row(task, row), EditText.class).get(0).getText().toString();
    }

    private static ChildTaskActivity parts(TaskActivity task) {
        // Clicks the view at index 1 among the "Parts used" row's views, which opens the repeat
        // group's child page.
        Steps.click(Steps.all(Steps.row(task, "Parts used"), android.view.View.class).get(1));
        return Steps.next(task, ChildTaskActivity.class);
    }

    @Test
    @Config(qualifiers = "w480dp-h2800dp")
    public void sendsAPageFormWithEveryFieldTypeAndHistoryShowsIt() throws Exception {
        server = Steps.start();
        FormsActivity list = forms();
        // The list numbers the forms from 1, in the order shown.
        assertEquals("[1 Job report, 2 Site inspection]", Steps.rows((ListView) list.findViewById(R.id.listView)).toString());
        Steps.pick((ListView) list.findViewById(R.id.listView), "Job report");
        TaskActivity task = Steps.next(list, TaskActivity.class);
        assertEquals("Job report", String.valueOf(task.getSupportActionBar().getTitle()));

        Steps.type(Steps.row(task, "Customer name"), "Ann & Co");
        Steps.type(Steps.row(task, "Hours worked"), "7");
        // The arguments are year, month, day, hour and minute, with the month counted from 1. The
        // three date rows are sent as 2024-05-17 for the date alone, 08:30:00 for the time alone
        // and 2024-05-17T16:45:00 for both.
        Steps.date(Steps.row(task, "Visit date"), 2024, 5, 17, -1, 0);
        Steps.date(Steps.row(task, "Arrival time"), 0, 0, 0, 8, 30);
        Steps.date(Steps.row(task, "Finished at"), 2024, 5, 17, 16, 45);
        Steps.type(Steps.row(task, "Postcode"), "90210");
        Steps.type(Steps.row(task, "Customer PIN"), "4321");
        Steps.choose(Steps.row(task, "Job type"), "repair");
        Steps.choose(Steps.row(task, "Part number"), "P-200");
        Steps.choose(Steps.row(task, "Tools used"), "ladder", "drill");
        Steps.radio(Steps.row(task, "Outcome"), "done");
        Steps.tick(Steps.row(task, "Checks done"), "power");
        Steps.tick(Steps.row(task, "Checks done"), "leak");
        Steps.choose(Steps.row(task, "Send copy to"), "bo.chen@example.com");
        // A multiple choice row shows its chosen values joined by ", ", in the order they were
        // chosen.
        assertEquals("ladder, drill", value(task, "Tools used"));
        Steps.photo(task, Steps.row(task, "Photo"), android.graphics.Color.rgb(40, 120, 200));
        Thread.sleep(1100); // picture files are named by the second they are taken in
        Steps.sign(task, Steps.row(task, "Signature"));
        Thread.sleep(1100);
        Steps.sketch(task, Steps.row(task, "Sketch"));
        assertEquals("[Signature]", value(task, "Signature"));

        // the repeat group opens its page, where the child records are entered
        ChildTaskActivity parts = parts(task);
        Steps.type(Steps.row(parts, "Part"), "Filter");
        Steps.type(Steps.row(parts, "Quantity"), "2");
        // button_one stores the current record and leaves the page empty for the next one.
        // button_two stores the record and closes the page, so two records result: Filter and
        // Hose.
        Steps.click(parts, R.id.button_one);
        Steps.type(Steps.row(parts, "Part"), "Hose");
        Steps.type(Steps.row(parts, "Quantity"), "1");
        Steps.click(parts, R.id.button_two);
        assertTrue(parts.isFinishing());
        // Scrolls back to the top so the screenshot starts at the first row.
        task.findViewById(R.id.scroll_container).scrollTo(0, 0);
        task.getWindow().getDecorView().jumpDrawablesToCurrentState(); // check marks drawn at their end state
        Screens.shot(task, null, "form");

        // Item 105 starts FormPreviewActivity with the rendered page in its "html" extra. The
        // intent is read from the shadow and the preview screen is not launched.
        menu(task, 105);
        Intent preview = shadowOf(task).getNextStartedActivity();
        assertEquals(FormPreviewActivity.class.getName(), preview.getComponent().getClassName());
        String html = preview.getStringExtra("html");
        // The PIN's four digits are rendered as four bullet entities, so its value never appears
        // in the preview.
        assertTrue(html, html.contains("<td valign='top' width ='50%'>Customer PIN</td><td>&#149;&#149;&#149;&#149;</td>"));
        // Child records are headed "Record (n/total)". Here the second of two holds Hose.
        assertTrue(html, html.contains("<b>Record (2/2)</b></font></td></tr><tr><td>Part</td><td>Hose</td></tr>"));

        Steps.click(task, R.id.button_one);
        // Sending produces one tsk post. Its st value links the picture posts and the child record
        // post to this form.
        String tsk = Fixture.posts(server, "tsk", 1).get(0);
        assertTrue(Fixture.until(task::isFinishing, 10000));
        // Main rows are numbered from 1 in form order. "&" is escaped, and each chosen value of a
        // multiple choice sits in its own <v>. The radio and checkboxes are sent by label, not
        // key: "done" is sent as Fixed, and "power" and "leak" as Power off and Leak test. The
        // repeat group is field 18, holding one <cp> per record indexed from 0, each with child
        // fields 19 and 20.
        for (String field : new String[] {"<ti>102</ti>", "<fd eml=\"bo.chen@example.com\" ", " b=\"3\" v=\"1700000000\">",
                "<field i=\"1\">Ann &amp; Co</field><field i=\"2\">7</field><field i=\"3\">2024-05-17</field>"
                        + "<field i=\"4\">08:30:00</field><field i=\"5\">2024-05-17T16:45:00</field><field i=\"6\">90210</field>"
                        + "<field i=\"7\">4321</field><field i=\"8\"><v>repair</v></field><field i=\"9\"><v>P-200</v></field>"
                        + "<field i=\"10\"><v>ladder</v><v>drill</v></field><field i=\"11\">Fixed</field>"
                        + "<field i=\"12\"><v>Power off</v><v>Leak test</v></field>",
                "<field i=\"17\"><v>bo.chen@example.com</v></field><field i=\"18\"><rf><cp i=\"0\"><field i=\"19\">Filter</field>"
                        + "<field i=\"20\">2</field></cp><cp i=\"1\"><field i=\"19\">Hose</field><field i=\"20\">1</field></cp></rf></field></fd></tsk>"}) {
            assertTrue(tsk, tsk.contains(field));
        }
        // Sending a new form leaves no saved copy behind.
        assertTrue(FieldValueStore.fieldValues.isEmpty());
        // then one post per picture, its header naming the form (st), the page (p) and the field (f)
        List<String> bins = Fixture.posts(server, "bin", 3);
        // Takes the digits between <st> and </st> from the tsk post. The bin headers must carry
        // the same value.
        String st = tsk.replaceAll(".*<st>(\\d+)</st>.*", "$1");
        for (int i = 0; i < 3; i++) {
            // s counts the pictures from 0. f runs 14, 15 and 16, matching photo, signature and
            // sketch in the order they were taken.
            assertTrue(bins.get(i), bins.get(i).startsWith("<bin uid=\"42\" st=\"" + st + "\" s=\"" + i + "\" t=\"jpg\" h=\""));
            assertTrue(bins.get(i), bins.get(i).contains("<af v=\"1\" p=\"0\" f=\"" + (14 + i) + "\" s=\"-1\"/> </bin>***"));
        }
        assertTrue(bins.get(0), bins.get(0).contains(" h=\"480\" w=\"640\" "));
        // No .jpg file is left in the external files directory once the pictures are sent.
        assertEquals("pictures deleted once sent", 0,
                RuntimeEnvironment.getApplication().getExternalFilesDir(null).list((dir, name) -> name.endsWith(".jpg")).length);

        app.store.SetupSettings.getInstance().updateInt("history_forms", 1); // forms listed, as by default
        // The menu is resumed so it is in front before the history button is tapped.
        menu.pause().resume();
        Steps.click(menu.get(), R.id.historyButton);
        HistoryActivity history = Steps.next(menu.get(), HistoryActivity.class);
        ListView rows = history.findViewById(R.id.listView);
        assertTrue(Steps.rows(rows).toString(), Steps.rows(rows).toString().contains("Form: Job report"));
        Screens.shot(history, null, "form_history");
        Steps.pick(rows, "Form: Job report");
        FormPreviewActivity review = Steps.next(history, FormPreviewActivity.class);
        // Reads what the preview's WebView was last given through loadDataWithBaseURL. Here the
        // name appears with a plain "&".
        String shown = shadowOf((android.webkit.WebView) review.findViewById(R.id.form_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains("<td>Ann & Co</td>"));
    }

    @Test
    public void savesACopyThatReopensWithItsValuesAndChildRecordsAndSaveAndSendKeepsIt() throws Exception {
        server = Steps.start();
        TaskActivity task = open("Job report");
        Steps.type(Steps.row(task, "Customer name"), "Bo");
        Steps.choose(Steps.row(task, "Tools used"), "meter");
        Steps.radio(Steps.row(task, "Outcome"), "part");
        Steps.tick(Steps.row(task, "Checks done"), "clean");
        Steps.date(Steps.row(task, "Visit date"), 2024, 2, 29, -1, 0);
        ChildTaskActivity parts = parts(task);
        Steps.type(Steps.row(parts, "Part"), "Valve");
        Steps.click(parts, R.id.button_two);

        // Item 3 saves a copy and closes the form. While a copy exists, form 102 is marked
        // read-only. Compare the last test of deletions, where removing every copy of form 101
        // clears that flag.
        menu(task, 3);
        assertTrue(Fixture.until(task::isFinishing, 3000));
        assertEquals(1, FieldValueStore.fieldValues.size());
        SavedRecord saved = (SavedRecord) FieldValueStore.fieldValues.elementAt(0);
        assertEquals("Job report", saved.name);
        assertTrue(FieldSetStore.getInstance().findById(102).readOnly);
        // After a save, the archived forms screen opens.
        ArchivedFormsActivity archived = Steps.next(task, ArchivedFormsActivity.class);

        // archive_form opens the list of saved copies.
        Steps.click(archived, R.id.archive_form);
        FormsActivity list = Steps.next(archived, FormsActivity.class);
        List<String> rows = Steps.rows((ListView) list.findViewById(R.id.listView));
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("1 Job report : "));
        // A saved copy's row reads "1 Job report : ...". substring(2) drops the leading "1 " so
        // that the pick matches the label.
        Steps.pick((ListView) list.findViewById(R.id.listView), rows.get(0).substring(2));
        task = Steps.next(list, TaskActivity.class);
        assertEquals("Bo", value(task, "Customer name"));
        assertEquals("meter", value(task, "Tools used"));
        // Index 1 is the second radio button, chosen as "part" before saving. Index 2 is the third
        // checkbox, ticked as "clean".
        assertTrue(((RadioButton) Steps.all(Steps.row(task, "Outcome"), RadioButton.class).get(1)).isChecked());
        assertTrue(Steps.all(Steps.row(task, "Checks done"), CheckBoxField.class).get(2).isChecked());
        assertEquals("2024-02-29", Steps.row(task, "Visit date").getDate());
        parts = parts(task);
        // button_first moves the child page to the first stored record.
        Steps.click(parts, R.id.button_first);
        assertEquals("Valve", Steps.all(Steps.row(parts, "Part"), EditText.class).get(0).getText().toString());
        Steps.click(parts, R.id.button_two);

        Steps.type(Steps.row(task, "Customer name"), "Bo Chen");
        // Item 9 sends the form and keeps the copy. The unfilled Quantity is sent as an empty
        // <field i="20"/>, and the stored copy is updated in place rather than added again.
        menu(task, 9);
        String tsk = Fixture.posts(server, "tsk", 1).get(0);
        assertTrue(tsk, tsk.contains("<field i=\"1\">Bo Chen</field>"));
        assertTrue(tsk, tsk.contains("<rf><cp i=\"0\"><field i=\"19\">Valve</field><field i=\"20\"/></cp></rf>"));
        assertTrue(Fixture.until(task::isFinishing, 3000));
        assertEquals(1, FieldValueStore.fieldValues.size());
        saved = (SavedRecord) FieldValueStore.fieldValues.elementAt(0);
        // values holds the rows in form order, so element 0 is the customer name. repeatGroups
        // element 0 holds the group's one record.
        assertEquals("Bo Chen", saved.values.elementAt(0));
        assertEquals(1, ((java.util.Vector) saved.repeatGroups.elementAt(0)).size());
    }

    @Test
    public void savedCopiesAreRenamedAndDeleted() throws Exception {
        server = Steps.start();
        for (String name : new String[] {"First", "Second"}) {
            TaskActivity task = open("Site inspection");
            Steps.type(Steps.row(task, "Site name"), name);
            menu(task, 3);
            assertTrue(Fixture.until(task::isFinishing, 3000));
            Thread.sleep(1100); // each copy is keyed by the second it was started in
        }
        assertEquals(2, FieldValueStore.fieldValues.size());
        // A long press on a copy opens a dialog. Its positive button opens a rename dialog that
        // starts with the copy's current name.
        FormsActivity list = longPressFirstCopy();
        ListView rows = list.findViewById(R.id.listView);
        Steps.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Steps.idle();
        AlertDialog rename = Steps.dialog();
        EditText name = rename.findViewById(R.id.archive_name);
        assertEquals("Site inspection", name.getText().toString());
        name.setText("Yard check");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Steps.idle();
        // The open list shows the new name without being rebuilt.
        assertTrue(Steps.rows(rows).get(0), Steps.rows(rows).get(0).startsWith("1 Yard check : "));
        assertEquals("Yard check", ((SavedRecord) FieldValueStore.fieldValues.elementAt(0)).name);

        // Each pass deletes the first copy: the neutral button, then the positive button in the
        // dialog that follows. left is the number of copies expected to remain, 1 and then 0. The
        // list view is fetched and laid out again each time so that row 0 exists before the long
        // press.
        for (int left = 1; left >= 0; left--) {
            rows = list.findViewById(R.id.listView);
            Steps.layout(rows);
            rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
            Steps.idle();
            Steps.dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            Steps.idle();
            Steps.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Steps.idle();
            assertEquals(left, FieldValueStore.fieldValues.size());
        }
        // Deleting the last copy closes the list with result code 1 and clears form 101's
        // read-only flag.
        assertTrue(list.isFinishing());
        assertEquals(1, shadowOf(list).getResultCode());
        assertFalse(FieldSetStore.getInstance().findById(101).readOnly);
    }

    @Test
    public void cancelAsksOnlyAfterChangesAndDiscardDropsTheForm() throws Exception {
        server = Steps.start();
        TaskActivity task = open("Site inspection");
        // Cancel on an untouched form closes it without asking anything.
        Steps.click(task, R.id.button_two);
        assertNull(Steps.dialog());
        assertTrue(task.isFinishing());

        task = open("Site inspection");
        Steps.type(Steps.row(task, "Notes"), "Gate open");
        Steps.click(task, R.id.button_two);
        AlertDialog ask = Steps.dialog();
        assertNotNull("Cancel asks what to do with the changes", ask);
        assertEquals("[Send, Save, Discard, Cancel]", Steps.rows(ask.getListView()).toString());
        // Picking Cancel in the dialog keeps the form open with its changes.
        Steps.pick(ask, "Cancel");
        assertFalse(task.isFinishing());
        Steps.click(task, R.id.button_two);
        Steps.pick(Steps.dialog(), "Discard");
        assertTrue(task.isFinishing());
        // Waits the full 500 ms on a condition that never holds, so that a late send would have
        // arrived before the posts are checked.
        Fixture.until(() -> false, 500);
        assertTrue(server.posts("tsk").isEmpty());
        assertTrue(FieldValueStore.fieldValues.isEmpty());
    }

    @Test
    public void legacyFormSendsItsValuesAndRepeatingChildRecords() throws Exception {
        server = Steps.start(Steps.LEGACY_FORM);
        TaskActivity task = open("Site inspection");
        Steps.type(Steps.row(task, "Site name"), "North yard");
        Steps.choose(Steps.row(task, "Weather"), "Rain");
        Steps.type(Steps.row(task, "Meter reading"), "1234");
        // In this form, item 2 opens the child form page.
        menu(task, 2);
        ChildTaskActivity child = Steps.next(task, ChildTaskActivity.class);
        Steps.type(Steps.row(child, "Item"), "Gate");
        Steps.type(Steps.row(child, "Count"), "2");
        Steps.choose(Steps.row(child, "Condition"), "Damaged");
        Steps.click(child, R.id.button_one);
        Steps.type(Steps.row(child, "Item"), "Fence");
        Steps.type(Steps.row(child, "Count"), "12");
        Steps.click(child, R.id.button_two);
        assertTrue(child.isFinishing());

        Steps.click(task, R.id.button_one);
        String tsk = Fixture.posts(server, "tsk", 1).get(0);
        assertTrue(tsk, tsk.startsWith("<tsk><uid>42</uid><st>") && tsk.contains("<ti>101</ti>"));
        // Values are joined by commas in row order, with empty places for unfilled rows. Meter
        // reading sits at position 2 and Weather at position 4.
        assertTrue(tsk, tsk.endsWith("<d>North yard,,1234,,Rain,,,,,</d></tsk>")); // always ten values
        // Child records arrive in their own ctk post. Each <c> has s counting records from 0 and
        // holds its values joined by commas. Fence's unset Condition leaves a trailing empty
        // value.
        String ctk = Fixture.posts(server, "ctk", 1).get(0);
        String st = tsk.replaceAll(".*<st>(\\d+)</st>.*", "$1");
        // n: 1 + the row that had the focus when the child form was opened (Meter reading, row 2)
        assertEquals("<ctk i=\"42\" st=\"" + st + "\"><c n=\"3\" s=\"0\"><d>Gate,2,Damaged</d></c>"
                + "<c n=\"3\" s=\"1\"><d>Fence,12,</d></c></ctk>", ctk);
    }

    @Test
    public void childRecordsAreAddedEditedDeletedAndDiscarded() throws Exception {
        server = Steps.start();
        TaskActivity task = open("Job report");
        ChildTaskActivity parts = parts(task);
        for (String part : new String[] {"Filter", "Hose", "Pump"}) {
            Steps.type(Steps.row(parts, "Part"), part);
            Steps.click(parts, R.id.button_one);
        }
        // After three adds, the page is on a new record, with three stored.
        assertEquals("Repeatable (New/3)", String.valueOf(parts.getSupportActionBar().getTitle()));
        Steps.click(parts, R.id.button_first);
        // Moving to the first record shows its place as 1 of 3.
        assertEquals("Repeatable (1/3)", String.valueOf(parts.getSupportActionBar().getTitle()));
        Steps.type(Steps.row(parts, "Part"), "Air filter");
        Steps.click(parts, R.id.button_next); // keeps the edit
        assertEquals("Hose", Steps.all(Steps.row(parts, "Part"), EditText.class).get(0).getText().toString());
        // Item 3, once confirmed, deletes the record on display, which is Hose after the move
        // above. Air filter and Pump remain.
        menu(parts, 3);
        Steps.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Steps.idle();
        Steps.click(parts, R.id.button_two);
        // The cache entry at key 1 keeps the child page's records after the page closes, and these
        // are what the form sends.
        assertEquals(2, ChildTaskActivity.cache.get(1).getRecords().size());

        // Back on the child page offers Discard, which puts the records back as they were when it opened
        parts = parts(task);
        Steps.type(Steps.row(parts, "Part"), "Belt");
        Steps.click(parts, R.id.button_one);
        // Belt is stored by button_one, then dropped by Discard. The post below holds only Air
        // filter and Pump.
        parts.onBackPressed();
        Steps.idle();
        Steps.pick(Steps.dialog(), "Discard");
        assertTrue(parts.isFinishing());

        Steps.type(Steps.row(task, "Customer name"), "Dee");
        Steps.click(task, R.id.button_one);
        String tsk = Fixture.posts(server, "tsk", 1).get(0);
        assertTrue(tsk, tsk.contains("<rf><cp i=\"0\"><field i=\"19\">Air filter</field><field i=\"20\"/></cp>"
                + "<cp i=\"1\"><field i=\"19\">Pump</field><field i=\"20\"/></cp></rf>"));
    }

    @Test
    public void templatesFillNewFormsUntilCleared() throws Exception {
        server = Steps.start(Steps.PRINTABLE);
        TaskActivity task = open("Job report");
        Steps.type(Steps.row(task, "Customer name"), "Acme");
        Steps.choose(Steps.row(task, "Job type"), "service");
        Steps.type(Steps.row(task, "Hours worked"), "3");
        Steps.type(Steps.row(task, "Postcode"), "12345");
        // Item 5 saves the filled rows as the form's template and confirms in a dialog. Its OK
        // button closes the form.
        menu(task, 5);
        AlertDialog saved = Steps.dialog();
        assertEquals("The template has been saved.", Steps.message(saved));
        saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Steps.idle();
        assertTrue(task.isFinishing());

        // A new copy of the form starts from the template: Hours worked and Job type come back,
        // but Postcode comes back empty although it was filled.
        task = open("Job report");
        assertEquals("3", value(task, "Hours worked"));
        assertEquals("service", value(task, "Job type"));
        assertEquals("", value(task, "Postcode"));
        // Item 6 clears the template and empties the rows it had filled on the open form. A second
        // clear reports that no template exists.
        menu(task, 6);
        assertEquals("The template has been cleared.", Steps.message(Steps.dialog()));
        assertEquals("", value(task, "Hours worked"));
        assertEquals("", value(task, "Job type"));
        menu(task, 6);
        assertEquals("There is no saved template for this form.", Steps.message(Steps.dialog()));
    }

    @Test
    public void aFormLeftOpenIsRestoredAfterTheAppComesBack() throws Exception {
        server = Steps.start();
        FormsActivity list = forms();
        Steps.pick((ListView) list.findViewById(R.id.listView), "Job report");
        // The form is built from the captured intent, so the test holds its controller and can
        // pause, resume and stop it itself.
        Intent open = shadowOf(list).getNextStartedActivity();
        ActivityController<TaskActivity> form = Robolectric.buildActivity(TaskActivity.class, open).setup();
        Steps.type(Steps.row(form.get(), "Customer name"), "Left open");
        // another screen (the camera, say) covers the form: it keeps a copy until the form is back
        form.pause();
        // The copy is written after pause returns, so the test waits for it. It also appears in
        // FieldValueStore until the form comes back.
        assertTrue(Fixture.until(() -> LostFormTable.getInstance().loadLast() != null, 3000));
        assertEquals(1, FieldValueStore.fieldValues.size());
        // Resuming removes the kept copy from both places, and the form is not left read-only.
        form.resume();
        assertNull(LostFormTable.getInstance().loadLast());
        assertTrue(FieldValueStore.fieldValues.isEmpty());
        assertFalse(FieldSetStore.getInstance().findById(102).readOnly);

        form.pause().stop(); // the app goes to the background and its process is ended
        assertTrue(Fixture.until(() -> LostFormTable.getInstance().loadLast() != null, 3000));
        assertEquals(1, FieldValueStore.fieldValues.size());

        // Resuming the main menu finds the kept form and reopens it with its values. It then
        // clears the kept copy and the store entry.
        menu.pause().resume();
        TaskActivity task = Steps.next(menu.get(), TaskActivity.class);
        assertEquals("Left open", value(task, "Customer name"));
        assertNull(LostFormTable.getInstance().loadLast());
        assertTrue(FieldValueStore.fieldValues.isEmpty());
        Steps.click(task, R.id.button_one);
        assertTrue(Fixture.posts(server, "tsk", 1).get(0).contains("<field i=\"1\">Left open</field>"));
    }

    @Test
    public void formScreensOpenedBeforeTheFirstSetupOnlyHandOverToTheMainMenu() {
        Fixture.firstRun();
        // firstSetupCompleted is cleared after Fixture.firstRun so that both screens below open
        // before the first setup.
        com.sollaren.mcomet.MainApp.firstSetupCompleted = false;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormsActivity.class).putExtra("isNew", true);
        FormsActivity list = Robolectric.buildActivity(FormsActivity.class, intent).create().get();
        // The list closes during create. It hands the main menu the screen to show later in the
        // "class" extra, starts nothing else and loads no adapter.
        assertTrue(list.isFinishing());
        Intent main = shadowOf(list).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(ArchivedFormsActivity.class, main.getSerializableExtra("class"));
        assertNull(shadowOf(list).getNextStartedActivity());
        assertNull("no list loaded", ((ListView) list.findViewById(R.id.listView)).getAdapter());

        ArchivedFormsActivity archived = Robolectric.buildActivity(ArchivedFormsActivity.class).create().get();
        assertTrue(archived.isFinishing());
        assertNotNull(shadowOf(archived).getNextStartedActivity());
        // The archived screen likewise closes at once and never wires its new_form button.
        assertFalse(archived.findViewById(R.id.new_form).hasOnClickListeners());
    }

    @Test
    public void aSavedCopyOfAFormALaterSetupDroppedIsDeleted() throws Exception {
        server = Steps.start();
        TaskActivity task = open("Site inspection");
        Steps.type(Steps.row(task, "Site name"), "Dock");
        menu(task, 3);
        assertTrue(Fixture.until(task::isFinishing, 3000));
        java.io.File forms = new java.io.File(server.dataDir(), "forms.xml");
        String xml = new String(java.nio.file.Files.readAllBytes(forms.toPath()), "UTF-8");
        // The lazy .*? removes only form 101's <fs> block from the server's forms.xml. The update
        // below then runs against a setup without that form.
        java.nio.file.Files.write(forms.toPath(), xml.replaceAll("<fs><rid>101</rid>.*?</fs>", "").getBytes("UTF-8"));
        final boolean[] done = new boolean[1];
        // The callback only sets the flag, and the test waits up to 10 s for it.
        com.sollaren.mcomet.MainApp.getUpdateService().enqueue(1, false, (code, message) -> done[0] = true);
        assertTrue(Fixture.until(() -> done[0], 10000));
        assertNull(FieldSetStore.getInstance().findById(101));
        // The saved copy outlives its form's removal and can still be deleted from the list.
        assertEquals("the copy keeps its own form", 1, FieldValueStore.fieldValues.size());

        FormsActivity list = longPressFirstCopy();
        Steps.dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Steps.idle();
        Steps.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Steps.idle();
        assertTrue(FieldValueStore.fieldValues.isEmpty());
        assertTrue(list.isFinishing());
    }

    @Test
    public void aLegacyChildRecordsPreviewLeavesAnImageFieldsCellEmpty() throws Exception {
        // child field 1 (Count) an image row: four type bits per child field from bit 40 of c2
        server = Steps.start(Steps.LEGACY_FORM[0], Steps.LEGACY_FORM[1].replace("<c2>" + (2 << 12) + "<", "<c2>" + ((2L << 44) + (2 << 12)) + "<"),
                Steps.LEGACY_FORM[2], Steps.LEGACY_FORM[3]);
        TaskActivity task = open("Site inspection");
        menu(task, 2);
        ChildTaskActivity child = Steps.next(task, ChildTaskActivity.class);
        Steps.type(Steps.row(child, "Item"), "Gate");
        Steps.click(child, R.id.button_two);
        menu(task, 105);
        String html = shadowOf(task).getNextStartedActivity().getStringExtra("html");
        // The child field given the image type gets an empty cell in the preview, while Item shows
        // its value.
        assertTrue(html, html.contains("<td width ='50%'>Item</td><td>Gate</td></tr><tr><td width ='50%'>Count</td><td></td></tr>"));
    }

    /** The saved copies (the Forms list, isNew false), their first row long-pressed. */
    private static FormsActivity longPressFirstCopy() {
        // Opens the saved copies list directly rather than through the menu. The list is laid out
        // so that row 0 exists, then the long-press listener is called with no view.
        FormsActivity list = Robolectric.buildActivity(FormsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FormsActivity.class).putExtra("isNew", false)).setup().get();
        ListView rows = list.findViewById(R.id.listView);
        Steps.layout(rows);
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        Steps.idle();
        return list;
    }

    @Test
    public void aChildPageWithCheckBoxesRadioButtonsAndADateSavesRecordsThatHoldAnyOfThem() throws Exception {
        server = Steps.start("<field><cp>Quantity</cp>", "<field><cp>Checks</cp><i>26</i><ft>3</ft><dt>0</dt>"
                + "<v><sv><k>seal</k><vl>Seal fitted</vl></sv></v></field><field><cp>Fit</cp><i>27</i><ft>2</ft><dt>0</dt>"
                + "<v><sv><k>ok</k><vl>Good</vl></sv></v></field><field><cp>Fitted on</cp><i>28</i><ft>0</ft><dt>2</dt></field>"
                + "<field><cp>Quantity</cp>");
        TaskActivity task = AttachmentsJobTest.open(102, "Job report");
        ChildTaskActivity parts = parts(task);
        Steps.click(parts, R.id.button_one); // an untouched page is no record
        // childTaskRecs is the child page's list of stored records.
        assertEquals(0, parts.childTaskRecs.size());
        Steps.tick(Steps.row(parts, "Checks"), "seal");
        Steps.click(parts, R.id.button_one);
        Steps.radio(Steps.row(parts, "Fit"), "ok");
        Steps.click(parts, R.id.button_one);
        Steps.date(Steps.row(parts, "Fitted on"), 2024, 5, 17, -1, 0);
        Steps.click(parts, R.id.button_two);
        assertTrue(parts.isFinishing());
        Steps.type(Steps.row(task, "Customer name"), "Ann");
        Steps.click(task, R.id.button_one);
        String tsk = Fixture.posts(server, "tsk", 1).get(0);
        // Each record holds only the one value set on it. The ticked box is sent by label in a
        // <v>, the radio by label as plain text, and the date as 2024-05-17. All other fields are
        // sent empty.
        assertTrue(tsk, tsk.contains("<rf><cp i=\"0\"><field i=\"19\"/><field i=\"26\"><v>Seal fitted</v></field><field i=\"27\"/>"
                + "<field i=\"28\"/><field i=\"20\"/></cp><cp i=\"1\"><field i=\"19\"/><field i=\"26\"/><field i=\"27\">Good</field>"
                + "<field i=\"28\"/><field i=\"20\"/></cp><cp i=\"2\"><field i=\"19\"/><field i=\"26\"/><field i=\"27\"/>"
                + "<field i=\"28\">2024-05-17</field><field i=\"20\"/></cp></rf>"));
    }
}

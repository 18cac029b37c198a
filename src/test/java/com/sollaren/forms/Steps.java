/*
 * Drives the form screens from Robolectric tests the way a user would. phone() and start() prepare
 * the device and a StandInServer whose forms.xml has been edited, and stop() takes them down. The
 * other helpers find rows and views, tap, type, choose, pick dates and capture pictures. Every
 * action ends in idle(), which runs the main looper's queued work, and click and focus then call
 * focused() so the activity's record of the focused view matches its window. Screens a form starts
 * are reached through the shadow's queues of started intents, which next() and startedForResult()
 * use up, and capture results go back to the form through receiveResult.
 */
package com.sollaren.forms;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sollaren.Fixture;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.component.BaseField;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

/** Steps of the form screens as a user takes them, for the tests of this package. */
final class Steps {
    private Steps() {}

    /**
     * forms.xml edits: the sample's legacy form with an image row (c2), a choice list (d entry 4) and a repeating child
     * form (the names after the tenth; Condition a choice list, d entry 12); r: field 0 and child field 0 required
     * (bits 0 and 10).
     */
    static final String[] LEGACY_FORM = {
        "<n>Site inspection</n><tm>1</tm><r>1</r>", "<n>Site inspection</n><tm>1</tm><r>1025</r><c2>" + (2 << 12) + "</c2>",
        "<f>Site name,Notes,Meter reading,,,,,,,</f>",
        "<f>Site name,Notes,Meter reading,Site photo,Weather,,,,,,Item,Count,Condition</f>"
            + "<d>,,,,Clear;Cloudy;Rain,,,,,,,,Good;Damaged,,</d>"};

    /** forms.xml edits: Hours worked (text) and Job type (choice) printable (cn 512), so templates keep them. */
    static final String[] PRINTABLE = {
        "<cp>Hours worked</cp><i>2</i><ft>0</ft><dt>1</dt><cn>2</cn>", "<cp>Hours worked</cp><i>2</i><ft>0</ft><dt>1</dt><cn>514</cn>",
        "<cp>Job type</cp><i>8</i><ft>1</ft><dt>0</dt>", "<cp>Job type</cp><i>8</i><ft>1</ft><dt>0</dt><cn>512</cn>"};

    /**
     * The phone as the form screens expect it: camera and contacts permitted, a touch screen, storage mounted and
     * the contacts below in its address book.
     */
    static void phone() {
        // Everything here acts on the current test's Robolectric application, so it has to be set
        // up again in each test.
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_CONTACTS);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN, true);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Registers the Contacts provider below, so the app's contact queries are answered from
        // its fixed table.
        Contacts.install();
        // FileProvider keeps the files folder it first saw for good; each test here has a folder of its own
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
    }

    /** The stand-in over a copy of the sample data, with edits (old, new pairs) to its forms.xml, set up with the sample login. */
    static StandInServer start(String... formsEdits) throws Exception {
        // Edits come as old, new pairs applied in order, so a later pair can match text an earlier
        // pair wrote. An odd count runs past the array at formsEdits[i + 1]. String.replace
        // changes every occurrence of the old text, and old text that is missing fails at once, so
        // a test never runs quietly on the sample's own form.
        StandInServer server = Fixture.server();
        if (formsEdits.length > 0) {
            File forms = new File(server.dataDir(), "forms.xml");
            String xml = new String(Files.readAllBytes(forms.toPath()), "UTF-8");
            for (int i = 0; i < formsEdits.length; i += 2) {
                if (!xml.contains(formsEdits[i])) throw new AssertionError("not in forms.xml: " + formsEdits[i]);
                xml = xml.replace(formsEdits[i], formsEdits[i + 1]);
            }
            Files.write(forms.toPath(), xml.getBytes("UTF-8"));
        }
        Fixture.setUp();
        MainApp.firstSetupCompleted = true;
        return server;
    }

    /**
     * Lets the posts still queued reach the stand-in (a few seconds at most) and stops the poster before the
     * stand-in: a post still on its way when a test ends stalls the next test's setup.
     */
    static void stop(StandInServer server) throws Exception {
        // A test that failed before start() leaves the server null, and then there is nothing to
        // stop.
        if (server == null) return;
        // Polls for at most 5000 ms until the poster has no posts pending.
        Fixture.until(() -> MainApp.getHttpPosterService().pendingCount() == 0, 5000);
        MainApp.getHttpPosterService().abort();
        server.stop();
    }

    /**
     * Runs everything queued on the main looper, such as posted runnables and dialog shows, so a
     * helper's effects are visible when it returns.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen of this type that activity started (others it started before are passed over), created and shown. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Each getNextStartedActivity call removes the intent it returns, so screens of other
        // types are used up as well and a later next() cannot see them. Implicit intents, which
        // have no component, never match.
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                // setup() takes the new screen through create, start and resume and makes it
                // visible, and idle() then runs what it posted.
                T screen = Robolectric.buildActivity(type, next).setup().get();
                idle();
                return screen;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    /** The intent activity started for a result with this request code (others started before are passed over). */
    static Intent startedForResult(Activity from, int requestCode) {
        // Uses up the queue of for-result starts in the same way: starts with another request code
        // are dropped, and an empty queue ends in an AssertionError that names the code.
        org.robolectric.shadows.ShadowActivity.IntentForResult r;
        while ((r = shadowOf(from).getNextStartedActivityForResult()) != null) {
            if (r.requestCode == requestCode) return r.intent;
        }
        throw new AssertionError("nothing started for request " + requestCode);
    }

    static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    static void click(View v) {
        // idle() lets the click's posted work, such as a dialog it shows, run before focused()
        // reads which view holds the focus.
        v.performClick();
        idle();
        focused(v);
    }

    /**
     * Tells the screen that v is on which view has the focus now, as the window does on a phone (Robolectric's
     * activity keeps its own record of it, which nothing else updates).
     */
    static void focused(View v) {
        // Views in dialogs or themed layouts carry ContextWrappers, so the chain is unwrapped
        // until it reaches an Activity or a context that is not a wrapper.
        android.content.Context c = v.getContext();
        while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) c = ((android.content.ContextWrapper) c).getBaseContext();
        // Only views in the activity's own window count. A view in a dialog has another root, and
        // then the activity's recorded focus is left as it was.
        if (c instanceof Activity && v.getRootView() == ((Activity) c).getWindow().getDecorView()) {
            shadowOf((Activity) c).setCurrentFocus(v.getRootView().findFocus());
        }
    }

    /** Requests the focus for v, as a tap on it does. */
    static void focus(View v) {
        // requestFocus only takes effect on a focusable view; the idle and focused steps follow as
        // in click.
        v.requestFocus();
        idle();
        focused(v);
    }

    static android.graphics.Bitmap bitmap(File f) throws Exception {
        // Reads the whole file. decodeByteArray returns null for bytes that are not an image, so
        // the caller gets null rather than an exception.
        byte[] b = Files.readAllBytes(f.toPath());
        return android.graphics.BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    static AlertDialog dialog() {
        // Only the most recent dialog is looked at. If it was dismissed or is not an AlertDialog,
        // the result is null even when an older dialog still shows.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    static String message(Dialog d) {
        // A dialog with no message view, such as a list dialog, fails here with a
        // NullPointerException.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Picks the row of a list dialog (AlertDialog.Builder.setAdapter) or of a list screen whose text is label. */
    static void pick(ListView list, String label) {
        // The list is given a 1080 px wide layout before its rows are read.
        layout(list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row comes fresh from the adapter, with no view to reuse. The first row whose
            // visible texts include label exactly is clicked with its own position and id.
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(label)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // The failure message lists every row's joined text, as rows() builds it.
        throw new AssertionError("no row " + label + " in " + rows(list));
    }

    static void pick(AlertDialog d, String label) {
        // Dialogs built with AlertDialog.Builder lists expose getListView. The app's multi-select
        // dialog returns null there and keeps its list under R.id.multiselect_list.
        pick(d.getListView() != null ? d.getListView() : (ListView) d.findViewById(R.id.multiselect_list), label);
    }

    static void layout(View v) {
        // Width is fixed at 1080 and height may grow to at most 1920. Because of the Math.max, a
        // view that measures to zero height still gets a 1 px frame.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 1080, Math.max(v.getMeasuredHeight(), 1));
    }

    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row's visible texts are joined by single spaces: a row whose TextViews read A and
            // B gives "A B".
            out.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        collectTexts(v, out);
        return out;
    }

    private static void collectTexts(View v, List<String> out) {
        // Walks the tree in pre-order and checks only the TextView's own visibility, so a visible
        // one inside a hidden parent is still collected. EditText, CheckBox and RadioButton are
        // TextViews too, so their text counts.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The form row (the tagged BaseField) whose label or heading reads label. */
    static BaseField row(Activity form, String label) {
        // Only direct children of field_parent that are BaseField are searched, in order, and the
        // first one with a matching text is returned.
        ViewGroup parent = form.findViewById(R.id.field_parent);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View row = parent.getChildAt(i);
            if (row instanceof BaseField) {
                List<String> t = texts(row);
                for (String s : t) {
                    // Colons are dropped, so "Site name: " and "Site name:" both match "Site
                    // name". Every ": " is removed, not only a trailing one.
                    String plain = s.replace(": ", "").replace(":", "").trim();
                    if (plain.equals(label)) return (BaseField) row;
                }
            }
        }
        throw new AssertionError("no row " + label);
    }

    static <T extends View> List<T> all(View v, Class<T> type) {
        // The walk is pre-order and includes v itself when it has the type, so get(0) is the
        // topmost match in the tree.
        List<T> out = new ArrayList<T>();
        collect(v, type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    /** Types value into the row's (first) text box, as the keyboard does. */
    static void type(BaseField row, String value) {
        // Takes the first text box in tree order; a row without one fails with
        // IndexOutOfBoundsException.
        EditText box = all(row, EditText.class).get(0);
        focus(box);
        // The text is set in one go after the box has the focus, so watchers on the box see a
        // single change rather than one change per key.
        box.setText(value);
        idle();
    }

    /** Taps the row's choice box and picks these labels in its list dialog (Save closes a multi-select one). */
    static void choose(BaseField row, String... labels) {
        EditText box = all(row, EditText.class).get(0);
        focus(box);
        click(box);
        // The tap must have shown an AlertDialog; otherwise dialog() is null and the assert fails.
        AlertDialog d = dialog();
        assertNotNull("choice dialog", d);
        // The list is looked up only under the app's multi-select id, and the labels are picked in
        // the order given.
        ListView list = d.findViewById(R.id.multiselect_list);
        for (String l : labels) pick(list, l);
        View save = d.findViewById(R.id.multiselect_button);
        // Save is tapped only while the dialog is still up and shows the button. If a pick has
        // already closed the dialog, nothing more is done.
        if (d.isShowing() && save != null && save.getVisibility() == View.VISIBLE) click(save);
    }

    static void tick(BaseField row, String label) {
        // The first box whose text equals label exactly is clicked; click also runs idle and
        // updates the focus.
        for (CheckBox b : all(row, CheckBox.class)) {
            if (b.getText().toString().equals(label)) {
                click(b);
                return;
            }
        }
        throw new AssertionError("no box " + label);
    }

    /** Sets a date (and time) row through its pickers, as a user does; hour -1 leaves the time part alone. */
    static void date(BaseField row, int year, int month, int day, int hour, int minute) {
        // Boxes are told apart by their hints and set in the order they sit in the row.
        List<EditText> boxes = all(row, EditText.class);
        for (EditText box : boxes) {
            // A year of 0 or less leaves the date box alone, as hour -1 does the time box.
            if ("[Date]".contentEquals(box.getHint()) && year > 0) {
                click(box);
                AlertDialog d = dialog();
                // DatePicker months count from 0, so month 1 is passed as 0.
                all(d.getWindow().getDecorView(), android.widget.DatePicker.class).get(0).updateDate(year, month - 1, day);
                // Confirming with the positive button, as a user does, lets the dialog's own
                // listener hand the value back.
                d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
            } else if ("[Time]".contentEquals(box.getHint()) && hour >= 0) {
                click(box);
                AlertDialog d = dialog();
                android.widget.TimePicker p = all(d.getWindow().getDecorView(), android.widget.TimePicker.class).get(0);
                // Hours use the 24-hour scale that setCurrentHour takes, 0 to 23.
                p.setCurrentHour(hour);
                p.setCurrentMinute(minute);
                d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
            }
        }
    }

    /** The phone's contacts, as the contacts app keeps them (id, name, e-mail address). */
    public static class Contacts extends android.content.ContentProvider {
        /**
         * Each entry holds an id, a name and an e-mail address. query() serves names for all
         * entries and addresses by the id passed in args.
         */
        static final String[][] PEOPLE = {{"1", "Ann Lee", "ann.lee@example.com"}, {"2", "Bo Chen", "bo.chen@example.com"}};

        static void install() {
            // Registered under ContactsContract.AUTHORITY, so contact queries made through the
            // content resolver reach query() below.
            Robolectric.setupContentProvider(Contacts.class, android.provider.ContactsContract.AUTHORITY);
        }

        @Override
        public boolean onCreate() {
            // There is nothing to prepare, since the data is the static PEOPLE table.
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
            android.database.MatrixCursor c;
            // Paths that start with /contacts list every person by id and name, ignoring
            // projection, selection and sort. Any other path is answered as an address lookup.
            if (uri.getPath().startsWith("/contacts")) {
                c = new android.database.MatrixCursor(new String[] {"_id", "display_name"});
                for (String[] p : PEOPLE) c.addRow(new Object[] {p[0], p[1]});
            } else {
                c = new android.database.MatrixCursor(new String[] {"data1", "data2"});
                for (String[] p : PEOPLE) {
                    // Only the person whose id equals args[0] gets a row: args {"2"} yields the
                    // second entry's address. Null args give an empty cursor, and the second
                    // column is always 2.
                    if (args != null && p[0].equals(args[0])) c.addRow(new Object[] {p[2], 2});
                }
            }
            return c;
        }

        @Override
        public String getType(android.net.Uri uri) {
            // The provider is read-only: type queries get null, and writes change nothing and
            // report zero rows.
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The row's capture button (camera, signature or drawing). */
    static android.widget.ImageView button(BaseField row) {
        // The first ImageView with a click listener is taken; images in the row without a listener
        // are passed over.
        for (android.widget.ImageView v : all(row, android.widget.ImageView.class)) {
            if (v.hasOnClickListeners()) return v;
        }
        throw new AssertionError("no capture button");
    }

    /** A plain JPEG picture of one colour, as a camera or gallery leaves it. */
    static File jpeg(File file, int width, int height, int color) throws Exception {
        // A single-colour ARGB_8888 bitmap is written as a JPEG at quality 90. The stream is
        // closed even if compress throws, and the same file is returned so calls can be chained.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The file a capture intent's output Uri (the app's FileProvider Uri or a file Uri) names. */
    static File output(android.net.Uri uri) {
        // A file Uri holds the path itself. Any other Uri is taken to name a file, by its last
        // segment, directly in the app's external files folder: a Uri ending in x.jpg maps to that
        // folder's x.jpg.
        if ("file".equals(uri.getScheme())) return new File(uri.getPath());
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), uri.getLastPathSegment());
    }

    /** A finger stroke over a view: down at the first point, moves through the rest, up at the last. */
    static void stroke(View v, float... xy) {
        // Needs an even count of at least two values. For example, 20,60, 60,20, 100,80 sends DOWN
        // at (20,60) at t, MOVE at (60,20) at t+2 and at (100,80) at t+4, then UP at (100,80) at
        // t+6. The rising times keep the events in order, and a single point makes a tap.
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i, android.view.MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + xy.length, android.view.MotionEvent.ACTION_UP,
                xy[xy.length - 2], xy[xy.length - 1], 0));
        idle();
    }

    /** Taps the row's camera button and takes a picture with the phone's camera app. */
    static void photo(Activity form, BaseField row, int color) throws Exception {
        click(button(row));
        // The capture intent is found by request code 2 among the form's for-result starts.
        Intent capture = startedForResult(form, 2);
        android.net.Uri out = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The picture is written to the Uri the form passed in EXTRA_OUTPUT before the result is
        // delivered. The result carries no data, so the picture exists only in that file.
        jpeg(output(out), 640, 480, color);
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
    }

    /** Taps the row's signature button, signs the pad and saves. */
    static void sign(Activity form, BaseField row) {
        click(button(row));
        // The pad is built from the same intent the form started, so it sees the same extras.
        Intent intent = startedForResult(form, 4);
        com.sollaren.ui.activity.SignatureActivity pad = Robolectric.buildActivity(
                com.sollaren.ui.activity.SignatureActivity.class, intent).setup().get();
        View view = ((ViewGroup) pad.findViewById(R.id.signature_container)).getChildAt(0);
        stroke(view, 20, 60, 60, 20, 100, 80, 140, 30, 180, 70);
        click(pad, R.id.button_one);
        // The pad's own result code is passed back rather than an assumed RESULT_OK, so a pad that
        // did not save is reported as it is.
        shadowOf(form).receiveResult(intent, shadowOf(pad).getResultCode(), null);
        idle();
    }

    /** Taps the row's drawing button, draws in red on the blank page with a 12 px line and saves. */
    static void sketch(Activity form, BaseField row) {
        click(button(row));
        Intent intent = startedForResult(form, 4);
        // Takes the same path as sign, with draw() working the image editor.
        com.sollaren.ui.activity.EditImageActivity editor = draw(intent);
        shadowOf(form).receiveResult(intent, shadowOf(editor).getResultCode(), null);
        idle();
    }

    /** The image editor for this intent: a colour picked on the wheel, line size 12, one stroke, saved. */
    static com.sollaren.ui.activity.EditImageActivity draw(Intent intent) {
        com.sollaren.ui.activity.EditImageActivity editor = Robolectric.buildActivity(
                com.sollaren.ui.activity.EditImageActivity.class, intent).setup().get();
        // button_one opens the colour wheel as the latest dialog, and the first child of its
        // content is the view that gets tapped.
        click(editor, R.id.button_one);
        Dialog wheel = ShadowDialog.getLatestDialog();
        View ring = wheel.getWindow().getDecorView().findViewById(android.R.id.content);
        ring = ((ViewGroup) ring).getChildAt(0);
        // A stroke of one point is a tap, DOWN and UP at the same spot; this tap lies 120 px to
        // the right of the next one, on the same row.
        stroke(ring, 168 + 120, 168);
        stroke(ring, 168, 168);
        // button_two opens the line-size dialog, where line_5 is tapped.
        click(editor, R.id.button_two);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.line_5));
        View canvas = ((ViewGroup) editor.findViewById(R.id.edit_image_container)).getChildAt(0);
        // One three-point stroke goes on the first child of edit_image_container, then button_four
        // is clicked; sketch reads the editor's result code after this returns.
        stroke(canvas, 30, 30, 120, 160, 200, 60);
        click(editor, R.id.button_four);
        return editor;
    }

    static void radio(BaseField row, String label) {
        // The first radio button whose text equals label exactly is clicked; otherwise the call
        // fails with an AssertionError.
        for (RadioButton b : all(row, RadioButton.class)) {
            if (b.getText().toString().equals(label)) {
                click(b);
                return;
            }
        }
        throw new AssertionError("no radio " + label);
    }
}

/*
 * Drives a form's attachment and input paths through TaskActivity under Robolectric. Each test
 * opens a form as the forms list would and clicks a row's button or a menu item. It then takes the
 * intent started for a result, by the request code it expects, and runs the target screen:
 * signature pad, in-app camera, image editor or image list. The outcome is fed back with
 * receiveResult. Steps supplies phone setup, server content and view helpers, and requests sent to
 * the StandInServer are read back from it. Barcode, NFC and contact tests check where a value
 * lands and what is sent. BusyCamera makes Camera.open throw while a flag is set.
 */
package com.sollaren.forms;

import com.sollaren.Fixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollaren.mcomet.helper.CameraLauncher;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.CameraActivity;
import com.sollaren.ui.activity.EditImageActivity;
import com.sollaren.ui.activity.ImagesActivity;
import com.sollaren.ui.activity.SignatureActivity;
import com.sollaren.ui.activity.TaskActivity;
import com.sollaren.ui.component.BaseField;
import com.sollaren.ui.component.FieldTag;
import com.sollaren.util.CameraPreview;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import app.store.SetupSettings;
import standin.server.StandInServer;

/** Job 10: the attachment screens of a form (signature, camera, sketch, gallery, image list), barcodes and contacts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentsJobTest {
    /**
     * Some tests never start a server, so Steps.stop may be given null.
     */
    private StandInServer server;

    @Before
    public void phone() {
        Steps.phone();
    }

    @After
    public void stop() throws Exception {
        Steps.stop(server);
    }

    /** The form as the forms list opens it (TaskActivity.buildFormIntent, as MainApp.openTask builds it). */
    static TaskActivity open(long formId, String title) {
        // The intent is built with the arguments the forms list passes. setup() runs the activity
        // to resumed, and Steps.idle lets posted work finish before rows are looked up.
        Intent intent = TaskActivity.buildFormIntent(RuntimeEnvironment.getApplication(), title, formId, false, false, false, -1L, true, true);
        TaskActivity task = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        Steps.idle();
        return task;
    }

    @Test
    public void theSignaturePadShowsABracketedCaptionAndSavesTheSignatureAndItsPrintCopy() throws Exception {
        // The second cp gives the signature row a bracketed caption, and the pad shows it without
        // the brackets.
        server = Steps.start("<cp>Signature</cp>", "<cp>[Work accepted as done]</cp>");
        TaskActivity task = open(102, "Job report");
        BaseField row = Steps.row(task, "Work accepted as done");
        Steps.click(Steps.button(row));
        // Request code 4 is the signature pad; its intent carries the caption as disclaimer and
        // the output Uri as fileName.
        Intent intent = Steps.startedForResult(task, 4);
        assertEquals("[Work accepted as done]", intent.getStringExtra("disclaimer"));

        SignatureActivity pad = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
        TextView caption = pad.findViewById(R.id.signature_disclaimer);
        assertEquals(View.VISIBLE, caption.getVisibility());
        assertEquals("Work accepted as done", caption.getText().toString());
        Steps.click(pad, R.id.button_one); // nothing signed yet
        // Saving with nothing drawn cancels and writes no file.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pad).getResultCode());
        File out = new File(((Uri) intent.getParcelableExtra("fileName")).getPath());
        assertFalse(out.exists());

        // A fresh pad, since the first one finished when it cancelled.
        pad = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
        View view = ((android.view.ViewGroup) pad.findViewById(R.id.signature_container)).getChildAt(0);
        // A stroke through three points gives the pad something to save.
        Steps.stroke(view, 20, 60, 60, 20, 100, 80);
        Steps.click(pad, R.id.button_one);
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        Bitmap signature = Steps.bitmap(out);
        assertNotNull(signature);
        assertTrue(signature.getHeight() > view.getHeight()); // the caption is drawn above the signature
        // The print copy sits beside the signature with a printSig- prefix and comes out at 288 by
        // 107 pixels.
        Bitmap print = Steps.bitmap(new File(out.getParent(), "printSig-" + out.getName()));
        assertEquals(288, print.getWidth());
        assertEquals(107, print.getHeight());

        shadowOf(task).receiveResult(intent, Activity.RESULT_OK, null);
        Steps.idle();
        // After the result, the row's text reads [Signature] and exactly one ImageView is tagged
        // with the file's Uri.
        assertEquals("[Signature]", Steps.all(row, EditText.class).get(0).getText().toString());
        assertEquals(1, Steps.all(row, ImageView.class).stream().filter(v -> v.getTag() instanceof Uri).count());
    }

    @Test
    public void theInAppCameraTakesThePictureWithTheHostCamera() throws Exception {
        server = Steps.start();
        // A device model is set and a back-facing camera registered at index 0, so the row's
        // button leads to CameraActivity under request code 2.
        ShadowBuild.setModel("SAMSUNG-SM-G900V");
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        TaskActivity task = open(102, "Job report");
        BaseField row = Steps.row(task, "Photo");
        Steps.click(Steps.button(row));
        Intent intent = Steps.startedForResult(task, 2);
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        controller.pause().resume(); // the camera is let go while the screen is paused and opened again
        CameraActivity camera = controller.get();
        android.widget.FrameLayout preview = camera.findViewById(R.id.camera_preview);
        // After the pause and resume, the preview frame still holds exactly one CameraPreview.
        assertEquals(1, preview.getChildCount());
        assertTrue(preview.getChildAt(0) instanceof CameraPreview);
        Steps.click(camera, R.id.button_capture);
        AlertDialog keep = Steps.dialog();
        assertEquals("Do you want \nto keep the picture?", Steps.message(keep));
        keep.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Retry
        Steps.idle();
        // Retry keeps the camera screen open for another shot.
        assertFalse(camera.isFinishing());
        Steps.click(camera, R.id.button_capture);
        Steps.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Keep
        Steps.idle();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // MEDIA_EXTRA_OUTPUT is the file CameraActivity writes the kept picture to.
        File picture = new File(((Uri) intent.getParcelableExtra("MEDIA_EXTRA_OUTPUT")).getPath());
        assertTrue(picture.exists()); // what the host's camera gave (Robolectric's gives no bytes)
        shadowOf(task).receiveResult(intent, Activity.RESULT_OK, null);
        Steps.idle();
        // The row's FieldTag marks hasPhoto once the result is received.
        assertTrue(((FieldTag) row.getTag()).hasPhoto);
    }

    @Test
    public void aGalleryPictureIsCopiedMarkedEditedAndDeleted() throws Exception {
        server = Steps.start();
        TaskActivity task = open(102, "Job report");
        BaseField row = Steps.row(task, "Photo");
        // A long click on the photo button asks for a gallery pick instead of the camera: request
        // code 1091 with ACTION_GET_CONTENT.
        Steps.button(row).performLongClick();
        Steps.idle();
        Steps.focused(row);
        Intent pick = Steps.startedForResult(task, 1091);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A solid blue 700 by 500 JPEG in the cache directory serves as the picked file.
        File source = Steps.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg"), 700, 500, Color.BLUE);
        shadowOf(task).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        Steps.idle();

        ImageView thumb = Steps.all(row, ImageView.class).stream().filter(v -> v.getTag() instanceof Uri).findFirst().get();
        File copy = new File(((Uri) thumb.getTag()).getPath());
        // The pick is copied into the external files directory, and the source stays where it is.
        assertNotEquals(source, copy);
        assertEquals(RuntimeEnvironment.getApplication().getExternalFilesDir(null), copy.getParentFile());
        Bitmap marked = Steps.bitmap(copy);
        // At (100, 100) the picture's blue survives the copy.
        assertTrue(Color.blue(marked.getPixel(100, 100)) > 240 && Color.red(marked.getPixel(100, 100)) < 16); // the picture
        int mark = marked.getPixel(700 - 16 - 20, 500 - 16 - 20); // the gallery mark, 1/14 of the width, 16 px in
        // 700/14 is 50 px, and 16 px in from the right edge places the mark at x 634 to 684. The
        // sample at x = 664 falls inside it, so it must not be plain blue.
        assertFalse(Color.blue(mark) > 240 && Color.red(mark) < 16);

        // the thumbnail opens the picture: Edit draws over it, Delete removes it
        Steps.click(thumb);
        AlertDialog shown = Steps.dialog();
        // The neutral button is Edit; it starts the image editor under request code 5 on the
        // copied file.
        shown.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Steps.idle();
        Intent edit = Steps.startedForResult(task, 5);
        assertEquals(Uri.fromFile(copy), edit.getParcelableExtra("fileUri"));
        long before = copy.length();
        // Steps.draw runs the editor and saves, and the file length changing shows the drawing was
        // written over the copy.
        EditImageActivity editor = Steps.draw(edit);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertNotEquals(before, copy.length());
        assertEquals(SetupSettings.getInstance().getInt("editimage_size"), 12);
        shadowOf(task).receiveResult(edit, Activity.RESULT_OK, null);
        Steps.idle();

        thumb = Steps.all(row, ImageView.class).stream().filter(v -> v.getTag() instanceof Uri).findFirst().get();
        Steps.click(thumb);
        // Negative is Delete, and the following dialog's positive button confirms it. Only the
        // copy is removed, and the picked source is kept.
        Steps.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Steps.idle();
        Steps.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Steps.idle();
        assertFalse(copy.exists());
        assertTrue(source.exists());
    }

    @Test
    public void theImageListShowsALegacyFormsPicturesAndDeletesThem() throws Exception {
        server = Steps.start(Steps.LEGACY_FORM);
        TaskActivity task = open(101, "Site inspection");
        Steps.type(Steps.row(task, "Site name"), "Dock");
        BaseField row = Steps.row(task, "Site photo");
        Steps.focus(Steps.all(row, EditText.class).get(0)); // a picture row opens the camera when it gets focus
        Steps.idle();
        Intent capture = Steps.startedForResult(task, 2);
        // Steps.output turns the EXTRA_OUTPUT Uri into a file, and the test writes a green 640 by
        // 480 JPEG there as the camera's picture.
        File first = Steps.output((Uri) capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));
        Steps.jpeg(first, 640, 480, Color.GREEN);
        shadowOf(task).receiveResult(capture, Activity.RESULT_OK, null);
        Steps.idle();
        Thread.sleep(1100); // picture files are named by the second they are taken in
        // Menu item 101 on this form starts a second capture, again under request code 2.
        FormsJobTest.menu(task, 101);
        capture = Steps.startedForResult(task, 2);
        File second = Steps.output((Uri) capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));
        Steps.jpeg(second, 640, 480, Color.RED);
        shadowOf(task).receiveResult(capture, Activity.RESULT_OK, null);
        Steps.idle();

        RoboMenu options = new RoboMenu(task);
        task.onCreateOptionsMenu(options);
        task.onPrepareOptionsMenu(options);
        // Item 103 is visible once pictures exist, and it opens ImagesActivity under request code
        // 3.
        assertTrue(options.findItem(103).isVisible());
        FormsJobTest.menu(task, 103);
        Intent list = Steps.startedForResult(task, 3);
        ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class, list).setup().get();
        android.widget.Gallery gallery = images.findViewById(R.id.gallery);
        Steps.layout(gallery);
        assertEquals(2, gallery.getAdapter().getCount());
        // Selection 1 is the second picture, and its label names the field it belongs to.
        gallery.setSelection(1);
        Steps.idle();
        assertEquals("Field Site photo", ((TextView) images.findViewById(R.id.label)).getText().toString());
        // Item 1 of the image list's menu deletes the selected picture after the confirming
        // dialog.
        FormsJobTest.menu(images, 1);
        Steps.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Steps.idle();
        assertFalse(second.exists());
        images.onBackPressed();
        // Going back returns imageDeleted as true in the result intent.
        assertTrue(shadowOf(images).getResultIntent().getBooleanExtra("imageDeleted", false));

        // Sending the form posts the one remaining picture as a bin request: a header with uid,
        // jpg type, 480 by 640 size and n, then the data after ***.
        Steps.click(task, R.id.button_one);
        String bin = Fixture.posts(server, "bin", 1).get(0);
        assertTrue(bin, bin.startsWith("<bin uid=\"42\" st=\""));
        assertTrue(bin, bin.contains("\" s=\"0\" t=\"jpg\" h=\"480\" w=\"640\" ic=\"f\" oc=\"f\" n=\"4\"></bin>***"));
        // A condition that never holds makes this a plain 500 ms wait, long enough for a second
        // bin post to show up.
        Fixture.until(() -> false, 500);
        assertEquals(1, server.posts("bin").size());
        // After the send, the first picture's file is gone as well.
        assertFalse(first.exists());
    }

    /** The stand-in set up, a scanner app on the phone and the form open. */
    private TaskActivity jobReportWithScanner() throws Exception {
        server = Steps.start();
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        // Registering an activity for SCAN_ACTION makes the scan intent resolvable, so the Barcode
        // item (104) can be shown.
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(CameraLauncher.SCAN_ACTION), scanner);
        return open(102, "Job report");
    }

    /** The form's Barcode menu item, with the code the scanner app returns. */
    private static void scan(TaskActivity task, String code) {
        FormsJobTest.menu(task, 104);
        Intent scan = Steps.startedForResult(task, 1);
        assertEquals(CameraLauncher.SCAN_ACTION, scan.getAction());
        // The scanner's answer comes back as SCAN_RESULT in the result data, under request code 1.
        shadowOf(task).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        Steps.idle();
    }

    @Test
    public void aBarcodeGoesIntoTheFocusedFieldAndFocusMovesOn() throws Exception {
        TaskActivity task = jobReportWithScanner();
        EditText hours = Steps.all(Steps.row(task, "Hours worked"), EditText.class).get(0);
        Steps.focus(hours);
        RoboMenu options = new RoboMenu(task);
        task.onCreateOptionsMenu(options);
        task.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(104).isVisible());

        scan(task, "A-17");
        // Hours worked rejects letters, so A-17 raises this message and the field stays empty.
        assertEquals("The value \"A-17\" contains characters this field does not accept.", Steps.message(Steps.dialog()));
        assertEquals("", hours.getText().toString());
        Steps.dialog().dismiss();

        scan(task, "0042");
        assertEquals("0042", hours.getText().toString());
        // An accepted value moves focus on to the next row, Visit date.
        assertTrue(Steps.all(Steps.row(task, "Visit date"), EditText.class).get(0).hasFocus());
    }

    @Test
    public void aCodeScannedIntoAFocusedEditableChoiceRowShowsThereAndIsSent() throws Exception {
        TaskActivity task = jobReportWithScanner();
        Steps.type(Steps.row(task, "Customer name"), "Ann Lee");
        EditText part = Steps.all(Steps.row(task, "Part number"), EditText.class).get(0);
        Steps.click(part); // its list opens; closed without a pick
        Steps.dialog().cancel();
        Steps.idle();

        scan(task, "P-999");
        assertEquals("P-999", part.getText().toString());
        assertEquals("Ann Lee", Steps.all(Steps.row(task, "Customer name"), EditText.class).get(0).getText().toString());
        Steps.click(task, R.id.button_one);
        String tsk = Fixture.posts(server, "tsk", 1).get(0);
        // The scanned code of a choice row is sent inside a v element, while a text field's value
        // is sent bare.
        assertTrue(tsk, tsk.contains("<field i=\"1\">Ann Lee</field>") && tsk.contains("<field i=\"9\"><v>P-999</v></field>"));
    }

    @Test
    public void eMailChoicesListThePhonesContactsAndTakeATypedAddress() throws Exception {
        server = Steps.start();
        TaskActivity task = open(102, "Job report");
        BaseField row = Steps.row(task, "Send copy to");
        EditText box = Steps.all(row, EditText.class).get(0);
        Steps.focus(box);
        Steps.click(box);
        AlertDialog dialog = Steps.dialog();
        ListView list = dialog.findViewById(R.id.multiselect_list);
        Steps.layout(list);
        // The first row is not tied to a contact and shows dashes for name and type; each phone
        // contact follows with its type and address.
        assertEquals("[--- (-) office@example.com, Ann Lee (Work) ann.lee@example.com, Bo Chen (Work) bo.chen@example.com]",
                Steps.rows(list).toString());
        Steps.pick(list, "ann.lee@example.com");
        EditText search = Steps.all(dialog.findViewById(R.id.search_container), EditText.class).get(0);
        // A typed address added with the add button joins the picked one, and the final button
        // writes both into the box, comma separated.
        search.setText("site.lead@example.com");
        Steps.click(dialog.findViewById(R.id.add_multiselect_button));
        Steps.click(dialog.findViewById(R.id.multiselect_button));
        assertEquals("ann.lee@example.com, site.lead@example.com", box.getText().toString());
    }

    @Test
    public void aPictureThatCannotBeReadOpensTheImageEditorEmpty() {
        com.sollaren.mcomet.MainApp.firstSetupCompleted = true;
        // gone.jpg is never created, so the editor has no picture to load.
        File gone = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "gone.jpg");
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditImageActivity.class).putExtra("fileUri", Uri.fromFile(gone));
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, edit).setup().get();
        Steps.idle();
        Steps.click(editor, R.id.button_four); // Save, nothing drawn
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertFalse(gone.exists());
    }

    @Test
    public void anNfcTagsTextGoesIntoTheFocusedFieldAndIsDroppedWithNoneFocused() throws Exception {
        server = Steps.start();
        TaskActivity task = open(102, "Job report");
        android.os.Bundle ndef = new android.os.Bundle();
        ndef.putParcelable("ndefmsg", new android.nfc.NdefMessage(android.nfc.NdefRecord.createTextRecord("en", "Tag 7")));
        // A mock tag carrying one NDEF text record is delivered the way NFC discovery hands it to
        // the activity.
        Intent read = new Intent("android.nfc.action.NDEF_DISCOVERED").setType("text/plain").putExtra("android.nfc.extra.TAG",
                android.nfc.Tag.createMockTag(new byte[] {1}, new int[] {android.nfc.tech.TagTechnology.NDEF}, new android.os.Bundle[] {ndef}, 0L));
        shadowOf(task).setCurrentFocus(null);
        task.onNewIntent(read);
        // With no focused view the text is dropped; the 300 ms wait gives it time to appear if it
        // were not.
        Fixture.until(() -> false, 300);
        EditText name = Steps.all(Steps.row(task, "Customer name"), EditText.class).get(0);
        assertEquals("", name.getText().toString());

        Steps.focus(name);
        task.onNewIntent(read);
        // With a field focused, the same tag's text fills it within 3 s.
        assertTrue(Fixture.until(() -> name.getText().toString().equals("Tag 7"), 3000));
    }

    /** The in-app camera as a form opens it, writing to out. */
    private static ActivityController<CameraActivity> camera(File out) {
        // The output Uri and video quality extras are what a form puts on the intent when it opens
        // this camera.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra("MEDIA_EXTRA_OUTPUT", Uri.fromFile(out)).putExtra("MEDIA_EXTRA_VIDEO_QUALITY", 1);
        return Robolectric.buildActivity(CameraActivity.class, intent).setup();
    }

    /** However the keep/retry dialog ends (a Keep that cannot write, the back key, Retry after a pause), the camera takes another picture. */
    @Test
    public void theCameraTakesAnotherPictureHoweverTheKeepDialogEnds() {
        // The gone directory does not exist, so Keep cannot write 1.jpg.
        ActivityController<CameraActivity> controller = camera(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone/1.jpg"));
        CameraActivity camera = controller.get();
        Steps.click(camera, R.id.button_capture);
        Steps.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Keep, but the folder is gone
        Steps.idle();
        // A failed Keep leaves the camera screen open, ready for another picture.
        assertFalse(camera.isFinishing());
        Steps.click(camera, R.id.button_capture);
        assertNotNull("a picture after the failed Keep", Steps.dialog());
        // The back key closes the keep dialog the same way Retry does.
        Steps.dialog().onBackPressed();
        Steps.idle();
        Steps.click(camera, R.id.button_capture);
        AlertDialog keep = Steps.dialog();
        assertNotNull("a picture after the back key", keep);

        // The camera held before the pause; after pause and resume, the same field is read again
        // for the current one.
        Camera taken = ReflectionHelpers.getField(camera, "camera");
        controller.pause().resume(); // the screen goes off and on with the dialog up
        keep.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Retry
        Steps.idle();
        // Retry must restart the preview on the current camera, and leave the one released by the
        // pause untouched.
        assertFalse("the released camera is left alone", shadowOf(taken).isPreviewing());
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(camera, "camera")).isPreviewing());
        Steps.click(camera, R.id.button_capture);
        assertNotNull(Steps.dialog());
    }

    /** The phone's camera while another app holds it (busy): Camera.open() throws, as it does there. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Read by the static open(); the test resets it in a finally block so later opens succeed.
         */
        static boolean busy;

        @Implementation
        protected static Camera open() {
            // While busy every open throws; otherwise it defers to ShadowCamera.open.
            if (busy) throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open();
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void theCaptureButtonDoesNothingWhileAnotherAppHoldsTheCamera() {
        ActivityController<CameraActivity> controller = camera(new File(RuntimeEnvironment.getApplication().getCacheDir(), "1.jpg"));
        BusyCamera.busy = true;
        try {
            // The camera opened by setup() succeeded, so only the reopen on resume fails.
            controller.pause().resume();
        } finally {
            BusyCamera.busy = false;
        }
        Steps.click(controller.get(), R.id.button_capture);
        // No keep dialog appears and the screen stays, so the capture was ignored with no camera.
        assertNull(Steps.dialog());
        assertFalse(controller.get().isFinishing());
    }
}

/*
 * Builds an editable form screen from a stored field set, fills it with saved or template values,
 * gathers photo, signature, drawing and picked-image attachments, checks required input, and turns
 * the rows into XML or HTML. onCreate resolves fieldSet, and fieldSetValue for an existing task,
 * then finds the parent views and prepares NFC dispatch. A subclass then calls initFields, which
 * builds rows through buildDataPage or through the bit-packed legacy layout, and then loads
 * values. Formula trees from refreshExpressions link result rows to the rows they read through
 * valueListeners. Capture screens are started with request codes that onActivityResult maps back
 * to the focused row as StoreRecords in binaryDataRecs; sendBinaryDataRecords later posts each
 * file to the server.
 */
package com.sollaren.ui.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.KeyListener;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet.helper.CameraLauncher;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.component.BaseField;
import com.sollaren.ui.component.CompositeField;
import com.sollaren.ui.component.DateTimeField;
import com.sollaren.ui.component.EmailItem;
import com.sollaren.ui.component.FieldTag;
import com.sollaren.ui.component.ImageTextButton;
import com.sollaren.ui.component.MaskedEditText;
import com.sollaren.ui.component.MultiSelectField;
import com.sollaren.ui.component.RadioChoiceGroup;
import com.sollaren.ui.component.StarredTextView;
import com.sollaren.util.Logger;
import com.sollaren.util.Utils;
import com.sollaren.util.XmlBuilder;

import app.scanner.BarcodeListener;
import app.scanner.BarcodeScanner;
import app.scanner.KomatacBarcodeScanner;
import app.store.FieldSet;
import app.store.FieldSetStore;
import app.store.FieldValueStore;
import app.store.FormField;
import app.store.FormTemplate;
import app.store.FormTemplateStore;
import app.store.Formula;
import app.store.FormulaStore;
import app.store.PageGroup;
import app.store.SavedRecord;
import app.store.StoreRecord;
import app.ui.UiHelper;
import app.ui.input.CharacterFilter;
import app.permissions.PermissionRequester;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

/**
 * Acts as the ComponentProvider for email choice rows: buildDataPage passes this activity into the
 * type 8 BaseField, and getComponents supplies the contact list behind it.
 */
public class BaseFieldsActivity extends BaseActivity implements ComponentProvider {
    protected Button buttonOne;

    protected Button buttonTwo;

    protected ViewGroup fieldParent;

    /**
     * Field set that drives the screen. Its parts decide whether data page mode is used, and its
     * taskId keys saved templates and selects which formulas apply.
     */
    FieldSet fieldSet;

    /**
     * One row per entry. In data page mode index i matches row i of currentPage.formulas, and
     * fieldTag.position is also i. validateRequiredFields and fieldsToHtml rely on that to read
     * each row's FormField by the same index.
     */
    protected BaseField[] fieldViews;

    /**
     * Row whose image was opened for editing from showImage. The request 5 result uses it to
     * refresh that row's previews.
     */
    protected BaseField editingField;

    /**
     * Page built by buildDataPage. Its formulas vector holds FormField rows, not Formula objects.
     */
    protected PageGroup currentPage;

    /**
     * Attachments of this screen. Each StoreRecord keeps the file path in value, the row position
     * in type, the repeat index in first, the page index in last and the field index in index.
     * onCreate creates the vector empty. initFields swaps in the saved record's vector when a
     * read-only record has attachments.
     */
    protected Vector<StoreRecord> binaryDataRecs;

    /**
     * Names of page 0 rows, collected only when the use_print_form setting is 1.
     */
    protected Vector<String> printValues;

    public String taskTitle;

    /**
     * Read from the isNewTask extra, default true. When true, formulas come from FormulaStore;
     * otherwise they come from the saved record, with FormulaStore as the fallback.
     */
    public boolean isNewTask;

    /**
     * Saved record found by timestamp in onCreate. It supplies the field set and the formulas of
     * an existing task.
     */
    public SavedRecord fieldSetValue;

    /**
     * Maps FormField.index to its row. Formula leaves and result targets are looked up here, so it
     * must be filled before refreshExpressions runs.
     */
    protected Hashtable<Integer, CompositeField> fieldsById;

    /**
     * NFC members filled by setUpForegroundDispatch. onNewIntent reads the tag that arrives.
     */
    NfcAdapter nfcAdapter;

    PendingIntent pendingIntent;

    IntentFilter[] intentFilters;

    String[][] techLists;

    /**
     * Archive id from the intent. onCreate uses it to find fieldSetValue.
     */
    long timestamp;

    /**
     * Non-null only from onResume until onPause, and only when the scanner setting is 1. onKeyDown
     * checks it before turning the camera key into a scan trigger.
     */
    private BarcodeScanner barcodeScanner;

    private MediaPlayer failureSound;

    private MediaPlayer successSound;

    /**
     * Target file of the last camera launch. The request 2 result builds the StoreRecord from its
     * absolute path.
     */
    private File cameraFile;

    /**
     * Dialog state that every button and cancel path of showImage resets to 0.
     */
    protected int imageDialogState = 0;

    protected int repeatIndex = 0;

    /**
     * A value above 0 makes initFields look the saved record up by archive id instead of by the
     * form id.
     */
    protected long fieldSetValueId = -1;

    /**
     * When false, initFields loads a saved record, and buildDataPage shows existing image previews
     * at once.
     */
    protected boolean editable = true;

    /**
     * Page this screen shows. With pagination, 1 and above build that data page. The value also
     * picks templates and the formulas whose keyMin matches it.
     */
    public int pageIndex = -1;

    public boolean cameraLaunched = false;

    public boolean isSaving = false;

    /**
     * Uri handed to the last camera, drawing or signature screen. The request 4 result reads its
     * path as the new file.
     */
    private Uri imageUri = null;

    /**
     * Set when the images screen returns with an imageDeleted extra.
     */
    protected boolean imageDeleted = false;

    protected boolean paginated = false;

    boolean hasPrintableField = false;

    protected boolean usingDataPage = false;

    /**
     * Passes the theme on to BaseActivity with 0 as its second argument.
     */
    public BaseFieldsActivity(final int theme) {
        super(theme, 0);
    }

    /**
     * Runs through handler.post from getComponents, so the permission prompt starts outside the
     * caller's stack.
     */
    private void retryContactsPermission() {
        requestContactsPermission();
    }

    /**
     * Values are matched to views by the stored index valueIndex, not the view index viewIndex. Repeat groups and
     * labels have no stored value, so valueIndex steps back to stay aligned. With views [text, label, text]
     * and values [a, b], the first text gets a and the last gets b.
     */
    private void setFieldValues(Vector vector) {
        // A null vector means the caller has no values, so a saved template for this task and page
        // is loaded instead.
        if (vector != null) {
            int valueIndex = 0;
            for (int viewIndex = 0; viewIndex < this.fieldViews.length; viewIndex++, valueIndex++) {
                BaseField baseField = this.fieldViews[viewIndex];
                FieldTag fieldTag = (FieldTag) baseField.getTag();
                // A choice value that is not a Vector or is out of range is dropped silently, and
                // the row keeps its default.
                if (fieldTag.isChoice) {
                    try {
                        baseField.setSelectedIndexes((Vector) vector.elementAt(valueIndex));
                    } catch (Exception e) {
                    }
                } else if (fieldTag.isRadio) {
                    baseField.setRadioIndex((String) vector.elementAt(valueIndex));
                } else if (fieldTag.isCheckboxes) {
                    baseField.setCheckedBoxes((Vector) vector.elementAt(valueIndex));
                } else if (fieldTag.isRepeatGroup || fieldTag.isLabel) {
                    // these rows have no stored value
                    valueIndex--;
                } else if (fieldTag.isDate) {
                    baseField.setDate((Long) vector.elementAt(valueIndex));
                } else if (fieldTag.isMaskedField) {
                    baseField.setCalcDisplay((String) vector.elementAt(valueIndex));
                } else {
                    try {
                        baseField.setText((String) vector.elementAt(valueIndex));
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            loadSavedValues();
        }
        // In an unpaginated data page, each row runs notifyChoiceListener once all values are in,
        // so rows that depend on a choice react to the loaded value and not only to later edits.
        if (this.usingDataPage && !this.paginated) {
            for (int i = 0; i < this.fieldViews.length; i++) {
                this.fieldViews[i].notifyChoiceListener();
            }
        }
    }

    /**
     * Asks for CAMERA through PermissionRequester, which is built lazily. Only the permanently
     * denied history is stored; the granted and denied callbacks do nothing, so the capture has to
     * be started again by the user.
     */
    private void requestCameraPermission() {
        if (permissionRequester == null) initPermissionHelpers();
        permissionRequester.requestPermissions(new String[]{"android.permission.CAMERA"}, permissionHistory.getHistory(), new PermissionRequester.PermissionsListener() {
            @Override
            public void onHistoryChanged(Set<String> permanentlyDenied) {
                BaseFieldsActivity.this.permissionHistory.setHistory(permanentlyDenied);
            }

            @Override
            public void onAllGranted(final String message, boolean historyChanged) {
            }

            @Override
            public void onDenied(String message, String deniedPermission) {
            }
        }, R.string.camera_permission_info, false, true);
    }

    /**
     * Same flow as requestCameraPermission, but for READ_CONTACTS and with the contacts
     * explanation text.
     */
    private void requestContactsPermission() {
        if (permissionRequester == null) initPermissionHelpers();
        permissionRequester.requestPermissions(new String[]{"android.permission.READ_CONTACTS"}, permissionHistory.getHistory(), new PermissionRequester.PermissionsListener() {
            @Override
            public void onHistoryChanged(Set<String> permanentlyDenied) {
                BaseFieldsActivity.this.permissionHistory.setHistory(permanentlyDenied);
            }

            @Override
            public void onAllGranted(final String message, boolean historyChanged) {
            }

            @Override
            public void onDenied(String message, String deniedPermission) {
            }
        }, R.string.contacts_permission_info, false, true);
    }

    /**
     * Copies an image chosen from the picker (request 1091) into the image folder as
     * <seconds>.jpg, stamps it with applyWatermark, and records it against the row's position,
     * page and field index. mkdirs returns false when the folder already exists, so the log line
     * also shows on normal runs.
     */
    private void addImageFromUri(final BaseField baseField, Uri uri) {
        File imageDir = new File(getImageDir().toString());
        if (!imageDir.mkdirs()) {
            Logger.log("SDImage(): Dest folder not created: " + imageDir.getAbsolutePath());
        }
        File imageFile = new File(imageDir, String.format(Locale.US, "%d.jpg", Integer.valueOf(Utils.getCurrentSeconds())));
        try {
            if (uri == null) {
                throw new IllegalArgumentException("sourceUri arg is null");
            }
            // Only the uri is given. A file uri becomes a File, a content uri goes through the
            // content resolver, and any other scheme yields null.
            InputStream inputStream = openImageStream(this, null, uri);
            if (inputStream == null) {
                throw new IOException("inputStream is null");
            }
            FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
            try {
                // Copies in 32 KB blocks until read returns -1.
                byte[] buffer = new byte[32768];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, read);
                }
                fileOutputStream.flush();
            } finally {
                // A failed input close is held until the output stream is closed, then thrown.
                // Both streams get closed, and the first error is the one reported.
                IOException closeError = null;
                try {
                    inputStream.close();
                } catch (IOException e) {
                    closeError = e;
                }
                fileOutputStream.close();
                if (closeError != null) {
                    throw closeError;
                }
            }
            applyWatermark(imageFile, baseField);
        } catch (Exception e) {
            Logger.log("saveSDImage(): " + e.getMessage());
        }
        FieldTag fieldTag = (FieldTag) baseField.getTag();
        StoreRecord storeRecord = new StoreRecord(fieldTag.position, imageFile.toString());
        storeRecord.last = fieldTag.pageIndex;
        storeRecord.index = fieldTag.fieldIndex;
        // In a repeat child screen the record also keeps the repeat index, so hasBinaryFor and
        // updateImages can tell repeats apart.
        if (this instanceof ChildTaskActivity) {
            storeRecord.first = ((ChildTaskActivity) this).repeatIndex;
        }
        this.binaryDataRecs.add(storeRecord);
        // Redraws this row's previews from binaryDataRecs, so the new file shows at once.
        updateImages(baseField, this.repeatIndex);
        Toast.makeText(this, "Image added", Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts each attachment as one body: an XML header, a separator, then the re-encoded image. A
     * record whose file cannot be opened, decoded or closed is skipped and the loop goes on. Files
     * are deleted after posting unless keepFiles is set.
     */
    public static void sendBinaryDataRecords(final int streamType, final Vector<StoreRecord> records, final int userId, final boolean keepFiles) {
        int size = records.size();
        Logger.log("sendBinaryDataRecs() binaryDataRecs.size() = " + size);
        if (size == 0) {
            return;
        }
        for (int i = 0; i < size; i++) {
            StoreRecord storeRecord = records.elementAt(i);
            Logger.log("sendBinaryDataRecs() processing BDR " + i + "; data page index = " + storeRecord.last
                    + "; field index = " + storeRecord.type + "; unique index = " + storeRecord.index);
            // The text after the last dot becomes the type sent in t and picks the encoder below.
            // "123.jpg" gives "jpg".
            String fileName = storeRecord.value.toString();
            String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
            Logger.log("sendBinaryDataRecs() type = " + extension);
            Logger.log("sendBinaryDataRecs() fileName = " + fileName);
            InputStream fileInputStream;
            try {
                File file = new File(fileName);
                fileInputStream = new FileInputStream(file);
            } catch (FileNotFoundException fileNotFoundException) {
                Logger.log(fileNotFoundException.toString());
                continue;
            } catch (Exception exception) {
                Logger.log(exception.toString());
                continue;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            boolean tooBig;
            Bitmap bitmap;
            try {
                // available() on a newly opened FileInputStream is taken as the file size. Above
                // 230000 bytes the image is decoded at a quarter of its width and height to save
                // memory.
                int available = fileInputStream.available();
                Logger.log("sendBinaryDataRecs() Image raw size:" + available);
                tooBig = available > 230000;
                if (tooBig) {
                    Logger.log("sendBinaryDataRecs() Image too big, scaling by 4");
                }
                if (!tooBig) {
                    options = null;
                }
                bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
                if (bitmap == null) {
                    Logger.log("sendBinaryDataRecs() image == null");
                    continue;
                }
            } catch (IOException e) {
                Logger.log(e.toString());
                continue;
            } finally {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    // a failed close skips this record
                    Logger.log(e.toString());
                    continue;
                }
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap scaledBitmap;
            // Keeps the decoded bitmap when it is at most 1024 wide and was not subsampled, or is
            // exactly 1024 wide. Otherwise it is stretched to 1024x768. Example: a 3 MB 4000x3000
            // photo decodes at 1000x750 with sampling, and since 1000 is not 1024 it becomes
            // 1024x768. A 200 KB 800x600 image is sent as it is.
            if (width <= 1024 && (!tooBig || width == 1024)) {
                scaledBitmap = bitmap;
            } else {
                Logger.log("sendBinaryDataRecs() scaling image to 1024x768");
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, 1024, 768, false);
                width = scaledBitmap.getWidth();
                height = scaledBitmap.getHeight();
            }
            // The unscaled decode is freed only when a new bitmap was made; otherwise both names
            // point to the same bitmap, which is freed after posting.
            if (scaledBitmap != bitmap) {
                Logger.log("sendBinaryDataRecs() recycling img");
                bitmap.recycle();
            }
            Logger.log(String.format("sendBinaryDataRecs() image dimentions: w=%d h=%d",
                    Integer.valueOf(width), Integer.valueOf(height)));
            Logger.log("sendBinaryDataRecs() building XML string");
            StringBuffer buffer = new StringBuffer(XmlBuilder.HEADER);
            XmlBuilder.startTag(buffer, "bin");
            XmlBuilder.appendUserId(buffer, userId);
            XmlBuilder.appendNamedInt(buffer, "st", streamType);
            XmlBuilder.appendInt(buffer, 's', i);
            // The child index c is written only for records with a repeat index and a page index
            // of 0 or less.
            int child = storeRecord.first;
            if (child > -1 && storeRecord.last <= 0) {
                XmlBuilder.appendInt(buffer, 'c', child);
            }
            XmlBuilder.appendString(buffer, 't', extension);
            XmlBuilder.appendInt(buffer, 'h', height);
            XmlBuilder.appendInt(buffer, 'w', width);
            XmlBuilder.appendNamedString(buffer, "ic", "f");
            XmlBuilder.appendNamedString(buffer, "oc", "f");
            // Records tied to a page carry an af element with page p, field index f and repeat
            // index s. Records without a page send n, the 1-based row position: type 0 gives
            // n="1".
            if (storeRecord.last >= 0) {
                buffer.append("<af v=\"1\" p=\"");
                buffer.append(storeRecord.last);
                buffer.append("\" ");
                buffer.append("f=\"");
                buffer.append(storeRecord.index);
                buffer.append("\" ");
                buffer.append("s=\"");
                buffer.append(storeRecord.first);
                buffer.append("\"/> ");
            } else {
                XmlBuilder.appendInt(buffer, 'n', storeRecord.type + 1);
            }
            XmlBuilder.endTag(buffer, "bin");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(buffer.toString().getBytes(), 0, buffer.length());
            try {
                // separator between the XML header and the image bytes
                byteArrayOutputStream.write(new byte[]{42, 42, 42});
            } catch (IOException e) {
                Logger.log(e.toString());
            }
            // Bytes before the image, kept so the log can show the image size alone.
            int headerSize = byteArrayOutputStream.size();
            // Only jpg and png get image bytes: JPEG at quality 80, PNG with its quality argument
            // ignored. Other extensions post the header and separator only.
            if (extension.equals("jpg")) {
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
            } else if (extension.equals("png")) {
                scaledBitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
            }
            int imageSize = byteArrayOutputStream.size() - headerSize;
            Logger.log(String.format("sendBinaryDataRecs() final image size:%d", Integer.valueOf(imageSize)));
            try {
                byteArrayOutputStream.flush();
            } catch (IOException e) {
                Logger.log(e.toString());
            }
            // The whole buffer is handed to the shared HTTP poster for the configured server URL.
            MainApp.getHttpPosterService().post(MainApp.getServerUrl(), byteArrayOutputStream, false);
            Logger.log(String.format("sendBinaryDataRecs() image sent to httpPosterService", Integer.valueOf(imageSize)));
            // Also removes the printSig- copy beside the file through deleteBinaryFile.
            if (!keepFiles) {
                Logger.log("sendBinaryDataRecs() deleting file");
                deleteBinaryFile(storeRecord.value.toString());
            }
            Logger.log("sendBinaryDataRecs() recycling scaledBitmap");
            scaledBitmap.recycle();
            Logger.log("sendBinaryDataRecs() bdr " + i + " completed");
        }
    }

    /**
     * Puts [Image], [Signature] or [Drawing] into an empty row, so checks on empty text treat it
     * as filled once an attachment exists. Any row with empty text is marked dirty, including rows
     * of none of these kinds, which get no text.
     */
    private void updateImagePlaceholder(BaseField baseField) {
        FieldTag fieldTag = (FieldTag) baseField.getTag();
        if ((baseField.getText() == null || baseField.getText().length() == 0)) {
            try {
                if (fieldTag.isImage) {
                    baseField.setText("[Image]");
                } else if (fieldTag.isSignature) {
                    baseField.setText("[Signature]");
                } else if (fieldTag.isDrawing) {
                    baseField.setText("[Drawing]");
                }
                baseField.setDirty(true);
            } catch (Exception e) {
                Logger.log(e.toString());
            }
        }
    }

    /**
     * Prepares NFC foreground dispatch for NDEF text/plain tags and for Ultralight or Classic tags
     * with Ndef and NfcA. The PendingIntent is mutable because the system adds the tag extras to
     * it when it fires.
     */
    private void setUpForegroundDispatch() {
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // A tag seen while this screen is on top comes back through onNewIntent instead of opening
        // a new instance.
        this.pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        IntentFilter intentFilter = new IntentFilter("android.nfc.action.NDEF_DISCOVERED");
        try {
            intentFilter.addDataType("text/plain");
            this.intentFilters = new IntentFilter[]{intentFilter};
            this.techLists = new String[][]{new String[]{MifareUltralight.class.getName(), Ndef.class.getName(), NfcA.class.getName()}, new String[]{MifareClassic.class.getName(), Ndef.class.getName(), NfcA.class.getName()}};
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("failed to create ndef intent filter in setUpForegroundDispatchSystem() ", e);
        }
    }

    private void showFieldError(String message, Runnable runnable) {
        UiHelper.showErrorThen(this, message, runnable);
    }

    /**
     * Deletes the file and its sibling named "printSig-" plus the same name. File.delete returns
     * false for a missing file, so either may already be gone. Example: /x/12.jpg also removes
     * /x/printSig-12.jpg.
     */
    public static void deleteBinaryFile(final String filePath) {
        File file = new File(filePath);
        File printedFile = new File(file.getParentFile(), "printSig-" + file.getName());
        Logger.log(String.format("Delete file:%s", filePath));
        file.delete();
        Logger.log(String.format("Delete file:%s", filePath + " -printed version"));
        printedFile.delete();
    }

    /**
     * In data page mode the value is wrapped in a field tag carrying the field index. Legacy mode
     * returns an unwrapped copy, because that format is a plain comma list.
     */
    private StringBuffer wrapWithFieldTag(StringBuffer value, int fieldIndex) {
        StringBuffer wrapped = new StringBuffer();
        if (this.usingDataPage) {
            XmlBuilder.wrapTag(wrapped, "field", fieldIndex, value);
        } else {
            wrapped.append(value);
        }
        return wrapped;
    }

    /**
     * Adds every row whose groupIndex matches, except the row with the excluded field index, in
     * row order. Rows without a tag are skipped.
     */
    private void collectFieldsInGroup(Vector fields, int groupIndex, int excludedFieldIndex) {
        int i = 0;
        while (true) {
            if (i < this.fieldViews.length) {
                FieldTag fieldTag = (FieldTag) this.fieldViews[i].getTag();
                if (fieldTag != null && fieldTag.groupIndex == groupIndex && fieldTag.fieldIndex != excludedFieldIndex) {
                    fields.addElement(this.fieldViews[i]);
                }
                i++;
            } else {
                return;
            }
        }
    }

    /**
     * Reports whether the row already has an attachment, so auto-capture does not open the camera
     * again on focus. Records with a page index are matched by field index and page, and the rest
     * by row position. In a repeat child the repeat index must match as well.
     */
    private boolean hasBinaryFor(FieldTag fieldTag) {
        if (fieldTag != null) {
            boolean matches;
            int size = this.binaryDataRecs.size();
            for (int i = 0; i < size; i++) {
                StoreRecord storeRecord = this.binaryDataRecs.elementAt(i);
                if (storeRecord.last != -1) {
                    matches = storeRecord.index == fieldTag.fieldIndex && storeRecord.last == fieldTag.pageIndex;
                } else {
                    matches = storeRecord.type == fieldTag.position;
                }
                if (matches && (!(this instanceof ChildTaskActivity) || storeRecord.first == ((ChildTaskActivity) this).repeatIndex)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Turns page page of the field set into CompositeField rows. Each FormField's type picks the
     * widget, and precision bits add flags: 16 required, 32 image, 64 signature, 128 auto-capture,
     * 256 needs attachment, 512 printable, 1024 editable choice, 2048 always active, 4096
     * multi-select, 8192 drawing, 16384 email, 32768 password. The parent stays hidden until every
     * row is added.
     */
    private void buildDataPage(int page) {
        Logger.log("BaseFieldsActivity.buildDataPage()");
        if (this.fieldParent == null) {
            Logger.log("buildDataPage: parent == null");
        }
        this.fieldParent.setVisibility(View.GONE);
        if (this.fieldSet == null) {
            Logger.log("buildDataPage: fieldSetRec == null");
        }
        this.currentPage = this.fieldSet.findPart(page);
        Logger.log("Page size: " + this.currentPage.formulas.size());
        // Arrays are sized to the page's row count, so row i of formulas and fieldViews[i] always
        // describe the same field.
        this.fieldViews = new BaseField[this.currentPage.formulas.size()];
        this.fieldsById = new Hashtable<>(this.currentPage.formulas.size());
        this.printValues = new Vector<>();
        // Screen width in pixels, used for label placement. A label is inline when labelWidthOf is
        // at most width/1000 and goes in a header above when it is over width/100 (over width/1000
        // for plain edit rows). At 1080 px wide the limits are 1 and 10.
        int width = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        int size = this.currentPage.formulas.size();
        // edit field of the latest text row; it is kept across rows
        BaseField baseField = null;
        int position = 0;
        boolean hasIndicators = false;
        for (int i = 0; i < size; i++) {
            FormField formField = (FormField) this.currentPage.formulas.elementAt(i);
            if (formField.required && !this.usingDataPage) {
                TaskActivity.orderStatusRequired = true;
            }
            if (page == 0 && settings.getInt("use_print_form") == 1) {
                this.printValues.addElement(formField.name);
            }
            CompositeField compositeField = new CompositeField(this);
            FieldTag fieldTag = new FieldTag();
            // Bit 2048 keeps the row counted as active even when it is disabled. Validation,
            // templates and output all check alwaysActive next to isEnabled.
            if ((formField.precision & 2048) > 0) {
                fieldTag.alwaysActive = true;
            }
            compositeField.setTag(fieldTag);
            String inlineLabel = "";
            // Types: 1 choice list, 2 radio group, 3 checkboxes, 4 label, 5 repeat-group button, 8
            // editable list filled from keyOrder, and any other value a text, date, masked or
            // attachment edit field.
            switch (formField.type) {
                case 1: {
                    fieldTag.isChoice = true;
                    int precision = formField.precision;
                    if ((precision & 1024) == 1024) {
                        fieldTag.isEditableChoice = true;
                        if (formField.mask == null) {
                            fieldTag.barcodeEnabled = true;
                        }
                    }
                    // Bit 4096 lets the choice list take more than one selection.
                    boolean multiSelect = (precision & 4096) == 4096;
                    if (StarredTextView.labelWidthOf(this, formField.name) <= width / 1000) {
                        inlineLabel = formField.name;
                    }
                    BaseField choiceField = new BaseField(this, inlineLabel, formField.keyOrder, formField.defaultValue, formField.charLength, computeFieldFlags(formField), formField.mask, fieldTag.isEditableChoice, multiSelect, formField);
                    if (StarredTextView.labelWidthOf(this, formField.name) > width / 100) {
                        StarredTextView starredTextView = new StarredTextView(this, formField.name, UiHelper.pxToDp(5));
                        if ((formField.precision & 16) == 16) {
                            starredTextView.applyStarStyle();
                        }
                        compositeField.addChoiceView(starredTextView);
                        compositeField.hasHeader = true;
                        compositeField.labelAbove = true;
                        compositeField.label = formField.name;
                    } else if ((formField.precision & 16) == 16) {
                        choiceField.addIcon(R.drawable.icon_star);
                    }
                    compositeField.addChoiceView(choiceField);
                    // The same FieldTag goes on the choice child (index 1 after a header), so code
                    // that starts from the inner view reads the row's flags.
                    compositeField.getChildAt(compositeField.hasHeader ? 1 : 0).setTag(fieldTag);
                    compositeField.hasChoices = true;
                    break;
                }
                case 2: {
                    fieldTag.isRadio = true;
                    if (formField.name.length() > 0) {
                        compositeField.hasHeader = true;
                        StarredTextView starredTextView = new StarredTextView(this, formField.name, UiHelper.pxToDp(5));
                        if ((formField.precision & 16) == 16) {
                            starredTextView.applyStarStyle();
                        }
                        compositeField.addChoiceView(starredTextView);
                        compositeField.label = formField.name;
                    }
                    compositeField.addChoiceView(new RadioChoiceGroup(this, formField.keyOrder, formField.defaultValue, formField.valueMap));
                    break;
                }
                case 3: {
                    fieldTag.isCheckboxes = true;
                    if (formField.name != null && formField.name.length() > 0) {
                        compositeField.hasHeader = true;
                        StarredTextView starredTextView = new StarredTextView(this, formField.name, UiHelper.pxToDp(5));
                        if ((formField.precision & 16) == 16) {
                            starredTextView.applyStarStyle();
                        }
                        compositeField.addChoiceView(starredTextView);
                        compositeField.label = formField.name;
                    }
                    compositeField.labelMap = formField.valueMap;
                    if (formField.keyOrder.size() == 1 && formField.index != 1) {
                        if (this.fieldViews[0] != null && ((FieldTag) this.fieldViews[i - 1].getTag()).alwaysActive) {
                            compositeField.hidden = true;
                        }
                    }
                    compositeField.populateChoices(formField.keyOrder);
                    break;
                }
                case 4: {
                    fieldTag.isLabel = true;
                    compositeField.hasHeader = true;
                    if (formField.choices != null) {
                        compositeField.displayMode = 0;
                    }
                    // The [[*IF]] marker is removed so it does not show in the label text.
                    compositeField.addChoiceView(new StarredTextView(this, formField.name.replace("[[*IF]]", "")));
                    break;
                }
                case 5: {
                    fieldTag.isRepeatGroup = true;
                    compositeField.addChoiceView(new ImageTextButton(this, formField.name, R.drawable.icon_repeat_fields));
                    if (formField.defaultValue != null) {
                        // The default value is parsed as the page index of the repeat group;
                        // appendExtra and getExtraHtml receive it later. A non-numeric default
                        // throws out of buildDataPage.
                        compositeField.selectionId = Integer.valueOf(formField.defaultValue);
                    } else {
                        compositeField.selectionId = 0;
                    }
                    break;
                }
                case 8: {
                    fieldTag.isChoice = true;
                    fieldTag.isEditableChoice = true;
                    if (formField.mask == null) {
                        fieldTag.barcodeEnabled = true;
                    }
                    Vector<EmailItem> items = new Vector<>();
                    // Each key is inserted at the front, so the list ends up reversed. Example:
                    // keyOrder [a, b] with default d gives [d, b, a], and only d is flagged as
                    // selected.
                    if (formField.keyOrder.size() > 0) {
                        for (int j = 0; j < formField.keyOrder.size(); j++) {
                            items.add(0, new EmailItem("---", (String) formField.keyOrder.elementAt(j), "-", Boolean.FALSE, -1));
                        }
                    }
                    boolean hasDefault;
                    if (formField.defaultValue != null) {
                        items.add(0, new EmailItem("---", formField.defaultValue, "-", Boolean.TRUE, 0));
                        hasDefault = true;
                    } else {
                        hasDefault = false;
                    }
                    // Bit 16384 makes the list an email picker whose entries come from
                    // getComponents, since this activity is passed as the provider.
                    boolean emailField = (formField.precision & 16384) == 16384;
                    if (StarredTextView.labelWidthOf(this, formField.name) <= width / 1000) {
                        inlineLabel = formField.name;
                    }
                    BaseField choiceField = new BaseField(this, inlineLabel, items, hasDefault, formField.charLength, computeFieldFlags(formField), formField.mask, fieldTag.isEditableChoice, emailField, formField, this);
                    if (StarredTextView.labelWidthOf(this, formField.name) > width / 100) {
                        StarredTextView starredTextView = new StarredTextView(this, formField.name, UiHelper.pxToDp(5));
                        if ((formField.precision & 16) == 16) {
                            starredTextView.applyStarStyle();
                        }
                        compositeField.addChoiceView(starredTextView);
                        compositeField.hasHeader = true;
                        compositeField.labelAbove = true;
                        compositeField.label = formField.name;
                    } else if ((formField.precision & 16) == 16) {
                        choiceField.addIcon(R.drawable.icon_star);
                    }
                    compositeField.addChoiceView(choiceField);
                    compositeField.getChildAt(compositeField.hasHeader ? 1 : 0).setTag(fieldTag);
                    compositeField.hasChoices = true;
                    break;
                }
                default: {
                    try {
                        // Date rows with dataType 4 never get an inline label; they get a header
                        // above instead.
                        String label = formField.dataType != 4 && StarredTextView.labelWidthOf(this, formField.name) <= width / 1000 ? formField.name : "";
                        // 0x2060 is image, signature or drawing (32, 64, 8192). Such rows get an
                        // attachment field unless a mask turns them into a masked row.
                        boolean attachmentField = (formField.precision & 0x2060) > 0 && formField.mask == null;
                        // Integer.MAX_VALUE - 1 acts as no limit. It applies to masked rows and to
                        // a charLength of 0.
                        int maxLength = Integer.MAX_VALUE - 1;
                        if (formField.mask == null && formField.charLength != 0) {
                            maxLength = formField.charLength;
                        }
                        baseField = new BaseField(this, label, formField.defaultValue, maxLength, attachmentField);
                        if (formField.mask == null) {
                            // Precision 0 leaves the row with no character filter and no barcode
                            // flag.
                            if (formField.precision != 0) {
                                int flags = computeFieldFlags(formField);
                                int precision = formField.precision;
                                if ((precision & 0x20) == 32) {
                                    fieldTag.isImage = true;
                                    hasIndicators = true;
                                } else if ((precision & 0x40) == 64) {
                                    fieldTag.isSignature = true;
                                    hasIndicators = true;
                                } else if ((precision & 0x2000) == 8192) {
                                    fieldTag.isDrawing = true;
                                    hasIndicators = true;
                                }
                                if ((precision & 0x8000) == 32768) {
                                    baseField.setPasswordMode();
                                    hasIndicators = true;
                                    fieldTag.isPassword = true;
                                }
                                int dataType = formField.dataType;
                                // Data types 2, 3 and 4 are the date kinds, so barcode entry is
                                // offered only to other types.
                                if (dataType != 4 && dataType != 2 && dataType != 3) {
                                    fieldTag.barcodeEnabled = true;
                                }
                                // Only the low four precision bits feed the filter, so the byte
                                // cast keeps them whole.
                                baseField.setFilter(new CharacterFilter((byte) flags));
                            }
                        } else {
                            fieldTag.isMaskedField = true;
                            if ((formField.precision & 0x8000) == 32768) {
                                fieldTag.isPassword = true;
                            }
                            baseField.setGenericField(new MaskedEditText(this, formField.mask, formField.defaultValue, fieldTag.isPassword));
                        }
                        if (formField.dataType == 4 || StarredTextView.labelWidthOf(this, formField.name) > width / 1000) {
                            String header = formField.name;
                            // A bracketed name loses its first and last character: "[Notes]"
                            // becomes "Notes".
                            if (header.startsWith("[")) {
                                header = header.substring(1, header.length() - 1);
                            }
                            StarredTextView headerView = new StarredTextView(this, header, UiHelper.pxToDp(5));
                            if ((formField.precision & 0x10) == 16) {
                                headerView.applyStarStyle();
                            }
                            compositeField.addChoiceView(headerView);
                            compositeField.hasHeader = true;
                            compositeField.labelAbove = true;
                        }
                        int flags = formField.precision;
                        if ((flags & 0x20) == 32 || (flags & 0x40) == 64 || (flags & 0x2000) == 8192) {
                            if ((flags & 0x10) == 16) {
                                baseField.addIcon(R.drawable.icon_star);
                            }
                            // When row 0 is a choice, radio, checkbox, label or repeat row and row
                            // 1 is an attachment row, row 1 is made focusable so focus can land on
                            // it.
                            if (i == 1) {
                                int firstType = ((FormField) this.currentPage.formulas.elementAt(0)).type;
                                if (firstType == 3 || firstType == 2 || firstType == 1
                                        || firstType == 8 || firstType == 4 || firstType == 5) {
                                    baseField.setFocusable(true);
                                    baseField.setFocusableInTouchMode(true);
                                }
                            }
                        }
                        // Date rows skip capture buttons. Every other edit row gets its label set,
                        // plus a camera, signature or drawing button when flagged.
                        if (!setupGenericField(formField, baseField, fieldTag)) {
                            baseField.label = formField.name;
                            setupImageButton(formField.precision, baseField, fieldTag);
                        }
                        compositeField.addChoiceView(baseField);
                    } catch (Exception e) {
                        Logger.log("Failed to create an edit field: " + e.getMessage() + e.toString());
                    }
                    break;
                }
            }
            int precision = formField.precision;
            // The star for bit 16 is added here only for plain edit rows. Attachment rows received
            // it above, and choice-like rows through their header or choice view.
            if ((precision & 32) != 32 && (precision & 64) != 64 && (precision & 8192) != 8192) {
                int type = formField.type;
                if (type != 1 && type != 2 && type != 3 && type != 4 && type != 5 && type != 8 && (precision & 16) == 16) {
                    baseField.addIcon(R.drawable.icon_star);
                }
            }
            if ((formField.precision & 512) == 512) {
                fieldTag.printable = true;
                this.hasPrintableField = true;
            }
            if ((formField.precision & 16) == 16) {
                fieldTag.isRequired = true;
                hasIndicators = true;
            }
            if ((formField.precision & 256) == 256) {
                fieldTag.requiresAttachment = true;
                hasIndicators = true;
            }
            // position goes up once per row, so it equals i.
            fieldTag.position = position++;
            fieldTag.pageIndex = page;
            compositeField.lockedIndexes = formField.positions;
            compositeField.choiceIndexes = formField.choices;
            fieldTag.fieldIndex = formField.index;
            fieldTag.groupIndex = formField.groupIndex;
            compositeField.fieldListener = this;
            this.fieldViews[i] = compositeField;
            // Each row is added hidden. buildDataPage itself only sets the parent visible.
            compositeField.setVisibility(View.GONE);
            addFieldView(compositeField);
            // In read-only mode the saved attachments are shown as soon as the row exists.
            if (!this.editable & (fieldTag.isImage || fieldTag.isSignature || fieldTag.isDrawing)) {
                updateImages(this.fieldViews[i], -1);
            }
            this.fieldsById.put(formField.index, compositeField);
        }
        // Rows without lockedIndexes are enabled. Rows that have them keep their current state, so
        // another row decides when they open.
        for (int i = 0; i < this.fieldViews.length; i++) {
            if (((CompositeField) this.fieldViews[i]).lockedIndexes == null) {
                this.fieldViews[i].setEnabled(true);
            }
            // Leaves 15 units for indicator icons on every row when any row has a required,
            // attachment or password marker.
            this.fieldViews[i].setMaxOffset(hasIndicators ? 15 : 0);
        }
        this.fieldParent.setVisibility(View.VISIBLE);
        // Child screens skip this call, so their formulas are not built here.
        if (!(this instanceof ChildTaskActivity)) {
            refreshExpressions();
        }
    }

    /**
     * Returns true, after showing the constraint message, when any character of key fails the
     * focused EditText's CharacterFilter. Views without such a filter accept everything. Callers
     * write the value only when this returns false.
     */
    private boolean checkInputConstraint(String key, View focusedView) {
        if (focusedView != null && (focusedView instanceof EditText)) {
            KeyListener keyListener = ((EditText) focusedView).getKeyListener();
            if (keyListener != null && (keyListener instanceof CharacterFilter)) {
                CharacterFilter filter = (CharacterFilter) keyListener;
                int length = key.length();
                for (int i = 0; i < length; i++) {
                    if (!filter.isAllowedChar(key.charAt(i))) {
                        UiHelper.showErrorMessage(this, String.format(getString(R.string.constraint_violation), key));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds one formula tree node from a Formula row. A node with leftIndex and rightIndex both
     * -1 is a leaf. Its childKeyMax is a field id, or -1 for a constant. Inner nodes take their
     * operator and build both children from formulasById, so the tree mirrors the stored rows.
     */
    private Formula.FormulaNode buildExpressionNode(Formula formula, Formula.FormulaNode parent) {
        PageGroup pageGroup = null;
        if (formula == null) {
            Logger.log("Leaf node, ignoring");
            return null;
        }
        Formula.FormulaNode formulaNode = new Formula.FormulaNode(formula.constantValue);
        formulaNode.index = formula.index;
        formulaNode.setParent(parent);
        if (formula.leftIndex == -1 && formula.rightIndex == -1) {
            long fieldId = formula.childKeyMax;
            if (fieldId != -1L) {
                // On page 0, a leaf with childKeyMin > 0 reads a child page. The node joins that
                // page's pageTags with its parent's operator and returns before any field lookup.
                if (formula.childKeyMin > 0L && this.pageIndex == 0) {
                    Vector<PageGroup> pages = getChildFieldSets();
                    for (int i = 0; i < pages.size(); i++) {
                        PageGroup candidate = pages.elementAt(i);
                        if (candidate.pageIndex == formula.childKeyMin) {
                            formulaNode.watched = true;
                            pageGroup = candidate;
                            break;
                        }
                    }
                    formulaNode.operator = formulaNode.getParent().operator;
                    if (pageGroup.pageTags == null) {
                        pageGroup.pageTags = new Vector<>();
                    }
                    pageGroup.pageTags.addElement(formulaNode);
                    return formulaNode;
                }
                // A leaf on this page reads the field's current text when the row is active. Text
                // that is not a number becomes NaN. The node is also added to the row's
                // valueListeners, so later edits reach the formula.
                CompositeField compositeField = this.fieldsById.get((int) fieldId);
                if (compositeField != null) {
                    if (compositeField.isEnabled() || ((FieldTag) compositeField.getTag()).alwaysActive) {
                        formulaNode.watched = true;
                        try {
                            formulaNode.value = Double.parseDouble(compositeField.getValueText(true));
                        } catch (Exception e) {
                            formulaNode.value = Double.NaN;
                        }
                    }
                    if (compositeField.valueListeners == null) {
                        compositeField.valueListeners = new Vector<>();
                    }
                    compositeField.valueListeners.addElement(formulaNode);
                }
            } else {
                formulaNode.watched = true;
            }
        } else {
            Hashtable<Integer, Formula> hashtable;
            // Child ids resolve through the same source refreshExpressions uses: FormulaStore for
            // a new task, else the saved record's table with FormulaStore as fallback.
            if (this.isNewTask) {
                hashtable = FormulaStore.getInstance().formulasById;
            } else {
                hashtable = this.fieldSetValue.formulasById;
                if (hashtable == null) {
                    hashtable = FormulaStore.getInstance().formulasById;
                }
            }
            formulaNode.watched = true;
            formulaNode.dirty = true;
            formulaNode.operator = formula.op;
            // An id missing from the table gives a null formula, which returns null as a leaf.
            formulaNode.setLeft(buildExpressionNode(hashtable.get(formula.leftIndex), formulaNode));
            formulaNode.setRight(buildExpressionNode(hashtable.get(formula.rightIndex), formulaNode));
        }
        return formulaNode;
    }

    private void confirmDeleteImage(final View view, final Uri uri) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.really_delete);
        builder.setMessage("Are you sure you want to permanently delete this image?");
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                for (int i = 0; i < BaseFieldsActivity.this.binaryDataRecs.size(); i++) {
                    String fileName = BaseFieldsActivity.this.binaryDataRecs.elementAt(i).value.toString();
                    if (fileName.equals(uri.toString().replace("file://", ""))) {
                        deleteBinaryFile(fileName);
                        BaseFieldsActivity.this.binaryDataRecs.removeElementAt(i);
                        view.setVisibility(View.GONE);
                        break;
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
        builder.show();
    }

    /**
     * Called from onResume. A scanner exists only when the koamtac_barcode_scanner setting is 1,
     * and only then are the sounds and listener set up and the device connected.
     */
    private void initBarcodeScanner() {
        if (settings.getInt("koamtac_barcode_scanner") == 1) {
            Logger.log("Creating Koamtac barcode scanner");
            this.barcodeScanner = new KomatacBarcodeScanner(this);
        }
        if (this.barcodeScanner != null) {
            this.successSound = MediaPlayer.create(getBaseContext(), R.raw.success);
            this.failureSound = MediaPlayer.create(getBaseContext(), R.raw.failure);
            this.barcodeScanner.setListener(new BarcodeListener() {
                @Override
                public void onConnected(String device) {
                    Logger.log("onConnected():" + device);
                }

                @Override
                public void onBarcode(final String code) {
                    // The code goes into the focused field, as a camera-app scan does.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // handleScan returns true when it wrote a value, which picks the
                            // success sound. MediaPlayer.create returns null when a sound cannot
                            // load, hence the check.
                            MediaPlayer sound = handleScan(code) ? successSound : failureSound;
                            if (sound != null) sound.start();
                        }
                    });
                }
            });
            this.barcodeScanner.connect();
        }
    }

    /**
     * Records with a null path are skipped. The others go through deleteBinaryFile, so printSig-
     * copies go too.
     */
    public static void deleteBinaryFiles(Vector<StoreRecord> records) {
        int size = records.size();
        for (int i = 0; i < size; i++) {
            Object path = records.elementAt(i).value;
            if (path != null) {
                deleteBinaryFile(path.toString());
            }
        }
    }

    /**
     * Called from onPause. Disconnects the scanner and frees both players; the next onResume
     * builds them again.
     */
    private void releaseBarcodeScanner() {
        if (this.barcodeScanner != null) {
            Logger.log("Destroying barcode scanner");
            this.barcodeScanner.disconnect();
            this.barcodeScanner = null;
            this.successSound.release();
            this.successSound = null;
            this.failureSound.release();
            this.failureSound = null;
        }
    }

    /**
     * A file uri becomes a File, and a content uri opens through the content resolver. Other
     * schemes, or a null uri, fall back to file. Returns null when nothing exists to read.
     */
    private static InputStream openImageStream(Context context, File file, Uri uri) throws FileNotFoundException {
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme.equals("file")) {
                file = new File(uri.getPath());
            } else if (scheme.equals("content")) {
                return context.getContentResolver().openInputStream(uri);
            }
        }
        if (file != null && file.exists()) {
            return new FileInputStream(file);
        }
        return null;
    }

    /**
     * Builds the rows and loads values. Legacy layouts pass labels, 4-bit filter and type nibbles
     * per field in filterBits and typeBits, text lengths in lengths, and one required bit per
     * field in requiredMask. Data page layouts ignore these and build from fieldSet.parts.
     */
    protected void initFields(Vector labels, Vector defaultValues, long filterBits, long typeBits, int[] lengths, int requiredMask) {
        Logger.log("BaseFieldsActivity.initFields()");
        Vector values;
        if (!this.editable) {
            // Only a read-only TaskActivity with a read-only field set loads a saved record here.
            // Other screens use the defaults given.
            if (this.fieldSet != null && this.fieldSet.readOnly && (this instanceof TaskActivity)) {
                SavedRecord savedRecord;
                if (this.fieldSetValueId > 0L) {
                    savedRecord = FieldValueStore.findByArchiveId(this.fieldSetValueId);
                } else {
                    savedRecord = FieldValueStore.findByFormId(this.fieldSet.taskId);
                }
                if (savedRecord != null) {
                    String name = savedRecord.name;
                    if (name != null) {
                        this.taskTitle = name;
                        setPageTitle(name);
                    }
                    // The first read-only open of an active record gives the field set a fresh
                    // sortKey, stores it as archiveId and marks the record inactive. Later opens
                    // reuse that key.
                    if (savedRecord.active) {
                        this.fieldSet.sortKey = Utils.getCurrentSeconds();
                        savedRecord.archiveId = this.fieldSet.sortKey;
                        savedRecord.active = false;
                    } else {
                        this.fieldSet.sortKey = savedRecord.archiveId;
                    }
                    this.fieldSet.displayKey = savedRecord.secondsOpen;
                    this.fieldSet.extraKey = savedRecord.extraCount;
                    values = savedRecord.values;
                    // The saved vector replaces binaryDataRecs only when it holds records, so an
                    // empty saved list keeps the one from onCreate.
                    if (savedRecord.binaryData.size() > 0) {
                        this.binaryDataRecs = savedRecord.binaryData;
                    }
                } else {
                    values = defaultValues;
                }
            } else {
                values = defaultValues;
            }
        } else {
            values = defaultValues;
        }
        // Data page mode needs parts, and either no pagination or pageIndex of 1 or more. A
        // paginated page 0 uses the legacy layout.
        if ((this.paginated && this.pageIndex >= 1 || !this.paginated)
                && this.fieldSet != null && this.fieldSet.parts != null && this.fieldSet.parts.size() > 0) {
            this.usingDataPage = true;
            if (!this.paginated) {
                try {
                    buildDataPage(0);
                } catch (Throwable th) {
                    th.printStackTrace();
                    Logger.log("Failed to build DataPage: " + th);
                    return;
                }
            } else if (this.pageIndex >= 1) {
                buildDataPage(this.pageIndex);
            }
        } else {
            StringBuffer stringBuffer = new StringBuffer(20);
            this.fieldViews = new BaseField[labels.size()];
            int lengthIndex = 0;
            int labelWidth = 0;
            for (int i = 0; i < labels.size(); i++) {
                stringBuffer.append(labels.elementAt(i));
                if (stringBuffer.length() != 0) {
                    // four bits per field in each bit set
                    int shift = i * 4;
                    byte filterFlags = (byte) (int) ((filterBits >> shift) & 0xfL);
                    byte typeFlags = (byte) (int) ((typeBits >> shift) & 0xfL);
                    CharacterFilter characterFilter = new CharacterFilter(filterFlags, true);
                    final FieldTag fieldTag = new FieldTag();
                    int imageFlag = typeFlags & 2;
                    if (imageFlag == 2) {
                        fieldTag.isImage = true;
                    }
                    int signatureFlag = typeFlags & 4;
                    if (signatureFlag == 4) {
                        fieldTag.isSignature = true;
                    }
                    // Choice lists live at fieldSet.formulas[i], or at [i + 10] when paginated. A
                    // non-null entry turns the field into a choice.
                    int choiceIndex = this.paginated ? i + 10 : i;
                    if (this.fieldSet != null && !this.fieldSet.formulas.isEmpty() && this.fieldSet.formulas.size() > choiceIndex && this.fieldSet.formulas.elementAt(choiceIndex) != null) {
                        fieldTag.isChoice = true;
                    }
                    // Only text fields use up a length; choices keep the index. The index is
                    // capped at the last entry. Example: lengths [20, 40] with fields text,
                    // choice, text, text give 20, none, 40, 40.
                    if (lengthIndex >= lengths.length) {
                        lengthIndex = lengths.length - 1;
                    }
                    BaseField baseField;
                    int nextLengthIndex;
                    if (fieldTag.isChoice) {
                        if ((typeFlags & 1) == 1) {
                            fieldTag.isEditableChoice = true;
                            fieldTag.barcodeEnabled = true;
                        } else {
                            // A list that cannot be edited gets no character filter.
                            filterFlags = 0;
                        }
                        Vector choices = (Vector) this.fieldSet.formulas.elementAt(choiceIndex);
                        stringBuffer.append(": ");
                        baseField = new BaseField(this, stringBuffer.toString(), choices, -1, filterFlags, fieldTag.isEditableChoice, false, null);
                        if (i == 0) {
                            baseField.setFocusable(true);
                            baseField.setFocusableInTouchMode(true);
                        }
                        nextLengthIndex = lengthIndex;
                    } else {
                        stringBuffer.append(": ");
                        nextLengthIndex = lengthIndex + 1;
                        baseField = new BaseField(this, stringBuffer.toString(), "", lengths[lengthIndex]);
                        baseField.setFilter(characterFilter);
                        fieldTag.barcodeEnabled = true;
                    }
                    if (nextLengthIndex >= lengths.length) {
                        nextLengthIndex = lengths.length - 1;
                    }
                    fieldTag.position = i;
                    baseField.setTag(fieldTag);
                    this.fieldViews[i] = baseField;
                    addFieldView(baseField);
                    // The widest label is kept, so every field can line up at labelWidth + 5
                    // below.
                    if (baseField.getLabelWidth() > labelWidth) {
                        labelWidth = baseField.getLabelWidth();
                    }
                    stringBuffer.setLength(0);
                    boolean isChild = this instanceof ChildTaskActivity;
                    // Legacy image and signature fields start a capture on first focus when no
                    // attachment exists. captureAttempted stops it repeating until resetFields.
                    if (imageFlag == 2) {
                        baseField.addIcon(R.drawable.icon_camera_legacy);
                        fieldTag.autoCapture = true;
                        baseField.getField().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                if (!fieldTag.captureAttempted && hasFocus && !BaseFieldsActivity.this.hasBinaryFor(fieldTag)) {
                                    fieldTag.captureAttempted = true;
                                    BaseFieldsActivity.this.launchCamera();
                                }
                            }
                        });
                    } else if (signatureFlag == 4) {
                        baseField.addIcon(R.drawable.icon_signature_legacy);
                        fieldTag.autoCapture = true;
                        baseField.getField().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                if (!fieldTag.captureAttempted && hasFocus && !BaseFieldsActivity.this.hasBinaryFor(fieldTag)) {
                                    fieldTag.captureAttempted = true;
                                    BaseFieldsActivity.this.launchSignature(null);
                                }
                            }
                        });
                    }
                    lengthIndex = nextLengthIndex;
                }
            }
            try {
                markRequiredFields(requiredMask);
            } catch (Exception e) {
                Logger.log("Could not set required GUI fields");
            }
            // The largest offset any field asked for is applied to all of them, so they stay
            // aligned.
            int maxOffset = 0;
            for (int i = 0; i < this.fieldViews.length; i++) {
                if (this.fieldViews[i].getMaxOffset() > maxOffset) {
                    maxOffset = this.fieldViews[i].getMaxOffset();
                }
            }
            for (int i = 0; i < this.fieldViews.length; i++) {
                this.fieldViews[i].setLabelOffset(labelWidth + 5);
                this.fieldViews[i].setMaxOffset(maxOffset);
            }
        }
        setFieldValues(values);
    }

    /**
     * True when no row reports a value. A screen with no rows also returns true.
     */
    protected boolean areAllFieldsEmpty() {
        for (int i = 0; i < this.fieldViews.length; i++) {
            if (!this.fieldViews[i].isEmptyField()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any attachment counts as unsaved data, even when no row was edited.
     */
    public boolean hasUnsavedData() {
        if (this.binaryDataRecs.size() > 0) {
            return true;
        }
        int length = this.fieldViews.length;
        for (int i = 0; i < length; i++) {
            if (this.fieldViews[i].isModified()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the template stored for this task and page. Its values line up with fieldViews one to
     * one, as saveTemplate writes them, with a null for each skipped row. This differs from
     * setFieldValues, which steps over label and repeat rows.
     */
    protected void loadSavedValues() {
        FormTemplate template = FormTemplateStore.findTemplate(this.fieldSet.taskId, this.pageIndex);
        if (template == null) {
            return;
        }
        for (int i = 0; i < this.fieldViews.length; i++) {
            FieldTag fieldTag = (FieldTag) this.fieldViews[i].getTag();
            if (template.values.elementAt(i) != null) {
                if (fieldTag.isChoice) {
                    try {
                        this.fieldViews[i].setSelectedIndexes((Vector) template.values.elementAt(i));
                    } catch (Exception e) {
                    }
                } else if (fieldTag.isCheckboxes) {
                    this.fieldViews[i].setCheckedBoxes((Vector) template.values.elementAt(i));
                } else if (fieldTag.isRadio) {
                    this.fieldViews[i].setRadioIndex((String) template.values.elementAt(i));
                } else if (!fieldTag.isRepeatGroup && !fieldTag.isLabel) {
                    if (fieldTag.isDate) {
                        this.fieldViews[i].setDate((Long) template.values.elementAt(i));
                    } else if (fieldTag.isMaskedField) {
                        this.fieldViews[i].setCalcDisplay((String) template.values.elementAt(i));
                    } else {
                        this.fieldViews[i].setText((String) template.values.elementAt(i));
                    }
                }
            }
        }
        // Only enabled rows notify their listeners, so rows still locked stay quiet.
        for (int i = 0; i < this.fieldViews.length; i++) {
            if (this.fieldViews[i].isEnabled()) {
                this.fieldViews[i].notifyChoiceListener();
            }
        }
    }

    /**
     * Saves one entry per row: the value of printable rows that are active, and null for the rest
     * to keep the index alignment loadSavedValues needs. A page above 0 is stored with its page
     * index. The message is shown last, and runnable runs when it is closed.
     */
    protected void saveTemplate(Runnable runnable) {
        int length = this.fieldViews.length;
        Vector values = new Vector<>();
        for (int i = 0; i < length; i++) {
            FieldTag fieldTag = (FieldTag) this.fieldViews[i].getTag();
            if (fieldTag.printable && (this.fieldViews[i].isEnabled() || fieldTag.alwaysActive)) {
                if (fieldTag.isChoice) {
                    values.addElement(this.fieldViews[i].getChoiceList(true));
                } else if (fieldTag.isCheckboxes) {
                    values.addElement(this.fieldViews[i].getCheckedChoices(true));
                } else if (fieldTag.isRadio) {
                    values.addElement(this.fieldViews[i].getRadioValue(true));
                } else if (!fieldTag.isRepeatGroup && !fieldTag.isLabel) {
                    if (fieldTag.isDate) {
                        values.addElement(new Long(this.fieldViews[i].getDateLong()));
                    } else if (fieldTag.isMaskedField) {
                        values.addElement(this.fieldViews[i].getMaskedValue());
                    } else {
                        values.addElement(this.fieldViews[i].getText());
                    }
                } else {
                    values.addElement(null);
                }
            } else {
                values.addElement(null);
            }
        }
        if (this.pageIndex > 0) {
            FormTemplateStore.saveTemplate(new FormTemplate(this.pageIndex, this.fieldSet.taskId, values));
        } else {
            FormTemplateStore.saveTemplate(new FormTemplate(this.fieldSet.taskId, values));
        }
        FormTemplateStore.getInstance().updateRecordCount();
        UiHelper.showMessageWithCallback(this, null, getString(R.string.save_template_message), runnable);
    }

    /**
     * Sends this screen's attachments with the user id from settings.
     */
    public void sendBinaryData(int streamType, boolean keepFiles) {
        sendBinaryDataRecords(streamType, this.binaryDataRecs, settings.getInt("user_id"), keepFiles);
    }

    /**
     * For each formula whose group is this task and whose keyMin is this page, builds its tree and
     * binds the root to the row with id keyMax. That row is made read-only, and the result is
     * worked out at once only when the row is enabled.
     */
    public void refreshExpressions() {
        Vector<Formula> formulas;
        if (this.isNewTask) {
            formulas = FormulaStore.getInstance().formulas;
        } else {
            formulas = this.fieldSetValue.formulas;
            if (formulas == null) {
                formulas = FormulaStore.getInstance().formulas;
            }
        }
        for (int i = 0; i < formulas.size(); i++) {
            Formula formula = formulas.elementAt(i);
            if (formula.groupId == this.fieldSet.taskId && formula.keyMin == this.pageIndex) {
                Formula.FormulaNode formulaNode = buildExpressionNode(formula, null);
                CompositeField compositeField = this.fieldsById.get((int) formula.keyMax);
                formulaNode.view = compositeField;
                formulaNode.index = formula.index;
                compositeField.setResultHint();
                compositeField.clearSelection();
                compositeField.makeReadOnly();
                if (compositeField.isEnabled()) {
                    formulaNode.watched = true;
                    formulaNode.recalculate();
                }
            }
            // In child screens, each expression value with the same index as the formula gets the
            // row position of the field the formula reads. A failed lookup leaves the column
            // unchanged.
            if (this instanceof ChildTaskActivity) {
                Vector<Formula.FormulaNode> expressionValues = getExpressionValues();
                if (expressionValues != null && expressionValues.size() > 0) {
                    for (int j = 0; j < expressionValues.size(); j++) {
                        if (formula.index == expressionValues.elementAt(j).index) {
                            Formula.FormulaNode valueNode = expressionValues.elementAt(j);
                            try {
                                valueNode.column = ((FieldTag) ((BaseField) this.fieldsById.get((int) formula.childKeyMax)).getTag()).position;
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Bit i of the mask marks row i as required and adds a star. Example: mask 5 (binary 101)
     * marks rows 0 and 2. Any marked row also sets the shared TaskActivity.orderStatusRequired
     * flag.
     */
    protected void markRequiredFields(int requiredMask) {
        int i = 0;
        int bit = 1;
        while (true) {
            if (i < this.fieldViews.length) {
                if ((requiredMask & bit) == bit) {
                    TaskActivity.orderStatusRequired = true;
                    this.fieldViews[i].required = true;
                    this.fieldViews[i].addIcon(R.drawable.icon_star);
                }
                i++;
                bit <<= 1;
            } else {
                return;
            }
        }
    }

    /**
     * Checks permission, storage and folder, then starts a capture into a new <seconds>.jpg under
     * request code 2. Without permission it only asks and returns, so the user must try again.
     */
    protected void launchCamera() {
        Logger.log("BaseFieldsActivity.showCameraApp()");
        if (!PermissionRequester.isGranted(MainApp.getAppContext(), "android.permission.CAMERA")) {
            requestCameraPermission();
            return;
        }
        if (!Environment.getExternalStorageState().equals("mounted")) {
            UiHelper.showError(this, R.string.sdcard_camera_error);
            return;
        }
        File imageDir = getImageDir();
        if (imageDir.exists() || imageDir.mkdirs()) {
            // Each capture gets a new file named from Utils.getCurrentSeconds(). The request 2 result reads
            // the path from cameraFile, so it must stay set until the result returns.
            this.cameraFile = new File(imageDir, String.format("%d.jpg", Integer.valueOf(Utils.getCurrentSeconds())));
            // these models use the in-app camera
            boolean useOwnCamera = Utils.getModel().toUpperCase().contains("SAMSUNG-SM-G900") || Utils.getModel().toUpperCase().contains("SAMSUNG-SM-G870");
            // From API 23 the external camera gets a content uri from this app's .provider
            // FileProvider instead of a file uri. The in-app camera keeps the file uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !useOwnCamera) {
                this.imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", this.cameraFile);
            } else {
                this.imageUri = Uri.fromFile(this.cameraFile);
            }
            try {
                if (useOwnCamera) {
                    Intent intent = new Intent(this, CameraActivity.class);
                    intent.putExtra("MEDIA_EXTRA_OUTPUT", this.imageUri);
                    intent.putExtra("MEDIA_EXTRA_VIDEO_QUALITY", 1);
                    startActivityForResult(intent, 2);
                } else {
                    CameraLauncher.captureImage(this, this.imageUri, 2);
                }
            } catch (Exception e) {
                UiHelper.showErrorMessage(this, "Camera functionality is not supported on this device");
            }
            this.cameraLaunched = true;
            return;
        }
        UiHelper.showError(this, R.string.picture_folder_error);
    }

    /**
     * Starts the in-app editor in draw mode on a new <seconds>.jpg. The result comes back as
     * request code 4, shared with signatures, and the file path is read from imageUri.
     */
    protected void launchDrawing() {
        if (!Environment.getExternalStorageState().equals("mounted")) {
            UiHelper.showError(this, R.string.sdcard_camera_error);
            return;
        }
        File imageDir = getImageDir();
        if (imageDir.exists() || imageDir.mkdirs()) {
            File file = new File(imageDir, String.format("%d.jpg", Integer.valueOf(Utils.getCurrentSeconds())));
            this.imageUri = Uri.fromFile(file);
            Intent intent = new Intent(getApplicationContext(), EditImageActivity.class);
            intent.putExtra("fileUri", this.imageUri);
            intent.putExtra("draw", true);
            startActivityForResult(intent, 4);
            this.cameraLaunched = true;
            return;
        }
        UiHelper.showError(this, R.string.picture_folder_error);
    }

    /**
     * Hands the attachment list and rows to ImagesActivity through static MainApp fields, then
     * waits for request 3. Child screens omit the deleteFile extra.
     */
    protected void launchImages() {
        MainApp.pendingItems = this.binaryDataRecs;
        MainApp.formFieldViews = this.fieldViews;
        Intent intent = new Intent(this, ImagesActivity.class);
        if (!(this instanceof ChildTaskActivity)) {
            intent.putExtra("deleteFile", true);
        }
        startActivityForResult(intent, 3);
    }

    /**
     * Needs a touch screen and mounted storage. The disclaimer, the row label when started from a
     * row, goes to the signature screen, and the file comes back through imageUri as request code
     * 4.
     */
    protected void launchSignature(String disclaimer) {
        if (!Utils.hasTouchscreen(this)) {
            UiHelper.showError(this, R.string.feature_not_supported);
        } else if (!Environment.getExternalStorageState().equals("mounted")) {
            UiHelper.showError(this, R.string.sdcard_camera_error);
        } else {
            File imageDir = getImageDir();
            if (imageDir.exists() || imageDir.mkdirs()) {
                File file = new File(imageDir, String.format("%d.jpg", Integer.valueOf(Utils.getCurrentSeconds())));
                this.imageUri = Uri.fromFile(file);
                Intent intent = new Intent(this, SignatureActivity.class);
                intent.putExtra("fileName", this.imageUri);
                intent.putExtra("disclaimer", disclaimer);
                startActivityForResult(intent, 4);
                this.cameraLaunched = true;
                return;
            }
            UiHelper.showError(this, R.string.picture_folder_error);
        }
    }

    /**
     * Subclasses can override this to put rows somewhere other than fieldParent.
     */
    protected void addFieldView(View view) {
        this.fieldParent.addView(view);
    }

    /**
     * Stamps the gallery icon in the bottom-right corner, sized to 1/14 of the image width and
     * inset by 16 pixels, then rewrites the file as JPEG at quality 100. Example: a 1400x1050
     * image gets a 100x100 icon at (1284, 934). A write failure is printed and leaves the file as
     * it was.
     */
    public void applyWatermark(File file, BaseField baseField) {
        Bitmap bitmap = baseField.loadScaledBitmap(file);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_gallery);
        Bitmap watermarked = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(watermarked);
        canvas.drawBitmap(bitmap, new Matrix(), null);
        int width = bitmap.getWidth() / 14;
        canvas.drawBitmap(Bitmap.createScaledBitmap(icon, width, width, false), (float) ((bitmap.getWidth() - width) - 16), (float) ((bitmap.getHeight() - width) - 16), new Paint());
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            watermarked.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds an 80x80 button before the field for image, signature or drawing rows. A click starts
     * the capture and focuses the row, because onActivityResult attaches the result to the focused
     * row. With bit 128, the first focus starts a capture when the row has no attachment.
     */
    final void setupImageButton(int flags, final BaseField baseField, final FieldTag fieldTag) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(80, 80);
        layoutParams.setMargins(0, 6, 12, 6);
        ImageView imageView = new ImageView(this);
        if (fieldTag.isImage) {
            if ((flags & 128) == 128) {
                fieldTag.autoCapture = true;
            }
            imageView.setImageResource(R.drawable.icon_camera_selector);
            imageView.setLayoutParams(layoutParams);
            imageView.setFocusable(true);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fieldTag.captureAttempted = true;
                    BaseFieldsActivity.this.launchCamera();
                    baseField.focusField();
                }
            });
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    fieldTag.captureAttempted = true;
                    baseField.focusField();
                    // A long press opens the image picker. Request 1091 copies the chosen image
                    // through addImageFromUri.
                    CameraLauncher.pickImage(BaseFieldsActivity.this, 1091);
                    return true;
                }
            });
            baseField.addLeadingView(imageView);
            fieldTag.hasImageButton = true;
            if ((flags & 128) == 128) {
                baseField.getField().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (!fieldTag.captureAttempted && hasFocus && !BaseFieldsActivity.this.hasBinaryFor(fieldTag)) {
                            fieldTag.captureAttempted = true;
                            BaseFieldsActivity.this.launchCamera();
                        }
                    }
                });
            }
        } else if (fieldTag.isSignature) {
            if ((flags & 128) == 128) {
                fieldTag.autoCapture = true;
            }
            imageView.setImageResource(R.drawable.icon_signature_selector);
            imageView.setLayoutParams(layoutParams);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fieldTag.captureAttempted = true;
                    BaseFieldsActivity.this.launchSignature(baseField.label);
                    baseField.focusField();
                }
            });
            baseField.addLeadingView(imageView);
            fieldTag.hasImageButton = true;
            if ((flags & 128) == 128) {
                baseField.getField().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (!fieldTag.captureAttempted && hasFocus && !BaseFieldsActivity.this.hasBinaryFor(fieldTag)) {
                            fieldTag.captureAttempted = true;
                            BaseFieldsActivity.this.launchSignature(baseField.label);
                        }
                    }
                });
            }
        } else if (fieldTag.isDrawing) {
            if ((flags & 128) == 128) {
                fieldTag.autoCapture = true;
            }
            imageView.setImageResource(R.drawable.icon_draw_selector);
            imageView.setLayoutParams(layoutParams);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fieldTag.captureAttempted = true;
                    BaseFieldsActivity.this.launchDrawing();
                    baseField.focusField();
                }
            });
            baseField.addLeadingView(imageView);
            fieldTag.hasImageButton = true;
            if ((flags & 128) == 128) {
                baseField.getField().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (!fieldTag.captureAttempted && hasFocus && !BaseFieldsActivity.this.hasBinaryFor(fieldTag)) {
                            fieldTag.captureAttempted = true;
                            BaseFieldsActivity.this.launchDrawing();
                        }
                    }
                });
            }
        }
    }

    /**
     * Date types 2, 3 and 4 read the default as seconds and store milliseconds: "90" becomes
     * 90000. With no default the picker gets 0 and lastValue gets Long.MIN_VALUE. A non-numeric
     * default throws; buildDataPage logs it and the row gets no edit view. Returns false for other
     * types so the caller adds capture buttons.
     */
    final boolean setupGenericField(FormField formField, BaseField baseField, FieldTag fieldTag) {
        long millis;
        if ((formField.dataType == 2 || formField.dataType == 3 || formField.dataType == 4) && formField.defaultValue != null && formField.defaultValue.length() > 0) {
            millis = Long.parseLong(formField.defaultValue) * 1000L;
        } else {
            millis = 0L;
        }
        DateTimeField dateTimeField = null;
        switch (formField.dataType) {
            case 2:
                dateTimeField = new DateTimeField(this, millis, 2);
                break;
            case 3:
                dateTimeField = new DateTimeField(this, millis, 3);
                break;
            case 4:
                dateTimeField = new DateTimeField(this, millis, 4);
                break;
        }
        if (dateTimeField != null) {
            baseField.lastValue = millis == 0L ? Long.MIN_VALUE : millis;
            baseField.setGenericField(dateTimeField);
            fieldTag.isDate = true;
            return true;
        }
        return false;
    }

    /**
     * Returns the low four precision bits as filter flags, the same as precision & 15. A type 1
     * list without the editable bit 1024 gets 0. Example: precision 1029 (1024 + 5) gives 5.
     */
    public int computeFieldFlags(FormField formField) {
        int flags = 0;
        if (formField.type == 1 && (formField.precision & 1024) == 0) {
            return 0;
        }
        if ((formField.precision & 1) == 1) {
            flags = 1;
        }
        if ((formField.precision & 2) == 2) {
            flags |= 2;
        }
        if ((formField.precision & 4) == 4) {
            flags |= 4;
        }
        return (formField.precision & 8) == 8 ? flags | 8 : flags;
    }

    /**
     * Rebuilds a row's previews from the records at its position, with the repeat index also
     * required in child screens. A read-only image row is marked hasPhoto; other matches are
     * marked hasDrawnImage, which fieldsToHtml uses to decide on images. Only data page mode does
     * this, and errors are logged.
     */
    protected synchronized void updateImages(BaseField baseField, int childIndex) {
        try {
            Logger.log("BaseFieldsActivity.updateImages()");
            if (this.usingDataPage) {
                FieldTag fieldTag = (FieldTag) baseField.getTag();
                Vector uris = new Vector<>();
                if (this instanceof ChildTaskActivity) {
                    for (int i = 0; i < this.binaryDataRecs.size(); i++) {
                        if (this.binaryDataRecs.elementAt(i).type == fieldTag.position && this.binaryDataRecs.elementAt(i).first == childIndex) {
                            uris.add(Uri.parse("file://" + (String) this.binaryDataRecs.elementAt(i).value));
                            if (!this.editable && fieldTag.isImage) {
                                fieldTag.hasPhoto = true;
                            } else {
                                fieldTag.hasDrawnImage = true;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < this.binaryDataRecs.size(); i++) {
                        if (this.binaryDataRecs.elementAt(i).type == fieldTag.position) {
                            uris.add(Uri.parse("file://" + (String) this.binaryDataRecs.elementAt(i).value));
                            if (!this.editable && fieldTag.isImage) {
                                fieldTag.hasPhoto = true;
                            } else {
                                fieldTag.hasDrawnImage = true;
                            }
                        }
                    }
                }
                baseField.addImagePreview(uris);
                updateImagePlaceholder(baseField);
            }
        } catch (Exception e) {
            Logger.log("BaseFieldsActivity.updateImages() caught exception");
            e.printStackTrace();
        }
    }

    /**
     * Contacts load once into MainApp.emailContacts. Without READ_CONTACTS this returns null and
     * queues a permission request, so the list appears on a later call.
     */
    @Override
    public Vector<EmailItem> getComponents() {
        if (PermissionRequester.isGranted(this, "android.permission.READ_CONTACTS")) {
            if (MainApp.emailContacts == null) {
                MainApp.loadContacts(MainApp.getAppContext());
            }
            return MainApp.emailContacts;
        }
        handler.post(() -> retryContactsPermission());
        return null;
    }

    /**
     * Looks for a record at this row position. A childIndex of -1 accepts any repeat index. An
     * empty or null list returns false.
     */
    boolean hasImagesFor(int position, int childIndex) {
        if (this.binaryDataRecs != null && this.binaryDataRecs.size() != 0) {
            for (int i = 0; i < this.binaryDataRecs.size(); i++) {
                StoreRecord storeRecord = this.binaryDataRecs.elementAt(i);
                if (storeRecord.type == position && (childIndex == -1 || storeRecord.first == childIndex)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Enables or disables the row with this field index and its group. On enable, each formula
     * listener gets the row's current value, and the first newly enabled row that takes focus gets
     * it. On disable, focus goes back to compositeField. A negative index does nothing.
     */
    public void setFieldGroupEnabled(CompositeField compositeField, int fieldIndex, boolean enabled) {
        if (fieldIndex < 0) {
            return;
        }
        Vector fieldsInGroup = getFieldsInGroup(fieldIndex);
        boolean focused = false;
        for (int i = 0; i < fieldsInGroup.size(); i++) {
            CompositeField groupField = (CompositeField) fieldsInGroup.elementAt(i);
            if (groupField.isEnabled() != enabled) {
                groupField.setEnabled(enabled);
                if (enabled && groupField.valueListeners != null) {
                    Logger.log("Field to be enabled has expression listeners: " + groupField.valueListeners.size() + " : "
                            + groupField.getLabel());
                    for (int j = 0; j <= groupField.valueListeners.size() - 1; j++) {
                        Logger.log("Expression updating with: " + groupField.getMaskedValue());
                        groupField.valueListeners.elementAt(j).setValue(groupField.getValueText(true));
                    }
                }
                if (enabled && !focused) {
                    focused = groupField.focusField();
                }
            }
        }
        if (!enabled) {
            compositeField.focusField();
        }
    }

    /**
     * Throws on the first failing row, with the message as the exception text. Auto-capture rows
     * show the error dialog themselves and throw a fixed placeholder text. Other rows post a focus
     * request and put the real message in the exception. Legacy mode checks bit i of requiredMask
     * against empty text or an empty choice.
     */
    protected void validateRequiredFields(int requiredMask, int childIndex) throws Exception {
        String requiredFormat = getString(R.string.field_must_have_value);
        if (!this.usingDataPage) {
            int bit = 1;
            for (int i = 0; i < this.fieldViews.length; i++, bit <<= 1) {
                FieldTag fieldTag = (FieldTag) this.fieldViews[i].getTag();
                boolean marked = (requiredMask & bit) == bit;
                String error = "no error";
                if (marked && !this.fieldViews[i].hasChoices && this.fieldViews[i].getText().trim().length() == 0 && this.fieldViews[i].required) {
                    String message = String.format(requiredFormat, this.fieldViews[i].getLabel());
                    if (fieldTag.autoCapture) {
                        final BaseField field = this.fieldViews[i];
                        showFieldError(message, new Runnable() {
                            @Override
                            public void run() {
                                field.focusField();
                            }
                        });
                    } else {
                        final int index = i;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                BaseFieldsActivity.this.fieldViews[index].focusField();
                            }
                        });
                        error = message;
                    }
                    throw new Exception(error);
                }
                if (marked && this.fieldViews[i].hasChoices && this.fieldViews[i].getChoice(true).trim().length() == 0) {
                    String message = String.format(requiredFormat, this.fieldViews[i].getLabel());
                    if (fieldTag.autoCapture) {
                        final BaseField field = this.fieldViews[i];
                        showFieldError(message, new Runnable() {
                            @Override
                            public void run() {
                                field.focusField();
                            }
                        });
                    } else {
                        try {
                            final BaseField field = this.fieldViews[i];
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    field.focusField();
                                }
                            });
                        } catch (Exception e) {
                        }
                        error = message;
                    }
                    throw new Exception(error);
                }
            }
            return;
        }
        // Data page checks run in row order for active rows: US-masked phone numbers with 1 to 9
        // digits, empty required rows, rows missing a required attachment, and required US numbers
        // with fewer than 10 digits. Example: "(555) 12" has 5 digits and fails.
        int i = 0;
        while (i < this.fieldViews.length) {
            FormField formField = (FormField) this.currentPage.formulas.elementAt(i);
            FieldTag fieldTag = (FieldTag) this.fieldViews[i].getTag();
            if (this.fieldViews[i].isEnabled() || fieldTag.alwaysActive) {
                if ("US".equals(formField.mask)) {
                    String text = this.fieldViews[i].getText().toString();
                    StringBuffer stringBuffer = new StringBuffer();
                    for (char c : text.toCharArray()) {
                        if (Character.isDigit(c)) {
                            stringBuffer.append(c);
                        }
                    }
                    if (stringBuffer.length() > 0 && stringBuffer.length() < 10) {
                        String message = String.format("US phone fields require 10 digits", formField.name);
                        try {
                            final BaseField field = this.fieldViews[i];
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    field.focusField();
                                }
                            });
                        } catch (Exception e) {
                        }
                        throw new Exception(message);
                    }
                }
            }
            boolean active = this.fieldViews[i].isEnabled() || fieldTag.alwaysActive;
            String error = "auto capture error";
            if (active && fieldTag.isRequired && this.fieldViews[i].isEmptyField()) {
                String message = String.format(requiredFormat, formField.name);
                if (fieldTag.autoCapture) {
                    final BaseField field = this.fieldViews[i];
                    showFieldError(message, new Runnable() {
                        @Override
                        public void run() {
                            field.focusField();
                        }
                    });
                } else {
                    try {
                        final BaseField field = this.fieldViews[i];
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                field.focusField();
                            }
                        });
                    } catch (Exception e) {
                    }
                    error = message;
                }
                throw new Exception(error);
            }
            // i is passed as the row position, which matches fieldTag.position in data page mode.
            if (active && fieldTag.requiresAttachment && !hasImagesFor(i, childIndex)) {
                String kind = "";
                if (fieldTag.isImage) {
                    kind = "image";
                } else if (fieldTag.isSignature) {
                    kind = "signature";
                } else if (fieldTag.isDrawing) {
                    kind = "drawing";
                }
                String message = String.format(getString(R.string.field_must_have_value1), formField.name, kind);
                if (fieldTag.autoCapture) {
                    final BaseField field = this.fieldViews[i];
                    showFieldError(message, new Runnable() {
                        @Override
                        public void run() {
                            field.focusField();
                        }
                    });
                } else {
                    try {
                        final BaseField field = this.fieldViews[i];
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                field.focusField();
                            }
                        });
                    } catch (Exception e) {
                    }
                    error = message;
                }
                throw new Exception(error);
            }
            if (active && fieldTag.isRequired) {
                if ("US".equals(formField.mask) && this.fieldViews[i].getText().replaceAll("[^0-9]", "").length() < 10) {
                    String message = String.format(getString(R.string.field_must_have_ptn), formField.name);
                    try {
                        final BaseField field = this.fieldViews[i];
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                field.focusField();
                            }
                        });
                    } catch (Exception e) {
                    }
                    throw new Exception(message);
                }
            }
            i++;
        }
    }

    /**
     * Clears every row, allows auto-capture again, resets dropdowns, and locks dependent rows with
     * lockedIndexes again, then rebuilds formulas so results match the cleared values.
     */
    protected void resetFields() {
        for (int i = 0; i < this.fieldViews.length; i++) {
            this.fieldViews[i].clearValue(i);
            this.fieldViews[i].setDirty(false);
            FieldTag fieldTag = (FieldTag) this.fieldViews[i].getTag();
            if (fieldTag != null) {
                fieldTag.captureAttempted = false;
                if (fieldTag.isChoice) {
                    this.fieldViews[i].resetDropDown();
                }
            }
            if (this.fieldViews[i].dependent && ((CompositeField) this.fieldViews[i]).lockedIndexes != null) {
                this.fieldViews[i].setEnabled(false);
            }
        }
        refreshExpressions();
    }

    /**
     * Deletes the template for this task and page. On success the rows are cleared; otherwise the
     * no-template error is shown.
     */
    protected void clearTemplate() {
        if (FormTemplateStore.deleteTemplate(this.fieldSet.taskId, this.pageIndex)) {
            resetFields();
            UiHelper.showMessage(this, getString(R.string.template), getString(R.string.template_cleared));
            return;
        }
        UiHelper.showError(this, R.string.no_template_error);
    }

    /**
     * Results other than RESULT_OK are ignored. Codes: 1 scanner app, 2 camera, 3 images screen, 4
     * signature or drawing, 5 image edit, 1091 picker. Capture results go to the focused row, so
     * the launcher focuses it first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Logger.log("BaseFieldsActivity.onActivityResult requestCode == " + String.valueOf(requestCode));
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 1) {
            handleScan(intent.getStringExtra("SCAN_RESULT"));
        } else if (requestCode == 2) {
            BaseField currentField = getCurrentField();
            if (currentField != null) {
                try {
                    FieldTag fieldTag = (FieldTag) currentField.getTag();
                    if (fieldTag.autoCapture && !fieldTag.isChoice) {
                        updateImagePlaceholder(currentField);
                    }
                    fieldTag.hasPhoto = true;
                    String absolutePath = this.cameraFile.getAbsolutePath();
                    // A second result for the same file path adds no second record.
                    for (StoreRecord storeRecord : this.binaryDataRecs) {
                        if (storeRecord.value.equals(absolutePath)) {
                            Logger.log("onActivityResult() error - bdr fileName already exists, skipping");
                            return;
                        }
                    }
                    Logger.log(String.format("Create file:%s", absolutePath));
                    onFileCreated(absolutePath);
                    StoreRecord record = new StoreRecord(fieldTag.position, absolutePath);
                    record.index = fieldTag.fieldIndex;
                    if (this instanceof ChildTaskActivity) {
                        record.first = ((ChildTaskActivity) this).repeatIndex;
                    }
                    record.last = fieldTag.pageIndex;
                    this.binaryDataRecs.add(record);
                    updateImages(currentField, this.repeatIndex);
                } catch (Exception e) {
                    Logger.log("onActivityResult() exception - " + e.toString());
                    UiHelper.showException(this, e);
                }
            }
        } else if (requestCode == 3) {
            if (intent != null && intent.hasExtra("imageDeleted")) {
                this.imageDeleted = true;
            }
        } else if (requestCode == 4) {
            BaseField currentField = getCurrentField();
            if (currentField != null) {
                try {
                    FieldTag fieldTag = (FieldTag) currentField.getTag();
                    if (fieldTag.autoCapture && !fieldTag.isChoice) {
                        updateImagePlaceholder(currentField);
                    }
                    fieldTag.hasDrawnImage = true;
                    String path = this.imageUri.getPath();
                    Logger.log(String.format("Create file:%s", path));
                    onFileCreated(path);
                    StoreRecord record = new StoreRecord(fieldTag.position, path);
                    record.index = fieldTag.fieldIndex;
                    if (this instanceof ChildTaskActivity) {
                        record.first = ((ChildTaskActivity) this).repeatIndex;
                    }
                    record.last = fieldTag.pageIndex;
                    this.binaryDataRecs.add(record);
                    updateImages(currentField, this.repeatIndex);
                } catch (Exception e) {
                    UiHelper.showException(this, e);
                }
            }
        } else if (requestCode == 5) {
            updateImages(this.editingField, this.repeatIndex);
        } else if (requestCode == 1091) {
            // The picked image's record is tied to the focused row, which the long-press handler
            // focused before opening the picker.
            BaseField currentField = getCurrentField();
            ((FieldTag) currentField.getTag()).hasPhoto = true;
            addImageFromUri(currentField, intent.getData());
        }
    }

    /**
     * Stops at once if first-time setup has not finished. Otherwise reads the title, fieldSetId,
     * isNewTask and timestamp extras and resolves the field set.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Logger.log("BaseFieldsActivity.onCreate()");
        Logger.log("BaseFieldsActivity.onCreate(): MainApp.firstSetupCompleted = " + MainApp.firstSetupCompleted);
        if (!MainApp.firstSetupCompleted) {
            Logger.log("BaseFieldsActivity.onCreate(): !MainApp.firstSetupCompleted finishing BaseFieldsActivity");
            finish();
            return;
        }
        Logger.log("BaseFieldsActivity.onCreate() this should not be here if !MainApp.firstSetupCompleted");
        Intent intent = getIntent();
        setPageTitle(intent.getStringExtra("title"));
        long fieldSetId = intent.getLongExtra("fieldSetId", -1L);
        this.isNewTask = intent.getBooleanExtra("isNewTask", true);
        this.timestamp = intent.getLongExtra("timestamp", 0L);
        if (!this.isNewTask) {
            // Retries the archive lookup until the record appears, logging every 20th try. After
            // about 4000 tries the screen finishes.
            int i = 0;
            while (this.fieldSetValue == null) {
                System.out.println("BaseFieldsActivity.onCreate(): fieldSetValue == null");
                if (i % 20 == 0) {
                    Logger.log("BaseFieldsActivity.onCreate(): fieldSetValue == null");
                }
                this.fieldSetValue = FieldValueStore.findByArchiveId(this.timestamp);
                if (i > 4000) {
                    finish();
                    return;
                }
                i++;
            }
            this.fieldSet = this.fieldSetValue.fieldSet;
            // A saved record without its own field set falls back to the id from the intent.
            if (this.fieldSet == null) {
                this.fieldSet = FieldSetStore.getInstance().findById(fieldSetId);
            }
        } else {
            this.fieldSet = FieldSetStore.getInstance().findById(fieldSetId);
        }
        // Starts with no attachments; initFields may replace this for a read-only saved record.
        this.binaryDataRecs = new Vector<>();
        this.buttonOne = (Button) findViewById(R.id.button_one);
        this.buttonTwo = (Button) findViewById(R.id.button_two);
        this.fieldParent = (ViewGroup) findViewById(R.id.field_parent);
        UiHelper.setKeyboardVisible(this, true);
        setUpForegroundDispatch();
    }

    /**
     * Ids 101 to 105 are camera, signature, images, barcode and preview. onPrepareOptionsMenu
     * hides them by context and onOptionsItemSelected handles them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 101, 0, R.string.camera);
        menu.add(0, 102, 0, R.string.signature);
        menu.add(0, 103, 0, R.string.images);
        menu.add(0, 104, 0, R.string.barcode);
        menu.add(0, 105, 0, R.string.preview);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.log("keycode:" + String.valueOf(keyCode));
        // With a scanner connected, the hardware camera key triggers a scan instead of its usual
        // action.
        if (keyCode != KeyEvent.KEYCODE_CAMERA || barcodeScanner == null) {
            return super.onKeyDown(keyCode, event);
        }
        Logger.log("Trigger scan");
        barcodeScanner.trigger();
        return true;
    }

    /**
     * A text/plain NDEF tag found while the screen is on top is read off the UI thread by
     * NfcTagReader.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if ("android.nfc.action.NDEF_DISCOVERED".equals(intent.getAction()) && "text/plain".equals(intent.getType())) {
            Tag tag = (Tag) intent.getParcelableExtra("android.nfc.extra.TAG");
            new NfcTagReader().execute(new Tag[]{tag});
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        int itemId = item.getItemId();
        if (itemId == 101) {
            launchCamera();
            return true;
        } else if (itemId == 102) {
            launchSignature(null);
            return true;
        } else if (itemId == 103) {
            launchImages();
            return true;
        } else if (itemId == 104) {
            // The external scanner result returns as request code 1 and passes through handleScan.
            CameraLauncher.scanBarcode(this, 1);
            return true;
        } else if (itemId != 105) {
            return false;
        } else {
            // The preview screen gets the page rendered by fieldsToHtml as its html extra.
            fieldsToHtml();
            Intent intent = new Intent(this, FormPreviewActivity.class);
            intent.putExtra("html", fieldsToHtml());
            intent.putExtra("type", "Form Preview");
            startActivity(intent);
            return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseBarcodeScanner();
    }

    /**
     * In data page mode, camera and signature show only when the focused row is of that kind.
     * Barcode needs a scanner app and a focused row with barcodeEnabled. Images shows only in
     * legacy mode when attachments exist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        FieldTag fieldTag = null;
        LinearLayout currentField = getCurrentField();
        if (currentField != null) {
            fieldTag = (FieldTag) currentField.getTag();
        }
        if (this.usingDataPage) {
            if (fieldTag != null) {
                menu.findItem(101).setVisible(fieldTag.isImage);
                menu.findItem(102).setVisible(fieldTag.isSignature);
            } else {
                menu.findItem(101).setVisible(false);
                menu.findItem(102).setVisible(false);
            }
        }
        if (CameraLauncher.isScannerAvailable(this) && fieldTag != null && fieldTag.barcodeEnabled) {
            menu.findItem(104).setVisible(true);
        } else {
            menu.findItem(104).setVisible(false);
        }
        if (this.binaryDataRecs.size() > 0 && !this.usingDataPage) {
            if (this.binaryDataRecs.size() > 0 && !this.usingDataPage) {
                menu.findItem(103).setVisible(true);
            }
        } else {
            menu.findItem(103).setVisible(false);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        initBarcodeScanner();
    }

    /**
     * Builds an HTML table of active, visible rows, headed by the page or field set name. A row is
     * added only when it has a value, so empty rows are left out, while labels and repeat groups
     * are always added. Passwords show one bullet per character, and attachments are inlined as
     * base64 JPEG. Any error or out-of-memory returns "".
     */
    public String fieldsToHtml() {
        try {
            StringBuilder sb = new StringBuilder();
            int length = this.fieldViews.length;
            String title = this.usingDataPage ? this.currentPage.name : this.fieldSet.name;
            sb.append("<table border='1' cellspacing='0' width='100%'>");
            sb.append("<tr bgcolor='#b0c4d1'><td align='center' colspan='2'><font size='5'><b>" + title
                    + "</b></font></td></tr>");
            for (int i = 0; i < length; i++) {
                StringBuilder row = new StringBuilder();
                BaseField baseField = this.fieldViews[i];
                FieldTag fieldTag = (FieldTag) baseField.getTag();
                FormField formField = null;
                if (this.usingDataPage) {
                    formField = (FormField) this.currentPage.formulas.elementAt(i);
                }
                if ((!this.usingDataPage || baseField.isEnabled() || fieldTag.alwaysActive) && !baseField.hidden) {
                    boolean hasValue = false;
                    if (!fieldTag.isRepeatGroup) {
                        if (this.usingDataPage) {
                            if (fieldTag.isLabel) {
                                row.append("<tr><td align='center' colspan='2'>" + formField.name + "</td></tr>");
                                hasValue = true;
                            } else {
                                row.append("<tr><td valign='top' width ='50%'>" + formField.name + "</td>");
                            }
                        } else {
                            row.append("<tr><td valign='top' width ='50%'>" + this.fieldSet.fieldNames.elementAt(i) + "</td>");
                        }
                    }
                    if (fieldTag.isChoice) {
                        Vector selected = baseField.getChoiceList(false);
                        if (selected == null || selected.size() <= 0) {
                            row.append("<td></td></tr>");
                        } else {
                            StringBuilder items = new StringBuilder();
                            for (int j = 0; j < selected.size(); j++) {
                                if (this.usingDataPage) {
                                    items.append("&#149; " + (String) selected.elementAt(j) + "<br />");
                                } else {
                                    items.append("&#149; " + ((String) selected.elementAt(j)).trim() + "<br />");
                                }
                            }
                            row.append("<td>" + items.toString() + "</td></tr>");
                            hasValue = true;
                        }
                    } else if (fieldTag.isCheckboxes) {
                        Vector checked = baseField.getCheckedChoices(false);
                        if (checked == null || checked.size() <= 0) {
                            row.append("<td></td></tr>");
                        } else {
                            StringBuilder items = new StringBuilder();
                            for (int j = 0; j < checked.size(); j++) {
                                items.append("&#149; " + checked.elementAt(j) + "<br />");
                            }
                            row.append("<td>" + items.toString() + "</td></tr>");
                            hasValue = true;
                        }
                    } else if (fieldTag.isRadio) {
                        String radioValue = baseField.getRadioValue(false);
                        if (radioValue.length() > 0) {
                            row.append("<td>" + radioValue + "</td></tr>");
                            hasValue = true;
                        }
                    } else if (fieldTag.isRepeatGroup) {
                        row.append("<tr bgcolor='#b0c4d1'><td align='center' colspan='2'><font size='4'><b>"
                                + formField.name + "</b></font></td></tr>");
                        // The repeat group's page index goes to getExtraHtml, which subclasses use
                        // to add the repeated records.
                        row.append(getExtraHtml(((CompositeField) baseField).selectionId));
                        hasValue = true;
                    } else if (!fieldTag.isLabel) {
                        if (fieldTag.isDate) {
                            if (baseField.getDateHTML() == null) {
                                row.append("<td></td></tr>");
                            } else {
                                row.append("<td>" + baseField.getDateHTML() + "</td></tr>");
                                hasValue = true;
                            }
                        } else if (fieldTag.isMaskedField) {
                            String maskedValue = baseField.getValueText(true);
                            // A masked value equal to the empty phone template counts as no value.
                            if (maskedValue.length() > 0 && !maskedValue.equals("(___) ___-____")) {
                                if (fieldTag.isPassword) {
                                    row.append("<td>" + baseField.getValueText(true).replaceAll(".", "&#149;") + "</td></tr>");
                                } else {
                                    row.append("<td>" + baseField.getValueText(true) + "</td></tr>");
                                }
                                hasValue = true;
                            }
                        } else {
                            String text = baseField.getText();
                            if (text.length() > 0) {
                                if (this.usingDataPage) {
                                    if (fieldTag.isPassword) {
                                        row.append("<td>" + text.replaceAll(".", "&#149;"));
                                    } else {
                                        row.append("<td>" + text);
                                    }
                                } else {
                                    row.append("<td>" + text.trim());
                                }
                                hasValue = true;
                            }
                            if (fieldTag.hasPhoto || fieldTag.hasDrawnImage) {
                                StringBuilder images = new StringBuilder("<div>");
                                boolean found = false;
                                for (int j = 0; j < this.binaryDataRecs.size(); j++) {
                                    StoreRecord storeRecord = this.binaryDataRecs.elementAt(j);
                                    // Records are matched by row position; here i is the row
                                    // index.
                                    if (storeRecord.type == i) {
                                        String encoded = Utils.encodeImageBase64((String) storeRecord.value);
                                        if (encoded != null) {
                                            images.append("<img style='border:5px solid white' src='data:image/jpeg;base64,"
                                                    + encoded + "'>");
                                        }
                                        found = true;
                                    }
                                }
                                if (found) {
                                    row.append(images.toString() + "</div>");
                                    hasValue = true;
                                }
                            }
                            row.append("</td></tr>");
                        }
                    }
                    if (hasValue) {
                        sb.append(row);
                    }
                }
            }
            // Legacy screens also add the child record rows for this field set's sortKey.
            if (!this.usingDataPage) {
                sb.append(ChildTaskActivity.buildRecordsHtml(-1, this.fieldSet.sortKey, this.fieldSet.fieldNamesExtra));
            }
            return sb.append("</table>").toString();
        } catch (OutOfMemoryError e) {
            Logger.log("Error in fieldsToHTML(): " + e);
        } catch (Exception e) {
            Logger.log("Error in fieldsToHTML(): " + e);
        }
        return "";
    }

    /**
     * Builds the submission XML. Data page mode writes an fd root with the app instance id, the
     * child record count plus attachment count, and the field set timestamp, plus one field
     * element per row. Legacy mode writes a d root holding a comma list. Returns null when no row
     * produced data.
     */
    protected StringBuffer fieldsToString() {
        StringBuffer stringBuffer = new StringBuffer(XmlBuilder.HEADER);
        int length = this.fieldViews.length;
        Vector emails = new Vector<>();
        if (this.usingDataPage) {
            int recordCount = TaskActivity.countChildRecords() + this.binaryDataRecs.size();
            XmlBuilder.startTag(stringBuffer, "fd u=\"" + Utils.getAppInstanceId() + "\" b=\"" + recordCount + "\" v=\"" + this.fieldSet.timestamp + "\"");
        } else {
            XmlBuilder.startTag(stringBuffer, "d");
        }
        int i = 0;
        boolean hasData = false;
        for (; i < length; i++) {
            StringBuffer value = new StringBuffer(XmlBuilder.HEADER);
            BaseField baseField = this.fieldViews[i];
            FieldTag fieldTag = (FieldTag) baseField.getTag();
            // With use_print_form at 1 every row is written. Otherwise only active rows that are
            // not hidden.
            if (settings.getInt("use_print_form") == 1 || (!this.usingDataPage || baseField.isEnabled() || fieldTag.alwaysActive) && !baseField.hidden) {
                if (fieldTag.isChoice) {
                    Vector selected = baseField.getChoiceList(false);
                    // Addresses from email lists are gathered without duplicates for the eml
                    // attribute.
                    if (baseField.isEmailField()) {
                        for (int j = 0; j < selected.size(); j++) {
                            if (!emails.contains(selected.elementAt(j))) {
                                emails.addElement(selected.elementAt(j));
                            }
                        }
                    }
                    if (selected != null && selected.size() > 0) {
                        if (this.usingDataPage) {
                            XmlBuilder.appendList(value, selected);
                            value = wrapWithFieldTag(value, fieldTag.fieldIndex);
                        } else {
                            try {
                                value.append(XmlBuilder.escapeText(((String) selected.elementAt(0)).trim()));
                            } catch (Exception e) {
                            }
                        }
                    }
                } else if (fieldTag.isCheckboxes) {
                    XmlBuilder.appendList(value, baseField.getCheckedChoices(false));
                    value = wrapWithFieldTag(value, fieldTag.fieldIndex);
                } else if (fieldTag.isRadio) {
                    if (this.usingDataPage) {
                        value = wrapWithFieldTag(value.append(XmlBuilder.escapeText(baseField.getRadioValue(false))), fieldTag.fieldIndex);
                    } else {
                        value.append(XmlBuilder.escapeText(baseField.getRadioValue(false).trim()));
                    }
                } else if (fieldTag.isRepeatGroup) {
                    XmlBuilder.openTagIndexed(value, "field", fieldTag.fieldIndex);
                    try {
                        appendExtra(value, ((CompositeField) baseField).selectionId);
                    } catch (Exception e) {
                        Logger.log("Error in BaseFieldsActivity.fieldsToString():" + Utils.getErrorMessage(e));
                    }
                    XmlBuilder.closeTag(value, "field");
                } else if (!fieldTag.isLabel) {
                    if (fieldTag.isDate) {
                        value = wrapWithFieldTag(value.append(baseField.getDate()), fieldTag.fieldIndex);
                    } else if (fieldTag.isMaskedField) {
                        value = wrapWithFieldTag(value.append(baseField.getValueText(true)), fieldTag.fieldIndex);
                    } else if (this.usingDataPage) {
                        value = wrapWithFieldTag(value.append(XmlBuilder.escapeText(baseField.getText())), fieldTag.fieldIndex);
                    } else {
                        value.append(XmlBuilder.escapeText(baseField.getText().trim()));
                    }
                }
                if (value.length() > 0) {
                    stringBuffer.append(value);
                    hasData = true;
                }
                if (!this.usingDataPage) {
                    stringBuffer.append(',');
                }
            }
        }
        // The eml attribute is inserted at character offset 4 of the buffer, with addresses
        // separated by semicolons.
        if (emails.size() > 0) {
            StringBuffer emailAttribute = new StringBuffer();
            emailAttribute.append("eml=\"");
            for (int j = 0; j < emails.size(); j++) {
                emailAttribute.append(XmlBuilder.escapeText((String) emails.elementAt(j)));
                if (j < emails.size() - 1) {
                    emailAttribute.append(";");
                }
            }
            stringBuffer.insert(4, emailAttribute.append("\" "));
        }
        if (!hasData) {
            return null;
        }
        // Each written row already ended with a comma. Commas are added until there are ten slots,
        // then the last one is dropped. Example: rows a, b, c give "a,b,c" plus seven more commas.
        if (!this.usingDataPage) {
            // the legacy format always carries ten comma separated values
            for (; i < 10; i++) {
                stringBuffer.append(',');
            }
            stringBuffer.setLength(stringBuffer.length() - 1);
            XmlBuilder.endTag(stringBuffer, "d");
        } else {
            XmlBuilder.endTag(stringBuffer, "fd");
        }
        return stringBuffer;
    }

    public boolean handleScan(String code) {
        return setFieldValue(code, null, true);
    }

    /**
     * Writes a scanned or read value into baseField, or the focused row when null. A list first
     * tries an existing option; otherwise the value must pass the character filter and is set as
     * new text or choice. changed is true only on those two write paths, and then focus moves to
     * the next row.
     */
    public boolean setFieldValue(String value, BaseField baseField, boolean moveToNext) {
        if (baseField == null) {
            baseField = getCurrentField();
        }
        boolean changed = false;
        if (baseField != null) {
            try {
                if (baseField.hasChoices) {
                    if (!baseField.selectChoice(value) && !checkInputConstraint(value, ((MultiSelectField) baseField.getField()).getEditField())) {
                        baseField.setChoice(value, false);
                        changed = true;
                    }
                } else if (!checkInputConstraint(value, baseField.getField())) {
                    baseField.setText(value);
                    changed = true;
                }
                baseField.setDirty(true);
                if (moveToNext) {
                    int next = ((FieldTag) baseField.getTag()).position + 1;
                    if (next < this.fieldViews.length) {
                        BaseField nextField = this.fieldViews[next];
                        if (nextField != null) {
                            nextField.focusField();
                        }
                    }
                }
            } catch (Exception e) {
                Logger.log(e.toString());
            }
        }
        return changed;
    }

    public void showImage(final View view) {
        // The preview view sits three levels below its BaseField, and its tag holds the file uri.
        final BaseField baseField = (BaseField) view.getParent().getParent().getParent();
        final FieldTag fieldTag = (FieldTag) baseField.getTag();
        final Uri uri = Uri.parse(view.getTag().toString());
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = layoutInflater.inflate(R.layout.custom_image_dialog, (ViewGroup) findViewById(R.id.layout_root));
        ImageView imageView = (ImageView) dialogView.findViewById(R.id.custom_image);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        // size is the smaller screen side. The image is scaled so its shorter side equals it:
        // 4000x3000 on a 1080x2340 screen gives a scale of 0.36 and a 1440x1080 bitmap.
        int size = displayMetrics.heightPixels;
        int widthPixels = displayMetrics.widthPixels;
        if (size >= widthPixels) {
            size = widthPixels;
        }
        try {
            Bitmap bitmap = baseField.loadScaledBitmap(new File(new URI(view.getTag().toString().replace(" ", "%20"))));
            Double scale = bitmap.getHeight() < bitmap.getWidth() ? Double.valueOf(((double) size) / bitmap.getHeight()) : Double.valueOf(((double) size) / bitmap.getWidth());
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
            imageView.setImageBitmap(scaledBitmap);
            if (scaledBitmap != bitmap) {
                bitmap.recycle();
            }
        } catch (URISyntaxException e) {
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                BaseFieldsActivity.this.imageDialogState = 0;
            }
        });
        // Signatures can be viewed or deleted but not edited. Edit opens the editor as request 5,
        // which refreshes editingField.
        if (!fieldTag.isSignature) {
            builder.setNeutralButton(R.string.edit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    BaseFieldsActivity.this.imageDialogState = 0;
                    if (!Utils.hasTouchscreen(MainApp.getAppContext())) {
                        Toast.makeText(MainApp.getAppContext(), R.string.feature_not_supported, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    BaseFieldsActivity.this.editingField = (BaseField) view.getParent().getParent().getParent();
                    Intent intent = new Intent(BaseFieldsActivity.this.getApplicationContext(), EditImageActivity.class);
                    intent.putExtra("fileUri", uri);
                    BaseFieldsActivity.this.startActivityForResult(intent, 5);
                }
            });
        }
        builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                BaseFieldsActivity.this.confirmDeleteImage(view, uri);
                BaseFieldsActivity.this.imageDialogState = 0;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                BaseFieldsActivity.this.imageDialogState = 0;
            }
        });
        builder.show();
    }

    /**
     * Keeps records whose repeat index equals childIndex, in their original order.
     */
    protected Vector<StoreRecord> filterByTask(Vector<StoreRecord> records, int childIndex) {
        Vector<StoreRecord> filtered = new Vector<>();
        for (int i = 0; i < records.size(); i++) {
            if (records.elementAt(i).first == childIndex) {
                filtered.addElement(records.elementAt(i));
            }
        }
        return filtered;
    }

    /**
     * App-specific external files folder. All capture and picker files are written here.
     */
    public File getImageDir() {
        return MainApp.getAppContext().getExternalFilesDir(null);
    }

    /**
     * Differs from getCurrentField in using findNearestField instead of findTopField on the
     * focused view.
     */
    protected BaseField getFocusedField() {
        View currentFocus = getCurrentFocus();
        return currentFocus != null ? BaseField.findNearestField(currentFocus) : null;
    }

    /**
     * Returns the first row with this field index, followed by the other rows of its group when
     * groupIndex is 0 or more. No match gives an empty vector.
     */
    public Vector getFieldsInGroup(int fieldIndex) {
        Vector fields = new Vector<>();
        int i = 0;
        FieldTag fieldTag;
        while (true) {
            if (i >= this.fieldViews.length) {
                return fields;
            }
            fieldTag = (FieldTag) this.fieldViews[i].getTag();
            if (fieldTag != null && fieldTag.fieldIndex == fieldIndex) {
                break;
            }
            i++;
        }
        fields.addElement(this.fieldViews[i]);
        if (fieldTag.groupIndex >= 0) {
            collectFieldsInGroup(fields, fieldTag.groupIndex, fieldTag.fieldIndex);
        }
        return fields;
    }

    protected BaseField getCurrentField() {
        View currentFocus = getCurrentFocus();
        return currentFocus != null ? BaseField.findTopField(currentFocus) : null;
    }

    /**
     * Hooks that default to empty for subclasses. buildExpressionNode reads getChildFieldSets for
     * child page references, and refreshExpressions uses getExpressionValues in child screens.
     */
    Vector<Formula.FormulaNode> getExpressionValues() {
        return null;
    }

    protected void onFileCreated(String fileName) {
    }

    public void onPageChanged(int pageIndex) {
    }

    protected void appendExtra(StringBuffer xml, int pageIndex) {
    }

    protected String getExtraHtml(int pageIndex) {
        return null;
    }

    Vector<PageGroup> getChildFieldSets() {
        return null;
    }

    /**
     * Reads the first NDEF text record off the UI thread and puts it into the focused row.
     */
    public class NfcTagReader extends AsyncTask<Tag, Void, String> {

        private String readNdefText(NdefRecord ndefRecord) throws UnsupportedEncodingException {
            byte[] payload = ndefRecord.getPayload();
            // status byte: bit 7 selects the encoding, the low six bits hold the language code length
            String encoding = (payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16";
            int languageLength = payload[0] & 0x3F;
            // Example: status byte 0x02 means UTF-8 with a 2-byte language code, so the text
            // starts at byte 3.
            return new String(payload, languageLength + 1, payload.length - languageLength - 1, encoding);
        }

        @Override
        protected String doInBackground(Tag... tags) {
            // Ndef.get returns null for tags that are not NDEF formatted.
            Ndef ndef = Ndef.get(tags[0]);
            if (ndef == null) {
                return null;
            }
            // Uses the message cached when the tag was found, so no tag I/O happens here.
            NdefRecord[] records = ndef.getCachedNdefMessage().getRecords();
            for (NdefRecord ndefRecord : records) {
                // Only RTD_TEXT records are read, and the first one that decodes is returned.
                if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
                    try {
                        return readNdefText(ndefRecord);
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String text) {
            // onPostExecute runs on the UI thread, so the focused row can be read and set here.
            BaseField field = BaseFieldsActivity.this.getCurrentField();
            if (text != null && field != null) {
                field.setText(text);
            }
        }
    }
}

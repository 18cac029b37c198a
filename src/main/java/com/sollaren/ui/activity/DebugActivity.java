/*
 * Shows the logger's debug text and offers a menu to refresh it, email zipped log files, send the
 * last error report, or repoint the server address behind a PIN prompt. Zipping and sending both
 * build their paths from logDirectory. The URL dialogs write the choice to UrlStore and then close
 * this screen, clearing back to the main menu.
 */
package com.sollaren.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet.helper.CameraLauncher;
import com.sollaren.mcomet2.R;
import com.sollaren.util.ErrorReporter;
import com.sollaren.util.Logger;
import com.sollaren.util.Utils;

import app.store.UrlStore;
import app.ui.UiHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DebugActivity extends BaseActivity {

    private TextView contentView;
    private String debugInfo;
    /**
     * Read once when the activity is constructed. The two log file names and the zip name are all
     * built on it.
     */
    String logDirectory = Utils.getExternalFilesDirectory().getAbsolutePath();

    public DebugActivity() {
        super(R.layout.text_activity, R.string.debug);
    }

    /**
     * Finishes this screen and starts the main menu with CLEAR_TOP, so any activities above an
     * existing main menu instance are removed.
     */
    private void restartToMainMenu() {
        finish();
        Intent intent = new Intent(this, MainMenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Rebuilds the zip on every call before attaching it. The file is shared through a
     * FileProvider whose authority is the package name plus ".provider", and the given content
     * goes along as the message body.
     */
    private void sendLogs(Context ctx, String sendTo, String logSubject, String logContent) {
        zipLogFiles();
        ArrayList<Uri> fileList = new ArrayList<Uri>();

        File logFile = new File(logDirectory + "/mcometdebuglogs" + ".zip");
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".provider", logFile);
        fileList.add(uri);

        CameraLauncher.sendEmailWithAttachments(ctx, "Debug Logs:", new String[]{sendTo}, logSubject, logContent, fileList);
    }

    /**
     * The typed URL is trimmed. An empty or blank entry leaves the stored URL as it was and keeps
     * this screen open.
     */
    private void showManualUrlDialog() {
        LayoutInflater inflater = (LayoutInflater) MainApp.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.manully_entered_url_dialog, (ViewGroup) findViewById(R.id.root));
        final EditText url = (EditText) layout.findViewById(R.id.url);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.manually_entered);
        builder.setView(layout);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String newUrl = url.getText().toString().trim();
                if (newUrl.length() > 0) {
                    UrlStore.getInstance().setUrl(newUrl);
                    restartToMainMenu();
                }
            }
        });
        builder.show();
    }

    /**
     * The text is also kept in debugInfo, which the email option sends as the message body.
     */
    private void refreshDebugInfo() {
        debugInfo = Logger.getInstance().getDebugInfo(false);
        contentView.setText(debugInfo);
    }

    /**
     * The list position picks the action. Position 0 sets the production URL and 1 sets the QA
     * URL, and both restart at once; any other position opens the manual entry dialog.
     */
    public void showUrlChoiceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] choices = new String[]{
                getString(R.string.qwest_url_name),
                getString(R.string.qa_url_name),
                getString(R.string.manually_entered)
        };

        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.list_row, R.id.name, choices);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int selection) {
                        if (selection == 0) {
                            UrlStore.getInstance().setProductionUrl();
                            restartToMainMenu();
                        } else if (selection == 1) {
                            UrlStore.getInstance().setQaUrl();
                            restartToMainMenu();
                        } else {
                            showManualUrlDialog();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Takes numeric input. The trimmed text is compared with a fixed code: a match opens the URL
     * choice, otherwise a toast is shown. Cancel only closes the prompt.
     */
    public void showPinDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(getResources().getString(R.string.pin_code));

        final EditText input = new EditText(this);
        input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        alert.setView(input);

        alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String enteredPin = input.getText().toString().trim();
                if (enteredPin.equals("8910")) {
                    dialog.cancel();
                    showUrlChoiceDialog();
                } else {
                    dialog.cancel();
                    Toast.makeText(DebugActivity.this, "Incorrect PIN code", Toast.LENGTH_LONG).show();
                }
            }
        });

        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Writes both log files into one zip, overwriting any previous one. Each entry is named by the
     * part of the path after the last slash and copied in 2048-byte chunks. Any exception ends the
     * copy at that point and is only printed, never passed to the caller.
     */
    public void zipLogFiles() {
        String[] files = new String[2];
        files[0] = logDirectory + "/mcometdebuglogA.txt";
        files[1] = logDirectory + "/mcometdebuglogB.txt";

        BufferedInputStream origin = null;
        ZipOutputStream out = null;

        String zipFileName = logDirectory + "/mcometdebuglogs" + ".zip";
        try {
            FileOutputStream dest = new FileOutputStream(zipFileName);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[2048];
            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new FileInputStream(files[i]);
                origin = new BufferedInputStream(fi, 2048);
                ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;
                // read returns -1 at end of file. The last chunk can be shorter than 2048, so only
                // count bytes are written each time.
                while ((count = origin.read(data, 0, 2048)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            // Closing the zip stream finishes the archive by writing its central directory.
            out.close();
        } catch (Exception e) {
            try {
                origin.close();
                out.close();
            } catch (Exception closeError) {
                closeError.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = (TextView) findViewById(R.id.content);
        refreshDebugInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 1, 0, R.string.update);
        menu.add(0, 2, 0, R.string.email1);
        menu.add(0, 4, 0, R.string.send_ex_report);
        menu.add(0, 3, 0, R.string.repoint);
        return true;
    }

    /**
     * The item id, not its menu position, picks the action. Items appear in insertion order, so
     * repoint (id 3) is listed after the error report (id 4).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item))
            return true;
        int itemId = item.getItemId();
        if (itemId == 1) {
            refreshDebugInfo();
        } else if (itemId == 2) {
            sendLogs(this, "", "mComet Debug Logs", debugInfo);

        } else if (itemId == 3) {
            showPinDialog();
        } else if (itemId == 4) {
            // A false result from reportLastError is shown to the user as the no-error-reports
            // message.
            if (!ErrorReporter.getInstance().reportLastError(this, false, null)) {
                UiHelper.showError(this, R.string.no_error_reports);
            }
        }
        return true;
    }

}

/*
 * Shows the image records of the shared pending list in a gallery, labels the selected image with
 * its form field, and lets the user delete images through the options menu. The list is the same
 * Vector object as MainApp.pendingItems, so removals made here are seen by whoever filled it. Each
 * gallery cell decodes its file again on every getView call. Leaving by the back key or after the
 * last deletion finishes with RESULT_OK, adding an imageDeleted extra when anything was removed.
 */
package com.sollaren.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;

import app.store.StoreRecord;
import app.ui.UiHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

public class ImagesActivity extends BaseActivity implements OnItemSelectedListener {
  private Vector<StoreRecord> images;
  private TextView label;
  private Gallery gallery;
  /**
   * Set when the launching intent carries a deleteFile extra; only then are deleted images also
   * removed from storage.
   */
  private boolean canDeleteFile;
  /**
   * Becomes true on the first confirmed deletion and is never reset, so returnResult reports it
   * even when images remain.
   */
  private boolean imageDeleted = false;

  /**
   * Constructor.
   */
  public ImagesActivity() {
    super(R.layout.images_activity, R.string.images);
  }

  /**
   * Both back paths and the empty-list case end here, so the result code is always RESULT_OK; the
   * caller tells deletions apart only by the extra.
   */
  private void returnResult() {
    Intent result = new Intent();
    if (imageDeleted) {
      result.putExtra("imageDeleted", true);
    }
    setResult(RESULT_OK, result);
    finish();
  }

  @Override
  public void onBackPressed() {
    returnResult();
  }
  
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    if (MainApp.firstSetupCompleted == false) {
      Intent mainIntent = new Intent(this, MainMenuActivity.class);
      mainIntent.putExtra("class", ArchivedFormsActivity.class);
      startActivity(mainIntent);
      finish();
      return;
    }

    canDeleteFile = getIntent().hasExtra("deleteFile");
    images = MainApp.pendingItems;
    label = (TextView) findViewById(R.id.label);
    gallery = (Gallery) findViewById(R.id.gallery);
    gallery.setAdapter(new ImageAdapter(this));
    gallery.setOnItemSelectedListener(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    menu.add(Menu.NONE, 1, 0, R.string.delete);
    return true;
  }

  @Override
  public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
    // position indexes images directly, which matches the gallery because ImageAdapter reports
    // images.size() items in list order.
    StoreRecord record = images.get(position);

    StringBuffer text = new StringBuffer();
    // first at -1 means no repeat index; otherwise the repeatable prefix shows it one-based, so
    // first 0 is shown as 1.
    if (record.first > -1) {
      text.append(String.format("%s %d ", getString(R.string.repeatable), record.first + 1));
    }
    // record.type indexes the form field views; with a null label the method returns before
    // setText, so the label keeps its earlier text.
    String fieldLabel = MainApp.formFieldViews[record.type].getLabel();
    if (fieldLabel == null) {
      return;
    }
    StringBuffer sb = new StringBuffer(fieldLabel.trim());
    // A trailing colon is dropped, so a label of "Photo: " trims to "Photo:" and is shown as
    // "Photo".
    if (sb.toString().endsWith(":")) {
      sb.setLength(sb.length() - 1);
    }
    label.setText(text.append(String.format("%s %s", getString(R.string.field), sb.toString())).toString());
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      returnResult();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if (super.onOptionsItemSelected(item)) {
      return true;
    }
    
    // The position is read when the menu item is chosen and captured for the dialog callback,
    // which runs only if the user confirms.
    final int position = gallery.getSelectedItemPosition();
    if (position != AdapterView.INVALID_POSITION) {
      UiHelper.showTwoButtonDialogRes(this, R.string.delete_image_title, R.string.delete_image1, R.string.yes, R.string.no, new Runnable() {
        public void run() {
          imageDeleted = true;
          if (canDeleteFile) {
            BaseFieldsActivity.deleteBinaryFile(images.elementAt(position).value.toString());
          }
          // Removal comes after the file deletion because the file path is read from the element
          // being removed.
          images.removeElementAt(position);
          // Deleting the last image closes the activity instead of leaving an empty gallery;
          // otherwise the adapter is told to rebuild its views.
          if (images.size() == 0) {
            returnResult();
          } else {
            ((ImageAdapter) gallery.getAdapter()).notifyDataSetChanged();
          }
        }
      }, null);
    }
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    super.onPrepareOptionsMenu(menu);
    // The delete item is hidden once the list is empty.
    menu.findItem(1).setVisible(images.size() > 0);
    return true;
  }

  public class ImageAdapter extends BaseAdapter {
    private Context context;

    /**
     * Constructor.
     */
    public ImageAdapter(Context c) {
      context = c;
    }
    
    public int getCount() {
      return images.size();
    }

    /**
     * Items are identified by position only; callers that need the record read images themselves.
     */
    public Object getItem(int position) {
      return position;
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      // A new ImageView is built on every call and convertView is not reused, so scrolling back to
      // an image decodes its file again.
      ImageView imageView = new ImageView(context);

      imageView.setScaleType(ImageView.ScaleType.FIT_XY);
      int sampleSize = 4;

      try {
        StoreRecord record = images.get(position);
        File file = new File(record.value.toString());
        
        Options options = new Options();
        options.inSampleSize = sampleSize;
        
        FileInputStream inputStream = new FileInputStream(file);
        Bitmap bitmap = null;

        try {
            // available() serves as the file size: files above 100000 bytes are decoded with
            // inSampleSize 4, so a 4000 by 3000 photo becomes a 1000 by 750 bitmap, while smaller
            // files decode at full size.
            bitmap = BitmapFactory.decodeStream(inputStream, null, (inputStream.available() > 100000) ? options : null);
        } finally {
            inputStream.close();
        }

        imageView.setImageBitmap(bitmap);
      } catch (Exception e) {
        UiHelper.showException(ImagesActivity.this, e);
      }

      imageView.setLayoutParams(new Gallery.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
      return imageView;
    }
  }
}

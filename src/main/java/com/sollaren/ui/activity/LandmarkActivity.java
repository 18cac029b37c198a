/*
 * Presents a landmark form above a map: the user fills in a name, taps the map to fill latitude
 * and longitude, and Done sends the form as task data together with its binary attachments. A
 * stored form with ID -3 is used when present, otherwise a three-field form is built in memory.
 * sortKey holds the opening time and is reused at send time, both to compute displayKey and as the
 * binary data key. The map view is paused and resumed with the activity.
 */
package com.sollaren.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.util.Utils;

import app.store.FieldSet;
import app.store.FieldSetStore;
import app.ui.UiHelper;

public class LandmarkActivity extends BaseFieldsActivity implements OnClickListener {
  private OrderMapView mapView;
  private ScrollView scrollContainer;

  /**
   * Constructor.
   */
  public LandmarkActivity() {
    super(R.layout.landmark_activity);
  }

  /**
   * The check runs 500 ms later so the scroll container has been laid out and reports a real
   * height; it only shrinks the container, never grows it. On a 1920-pixel-high display the limit
   * is 960 minus the pixel size of 54 dp.
   */
  private void adjustMapHeight() {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // limit the form area to half of the screen minus a fixed margin
        int maxHeightPx = getWindowManager().getDefaultDisplay().getHeight() / 2 - UiHelper.dpToPx(54);
        
        if (scrollContainer.getHeight() > maxHeightPx) {
          scrollContainer.getLayoutParams().height = maxHeightPx;
        }
      }
    }, 500L);
  }

  @Override
  public void onClick(View view) {
    // Buttons are told apart by the tags set in onCreate: 1 is Cancel, anything else is Done.
    if (((Integer) view.getTag()).intValue() == 1) {
      finish();
    } else {
      try {
        // Fields 1 and 2 hold the coordinates, which are filled by map taps, so an empty one means
        // no position was picked.
        if (fieldViews[1].getText().length() == 0 || fieldViews[2].getText().length() == 0) {
          UiHelper.showError(this, R.string.no_location);
          return;
        }
        // Only the low ten bits of requiredFlags are checked; a failed check throws, and
        // exceptions whose message contains "no error" are swallowed below without a dialog.
        validateRequiredFields((fieldSet.requiredFlags & 0x3ff), -1);

        fieldSet.groupKey = Utils.getCurrentSeconds();
        // displayKey is the number of seconds the form was open, e.g. sortKey 1000 and a send at
        // 1075 give 75.
        fieldSet.displayKey = fieldSet.groupKey - fieldSet.sortKey;
        
        TaskActivity.sendTaskData(fieldSet, 11, fieldsToString(), false, null, false, false, false, fieldsToHtml(), null);

        // Binary data is keyed by sortKey, the same value the form was stamped with when it
        // opened.
        sendBinaryData(fieldSet.sortKey, false);
        
        finish();
      } catch (Exception e) {
        if (!Utils.getErrorMessage(e).contains("no error")) {
          UiHelper.showException(this, e);    
        }
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    adjustMapHeight();
  }

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    if (MainApp.firstSetupCompleted == false) {
        Intent mainIntent = new Intent(this, MainMenuActivity.class);
        mainIntent.putExtra("class", LandmarkActivity.class);
        startActivity(mainIntent);
        finish();
      }

    // load a dynamic or a static landmark form
    setTitle(R.string.landmarks);

    boolean newForm = false;
    // The assignment inside the test keeps the stored form when found; the built-in form has three
    // required fields, requiredFlags 7 setting the low three bits.
    if ((fieldSet = FieldSetStore.getInstance().findById(-3L)) == null) {
      fieldSet = new FieldSet();
      fieldSet.taskId = -3L;
      fieldSet.fieldNames.add("Name");
      fieldSet.fieldNames.add("Latitude");
      fieldSet.fieldNames.add("Longitude");
      fieldSet.requiredFlags = 7;
      newForm = true;
    }

    fieldSet.sortKey = Utils.getCurrentSeconds();

    initFields(fieldSet.fieldNames, null, fieldSet.constraints & 0xFFFFFFF00FL, fieldSet.constraints2 & 0xFFFFFFFFFFL,
               new int[] {30}, fieldSet.requiredFlags & 0x3ff);

    // In the built-in form the coordinate fields are hidden but still filled by map taps; in a
    // stored form they stay visible but non-focusable so they cannot be typed into.
    if (newForm) {
      fieldViews[1].setVisibility(View.GONE);
      fieldViews[2].setVisibility(View.GONE);
    } else {
      ((EditText) fieldViews[1].getField()).setFocusable(false);
      ((EditText) fieldViews[2].getField()).setFocusable(false);
    }

    scrollContainer = (ScrollView) findViewById(R.id.scroll_container);
    adjustMapHeight();

    buttonOne.setText(R.string.done);
    buttonTwo.setText(R.string.cancel);
    buttonOne.setTag(0);
    buttonTwo.setTag(1);
    buttonOne.setOnClickListener(this);
    buttonTwo.setOnClickListener(this);

    mapView = new OrderMapView(this, handler, R.id.landmarkMap, R.id.landmarkMapLayers,
                                OrderMapView.DEFAULT_ZOOM, false, true, false, new OrderMapView.MapEventListener() {
      @Override
      public void onMarkerClick(String title, String snippet, double latitude, double longitude) {
        // no action
      }

      @Override
      public void onPositionPicked(double latitude, double longitude) {
        // Six decimals are written, and String.format uses the default locale, so the decimal
        // separator follows it.
        fieldViews[1].setText(String.format("%.6f", latitude));
        fieldViews[2].setText(String.format("%.6f", longitude));
      }

      @Override
      public void onReady() {
      }
    });

    // The hint appears two seconds after opening unless the activity is already finishing.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (!isFinishing()) {
          Toast.makeText(LandmarkActivity.this, R.string.tap_map, Toast.LENGTH_LONG).show();
        }
      }
    }, 2000);
  }

  @Override
  public void onPause() {
    super.onPause();
    mapView.pause();
  }

  @Override
  public void onResume() {
    super.onResume();
    mapView.resume();
  }
}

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

/**
 * Landmark form with a map, where tapping the map fills the latitude and longitude fields.
 */
public class LandmarkActivity extends BaseFieldsActivity implements OnClickListener {
  private MapController mapView;
  private ScrollView scrollContainer;

  /**
   * Constructor.
   */
  public LandmarkActivity() {
    super(R.layout.landmark_activity);
  }

  private void adjustMapHeight() {
    // Delayed 500 ms because getHeight() is 0 until layout has run.
    rootView.postDelayed(new Runnable() {
      @Override
      public void run() {
        // limit the form area to half of the screen minus a fixed margin
        int maxHeightPx = getWindowManager().getDefaultDisplay().getHeight() / 2 - UiHelper.dpToPx(54);
        
        if (scrollContainer.getHeight() > maxHeightPx) {
          // The container is only ever shrunk. For example, a 1920 px display gives a limit of 960
          // px minus 54 dp.
          scrollContainer.getLayoutParams().height = maxHeightPx;
        }
      }
    }, 500L);
  }

  @Override
  public void onClick(View view) {
    // Tag 1 is Cancel (buttonTwo) and tag 0 is Done (buttonOne).
    if (((Integer) view.getTag()).intValue() == 1) {
      finish();
    } else {
      try {
        // Fields 1 and 2 are latitude and longitude, and both must be filled before anything is
        // sent.
        if (fields[1].getText().length() == 0 || fields[2].getText().length() == 0) {
          UiHelper.showError(this, R.string.no_location);
          return;
        }
        // Only the low 10 bits of requiredFlags are checked.
        validateRequiredFields((form.requiredFlags & 0x3ff), -1);

        form.groupKey = Utils.getCurrentSeconds();
        // displayKey is the number of seconds the form was open; for example, opened at 1000 and
        // sent at 1090 gives 90.
        form.displayKey = form.groupKey - form.sortKey;
        
        TaskActivity.sendTaskData(form, 11, fieldsToString(), false, null, false, false, false, fieldsToHtml(), null);

        sendBinaryData(form.sortKey, false);
        
        finish();
      } catch (Exception e) {
        // Errors whose message contains "no error" are dropped without a dialog.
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
    // If a form is stored under id -3 it is used; otherwise a three-field default is built with
    // all fields required (7 sets bits 0 to 2).
    if ((form = FieldSetStore.getInstance().findById(-3L)) == null) {
      form = new FieldSet();
      form.taskId = -3L;
      form.fieldNames.add("Name");
      form.fieldNames.add("Latitude");
      form.fieldNames.add("Longitude");
      form.requiredFlags = 7;
      newForm = true;
    }

    // The opening time, later used for displayKey and as the key for the binary data.
    form.sortKey = Utils.getCurrentSeconds();

    // The constraints mask clears bits 4 to 11 and everything above bit 39; constraints2 keeps
    // only its low 40 bits.
    initFields(form.fieldNames, null, form.constraints & 0xFFFFFFF00FL, form.constraints2 & 0xFFFFFFFFFFL,
               new int[] {30}, form.requiredFlags & 0x3ff);

    // The built-in form hides latitude and longitude, and a stored form shows them read-only, so
    // they change only through map picks.
    if (newForm) {
      fields[1].setVisibility(View.GONE);
      fields[2].setVisibility(View.GONE);
    } else {
      ((EditText) fields[1].getField()).setFocusable(false);
      ((EditText) fields[2].getField()).setFocusable(false);
    }

    scrollContainer = (ScrollView) findViewById(R.id.scroll_container);
    adjustMapHeight();

    buttonOne.setText(R.string.done);
    buttonTwo.setText(R.string.cancel);
    buttonOne.setTag(0);
    buttonTwo.setTag(1);
    buttonOne.setOnClickListener(this);
    buttonTwo.setOnClickListener(this);

    mapView = new MapController(this, rootView, R.id.landmarkMap, R.id.landmarkMapLayers,
                                MapController.DEFAULT_ZOOM, false, true, false, new MapController.MapEventListener() {
      @Override
      public void onMarkerLongClick(String id, String label, double latitude, double longitude) {
        // no action
      }

      @Override
      public void onPositionPicked(double latitude, double longitude) {
        fields[1].setText(String.format("%.6f", latitude));
        fields[2].setText(String.format("%.6f", longitude));
      }

      @Override
      public void onReady() {
      }
    });

    rootView.postDelayed(new Runnable() {
      @Override
      public void run() {
        // The hint is skipped if the activity finished during the 2 s delay.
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

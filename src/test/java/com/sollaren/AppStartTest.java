package com.sollaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.MainMenuActivity;
import com.sollaren.ui.activity.SetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/** Job 1: the host creates MainApp, the launcher screen opens and, on a first run, setup shows the data EULA. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void firstRunOpensSetupWithTheDataEula() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApp);
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertNotNull("the launcher screen opens setup on a first run", next);
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());

        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        Dialog eula = ShadowDialog.getLatestDialog();
        assertNotNull("the data EULA shows", eula);
        assertTrue(eula.isShowing());
        TextView message = eula.findViewById(android.R.id.message);
        assertEquals(setup.getString(R.string.data_eula), message.getText().toString());
        Screens.shot(setup, eula, "start");
    }
}

/*
 * Robolectric tests of the PIN screens. A PIN set through PinCodeActivity with setPinCode is
 * stored in PinCodes and then guards the main menu's Setup and Supervisor buttons, and
 * SettingsPinCodeActivity opens the system settings only with the SETUP PIN. The enter helper
 * types a PIN into the pin field and clicks OK.
 */
package com.sollaren.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.sollaren.Fixture;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.MainMenuActivity;
import com.sollaren.ui.activity.PinCodeActivity;
import com.sollaren.ui.activity.SettingsPinCodeActivity;
import com.sollaren.ui.activity.SetupActivity;
import com.sollaren.ui.activity.SteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.store.PinCodes;

/** Job 3: PINs set on the PIN screen guard Setup, Supervisor and the system settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PinTest {

    private static void enter(Activity pinScreen, String pin) {
        ((EditText) pinScreen.findViewById(R.id.pin_code)).setText(pin);
        pinScreen.findViewById(R.id.ok).performClick();
    }

    @Test
    public void aSetPinRefusesAWrongEntryAndOpensItsScreenOnTheRightOne() throws Exception {
        Fixture.firstRun();
        MainMenuActivity menu = Flow.launch().get();
        // Each row holds the PIN id, the menu button it guards and the screen the right PIN opens.
        Object[][] guarded = {{"SETUP", R.id.setupButton, SetupActivity.class}, {"SUPERVISOR", R.id.supervisorButton, SteActivity.class}};
        for (Object[] g : guarded) {
            Intent set = new Intent(menu, PinCodeActivity.class).putExtra("pinCodeID", (String) g[0]).putExtra("setPinCode", true);
            PinCodeActivity setter = Robolectric.buildActivity(PinCodeActivity.class, set).setup().get();
            enter(setter, "4711");
            // Setting a PIN closes the setter and stores the PIN under its id.
            assertTrue(setter.isFinishing());
            assertEquals("4711", PinCodes.getInstance().getPin((String) g[0]));

            // Drains the intents the menu has started so far, so Flow.next reads the one that the
            // button click starts.
            while (shadowOf(menu).getNextStartedActivity() != null) { }
            menu.findViewById((Integer) g[1]).performClick();
            PinCodeActivity check = Flow.next(menu, PinCodeActivity.class);
            // A wrong PIN shows the incorrect_pin dialog, starts nothing and leaves the screen
            // open for another try.
            enter(check, "1234");
            assertEquals(menu.getString(R.string.incorrect_pin), Flow.text(Flow.dialog()));
            assertNull(shadowOf(check).getNextStartedActivity());
            assertFalse(check.isFinishing());
            enter(check, "4711");
            // The right PIN starts the guarded screen and closes the PIN screen.
            assertEquals(((Class<?>) g[2]).getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
            assertTrue(check.isFinishing());
        }
    }

    @Test
    public void theSystemSettingsOpenOnlyWithTheSetupPin() throws Exception {
        Fixture.firstRun();
        PinCodes.getInstance().addPin("SETUP", "0815");
        SettingsPinCodeActivity pin = Robolectric.buildActivity(SettingsPinCodeActivity.class).setup().get();
        // 815 is refused although 0815 is stored, so the PINs are compared as text and not as
        // numbers.
        enter(pin, "815");
        assertEquals(pin.getString(R.string.incorrect_pin), Flow.text(Flow.dialog()));
        assertNull(shadowOf(pin).getNextStartedActivity());
        enter(pin, "0815");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(pin).getNextStartedActivity().getAction());
        // The right PIN also leaves the app logged in.
        assertTrue(pin.isFinishing() && MainApp.isLoggedIn());
    }
}

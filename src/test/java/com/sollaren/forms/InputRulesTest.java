/*
 * Checks the input widgets one at a time, each built on a bare Activity that is set up again
 * before every test. Text widgets are driven by editing their Editable at the cursor with key()
 * and backspace(), which pause past the masked rows' 100 ms window unless a quick edit is wanted.
 * Pickers are opened by clicking their box and answered through the dialog. Expected dates are
 * built in UTC with utc(). The dialog and grid tests check cancellation and measured layout
 * directly.
 */
package com.sollaren.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Space;

import com.sollaren.ui.component.CancelableProgressDialog;
import com.sollaren.ui.component.DateTimeField;
import com.sollaren.ui.component.GridLayout;
import com.sollaren.ui.component.MaskedEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/** The input widgets' rules, each widget on its own: masked numbers and phone numbers, date and time pickers, the wait dialog, the menu grid. */
@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {
    private Activity screen;

    @Before
    public void screen() {
        screen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Types c at the cursor, as the keyboard does, past the 100 ms in which masked rows drop a key. */
    private static void key(EditText box, String c) throws Exception {
        Thread.sleep(110);
        // getSelectionEnd gives -1 when there is no cursor, so the key then goes in at position 0.
        box.getText().insert(Math.max(box.getSelectionEnd(), 0), c);
    }

    /** Deletes the character before the cursor; quick is within 100 ms of the change before. */
    private static void backspace(EditText box, boolean quick) throws Exception {
        if (!quick) Thread.sleep(110);
        // A quick backspace skips the pause, so it lands within 100 ms of the edit before.
        box.getText().delete(box.getSelectionEnd() - 1, box.getSelectionEnd());
    }

    private static long utc(int year, int month, int day, int hour, int minute) {
        // The DateTimeField values asserted below are compared against these UTC millisecond
        // counts.
        return LocalDateTime.of(year, month, day, hour, minute).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /** Opens the picker of the box, closes it with the back key and opens it again: the picker that shows then. */
    private static AlertDialog reopen(EditText box) {
        box.performClick();
        Steps.idle();
        AlertDialog first = Steps.dialog();
        assertNotNull("picker", first);
        // The back key dismisses the first picker. The next click must open a new dialog, not the
        // old one.
        first.onBackPressed();
        Steps.idle();
        box.performClick();
        Steps.idle();
        AlertDialog again = Steps.dialog();
        assertNotNull("picker after the back key", again);
        assertNotSame(first, again);
        return again;
    }

    @Test
    public void maskedNumbersKeepTheirDefaultsAndMasksAfterProgrammedValues() throws Exception {
        assertEquals("$12.50", new MaskedEditText(screen, "$999.99", "$12.50", false).getValue());
        // With an empty default, the value is still the mask's "$" prefix.
        assertEquals("$", new MaskedEditText(screen, "$999", "", false).getValue());

        // a restored value without its prefix, then the prefix deleted: the edit is undone and the next one taken
        MaskedEditText rate = new MaskedEditText(screen, "$999.99", null, false);
        rate.setValue("12.50", false);
        Thread.sleep(110);
        // Deleting the "$" is undone. Typing 5 at the end then shifts the digits 1250 to 12505,
        // which the mask shows as $125.05.
        rate.getText().delete(0, 1);
        assertEquals("$12.50", rate.getText().toString());
        rate.setSelection(rate.length());
        key(rate, "5");
        assertEquals("$125.05", rate.getText().toString());

        // a calculation result, then an edit: masked
        MaskedEditText cost = new MaskedEditText(screen, "$999.99", null, false);
        cost.setCalcValue(new BigDecimal("1.5"));
        // 1.5 is padded to the mask's two decimals. A typed 0 then turns the digits 150 into 1500,
        // shown as $15.00.
        assertEquals("$1.50", cost.getText().toString());
        cost.setSelection(cost.length());
        key(cost, "0");
        assertEquals("$15.00", cost.getText().toString());

        // any number of decimals ('*' after the point)
        assertEquals("12.5", new MaskedEditText(screen, "999.*", "12.5", false).getValue());
        MaskedEditText ratio = new MaskedEditText(screen, "999.*", null, false);
        ratio.setCalcValue(new BigDecimal("2.5"));
        assertEquals("2.5", ratio.getText().toString());
        ratio.reset();
        // split("") gives the four single digits. The fourth goes after the point once the mask's
        // three whole places are filled.
        for (String c : "1234".split("")) key(ratio, c);
        assertEquals("123.4", ratio.getText().toString());
    }

    @Test
    public void aPhoneNumberDropsAQuickSecondBackspaceAndResetsToTheEmptyTemplate() throws Exception {
        MaskedEditText phone = new MaskedEditText(screen, "US", null, false);
        key(phone, "5");
        key(phone, "6");
        key(phone, "7");
        backspace(phone, false);
        assertEquals("(56_) ___-____", phone.getText().toString());
        backspace(phone, false);
        // Trace: 567, then a slow backspace leaves 56 and a second slow one leaves 5. The quick
        // third backspace is dropped, so 5 remains.
        backspace(phone, true);
        assertEquals("(5__) ___-____", phone.getText().toString());
        phone.reset();
        assertEquals("(___) ___-____", phone.getText().toString());
        key(phone, "7");
        assertEquals("(7__) ___-____", phone.getText().toString());
    }

    @Test
    public void pickersOpenAgainAfterTheBackKeyAndADateAloneIsMidnight() {
        DateTimeField visit = new DateTimeField(screen, 0, 2);
        visit.setDate(utc(2024, 5, 17, 15, 30));
        AlertDialog picker = reopen(Steps.all(visit, EditText.class).get(0));
        // DatePicker months count from 0, so 4 is May. The result is May 20 at midnight, and the
        // 15:30 set earlier is dropped.
        Steps.all(picker.getWindow().getDecorView(), android.widget.DatePicker.class).get(0).updateDate(2024, 4, 20);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Steps.idle();
        assertEquals(utc(2024, 5, 20, 0, 0), visit.getDate());

        DateTimeField arrival = new DateTimeField(screen, 0, 3);
        picker = reopen(Steps.all(arrival, EditText.class).get(0));
        android.widget.TimePicker time = Steps.all(picker.getWindow().getDecorView(), android.widget.TimePicker.class).get(0);
        time.setCurrentHour(8);
        time.setCurrentMinute(30);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Steps.idle();
        // A time alone is stored on 1970-01-01, so 08:30 is 8.5 hours of milliseconds.
        assertEquals(utc(1970, 1, 1, 8, 30), arrival.getDate());
    }

    @Test
    public void aWaitThatMayNotBeCancelledStaysThroughTheBackKey() {
        boolean[] cancelled = {false};
        CancelableProgressDialog wait = CancelableProgressDialog.createAndShow(screen, "Updating", "Please wait...", true, false,
                d -> cancelled[0] = true);
        // The back key leaves this dialog showing and never calls the cancel listener.
        wait.onBackPressed();
        Steps.idle();
        assertTrue(wait.isShowing());
        assertFalse(cancelled[0] || wait.isCancelled());
    }

    @Test
    public void aGridRowStartsBelowTheTallestChildOfTheRowAbove() {
        GridLayout grid = new GridLayout(screen, null);
        View[] children = {new Space(screen), new Space(screen), new Space(screen), new Space(screen)};
        int[] heights = {200, 200, 120, 50};
        // Each child is at least 100 wide, so a 250-wide grid fits two per row. The first row is
        // 200 tall, so the second row starts at 200. That row's tallest child is 120, giving 320
        // in all.
        for (int i = 0; i < children.length; i++) {
            children[i].setMinimumWidth(100);
            children[i].setMinimumHeight(heights[i]);
            grid.addView(children[i]);
        }
        grid.measure(View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        grid.layout(0, 0, 250, grid.getMeasuredHeight());
        assertEquals(200, children[2].getTop());
        assertEquals(200, children[3].getTop());
        assertEquals(320, grid.getMeasuredHeight());
    }
}

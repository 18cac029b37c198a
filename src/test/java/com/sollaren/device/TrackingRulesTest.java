/*
 * Checks which fixes the position service keeps and posts. kept() reconfigures tracking with a
 * window in seconds since local midnight and a day bitmask. It then feeds one fix and reports
 * whether the history grew. The tests cover windows placed around the current time, including one
 * that crosses midnight. They also cover batched posting with three as the second argument, the
 * Update button's single fix beside those batches, and pruning of history older than a day.
 */
package com.sollaren.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollaren.Fixture;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.ui.activity.TrackingStatusActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

import app.store.LocationHistoryDao;
import app.store.LocationHistoryItem;
import standin.server.StandInServer;

/** The tracking rules: track hours and days, the send threshold, a day of location history. */
@RunWith(RobolectricTestRunner.class)
public class TrackingRulesTest {
    private StandInServer server;
    /**
     * The fix time kept() feeds; it grows by 60 per call so every fix is later than the one
     * before.
     */
    private long elapsed = 10000;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** Whether a fix fed under these hours and days is kept in the history. */
    private boolean kept(int start, int stop, int days) {
        Device.track(60, 1, start, stop, days);
        int before = LocationHistoryDao.INSTANCE.getAll().size();
        elapsed += 60;
        Device.feed(48.8566, 2.3522, elapsed);
        return LocationHistoryDao.INSTANCE.getAll().size() > before;
    }

    @Test
    public void onlyFixesWithinTheTrackHoursOnATrackDayAreKeptAndPosted() throws Exception {
        server = Device.start();
        Calendar c = Calendar.getInstance();
        // Seconds since local midnight; for example, 14:30:05 gives 50400 + 1800 + 5 = 52205.
        int now = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
        // Bit 0 is Sunday through bit 6 Saturday, so 127 means every day; Tuesday (3) gives 1 << 2
        // = 4.
        int today = 1 << (c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
        // Adding 82800 (23 h) mod 86400 steps an hour back without going negative. At 00:30
        // (1800), it gives 84600, which is 23:30, so that window crosses midnight.
        int hourAgo = (now + 82800) % 86400, inAnHour = (now + 3600) % 86400, inTwoHours = (now + 7200) % 86400;

        assertTrue("within the hours, today", kept(hourAgo, inAnHour, today));
        // With 1 as the second argument of track, the one kept fix is posted on its own.
        assertEquals(1, Device.posts(server, "pos", 1).size());
        assertFalse("before the hours", kept(inAnHour, inTwoHours, 127));
        // This window runs from two hours ahead, round midnight, to an hour ago, so the current
        // time falls outside it.
        assertFalse("after the hours (across midnight)", kept(inTwoHours, hourAgo, 127));
        // Every day except today.
        assertFalse("not a track day", kept(hourAgo, inAnHour, 127 & ~today));
        assertFalse("no track day at all", kept(0, 86399, 0));
        assertTrue("a whole day, every day", kept(0, 86399, 127));
        Fixture.idle(500);
        // Idling first gives any stray post time to arrive, so a count of 2 shows the four
        // rejected fixes were never sent.
        assertEquals("only kept fixes are posted", 2, server.posts("pos").size());
    }

    @Test
    public void fixesArePostedTogetherOnceTheSendThresholdIsReachedAndARefreshTakesTheRestAlong() throws Exception {
        server = Device.start();
        Device.track(60, 3, 0, 86399, 127);
        // Seven fixes at latitudes 51.500 to 51.506. In threes, the posts hold 51.500–51.502 and
        // 51.503–51.505, leaving 51.506 pending.
        for (int i = 0; i < 7; i++) Device.feed(51.5 + i / 1000.0, -0.12, 20000 + 60 * i);
        List<String> pos = Device.posts(server, "pos", 2);
        // Idling confirms that the one leftover fix does not cause a third post.
        Fixture.idle(500);
        assertEquals(2, server.posts("pos").size());
        assertEquals(3, Device.count(pos.get(0), "<p>"));
        assertTrue(pos.get(1), pos.get(1).contains("<lat>51.503000</lat>") && pos.get(1).contains("<lat>51.505000</lat>"));

        // refreshPosition asks for a fix, and the one fed next goes out together with the pending
        // 51.506 as a post of two.
        Device.service().refreshPosition();
        Fixture.idle(50);
        Device.feed(51.6, -0.12, 30000);
        String last = Device.posts(server, "pos", 3).get(2);
        assertEquals(2, Device.count(last, "<p>"));
        assertTrue(last, last.contains("<lat>51.506000</lat>") && last.contains("<lat>51.600000</lat>"));
    }

    @Test
    public void theUpdateButtonsFixIsPostedOnceBesideTheTrackedBatches() throws Exception {
        server = Device.start();
        MainApp.firstSetupCompleted = true;
        Device.track(60, 3, 0, 86399, 127);
        TrackingStatusActivity screen = Robolectric.buildActivity(TrackingStatusActivity.class).setup().get();
        // This fix, fed before Update is pressed, starts a batch.
        Device.feed(51.50, -0.12, 50000);
        screen.findViewById(R.id.update).performClick();
        Fixture.idle(50);
        Device.feed(51.51, -0.12, 50060);
        // The fix fed after Update is posted alone and at once.
        String alone = Device.posts(server, "pos", 1).get(0);
        assertTrue(alone, Device.count(alone, "<p>") == 1 && alone.contains("<lat>51.510000</lat>"));
        Device.feed(51.52, -0.12, 50120);
        Device.feed(51.53, -0.12, 50180);
        String batch = Device.posts(server, "pos", 2).get(1);
        // The batch is 51.50, 51.52 and 51.53, so the Update fix is not counted in it.
        assertTrue(batch, Device.count(batch, "<p>") == 3 && !batch.contains("<lat>51.510000</lat>"));

        // the Update fix completes a batch: that batch takes it, and it is not posted again
        Device.feed(51.54, -0.12, 50240);
        Device.feed(51.55, -0.12, 50300);
        screen.findViewById(R.id.update).performClick();
        Fixture.idle(50);
        Device.feed(51.56, -0.12, 50360);
        assertTrue(Device.posts(server, "pos", 3).get(2).contains("<lat>51.560000</lat>"));
        Fixture.idle(1000);
        // Still three posts after a further second, so the Update fix that completed the batch was
        // not sent a second time on its own.
        assertEquals(3, server.posts("pos").size());
    }

    @Test
    public void theHistoryKeepsTheLastDay() throws Exception {
        server = Device.start();
        long now = System.currentTimeMillis();
        // At 25 h old this item is outside the one-day history and at 23 h the next is inside; the
        // fed fix is what prompts the history to be trimmed.
        LocationHistoryDao.INSTANCE.insert(new LocationHistoryItem(now - 25 * 3600000L, 10.0, 10.0));
        LocationHistoryDao.INSTANCE.insert(new LocationHistoryItem(now - 23 * 3600000L, 11.0, 11.0));
        Device.track(60, 1, 0, 86399, 127);
        Device.feed(12.0, 12.0, 40000);

        boolean dayOld = false, recent = false, fed = false;
        for (LocationHistoryItem item : LocationHistoryDao.INSTANCE.getAll()) {
            // Latitudes are compared exactly against the values inserted or fed.
            dayOld |= item.getLatitude() == 10.0;
            recent |= item.getLatitude() == 11.0;
            fed |= item.getLatitude() == 12.0;
        }
        assertFalse("older than a day: dropped", dayOld);
        assertTrue(recent && fed);
    }
}

/*
 * Keeps the app's setup as a single database row, created on first use through a lazily built
 * singleton. parseSetup reads a p element of setup tags and collects column values. It passes some
 * tags straight to OrderStore, FieldSetStore and WorkerStatusStore. It applies standalone defaults
 * when cmf has value 8 set, then writes the row in one update. The flag methods test and change
 * bits in the stored ctrl_mask, dev_options_mask, status_mask and cmw columns. scheduleAutoSetup
 * adds a repeating timer that counts time in elapsedSeconds and calls
 * UpdateService.broadcastNeedUpdate when the interval chosen in dev_options_mask runs out.
 */
package app.store;

import android.content.ContentValues;

import com.sollaren.mcomet.MainApp;
import com.sollaren.ui.component.FieldTag;
import com.sollaren.update.UpdateService;
import com.sollaren.util.Logger;
import com.sollaren.util.UtilityTimerService;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SetupSettings extends BaseStore {
	public static long selectedStatusId = -1;
	public static FieldTag activeFieldTag;
	/**
	 * Built by getInstance; the constructor is private, so every caller shares this one object and
	 * its elapsedSeconds.
	 */
	private static SetupSettings instance;
	/**
	 * Schema handed to open in initTable; every column name read or put in this class is listed
	 * here. The 21 given to open equals the largest first argument among these entries.
	 */
	private Column[] columns = { new Column(1, "_id",
										Column.ColumnType.PRIMARY_KEY,
										Column.Nullability.FALSE),
								  new Column(1, "user_id",
										Column.ColumnType.INT,
										Column.Nullability.TRUE),
								  new Column(1, "account_num",
										Column.ColumnType.TEXT,
										Column.Nullability.TRUE),
								  new Column(1, "user_num",
										Column.ColumnType.TEXT,
										Column.Nullability.TRUE),
								  new Column(1, "ctrl_mask",
										Column.ColumnType.INT,
										Column.Nullability.TRUE),
								  new Column(1, "gps_req_interval",
										Column.ColumnType.INT,
										Column.Nullability.TRUE),
								  new Column(1, "send_threshold",
										Column.ColumnType.INT,
										Column.Nullability.TRUE),
								  new Column(1, "track_start_time",
									  	Column.ColumnType.INT,
										Column.Nullability.TRUE),
								  new Column(1, "track_stop_time",
									  	Column.ColumnType.INT,
										Column.Nullability.TRUE),
								  new Column(1, "track_days_mask",
										Column.ColumnType.INT,
										Column.Nullability.TRUE),
								  new Column(1, "time_zone_offset",
									  	Column.ColumnType.INT,
										Column.Nullability.TRUE),
								  new Column(1, "use_dst",
										Column.ColumnType.INT,
										Column.Nullability.TRUE),
								  new Column(1, "dev_options_mask",
										Column.ColumnType.INT,
										Column.Nullability.TRUE),
								  new Column(1, "start_dst",
										Column.ColumnType.INT,
										Column.Nullability.TRUE),
								  new Column(1, "stop_dst",
										Column.ColumnType.INT,
										Column.Nullability.TRUE),
								  new Column(1, "pde",
										Column.ColumnType.TEXT,
										Column.Nullability.TRUE),
								  new Column(1, "status_mask",
									  	Column.ColumnType.INT,
										Column.Nullability.TRUE),
								  new Column(1, "dev_info",
									  	Column.ColumnType.TEXT,
										Column.Nullability.TRUE),
								  new Column(1, "current_worker_status",
									  	Column.ColumnType.INT,
										Column.Nullability.TRUE),
								  new Column(1, "oed", Column.ColumnType.INT,
										Column.Nullability.TRUE),
								  new Column(1, "enforce_emp_status",
									  	Column.ColumnType.INT,
										Column.Nullability.TRUE, 1),
								  new Column(1, "input_device",
									  	Column.ColumnType.INT,
										Column.Nullability.TRUE),
								  new Column(1, "emp_num_field",
									  	Column.ColumnType.INT,
										Column.Nullability.TRUE, 0),
								  new Column(1, "use_emp_break",
									  	Column.ColumnType.INT,
										Column.Nullability.TRUE, 1),
								  new Column(1, "use_emp_lunch",
									  	Column.ColumnType.INT,
										Column.Nullability.TRUE, 1),
								  new Column(3, "use_time_break",
									  	Column.ColumnType.INT,
										Column.Nullability.TRUE, 1),
							      new Column(3, "use_time_lunch",
									    Column.ColumnType.INT,
										Column.Nullability.TRUE, 1),
							      new Column(5, "use_print_send",
									    Column.ColumnType.INT,
										Column.Nullability.TRUE, 0),
							      new Column(6, "use_print_form",
									    Column.ColumnType.INT,
										Column.Nullability.TRUE, 0),
							      new Column(1, "auto_form_timeout",
									    Column.ColumnType.INT,
										Column.Nullability.TRUE, 0),
							      new Column(1, "panic_resume_timeout",
									    Column.ColumnType.INT,
										Column.Nullability.TRUE, 0),
							      new Column(1, "ord_desc_sort",
									    Column.ColumnType.INT,
										Column.Nullability.TRUE, 0),
								  new Column(1, "demo_name",
									  	Column.ColumnType.TEXT,
										Column.Nullability.TRUE),
								  new Column(1, "demo_email",
									  	Column.ColumnType.TEXT,
										Column.Nullability.TRUE),
							      new Column(1, "panic_activated",
									    Column.ColumnType.INT,
										Column.Nullability.TRUE, 0),
								  new Column(1, "max_msg_id",
									  	Column.ColumnType.INT,
										Column.Nullability.TRUE, 0),
							      new Column(1, "use_ptn",
									    Column.ColumnType.INT,
										Column.Nullability.TRUE, 1),

								  new Column(2, "anm", Column.ColumnType.TEXT,
								    Column.Nullability.TRUE),
								  new Column(2, "unm", Column.ColumnType.TEXT,
								    Column.Nullability.TRUE),
								  new Column(3, "cmw", Column.ColumnType.INT,
								    Column.Nullability.TRUE, 0),
								  new Column(4, "spi", Column.ColumnType.INT,
									Column.Nullability.TRUE, 300),
								  new Column(7, "use_order_status_mode",
									Column.ColumnType.INT,
									Column.Nullability.TRUE, 0),

								  new Column(8, "editimage_color",
									Column.ColumnType.INT,
									Column.Nullability.TRUE,
									-0x10000),
								  new Column(8, "editimage_size",
									Column.ColumnType.INT,
									Column.Nullability.TRUE,
									2),
								  new Column(9, "c2dm_registration_id",
									Column.ColumnType.TEXT,
									Column.Nullability.TRUE, ""),
								  new Column(10, "c2dm_response_code",
									Column.ColumnType.INT,
									Column.Nullability.TRUE, 200),
								  new Column(10, "c2dm_error_message",
									Column.ColumnType.TEXT,
									Column.Nullability.TRUE, ""),
								  new Column(10, "c2dm_push_time",
									Column.ColumnType.TEXT,
									Column.Nullability.TRUE, "none"),
								  new Column(10, "show_history_button",
									Column.ColumnType.INT,
									Column.Nullability.TRUE, 1),
								  new Column(10, "history_panic",
									Column.ColumnType.INT,
									Column.Nullability.TRUE, 1),
								  new Column(10, "history_timekeeping",
									Column.ColumnType.INT,
									Column.Nullability.TRUE, 1),
								  new Column(10, "history_orders",
									Column.ColumnType.INT,
									Column.Nullability.TRUE, 1),
								  new Column(10, "history_forms",
									Column.ColumnType.INT,
									Column.Nullability.TRUE, 1),
								  new Column(10, "history_ws",
									Column.ColumnType.INT,
									Column.Nullability.TRUE, 1),
								  new Column(10, "history_landmarks",
									Column.ColumnType.INT,
									Column.Nullability.TRUE, 1),
								  new Column(10, "history_ste",
									Column.ColumnType.INT,
									Column.Nullability.TRUE, 1),
								  new Column(10, "history_max",
									Column.ColumnType.INT,
									Column.Nullability.TRUE, 100),
								  new Column(10, "history_search",
									Column.ColumnType.TEXT,
									Column.Nullability.TRUE, ""),
								  new Column(11, "marketing_tour",
									Column.ColumnType.INT,
									Column.Nullability.TRUE, 0),
								  new Column(12, "htc_pen",
									Column.ColumnType.INT,
									Column.Nullability.TRUE, -1),
								  new Column(13, "logger_count",
									Column.ColumnType.INT,
									Column.Nullability.TRUE, 0),
								  new Column(14, "app_review",
									Column.ColumnType.INT,
									Column.Nullability.TRUE, 0),
								  new Column(14, "save_as",
									Column.ColumnType.INT,
									Column.Nullability.TRUE, 0),
								  new Column(15, "show_empty",
									Column.ColumnType.INT,
									Column.Nullability.TRUE, 0),

								  // TIMEPUNCH ENHANCEMENT
								  new Column(16, "history_timepunch", Column.ColumnType.INT,
										  Column.Nullability.TRUE, 1),
								  new Column(17, "enforce_timepunch_status", Column.ColumnType.INT,
										  Column.Nullability.TRUE, 1),

								  new Column(18, "ord_dist_sort",
										  Column.ColumnType.INT,
										  Column.Nullability.TRUE, 0),
								  new Column(18, "ord_dist_show",
										  Column.ColumnType.INT, Column.Nullability.TRUE,
										  1),

								  new Column(19, "force_new_gcm_id",
										  Column.ColumnType.INT, Column.Nullability.FALSE,
										  1),

								  new Column(20, "koamtac_barcode_scanner",
										  Column.ColumnType.INT, Column.Nullability.FALSE,
										  0),

								new Column(21, "device_id",
										Column.ColumnType.TEXT,
										Column.Nullability.TRUE)
								};
	private SetupSettings() {
		super();
		// Opening the table here means getInstance returns a store whose row already exists.
		initTable();
	}

	/**
	 * Expects values to already carry ctrl_mask and dev_options_mask, because both are read back
	 * with getAsInteger, which returns null for a missing key. It sets and clears fixed bits in
	 * each mask: a ctrl_mask of 0x20 becomes (0x20 | 0x10408) & ~0x20 = 0x10408.
	 */
	private void applyStandaloneDefaults(ContentValues values) {
		Logger.debug("Standalone mode detected");
		values.put("ctrl_mask",
				(values.getAsInteger("ctrl_mask").intValue()
				 | 0x10408)
				 & ~0x20);
		int dev_options = (values.getAsInteger("dev_options_mask")).intValue()
			| 0x200400;
		values.put("dev_options_mask",
			dev_options & ~0x138003);
		// if a frequency is set, track every day at that interval;
		// the tracking window always covers the whole day
		int track_interval = getInt("spi");
		values.put("track_start_time", new Integer(1));
		// Together with the start of 1, this spans up to 86399 seconds, the last second of a
		// 24-hour day.
		values.put("track_stop_time", new Integer((24 * 3600) - 1));
		// spi comes from the stored row, not from values, so this message cannot change it. With
		// spi 300, gps_req_interval becomes 300 and send_threshold 1. With spi 0 or below, no day
		// bits are set, and the interval and threshold from the message stay.
		if (track_interval > 0) {
			values.put("track_days_mask", new Integer(127));
			values.put("gps_req_interval", new Integer(track_interval));
			values.put("send_threshold", new Integer(1));
		}
		else {
			values.put("track_days_mask", new Integer(0));
		}
		// disable On Demand
		values.put("oed", new Integer(0));
	}

	/**
	 * Synchronized so that two threads arriving first at the same time cannot build two instances
	 * that each open the table.
	 */
	public static synchronized SetupSettings getInstance() {
		if (instance == null)
			instance = new SetupSettings();
		return instance;
	}

	private void initTable() {
		super.open("setup", 21, columns);
		// Seeds one row with _id 0 when the table is empty, so later reads and updates find a row;
		// an existing row is left as it is.
		if (count() == 0) {
			ContentValues values = new ContentValues();
			values.put("_id", new Integer(0));
			database.insert("setup", null, values);
		}
	}

	/**
	 * True only when every bit of flag is set in cmw, and a flag of 0 is always true. With cmw 6,
	 * flag 4 is true and flag 5 is false.
	 */
	public boolean isCmwFlagSet(int flag) {
		long mask = getInt("cmw");
		long flagAsLong = flag;
		return ((mask & flagAsLong) == flagAsLong);
	}

	// Checks a control flag; flag 1024 also counts as set when the
	// device option bit 1024 is set.
	public boolean hasCtrlFlag(int flag) {
		if (flag == 1024 && hasDevOptionFlag(1024)) {
			return true;
		}

		// A multi-bit flag needs all its bits set, the same as in isCmwFlagSet.
		int mask = getInt("ctrl_mask");
		return (mask & flag) == flag;
	}

	public boolean hasDevOptionFlag(int flag) {
		int mask = getInt("dev_options_mask");
		return (mask & flag) == flag;
	}

	public boolean hasStatusFlag(int flag) {
		int mask = getInt("status_mask");
		return (mask & flag) == flag;
	}

	/**
	 * Clears only the given bits and writes the mask back; the other status bits stay.
	 */
	public void clearStatusFlag(int flag) {
		int mask = getInt("status_mask");
		mask &= ~flag;
		updateInt("status_mask", mask);
	}

	/**
	 * Expects the parser on a start tag named p and leaves it on the tag after its end tag. Each
	 * child must hold text only, since nextText reads each one; unknown tags are read and dropped.
	 * Returns true only when a stored user_id above 0 differs from the new uid. If a tag fails to
	 * parse, store calls already made for earlier tags remain, but no column is written.
	 */
	public boolean parseSetup(XmlPullParser xpp) throws IOException,
												   XmlPullParserException {
		Logger.info(new StringBuffer().append("SS:").append("Parsing setup").toString());
		try {
			xpp.require(XmlPullParser.START_TAG,null,"p");
			ContentValues values = new ContentValues();
			boolean didUserChange = false;
			long controlFlags = 0;
			while (xpp.nextTag() != XmlPullParser.END_TAG) {
				String tag = xpp.getName();
				String text = xpp.nextText();
				if (tag.equals("uid")) {
					int newUserId = Integer.parseInt(text);
					// getIntOrDefault gives 0 when no user is stored, so a first uid never counts
					// as a change.
					int oldUserId = getIntOrDefault("user_id", 0);
					if (oldUserId > 0 && oldUserId != newUserId) {
						Logger.debug("SS:New user detected");
						didUserChange = true;
					}
					values.put("user_id", new Integer(newUserId));
				}
				else if (tag.equals("cm")) {
					values.put("ctrl_mask", new Integer(Integer.parseInt(text)));
				}
				else if (tag.equals("gri")) {
					values.put("gps_req_interval", new Integer(clampGpsInterval(Integer.parseInt(text))));
				}
				else if (tag.equals("st")) {
					values.put("send_threshold", new Integer(clampSendThreshold(Integer.parseInt(text))));
				}
				else if (tag.equals("tst")) {
					values.put("track_start_time", new Integer(Integer.parseInt(text)));
				}
				else if (tag.equals("tsp")) {
					values.put("track_stop_time", new Integer(Integer.parseInt(text)));
				}
				else if (tag.equals("tm")) {
					values.put("track_days_mask", new Integer(Integer.parseInt(text)));
				}
				else if (tag.equals("tz")) {
					values.put("time_zone_offset", new Integer(Integer.parseInt(text)));
				}
				else if (tag.equals("dst")) {
					values.put("use_dst", new Integer(Integer.parseInt(text)));
				}
				else if (tag.equals("dm")) {
					values.put("dev_options_mask",
						new Integer(Integer.parseInt(text)));
				}
				else if (tag.equals("oss")) {
					// These tags go straight to other stores during the loop rather than into
					// values, so they take effect before the row update runs.
					OrderStore.getInstance().setKeys(text);
				}
				else if (tag.equals("osl")) {
					OrderStore.getInstance().setRanges(text);
				}
				else if (tag.equals("osi")) {
					OrderStore.getInstance().setLevels(text);
				}
				else if (tag.equals("stk")) {
					OrderStore.getInstance().setValues(text);
				}
				else if (tag.equals("opm")) {
					OrderStore.getInstance().removableMask = Long.parseLong(text);
				}
				else if (tag.equals("tmo")) {
					FieldSetStore.getInstance().setVersion(text);
				}
				else if (tag.equals("wmo")) {
					WorkerStatusStore.getInstance().setPendingModTime(text);
				}
				else if (tag.equals("ps") || tag.equals("av")) {
					// ignored
				}
				else if (tag.equals("zst")) {
					// a zero DST start also disables DST
					int start_dst = Integer.parseInt(text);
					values.put("start_dst", new Integer(start_dst));
					if (start_dst == 0) {
						values.put("use_dst", new Integer(0));
					}
				}
				else if (tag.equals("zsp")) {
					// a zero DST stop disables DST
					if (Integer.parseInt(text) == 0) {
						values.put("use_dst", new Integer(0));
					}
				}
				else if (tag.equals("pde")) {
					values.put("pde", text);
				}
				else if (tag.equals("oed")) {
					values.put("oed", new Integer(Integer.parseInt(text)));
				}
				else if (tag.equals("anm")) {
					// Stored as half the sent number, as text, using integer division: "10"
					// becomes "5" and "7" becomes "3".
					values.put("anm", String.valueOf(Integer.parseInt(text)/2));
				}
				else if (tag.equals("unm")) {
					values.put("unm", text);
				}
				else if (tag.equals("cmf")) {
					// Only the last cmf tag counts; receiving one also resets cmw to 0 in the same
					// update.
					controlFlags = Long.parseLong(text);
					values.put("cmw", new Integer(0));
				}
			}
			xpp.require(XmlPullParser.END_TAG, null, "p");
			xpp.nextTag();
			// bit 8 of the control flags selects standalone mode
			if ((controlFlags & 8L) > 0) {
				// Runs after the loop so it can overwrite the masks and tracking values read from
				// the message. A cmf of 12 gives 12 & 8 = 8 and applies the defaults; a cmf of 4
				// gives 0 and does not.
				applyStandaloneDefaults(values);
			}
			// Writes every collected column at once; a column whose tag was absent is not in
			// values.
			this.update(values);
			// The stored "oed" is read, so a message without the tag keeps the value saved before.
			if (getInt("oed") > 0) {
				OrderStore.getInstance().dirty = true;
				OrderStore.getInstance().saveIfDirty();
			}
			Logger.info(new StringBuffer().append("SS:").append("Done").toString());
			return didUserChange;
		}
		catch (Exception e) {
			// Logged and rethrown, so the caller still sees the failure; an exception inside the
			// tag loop means update never ran.
			Logger.info(new StringBuffer().append("SSE:").append(e.toString()).toString());
			throw e;
		}
	}

	public void setStatusFlag(int flag) {
		int mask = getInt("status_mask");
		mask |= flag;
		updateInt("status_mask", mask);
	}

	/*
	 * Every 60 seconds, counts time while status flag 32 is set and requests an
	 * update once the interval selected by bits 18-19 of dev_options_mask has passed:
	 * 1: 1 hour
	 * 2: never
	 * 3: 12 hours
	 * 0: 4 hours
	 **/
	public void scheduleAutoSetup() {
		// Registered under the name AUTOSETUP. The callback reads dev_options_mask on every run,
		// so a new setting takes effect at the next tick without rescheduling.
		MainApp.getTimerService().schedule("AUTOSETUP", 60, true, new UtilityTimerService.TimerCallback() {
			@Override
			public boolean run() {
				// seconds added per timer run
				final int CHECKINTERVALSECS = 60;

				// Shifting right by 18 and masking with 3 keeps two bits: a dev_options_mask of
				// 0x40000 gives 1, one hour, and 0xC0000 gives 3, twelve hours.
				int updateFrequencyBits = (getInt("dev_options_mask") >> 18) & 0x3;
				int autoSetupFrequencySecs = 0;
				switch (updateFrequencyBits) {
				case 1:
					autoSetupFrequencySecs = 60*60;		//  1 hour
					break;
				case 2:
					// A negative value fails the test below, so no update is requested, while
					// elapsedSeconds keeps growing.
					autoSetupFrequencySecs = -(60*60);	// Never
					break;
				case 3:
					autoSetupFrequencySecs = (60*60*12);	// 12 hours
					break;
				default:
					autoSetupFrequencySecs = (60*60*4);	//  4 hours
					break;
				}
				// Time counts only on runs where status flag 32 is set; at the 4-hour default that
				// takes 240 counted runs (240 × 60 = 14400 seconds).
				if (hasStatusFlag(32)) {
					elapsedSeconds += CHECKINTERVALSECS;
				}
				Logger.debug(new StringBuffer().append("AS:I=")
					.append(autoSetupFrequencySecs)
					.append(" T=")
					.append(elapsedSeconds)
					.toString());
				if (autoSetupFrequencySecs > 0 && elapsedSeconds >= autoSetupFrequencySecs) {
					// Resetting before broadcasting starts the next interval from zero, so one
					// request goes out per interval.
					elapsedSeconds = 0;
					UpdateService.broadcastNeedUpdate(1L);
				}
				return true;
			}

		});
	}

	/**
	 * Touched by the timer callback. It lives on the singleton, so it persists across runs, but it
	 * is not stored in the database.
	 */
	public int elapsedSeconds = 0;

	public static int lastTimeKey = 0;

	/**
	 * 15 passes unchanged and 14 becomes 60; there is no upper bound.
	 */
	private int clampGpsInterval(int interval) {
		// intervals under 15 are replaced with 60
		if (interval < 15)
			interval = 60;
		return interval;
	}

	/**
	 * For example, 0 and 20 become 4, while 1 and 19 pass unchanged.
	 */
	private int clampSendThreshold(int threshold) {
		// thresholds outside 1..19 fall back to 4
		if (threshold <= 0 || threshold > 19)
			threshold = 4;
		return threshold;
	}
}

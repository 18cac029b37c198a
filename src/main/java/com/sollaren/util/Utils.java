/*
 * Static helpers for an Android app: device and screen checks, text linkifying, duration and
 * timestamp formatting, comma-list parsing, wake-lock handling, image shrinking to Base64, and
 * device and app identity lookups. Most helpers take the application context from
 * MainApp.getAppContext(), so they must not run before that context exists. The only persisted
 * state is the instance id kept in SetupSettings. encodeImageBase64 depends on decodeScaledBitmap
 * to load the file, and the local-time helpers build on getCurrentSeconds and
 * getTimezoneOffsetSeconds. A lock from acquireWakeLock is meant to be passed back to
 * releaseWakeLock.
 */
package com.sollaren.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;

import app.store.SetupSettings;
import app.permissions.PermissionRequester;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Pattern;

public class Utils
{
	private static final Pattern US_ADDRESS_PATTERN = Pattern.compile("\\d{1,6}\\s{1,2}(([a-zA-Z]{1,15})\\.?\\s{1,2}){0,6}((\\d{1,5})(?:TH|ND|RD))?(\\s{1,2})?((STREET|HWY|HIGHWAY|ST|DRIVE|DR|AVENUE|AVE|ROAD|RD|LOOP|COURT|CT|CIRCLE|LANE|LN|BOULEVARD|BLVD)?\\.?\\,?\\n?(\\s{1,2}))?((SOUTH|NORTH|EAST|WEST|NORTHEAST|SOUTHEAST|NORTHWEST|SOUTHWEST|N|S|E|W|NE|SE|NW|SW)?\\.?\\,?\\n?(\\s{1,2}))?((\\w{1,15}\\.?){1,4})?,?(\\s{1,3})?(A[LKSZRAEP]|C[AOT]|D[EC]|F[LM]|G[AU]|HI|I[ADLN]|K[SY]|LA|M[ADEHINOPST]|N[CDEHJMVY]|O[HKR]|P[ARW]|RI|S[CD]|T[NX]|UT|V[AIT]|W[AIVY]),?\\s{1,3}(\\d{5}(([-\\s])\\d{4})?)", Pattern.CASE_INSENSITIVE);	
	private static final Pattern cHttpPtnImg = Pattern.compile("www.vendor.example");
	
	private static final Pattern EMAIL_PATTERN = Pattern.compile("[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+(?:[a-z]{2}|com|org|net|edu|gov|mil|biz|cat|pro|tel|xxx|info|mobi|name|aero|asia|arpa|coop|jobs|travel|museum)", Pattern.CASE_INSENSITIVE);
	private static final Pattern PHONE_NUMBER_PATTERN = Pattern.compile("(1[-\\.\\s]?)?(\\(?([2-9]\\d{2})\\)?[-\\.\\s]?){1,2}\\d{4}?");
	private static final char[] HEX_DIGITS = new char[]{
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};

	/**
	 * Only the xlarge size class counts, so a screen reported as large but not xlarge returns
	 * false.
	 */
	public static boolean isTablet(){
		return (MainApp.getAppContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
	public static boolean hasTouchscreen(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
	}

	public static boolean isValidEmail(String email)
	{
		return EMAIL_PATTERN.matcher(email).matches();
	}

	/**
	 * The brand test ignores case, but the model strings must match exactly, including case.
	 */
	public static final boolean isKyoceraDevice(){
		String brand = Build.BRAND;
		if (brand.toUpperCase().equals("KYOCERA")) {
			String model = Build.MODEL;
			if (model.equals("KYOCERA-E4710") || model.equals("E4750")) {
				return true;
			}
		}
		return false;
	}

	public static final boolean isSonimDevice(){
		String brand = Build.BRAND;
		if (brand.toUpperCase().equals("SONIM")) {
			String model = Build.MODEL;
			if (model.equals("XP5700") || model.equals("XP5800")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts the home screen over the caller; the calling activity is not finished.
	 */
	public static void goHome(Activity activity) {
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		activity.startActivity(intent);
	}
	
	/**
	 * Returns the same view it was given, so the call can be chained.
	 */
	public static EditText linkifyEditText(EditText et){
		Linkify.addLinks(et, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES | Linkify.PHONE_NUMBERS);				
		return et;
	}
	
	public static TextView linkifyTextView(TextView tv){
		Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES | Linkify.PHONE_NUMBERS);		
		return tv;
	}
		
	/**
	 * Accepts null, so it pairs with acquireWakeLock, which returns null when acquiring fails.
	 */
	public static void releaseWakeLock(WakeLock wakeLock) {
		if (wakeLock != null) {
			wakeLock.release();
		}
	}

	public static String formatDuration(int seconds) {
		return formatElapsed(seconds, true);
	}
	
	/**
	 * Splits the seconds into days, hours, minutes and seconds, then pads every field except the
	 * leading one to two digits. For example, 93784 gives days 1, hours 2, mins 3, secs 4, which
	 * prints "1:02:03:04", or "1:02:03" without seconds. With no days the hour is not padded: 3725
	 * gives "1:02:05".
	 */
	public static String formatElapsed(int seconds, boolean showSeconds) {
		StringBuffer buf = new StringBuffer();
		
		int days = seconds / 86400;
		int hours = (seconds % 86400) / 3600;
		int mins = (seconds % 3600) / 60;
		int secs = seconds % 60;

		if (days > 0) {
			buf.append(days).append(':');
			if (hours < 10) {
				buf.append('0');
			}
		}
		buf.append(hours).append(':');

		if (mins < 10) {
			buf.append('0');
		}
		buf.append(mins);
		
		if (showSeconds) {
			buf.append(':');

			if (secs < 10) {
				buf.append('0');
			}
			buf.append(secs);
		}
		return buf.toString();
	}

	

	/***
	 * Sleeps the current thread, supressing any exceptions.
	 */
	public static void sleepQuietly(int milliseconds) {
		try {			
			// An interrupt ends the sleep early, and the exception is swallowed, so the caller
			// never sees it.
			Thread.sleep(milliseconds);
		} catch (Exception ignore) {}
	}	
	
		
	public static String readStream(InputStream inputStream) {
		StringBuffer buffer = new StringBuffer();
		int ch;

		try {
			// Each byte becomes one char with no charset decoding, and the stream is not closed
			// here. A read error returns whatever was read before it.
			while ((ch = inputStream.read()) != -1) {
				buffer.append((char) ch);
			}
		} catch (Exception ignore) {
		}

		return buffer.toString();
	}

	/**
	 * Convert a byte to a two hex digit string.
	 */
	public static String toHex(byte b) {
		char[] buf = new char[2];
		// The mask after the shift is needed because a negative byte sign-extends. For b = -1, (b
		// >> 4) is -1, and & 0xf makes it 15, so the result is "FF".
		buf[0] = HEX_DIGITS[(b >> 4) & 0xf];
		buf[1] = HEX_DIGITS[b & 0xf];
		return new String(buf);
	}	
	

	/**
	 * An empty field becomes -1: "3,,7" gives [3, -1, 7] and "4," gives [4, -1]. A single value
	 * such as "5" gives [5], but an empty string returns null, not an empty list. Non-numeric or
	 * space-padded fields throw NumberFormatException.
	 */
	public static Vector<Integer> parseIntList(String intlistString) {
		int start = 0;
		int end;

		String element;
		Vector<Integer> values = new Vector<Integer>();

		end = intlistString.indexOf(',', start);
		if (end > -1) {
			while (end > -1) {
				element = intlistString.substring(start, end);
				values.addElement(!element.equals("") ? Integer.parseInt(element) : -1);
				start = end + 1;
				end = intlistString.indexOf(',', start);
			}
			element = intlistString.substring(start);
			values.addElement(!element.equals("") ? Integer.parseInt(element) : -1);
		} else if (intlistString.length() > 0) {
			values.addElement(Integer.parseInt(intlistString));
		} else {
			return null;
		}

		return values;
	}

	/**
	 * Splits a String at every occurrence of the separator.
	 * 
	 * @return the parts in the order they occur; empty if the source is empty
	 */
	public static Vector<String> splitString(String source, char c) {
		int s, e;
		Vector<String> vector = new Vector<String>();
		s = 0;
		e = source.indexOf(c, 0);
		
		// Empty fields are kept: "a,,b" gives ["a", "", "b"] and "," gives ["", ""]. Only an empty
		// source yields an empty vector.
		if(e > -1) {
			while (e > -1) {
				vector.addElement(source.substring(s, e));
				s = e + 1;
				e = source.indexOf(c, s);
			}
			
			vector.addElement(source.substring(s));
		}else{
			if (source.length() > 0) {
				vector.addElement(source);
			}	
		}

		return vector;
	}	
	
	
	public static WakeLock acquireWakeLock(Context context)
	{
		PowerManager powerMgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		
		// The partial lock keeps the CPU running with the screen allowed off, and the package name
		// serves as its tag. It is acquired with no timeout, so it holds until releaseWakeLock is
		// called.
		WakeLock wakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName());
		
		try
		{
			wakeLock.acquire();
		}
		catch (Throwable e)
		{
			Logger.error(null, "Acquire wake lock", e);
			wakeLock = null;
		}
		
		return wakeLock;
	}
	
	public static String encodeImageBase64(String imageUri)
	{
		String base64ImageString = null;
		int dispHeight = 0;
		int dispWidth = 0;
		
		DisplayMetrics metrics = new DisplayMetrics();
		
		((WindowManager)MainApp.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		
		dispHeight = metrics.heightPixels;
		dispWidth = metrics.widthPixels;
		
		//target size is 1/12 of the shorter side of the display
		int newSize = 0;
		// The target is one twelfth of the shorter display side, so a 1080 x 1920 display gives
		// newSize 90.
		if(dispHeight < dispWidth)
			newSize = dispHeight/12;
		else
			newSize = dispWidth/12;
		
		try
		{
			URI imageFileUri = new URI("file://" + imageUri.toString().replace(" ", "%20")); 

			File imageFile = new File(imageFileUri);

			Bitmap src = decodeScaledBitmap(imageFile);

			double dscale = 0;

			// The shorter image side is scaled to newSize and the aspect ratio is kept. A 1000 x
			// 750 bitmap with newSize 90 gets dscale 0.12 and becomes 120 x 90.
			if(src.getHeight() < src.getWidth()){
				dscale = ((double)newSize)/(double)src.getHeight();
			}else{
				dscale = ((double)newSize)/(double)src.getWidth();
			}

			int targetWidth = (int)(src.getWidth() * dscale);		
			int targetHeight = (int)(src.getHeight() * dscale);

			Bitmap dst = Bitmap.createScaledBitmap(src, targetWidth, targetHeight, true);

			// createScaledBitmap can return the source itself when the size is unchanged, and
			// recycling it then would destroy dst too.
			if (dst != src) {
				src.recycle();
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			dst.compress(Bitmap.CompressFormat.JPEG, 50, baos); //Reduce quality to 50

			byte[] byteArray = baos.toByteArray();

			// NO_WRAP keeps the Base64 text on one line with no line breaks.
			base64ImageString = android.util.Base64.encodeToString(byteArray, android.util.Base64.NO_WRAP);
			
			dst.recycle();
		}
		catch(OutOfMemoryError oome) {
			Logger.log("Error in base64EncodeImage(): " + oome);
		}
		catch (Exception e)
		{
			Logger.log("Error in base64EncodeImage(): " + e);
		}
			
		return base64ImageString;
	}
	
	
	public static Bitmap decodeScaledBitmap(File imgFile) {
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inSampleSize = 2;

		InputStream inputStream = null;

		try {
			boolean decodeOptions = false;

			try {
				inputStream = new FileInputStream(imgFile);

				// available() serves as the file-size estimate. Above 230000 bytes the first
				// decode uses inSampleSize 2, which halves each dimension and keeps a quarter of
				// the pixels.
				int rawSize = inputStream.available();

				Logger.log("Image raw size:" + rawSize);

				if (rawSize > 230000) {
					decodeOptions = true;
					Logger.log("Image too big, scaling by 2");
				}

				// BitmapFactory returns null for data it cannot decode, and callers must allow for
				// that.
				return BitmapFactory.decodeStream(inputStream, null, decodeOptions ? options : null);
			} catch (OutOfMemoryError ex) {
				try {
					// The first decode has consumed the stream, so each retry reopens the file.
					// Retries always apply the options, stepping to 4 and then 8, even when the
					// first attempt used none.
					options.inSampleSize = 4;
					inputStream.close();
					inputStream = new FileInputStream(imgFile);

					if (decodeOptions) {
						Logger.log("Image too big, scaling by 4");
					}

					return BitmapFactory.decodeStream(inputStream, null, options);
				} catch (OutOfMemoryError ex2) {
					try {
						options.inSampleSize = 8;
						inputStream.close();
						inputStream = new FileInputStream(imgFile);

						if (decodeOptions) {
							Logger.log("Image too big, scaling by 8");
						}

						return BitmapFactory.decodeStream(inputStream, null, options);
					} catch (OutOfMemoryError ex3) {
						Logger.log("Image too big, giving up on scaling");
						return null;
					}
				}
			}
		} catch (FileNotFoundException e) {
			Logger.log("Error in decodeFile(): " + e);
		} catch (IOException e) {
			Logger.log("Error in decodeFile(): " + e);
		} finally {
			// If the file never opened, inputStream is still null here, and the resulting
			// exception is swallowed by the empty catch.
			try {
				inputStream.close(); // always close the stream
			} catch (Exception ignore) {
			}
		}

		return null;
	}
	
	public static String formatTimestamp(int timestamp, String dateFormat) {
		// The cast to long comes before multiplying by 1000, because a seconds value such as
		// 2000000000 would overflow an int.
		return formatPattern((long)timestamp * 1000L, dateFormat, false);
	}
	
	/**
	 * Renders in GMT with a small set of pattern letters. Each run of one letter counts as a
	 * single token, so "HH" and "H" behave the same, and zero padding comes from bZeroPadding, not
	 * from the letter count. Other characters are copied, but a run of them collapses to one, so
	 * "--" prints "-".
	 */
	public static String formatPattern(long ts, String format, boolean bZeroPadding)//yyyy-MM-dd HH:mm:ss
	{
		int index;
		int startindex;
		char letter;
		int formatLen;
			
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(new java.util.Date(ts)); 		
		
		StringBuffer result = new StringBuffer();		
		
		formatLen = format.length();
		index = 0;
		while (index < formatLen ) {		
			letter = format.charAt(index);
			
			switch (letter) {
				case('d'): {
					int date = cal.get(Calendar.DATE);
					if(bZeroPadding && date < 10)	result.append("0");
					result.append(date);
					break;
				}
				case('D'): {
					int day = cal.get(Calendar.DAY_OF_WEEK_IN_MONTH);
					if(bZeroPadding && day < 10) result.append("0");
					result.append(day);
					break;
				}				
				// Seconds and minutes are always padded to two digits, whatever the value of
				// bZeroPadding.
				case('s'):{
					
					int sec = cal.get(Calendar.SECOND);
					if(sec < 10) result.append("0");
					result.append(sec);
					break;
				}
				case('m'):{
					
					int min = cal.get(Calendar.MINUTE);
					if(min < 10) result.append("0");
					result.append(min);
					break;
				}
				case('H'):{
										
					int hr = cal.get(Calendar.HOUR_OF_DAY);					
					if(bZeroPadding && hr < 10) result.append("0");
					result.append(hr);
					
					break;
				}
				case('h'):{
					
					int hr = cal.get(Calendar.HOUR);
					// Calendar.HOUR gives 0 for noon and midnight, and it is shown as 12. For
					// example, ts 3723000 with "h:mm a" gives "1:02 AM".
					if(hr == 0) hr = 12;
					if(bZeroPadding && hr < 10) result.append("0");
					result.append(hr);
					
					break;
				}
				case('a'): {					
					int ampm = cal.get(Calendar.AM_PM);
					
					result.append( ampm == Calendar.PM ? "PM" : "AM" );			
					
					break;
				}
				case('M'):{					
					
					int month = cal.get(Calendar.MONTH) + 1;
					if(bZeroPadding && month < 10) result.append("0");
					result.append(month);					
					
					break;
				}
				case('y'):{
									
					//"yyyy" gives the full year, anything else a two-digit year
					startindex = index;
					// Exactly four y's match "yyyy"; "yyyyy" also prints the full year, because
					// the extra y is skipped as part of the run.
					if((index + 4) <= formatLen && format.substring(startindex, index + 4).compareTo("yyyy") == 0)
					{						
						result.append(cal.get(Calendar.YEAR));
					}
					else
					{
					
						int year = cal.get(Calendar.YEAR);
						// The two-digit year subtracts 1900 or 2000 and is padded below 10.
						year = year < 2000 ? year - 1900 : year - 2000;
						if(year < 10)
						{
							result.append("0");
							result.append(year);
						}
						else{
							result.append(year);
						}
								            
					}
					
					break;
				}
				default:{					
					result.append(format.charAt(index));
					break;
				}
			}
				
			index++;
			while (index < formatLen && format.charAt(index) == letter ) {
				index++;
			}
		}		
		
		return result.toString();		
	}
	

	/**
	 * The method is synchronized so that concurrent first calls cannot each create and store a
	 * different id. The id is a random UUID without dashes, which gives 32 hex characters. On
	 * failure callers get the literal text "null", not a null reference.
	 */
	public static synchronized String getAppInstanceId() {

		try {
			String rc = SetupSettings.getInstance().getString("device_id");

			if (TextUtils.isEmpty(rc)) {
				rc = UUID.randomUUID().toString().replace("-", "");
				SetupSettings.getInstance().updateString("device_id", rc);
			}

			return rc;
		} catch (Exception e) {
			Logger.log("Failed develop AppInstanceId - " + e);
			return "null";
		}
	}

	public static String getAppVersion() {
		// This fallback is returned if the package lookup throws.
		String appVersion = "0.0.0";
		try {
			Context ctx = MainApp.getAppContext();
			appVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception ignore) {
		}
		return appVersion;
	}

	public static String getStackTrace(Throwable t)
	{
		return android.util.Log.getStackTraceString(t);
	}

	/**
	 * The toString() fallback includes the exception class name, so the result is never empty.
	 */
	public static String getErrorMessage(Throwable t)
	{
		String message = t.getMessage();
		if (message == null || message.length() == 0) message = t.toString();
		return message;
	}

	public static File getExternalFilesDirectory()
	{
		File dir = MainApp.getAppContext().getExternalFilesDir(null);

		if (!dir.exists())
		{
			dir.mkdirs();
		}

		return dir;
	}

	/**
	 * Builds the local date as the number yyyyMMdd. For example, month 3 and day 7 contribute
	 * "0307", so the value is the year times 10000 plus 307.
	 */
	public static int getTodayDateInt(){
		Calendar cal = Calendar.getInstance();
		int month = cal.get(Calendar.MONTH) + 1;
		String month_str = String.valueOf(month);
        if(month_str.length() < 2){
                StringBuffer sb = new StringBuffer(month_str);
                sb.insert(0, "0");
                month_str = sb.toString();
        }
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String day_str = String.valueOf(day);
        if(day_str.length() < 2){
        	StringBuffer sb = new StringBuffer(day_str);
            sb.insert(0, "0");
            day_str = sb.toString();
        }
        int year = cal.get(Calendar.YEAR);
        String ret = String.valueOf(year) + month_str + day_str; 	
		
		return Integer.parseInt(ret);
	}
	
	/**
	 * The result is not a true epoch value but wall-clock seconds shifted by the zone offset. A
	 * zone five hours behind GMT subtracts 18000.
	 */
	public static int getLocalTimestamp()
	{
		//GMT seconds plus the local zone offset (including DST)
		return Utils.getCurrentSeconds() + Utils.getTimezoneOffsetSeconds();
	}
	
	public static int addTimezoneOffset(int ts)
	{
		//add timezone offset to GMT timestamp
		return ts + Utils.getTimezoneOffsetSeconds();
	}
	
	/**
	 * Asks for the offset in effect at the start of the current local day (milliseconds-of-day 0),
	 * so the daylight-saving status is that of today's start. The result is positive east of GMT.
	 */
	public static int getTimezoneOffsetSeconds()
	{
		Calendar cal = Calendar.getInstance();
		TimeZone timeZone = cal.getTimeZone();
		int year = cal.get(Calendar.YEAR);
		int mo = cal.get(Calendar.MONTH);
		int dayofmo = cal.get(Calendar.DAY_OF_MONTH);
		int dayofweek = cal.get(Calendar.DAY_OF_WEEK);
		int mills = 0;
		
		long offset = timeZone.getOffset(java.util.GregorianCalendar.AD, year, mo, dayofmo, dayofweek, mills);
		
		return (int)(offset / 1000);
	}
	
	
		
	public static String getOperatorName2()
	{
		String carrier = null;

		try
		{
			TelephonyManager tManager = (TelephonyManager) MainApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

			carrier = tManager.getSimOperatorName();

			// When the SIM reports no name, the name of the network currently in use is tried.
			// Null is turned into an empty string.
			if (carrier == null || carrier.length() == 0) {
				carrier = tManager.getNetworkOperatorName();
			}
		}
		catch (Exception e)
		{
			Logger.log("getOperatorName():" + e.toString());
		}

		return carrier == null ? "" : carrier;
	}
	
	public static String getManufacturer()
	{
		return Build.MANUFACTURER;
	}
	
	public static String getModel()
	{
		return Build.MODEL;
	}
	
	@SuppressLint("MissingPermission")
	public static String getPhoneNumber(Context context)
	{
		String ptn = null;
		try
		{
			TelephonyManager mgr = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			// The && operators bind tighter than ||, so this reads as two alternatives: above API
			// level Q, READ_PHONE_NUMBERS is needed; at or below Q, READ_PHONE_STATE is needed.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q &&
					PermissionRequester.isGranted(context, Manifest.permission.READ_PHONE_NUMBERS) ||
					Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q &&
							PermissionRequester.isGranted(context, Manifest.permission.READ_PHONE_STATE)){
				ptn = mgr.getLine1Number();
			}else{
				Logger.log("getPtn(): Missing READ_PHONE_STATE permission");
			}
		}
		catch (Exception e)
		{
			Logger.log("getPtn():" + e.toString());
		}

		// An empty string means either no permission or no number reported by the SIM.
		return ptn == null ? "" : ptn;
	}
	
	/**
	 * The calendar records the time when it is created, before ts1 is read, so the difference is
	 * normally 0, or -1 if a second boundary passes between the two reads.
	 */
	public static int getCalendarSkewSeconds()
	{
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		
		int ts1 = Utils.getCurrentSeconds();
		
		int ts2 = (int)(cal.getTimeInMillis() / 1000L);
		
		return ts2 - ts1;
	}
	
	public static int getCurrentSeconds()
	{
		return (int)(System.currentTimeMillis() / 1000L);
	}
	
	public static int getSdkVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	//If the legacy app is present on a device, notify the user and prompt them to uninstall it.
	//If it is not detected, behave as normal.
	//Return true if legacy app is present, false if it is not.
	public static boolean handleLegacyApp(Activity activity)
	{
		// Taking 19 characters drops the trailing "2", so the check is for "com.sollaren.mcomet".
		String legacyPackage = "com.sollaren.mcomet2".substring(0,19);
		// getPackageInfo throws NameNotFoundException when the package is absent, so reaching the
		// next line means it is installed. The method only shows a toast and opens the system
		// uninstall prompt; the caller acts on the returned value.
		boolean presence = false;

		try
		{
			activity.getPackageManager().getPackageInfo(legacyPackage, 0);
			presence = true;
			Logger.log("Utils.handleLegacyAppPresence(): Legacy app present: " +legacyPackage);
			Toast.makeText(activity, R.string.legacy_app_error, Toast.LENGTH_LONG).show();
			Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
			intent.setData(Uri.parse("package:" + legacyPackage));
			activity.startActivity(intent);

		}
		catch(PackageManager.NameNotFoundException e)
		{
			//Not found means the legacy app is not present.
			Logger.log("Utils.handleLegacyAppPresence(): Legacy app not present: " + legacyPackage);
		}

		return presence;
	}







public static String formatDateTimeGmt(int timestamp)
{
	// The date-time style comes from the default locale, but the zone is forced to GMT.
	// formatDateTimeLocal differs only by keeping the device zone.
	SimpleDateFormat format = (SimpleDateFormat)DateFormat.getDateTimeInstance();   
	
	format.setTimeZone(TimeZone.getTimeZone("GMT"));

	Date date = new Date();

	date.setTime((long)timestamp * 1000);

	return format.format(date);
}

public static String formatDateTimeLocal(int timestamp)
{
	SimpleDateFormat format = (SimpleDateFormat)DateFormat.getDateTimeInstance();   
		
	Date date = new Date();

	date.setTime((long)timestamp * 1000);

	return format.format(date);
}

	/****
	 * Format an epoch time in seconds with an arbitrary pattern, in GMT.
	 */
	public static String formatEpochWithPattern(int ts, String pattern)
	{
		// The pattern uses SimpleDateFormat syntax, not the letters of formatPattern, and the
		// default locale. An invalid pattern throws IllegalArgumentException.
		SimpleDateFormat format = new SimpleDateFormat(pattern);

		format.setTimeZone(TimeZone.getTimeZone("GMT"));

		return format.format(new Date((long) ts * 1000));
	}

/**
 * True for a device that passes either model check.
 */
public static boolean isRuggedDevice(){
	return Utils.isSonimDevice() || Utils.isKyoceraDevice();
}

	/**
	 * Converts an int to its four bytes, most significant first.
	 * @param data int value
	 * @return a 4 element byte array
	 */
	public static byte[] intToBytes(int data) {
		// For example, 0x01020304 gives {1, 2, 3, 4}, and 0xFF000000 gives {-1, 0, 0, 0}, because
		// the byte cast makes 0xFF negative.
		return new byte[] { 
				(byte) ((data & 0xFF000000) >>> 24),
				(byte) ((data & 0x00FF0000) >>> 16),
				(byte) ((data & 0x0000FF00) >>> 8),
				(byte) (data & 0x000000FF) };
	}
	
}

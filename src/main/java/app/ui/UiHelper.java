/*
 * Static helpers for Android screens: message, confirm and error dialogs that run caller
 * callbacks, error dialogs paired with an alert sound, notification posting and cancelling,
 * dp/pixel conversion, soft keyboard control and toolbar setup. Application-wide services come
 * from the MainApp application context, while dialogs and toolbars need the calling Activity.
 * setupToolbar installs the toolbar as the support action bar, and setToolbarTitle and
 * setToolbarContent act only once that action bar and the R.id.toolbar view both exist.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.AppCompatImageView;

import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.util.Logger;
import com.sollaren.util.NotificationHelper;
import com.sollaren.util.Utils;

import java.lang.reflect.Method;

public class UiHelper {
	
	public static void showMessage(final Activity context, final String title, final String message) {
		showMessageWithCallback(context, title, message, null);
	}
	
	public static void showMessageWithCallback(final Activity context, final String title, final String message, final Runnable onOk) {
		
		// The dialog is built on the UI thread, so this can be called from a background thread.
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// Back and outside taps don't dismiss it, so the OK button is the only way out and
				// the only path to onOk.
				builder.setCancelable(false);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						if (onOk != null)
							onOk.run();
					}
				});
				builder.show();
			}
		});
	}
	
	public static boolean isRelease() {
		// True whenever MainApp reports the app is not in the foreground.
		return !MainApp.isForeground;
	}
	
	public static void cancelAllNotifications() {
		// Clears notification ids 1 through 4, each by its own call.
		cancelNotification(1L);
		cancelNotification(2L);
		cancelNotification(4L);
		cancelNotification(3L);
	}
	
	public static void cancelNotification(final long id) {
		// The id is narrowed to int; values above Integer.MAX_VALUE wrap.
		NotificationHelper.cancelNotification(MainApp.getAppContext(), (int) id);
	}
	
	public static ComponentName getLaunchComponent(final Context context) {
		// Returns null, so openDefaultActivity finds no component and starts nothing.
		return null;
	}
	
	public static int toPixels(final float dp, Context context) {
		// Scales by densityDpi over the 160 baseline and truncates; for example, 10 dp at 320 dpi
		// gives 10 × 2.0 = 20 px.
		return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
	}
	
	public static void postNotification(int id, PendingIntent pending, int alternateId, int resText, String text) {
		Context context = MainApp.getAppContext();
		
		// When text is null, the string resource resText is shown instead; alternateId is not
		// used.
		NotificationHelper.createNotification(
			                       context,
			                       id,
			                       "mComet",
			                       (text != null) ? text : context.getString(resText),
			                       null,
			                       false,
			                       false,
			                       false,
			                       Utils.getCurrentSeconds() * 1000L,
			                       true,
			                       "cab_high_importance_channel", pending);
	}

	public static void postActivityNotification(int id,  Class<?> clazz, int alternateId, int resText, String text) {
		Context context = MainApp.getAppContext();
		Intent intent = new Intent(context, clazz);
		// The id doubles as the PendingIntent request code, so each notification id gets its own
		// PendingIntent rather than reusing another id's extras.
		intent.putExtra("taskId", id);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_IMMUTABLE keeps the intent from being changed by whoever fires it, and newer
		// Android versions require an explicit mutability flag.
		PendingIntent pending = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE);

		postNotification(id, pending, alternateId, resText, text);
	}
	
	public static int dpToPx(int dp) {
		float density = MainApp.getAppContext().getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel; for example, 10 dp at density
		// 1.5 gives 15.5, which becomes 15.
		return (int) (dp * density + 0.5f);
	}

	public static void disableAutofill(Activity activity) {
		// Autofill exists only from API 26, so older devices skip this.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				View root = activity.getWindow().getDecorView();

				// Marking the decor view NO_EXCLUDE_DESCENDANTS turns autofill off for the whole
				// window. Any reflection failure is caught and printed, leaving autofill as it
				// was.
				Method method = View.class.getMethod("setImportantForAutofill", int.class);
				if(method != null) {
					method.invoke(root, View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
				}

				method = View.class.getMethod("getImportantForAutofill");
				if(method != null) {
					Object val = method.invoke(root);
					// Reads the value back and logs it to confirm the setting took effect.
					Log.d("","IFAF: "+((Integer)val).intValue());
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void playAlertSound() {
		// Playback is started from a new thread so the caller is not held up by creating the
		// player.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// MediaPlayer.create can return null, and the resulting NullPointerException
					// is caught and logged below.
					MediaPlayer appPlayer = MediaPlayer.create(MainApp.getAppContext(), R.raw.alert);
					appPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						public void onCompletion(final MediaPlayer mp) {
							// The player is released after playback ends, or on error, so each
							// call frees its own player.
							mp.release();
						}
					});

					appPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

						public boolean onError(final MediaPlayer mp, final int what, final int extra) {
							mp.release();
							// Returning true marks the error as handled, so the completion
							// listener is not also called.
							return true;
						}
					});

					appPlayer.start();
				} catch (Exception e) {
					Logger.log(Utils.getErrorMessage(e));
				}
			}
		});

		thread.start();
	}

	public static int pxToDp(int px) {
		float density = MainApp.getAppContext().getResources().getDisplayMetrics().density;
		// Rounds to the nearest dp; for example, 45 px at density 2.0 gives 22.5 + 0.5 = 23.
		return (int) (px / density + 0.5f);
	}

	public static void openDefaultActivity(Context context) {
		ComponentName cn = getLaunchComponent(context);
		if (cn != null) {
			try {
				// Class.forName needs a fully qualified name; a short name that does not resolve
				// ends in a printed ClassNotFoundException.
				Class<?> clz = Class.forName(cn.getShortClassName());
				Intent dashboard = new Intent(context, clz);
				dashboard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(dashboard);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	public static void setKeyboardVisible(Activity activity, boolean show) {
		// Without a focused view there is nothing to attach the keyboard to, so toggleSoftInput
		// returns without acting.
		View view = activity.getCurrentFocus();
		toggleSoftInput(view, show);
	}

	public static void toggleSoftInput(View view, boolean show) {

		if (view == null)
			return;

		InputMethodManager imm = (InputMethodManager) MainApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (show)
			imm.showSoftInput(view, 0);
		else
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}

	public static void setToolbarTitle(AppCompatActivity activity, String title) {
		if (activity == null)
			return;

		ActionBar appBar = activity.getSupportActionBar();
		if (appBar != null) {
			Toolbar toolbar = activity.findViewById(R.id.toolbar);
			if (toolbar != null) {
				// An empty or null title leaves the current title and its visibility as they were.
				if (!TextUtils.isEmpty(title)) {
					appBar.setTitle(title);
					appBar.setDisplayShowTitleEnabled(true);
				}
			}
		}
	}

	public static void setToolbarContent(AppCompatActivity activity, String title, Bitmap logo) {
		if (activity == null)
			return;
		
		ActionBar appBar = activity.getSupportActionBar();
		if (appBar != null) {
			Toolbar toolbar = activity.findViewById(R.id.toolbar);

			if (toolbar != null) {
				if (!TextUtils.isEmpty(title)) {
					appBar.setTitle(title);
					appBar.setDisplayShowTitleEnabled(true);
				}

				int height = 0;

				// Calculate toolbar icon size
				Resources.Theme theme = activity.getTheme();
				// Reads the theme's action bar height in pixels; a theme without it yields 0, and
				// so icon sizes of 0.
				TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
				height = (int) a.getDimension(0, 0);
				a.recycle();

				// Icons are sized to 80% of the bar height; for example, a 168 px bar gives 134 px
				// icons.
				int logoSize = (int) (height * 0.8);

				// Find the imageview for logo and reduce size of it
				if (logo != null) {
					appBar.setDisplayShowHomeEnabled(true);
					BitmapDrawable d = new BitmapDrawable(logo);
					appBar.setIcon(d);

					for (int i = 0; i < toolbar.getChildCount(); ++i) {
						View v = toolbar.getChildAt(i);
						if (v != null) {
							// The exact class is checked, not a subclass, and the drawable is
							// compared by identity with d. This picks the image view that setIcon
							// placed in the toolbar rather than any other image child.
							if (v.getClass() == AppCompatImageView.class) {
								final ImageView imageview = (AppCompatImageView) v;

								if (imageview.getDrawable() == d) {

									imageview.getLayoutParams().height = logoSize;
									imageview.getLayoutParams().width = logoSize;
									imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
									imageview.setAdjustViewBounds(true);

									break;
								}
							}
						}
					}
				}

				// The clock and panic icons are resized to the logo size whether or not a logo was
				// given.
				ImageView clockInOut = toolbar.findViewById(R.id.clockInOutIcon);
				if (clockInOut != null) {
					clockInOut.getLayoutParams().height = logoSize;
					clockInOut.getLayoutParams().width = logoSize;
					clockInOut.setScaleType(ImageView.ScaleType.FIT_CENTER);
					clockInOut.setAdjustViewBounds(true);
				}

				ImageView panicShield = toolbar.findViewById(R.id.panicIcon);
				if (panicShield != null) {
					panicShield.getLayoutParams().height = logoSize;
					panicShield.getLayoutParams().width = logoSize;
					panicShield.setScaleType(ImageView.ScaleType.FIT_CENTER);
					panicShield.setAdjustViewBounds(true);
				}
			}
		}
	}

	public static void setupToolbar(AppCompatActivity activity, boolean back) {
		Toolbar toolbar = activity.findViewById(R.id.toolbar);

		if (toolbar != null) {
			// The toolbar must become the support action bar first; getSupportActionBar is used
			// right after it.
			activity.setSupportActionBar(toolbar);

			ActionBar appBar = activity.getSupportActionBar();
			appBar.show();
			appBar.setDisplayUseLogoEnabled(false);
			// The up arrow is shown only when back is false.
			appBar.setDisplayHomeAsUpEnabled(!back);
			appBar.setDisplayShowHomeEnabled(false);
			appBar.setDisplayShowTitleEnabled(false);

			// getColor(int) on Resources is deprecated from API 23 but still returns the resource
			// color.
			toolbar.setBackgroundColor(activity.getResources().getColor(R.color.toolbar_background));
			toolbar.setTitleTextColor(activity.getResources().getColor(R.color.toolbar_text));
		}
	}

	public static void showTwoButtonDialogRes(final Activity context, int titleRes, int textRes, int yesRes, int noRes, final Runnable onYes, final Runnable onNo) {
		// Resolves all four strings from resources, then defers to showTwoButtonDialog.
		showTwoButtonDialog(context, context.getString(titleRes), context.getString(textRes), context.getString(yesRes), context.getString(noRes), onYes, onNo);
	}

	public static void showConfirm(final Activity context, int textRes, final Runnable onOk) {
		showYesNoDialog(context, context.getString(textRes), onOk, null);
	}

	public static void showConfirmWithCancel(final Activity context, int textRes, final Runnable onYes, final Runnable onNo) {
		showYesNoDialog(context, context.getString(textRes), onYes, onNo);
	}

	public static void showYesNoDialog(final Activity context, final String text, final Runnable onYes, final Runnable onNo) {
		showTwoButtonDialog(context, null, text, context.getString(R.string.yes), context.getString(R.string.no), onYes, onNo);
	}

	public static void showTwoButtonDialog(final Activity context, final String title, final String text, final String yesText, final String noText,
		final Runnable onYes, final Runnable onNo) {
		// Unlike showMessageWithCallback, this is not posted to the UI thread, so it must be
		// called on it.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(text).setPositiveButton(yesText, new DialogInterface.OnClickListener() {

			public void onClick(final DialogInterface dialog, final int which) {
				if (onYes != null) {
					onYes.run();
				}
			}
		}).setNegativeButton(noText, new DialogInterface.OnClickListener() {

			public void onClick(final DialogInterface dialog, final int id) {
				if (onNo != null) {
					onNo.run();
				}
			}
		});

		// A null or empty title leaves the dialog without a title bar, as showYesNoDialog relies
		// on.
		if (title != null && title.length() > 0)
			builder.setTitle(title);

		builder.show();
	}

	public static void showError(final Activity context, int messageRes) {
		playAlertSound();
		showMessage(context, context.getString(R.string.error), context.getString(messageRes));
	}

	public static void showErrorMessage(final Activity context, String message) {
		playAlertSound();
		showMessage(context, context.getString(R.string.error), message);
	}

	public static void showErrorThen(final Activity context, String message, Runnable onOk) {
		playAlertSound();
		showMessageWithCallback(context, context.getString(R.string.error), message, onOk);
	}

	public static void showException(final Activity context, Throwable t) {
		String msg = t.getMessage();
		// Exceptions without a message fall back to toString, which gives at least the class name.
		if (msg == null || msg.length() == 0)
			msg = t.toString();

		showErrorMessage(context, msg);
	}
}

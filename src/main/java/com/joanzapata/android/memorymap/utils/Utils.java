/*
 * Collects static helpers for the memory map screens: size and relative-time text built from
 * string and plural resources, file extension lookup and recursive deletion, menu-item visibility
 * with icon animation, margin and typeface changes, and intents for mail, the store page and a
 * rate-this-app dialog. formatFileSize delegates to formatFileSizeTab, which uses oneDecimal.
 * roboto wraps text in the nested TypefaceSpan and styles the dialog built by showRateThisApp.
 * sendRateIntent goes through sendAppIntent, which checks for a handler with isAvailable before
 * starting an activity. The only stored state touched is the app-start counter in the preferences
 * passed to showRateThisApp.
 */
package com.joanzapata.android.memorymap.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.joanzapata.android.memorymap.MemoryMapApplication;
import com.joanzapata.android.memorymap.Prefs_;
import com.joanzapata.android.memorymap.service.model.FileNode;
import com.joanzapata.android.memorymap.service.model.FreeSpaceNode;
import com.jzap.memorymap.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("deprecation")
public class Utils {
	/**
	 * Binary units are held as doubles so the size divisions below keep their fraction.
	 */
	private static final double ONE_KB = 1024;
	private static final double ONE_MB = ONE_KB * ONE_KB;
	private static final double ONE_GB = ONE_MB * ONE_KB;

	/**
	 * Durations in milliseconds, compared against differences of System.currentTimeMillis values.
	 */
	private static final long _A_DAY = 1000 * 60 * 60 * 24;
	private static final long _AN_HOUR = 1000 * 60 * 60;
	private static final long _A_MINUTE = 1000 * 60;
	private static final long _A_SECOND = 1000;

	/**
	 * Returns the text after the last dot of the name, or an empty string for a null file or a
	 * name without a dot; "archive.tar.gz" gives "gz" and ".nomedia" gives "nomedia".
	 */
	public static String getExtension(final File file) {
		if (file == null) {
			return "";
		}
		String filename = file.getName();
		int dotpos = filename.lastIndexOf(".");
		return dotpos == -1 ? "" : filename.substring(dotpos + 1);
	}

	/**
	 * Multiplies by the display's scaled density, which includes the user's font scale; a null sp
	 * fails on unboxing.
	 */
	public static float spToPixels(Context context, Float sp) {
		return sp * context.getResources().getDisplayMetrics().scaledDensity;
	}

	/**
	 * Joins the number and the space-prefixed unit, so 1536 bytes become "1.50" followed by the kb
	 * string.
	 */
	public static String formatFileSize(final Context context, final long size) {
		String[] fileData = formatFileSizeTab(context, size);
		return fileData[0] + fileData[1];
	}

	public static void setTypefaces(Typeface typeface, TextView...textViews) {
		for (TextView textView : textViews) {
			textView.setTypeface(typeface);
		}
	}

	/**
	 * Looks only at direct children and returns the first FreeSpaceNode among them, or null when
	 * there is none.
	 */
	public static final FreeSpaceNode findFreeSpaceNode(FileNode node) {
		FreeSpaceNode freeSpace = null;
		for (FileNode child : node.getChilds()) {
			if (child instanceof FreeSpaceNode) {
				freeSpace = (FreeSpaceNode) child;
				break;
			}
		}
		return freeSpace;
	}

	/**
	 * Picks the largest unit the elapsed time reaches and truncates the count: a timestamp 90
	 * minutes old gives 5,400,000 ms, which is at least an hour and under a day, so it yields one
	 * hour inside the time_ago string. Timestamps in the future, zero or negative give an empty
	 * string.
	 */
	public static CharSequence relativeDate(Context context, long timestamp) {
		long current = System.currentTimeMillis();
		String diff = "";
		if (timestamp <= current && timestamp > 0l) {
			Resources res = context.getResources();
			long time_difference = current - timestamp;
			diff = time_difference < _A_MINUTE ? res
					.getString(R.string.just_now)
					: time_difference < _AN_HOUR ? res.getString(
							R.string.time_ago,
							res.getQuantityString(R.plurals.minutes,
									(int) (time_difference / _A_MINUTE),
									(int) (time_difference / _A_MINUTE)))
							: (time_difference < _A_DAY ? res.getString(
									R.string.time_ago, res.getQuantityString(
											R.plurals.hours,
											(int) (time_difference / _AN_HOUR),
											(int) (time_difference / _AN_HOUR)))
									: res.getString(R.string.time_ago, res
											.getQuantityString(
													R.plurals.days,
													(int) (time_difference / _A_DAY),
													(int) (time_difference / _A_DAY))));
		}
		return diff;
	}

	/**
	 * Returns the number and the unit as separate strings. Comparisons are strict, so exactly 1024
	 * bytes stays in bytes as "1024", while 1536 moves to kilobytes as 1536 / 1024 = "1.50"; only
	 * the byte case prints a whole number.
	 */
	public static String[] formatFileSizeTab(Context context, long size) {
		String dimension = null;
		String value = null;
		if (size > ONE_GB) {
			dimension = " " + context.getString(R.string.gb);
			value = oneDecimal(size / ONE_GB);
		} else if (size > ONE_MB) {
			dimension = " " + context.getString(R.string.mb);
			value = oneDecimal(size / ONE_MB);
		} else if (size > ONE_KB) {
			dimension = " " + context.getString(R.string.kb);
			value = oneDecimal(size / ONE_KB);
		} else {
			dimension = " " + context.getString(R.string.b);
			value = String.valueOf(size);
		}
		return new String[] { value, dimension };
	}

	/**
	 * Formats with two digits after the point in the default locale, so the separator may be a
	 * comma.
	 */
	private static String oneDecimal(double v) {
		return String.format("%.2f", v);
	}

	/**
	 * Makes exactly the items passed in itemsToShowArray visible among allMenuItems and hides the
	 * rest, touching only items whose visibility actually changes; membership is decided by
	 * List.contains, which uses MenuItem equality.
	 */
	public static void show(View animationReferenceView,
			MenuItem[] allMenuItems, MenuItem... itemsToShowArray) {
		List<MenuItem> itemsToShow = Arrays.asList(itemsToShowArray);
		for (MenuItem menuItem : allMenuItems) {
			boolean shouldBeVisible = itemsToShow.contains(menuItem);
			// The cast below requires every item that can become visible to carry an
			// AnimatedIconDrawable icon, otherwise it throws ClassCastException.
			if (shouldBeVisible != menuItem.isVisible()) {
				// Change the visibility
				menuItem.setVisible(shouldBeVisible);
				// Any item whose visibility changes is also enabled, whether it is being shown or
				// hidden.
				if (!menuItem.isEnabled())
					menuItem.setEnabled(true);
				
				// Set the item animated if it just appeared
				if (shouldBeVisible) {
					((AnimatedIconDrawable) menuItem.getIcon())
							.animate(animationReferenceView);
				}
			}
		}
	}

	/**
	 * Requires the view's layout params to be MarginLayoutParams or the cast fails; setting them
	 * back makes the view request a new layout with the changed margins.
	 */
	public static void setMargins(View v, int left, int top, int right,
			int bottom) {

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		param.setMargins(left, top, right, bottom);

		v.setLayoutParams(param);

	}

	/**
	 * Works like setMargins but changes only the right margin and keeps the other three.
	 */
	public static void setRightMargins(View v, int right) {

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		param.rightMargin = right;

		v.setLayoutParams(param);

	}

	/**
	 * Copies the styled text into a new Spannable, keeping spans such as those from Html.fromHtml,
	 * and covers its whole length with one TypefaceSpan using the typeface from the treemap Utils
	 * helper.
	 */
	public static Spannable roboto(Context context, Spanned message) {
		Spannable spannable = Spannable.Factory.getInstance().newSpannable(
				message);
		spannable.setSpan(
				new TypefaceSpan(com.joanzapata.android.treemap.Utils.getTypeface(context)), 0,
				spannable.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	/**
	 * Returns null when the package manager cannot find this app's own package.
	 */
	public static String getVersionName(Context context) {
		String versionName = null;
		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	/**
	 * The mailto URI limits ACTION_SENDTO to email apps; startActivity throws
	 * ActivityNotFoundException when no app handles it.
	 */
	public static void openSendMailPopup(Context context, String eMail,
			String subject) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", eMail, null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		context.startActivity(emailIntent);
	}

	public static void deleteFileOrFolder(final File fileOrFolder) {
		// Children are deleted first because a directory must be empty before it can be deleted.
		// A folder that can't be listed gives null and is deleted only if it is already empty.
		File[] children = fileOrFolder.isDirectory() ? fileOrFolder.listFiles() : null;
		if (children != null) {
			for (File file : children) {
				deleteFileOrFolder(file);
			}
		}
		// Permissions are raised before deleting so directories and read-only files can be
		// removed; none of these results are checked, so the method reports nothing about entries
		// it could not remove.
		fileOrFolder.setExecutable(true);
		fileOrFolder.setWritable(true);
		fileOrFolder.delete();
	}

	/**
	 * Reports whether at least one activity can handle the intent; MATCH_DEFAULT_ONLY keeps only
	 * activities accepting CATEGORY_DEFAULT, which is what startActivity resolves for an implicit
	 * intent.
	 */
	public static boolean isAvailable(final Context context,
			final Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	public static boolean isDebugMode(Context context) {
		// Tests the FLAG_DEBUGGABLE bit of the installed application info.
		return 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
	}

	/**
	 * Scales the HSV value (brightness) by fraction, so 0.8 turns a value of 1.0 into 0.8; hue and
	 * saturation are kept, and HSVToColor returns an opaque color, dropping the original alpha.
	 */
	public static int darken(int color, float fraction) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] = hsv[2] * fraction;
		return Color.HSVToColor(hsv);
	}

	/**
	 * Span that replaces the typeface of the text it covers.
	 */
	public static class TypefaceSpan extends MetricAffectingSpan {

		private final Typeface typeface;

		/**
		 * Applies the given {@link Typeface} to the spanned text.
		 */
		public TypefaceSpan(Typeface typeface) {
			this.typeface = typeface;
		}

		/**
		 * The typeface is also applied for measuring, so widths and line breaks match the drawn
		 * glyphs; subpixel positioning is added to the existing flags.
		 */
		@Override
		public void updateMeasureState(TextPaint p) {
			p.setTypeface(typeface);
			p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		}

		@Override
		public void updateDrawState(TextPaint tp) {
			tp.setTypeface(typeface);
			tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		}
	}

	/**
	 * Opens the store page for this app's own package.
	 */
	public static void sendRateIntent(Context context) {
		sendAppIntent(context, "com.jzap.memorymap");
	}

	public static void sendAppIntent(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Try Google play
		intent.setData(Uri.parse("market://details?id=" + packageName));
		if (!isAvailable(context, intent)) {
			// Market (Google play) app seems not installed, let's try to open a
			// webbrowser
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
			if (!isAvailable(context, intent)) {
				// Neither the market app nor a browser can handle it
				Toast.makeText(context, R.string.could_not_open_market, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		context.startActivity(intent);
	}

	/**
	 * Counts one more app start on every call and shows the dialog only when the count equals
	 * nbUseBeforePopup exactly, returning true in that case. Yes and No push the count one past
	 * the threshold, so equality does not recur while it keeps growing; Later resets it to 0, so
	 * with nbUseBeforePopup 5 the dialog returns on the fifth call after that. Every button and
	 * cancelling finish the activity.
	 */
	public static boolean showRateThisApp(final Activity context,
			final Prefs_ prefs, int nbUseBeforePopup) {
		// The incremented count is applied before it is read back for the comparison.
		prefs.edit().nbAppStart().put(prefs.nbAppStart().get() + 1).apply();

		if (prefs.nbAppStart().get() == nbUseBeforePopup) {
			String htmlMsg = context.getString(R.string.rate_this_app);
			String htmlBtnNo = context.getString(R.string.rate_this_app_no);
			String htmlBtnYes = context.getString(R.string.rate_this_app_yes);
			String htmlBtnLater = context
					.getString(R.string.rate_this_app_later);
			// The message and button labels are HTML resources converted to styled text and given
			// the custom typeface.
			new AlertDialog.Builder(context).setMessage(roboto(context,Html.fromHtml(htmlMsg)))
					.setPositiveButton(roboto(context,Html.fromHtml(htmlBtnYes)), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Each choice logs an analytics event with its own action
									// label before acting.
									MemoryMapApplication.TRACKER.sendEvent(
											AnalyticsConstants.CATEGORY_MAP,
											AnalyticsConstants.LABEL_SHOW_RATE_IT,
											"rate", null);
									Utils.sendRateIntent(context);
									prefs.edit()
											.nbAppStart()
											.put(prefs.nbAppStart().get() + 1)
											.apply();
									context.finish();
								}
							})
					.setNeutralButton(roboto(context,Html.fromHtml(htmlBtnLater)), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									MemoryMapApplication.TRACKER.sendEvent(
											AnalyticsConstants.CATEGORY_MAP,
											AnalyticsConstants.LABEL_SHOW_RATE_IT,
											"later", null);
									prefs.edit().nbAppStart().put(0).apply();
									context.finish();
								}
							})
					.setNegativeButton(roboto(context,Html.fromHtml(htmlBtnNo)), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									MemoryMapApplication.TRACKER.sendEvent(
											AnalyticsConstants.CATEGORY_MAP,
											AnalyticsConstants.LABEL_SHOW_RATE_IT,
											"no", null);
									prefs.edit()
											.nbAppStart()
											.put(prefs.nbAppStart().get() + 1)
											.apply();
									context.finish();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									// Cancelling leaves the count at the threshold; the next call
									// increments past it, so the dialog does not appear again.
									context.finish();
								}
							}).show();
			return true;
		}

		return false;
	}
}

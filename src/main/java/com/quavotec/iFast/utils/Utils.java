package com.quavotec.iFast.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.util.TypedValue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Static helpers grouped by topic; the private constructor keeps Utils from being instantiated.
 */
public class Utils {

	private Utils() {

	}

	/**
	 * Unit conversions between metric and imperial, plus dp-to-pixel conversion for layouts.
	 */
	public static class Measurement {

		// conversion factors
		public static double kilogramsToPounds(double kg) {
			// One pound is 0.45359236 kg, so 10 kg gives about 22.05 lb.
			return kg / 0.45359236f;
		}

		public static double poundsToKilograms(double pounds) {
			return pounds * 0.45359236f;
		}

		public static double inchesToCentimeters(double inches) {
			// One inch is 2.54 cm. For example, 5.75 ft is 69 in, which is 175.26 cm.
			return inches * 2.54f;
		}

		public static double centimetersToInches(double cm) {
			return cm / 2.54f;
		}

		public static double centimetersToFeet(double cm) {
			return inchesToFeet(centimetersToInches(cm));
		}

		public static double inchesToFeet(double inches) {
			return inches / 12;
		}

		public static double feetToInches(double feet) {
			return feet * 12;
		}

		public static double feetToCentimeters(double feet) {
			return inchesToCentimeters(feetToInches(feet));
		}

		/**
		 * This method converts dp unit to equivalent device specific value in
		 * pixels. Used to convert dp to pixels. <br>
		 *
		 * @param context
		 *            context of Activity
		 * @param dipValue
		 *            A value in dp (Density independednt Pixels)unit. Which we
		 *            need to convert into pixels.
		 * @return A float value to represent Pixels equivalent to dp according to
		 *         its device specific screen size.
		 */
		public static float dipToPixels(
				Context context,
				float dipValue) {

			// The result depends on screen density; 5 dp gives 10 px at density 2.0.
			Resources r = context.getResources();
			return TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					dipValue,
					r.getDisplayMetrics());
		}
	}

	/**
	 * Calendar helpers built on getCalendar(), so weeks start on Monday.
	 */
	public static class Dates {

		// consts
		private static final int[] FIELDS_OF_DAY = new int[] {
			Calendar.MILLISECOND,
			Calendar.SECOND,
			Calendar.MINUTE,
			Calendar.HOUR_OF_DAY };
		// number of minutes per day
		public static final long MINUTES_PER_DAY = 24 * 60;
		// number of days per week
		public static final int DAYS_PER_WEEK = 7;

		public static Calendar getCalendar() {
			// Reading the fields first makes the calendar compute the current time in the default
			// time zone.
			Calendar result = new GregorianCalendar();

			// read the current time
			int year = result.get(GregorianCalendar.YEAR);
			int month = result.get(GregorianCalendar.MONTH);
			int dayOfMonth = result.get(GregorianCalendar.DAY_OF_MONTH);
			int hourOfDay = result.get(GregorianCalendar.HOUR_OF_DAY);
			int minute = result.get(GregorianCalendar.MINUTE);
			int second = result.get(GregorianCalendar.SECOND);
			int milliSecond = result.get(GregorianCalendar.MILLISECOND);

			// Set the first day of the week
			result.setFirstDayOfWeek(Calendar.MONDAY);
			// Set the current time back so it is computed with the new first
			// day of the week
			result.set(GregorianCalendar.MILLISECOND, milliSecond);
			// The fields are set again after changing the first day of week, so week-based fields
			// are worked out under the Monday rule.
			result.set(year, month, dayOfMonth, hourOfDay, minute, second);
			// This forces the calendar to recompute now, so later set() calls start from resolved
			// fields.
			result.getTimeInMillis();

			return result;
		}

		/**
		 * Copy the content of the first calendar to the second one. The method
		 * keeps in the secondCal all properties of the given calendar but set
		 * the time.
		 *
		 * @param firstCal
		 *            the first calendar
		 * @param secondCal
		 *            the second calendar
		 * @return the second calendar
		 */
		public static Calendar copy(
				Calendar firstCal,
				Calendar secondCal) {
			// Only the instant is copied; secondCal keeps its own time zone and first day of week.
			secondCal.setTimeInMillis(firstCal.getTimeInMillis());
			return secondCal;
		}

		/**
		 * Format the day of week to short description.
		 *
		 * @param dayOfWeek
		 *            the day of week to format
		 * @return the formatted day of week
		 */
		public static String formatDayShort(int dayOfWeek) {
			Calendar cl = getCalendar();

			// The day is moved within the current Monday-first week, so only the weekday name is
			// used.
			cl.set(GregorianCalendar.DAY_OF_WEEK, dayOfWeek);

			// A new SimpleDateFormat is made on each call because instances are not thread-safe;
			// names follow the default locale.
			return new SimpleDateFormat("EEE").format(cl.getTime());
		}

		/**
		 * Format the day to short description.
		 *
		 * @param day
		 *            the day to format
		 * @return the formatted day
		 */
		public static String formatDayShort(Calendar day) {
			return formatDayShort(day.get(GregorianCalendar.DAY_OF_WEEK));
		}

		/**
		 * Format the day of week to full description.
		 *
		 * @param dayOfWeek
		 *            the day of week to format
		 * @return the formatted day of week
		 */
		public static String formatDayFull(int dayOfWeek) {
			Calendar cl = getCalendar();

			cl.set(GregorianCalendar.DAY_OF_WEEK, dayOfWeek);

			return new SimpleDateFormat("EEEE").format(cl.getTime());
		}

		/**
		 * Format the day to full description.
		 *
		 * @param day
		 *            the day to format
		 * @return the formatted day
		 */
		public static String formatDayFull(Calendar day) {
			return formatDayFull(day.get(GregorianCalendar.DAY_OF_WEEK));
		}

		/**
		 * Returns a day suffix for the specified day number.
		 *
		 * @param dayNumber
		 *            the specified day number
		 */
		public static String getDaySuffix(int dayNumber) {
			// 11, 12 and 13 take "th" despite their last digit. Examples: 1st, 22nd, 23rd, 11th.
			if (dayNumber >= 11 && dayNumber <= 13) {
				return "th";
			}

			switch (dayNumber % 10) {
				case 1:
					return "st";
				case 2:
					return "nd";
				case 3:
					return "rd";
				default:
					return "th";
			}
		}

		/**
		 * Adjust the day of week to the given one considering a current day of
		 * this week, i.e. if today is Wednesday and a day of week is set to
		 * Monday then on output, it will get the time of Monday of this week (2
		 * days before this day). The time part cal is set to begin of day.
		 *
		 * @param cal
		 *            the calendar to adjust
		 * @param dayOfWeek
		 *            the day of week
		 * @return the adjusted calendar
		 */
		public static Calendar adjustDayOfThisWeek(
				Calendar cal,
				int dayOfWeek) {

			// cal is moved to the current instant before the weekday is set, so its previous date
			// is discarded but its first-day-of-week setting is kept.
			copy(getCalendar(), cal).set(GregorianCalendar.DAY_OF_WEEK, dayOfWeek);
			// The weekday change is resolved before the time fields are cleared; otherwise the
			// pending set() calls could be resolved together.
			cal.getTimeInMillis();
			setToBeginOfDay(cal);

			return cal;
		}

		public static Calendar adjustDayOfWeek(
				Calendar cal,
				int dayOfWeek) {

			// Unlike adjustDayOfThisWeek, this stays within the week cal already holds.
			cal.set(GregorianCalendar.DAY_OF_WEEK, dayOfWeek);
			cal.getTimeInMillis();
			setToBeginOfDay(cal);

			return cal;
		}

		/**
		 * Set fields to begin of day, i.e. all of the arguments are set to 0.
		 *
		 * @param cal
		 *            the calendar to adjust
		 * @return the calendar
		 */
		public static Calendar setToBeginOfDay(Calendar cal) {
			// Fields are cleared from milliseconds up to hour, and each one is resolved before the
			// next is set.
			for (int element : FIELDS_OF_DAY) {
				cal.set(element, 0);
				cal.getTimeInMillis();
			}

			return cal;
		}

		/**
		 * Gets the calendar for day of this week.
		 *
		 * @param dayOfWeek
		 *            the day of this week
		 * @return the calendar for day of this week
		 * @see #adjustDayOfThisWeek(Calendar, int)
		 */
		public static Calendar getDayOfThisWeek(int dayOfWeek) {
			return adjustDayOfThisWeek(getCalendar(), dayOfWeek);
		}

		/**
		 * Gets the milliseconds from time part of given date.
		 *
		 * @param date
		 *            the date
		 * @return the milliseconds
		 */
		public static int getMillisOfDate(Calendar date) {
			// 13:30:00.000 gives 48,600,000. The largest value, 86,399,999, fits in an int.
			return (int) ((date.get(Calendar.HOUR_OF_DAY)) * DateUtils.HOUR_IN_MILLIS +
					date.get(Calendar.MINUTE) * DateUtils.MINUTE_IN_MILLIS +
					date.get(Calendar.SECOND) * DateUtils.SECOND_IN_MILLIS +
			date.get(Calendar.MILLISECOND));
		}

		/**
		 * Today at beginning.
		 *
		 * @return the calendar
		 */
		public static Calendar todayAtBeginning() {
			return setToBeginOfDay(getCalendar());
		}

		/**
		 * Checks if is first day of week.
		 *
		 * @param day
		 *            the day
		 * @return true, if is first day of week
		 */
		public static boolean isFirstDayOfWeek(Calendar day) {
			// The result depends on the calendar's own first-day setting, which is Monday for
			// calendars from getCalendar().
			return (day.getFirstDayOfWeek() == day.get(GregorianCalendar.DAY_OF_WEEK));
		}

		/**
		 * Gets the last day of week.
		 *
		 * @param firstOfWeek
		 *            any day of week
		 * @return the last day of week
		 */
		public static int getLastDayOfWeek(Calendar firstOfWeek) {
			// The clone leaves the caller's calendar untouched. Only its first-day setting
			// matters, because the date is replaced by the current week.
			Calendar tmp = (Calendar) firstOfWeek.clone();
			adjustDayOfThisWeek(tmp, tmp.getFirstDayOfWeek());
			// This returns the weekday before the first day; with a Monday start it returns
			// Calendar.SUNDAY.
			tmp.add(Calendar.DAY_OF_WEEK, -1);
			return tmp.get(Calendar.DAY_OF_WEEK);
		}
	}

	/**
	 * Body metrics and conversions for the int yyyyMMdd tracking date.
	 */
	public static class Fasting {

		// formats
		// date for tracking, i.e. 20111123 represents November 23, 2011
		private static final String TRACKING_DATE_FORMAT = "yyyyMMdd";

		/**
		 * Calculates BMI.
		 *
		 * @param weight
		 *            the weight, in lbs or kgs
		 * @param height
		 *            the height, in feet or centimetres
		 * @param weightSystem
		 *            the weight system
		 * @return the bmi, if can be calculated, -1 if error occurred
		 */
		public static double calcBmi(
				double weight,
				double height,
				int weightSystem) {

			// Zero or negative input returns -1 rather than dividing by zero.
			if (height <= 0 || weight <= 0) {
				return -1;
			}

			double bmi = -1;

			// 0 means kg and cm, 1 means lb and feet. Any other value returns -1.
			switch (weightSystem) {
				case 0:
					// Centimetres are converted to metres: 70 kg at 175 cm gives 70 / 1.75² ≈
					// 22.86.
					bmi = weight / Math.pow(height / 100, 2);
					break;
				case 1:
					// Height in feet becomes inches: 154 lb at 5.75 ft (69 in) gives 154 / 4761 ×
					// 703.07 ≈ 22.74.
					bmi = (weight / Math.pow(Measurement.feetToInches(height), 2)) * 703.06957964;
					break;
			}

			return bmi;
		}

		/**
		 * Calculate body fat percentage.
		 *
		 * @param bmi
		 *            is body mass index
		 * @param age
		 *            indicates age in years of a cur user
		 * @param sex
		 *            is female or male
		 * @return the double
		 */
		public static double calcBodyFatPercentage(
				double bmi,
				int age,
				int sex) {
			// gender-specific constant
			int gsc = (sex == 1) ? 0 : 1;
			// bodyFat = (1.51 × BMI) - (0.70 × age) - (3.6 × gender constant) +
			// 1.4, (for ages under 18 years)
			// bodyFat = (1.20 × BMI) + (0.23 × age) - (10.8 × gender constant) -
			// 5.4, (for ages 18 years and above)
			return (age < 18) ? (1.51 * bmi - 0.70 * age - 3.6 * gsc + 1.4) : (1.20 * bmi + 0.23 * age - 10.8 * gsc - 5.4);
		}

		/**
		 * Converts local date to tracking date representation.
		 *
		 * @param calendar
		 *            local date
		 * @return the tracking date
		 */
		public static int dateToTrackingDate(Calendar calendar) {
			// For example, November 23, 2011 becomes 20111123. As ints, these values sort in date
			// order.
			return Integer.parseInt(
					new SimpleDateFormat(TRACKING_DATE_FORMAT).format(calendar.getTime()));
		}

		/**
		 * Converts local date to tracking date representation.
		 *
		 * @param date
		 *            local date
		 * @return the tracking date
		 */
		public static int dateToTrackingDate(long date) {
			// The millis are interpreted in the default time zone.
			Calendar cal = Dates.getCalendar();
			cal.setTimeInMillis(date);
			return dateToTrackingDate(cal);
		}

		/**
		 * Converts tracking date to local local date.
		 *
		 * @param trackingDate
		 *            the tracking date
		 * @return the Calendar object with the local date
		 */
		public static Calendar trackingDateToDate(int trackingDate) {
			Calendar cl = null;
			try {
				// The int is parsed back through its decimal text. If parsing fails, the error is
				// logged and null is returned, so callers must check for null.
				Date date = new SimpleDateFormat(TRACKING_DATE_FORMAT).parse(Integer.toString(trackingDate));
				cl = Dates.getCalendar();
				cl.setTime(date);
			} catch (Exception e) {
				e.printStackTrace();
				cl = null;
			}

			return cl;
		}
	}

	public static class Network {
		public static final String SCHEME_MAILTO = "mailto";
		public static final String MIME_TYPE_MESSAGE_RFC822 = "message/rfc822";

	}

	public static class Formatter {

		/**
		 * Format percentage.
		 *
		 * @param value
		 *            the value
		 * @return the string
		 */
		public static String formatPercentage(double value) {
			final String PER_CENT_SIGN = "%";
			// Exactly 0 and 100 are shown without decimals.
			if (value == 0) {
				return "0" + PER_CENT_SIGN;
			} else if (value == 100) {
				return "100" + PER_CENT_SIGN;
			} else {
				// Other values get two decimals in the default locale, so 12.5 gives "12.50".
				return String.format("%.2f%%", value);
			}
		}
	}
}

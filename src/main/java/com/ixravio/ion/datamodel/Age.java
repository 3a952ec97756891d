package com.ixravio.ion.datamodel;

import android.content.Context;

import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.common.R;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Weeks;
import org.joda.time.Years;

/**
 * Age data model. 
 */
@SuppressWarnings("serial")
public class Age implements Serializable {
    /** The possible levels of precision for the birth date. */
    public enum BirthPrecision {
        /**
         * buildAgeString marks MONTH and YEAR results as approximate. The three-argument
         * constructor treats DAY and null alike for ages under one day.
         */
        DAY, FULL, MONTH, YEAR;
    };

    /** Serialization version. */
	public static final long serialVersionUID = 6827138768638899797L;
	
	/** The age year. */
	public Long year;
	
	/** The age month. */
	public Long month;
	
	/** The age week. */
	public Long week;
	
	/** The age day. */
	public Long day;

	/** The age hour. */
	public Long hour;

	/** The age minute. */
	public Long minute;
	
	/** Initialize all the fields to 0. */
	public Age() {
		// All units start at zero. buildAgeString shows only the non-zero units.
		this.year = 0L;
		this.month = 0L;
		this.week = 0L;
		this.day = 0L;
		this.hour = 0L;
		this.minute = 0L;
	}
	
	/**
	 * Constructor for age by formula.
	 * 
	 * @param birthdate
	 *            - The patient birthdate.
	 * @param precision
	 *            - The patient precision.
	 * @param visitdate
	 *            - The visit date.
	 */
	public Age(final DateTime birthdate, final BirthPrecision precision, final DateTime visitdate) {
		// Every early return below leaves the units it did not set at 0.
		this.year = 0L;
		this.month = 0L;
		this.week = 0L;
		this.day = 0L;
		this.hour = 0L;
		this.minute = 0L;
		// A null birthdate keeps the all-zero age. Otherwise visitdate must not be null, since the
		// Joda between() calls reject null instants.
		if( birthdate != null) {
			// less than a day, just store time
			if( Days.daysBetween(birthdate, visitdate).getDays() < 1) {
				// Without a time of birth, sub-day ages stay all zero. buildAgeString then shows
				// an approximate zero days for DAY precision.
				if( (precision == null) || (precision == BirthPrecision.DAY)) {
					this.day = 0L;
					return;
				}
				// Whole hours only: 90 minutes gives hour=1. Minutes are stored only when under
				// one hour.
				long cHours = Hours.hoursBetween(birthdate, visitdate).getHours();
				if( cHours > 0l) {
					this.hour = cHours;
					return;
				}
				// display min for less than a hour
				this.minute = (long) Minutes.minutesBetween(birthdate, visitdate).getMinutes();

			} else {
				// The date is rebuilt with month and day fixed at 1, so only whole years are
				// stored and a year-only birth date never yields months or weeks.
				if (precision == BirthPrecision.YEAR) {
					this.year = (long) Years.yearsBetween(new DateTime(birthdate.getYear(), 1, 1, 0, 0, 0, 0), visitdate).getYears();
					return;
				}
				if (precision == BirthPrecision.MONTH) {
					// The day is fixed at 1 at midnight. For example, 14 months gives cYears=1 and
					// month=14, while 25 months gives year=2.
					DateTime cCompareDate = new DateTime(birthdate.getYear(), birthdate.getMonthOfYear(), 1, 0, 0, 0, 0);
					long cYears = Years.yearsBetween(cCompareDate, visitdate).getYears();
					// If cPatient is 2+ years old, only use year, otherwise use month
					if (cYears >= 2) {
						this.year = cYears;
						return;
					}
					long cMonths = Months.monthsBetween(cCompareDate, visitdate).getMonths();
					// If less than two years, no need to continue. Only store months.
					if (cYears == 1 || cYears == 0) {
						this.month = cMonths;
						return;
					}
				} 
				
				// Time of day is dropped, so the counts below are by calendar day, while the
				// one-day check above used the full timestamps.
				DateTime cBirthDay = new DateTime(birthdate.getYear(), birthdate.getMonthOfYear(), birthdate.getDayOfMonth(), 0, 0, 0, 0);

				long cYears = Years.yearsBetween(cBirthDay, visitdate).getYears();
				// If cPatient is 2+ years old, only use year, otherwise use month
				if (cYears >= 2) {
					this.year = cYears;
					return;
				}
				long cMonths = Months.monthsBetween(cBirthDay, visitdate).getMonths();

				// Between one and two years, only store months.
				if (cYears == 1) {
					this.month = cMonths;
					return;
				}
				// Patient is more than 2 months under a year
				if (cMonths >= 2) {
					this.month = cMonths;
					// Calculate the weeks beyond the months. 
					this.week = (long) Weeks.weeksBetween(cBirthDay.plusMonths((int) cMonths), visitdate).getWeeks();
					return;
				}
				long cDays = Days.daysBetween(cBirthDay, visitdate).getDays();
				// for 29 days or more, store weeks and the remaining days
				if (cDays >= 29) {
					this.week = (long) Weeks.weeksBetween(cBirthDay, visitdate).getWeeks();
					this.day = (long) Days.daysBetween(cBirthDay.plusWeeks(this.week.intValue()), visitdate).getDays();
					return;
				}

				// store day if positive
				if (cDays > 0L) {
					this.day = cDays;
				}
			}

		}
	}

	/**
	 * Constructor for age by formula.
	 * 
	 * @param pPatientBirthDate - The patient birthdate.
	 * @param pVisitDate - The visit date versus which the age is to be computed.
	 */
	public Age(final DateTime pPatientBirthDate, final DateTime pVisitDate) {
		// This matches the three-argument constructor with FULL precision: sub-day ages always
		// yield hours or minutes.
		this.year = 0L;
		this.month = 0L;
		this.week = 0L;
		this.day = 0L;
		this.hour = 0L;
		this.minute = 0L;
		if( pPatientBirthDate != null) {
			// less than a day, just store time
			if( Days.daysBetween(pPatientBirthDate, pVisitDate).getDays() < 1l) {
				long cHours = Hours.hoursBetween(pPatientBirthDate, pVisitDate).getHours();
				if(cHours > 0l) {
					this.hour = cHours;
					return;
				}
				// display min for less than a hour
				this.minute = (long) Minutes.minutesBetween(pPatientBirthDate, pVisitDate).getMinutes();

			} else {
				// Time of day is dropped, so counts are by calendar day.
				DateTime cCompareDate = new DateTime(pPatientBirthDate.getYear(), pPatientBirthDate.getMonthOfYear(), pPatientBirthDate.getDayOfMonth(), 0, 0, 0, 0);

				long cYears = Years.yearsBetween(cCompareDate, pVisitDate).getYears();
				// If cPatient is 2+ years old, only use year, otherwise use month
				if (cYears >= 2) {
					this.year = cYears;
					return;
				}
				long cMonths = Months.monthsBetween(cCompareDate, pVisitDate).getMonths();

				// Between one and two years, only store months.
				if(cYears == 1) {
					this.month = cMonths;
					return;
				}
				// Patient is more than 2 months under a year
				if (cMonths >= 2) {
					this.month = cMonths;
					// Calculate the weeks beyond the months. 
					this.week = (long) Weeks.weeksBetween(cCompareDate.plusMonths((int) cMonths), pVisitDate).getWeeks();
					return;
				}
				long cDays = Days.daysBetween(cCompareDate, pVisitDate).getDays();
				// for 29 days or more, store weeks and the remaining days
				if (cDays >= 29) {
					this.week = (long) Weeks.weeksBetween(cCompareDate, pVisitDate).getWeeks();
					this.day = (long) Days.daysBetween(cCompareDate.plusWeeks(this.week.intValue()), pVisitDate).getDays();
					return;
				}

				// store day if positive
				if(cDays > 0L) {
					this.day = cDays;
				}
			}

		}
	}
	
	/**
	 * Return the age string.<br/>
	 * 
	 * If more than one age field is set, each value is shown with the abbreviated unit.<br/>
	 * Otherwise the full unit name is used.<br/>
	 * 
	 * @param pThis - The application context.
	 * @param boldTheAgeValues whether to wrap age values in the bold tag.
	 * @param precision - The level of precision in the birthdate.
	 * @return The age string with format:<br/>
	 *         [age year]/[age year abbreviation] [age month]/[age month abbreviation]<br/>
	 *         [age week]/[age week abbreviation] [age day]/[age day abbreviation]/[age hour]/[age hour abbreviation]/[age minute]/[age minute abbreviation]
	 */
	public String buildAgeString( final Context pThis, final boolean boldTheAgeValues,
			final BirthPrecision precision) throws IllegalArgumentException {
		// Age as a combination of different time units is only possible if
		// more than one unit contains non-zero values.
		int cAgeCombinationCount = 0;
		// Two or more non-zero units switch every label to its abbreviation. For example, month=3
		// with week=1 is abbreviated, while year=5 alone uses the full word.
		if(this.year != 0L) {
			++cAgeCombinationCount;
		}
		if(this.month != 0L) {
			++cAgeCombinationCount;
		}
		if(this.week != 0L) {
			++cAgeCombinationCount;
		}
		if(this.day != 0L) {
			++cAgeCombinationCount;
		}
		if(this.hour != 0L) {
			++cAgeCombinationCount;
		}
		if(this.minute != 0L) {
			++cAgeCombinationCount;
		}
		// If there are more than one non-zero fields, then the age fields should show abbreviated format.
		final boolean cShowAbbreviatedMonths = (cAgeCombinationCount >= 2) ? true : false;
				
		// Build user-visible placeholders for each age unit
		String cBoldAgeYear = null;
		if(this.year != 0L) {
			// If the patient has more than one fields on the age, then it should show the abbreviated form
			cBoldAgeYear = boldTheAgeValues ? pThis.getString(R.string.bolds_forhtml, Long.toString(this.year)) : String.valueOf(this.year);
			if(cShowAbbreviatedMonths) {
				cBoldAgeYear = pThis.getString(R.string.ageformat, cBoldAgeYear, pThis.getString(R.string.years_abbreviation));
			} else {
				// Only values above 1 use the plural resource; every other non-zero value uses the
				// singular.
				if(this.year > 1) {
					cBoldAgeYear = pThis.getString(R.string.ageformat_spaced, cBoldAgeYear, pThis.getString(R.string.years));
				} else { // age value 1
					cBoldAgeYear = pThis.getString(R.string.ageformat_spaced, cBoldAgeYear, pThis.getString(R.string.year));
				}
			}
		} else {
			cBoldAgeYear = "";
		}
		
		String cBoldAgeMonth = null;
		if(this.month != 0L) {
			cBoldAgeMonth = boldTheAgeValues ? pThis.getString(R.string.bolds_forhtml, Long.toString(this.month)) : String.valueOf(this.month);
			if(cShowAbbreviatedMonths) {
				cBoldAgeMonth = pThis.getString(R.string.ageformat, cBoldAgeMonth, pThis.getString(R.string.months_abbreviation));
			} else {
				if(this.month > 1) {			
					cBoldAgeMonth = pThis.getString(R.string.ageformat_spaced, cBoldAgeMonth, pThis.getString(R.string.months));
				} else { // age value 1
					cBoldAgeMonth = pThis.getString(R.string.ageformat_spaced, cBoldAgeMonth, pThis.getString(R.string.month));
				}
			}
		} else {
			cBoldAgeMonth = "";
		}

		String cBoldAgeWeek = null;
		if(this.week != 0L) {
			cBoldAgeWeek = boldTheAgeValues ? pThis.getString(R.string.bolds_forhtml, Long.toString(this.week)) : String.valueOf(this.week);
			if(cShowAbbreviatedMonths) {
				cBoldAgeWeek = pThis.getString(R.string.ageformat, cBoldAgeWeek, pThis.getString(R.string.weeks_abbreviation));
			} else {
				if(this.week > 1) {				
					cBoldAgeWeek = pThis.getString(R.string.ageformat_spaced, cBoldAgeWeek, pThis.getString(R.string.weeks));
				} else { // age value 1
					cBoldAgeWeek = pThis.getString(R.string.ageformat_spaced, cBoldAgeWeek, pThis.getString(R.string.week));
				}
			}
		} else {
			cBoldAgeWeek = "";
		}

		String cBoldAgeDay = null;
		if(this.day != 0L) {
			cBoldAgeDay = boldTheAgeValues ? pThis.getString(R.string.bolds_forhtml, Long.toString(this.day)) : String.valueOf(this.day);
			if(cShowAbbreviatedMonths) {
				cBoldAgeDay = pThis.getString(R.string.ageformat, cBoldAgeDay, pThis.getString(R.string.days_abbreviation));
			} else {
				if(this.day > 1) {				
					cBoldAgeDay = pThis.getString(R.string.ageformat_spaced, cBoldAgeDay, pThis.getString(R.string.days));
				} else { // age value 1
					cBoldAgeDay = pThis.getString(R.string.ageformat_spaced, cBoldAgeDay, pThis.getString(R.string.day));
				}
			}
		} else {
			cBoldAgeDay = "";
		}

		String cBoldAgeHour = null;
		if(this.hour != 0L) {
			cBoldAgeHour = boldTheAgeValues ? pThis.getString(R.string.bolds_forhtml, Long.toString(this.hour)) : String.valueOf(this.hour);
			if(cShowAbbreviatedMonths) {
				cBoldAgeHour = pThis.getString(R.string.ageformat, cBoldAgeHour, pThis.getString(R.string.hours_abbreviation));
			} else {
				if(this.hour > 1) {				
					cBoldAgeHour = pThis.getString(R.string.ageformat_spaced, cBoldAgeHour, pThis.getString(R.string.hours));
				} else { // age value 1
					cBoldAgeHour = pThis.getString(R.string.ageformat_spaced, cBoldAgeHour, pThis.getString(R.string.hour));
				}
			}
		} else {
			cBoldAgeHour = "";
		}

		String cBoldAgeMinute = null;
		if(this.minute != 0L) {
			cBoldAgeMinute = boldTheAgeValues ? pThis.getString(R.string.bolds_forhtml, Long.toString(this.minute)) : String.valueOf(this.minute);
			if(cShowAbbreviatedMonths) {
				// Minutes are the only unit with separate singular and plural abbreviations.
				if(this.minute > 1)
					cBoldAgeMinute = pThis.getString(R.string.ageformat, cBoldAgeMinute, pThis.getString(R.string.minutes_abbreviation));
				else 
					cBoldAgeMinute = pThis.getString(R.string.ageformat, cBoldAgeMinute, pThis.getString(R.string.minute_abbreviation));
			} else {
				if(this.minute > 1) {				
					cBoldAgeMinute = pThis.getString(R.string.ageformat_spaced, cBoldAgeMinute, pThis.getString(R.string.minutes));
				} else { // age value 1
					cBoldAgeMinute = pThis.getString(R.string.ageformat_spaced, cBoldAgeMinute, pThis.getString(R.string.minute));
				}
			}
		} else {
			cBoldAgeMinute = "";
		}

		// Unset units contribute "", so trim removes the edge spaces they leave. An all-zero age
		// gives an empty string.
		String cRetVal = pThis.getString(R.string.agedisplay,
				cBoldAgeYear,
				cBoldAgeMonth,
				cBoldAgeWeek,
				cBoldAgeDay,
				cBoldAgeHour,
				cBoldAgeMinute
				).trim();
				
		// If no age unit is set, display a zero value according to the precision.
		if(cRetVal.isEmpty()) {
			// Reached only when every unit is 0. precision must not be null here, because a switch
			// on a null enum throws NullPointerException.
			switch(precision) {
				case DAY: {
					// Returned directly, so the approximate wrapper below is not applied a second
					// time.
					cRetVal = pThis.getString(R.string.ageformat_spaced, boldTheAgeValues ? pThis.getString(R.string.bolds_forhtml, Integer.toString(0)) : 0, pThis.getString(R.string.days));
					cRetVal = boldTheAgeValues ? pThis.getString(R.string.agedisplay_approximate, cRetVal) : pThis.getString(R.string.agedisplay_approximate_notbold, cRetVal);

					return cRetVal;
				}
				case FULL: {
					// FULL precision shows the empty-field placeholder instead of a zero value.
					cRetVal = AppUtils.defaultField( pThis, null).toString();

					return cRetVal;
				}
				case MONTH: {
					cRetVal = pThis.getString(R.string.ageformat_spaced, boldTheAgeValues ? pThis.getString(R.string.bolds_forhtml, Integer.toString(0)) : 0, pThis.getString(R.string.months));
					// MONTH and YEAR break rather than return so the approximate wrapper below is
					// applied exactly once.
					break;
				}
				case YEAR: {
					cRetVal = pThis.getString(R.string.ageformat_spaced, boldTheAgeValues ? pThis.getString(R.string.bolds_forhtml, Integer.toString(0)) : 0, pThis.getString(R.string.years));
					break;
				}
				default: {
					// Reached only if a constant is added to BirthPrecision without a matching
					// case.
					throw new IllegalArgumentException("Birth date precision flag is set to an unsupported value.");
				}
			}
		}
		
		// Birth precision of month or year will both be display for approximate.
		if(precision == BirthPrecision.MONTH || precision == BirthPrecision.YEAR) {
			// Non-zero MONTH and YEAR ages are also wrapped as approximate; DAY and FULL ages with
			// values are shown plain.
			cRetVal = boldTheAgeValues ? pThis.getString(R.string.agedisplay_approximate, cRetVal) : pThis.getString(R.string.agedisplay_approximate_notbold, cRetVal);
		}

		return cRetVal;
	}
}

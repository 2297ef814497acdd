package com.lorveria.geodata.model;

import java.util.Calendar;
import java.util.Locale;

/**
 * An arrival/departure pair as calendars in the default time zone. A time of 0 counts as missing.
 */
class TimeRange {
    private Calendar start = null;
    private Calendar end = null;

    private TimeRange(long _start, long _end) {
        Locale locale = new Locale("fr", "FR");
        if (_start != 0) {

            start = Calendar.getInstance(locale);
            start.setTimeInMillis(_start);
        }

        if (_end != 0) {

            end = Calendar.getInstance(locale);
            end.setTimeInMillis(_end);
        }

        // When only one time is set, both ends refer to the same Calendar object.
        if (start == null) {
            start = end;
        }

        if (end == null) {
            end = start;
        }
    }

    /**
     * Returns null only when both times are 0.
     */
    static TimeRange create(long arrivalTime, long departureTime) {
        TimeRange visitDate = new TimeRange(arrivalTime, departureTime);
        if (visitDate.start == null || visitDate.end == null) {
            return null;
        }

        return visitDate;
    }

    private boolean isLongerThanWeek() {
        return durationMillis() > 7L*24L*60L*60L*1000L;
    }

    boolean isSameDay() {
        if (this.start != null && this.end != null) {

            boolean sameDay = this.start.get(Calendar.DATE) == end.get(Calendar.DATE);
            boolean sameMonth = this.start.get(Calendar.MONTH) == end.get(Calendar.MONTH);
            boolean sameYear = this.start.get(Calendar.YEAR) == end.get(Calendar.YEAR);
            return (sameDay && sameMonth && sameYear);
        }
        return false;
    }

    long durationMillis() {
        if (this.start != null && this.end != null) {
            return this.end.getTimeInMillis() - this.start.getTimeInMillis();
        }
        return 0;
    }




    private boolean isCalendarWithinHours(Calendar start, Integer minHour, Integer maxHour) {
        if (start != null) {
            Integer h = start.get(Calendar.HOUR_OF_DAY);
            Integer m = start.get(Calendar.MINUTE);
            return isHourWindowMatch(h, m, minHour, maxHour);
        }
        return false;
    }

    /**
     * Hours are clamped to 0..24. The lower bound is inclusive, and the upper bound matches only
     * on the exact hour. Example: 9..17 accepts 09:00 through 17:00 but not 17:01.
     */
    private boolean isHourWindowMatch(Integer h, Integer m, Integer minHour, Integer maxHour) {
        if (minHour > 24) minHour = 24;
        if (maxHour > 24) maxHour = 24;
        if (minHour < 0) minHour = 0;
        if (maxHour < 0) maxHour = 0;

        if (minHour <= maxHour) {
            return minHour <= h && (h < maxHour || (h.equals(maxHour) && m == 0));
        } else {
            // A reversed window wraps past midnight. Example: 22..6 is checked as 22..24 or 0..6.
            return isHourWindowMatch(h, m, minHour, 24) || isHourWindowMatch(h, m, 0, maxHour);
        }
    }

    /**
     * The start time must fall in the first window and the end time in the second.
     */
    boolean isWithinHourRanges(Integer minStartHour, Integer maxStartHour, Integer minEndHour, Integer maxEndHour) {
        return isCalendarWithinHours(this.start, minStartHour, maxStartHour)
            && isCalendarWithinHours(this.end, minEndHour, maxEndHour);
    }

    boolean isWithinDayOfWeekRange(Integer min, Integer max) {
        Integer startDayOfWeek = Calendar.SUNDAY;
        Integer endDayOfWeek = Calendar.SUNDAY;

        if (this.start != null) {
            startDayOfWeek = this.start.get(Calendar.DAY_OF_WEEK);
        }

        if (this.end != null) {
            endDayOfWeek = this.end.get(Calendar.DAY_OF_WEEK);
        }

        // Bounds are clamped to Calendar.SUNDAY (1) .. Calendar.SATURDAY (7).
        if (min > Calendar.SATURDAY) min = Calendar.SATURDAY;
        if (max > Calendar.SATURDAY) max = Calendar.SATURDAY;
        if (min < Calendar.SUNDAY) min = Calendar.SUNDAY;
        if (max < Calendar.SUNDAY) max = Calendar.SUNDAY;

        boolean wraps = min > max;

        boolean isWithinRange;

        if (wraps) {
            // A reversed range wraps the week. Example: 6..2 is checked as Friday..Saturday or
            // Sunday..Monday.
            isWithinRange = isWithinDayOfWeekRange(min, Calendar.SATURDAY) || isWithinDayOfWeekRange(Calendar.SUNDAY, max);
        } else if (startDayOfWeek <= endDayOfWeek) {
            // The visit's days, start to end, must overlap the range on at least one day.
            isWithinRange = !(min > endDayOfWeek) && !(startDayOfWeek > max);
        } else {
            // the visit spans the end of the week
            isWithinRange = !(min > endDayOfWeek && startDayOfWeek > max);
        }

        // A visit longer than a week covers every weekday, so it always matches.
        return isWithinRange || isLongerThanWeek();
    }

    /**
     * Both the start and the end time must fall in the same hour window.
     */
    boolean isWithinHourRange(Integer minStartHour, Integer maxStartHour) {
        return this.isCalendarWithinHours(this.start, minStartHour, maxStartHour)
            && this.isCalendarWithinHours(this.end, minStartHour, maxStartHour);
    }
}

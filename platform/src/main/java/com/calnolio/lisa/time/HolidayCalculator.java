package com.calnolio.lisa.time;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

/**
 * Dates of public holidays by holiday code (see {@link LisaTimeUtil#calcHoliday(int, int)}).
 * <ul>
 * <li>-79 to 9999: days relative to Easter Sunday, e.g. -2 Good Friday, 1 Easter Monday, 39
 * Ascension Day, 50 Whit Monday, 60 Corpus Christi.</li>
 * <li>-80: last Monday in May (spring bank holiday), -70: last Monday in August (summer bank
 * holiday).</li>
 * <li>10000: day of repentance and prayer, the Wednesday before 23 November.</li>
 * <li>10001 to 10017: fixed dates (see {@link #fixedDate(int, int)}).</li>
 * <li>-10001, -10014, -10015: New Year's Day, Christmas Day and Boxing Day, moved past a weekend
 * as substitute days are (to the following Monday, or Tuesday when the Monday is taken by the
 * other Christmas holiday).</li>
 * </ul>
 */
final class HolidayCalculator {

    private HolidayCalculator() {
    }

    static Day calcHoliday(int year, int code) {
        return Day.of(calcHolidayDate(year, code));
    }

    private static LocalDate calcHolidayDate(int year, int code) {
        switch (code) {
            case -80:
                return LocalDate.of(year, 5, 1).with(TemporalAdjusters.lastInMonth(DayOfWeek.MONDAY));
            case -70:
                return LocalDate.of(year, 8, 1).with(TemporalAdjusters.lastInMonth(DayOfWeek.MONDAY));
            case 10000:
                return LocalDate.of(year, 11, 23).with(TemporalAdjusters.previous(DayOfWeek.WEDNESDAY));
            case -10001:
                return substitute(LocalDate.of(year, 1, 1), 1);
            case -10014:
                return substitute(LocalDate.of(year, 12, 25), 2);
            case -10015:
                return substitute(LocalDate.of(year, 12, 26), 2);
            default:
                if (code >= 10001 && code <= 10017) {
                    return fixedDate(year, code);
                }
                if (code > -80 && code < 10000) {
                    return easterSunday(year).plusDays(code);
                }
                throw new IllegalArgumentException("unknown holiday code: " + code);
        }
    }

    /**
     * A holiday on a Saturday moves two days on to Monday; on a Sunday it moves by
     * sundayShift days (1 to Monday, 2 to Tuesday when Monday is the other Christmas holiday).
     */
    private static LocalDate substitute(LocalDate date, int sundayShift) {
        switch (date.getDayOfWeek()) {
            case SATURDAY:
                return date.plusDays(2);
            case SUNDAY:
                return date.plusDays(sundayShift);
            default:
                return date;
        }
    }

    /**
     * 10001 New Year's Day, 10002 2 January, 10003 Epiphany, 10004 King's Day (27 April, before
     * 2014 30 April; the day before when it falls on a Sunday), 10005 Labour Day, 10006
     * Liberation Day (5 May), 10007 Swiss National Day (1 August), 10008 Assumption Day, 10009 Day
     * of German Unity, 10010 Austrian National Day (26 October), 10011 Reformation Day, 10012 All
     * Saints' Day, 10013 Immaculate Conception, 10014 Christmas Day, 10015 Boxing Day, 10016
     * International Women's Day, 10017 8 May (day of liberation).
     */
    private static LocalDate fixedDate(int year, int code) {
        switch (code) {
            case 10001: return LocalDate.of(year, 1, 1);
            case 10002: return LocalDate.of(year, 1, 2);
            case 10003: return LocalDate.of(year, 1, 6);
            case 10004: {
                LocalDate kingsDay = year >= 2014 ? LocalDate.of(year, 4, 27) : LocalDate.of(year, 4, 30);
                return kingsDay.getDayOfWeek() == DayOfWeek.SUNDAY ? kingsDay.minusDays(1) : kingsDay;
            }
            case 10005: return LocalDate.of(year, 5, 1);
            case 10006: return LocalDate.of(year, 5, 5);
            case 10007: return LocalDate.of(year, 8, 1);
            case 10008: return LocalDate.of(year, 8, 15);
            case 10009: return LocalDate.of(year, 10, 3);
            case 10010: return LocalDate.of(year, 10, 26);
            case 10011: return LocalDate.of(year, 10, 31);
            case 10012: return LocalDate.of(year, 11, 1);
            case 10013: return LocalDate.of(year, 12, 8);
            case 10014: return LocalDate.of(year, 12, 25);
            case 10015: return LocalDate.of(year, 12, 26);
            case 10016: return LocalDate.of(year, 3, 8);
            case 10017: return LocalDate.of(year, 5, 8);
            default:
                throw new IllegalArgumentException("unknown holiday code: " + code);
        }
    }

    /** Easter Sunday of the Gregorian calendar (anonymous Gregorian algorithm). */
    static LocalDate easterSunday(int year) {
        int a = year % 19;
        int b = year / 100;
        int c = year % 100;
        int d = b / 4;
        int e = b % 4;
        int f = (b + 8) / 25;
        int g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4;
        int k = c % 4;
        int l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        int month = (h + l - 7 * m + 114) / 31;
        int day = (h + l - 7 * m + 114) % 31 + 1;
        return LocalDate.of(year, month, day);
    }
}

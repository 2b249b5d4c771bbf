/*
 * Serializable date value that stores a java.sql.Date as separate year, month and day ints read
 * with DateUtil. toDate rebuilds a java.sql.Date from those ints with TimeUtil. Equality and hash
 * code compare only those three fields, so wrappers whose dates yield the same year, month and day
 * are equal.
 */
package com.calnolio.summa.shared.communication.servlet.plain.cloud;

import java.io.Serializable;
import java.sql.Date;
import java.util.Objects;

import ln.base_data.time.TimeUtil;
import ln.base_data.time.point.MonthDay;
import ln.base_util.DateUtil;

public final class JdbcCloudDateWrapper implements Serializable {

    private final int year;
    private final int month;
    private final int day;

    public JdbcCloudDateWrapper(Date date) {
        year = DateUtil.getYear(date);
        month = DateUtil.getMonthOfYear(date);
        day = DateUtil.getDayOfMonth(date);
    }

    /**
     * Month and day are combined into a MonthDay before the year is applied, then the result is
     * converted to a SQL date.
     */
    public Date toDate() {
        return TimeUtil.createSQLDate(TimeUtil.createDate(year, MonthDay.valueOf(month, day)));
    }

    @Override
    public String toString() {
        return "JdbcCloudDateWrapper{" +
                "year=" + year +
                ", month=" + month +
                ", day=" + day +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JdbcCloudDateWrapper that = (JdbcCloudDateWrapper) o;
        return year == that.year &&
                month == that.month &&
                day == that.day;
    }

    @Override
    public int hashCode() {
        return Objects.hash(year, month, day);
    }
}

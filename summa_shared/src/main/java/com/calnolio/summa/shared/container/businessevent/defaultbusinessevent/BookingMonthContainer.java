/*
 * Holds one booking month with an optional comment and a group label, and is serializable.
 * Equality and hashing look at month and comment only, so two containers that differ just in group
 * compare equal.
 */
package com.calnolio.summa.shared.container.businessevent.defaultbusinessevent;

import com.calnolio.lisa.time.Month;

import java.io.Serializable;

public final class BookingMonthContainer implements Serializable {
  private final Month month;
  private String comment;
  private String group;

  public BookingMonthContainer(BookingMonthContainer other) {
    // Month and comment go through the two-argument constructor; group is then copied by hand
    // because no constructor takes it.
    this(other.month, other.comment);
    group = other.group;
  }

  public BookingMonthContainer(Month month, String comment) {
    this.month = month;
    this.comment = comment;
  }

  public BookingMonthContainer(Month month) {
    this(month, null);
  }

  public Month getMonth() {
    return month;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    BookingMonthContainer that = (BookingMonthContainer) o;

    // Both comparisons are null-safe, so two containers with a null month and a null comment are
    // equal.
    if (comment != null ? !comment.equals(that.comment) : that.comment != null) {
      return false;
    }
    if (month != null ? !month.equals(that.month) : that.month != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Combines month and comment with the usual multiplier 31, the same two fields that equals
    // compares.
    int result = month != null ? month.hashCode() : 0;
    result = 31 * result + (comment != null ? comment.hashCode() : 0);
    return result;
  }
}

/*
 * Holds one development measure as a mutable, serializable record: a measure text plus
 * description, business value and due date, each exposed through a same-named getter and setter
 * pair. The fields are marked not-null, so absent values are held as NIL constants rather than
 * null.
 */
package com.calnolio.adam.shared.lucanetengage;

import java.io.Serializable;

import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Class that represents one development measure
 */
public class DevelopmentMeasure implements Serializable {
  private static final long serialVersionUID = -4697894654984L;
  @NotNull
  private Text measure;
  @NotNull
  private TextBlock description;
  @NotNull
  private TextBlock businessValue;
  @NotNull
  private Date dueDate;

  /**
   * Only the measure is given; the other three fields start as their NIL values so the not-null
   * getters have something to return.
   */
  public DevelopmentMeasure (@NotNull Text measure) {
    this.measure = measure;
    this.description = TextBlock.NIL;
    this.businessValue = TextBlock.NIL;
    this.dueDate = Date.NIL;
  }

  public DevelopmentMeasure (@NotNull Text measure, @NotNull TextBlock description, @NotNull TextBlock businessValue, @NotNull Date dueDate) {
    this.measure = measure;
    this.description = description;
    this.businessValue = businessValue;
    this.dueDate = dueDate;
  }

  @NotNull
  public Text measure () {
    return measure;
  }

  /**
   * Replaces the measure; the argument is stored as is.
   */
  public void measure (@NotNull final Text measures) {
    this.measure = measures;
  }

  @NotNull
  public TextBlock description () {
    return description;
  }

  public void description (@NotNull final TextBlock description) {
    this.description = description;
  }

  @NotNull
  public TextBlock businessValue () {
    return businessValue;
  }

  public void businessValue (@NotNull final TextBlock businessValue) {
    this.businessValue = businessValue;
  }

  @NotNull
  public Date dueDate () {
    return dueDate;
  }

  public void dueDate (@NotNull final Date dueDate) {
    this.dueDate = dueDate;
  }
}

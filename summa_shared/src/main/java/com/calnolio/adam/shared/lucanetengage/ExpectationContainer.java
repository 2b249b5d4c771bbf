/*
 * Holds one expectation with its objective, success definition, due date and strategy dimension as
 * a mutable, serializable record. All five values must be passed at construction, since no shorter
 * constructor fills in defaults, and each can later be replaced through its setter. The fields are
 * annotated not-null, but neither the constructor nor the setters check their arguments, so the
 * annotations only guide tools.
 */
package com.calnolio.adam.shared.lucanetengage;

import java.io.Serializable;

import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

/**
 * class to hold an expectation together with its objective, success definition, due date and strategy dimension
 */
public class ExpectationContainer implements Serializable {

  /**
   * Fixed serialization version; changing it makes previously serialized instances unreadable by
   * this class.
   */
  private static final long serialVersionUID = 1987097867867868789L;
  @NotNull
  private TextBlock expectation;
  @NotNull
  private TextBlock objective;
  @NotNull
  private TextBlock defineSuccess;
  @NotNull
  private Date dueDate;
  @NotNull
  private Text strategyDimension;

  /**
   * Stores the arguments by reference, one per field; no defaults are applied, so callers supply
   * NIL values for absent ones.
   */
  public ExpectationContainer (@NotNull TextBlock expectation, @NotNull TextBlock objective, @NotNull TextBlock defineSuccess, @NotNull Date dueDate,
                               @NotNull Text strategyDimension) {
    this.expectation = expectation;
    this.objective = objective;
    this.defineSuccess = defineSuccess;
    this.dueDate = dueDate;
    this.strategyDimension = strategyDimension;
  }

  @NotNull
  public TextBlock getExpectation () {
    return expectation;
  }

  @NotNull
  public TextBlock getObjective () {
    return objective;
  }

  @NotNull
  public TextBlock getDefineSuccess () {
    return defineSuccess;
  }

  @NotNull
  public Date getDueDate () {
    return dueDate;
  }

  @NotNull
  public Text getStrategyDimension () {
    return strategyDimension;
  }

  public void setExpectation (@NotNull TextBlock expectation) {
    this.expectation = expectation;
  }

  public void setObjective (@NotNull TextBlock objective) {
    this.objective = objective;
  }

  public void setDefineSuccess (@NotNull TextBlock defineSuccess) {
    this.defineSuccess = defineSuccess;
  }

  public void setDueDate (@NotNull Date dueDate) {
    this.dueDate = dueDate;
  }

  public void setStrategyDimension (@NotNull Text strategyDimension) {
    this.strategyDimension = strategyDimension;
  }
}

/*
 * Presents one expectation from a list in a panel model as an editable row with five column keys.
 * get and doSet each switch on the key and forward to the matching getter or setter of the
 * container chosen when the row is built. The model, panel key and change callback are passed on
 * to the base row model.
 */
package com.calnolio.adam.client.sections.lucanetengage.propertyeditor;

import com.calnolio.adam.shared.lucanetengage.ExpectationContainer;
import com.calnolio.lisa.panelwidgets.PanelModel;

import java.util.List;
import java.util.function.Consumer;

import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.time.point.Date;

class ExpectationProperties extends PropertyEditorRowModel {

  private static final String EXPECTATION = "expectation";
  private static final String OBJECTIVE = "objective";
  private static final String DEFINE_SUCCESS = "defineSuccess";
  private static final String DUE_DATE = "dueDate";
  private static final String STRATEGY_DIMENSION = "strategyDimension";

  /**
   * getColumnsKeys returns this list unchanged, so it fixes the column order: expectation,
   * objective, success definition, due date and then strategy dimension.
   */
  private static final List<String> COLUMN_KEYS = List.of(EXPECTATION, OBJECTIVE, DEFINE_SUCCESS,
      DUE_DATE, STRATEGY_DIMENSION);

  private final ExpectationContainer expectationContainer;

  ExpectationProperties(PanelModel model, String panelKey, int index, Consumer<Boolean> changeNotifier) {
    super(model, panelKey, changeNotifier);
    // Casts the panel's value to a list of containers and keeps the one at index. An index out of
    // range throws IndexOutOfBoundsException at construction, not later during an edit.
    this.expectationContainer = ((List<ExpectationContainer>) (model.getValue(panelKey))).get(index);
  }

  @Override
  protected List<String> getColumnsKeys() {
    return COLUMN_KEYS;
  }

  @Override
  protected void doSet(String key, Object value) {
    // Three keys take a TextBlock, the due date takes a Date and the strategy dimension takes a
    // plain Text. A value of any other type fails its cast with ClassCastException.
    switch (key) {
      case EXPECTATION:
        expectationContainer.setExpectation((TextBlock) value);
        break;
      case OBJECTIVE:
        expectationContainer.setObjective((TextBlock) value);
        break;
      case DEFINE_SUCCESS:
        expectationContainer.setDefineSuccess((TextBlock) value);
        break;
      case DUE_DATE:
        expectationContainer.setDueDate((Date) value);
        break;
      case STRATEGY_DIMENSION:
        expectationContainer.setStrategyDimension((Text) value);
        break;
      default:
        throw new IllegalArgumentException(key + " is not a valid property!");
    }
  }

  @Override
  public Object get(String key) {
    switch (key) {
      case EXPECTATION:
        return expectationContainer.getExpectation();
      case OBJECTIVE:
        return expectationContainer.getObjective();
      case DEFINE_SUCCESS:
        return expectationContainer.getDefineSuccess();
      case DUE_DATE:
        return expectationContainer.getDueDate();
      case STRATEGY_DIMENSION:
        return expectationContainer.getStrategyDimension();
      // Uses the same key set as doSet, so a key added to one switch must be added to the other.
      default:
        throw new IllegalArgumentException(key + " is not a valid property!");
    }
  }
}

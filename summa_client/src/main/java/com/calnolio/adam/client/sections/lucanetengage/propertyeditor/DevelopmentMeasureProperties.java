/*
 * Wraps one development measure from a list held in a panel model as a property-editor row with
 * four fixed column keys. Reads and writes switch on the key and forward to the matching accessor
 * of the measure picked at construction. The model, panel key and change callback go to the base
 * row model.
 */
package com.calnolio.adam.client.sections.lucanetengage.propertyeditor;

import com.calnolio.adam.shared.lucanetengage.DevelopmentMeasure;
import com.calnolio.lisa.panelwidgets.PanelModel;

import java.util.List;
import java.util.function.Consumer;

import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.time.point.Date;

class DevelopmentMeasureProperties extends PropertyEditorRowModel {

  private static final String MEASURE = "measure";
  private static final String DESCRIPTION = "description";
  private static final String BUSINESS_VALUE = "businessValue";
  private static final String DUE_DATE = "dueDate";

  /**
   * Returned as is by getColumnsKeys, so this order sets the column order: measure first, due date
   * last.
   */
  private static final List<String> COLUMN_KEYS = List.of(MEASURE, DESCRIPTION, BUSINESS_VALUE,
      DUE_DATE);

  private final DevelopmentMeasure developmentMeasure;

  DevelopmentMeasureProperties(PanelModel model, String panelKey, int index, Consumer<Boolean> changeNotifier) {
    super(model, panelKey, changeNotifier);
    // The entry is looked up once, and an index outside the list throws IndexOutOfBoundsException
    // here. Every later read and write goes to this same object.
    this.developmentMeasure = ((List<DevelopmentMeasure>) (model.getValue(panelKey))).get(index);
  }

  @Override
  protected List<String> getColumnsKeys() {
    return COLUMN_KEYS;
  }

  @Override
  protected void doSet(String key, Object value) {
    // Each value is cast to the type its accessor takes, so a due date passed as text fails with
    // ClassCastException.
    switch (key) {
      case MEASURE:
        developmentMeasure.measure((Text) value);
        break;
      case DESCRIPTION:
        developmentMeasure.description((TextBlock) value);
        break;
      case BUSINESS_VALUE:
        developmentMeasure.businessValue((TextBlock) value);
        break;
      case DUE_DATE:
        developmentMeasure.dueDate((Date) value);
        break;
      default:
        throw new IllegalArgumentException(key + " is not a valid property!");
    }
  }

  @Override
  public Object get(String key) {
    switch (key) {
      case MEASURE:
        return developmentMeasure.measure();
      case DESCRIPTION:
        return developmentMeasure.description();
      case BUSINESS_VALUE:
        return developmentMeasure.businessValue();
      case DUE_DATE:
        return developmentMeasure.dueDate();
      // Reads reject the same unknown keys as writes.
      default:
        throw new IllegalArgumentException(key + " is not a valid property!");
    }
  }
}

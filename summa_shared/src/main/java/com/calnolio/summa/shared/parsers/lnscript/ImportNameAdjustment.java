/*
 * Enumerates the kinds of information that can adjust an imported name, each with a display text
 * and an int key used for persistence. The method of maps a stored key back to its constant, and
 * toString shows the localized text.
 */
package com.calnolio.summa.shared.parsers.lnscript;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

public enum ImportNameAdjustment {
  NONE(0, UIText.NIL),
  NAME_OF_REPORTING_ENTITY(1, UIText.DE("Name des Buchungskreises")),
  YEAR(2, UIText.DE("Jahr")),
  PERIOD(3, UIText.DE("Buchungsperiode")),
  YEAR_AND_PERIOD(4, UIText.DE("Buchungsperiode und Jahr")),
  SPACE_OF_TIME(5, UIText.DE("Zeitraum")),
  CATEGORY(6, UIText.DE("Kategorie"));

  /**
   * The first list leaves out NONE and CATEGORY, the second NONE and NAME_OF_REPORTING_ENTITY: the
   * same exclusions SplitImportOptions.resolveAdjustment applies with categorization off and on.
   */
  public static final List<ImportNameAdjustment> ADJUSTMENTS_WITHOUT_NONE_OR_CATEGORY =
      List.of(NAME_OF_REPORTING_ENTITY, YEAR, PERIOD, YEAR_AND_PERIOD, SPACE_OF_TIME);
  public static final List<ImportNameAdjustment> ADJUSTMENTS_WITHOUT_NONE_OR_REPORTING_ENTITY =
      List.of(YEAR, PERIOD, YEAR_AND_PERIOD, SPACE_OF_TIME, CATEGORY);

  ImportNameAdjustment(int persistentKey, UIText text) {
    this.text = text;
    this.persistentKey = persistentKey;
  }

  /**
   * Keys here must match the constructor arguments; an unknown key such as 7 throws
   * IllegalStateException instead of falling back to NONE.
   */
  public static ImportNameAdjustment of(int persistentKey) {
    switch (persistentKey) {
      case 0:
        return NONE;
      case 1:
        return NAME_OF_REPORTING_ENTITY;
      case 2:
        return YEAR;
      case 3:
        return PERIOD;
      case 4:
        return YEAR_AND_PERIOD;
      case 5:
        return SPACE_OF_TIME;
      case 6:
        return CATEGORY;
      default:
        throw new IllegalStateException("Persistent key " + persistentKey
            + " for enum " + ImportNameAdjustment.class.getSimpleName() + " unknown!");
    }
  }

  private final UIText text;

  private final int persistentKey;


  public int getPersistentKey() {
    return persistentKey;
  }

  @Override
  public String toString() {
    return DisplayDataFormatContextManager.toDisplayString(text);
  }
}

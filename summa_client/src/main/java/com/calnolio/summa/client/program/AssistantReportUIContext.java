/*
 * Supplies the locale, number format settings, date formatter and model-locale formatter that the
 * report exporter uses. Each value sits in a writable holder, and the accessors return the holder
 * itself as a read-only view, so callers that keep the view see later replacements. The values are
 * captured when the object is constructed, and updateToCurrentSettings replaces all four from the
 * current program settings.
 */
package com.calnolio.summa.client.program;

import com.calnolio.base.collection.solo.RObject;
import com.calnolio.base.collection.solo.WObject;
import com.calnolio.base.time.LocalDate;
import com.calnolio.base.time.MonthOfYear;
import com.calnolio.document.locale.Locale;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_app_ui.ModelLocaleFormatter;
import com.calnolio.fi_app_ui.format.DateFormatter;
import com.calnolio.fi_app_ui.format.NumberFormatSetting;
import com.calnolio.fi_report.ReportUIContext;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UIDateFormat;
import com.calnolio.lisa.locale.UILocaleManager;

import ln.base_data.text.Name;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.Month;

import org.jetbrains.annotations.NotNull;

public class AssistantReportUIContext implements ReportUIContext {
  /**
   * Field initializers run in declaration order during construction, so each value reflects the
   * settings at the moment the context is created.
   */
  private final WObject<Locale> localeHolder =
      WObject.of(ProgramUtil.getCurrentLocale());
  private final WObject<NumberFormatSetting> numberFormatSettingsHolder =
      WObject.of(ProgramUtil.numberFormatSettingsByLocaleManager());
  private final WObject<DateFormatter> dateFormatterHolder =
      WObject.of(createDateFormatter());
  private final WObject<ModelLocaleFormatter> modelLocaleFormatterHolder =
      WObject.of(createModelLocaleFormatter());

  @NotNull
  public RObject<Locale> locale() {
    return localeHolder;
  }

  @NotNull
  public RObject<NumberFormatSetting> numberFormatSettings() {
    return numberFormatSettingsHolder;
  }

  @NotNull
  public RObject<DateFormatter> dateFormatter() {
    return dateFormatterHolder;
  }

  @NotNull
  public RObject<ModelLocaleFormatter> modelLocaleFormatter() {
    return modelLocaleFormatterHolder;
  }

  /**
   * Both adapters are rebuilt because they capture their UI managers when constructed; replacing
   * them picks up the current date format along with the locale.
   */
  public void updateToCurrentSettings() {
    localeHolder.set(ProgramUtil.getCurrentLocale());
    modelLocaleFormatterHolder.set(createModelLocaleFormatter());
    dateFormatterHolder.set(createDateFormatter());
    numberFormatSettingsHolder.set(ProgramUtil.numberFormatSettingsByLocaleManager());
  }

  @NotNull
  private DateFormatter createDateFormatter() {
    return new DateFormatterAdapter();
  }

  @NotNull
  private ModelLocaleFormatter createModelLocaleFormatter() {
    return new ModelLocaleFormatterAdapter();
  }

  /**
   * Captures the UI date format once at construction, so a later change to that format takes
   * effect only through a new adapter.
   */
  private static class DateFormatterAdapter implements DateFormatter {
    private final UIDateFormat dateFormat = UILocaleManager.getUIDateFormat();

    @NotNull
    public String format(@NotNull LocalDate localDate) {
      // Rebuilds the date from its year, month and day fields so the UI date format can render it.
      return dateFormat.getDateFormat().format(Date.valueOf(localDate.year(),
          localDate.month(), localDate.day())).stringValue();
    }

    @NotNull
    public String format(@NotNull MonthOfYear monthOfYear) {
      return dateFormat.getMonthFormat()
          .format(Month.valueOf(monthOfYear.year(), monthOfYear.month()))
          .stringValue();
    }
  }

  /**
   * Turns a named reference into display text by letting the model locale manager translate its
   * oid and name for the UI locale.
   */
  private static class ModelLocaleFormatterAdapter
      implements ModelLocaleFormatter {
    private final ModelLocaleManager localeManager =
        ModelLocaleManager.getInstance();

    @NotNull
    public String format(@NotNull NamedRef ref) {
      // The UI locale is read on every call, not stored.
      return localeManager.translateToString(ref.oid(), Name.safeValueOf(
          ref.name()),
          UILocaleManager.getUILocale());
    }
  }
}

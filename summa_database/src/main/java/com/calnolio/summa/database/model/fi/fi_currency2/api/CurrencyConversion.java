/*
 * Persistent conversion pair that links one transaction currency to one display currency and holds
 * end, average and year-to-date rates per time level and month. Rates are written either one month
 * at a time through setRatesForTimeLevelAndRecalculate or in bulk through setRatesContainerMap.
 * They are read back either per month or as whole arrays per time level. Per-month calculation
 * methods and year-to-date begin months are kept alongside the rates and replaced through the two
 * update methods. The type also joins the folder, audit-trail, usage, change-event, naming, RQL
 * and attribute contracts, and it provides a tree view node for display.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.api;

import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.ManagedNameIdentifiable;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.summa.database.model.businessevent.audittrail.AuditTrailCheckPointKey;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.currencyconversion.CurrencyConversionRQLCapable;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.CalculationMethod;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.CalculationMethodContainer;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.CurrencyRateContainer;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.YearToDateBeginContainer;
import com.calnolio.summa.shared.treedatanodes.CurrencyConversionTreeDataNode;

import java.util.Iterator;
import java.util.Map;

import ln.base_data.text.NameData;
import ln.imdb.Persistent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Persistent
public interface CurrencyConversion extends Identifiable, FolderElement, AuditTrailCheckPointKey, UsageOwner, ChangeEventOwner, ManagedNameIdentifiable, CurrencyConversionRQLCapable, Attributable {

    /**
     * One notification key shared by every instance, keyed on the fully qualified interface name.
     */
    ClassNotificationKey NOTIFICATION_KEY = new ClassNotificationKey(CurrencyConversion.class.getName());

    String NAMESPACE_CURRENCY_CONVERSION = "CurrencyConversion";

    boolean setName(NameData pNameData, boolean pOverwrite);

    /**
     * End and average rates must be non-null, but the year-to-date rate is optional. All three
     * apply to the given time level and month.
     */
    void setRatesForTimeLevelAndRecalculate(@NotNull TimeLevel pTimeLevel, @NotNull Double pEndRate, @NotNull Double pAverageRate, @Nullable Double pYearToDateRate, @NotNull Month pMonth);

    @NotNull
    TransactionCurrency getTransactionCurrency();

    @NotNull
    DisplayCurrency getDisplayCurrency();

    double getEndRate(@NotNull TimeLevel pTimeLevel, @NotNull Month pMonth);

    double getAverageRate(@NotNull TimeLevel pTimeLevel, @NotNull Month pMonth);

    /**
     * Unlike the end and average rates, the year-to-date rate is looked up by month alone, with no
     * time level argument.
     */
    double getYearToDateRate(@NotNull Month pMonth);

    @NotNull
    Map<Month, CalculationMethod> getCurrencyConversionMethods();

    @NotNull
    Iterator<Month> getYTDBeginMonths();

    /**
     * Array counterpart of getEndRate that covers a whole time level and is annotated never to
     * return null.
     */
    @NotNull
    double[] getEndRates(@NotNull TimeLevel pTimeLevel);

    @NotNull
    double[] getAverageRates(@NotNull TimeLevel pTimeLevel);

    @NotNull
    double[] getYearToDateRates(@NotNull TimeLevel pTimeLevel);

    /**
     * Returns an int position rather than a Month, and the result depends on both the month and
     * the time level.
     */
    int getYearToDateBeginIndexFor(@NotNull Month pMonth, @NotNull TimeLevel pTimeLevel);

    /**
     * The exception is checked, so callers must catch or declare IdentifiableNotFoundException
     * when they replace the rate containers.
     */
    void setRatesContainerMap(@NotNull Map<TimeLevel, CurrencyRateContainer> pRatesContainerMap) throws IdentifiableNotFoundException;

    void updateYearToDateBegin(YearToDateBeginContainer pYearToDateBeginContainer);

    void updateCalculationMethods(CalculationMethodContainer pCalculationMethodContainer);

    @NotNull
    @Override
    CurrencyConversionTreeDataNode createIdentifiableView();

    int getRowFormatID();
}

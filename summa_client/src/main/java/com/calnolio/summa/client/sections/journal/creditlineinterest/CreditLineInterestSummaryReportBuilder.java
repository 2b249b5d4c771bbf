/*
 * Builds the summary table report for a calculation result and keeps the composer of the last
 * build so callers can ask whether it produced data. updateReport creates a new report and a new
 * composer on each call, with a balance column and an interest column that share the decimal
 * digits and the invalid months. init connects a listener to the "creditLineCalculationResult" and
 * "name" properties.
 */
package com.calnolio.summa.client.sections.journal.creditlineinterest;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.calculation.CreditLineInterestBECalculationResult;

import java.beans.PropertyChangeListener;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class CreditLineInterestSummaryReportBuilder {

    private CreditLineInterestReport reportComposer;

    public SimpleTableReport updateReport(@NotNull Data name, CreditLineInterestBECalculationResult result,
            MonthRange timeLevelMonthRange, int decimals, Set<Month> invalidMonths) {
        SimpleTableReport report = new SimpleTableReport();
        report.setHeadLine(UIText.textDE("Zusammenfassung - %1").param("%1", name).build());

        // Replaces the composer from the previous call, so isDataPresent reports on the most
        // recent report.
        reportComposer = new CreditLineInterestReport(timeLevelMonthRange);
        reportComposer.addColumn(new BalanceColumn(decimals, invalidMonths));
        reportComposer.addColumn(new InterestColumn(decimals, invalidMonths));

        reportComposer.addResult(result);
        reportComposer.fillReport(report, true);
        return report;
    }

    public boolean isDataPresent() {
        // Before the first updateReport no composer exists, so no data is reported.
        if (reportComposer == null) {
            return false;
        }

        if (!reportComposer.isDataPresent()) {
            return false;
        }
        return true;
    }

    public enum SummaryReportOption {
        BASE_CALCULATION,
        INTERESTS,
        RATES;
    }

    public void init(PanelModel model, PropertyChangeListener listener, ClarkAppFrameViewConfig config) {
        // Both arguments are required; passing null for either throws IllegalStateException before
        // anything is registered.
        if (model == null) {
            throw new IllegalStateException("The given model is null. This should not happen when calling this method.");
        }
        if (config == null) {
            throw new IllegalStateException("The view configuration is null. This should not happen when calling this method.");
        }

        // The same listener is notified for a new calculation result and for a changed name, since
        // the headline shows the name.
        model.getPropertyChangeFacade().addPropertyChangeListener("creditLineCalculationResult", listener);
        model.getPropertyChangeFacade().addPropertyChangeListener("name", listener);
    }
}

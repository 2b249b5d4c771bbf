/*
 * Gives the period form its view of the selected time span: period, periodicity and which extra
 * columns to show. Apart from the form parameter, no state is kept here; everything is read from
 * and written to the ClarkAppFrameViewConfig reached through the detail panel context, so every
 * getter reflects the current config. setPeriod clamps the months and validates the periodicity,
 * and setViewState stores the new PeriodFormViewState and fires the columnConfig and period
 * events. getPeriodType and getActualAndPlanningPart then split displayed periods into actual and
 * planning parts relative to the time level.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.context;

import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigValidators;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormParameter;

import java.util.Map;

import ln.base_util.Util;

public class PeriodFormViewContext extends FormViewContext {

    /**
     * Property names fired by this context; the profit center events carry null old and new
     * values.
     */
    public static final String PROFIT_CENTER = "profitCenter";
    public static final String PROFIT_CENTER_MODE = "profitCenterMode";
    public static final String PERIOD = "period";

    /**
     * Form-specific settings, used here for the always-on switches and the profit center mode.
     */
    private PeriodFormParameter parameter;

    public static final byte PERIOD_TYPE_ACTUAL = 1; // contains only actual data
    public static final byte PERIOD_TYPE_BOTH = 2; // contains actual- and planning data
    public static final byte PERIOD_TYPE_PLAN = 3; // contains only planning data

    public PeriodFormViewContext(PeriodFormParameter parameter) {
        this.parameter = parameter;
    }

    /**
     * Combines the actual time level's month range with the current time level's range; the
     * selected month range is always clipped to this result.
     */
    public MonthRange getMaximumPeriod() {
        return PeriodFormParameter.calculateMaxMonthRange(getActualTimeLevel().getTimeLevelMonthRange(), getTimeLevel()
                .getTimeLevelMonthRange());
    }

    public Periodicity getPeriodicity() {
        return getPeriodFormViewState().getPeriodicity();
    }

    /**
     * Intersects the maximum period with the stored range; the result can be null when they do not
     * overlap, which getPeriod and setViewState turn into no period.
     */
    public MonthRange getSelectedMonthRange() {
        return getMaximumPeriod().getInterSection(getPeriodFormViewState().getMonthRange());
    }

    /**
     * Null when either the periodicity or the selected range is missing; otherwise the periodicity
     * turns the selected months into a Period.
     */
    public Period getPeriod() {
        return getPeriodicity() == null || getSelectedMonthRange() == null ? null : getPeriodicity().convertPeriod(getSelectedMonthRange());
    }

    /**
     * Lege das Period-Obergerüst fest. Die Monatsauswahl wird dabei als zusätzliches Auswahlkriterium verwendet. Wenn
     * eine Monatsauswahl gesetzt ist, wird sie verwendet falls sie mit dem Periodobergerüst verträglich ist. Ist die
     * Monatsauswahl null oder hat sie keine Schnittpunkte mit dem Periodobergerüst, wird die maximale Monatsauswahl
     * gesetzt.
     *
     * @param availableMonths
     * @param periodicity
     * @param fireEvent
     */
    public boolean setPeriod(MonthRange availableMonths, Periodicity periodicity, boolean fireEvent) {
        ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig) getDetailPanelContext()
                .getAppFrameViewConfig();

        // Example: a maximum of Jan–Dec and available months Oct to the following Mar give
        // Oct–Dec; available months wholly outside the maximum fall back to the full maximum.
        MonthRange maximumPeriod = getMaximumPeriod().getInterSection(availableMonths);

        if (maximumPeriod == null) {
            maximumPeriod = getMaximumPeriod();
        }

        // The requested periodicity is checked against the period model before it is stored, so
        // the stored value is whatever the validator returns.
        Periodicity sanePeriodicity = ClarkAppFrameViewConfigValidators.PeriodicityValidator
                .validate(DimensionAccess.getInstance().getPeriodModel(), periodicity);

        // The state setters return copies, so the stored state changes only through setViewState,
        // whose result tells whether anything changed.
        return setViewState(appFrameViewConfig.getPeriodFormViewState().setMonthRange(maximumPeriod).setPeriodicity(
                sanePeriodicity), fireEvent);
    }

    public boolean isShowAbsoluteDifferenceColumns() {
        ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig) getDetailPanelContext()
                .getAppFrameViewConfig();
        return appFrameViewConfig.isShowAbsoluteDifferenceColumns();
    }

    public void setShowAbsoluteDifferenceColumns(boolean showAbsoluteDifferenceColumns) {
        // Returning early on an equal value avoids a needless columnConfigChanged notification;
        // the other column setters follow the same pattern.
        if (isShowAbsoluteDifferenceColumns() == showAbsoluteDifferenceColumns) {
            return;
        }
        ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig) getDetailPanelContext()
                .getAppFrameViewConfig();
        appFrameViewConfig.setShowAbsoluteDifferenceColumns(showAbsoluteDifferenceColumns);
        columnConfigChanged();
    }

    public boolean isShowRelativeDifferenceColumns() {
        ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig) getDetailPanelContext()
                .getAppFrameViewConfig();
        return appFrameViewConfig.isShowRelativeDifferenceColumns();
    }

    public void setShowRelativeDifferenceColumns(boolean showRelativeDifferenceColumns) {
        if (isShowRelativeDifferenceColumns() == showRelativeDifferenceColumns) {
            return;
        }
        ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig) getDetailPanelContext()
                .getAppFrameViewConfig();
        appFrameViewConfig.setShowRelativeDifferenceColumns(showRelativeDifferenceColumns);
        columnConfigChanged();
    }

    public boolean isShowQuarterSubTotalColumns() {
        ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig) getDetailPanelContext()
                .getAppFrameViewConfig();
        // Quarter subtotals are shown only for periodicity type 2, whatever the stored flag says.
        if (getPeriodicity().getType() != 2) {
            return false;
        }
        if (!appFrameViewConfig.isShowQuarterSubTotalColumns()) {
            return false;
        }
        return true;
    }

    public void setShowQuarterSubTotalColumns(boolean showQuarterSubTotalColumns) {
        // Compares against the effective value: under another periodicity type, passing false
        // returns early and leaves the stored flag untouched, while passing true stores true,
        // which stays hidden until the type becomes 2.
        if (isShowQuarterSubTotalColumns() == showQuarterSubTotalColumns) {
            return;
        }
        ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig) getDetailPanelContext()
                .getAppFrameViewConfig();
        appFrameViewConfig.setQuarterSubTotalColumns(showQuarterSubTotalColumns);
        columnConfigChanged();
    }

    public boolean isShowYearSubTotalColumns() {
        ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig) getDetailPanelContext()
                .getAppFrameViewConfig();
        // Year subtotals are suppressed for periodicity type 6, whatever the stored flag says.
        if (getPeriodicity().getType() == 6) {
            return false;
        }
        if (!appFrameViewConfig.isShowYearSubTotalColumns()) {
            return false;
        }
        return true;
    }

    public void setShowYearSubTotalColumns(boolean showYearSubTotalColumns) {
        // As with quarters, the comparison uses the effective value, so under type 6 a request for
        // false does nothing.
        if (isShowYearSubTotalColumns() == showYearSubTotalColumns) {
            return;
        }
        ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig) getDetailPanelContext()
                .getAppFrameViewConfig();
        appFrameViewConfig.setYearSubTotalColumns(showYearSubTotalColumns);
        columnConfigChanged();
    }

    /**
     * Prüft, ob der angegebene Schalter für dieses Formular immer eingeschaltet sein muss.
     *
     * @param parameterName Name des Schalters, z.B. "showAbsoluteDifferenceColumns".
     * @return true, wenn parameterName immer als true gesetzt werden muss, andernfalls false.
     */
    public boolean isShowParameterAllways(String parameterName) {
        return parameter.getShowParamterAllwaysSet().contains(parameterName);
    }

    /**
     * Setzt die Periodenkonfiguration auf Standard.
     */
    public void periodConfigToDefault() {
        // With no periodicity yet, falls back to the first deviant year of the period model, which
        // must therefore contain at least one.
        DeviantYear deviantYear = getPeriodicity() == null ? DimensionAccess.getInstance().getPeriodModel().getDeviantYears()[0]
                : getPeriodicity().getDeviantYear();

        Periodicity[] activatedPeriodicities = DimensionAccess.getInstance().getPeriodModel()
                .getActivatedPeriodicities(deviantYear);

        MonthRange monthRange;
        // When the time level is the actual one, the default span is exactly that level's months.
        if (getTimeLevel().equals(getActualTimeLevel())) {
            monthRange = getActualTimeLevel().getTimeLevelMonthRange();
        } else {
            // beginnt am Anfang des deviantYear, das den Monat vor der Zeitscheibe enthält
            MonthRange timeLevelMonthRange = getTimeLevel().getTimeLevelMonthRange();
            monthRange = PeriodFactory.createMonthRange(timeLevelMonthRange.getFirstMonth().createMonth(-1)
                    .toYear(deviantYear).getFirstMonth(), timeLevelMonthRange.getLastMonth());
        }

        // Picks the last activated periodicity for the deviant year, so that array must not be
        // empty; events are fired for the change.
        setPeriod(monthRange, activatedPeriodicities[activatedPeriodicities.length - 1], true);
    }

    /**
     * Runs after the maximum period has moved and re-applies the current selection so that it is
     * clipped to the new maximum.
     */
    public void maximumPeriodChanged() {
        // Events deaktiviert
        if (!setPeriod(getSelectedMonthRange(), getPeriodicity(), false)) {
            // If the stored state did not change, the period is still announced with a null old
            // value, since the derived period can differ under the new maximum.
            firePropertyChange(PERIOD, null, getPeriod());
        }
    }

    public void profitCenterChanged() {
        firePropertyChange(PROFIT_CENTER, null, null);
    }

    public void profitCenterModeChanged() {
        firePropertyChange(PROFIT_CENTER_MODE, null, null);
    }

    public boolean isProfitCenterEditable() {
        // Editable for every profit center mode except 2.
        return parameter.getProfitCenterMode() != 2;
    }

    public Period[] calcPeriods() {
        // Needs a current period: with no periodicity or no overlapping month range, getPeriod is
        // null and this throws NullPointerException.
        return getPeriod().getPeriods();
    }

    /**
     * Example: actual level Jan–Dec, time level Apr–Dec. Jan–Jun does not start in Apr–Dec, Apr is
     * later than Jan, and the period overlaps Apr–Jun, so it is BOTH; Jan–Mar has no overlap and
     * is ACTUAL; May–Jun starts inside and is PLAN.
     */
    public byte getPeriodType(Period p) {
        if (getTimeLevel().equals(getActualTimeLevel())) {
            return PERIOD_TYPE_ACTUAL;
        }

        // Zeitraum beginnt in der Zeitscheibe oder die Zeitscheibe beginnt nicht nach dem Ist-Zeitraum: nur Plandaten
        if (getTimeLevel().getTimeLevelMonthRange().contains(p.getFirstMonth())
                || getTimeLevel().getTimeLevelMonthRange().getFirstMonth().compareTo(
                        getActualTimeLevel().getTimeLevelMonthRange().getFirstMonth()) <= 0) {
            return PERIOD_TYPE_PLAN;
        }

        MonthRange movingPeriod = getTimeLevel().getTimeLevelMonthRange();
        return movingPeriod.getInterSection(p) != null ? PERIOD_TYPE_BOTH : PERIOD_TYPE_ACTUAL;
    }

    public MonthRange[] getActualAndPlanningPart(Period period) {
        // Only mixed periods can be split; any other type is rejected with
        // IllegalArgumentException.
        if (getPeriodType(period) != PERIOD_TYPE_BOTH) {
            throw new IllegalArgumentException("Wrong type!");
        }
        MonthRange[] result = new MonthRange[2];
        MonthRange movingPeriod = getTimeLevel().getTimeLevelMonthRange();
        // Index 1 is the planning part, the overlap with the time level; index 0 is the actual
        // part, from the period's first month to the month before that overlap. For Jan–Jun and a
        // time level of Apr–Dec this gives Jan–Mar and Apr–Jun.
        result[1] = (MonthRange) movingPeriod.getInterSection(period);
        result[0] = PeriodFactory.createMonthRange(period.getFirstMonth(), result[1].getFirstMonth().createMonth(-1));

        return result;
    }

    public boolean setViewState(PeriodFormViewState state, boolean fireEvent) {
        ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig) getDetailPanelContext()
                .getAppFrameViewConfig();

        // The old period is captured before the config is replaced, because the getters read the
        // config live.
        Period oldPeriod = getPeriodicity() == null || getSelectedMonthRange() == null ? null : getPeriodicity()
                .convertPeriod(getSelectedMonthRange());

        // fireEvent is only passed on to the config; this context's own events fire whenever the
        // config reports a change.
        if (appFrameViewConfig.setPeriodFormViewState(state, fireEvent)) {
            Period newPeriod = getPeriodicity() == null || getSelectedMonthRange() == null ? null : getPeriodicity()
                    .convertPeriod(getSelectedMonthRange());
            // columnConfig fires on every accepted state change, while period fires only when the
            // derived period actually differs.
            firePropertyChange("columnConfig", Boolean.FALSE, Boolean.TRUE);

            if (!Util.equals(oldPeriod, newPeriod)) {
                firePropertyChange(PERIOD, oldPeriod, newPeriod);
            }
            return true;
        }
        return false;

    }

    /**
     * Not cached: each call reads the config's current state.
     */
    public PeriodFormViewState getPeriodFormViewState() {
        ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig) getDetailPanelContext()
                .getAppFrameViewConfig();
        return appFrameViewConfig.getPeriodFormViewState();
    }

    @Override
    protected void initialize(Map parameters) {
        PeriodFormViewState periodFormViewState = ((ClarkAppFrameViewConfig) getDetailPanelContext()
                .getAppFrameViewConfig()).getPeriodFormViewState();
        MonthRange monthRange = periodFormViewState.getMonthRange();
        Periodicity periodicity = periodFormViewState.getPeriodicity();
        // An incomplete stored state is replaced by the defaults.
        if (monthRange == null || periodicity == null) {
            periodConfigToDefault();
        } else {
            // Otherwise the stored state is applied and then passed through setPeriod, which clips
            // the months to the current maximum and validates the periodicity without config
            // events.
            setViewState(periodFormViewState, true);
            setPeriod(monthRange, periodicity, false);
        }

    }
}

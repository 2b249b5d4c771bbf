package com.calnolio.summa.database.model.datalevel;

import com.calnolio.identifiable.database.model.util.ObjectUtil;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.database.model.SummaRoot;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * A validator and helper class for {@link TimeLevel time level} {@link MonthRange month ranges}.
 */
public final class TimeLevelMonthRangeValidator {

    /**
     * The earliest month of any time level that will be accepted
     */
    private static final Month EARLIEST_START_MONTH = Month.create(1995, 1);

    /**
     * The latest month of any time level that will be accepted
     */
    private static final Month LATEST_END_MONTH = Month.create(2099, 12);

    /**
     * Static helpers only. Throwing here also blocks instantiation through reflection.
     */
    private TimeLevelMonthRangeValidator() {
        throw new AssertionError("snh: This class is not meant to be instantiated!");
    }

    /**
     * Tests if the given {@link MonthRange} is contained in the {@link MonthRange} of the given {@link TimeLevel}.
     */
    public static void checkIsContainedInTimeLevel(final MonthRange monthRange, final TimeLevel timeLevel, final String name) {
        if (!timeLevel.getMonthRange().contains(monthRange)) {
            throw new IllegalUserActionException(UIText.textDE("Bitte geben Sie für das Element '%1' einen Zeitraum an, der innerhalb der Datenebene '%2' liegt!")
                    .param("%1", (Data) Text.safeValueOf(name))
                    .param("%2", (Data) timeLevel.getName())
                    .build());
        }
    }

    /**
     * Tests if the given {@link MonthRange} is <code>null</code> and returns it, if not.
     */
    @NotNull
    public static MonthRange requireNonNull(final MonthRange monthRange, final String name) {
        return (MonthRange) ObjectUtil.requireNonNull(monthRange, UIText.textDE("Bitte geben Sie einen Zeitraum für die Datenebene '%1' an!")
                .param("%1", (Data) Text.safeValueOf(name))
                .build());
    }

    /**
     * Tests if the given {@link MonthRange} is not <code>null</code> and within the allowed boundaries for time levels
     * in SUMMA and the existing time levels in the respective model.
     */
    static void checkRangeSet(@NotNull final MonthRange monthRange, final String name) {
        requireNonNull(monthRange, name);

        // The limits for the actual level depend on the planning levels in the current model. The
        // actual level must cover them with no gap.
        final TimeLevelModel model = SummaRoot.current().getTimeLevelModel();
        final boolean present = model.arePlanningTimeLevelsPresent();

        // The start must be no earlier than January 1995. With planning levels it must be no later
        // than the model's earliest month. Without them it must be no later than December 2099.
        checkActualStartMonth(monthRange.getFirstMonth(), present, model);
        checkActualEndMonth(monthRange.getLastMonth(), present, model, name);
    }

    /**
     * Tests if the given {@link MonthRange} is not <code>null</code> and within the allowed boundaries for time levels
     * in SUMMA.
     */
    static void checkRangeBounds(@NotNull final MonthRange monthRange, final String name) {
        // For planning levels: the start is checked against the current actual level, and the end
        // against December 2099 only.
        requireNonNull(monthRange, name);
        checkPlanningStartMonth(monthRange.getFirstMonth(), name);
        checkNotAfterLatestMonth(monthRange.getLastMonth(), name);
    }

    /**
     * Tests if the first month of the actual time level is within the allowed boundaries for time levels in SUMMA
     * or that there are no gaps between the actual time level and the following planning time levels.
     */
    private static void checkActualStartMonth(final Month firstMonth, final boolean planningLevelsPresent,
                                              final TimeLevelModel model) {
        if (firstMonth.before(EARLIEST_START_MONTH)) {
            throw new IllegalUserActionException(UIText.textDE("'%1' ist der frühstmögliche Startmonat für die Ist-Datenebene!")
                    .param("%1", EARLIEST_START_MONTH.toData())
                    .build());
        }

        if (planningLevelsPresent) {
            final Month earliestMonth = model.getEarliestMonth();
            // A null earliest month skips the no-gap check, leaving only the 1995 lower bound.
            if (earliestMonth != null && firstMonth.after(earliestMonth)) {
                throw new IllegalUserActionException(UIText.textDE("Der letztmögliche Startmonat der Ist-Datenebene ist '%1', da zwischen der Ist-Datenebene und den Plan-Datenebenen keine Lücke entstehen darf!")
                        .param("%1", earliestMonth.toData())
                        .build());
            }
        } else if (firstMonth.after(LATEST_END_MONTH)) {
            throw new IllegalUserActionException(UIText.textDE("'%1' ist der letztmögliche Startmonat für die Ist-Datenebene!")
                    .param("%1", LATEST_END_MONTH.toData())
                    .build());
        }
    }

    /**
     * Tests if the last month of the actual time level is within the allowed boundaries for time levels in SUMMA
     * or that there are no gaps between the actual time level and the following planning time levels.
     */
    private static void checkActualEndMonth(final Month lastMonth, final boolean planningLevelsPresent,
                                            final TimeLevelModel model, final String name) {
        // Without planning levels the end month has no lower bound. The December 2099 upper bound
        // applies in every case.
        if (planningLevelsPresent) {
            final Month latestMonth = model.getLatestMonth();
            if (latestMonth != null && lastMonth.before(latestMonth)) {
                throw new IllegalUserActionException(UIText.textDE("Der frühstmögliche Endmonat der Ist-Datenebene ist '%1', da zwischen der Ist-Datenebene und den Plan-Datenebenen keine Lücke entstehen darf!")
                        .param("%1", latestMonth.toData())
                        .build());
            }
        }
        checkNotAfterLatestMonth(lastMonth, name);
    }

    /**
     * Tests that there is no gap between the given first month of a planning time level and the actual time level.
     */
    private static void checkPlanningStartMonth(final Month firstMonth, final String name) {

        final ActualTimeLevel actualTimeLevel = currentActualTimeLevel();
        final Month earliestAllowedMonth = actualTimeLevel.getMonthRange().getFirstMonth();

        // A planning level may start up to one month before the actual level's first month. E.g.
        // with the actual level starting January 2020, a December 2019 start passes and a November
        // 2019 start fails.
        if (firstMonth.createMonth(1).before(earliestAllowedMonth)) {
            throw new IllegalUserActionException(UIText.textDE("Der frühstmögliche Startmonat der Plan-Datenebene '%1' ist '%2', da zwischen der Ist-Datenebene und der Plan-Datenebene keine Lücke entstehen darf!")
                    .param("%1", (Data) Text.safeValueOf(name))
                    .param("%2", earliestAllowedMonth.toData())
                    .build());
        }

        final Month latestAllowedMonth = actualTimeLevel.getMonthRange().getLastMonth();
        if (firstMonth.after(latestAllowedMonth)) {
            // The month named in the message is one after the actual level's last month. It is
            // capped at December 2099 so the text never names a month past the global limit.
            final Month month = latestAllowedMonth.equals(LATEST_END_MONTH) ? latestAllowedMonth : latestAllowedMonth.createMonth(1);
            throw new IllegalUserActionException(UIText.textDE("Der letztmögliche Startmonat der Plan-Datenebene '%1' ist '%2', da zwischen der Ist-Datenebene und der Plan-Datenebene keine Lücke entstehen darf!")
                    .param("%1", (Data) Text.safeValueOf(name))
                    .param("%2", month.toData())
                    .build());
        }
    }

    /**
     * Tests if the given {@link Month} is within the allowed boundaries for time levels in SUMMA.
     */
    private static void checkNotAfterLatestMonth(final Month month, final String name) {
        if (month.after(LATEST_END_MONTH)) {
            throw new IllegalUserActionException(UIText.textDE("'%1' ist der letztmögliche Monat für die Datenebene '%2'!")
                    .param("%1", LATEST_END_MONTH.toData())
                    .param("%2", (Data) Text.safeValueOf(name))
                    .build());
        }
    }

    private static ActualTimeLevel currentActualTimeLevel() {
        return SummaRoot.current().getTimeLevelModel().getActualTimeLevel();
    }
}

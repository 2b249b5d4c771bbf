/*
 * Exposes calculated positions of type TIME_SERIES as a REST resource behind a license check for
 * FI_BASIS. Reading walks every financial position model the user may read and streams each
 * time-series position found in its position tree to the read receiver. Creating turns the
 * requested TimeSeries kind into a calculation type, wraps it in a delegate container and attaches
 * a new CalculatedPosition under the given parent. For monthly values, TimeSeriesUtil turns the
 * requested period range and values into a zero-padded array that starts at the first month of the
 * total time level range.
 */
package com.calnolio.summa.database.model.financial.rql.timeseries;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.widgets.PeriodAggregationType;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.model.PeriodView;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.TimeSeries;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.financial.rql.timeseries._message._TimeSeriesRQLManager;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.CalculatedPositionType;
import com.calnolio.summa.shared.container.calculatedposition.CalendarDaysCalculationType;
import com.calnolio.summa.shared.container.calculatedposition.MonthsInYearCalculationType;
import com.calnolio.summa.shared.container.calculatedposition.TimeSeriesCalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.TimeSeriesCalculationType;
import com.calnolio.summa.shared.container.calculatedposition.UserDefinedCalculationType;
import com.calnolio.summa.shared.container.calculatedposition.WorkingDaysCalculationType;

import java.util.Iterator;
import java.util.List;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Decimal5;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.base_data.time.financial.PostingPeriod;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

import org.jetbrains.annotations.NotNull;

/**
 * Implementing a RQLManager for {@link CalculatedPosition} with type
 * {@link CalculatedPositionType#TIME_SERIES}.
 */
public final class TimeSeriesRQLManager extends AbstractDynamicRQLResourceManager<TimeSeriesRQLCapable> implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {

    /**
     * Holds the same string that getIdentificationName returns.
     */
    public static String ID = "TimeSeriesRQLManager";


    /**
     * Passes the fixed string "OTP" to the base class, while the other two constructors hand their
     * element to the base class instead.
     */
    public TimeSeriesRQLManager() {
        super("OTP");
    }

    public TimeSeriesRQLManager(LogConstructorElement element) {
        super(element);
    }

    public TimeSeriesRQLManager(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Returns normally when the current license contains FI_BASIS; otherwise it throws an
     * IllegalUserActionException whose German text names the module's technical name.
     */
    @Override
    public void checkLicenseModule() {
        LicenseModule requiredModule = LicenseModule.FI_BASIS;
        if (!LicenseController.getInstance().getLicense().getLicenseModules().contains(requiredModule)) {
            throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um Zeitreihen verwenden zu können!").param("%1", requiredModule.getTechnicalName()).build());
        }
    }

    /**
     * Resolves a path segment by delegating to the base class's readResource, with this manager as
     * context.
     */
    @Child
    @Override
    public @NotNull TimeSeriesRQLCapable getChild(@NotNull URIPathSegment segment) throws OperationException {
        return readResource(segment, this);
    }

    @Override
    @NotNull
    public String getIdentificationName() {
        return "TimeSeriesRQLManager";
    }

    /**
     * Iterates the financial position model class index and starts a recursive search at the
     * children of each model's getRoot_2(). Models without section read access are skipped
     * silently. Each time series found produces one write on the receiver.
     */
    @Read
    public void read(@NotNull _TimeSeriesRQLManager.Read readReceiver) {
        Iterator<FinancialPositionModel> modelIterator = SummaIndexManager.current().getFinancialPositionModelClassIndex().getAllElements();
        while (modelIterator.hasNext()) {
            FinancialPositionModel model = modelIterator.next();
            if (model.hasSectionReadAccess()) { // read rights for FPM
                List<Position> children = model.getRoot_2().getChildren();

                writeTimeSeries(readReceiver, children);
            }
        }
    }

    /**
     * Validates the parent, picks a calculation type from the TimeSeries kind, and returns a new
     * position that is named, attached under the parent, given a yellow flag symbol, and updated
     * with the requested name and attributes.
     */
    @Create
    public @NotNull TimeSeriesRQLCapable create(@NotNull _TimeSeriesRQLManager.Create createReceiver) throws ResourceException {
        NameAndAttributes name = createReceiver.getNameAndAttributes();
        RQLHierarchyElement parent = createReceiver.getParent();
        TimeSeries timeSeriesType = createReceiver.getTimeSeriesType();
        // A null parent is rejected through RQLUtil before anything is built.
        if (parent == null) {
            RQLUtil.throwMissingElementCreateException(Name.valueOf("parent"));
        }
        final TimeSeriesCalculationType timeSeriesCalculationType;
        // Switching on a null enum throws NullPointerException. Every kind not listed falls to
        // default, and getWorkingDaysCode throws IllegalStateException for any kind that is not a
        // working-days kind. For example, WORKING_DAYS_PER_STATE_BAVARIA yields new
        // WorkingDaysCalculationType(104).
        switch (timeSeriesType) {
            case MONTHLY_VALUES:
                timeSeriesCalculationType = createUserDefinedType(createReceiver);
                break;
            case CALENDAR_DAYS_PER_MONTH:
                timeSeriesCalculationType = new CalendarDaysCalculationType();
                break;
            case NUMBER_OF_MONTHS:
                timeSeriesCalculationType = new MonthsInYearCalculationType();
                break;
            default:
                timeSeriesCalculationType = new WorkingDaysCalculationType(TimeSeriesUtil.getWorkingDaysCode(timeSeriesType));
        }

        TimeSeriesCalculationDelegateContainer delegate = new TimeSeriesCalculationDelegateContainer(timeSeriesCalculationType);
        CalculatedPosition rv = new CalculatedPosition(delegate);
        rv.forceName(Name.safeValueOf(name.getGlobalElementName().stringValue()));
        // The parent must be a Position, or this cast throws ClassCastException.
        rv.setParent((Position) parent, true);
        rv.setSymbol(Symbol.FLAG_YELLOW_16);
        RQLUtil.updateNameAndAttributes(rv, name);
        return rv;
    }

    /**
     * Depth-first search in list order. A matching time-series position is set on the receiver and
     * written, but its own children are not searched. Any other position is descended into, so
     * time series nested under non-matching positions are still found.
     */
    private void writeTimeSeries(@NotNull _TimeSeriesRQLManager.Read readReceiver, @NotNull List<Position> children) {
        for(Position position : children) {
            if (position instanceof CalculatedPosition && ((CalculatedPosition) position).getType().equals(CalculatedPositionType.TIME_SERIES)) {
                readReceiver.setTimeSeriesRQLCapable((CalculatedPosition) position);
                readReceiver.write();
            } else { // try to find further TimeSeries Object in children
                writeTimeSeries(readReceiver, position.getChildren());
            }
        }
    }

    /**
     * Missing request fields default to PostingPeriod.NIL for both bounds and to LAST_VALUE for
     * the period view. Example: the total range starts Jan 2020, start is Mar 2021, end is Jun
     * 2021, and four values a..d are given. Then baseMonth is 14, the value array is 14 zeros
     * followed by a..d (18 entries), and length is 4.
     */
    private UserDefinedCalculationType createUserDefinedType(@NotNull _TimeSeriesRQLManager.Create createReceiver) throws ResourceException {
        final PostingPeriod start = createReceiver.getPeriodFrom(PostingPeriod.NIL);
        final PostingPeriod end = createReceiver.getPeriodTo(PostingPeriod.NIL);
        final PeriodView periodView = createReceiver.getPeriodView(PeriodView.LAST_VALUE);
        /*
         * The given values are preceded by zeros for the months between the
         * first month of the total time level range and the start period.
         */
        Iterator<Decimal5> valuesIt = createReceiver.getValuesIteratorOrNull();

        final Month totalFirstMonth = SummaRoot.current().getTimeLevelModel().getTotalTimeLevelMonthRange().getFirstMonth();
        // toMonth throws IllegalArgumentException when the start period is not a valid month or
        // lies outside the total time level range.
        final int baseMonth = TimeSeriesUtil.monthsSinceFirstMonth(TimeSeriesUtil.toMonth(start));
        // Throws IllegalArgumentException when the request carries no values iterator.
        final long[] values = TimeSeriesUtil.readPaddedLongValues(valuesIt, baseMonth);
        final int length = TimeSeriesUtil.monthCountBetween(start, end);
        final PeriodAggregationType aggType = TimeSeriesUtil.toAggregationType(periodView);
        return new UserDefinedCalculationType(totalFirstMonth, values, baseMonth,
                length, UserDefinedCalculationType.DECIMALS_DEFAULT, aggType);
    }
}

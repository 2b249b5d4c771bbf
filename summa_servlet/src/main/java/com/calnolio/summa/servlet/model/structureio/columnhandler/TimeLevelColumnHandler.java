/*
 * Applies a month range and a planning state from a row to a time-level element handler. Both
 * month columns must be filled for a range to be set, and the end month may not come before the
 * start month.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;

public class TimeLevelColumnHandler extends AbstractColumnHandler<ElementHandler<?>> {

    public TimeLevelColumnHandler(List<String> rowColumns) throws LNActionException {
        super(rowColumns, new ArrayList<Column>() {
            {
                add(new Column("StartMonth", false));
                add(new Column("EndMonth", false));
                add(new Column("State", false));
            }
        });
    }

    @Override
    protected void handleCheckedRow(@NotNull RowContext<ElementHandler<?>> rowContext) throws LNActionException {

        // The cast matches the only handler type isCorrectHandler accepts.
        TimeLevelElementHandler timeLevelElementHandler = (TimeLevelElementHandler) rowContext.getHandler();


        String startMonthString = getStringValueFor("StartMonth", rowContext);
        String endMonthString = getStringValueFor("EndMonth", rowContext);

        // If only one of StartMonth and EndMonth is filled, both are ignored without error.
        if (!StringUtil.isEmpty(startMonthString) && !StringUtil.isEmpty(endMonthString)) {
            Month startMonth = ColumnValueParser.createMonth(startMonthString);
            Month endMonth = ColumnValueParser.createMonth(endMonthString);
            // Equal months pass and give a one-month range; an end before the start throws before
            // the handler is changed.
            if (endMonth.before(startMonth)) {
                throw LNActionException.createInternalError(UIText.DE("Der Endmonat darf nicht vor dem Startmonat liegen!"));
            }
            timeLevelElementHandler.applyMonthRange(PeriodFactory.createMonthRange(startMonth, endMonth));
        }

        String stateString = getStringValueFor("State", rowContext);
        // An empty State leaves the planning state unchanged. Any month range has already been
        // applied before State is processed, so a failure here comes after that change.
        if (!StringUtil.isEmpty(stateString)) {
            timeLevelElementHandler.applyPlanningState(stateString);
        }

    }

    @Override
    protected boolean isCorrectHandler(ObjectHandler<?> handler) {
        return handler instanceof TimeLevelElementHandler;
    }
}

/*
 * Reads the optional ImportSettings column of a row and, when it holds text, passes it on to the
 * row's ValuationLevelElementHandler. Rows that belong to other handlers are turned away by
 * isCorrectHandler.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.Arrays;
import java.util.List;

import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Handles the column "ImportSettings" of the ValuationLevelElementHandler.
 */
public class ValuationLevelDeltaColumnHandler
    extends AbstractColumnHandler<ElementHandler<?>>
{

    public ValuationLevelDeltaColumnHandler(List<String> handledColumns)
        throws LNActionException {
        super(handledColumns,
            Arrays.asList(new Column("ImportSettings", false)));
    }

    @Override
    protected void handleCheckedRow(@NotNull RowContext<ElementHandler<?>> rowContext)
        throws LNActionException {
        String importSettings = getStringValueFor("ImportSettings", rowContext);

        // An empty or missing value leaves the handler's import settings unchanged.
        if (!StringUtil.isEmpty(importSettings)) {

            ElementHandler<?> structureElementHandler = rowContext.getHandler();
            // The cast relies on isCorrectHandler, which admits only a
            // ValuationLevelElementHandler for this column.
            ValuationLevelElementHandler ddl = (ValuationLevelElementHandler) structureElementHandler;
            ddl.setImportSettings(importSettings);
        }
    }

    @Override
    protected boolean isCorrectHandler(ObjectHandler<?> possibleHandler) {
        // Subclasses of ValuationLevelElementHandler are accepted as well, because the check uses
        // instanceof.
        if (possibleHandler instanceof ValuationLevelElementHandler) {
            return true;
        }
        return false;
    }
}

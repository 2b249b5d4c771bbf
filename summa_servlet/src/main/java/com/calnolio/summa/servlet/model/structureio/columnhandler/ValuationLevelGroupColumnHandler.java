/*
 * Resolves the AdjustmentLevelID column of a row to a valuation level and adds that level to the
 * row's ValuationLevelElementHandler as an assigned level. The ID is looked up under the attribute
 * named in the optional AdjustmentLevelID_Attribute column. A match of any other type aborts the
 * row with an internal error.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.Arrays;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Handles the column "AdjustmentLevelID": sets an assigned level.
 */
public class ValuationLevelGroupColumnHandler
    extends AbstractColumnHandler<ElementHandler<?>>
{

    public ValuationLevelGroupColumnHandler(List<String> handledColumns)
        throws LNActionException {
        super(handledColumns, Arrays
            .asList(
                new Column("AdjustmentLevelID", false),
                new Column("AdjustmentLevelID_Attribute", false)));
    }

    @Override
    protected void handleCheckedRow(@NotNull RowContext<ElementHandler<?>> rowContext)
        throws LNActionException {
        String levelID = getStringValueFor("AdjustmentLevelID", rowContext);
        String attribute = getStringValueFor("AdjustmentLevelID_Attribute", rowContext);

        // An empty level ID skips the row entirely, even when the attribute column is filled.
        if (!StringUtil.isEmpty(levelID)) {

            ElementHandler<?> structureElementHandler = rowContext.getHandler();
            ValuationLevelElementHandler ddl = (ValuationLevelElementHandler) structureElementHandler;
            // The lookup uses the row context's attribute cache and asks only for read permission
            // on the object it finds, not modify permission.
            DefaultIdentifiable search = ddl.searchIdentifiableThrowException(
                rowContext.getAttribute(attribute), levelID, ObjectHandler.PermissionCheckType.READ,
                rowContext.getAttributableCache());

            // Only a ValuationLevelDelta is accepted. An identifier that matches some other kind
            // of object ends in the error below, which names the AdjustmentLevelID column.
            if (search instanceof ValuationLevelDelta) {
                ddl.addAssignedLevel((ValuationLevelDelta) search);

            }
            else {
                throw LNActionException
                    .createInternalError((Data) UIText.textDE(
                        "Die Spalte '%1' muss eine Bewertungsebene identifizieren!")
                        .param("%1", (Data) Text.valueOf("AdjustmentLevelID")).build());
            }
        }
    }

    @Override
    protected boolean isCorrectHandler(ObjectHandler<?> possibleHandler) {
        if (possibleHandler instanceof ValuationLevelElementHandler) {
            return true;
        }
        return false;
    }

}

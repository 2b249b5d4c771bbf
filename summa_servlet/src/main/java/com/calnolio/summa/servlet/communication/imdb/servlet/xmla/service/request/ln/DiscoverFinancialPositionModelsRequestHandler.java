/*
 * Answers the DISCOVER_ACCOUNT_HIERARCHIES discover request by listing every
 * FinancialPositionModel workspace with its object ID, name, a type label and a mnemonic.
 * doGetData wraps the workspace iterator in a result set that applies the restriction handlers and
 * then requires section access on the model's own OID. typeNameOf derives the label from both the
 * model's class and its configured position model type.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln;

import com.calnolio.lisa.datawrapper.data.DataColumn;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.permission.SecurityManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions.RestrictionHandler;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.Collection;
import java.util.Iterator;

import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.VarChar;

public class DiscoverFinancialPositionModelsRequestHandler extends DiscoverRequestHandler2<FinancialPositionModel> {
    /**
     * Used as the column name, which is also the key a restriction on the mnemonic would use.
     */
    private static final String MNEMONIC_COLUMN = "MNEMONIC";

    public DiscoverFinancialPositionModelsRequestHandler() {
        // The two columns handed to the superclass are written at indexes 2 and 3, after the
        // object ID and name that DiscoverIdentifiableResultSet writes at 0 and 1.
        super(new DataColumn("TYPE", UserDefinedDataType.valueOf(VarChar.TYPE)),
              new DataColumn(MNEMONIC_COLUMN, UserDefinedDataType.valueOf(VarChar.TYPE)));
    }

    @Override
    public String getSchemaRowsetName() {
        return "DISCOVER_ACCOUNT_HIERARCHIES";
    }

    @Override
    public String getUUID() {
        return "EBF04C87-59CF-4A89-ACB7-CE8CC47C9B2C";
    }

    @Override
    public String getDescription() {
        return "A list of all account hierarchies";
    }

    @Override
    protected DiscoverLNResultSet<FinancialPositionModel> doGetData(final Collection<RestrictionHandler<FinancialPositionModel>> restrictions) {
        @SuppressWarnings("deprecation")
        Iterator<FinancialPositionModel> iterator = SummaRoot.current().getWorkspaceManager().getAllWorkspaces(FinancialPositionModel.class).iterator();
        return new DiscoverIdentifiableResultSet<FinancialPositionModel>(iterator, getColumnData(), restrictions) {
            @Override
            protected void doFillDataRow(MutableInputDataRow row, FinancialPositionModel positionModel) {
                super.doFillDataRow(row, positionModel);
                // An unrecognised model makes typeNameOf throw IllegalArgumentException, which is
                // unchecked and leaves fillDataRow as that exception, not as an SQLException.
                row.set(2, typeNameOf(positionModel));
                row.set(3, positionModel.getMnemonic());
            }

            @Override
            protected boolean isPermitted(FinancialPositionModel model) {
                SecurityManager sm = SecurityManager.current();
                return sm.hasPermission(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(model.getObjectID()));
            }
        };
    }

    private String typeNameOf(FinancialPositionModel positionModel) {
        // StatisticModel is tested first, so such a model is always labelled TransactionCategory
        // whatever else it is.
        if (positionModel instanceof StatisticModel) {
            return "TransactionCategory";
        }

        // The class and the configured type must agree, so a GeneralLedger configured as
        // Sub_Ledger matches neither branch and ends in the exception below.
        if (positionModel instanceof GeneralLedger && ((AbstractLedger)positionModel).getPersistentAssignmentStateConfig().getType() == PositionModelType.General_Ledger) {
            return "GeneralLedger";
        } else if (positionModel instanceof SubLedger && ((AbstractLedger)positionModel).getPersistentAssignmentStateConfig().getType() == PositionModelType.Sub_Ledger) {
            return "SubLedger";
        }
        throw new IllegalArgumentException("unexpected financialPositionModel " + positionModel.getClass().getName());
    }
}

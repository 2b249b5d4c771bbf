/*
 * Maps a financial position model to the type key string written into the export, using both its
 * Java class and the type in its persistent assignment state config. Any combination not matched
 * below ends in an IllegalArgumentException.
 */
package com.calnolio.summa.database.model.report.lntdExport;

import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.shared.positionelement.PositionModelType;

public class LNTDFinancialModelUtil {
    public static String generateTypeKey(FinancialPositionModel financialPositionModel) {
        // A GeneralLedger whose config type is not General_Ledger skips this branch and, unless it
        // is also a StatisticModel, reaches the final throw.
        if (financialPositionModel instanceof GeneralLedger &&
                ((AbstractLedger) financialPositionModel).getPersistentAssignmentStateConfig().getType() ==
                    PositionModelType.General_Ledger) {
            return "GeneralLedger";

        } else if (financialPositionModel instanceof SubLedger &&
                ((AbstractLedger)financialPositionModel).getPersistentAssignmentStateConfig().getType() ==
                    PositionModelType.Sub_Ledger) {
            return "SubLedger";

        } else if (financialPositionModel instanceof StatisticModel) {
            StatisticModel statistic = (StatisticModel) financialPositionModel;
            PositionModelType type = statistic.getPersistentAssignmentStateConfig().getType();
            // For statistics, both ledger types give the same key "statistic", so the key does not
            // tell them apart; only TransactionCategory gets a key of its own.
            switch (type) {
                case General_Ledger:
                case Sub_Ledger:
                    return "statistic";
                case TransactionCategory:
                    return "transactionCategory";
                default:
                    throw new IllegalArgumentException("snh: unknown StaticModelConfigType " + type);
            }
        }
        throw new IllegalArgumentException("snh: unknown FinancialPositionModel " + financialPositionModel );
    }
}

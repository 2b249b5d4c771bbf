/*
 * Joins RQLAccountOrPosition and RQLFinancialPosition under one type, adding no members of its
 * own.
 */
package com.calnolio.summa.database.model.financial.rql.position;

import com.calnolio.summa.database.model.financial.rql.RQLFinancialPosition;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.RQLAccountOrPosition;

public interface PositionRQLCapable extends RQLAccountOrPosition, RQLFinancialPosition {
}

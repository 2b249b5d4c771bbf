/*
 * Supplies what RuleValueCalculatorHelper needs to spread one partner's balance over months: the
 * usable month range, the deviant year for relative dates, the partner's start and cumulated delta
 * values, and the rule payment items.
 */
package com.calnolio.summa.shared.container.businessevent.balanceleadover;

import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.container.automaticbooking.PartialPaymentItemContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.util.List;

public interface BalanceLeadOverRuleDataHolder {
    MonthRange getTimeLevelUsableMonthRange();

    DeviantYear getDeviantYear();

    long getStartValue(LegalEntityPartnerItemTreeDataNode partner);

    long getCumulatedDeltaValue(LegalEntityPartnerItemTreeDataNode partner);

    List<PartialPaymentItemContainer> getRulePaymentItemList();
}

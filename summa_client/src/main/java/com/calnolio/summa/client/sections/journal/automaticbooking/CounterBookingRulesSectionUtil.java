/*
 * Maps a tree node to the model keys and the value type used for its counter-booking container. A
 * value-type code of 2 selects the SaldoWithPeriodicUpdate key or value type. Every other code
 * selects the Delta variant, and that includes -1 for nodes whose code cannot be resolved.
 */
package com.calnolio.summa.client.sections.journal.automaticbooking;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.client.sections.counterbooking.CounterBookingRulesTreeViewModel;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;

public class CounterBookingRulesSectionUtil {

    public static String getContainerType(IdentifiableView node) {
        return getValueTypeCode(node) == 2 ? "SaldoWithPeriodicUpdateContainer"
                : "DeltaContainer";
    }

    public static String getAssociatedKey(IdentifiableView node) {
        return getValueTypeCode(node) == 2 ? "SaldoWithPeriodicUpdateAssociatedContainer"
                : "DeltaAssociatedContainer";
    }

    public static CounterBookingContainerValueType getCounterBookingContainerValueType(IdentifiableView node) {
        return (getValueTypeCode(node) == 2) ? CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE
                : CounterBookingContainerValueType.DELTA;
    }

    /**
     * Reads the code from the node's account type, or from the node wrapped by an AccountWrapper.
     * It stays -1 when the node is neither kind or has no type. A -1 is an error only for nodes
     * that pass counter-booking validation, so invalid nodes quietly fall back to Delta.
     */
    private static byte getValueTypeCode(IdentifiableView node) {
        byte valueTypeCode = -1;
        if (node instanceof TypeOwnerTreeDataNode) {
            AccountType type = ((TypeOwnerTreeDataNode) node).getType();
            valueTypeCode = type != null ? type.getValueType() : valueTypeCode;
        } else if ((Object) node instanceof CounterBookingRulesTreeViewModel.AccountWrapper) {
            valueTypeCode = ((TypeOwnerTreeDataNode) ((CounterBookingRulesTreeViewModel.AccountWrapper) (Object) node).getWrappedNode()).getType().getValueType();
        }
        boolean validCounterBookingNode = CounterBookingValidation.isValidCounterBookingNode(node);
        if (valueTypeCode == -1 && validCounterBookingNode) {
            throw new IllegalStateException("snh");
        }
        return valueTypeCode;
    }
}

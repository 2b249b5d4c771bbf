/*
 * Picks the detail-panel section class for a node in the counter-booking explorer. A node that
 * passes the counter-booking validation gets the folder section when no account type can be read
 * from it, or the rules section when one can. Any other node gets the error section. Each result
 * is a one-element list from Collections.singletonList, so callers cannot change it.
 */
package com.calnolio.summa.client.sections.counterbooking;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelController;
import com.calnolio.summa.client.sections.journal.automaticbooking.CounterBookingRulesDPSection;
import com.calnolio.summa.client.sections.journal.automaticbooking.CounterBookingRulesFolderDPSection;
import com.calnolio.summa.client.sections.journal.automaticbooking.CounterBookingValidation;
import com.calnolio.summa.client.sections.journal.automaticbooking.ErrorCounterBookingDPSection;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.positionelement.LedgerPositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;

import java.util.Collections;
import java.util.List;

/**
 * Implements the DetailPanelController interface for counter-booking content.
 *
 */
final class CounterBookingDetailController implements DetailPanelController {

    public List<Class<? extends DPSection>> getCurrentDPSectionClassList(final Object identifiable) {
        final List<Class<? extends DPSection>> result;

        if (CounterBookingValidation.isValidCounterBookingNode(identifiable)) {
            /* Select section based on account type if applicable.*/
            AccountType accountType = null;

            // Only ledger position nodes and account wrappers carry a type here; any other valid
            // node keeps a null type.
            if (identifiable instanceof LedgerPositionTreeDataNode) {
                accountType = ((LedgerPositionTreeDataNode) identifiable).getType();

            } else if (identifiable instanceof CounterBookingRulesTreeViewModel.AccountWrapper) {
                // The wrapped node must be a TypeOwnerTreeDataNode, or this cast throws
                // ClassCastException.
                accountType = ((TypeOwnerTreeDataNode)
                        ((CounterBookingRulesTreeViewModel.AccountWrapper) identifiable).getWrappedNode()).getType();
            }

            // A null type comes either from a node that is not typed at all or from a typed node
            // whose type is unset. For example, an account wrapper around an untyped node ends up
            // in the folder section.
            if (accountType == null) {
                /* Grouping level rules, or rules for untyped PA. */
                result = Collections.<Class<? extends DPSection>>singletonList(CounterBookingRulesFolderDPSection.class);

            } else {
                /* General rules for typed PA. */
                result = Collections.<Class<? extends DPSection>>singletonList(CounterBookingRulesDPSection.class);
            }

        } else {
            result = Collections.<Class<? extends DPSection>>singletonList(ErrorCounterBookingDPSection.class);
        }

        return result;
    }

    public void configureDPSectionModel(final DPSectionModel dpSectionModel, final boolean isDPSectionSetupFinished) {
        /* Nothing to configure here. */
    }
}

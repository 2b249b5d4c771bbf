/*
 * Handles the legal-entity-partner stage in one of two ways. It can expand a key into one key per
 * booked partner that calculateBookedPartners returns for the key's value holder, financial value
 * holder and time level. Or, through checkBooked, it keeps or drops the key according to its own
 * partner. Both paths use the same calculator, so they rely on earlier stages having already set
 * those fields.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql.splitupforvaluemanager;

import com.calnolio.summa.database.accountvalue.database.BookedLegalEntityPartnerCalculator;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.Iterator;
import java.util.Set;
import java.util.stream.Stream;

class LegalEntityPartnerSplitUp extends SplitUp<LegalEntityPartner> {

    LegalEntityPartnerSplitUp() {
        super(MutableValueKey::setLegalEntityPartner);
    }

    @Override
    protected Iterator<? extends LegalEntityPartner> getElementIterator(MutableValueKey mutableValueKey) {
        FinancialValueHolder financialValueHolder = mutableValueKey.getFinancialValueHolder();
        ValueHolder valueHolder = mutableValueKey.getValueHolder();
        return calculator.calculateBookedPartners(valueHolder, financialValueHolder, mutableValueKey.getTimeLevel()).iterator();
    }

    /**
     * Returns the key alone or nothing. A query item passes if any partner is booked. A plain item
     * passes if it is itself in the booked set. A group passes if any booked partner lists it
     * among its parent groups; for group P and booked partners X and Y where only Y has parent P,
     * the key passes.
     */
    public Stream<MutableValueKey> checkBooked(MutableValueKey mutableValueKey) {
        LegalEntityPartner legalEntityPartner = mutableValueKey.getLegalEntityPartner();
        Set<? extends LegalEntityPartner> bookedPartners = calculator.calculateBookedPartners(mutableValueKey.getValueHolder(), mutableValueKey.getFinancialValueHolder(), mutableValueKey.getTimeLevel());

        if (legalEntityPartner instanceof LegalEntityPartnerItem) {
            if (((LegalEntityPartnerItem) legalEntityPartner).isQuery()) {
                return bookedPartners.isEmpty() ? Stream.empty() : Stream.of(mutableValueKey);
            }
            return bookedPartners.contains(legalEntityPartner) ? Stream.of(mutableValueKey) : Stream.empty();
        }
        // Anything that is not an item is handled as a group. With assertions disabled, the
        // parent-group check below runs for it without complaint.
        assert (legalEntityPartner instanceof LegalEntityPartnerGroup);
        return bookedPartners.stream()
                .anyMatch(legalEntityPartner1 -> ((LegalEntityPartner) legalEntityPartner1).getParentPartnerGroups().contains(legalEntityPartner))
                ? Stream.of(mutableValueKey) : Stream.empty();
    }

    private final BookedLegalEntityPartnerCalculator calculator = new BookedLegalEntityPartnerCalculator(false);
}

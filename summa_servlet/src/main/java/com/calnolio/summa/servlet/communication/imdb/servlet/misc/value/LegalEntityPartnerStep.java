/*
 * Sets on the key each legal entity partner booked for the current account, financial area and
 * time level. The account and time level come from the key and the area from the shared holder, so
 * this step must follow the steps that set them.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.value;

import com.calnolio.summa.database.accountvalue.database.BookedDimensionsUsage;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class LegalEntityPartnerStep extends AbstractValueStep<LegalEntityPartnerItem> {

    private final BookedDimensionsUsage bookedDimensionsUsage;

    LegalEntityPartnerStep(@NotNull MutableValueKey key, @NotNull BookedDimensionsUsage bookedDimensionsUsage) {
        super(key);

        this.bookedDimensionsUsage = bookedDimensionsUsage;
    }

    @Override
    void applyValue(@NotNull LegalEntityPartnerItem value, @NotNull MutableValueKey key, @NotNull FinancialAreaHolder additionalParams) {
        key.setLegalEntityPartner(value);
    }

    @Override
    @NotNull Set<@NotNull LegalEntityPartnerItem> loadValues(@NotNull MutableValueKey key, @NotNull FinancialAreaHolder additionalParams) {
        // The area is the one stored by the last applied financial value holder. An empty set ends
        // this branch without reaching the callback.
        return bookedDimensionsUsage.getBookedLegalEntityPartnerItemsForFinancialValueHolderOnly(additionalParams.getFinancialArea(),
                (BookableAccount) key.getValueHolder(), key.getTimeLevel());
    }
}

/*
 * Exposes the two row values that the optional column definitions inspect; either may be null,
 * which the definitions treat as not needing the column.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport;

import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

public interface OptionalColumnSupportable {

    LegalEntityPartnerItemTreeDataNode getLegalEntityPartnerItem();

    TransactionTypeTreeDataNode getTransactionType();
}

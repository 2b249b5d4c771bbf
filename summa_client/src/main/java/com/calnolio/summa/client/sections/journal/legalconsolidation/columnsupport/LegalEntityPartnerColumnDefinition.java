/*
 * Defines the optional legal entity partner column as a stateless singleton that supplies the
 * toolbar symbol, a German tooltip, the column type and two tests. A row needs the column when it
 * carries a partner item that is not the default one. The context allows the column only when
 * user-defined partners exist and a valid node is selected.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport;

import com.calnolio.summa.client.sections.journal.legalconsolidation.LegalConsolidationBEContext;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

final class LegalEntityPartnerColumnDefinition implements OptionalColumnDefinition {

    static final LegalEntityPartnerColumnDefinition INSTANCE = new LegalEntityPartnerColumnDefinition();
    private static final UIText toolTipText = UIText.DE("Spalte 'Partner' einblenden");

    private LegalEntityPartnerColumnDefinition() {
    }

    @NotNull
    public Symbol getSymbol() {
        return Symbol.LEGALENTITYPARTNER_16;
    }

    public Data getToolTip() {
        return toolTipText;
    }

    public LegalConsolidationBEContext.ColumnType getColumnType() {
        return LegalConsolidationBEContext.ColumnType.LEGALENTITYPARTNER;
    }

    public boolean shouldColumnVisibleByEntryContainer(OptionalColumnSupportable optionalColumnSupportable) {
        // Null and default partner items both leave the column unneeded.
        return optionalColumnSupportable.getLegalEntityPartnerItem() != null &&
            !optionalColumnSupportable.getLegalEntityPartnerItem().isDefault();
    }

    public boolean shouldColumnVisibleByContext(LegalConsolidationBEContext context) {
        return DimensionAccess.getInstance().hasUserDefinedLegalEntityPartner() &&
                context.isValidNodeSelected();
    }
}

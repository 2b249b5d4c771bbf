/*
 * Creates and tracks the columns of a split-up sheet and writes a German header label for each
 * one. Once setContext has supplied the facade and key dimensions, buildColumns adds the date
 * column and the optional organisation, valuation level, movement type and partner columns. The
 * AccountSource then adds its account columns, followed by the document column and the optional
 * block and booking text columns. The view config's view properties, the facade's entries and the
 * key dimensions decide which optional columns are added. The getters hand out the built columns,
 * and the account and currency getters read the AccountSource's column group.
 */
package com.calnolio.summa.client.misc.splitup;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;
import com.calnolio.summa.shared.container.splitup.userobject.SplitUpColumnUserObject;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import java.util.Iterator;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

final class SplitUpColumns {

    /**
     * Holds the main column of an account column group; the subclasses mark which kind of account
     * the AccountSource built, and callers tell them apart with instanceof.
     */
    static class ColumnHolder {
        private Column column;

        ColumnHolder(Column column) {
            this.column = column;
        }

        Column getColumn() {
            return column;
        }
    }

    /**
     * Column group for a currency dependent account: the main column plus amount, currency and
     * quantity columns. The constructor expects amount, then currency, then quantity, which
     * differs from the field order, so arguments must be passed in that order.
     */
    static class CurrencyColumns extends ColumnHolder {

        private final Column quantityColumn;
        private final Column amountColumn;
        private final Column currencyColumn;

        CurrencyColumns(Column column, Column amountColumn, Column currencyColumn, Column quantityColumn) {
            super(column);
            this.quantityColumn = quantityColumn;
            this.amountColumn = amountColumn;
            this.currencyColumn = currencyColumn;
        }

        Column getCurrencyColumn() {
            return currencyColumn;
        }

        Column getQuantityColumn() {
            return quantityColumn;
        }

        Column getAmountColumn() {
            return amountColumn;
        }

    }

    static class PlainAccountColumns extends ColumnHolder {

        public PlainAccountColumns(Column column) {
            super(column);
        }
    }

    static class OtherAccountColumns extends ColumnHolder {

        public OtherAccountColumns(Column column) {
            super(column);
        }
    }

    /**
     * Optional columns stay null when buildColumns did not add them, so callers must check these
     * getters' results for null; date and document are set on every build.
     */
    private Column dateColumn;
    private Column organisationColumn;
    private Column valuationLevelColumn;
    private Column movementTypeColumn;
    private Column partnerColumn;
    private Column documentColumn;
    private Column textColumn;
    private Column blockColumn;

    private final AccountSource accountSource;
    private final Sheet sheet;

    /**
     * Facade and key dimension holder are only set through setContext, and buildColumns
     * dereferences both, so setContext must run before the first build or it fails with a
     * NullPointerException.
     */
    private SplitUpFacade facade;
    private ClarkAppFrameViewConfig viewConfig;
    private ClientSplitUpKeyDimensionHolder keyDimensionHolder;

    SplitUpColumns(@NotNull Sheet sheet, @NotNull ClarkAppFrameViewConfig viewConfig, @NotNull AccountSource accountSource) {
        this.sheet = sheet;
        this.viewConfig = viewConfig;
        this.accountSource = accountSource;
    }

    /**
     * Each label is written to the label cell at the index of the column just added, so labels and
     * columns line up with the order of the addColumn calls.
     */
    void buildColumns(@NotNull ColumnLabels columnLabels) {
        // Resets every field first so an optional column skipped on this build does not keep
        // pointing at a column from an earlier build.
        clearColumns();

        addLeadingColumns(columnLabels);

        // The account columns sit between the leading columns and the document column; their
        // holder is kept by the AccountSource, not by this class.
        accountSource.addAccountColumns(columnLabels);

        documentColumn = sheet.addColumn();
        documentColumn.setUserObject(new SplitUpColumnUserObject(2));
        columnLabels.getLabelCell(documentColumn.getColumnIndex()).setValue(UIText.DE("Beleg"));

        if (viewConfig.getAccountValueSplitupDialogViewProperties().needsBlockColumn(facade)) {
            blockColumn = sheet.addColumn();
            blockColumn.setUserObject(new SplitUpColumnUserObject(2));
            columnLabels.getLabelCell(blockColumn.getColumnIndex()).setValue(UIText.DE("Block"));
        }

        if (viewConfig.getAccountValueSplitupDialogViewProperties().needsBookingTextColumn(facade)) {
            textColumn = sheet.addColumn();
            textColumn.setUserObject(new SplitUpColumnUserObject(2));
            columnLabels.getLabelCell(textColumn.getColumnIndex()).setValue(UIText.DE("Buchungstext"));
        }

    }

    /**
     * Replaces the view config given to the constructor, so this config's view properties decide
     * which optional columns the next build adds.
     */
    void setContext(@NotNull ClarkAppFrameViewConfig viewConfig, @NotNull SplitUpFacade facade, @NotNull ClientSplitUpKeyDimensionHolder keyDimensionHolder) {
        this.viewConfig = viewConfig;

        this.facade = facade;
        this.keyDimensionHolder = keyDimensionHolder;
    }

    Column getDateColumn() {
        return dateColumn;
    }

    Column getTextColumn() {
        return textColumn;
    }

    Column getOrganisationColumn() {
        return organisationColumn;
    }

    Column getValuationLevelColumn() {
        return valuationLevelColumn;
    }

    Column getMovementTypeColumn() {
        return movementTypeColumn;
    }

    Column getPartnerColumn() {
        return partnerColumn;
    }

    Column getDocumentColumn() {
        return documentColumn;
    }

    Column getBlockColumn() {
        return blockColumn;
    }

    /**
     * The amount, currency and second currency getters throw IllegalStateException unless the
     * account columns are CurrencyColumns; check isCurrencyDependent first.
     */
    Column getAmountColumn() {
        return getCurrencyDependentAccount().getAmountColumn();
    }

    Column getAccountColumn() {
        return accountSource.getAccountColumns().getColumn();
    }

    Column getCurrencyColumn() {
        return getCurrencyDependentAccount().getCurrencyColumn();
    }

    /**
     * The second currency column is the quantity column of the currency column group.
     */
    Column getSecondCurrencyColumn() {
        return getCurrencyDependentAccount().getQuantityColumn();
    }

    private CurrencyColumns getCurrencyDependentAccount() {
        ColumnHolder columnHolder = accountSource.getAccountColumns();
        if (!(columnHolder instanceof CurrencyColumns))
            throw new IllegalStateException("Account is not currency dependent");
        return (CurrencyColumns) columnHolder;
    }

    private void addLeadingColumns(ColumnLabels columnLabels) {
        dateColumn = sheet.addColumn();
        dateColumn.setUserObject(new SplitUpColumnUserObject(2));
        columnLabels.getLabelCell(dateColumn.getColumnIndex()).setValue(UIText.DE("Datum"));

        if (shouldShowOrganisationColumn()) {
            organisationColumn = sheet.addColumn();
            organisationColumn.setUserObject(new SplitUpColumnUserObject(2));
            columnLabels.getLabelCell(organisationColumn.getColumnIndex()).setValue(UIText.DE("Organisationselement"));
        }

        if (shouldShowValuationLevelColumn()) {
            valuationLevelColumn = sheet.addColumn();
            valuationLevelColumn.setUserObject(new SplitUpColumnUserObject(2));
            columnLabels.getLabelCell(valuationLevelColumn.getColumnIndex()).setValue(UIText.DE("Bewertungsebene"));
        }

        if (viewConfig.getAccountValueSplitupDialogViewProperties().needsTransactionTypeColumn(facade)) {
            movementTypeColumn = sheet.addColumn();
            movementTypeColumn.setUserObject(new SplitUpColumnUserObject(2));
            columnLabels.getLabelCell(movementTypeColumn.getColumnIndex()).setValue(UIText.DE("Bewegungsart"));
        }

        if (viewConfig.getAccountValueSplitupDialogViewProperties().needsLegalEntityPartnerColumn(facade)) {
            partnerColumn = sheet.addColumn();
            partnerColumn.setUserObject(new SplitUpColumnUserObject(2));
            columnLabels.getLabelCell(partnerColumn.getColumnIndex()).setValue(UIText.DE("Partner"));
        }

    }

    /**
     * Returns true as soon as one profit centre of the entries differs from the resolved
     * organisation element id; if all match, the column is shown only when the facade has no
     * entries. Example: id 42 with profit centres 42 and 42 hides the column, while 42 and 7 shows
     * it.
     */
    private boolean shouldShowOrganisationColumn() {
        // determine if organisation element columns should be visible:
        long organisationElementID;
        OrganisationElementTreeDataNode consolidatable = keyDimensionHolder.getConsolidatable();

        // references point to their target, except storno references, which use their own id
        if( consolidatable instanceof OrganisationElementReferenceTreeDataNode && !consolidatable.getDelegateClass().equals("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitStornoReference"))
            organisationElementID = ((OrganisationElementReferenceTreeDataNode)consolidatable).getTargetOID();
        else
            organisationElementID = consolidatable.getObjectID();

        for (Iterator<IdentifiableView> iterateProfitCentres = facade.getProfitCentersOfEntriesIterator(); iterateProfitCentres.hasNext(); ) {
            IdentifiableView profitCentre = iterateProfitCentres.next();
            if (organisationElementID != profitCentre.getObjectID())
                return true;
        }

        return facade.getNumberOfEntries() == 0;
    }

    /**
     * Shown when the valuation level is a group or when the facade has no entries.
     */
    private boolean shouldShowValuationLevelColumn() {
        return keyDimensionHolder.getValuationLevel().isValuationLevelGroup() ||
                (facade.getNumberOfEntries() == 0);
    }

    private void clearColumns() {
        dateColumn = null;
        organisationColumn = null;
        valuationLevelColumn = null;
        movementTypeColumn = null;
        partnerColumn = null;
        documentColumn = null;
        textColumn = null;
        blockColumn = null;
    }

    /**
     * True when the AccountSource's column group carries amount, currency and quantity columns,
     * which is when the currency getters can be called without throwing.
     */
    boolean isCurrencyDependent() {
        return accountSource.getAccountColumns() instanceof CurrencyColumns;
    }
}

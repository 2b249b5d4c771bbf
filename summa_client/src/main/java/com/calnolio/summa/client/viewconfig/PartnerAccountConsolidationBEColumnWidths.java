/*
 * Holds six immutable column widths for account-consolidation views: the first columns of an
 * explorer and a detail table, and the value, quota, transaction type and legal entity partner
 * columns. Objects come from defaults, from a persisted integer list, or from the set methods,
 * which copy every field into a new instance with one replaced. toPersistent always writes six
 * values in constructor order. The list constructor also accepts just the first three and fills
 * the remaining three from the DEFAULT constants, so a three-entry list still loads.
 */
package com.calnolio.summa.client.viewconfig;

import java.util.ArrayList;
import java.util.List;

public final class PartnerAccountConsolidationBEColumnWidths {
    /**
     * These defaults are shared by the no-argument constructor and the three-entry branch of the
     * list constructor; the account default serves both first columns.
     */
    public static final int DEFAULT_ACCOUNT_COLUMN_WIDTH = 250;
    public static final int DEFAULT_VALUE_COLUMN_WIDTH = 100;
    public static final int DEFAULT_TRANSACTION_TYPE_COLUMN_WIDTH = 200;
    public static final int DEFAULT_LEGAL_ENTITY_PARTNER_COLUMN_WIDTH = 200;
    public static final int DEFAULT_QUOTA_COLUMN_WIDTH = 60;

    private final int explorerFirstColumnWidth;
    private final int detailFirstColumnWidth;
    private final int valueColumnWidth;
    private final int quotaColumnWidth;
    private final int transactionTypeColumnWidth;
    private final int legalEntityPartnerColumnWidth;


    public PartnerAccountConsolidationBEColumnWidths() {
        // Set the default widths for columns
        this.explorerFirstColumnWidth = DEFAULT_ACCOUNT_COLUMN_WIDTH;
        this.detailFirstColumnWidth = DEFAULT_ACCOUNT_COLUMN_WIDTH;
        this.valueColumnWidth = DEFAULT_VALUE_COLUMN_WIDTH;
        this.quotaColumnWidth = DEFAULT_QUOTA_COLUMN_WIDTH;
        this.transactionTypeColumnWidth = DEFAULT_TRANSACTION_TYPE_COLUMN_WIDTH;
        this.legalEntityPartnerColumnWidth = DEFAULT_LEGAL_ENTITY_PARTNER_COLUMN_WIDTH;
    }


    /**
     * Accepts exactly 3 or 6 entries; null or any other size throws IllegalArgumentException.
     * Elements are unboxed into int fields, so a null entry throws NullPointerException instead.
     */
    public PartnerAccountConsolidationBEColumnWidths(List<Integer> values) {
        if (values == null || (values.size() != 3 && values.size() != 6)) {
            throw new IllegalArgumentException(
                    "Could not create PartnerAccountConsolidationBEColumnWidths, illegal parameter: " + values);
        }

        // Indexes 0 to 2 mean the same in both accepted layouts, so they are read before the size
        // branch.
        explorerFirstColumnWidth = values.get(0);
        detailFirstColumnWidth = values.get(1);
        valueColumnWidth = values.get(2);

        // In a six-entry list, indexes 3 to 5 hold quota, transaction type and legal entity
        // partner, the order toPersistent writes them.
        if (values.size() == 6) {
            quotaColumnWidth = values.get(3);
            transactionTypeColumnWidth = values.get(4);
            legalEntityPartnerColumnWidth = values.get(5);
        } else {
            // A three-entry list such as [300, 280, 90] yields explorer 300, detail 280, value 90,
            // quota 60, transaction type 200 and legal entity partner 200.
            quotaColumnWidth = DEFAULT_QUOTA_COLUMN_WIDTH;
            transactionTypeColumnWidth = DEFAULT_TRANSACTION_TYPE_COLUMN_WIDTH;
            legalEntityPartnerColumnWidth = DEFAULT_LEGAL_ENTITY_PARTNER_COLUMN_WIDTH;
        }
    }


    /**
     * Called only by the set methods. It takes every field so that each copy is complete.
     */
    private PartnerAccountConsolidationBEColumnWidths(int explorerFirstColumnWidth, int detailFirstColumnWidth,
                                                      int valueColumnWidth, int quotaColumnWidth,
                                                      int transactionTypeColumnWidth, int legalEntityPartnerColumnWidth) {
        this.explorerFirstColumnWidth = explorerFirstColumnWidth;
        this.detailFirstColumnWidth = detailFirstColumnWidth;

        this.valueColumnWidth = valueColumnWidth;
        this.quotaColumnWidth = quotaColumnWidth;
        this.transactionTypeColumnWidth = transactionTypeColumnWidth;
        this.legalEntityPartnerColumnWidth = legalEntityPartnerColumnWidth;
    }


    public int getExplorerFirstColumnWidth() {
        return explorerFirstColumnWidth;
    }


    /**
     * Like every set method here, this leaves the receiver unchanged and returns a new instance,
     * so callers must use the returned value.
     */
    public PartnerAccountConsolidationBEColumnWidths setExplorerFirstColumnWidth(int explorerFirstColumnWidth) {
        return new PartnerAccountConsolidationBEColumnWidths(explorerFirstColumnWidth,
                                                 this.detailFirstColumnWidth,
                                                 this.valueColumnWidth, this.quotaColumnWidth,
                                                 this.transactionTypeColumnWidth, this.legalEntityPartnerColumnWidth);
    }


    public int getDetailFirstColumnWidth() {
        return detailFirstColumnWidth;
    }

    public PartnerAccountConsolidationBEColumnWidths setDetailFirstColumnWidth(int detailFirstColumnWidth) {
        return new PartnerAccountConsolidationBEColumnWidths(this.explorerFirstColumnWidth, detailFirstColumnWidth,
                                                 this.valueColumnWidth, this.quotaColumnWidth,
                                                 this.transactionTypeColumnWidth, this.legalEntityPartnerColumnWidth);
    }


    public int getValueColumnWidth() {
        return valueColumnWidth;
    }

    public PartnerAccountConsolidationBEColumnWidths setValueColumnWidth(int valueColumnWidth) {
        return new PartnerAccountConsolidationBEColumnWidths(this.explorerFirstColumnWidth,
                                                 this.detailFirstColumnWidth,
                                                 valueColumnWidth, this.quotaColumnWidth,
                                                 this.transactionTypeColumnWidth, this.legalEntityPartnerColumnWidth);
    }

    public int getTransactionTypeColumnWidth() {
        return transactionTypeColumnWidth;
    }

    public PartnerAccountConsolidationBEColumnWidths setTransactionTypeColumnWidth(int transactionTypeColumnWidth) {
        return new PartnerAccountConsolidationBEColumnWidths(this.explorerFirstColumnWidth,
                                                 this.detailFirstColumnWidth,
                                                 this.valueColumnWidth, this.quotaColumnWidth,
                                                 transactionTypeColumnWidth, this.legalEntityPartnerColumnWidth);
    }

    public int getLegalEntityPartnerColumnWidth() {
        return legalEntityPartnerColumnWidth;
    }

    public PartnerAccountConsolidationBEColumnWidths setLegalEntityPartnerColumnWidth(int legalEntityPartnerColumnWidth) {
        return new PartnerAccountConsolidationBEColumnWidths(this.explorerFirstColumnWidth,
                                                 this.detailFirstColumnWidth,
                                                 this.valueColumnWidth, this.quotaColumnWidth,
                                                 this.transactionTypeColumnWidth, legalEntityPartnerColumnWidth);
    }

    public int getQuotaColumnWidth() {
        return quotaColumnWidth;
    }

    public PartnerAccountConsolidationBEColumnWidths setQuotaColumnWidth(int quotaColumnWidth) {
        return new PartnerAccountConsolidationBEColumnWidths(this.explorerFirstColumnWidth,
                                                 this.detailFirstColumnWidth,
                                                 this.valueColumnWidth, quotaColumnWidth,
                                                 this.transactionTypeColumnWidth, this.legalEntityPartnerColumnWidth);
    }

    /**
     * Always writes all six widths, so the list goes back through the six-entry branch of the list
     * constructor and yields an equal object.
     */
    public List<Integer> toPersistent() {
        List<Integer> persistent = new ArrayList<Integer>();
        persistent.add(explorerFirstColumnWidth);
        persistent.add(detailFirstColumnWidth);
        persistent.add(valueColumnWidth);
        persistent.add(quotaColumnWidth);
        persistent.add(transactionTypeColumnWidth);
        persistent.add(legalEntityPartnerColumnWidth);
        return persistent;
    }

    @Override
	public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PartnerAccountConsolidationBEColumnWidths that = (PartnerAccountConsolidationBEColumnWidths) o;

        // Compares all six fields. The order differs from the constructor's, but that does not
        // change the result.
        if (detailFirstColumnWidth != that.detailFirstColumnWidth) return false;
        if (explorerFirstColumnWidth != that.explorerFirstColumnWidth) return false;
        if (legalEntityPartnerColumnWidth != that.legalEntityPartnerColumnWidth) return false;
        if (quotaColumnWidth != that.quotaColumnWidth) return false;
        if (transactionTypeColumnWidth != that.transactionTypeColumnWidth) return false;
        if (valueColumnWidth != that.valueColumnWidth) return false;

        return true;
    }

    @Override
	public int hashCode() {
        // Folds the six widths with multiplier 31 in constructor order. It covers the same fields
        // as equals, so equal objects hash alike.
        int result = explorerFirstColumnWidth;
        result = 31 * result + detailFirstColumnWidth;
        result = 31 * result + valueColumnWidth;
        result = 31 * result + quotaColumnWidth;
        result = 31 * result + transactionTypeColumnWidth;
        result = 31 * result + legalEntityPartnerColumnWidth;
        return result;
    }
}

/*
 * Holds one member of a consolidation circle: a consolidation unit, the quote applied to it and a
 * flag marking the parent unit. Members sort by unit alone, with a null unit placed after any
 * non-null one. Equals and hashCode also take the quote and the flag into account.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.io.Serializable;

public class ConsolidationCircleMemberContainer implements Serializable, Comparable<ConsolidationCircleMemberContainer> {

    private IdentifiableView consolidationUnit;
    /**
     * Share of the unit taken into the consolidation; only exactly 1.0 counts as full
     * consolidation in isQuoteConsolidation.
     */
    private double           quote;
    private boolean          parentUnit = false;


    /**
     * Builds a member that is not the parent unit.
     */
    public ConsolidationCircleMemberContainer(IdentifiableView consolidationUnit, double quote) {
        this(consolidationUnit, quote, false);
    }


    public ConsolidationCircleMemberContainer(IdentifiableView consolidationUnit, double quote, boolean parentUnit) {
        this.consolidationUnit = consolidationUnit;
        this.quote = quote;
        this.parentUnit = parentUnit;
    }


    public IdentifiableView getConsolidationUnit() {
        return consolidationUnit;
    }


    public void setConsolidationUnit(IdentifiableView consolidationUnit) {
        this.consolidationUnit = consolidationUnit;
    }


    /**
     * Exact comparison: 0.6 or even 0.9999 gives true, and only 1.0 gives false.
     */
    public boolean isQuoteConsolidation() {
        return quote != 1.0d;
    }


    public boolean isParentUnit() {
        return parentUnit;
    }


    public void setParentUnit(boolean parentUnit) {
        this.parentUnit = parentUnit;
    }

    public double getQuote() {
        return quote;
    }

    public void setQuote(double quote) {
        this.quote = quote;
    }

    /**
     * Only the unit decides the order; the quote and the parent flag are not consulted, so members
     * with the same unit compare as 0.
     */
    public int compareTo(ConsolidationCircleMemberContainer other) {
        // nulls are put at the end
        if (consolidationUnit == null && other.consolidationUnit == null) {
            return 0;
        }
        else if (consolidationUnit != null && other.consolidationUnit == null) {
            return -1;
        }
        else if (consolidationUnit == null) {
            return 1;
        }
        else {
            return consolidationUnit.compareTo(other.consolidationUnit);
        }
    }


    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConsolidationCircleMemberContainer that = (ConsolidationCircleMemberContainer) o;

        if (parentUnit != that.parentUnit) return false;
        // Double.compare treats 0.0 and -0.0 as different and NaN as equal to itself, unlike ==.
        if (Double.compare(that.quote, quote) != 0) return false;
        if (consolidationUnit != null ? !consolidationUnit.equals(that.consolidationUnit) : that.consolidationUnit != null) {
            return false;
        }

        return true;
    }


    public int hashCode() {
        int result;
        long temp;
        result = (consolidationUnit != null ? consolidationUnit.hashCode() : 0);
        // Both 0.0 and -0.0 hash as 0 here, so equal objects still get equal hashes. Other quotes
        // fold their 64 bits into 32 with the high-xor-low step.
        temp = (quote != 0.0d) ? Double.doubleToLongBits(quote) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (parentUnit ? 1 : 0);
        return result;
    }


    /**
     * An empty string stands for a missing unit, so display code never shows "null" for it.
     */
    public String toString() {
        return consolidationUnit == null ? "" : consolidationUnit.toString();
    }
}

/*
 * Profit-center node for a financial area that adds a default profit center OID and the first
 * month of the financial year to the inherited ledger, currency and reference data. The area
 * reports its own object ID as its financial area OID. A second, changed first-month value is kept
 * beside the stored one and is set and read separately. updateBy copies the default profit center
 * and the first month but not the changed value, so a copy starts with the changed value at 0.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base;

import com.calnolio.identifiable.shared.datamodel.Updatable;

import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

public abstract class FinancialAreaTreeDataNode extends ProfitCenterTreeDataNode {

    private long defaultProfitCenterOID;

    private int firstMonthOfFinancialYear;
    private int changedFirstMonthOfFinancialYear;

    public FinancialAreaTreeDataNode(long oid, @NotNull NameData name, String delegateClass, long generalLedgerOID, long defaultTransactionCurrencyOID, long defaultProfitCenterOID, URIPath businessKey) {
        super(oid, name, delegateClass, generalLedgerOID, defaultTransactionCurrencyOID, businessKey);

        this.defaultProfitCenterOID = defaultProfitCenterOID;
    }

    protected FinancialAreaTreeDataNode(FinancialAreaTreeDataNode original) {
        super(original);
        // The parent constructor has already run this override once through its own updateBy call;
        // this call copies this level's fields from the original again.
        updateBy(original);
    }

    @Override
    public long getFinancialAreaOID() {
        return getObjectID();
    }

    public int getChangedFirstMonthOfFinancialYear() {
        return changedFirstMonthOfFinancialYear;
    }

    public void setChangedMonthOfFinancialYear(int changedFirstMonthOfFinancialYear) {
        this.changedFirstMonthOfFinancialYear = changedFirstMonthOfFinancialYear;
    }

    public int getFirstMonthOfFinancialYear() {
        return firstMonthOfFinancialYear;
    }

    public void setFirstMonthOfFinancialYear(int firstMonthOfFinancialYear) {
        this.firstMonthOfFinancialYear = firstMonthOfFinancialYear;
    }

    public long getDefaultProfitCenterOID() {
        return defaultProfitCenterOID;
    }

    public boolean hasProfitCenters() {
        // Only a positive OID counts, so 0 or any negative value gives false.
        return defaultProfitCenterOID > 0;
    }

    public void setDefaultProfitCenterOID(long defaultProfitCenterOID) {
        this.defaultProfitCenterOID = defaultProfitCenterOID;
    }

    @Override
    public void updateBy(Updatable source) {
        super.updateBy(source);
        if (source instanceof FinancialAreaTreeDataNode) {
            FinancialAreaTreeDataNode other = (FinancialAreaTreeDataNode) source;
            setDefaultProfitCenterOID(other.getDefaultProfitCenterOID());
            setFirstMonthOfFinancialYear(other.getFirstMonthOfFinancialYear());
        } else {
            Logger.fatal(Text.safeValueOf("I was updated by an Item of Class: " + source.getClass().getName()));
        }
    }
}

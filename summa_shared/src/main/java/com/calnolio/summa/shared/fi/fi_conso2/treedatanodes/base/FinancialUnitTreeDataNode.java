/*
 * Profit-center node for a single financial unit that stores the OID of its financial area, set at
 * construction and copied in updateBy. Its constructor takes the area OID after the currency OID,
 * the reverse of the group node, so positional arguments need care.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base;

import com.calnolio.identifiable.shared.datamodel.Updatable;

import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

public abstract class FinancialUnitTreeDataNode extends ProfitCenterTreeDataNode {

    private long financialAreaOID;

    public FinancialUnitTreeDataNode(long oid, @NotNull NameData name, String delegateClass, long generalLedgerOID, long defaultTransactionCurrencyOID, long financialAreaOID, URIPath businessKey) {
        super(oid, name, delegateClass, generalLedgerOID, defaultTransactionCurrencyOID, businessKey);
        this.financialAreaOID = financialAreaOID;
    }

    public FinancialUnitTreeDataNode(FinancialUnitTreeDataNode original) {
        super(original);
        // Copies the area OID from the original; the base constructors have already run this
        // override once.
        updateBy(original);
    }

    @Override
    public long getFinancialAreaOID() {
        return financialAreaOID;
    }

    @Override
    public void updateBy(Updatable source) {
        super.updateBy(source);

        if (source instanceof FinancialUnitTreeDataNode) {
            this.financialAreaOID = ((FinancialUnitTreeDataNode)source).getFinancialAreaOID();
        }
        else {
            Logger.fatal(Text.safeValueOf("I was updated by an Item of Class: " + source.getClass().getName()));
        }
    }
}

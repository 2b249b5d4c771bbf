/*
 * Profit-center node for a group of financial units that stores the OID of the financial area it
 * belongs to and returns it from getFinancialAreaOID. In its constructor the area OID comes before
 * the currency OID, the reverse of the unit node.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base;

import com.calnolio.identifiable.shared.datamodel.Updatable;

import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

public abstract class FinancialUnitGroupTreeDataNode extends ProfitCenterTreeDataNode {

    private long financialAreaOID;

    public FinancialUnitGroupTreeDataNode(long oid, @NotNull NameData name, String delegateClass, long generalLedgerOID, long financialAreaOID, long defaultTransactionCurrencyOID, URIPath businessKey) {
        super(oid, name, delegateClass, generalLedgerOID, defaultTransactionCurrencyOID, businessKey);
        this.financialAreaOID = financialAreaOID;
    }

    protected FinancialUnitGroupTreeDataNode(FinancialUnitGroupTreeDataNode original) {
        super(original);
        updateBy(original);
    }

    @Override
    public long getFinancialAreaOID() {
        return financialAreaOID;
    }

    @Override
    public void updateBy(Updatable source) {
        super.updateBy(source);
        if (source instanceof FinancialUnitGroupTreeDataNode) {
            // Only a source of this type supplies an area OID; any other source keeps the current
            // value and is reported through Logger.fatal.
            this.financialAreaOID = ((FinancialUnitGroupTreeDataNode)source).getFinancialAreaOID();
        }
        else {
            Logger.fatal(Text.safeValueOf("I was updated by an Item of Class: " + source.getClass().getName()));
        }
    }
}

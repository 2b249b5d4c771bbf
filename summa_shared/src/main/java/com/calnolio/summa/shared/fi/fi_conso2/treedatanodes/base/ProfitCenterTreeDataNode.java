/*
 * Base for profit-center nodes, holding a default transaction currency OID, a general ledger OID
 * and a list of reference OIDs. updateBy copies all three from another profit center, and each
 * copy constructor in the hierarchy relies on it. The reference list is transient. Custom
 * serialization hooks write and read it as a plain long array, so default serialization at this
 * level carries only the two OIDs.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base;

import com.calnolio.identifiable.shared.datamodel.Updatable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;
import ln.base_util.HessianCompression;

import org.jetbrains.annotations.NotNull;

public abstract class ProfitCenterTreeDataNode extends ConsolidatableElementTreeDataNode {

    protected long defaultTransactionCurrencyOID;
    /**
     * Transient, so its contents travel through writeObject and readObject. setReferenceOIDs
     * stores the caller's list itself rather than a copy.
     */
    private transient List<Long> referenceOIDs = new ArrayList<>();
    private long generalLedgerOID;

    protected ProfitCenterTreeDataNode(long objectID, @NotNull NameData name, String delegateClass, long generalLedgerOID, long defaultTransactionCurrencyOID, URIPath businessKey) {
        super(objectID, name, delegateClass, businessKey);
        this.defaultTransactionCurrencyOID = defaultTransactionCurrencyOID;
        this.generalLedgerOID = generalLedgerOID;
    }

    protected ProfitCenterTreeDataNode(ProfitCenterTreeDataNode original) {
        super(original);
        // updateBy is overridden, so this call runs the most-derived override, which chains up
        // through super.updateBy. The referenceOIDs initializer has already run at this point, so
        // clear and addAll have a list to work on.
        updateBy(original);
    }

    @Override
    public long getDefaultTransactionCurrencyOID() {
        return defaultTransactionCurrencyOID;
    }

    public final void setReferenceOIDs(List<Long> references) {
        this.referenceOIDs = references;
    }

    public final List<Long> getReferenceOIDs() {
        return referenceOIDs;
    }

    public final long getGeneralLedgerOID() {
        return this.generalLedgerOID;
    }

    public abstract long getFinancialAreaOID();

    @SuppressWarnings("SameReturnValue")
    private static IOException asIOException(IOException ioe) {
        return ioe;
    }

    @Override
    public void updateBy(Updatable source) {
        super.updateBy(source);
        if (source instanceof ProfitCenterTreeDataNode){
            ProfitCenterTreeDataNode profitCenter = (ProfitCenterTreeDataNode)source;
            this.defaultTransactionCurrencyOID = profitCenter.defaultTransactionCurrencyOID;
            // Copies the elements into this node's own list instead of sharing the source list.
            this.referenceOIDs.clear();
            this.referenceOIDs.addAll(profitCenter.referenceOIDs);
            this.generalLedgerOID = profitCenter.generalLedgerOID;
        } else {
            Logger.fatal(Text.safeValueOf("I was updated by an Item of Class: " + source.getClass().getName()));
        }

    }

    // binary serialization of the transient referenceOIDs
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();

        // write referenceOIDs
        if (referenceOIDs != null) {
            // Example: a list of 7 and 9 becomes the array {7, 9}. A null list is written as an
            // empty array, so it reads back as an empty list.
            long[] oidList = new long[referenceOIDs.size()];
            for (int i = 0; i < oidList.length; ++i) {
                oidList[i] = referenceOIDs.get(i);
            }
            HessianCompression.writeLongArray(out, oidList);
        }
        else {
            HessianCompression.writeLongArray(out, new long[0]);
        }
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        // read basic (non transient) fields
        in.defaultReadObject();


        // read referenceOIDs
        long[] oidList = HessianCompression.readLongArray(in);
        // A new list is needed because deserialization does not run this class's field
        // initializers, which leaves the transient field null until this point.
        referenceOIDs = new ArrayList<>();
        for (long oid : oidList) {
            referenceOIDs.add(oid);
        }

    }

}

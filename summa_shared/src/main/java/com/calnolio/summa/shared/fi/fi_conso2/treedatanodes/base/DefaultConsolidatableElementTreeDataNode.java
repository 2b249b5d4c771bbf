/*
 * Concrete consolidatable node that adds only a workspace type to the base node and has no
 * transaction currency, so asking it for one throws. Copies go through the copy constructor, which
 * reuses updateBy, so stripping and updating share one copy path.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base;

import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;

import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

public class DefaultConsolidatableElementTreeDataNode extends ConsolidatableElementTreeDataNode {

    private ConsolidatableWorkspaceType consolidatableWorkspaceType;

    public DefaultConsolidatableElementTreeDataNode(long oid, @NotNull NameData name, String delegateClass, ConsolidatableWorkspaceType consolidatableWorkspaceType, URIPath businessKey) {
        super(oid, name, delegateClass, businessKey);
        this.consolidatableWorkspaceType = consolidatableWorkspaceType;
    }

    protected DefaultConsolidatableElementTreeDataNode(DefaultConsolidatableElementTreeDataNode original) {
        super(original);
        // Runs the overridden updateBy after the base copy so that the workspace type is also
        // taken from the original.
        updateBy(original);
    }

    @Override
    public long getDefaultTransactionCurrencyOID() {
        // Every call fails with UnsupportedOperationException, so a currency OID can only be read
        // from subclasses that store one.
        throw new UnsupportedOperationException("snh - don't call");
    }

    @Override
    public DefaultConsolidatableElementTreeDataNode stripToTreeDataNode() {
        return new DefaultConsolidatableElementTreeDataNode(this);
    }

    @NotNull
    @Override
    public ConsolidatableWorkspaceType getConsolidatableWorkspaceType() {
        return consolidatableWorkspaceType;
    }

    @Override
    public void updateBy(Updatable source) {
        super.updateBy(source);
        if(source instanceof DefaultConsolidatableElementTreeDataNode){
            consolidatableWorkspaceType = ((DefaultConsolidatableElementTreeDataNode) source).getConsolidatableWorkspaceType();
        } else {
            // A source of any other class leaves the workspace type unchanged and is reported
            // through Logger.fatal.
            Logger.fatal(Text.safeValueOf("I was updated by an Item of Class: " + source.getClass().getName()));
        }
    }

}

/*
 * Tree node for a consolidation area: the parent financial area node plus one consolidation
 * dimension element OID. The private copy constructor builds stripped copies in two steps. The
 * parent copies its own state, then updateBy copies the extra OID. updateBy is also how a node
 * takes over the state of another node of the same class.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group;

import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import ln.base_data.Data;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link FinancialAreaTreeDataNode} for consolidation areas.
 */
public class ConsolidationAreaTreeDataNode extends FinancialAreaTreeDataNode {
    /**
     * OID of the consolidation dimension element linked to this area; set by the constructor, the
     * setter and updateBy.
     */
    private long consolidationDimensionElementOID;

    /**
     * Constructor for ConsolidationAreaTreeDataNode
     */
    public ConsolidationAreaTreeDataNode(long oid, @NotNull NameData data, String shortName,
                                         long defaultProfitCenterOID, long firstMonthOfFinancialYear,
                                         long financialYearOID, long consolidationDimensionElementOID,
                                         URIPath path) {
        super(oid, data, shortName, defaultProfitCenterOID, firstMonthOfFinancialYear, financialYearOID, path);
        this.consolidationDimensionElementOID = consolidationDimensionElementOID;
    }

    /**
     * Constructor for stripped items.
     */
    private ConsolidationAreaTreeDataNode(ConsolidationAreaTreeDataNode item) {
        super(item);
        // super(item) fills the parent state and this call then copies the dimension element OID;
        // because updateBy starts with super.updateBy, the parent fields are applied a second time
        // from the same item.
        updateBy(item);
    }

    public long getConsolidationDimensionElementOID() {
        return consolidationDimensionElementOID;
    }

    public void setConsolidationDimensionElementOID(long consolidationDimensionElementOID) {
        this.consolidationDimensionElementOID = consolidationDimensionElementOID;
    }

    /**
     * The default consolidation unit is kept in the parent's default profit center slot, so both
     * getters return the same value.
     */
    public long getDefaultConsolidationUnitOID() {
        return getDefaultProfitCenterOID();
    }

    @Override
    public ConsolidationAreaTreeDataNode stripToTreeDataNode() {
        return new ConsolidationAreaTreeDataNode(this);
    }

    @Override
    public void updateBy(Updatable updated) {
        // The parent fields are updated before the type check, so they change whatever class the
        // update comes from.
        super.updateBy(updated);
        // Only an update of this exact class hierarchy carries the dimension element OID; for any
        // other class the OID stays as it was and a fatal log entry naming that class is written.
        if (updated instanceof ConsolidationAreaTreeDataNode) {
            setConsolidationDimensionElementOID(((ConsolidationAreaTreeDataNode) updated).getConsolidationDimensionElementOID());
        } else
            Logger.fatal((Data) Text.safeValueOf("I was updated by an Item of Class: " + updated.getClass().getName()));
    }

    @Override
    @NotNull
    public ConsolidatableWorkspaceType getConsolidatableWorkspaceType() {
        // Every consolidation area node reports the consolidation area workspace; the type is
        // fixed here rather than passed in.
        return ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE;
    }
}

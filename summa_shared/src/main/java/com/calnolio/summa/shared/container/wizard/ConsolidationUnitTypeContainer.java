/*
 * Carries the consolidation-unit choice for a wizard: a selection mode plus, optionally, an
 * explicit list of tree nodes. The nested enum can also be rebuilt from stored values in either
 * string or byte form. Instances compare and hash by mode and list content, so two containers
 * built separately from the same choice count as equal.
 */
package com.calnolio.summa.shared.container.wizard;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import java.io.Serializable;
import java.util.List;

public class ConsolidationUnitTypeContainer implements Serializable {

    public enum ConsolidationUnitsType {
        
        ALL_DIRECT, 
        ALL_DIRECT_AND_INDIRECT, 
        INDIVIDUAL,;
         /**
     * init method for loading legacy string values
     * @param name legacy string value
     * @return the matching type
     */
    public static ConsolidationUnitTypeContainer.ConsolidationUnitsType legacyInit(String name) {
        // A null name throws NullPointerException here; any unrecognised string falls through to
        // the RuntimeException below.
        if(name.equals("allDirect")) return ALL_DIRECT;
        if(name.equals("allDirectAndIndirect")) return ALL_DIRECT_AND_INDIRECT;
        if(name.equals("individual")) return INDIVIDUAL;
        throw new RuntimeException("unknown persistent name for ConsolidationUnitsType: " + name);
    }

    public static ConsolidationUnitTypeContainer.ConsolidationUnitsType getFromLegacy(byte legacyConstant) {
        // Only the byte values 1, 2 and 3 map to a constant; for example getFromLegacy((byte) 2)
        // gives ALL_DIRECT_AND_INDIRECT, and any other value throws IllegalStateException.
        switch(legacyConstant) 
        {
        case 1:
            return ALL_DIRECT;
        case 2:
            return ALL_DIRECT_AND_INDIRECT;
        case 3:
            return INDIVIDUAL;
        }
        throw new IllegalStateException("snh");
    }

    }
    
    private ConsolidationUnitsType type;      
    private List<TreeDataNode> consolidationUnits; 
    
    public ConsolidationUnitTypeContainer(ConsolidationUnitsType type) {
        this.type = type;
        // The one-argument constructor leaves the list null, and equals and hashCode treat that
        // null as its own value.
        this.consolidationUnits = null;
    }
    
    public ConsolidationUnitTypeContainer(ConsolidationUnitsType type, List<TreeDataNode> consolidationUnits) {
        this(type);
        this.consolidationUnits = consolidationUnits;
    }
    
    public ConsolidationUnitsType getType() {
        return this.type;
    }
    
    public List<TreeDataNode> getConsolidationUnits() {
        return this.consolidationUnits;
    }
    
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // base instance.
        if ((obj == null) || (obj.getClass() != this.getClass()))
            return false;
        ConsolidationUnitTypeContainer test = (ConsolidationUnitTypeContainer) obj;
        // The enum type is compared by identity; the list is compared with List.equals, so lists
        // with the same nodes in the same order match.
        return ((type == test.type) && (consolidationUnits == null ? test.consolidationUnits == null : consolidationUnits.equals(test.consolidationUnits)));
    }

    public int hashCode() {
        int result;
        result = this.type.hashCode();
        // This follows the usual 31-multiplier scheme with 0 for a null list, so objects that are
        // equal under equals also get equal hash codes.
        result = 31 * result + (consolidationUnits != null ? consolidationUnits.hashCode() : 0);
        return result;
    }

}

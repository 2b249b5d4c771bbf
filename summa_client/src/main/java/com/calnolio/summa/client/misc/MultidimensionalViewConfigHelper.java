/*
 * Static helpers that store a multidimensional tree's per-dimension selection in the view config
 * and restore it from there. The selection is kept as a map from each TreeDimension constant's
 * name to its element object id, stored under the tree OID. Saving writes names with name() and
 * loading reads them back with TreeDimension.valueOf, which throws IllegalArgumentException on an
 * unknown name.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.sarah.shared.communication.datamodel.MultidimensionalTreeDMG;
import com.calnolio.sarah.shared.misc.DimensionsDataModelGeneratorParameter;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class MultidimensionalViewConfigHelper {

    private MultidimensionalViewConfigHelper() {
        throw new UnsupportedOperationException("snh");
    }

    /**
     * For tree OID 42 the key is "multiDimensionalJournal_42".
     */
    public static String getMultidimensionalViewConfigKey(final long treeOID) {
        return "multiDimensionalJournal_" + treeOID;
    }

    public static DimensionsDataModelGeneratorParameter loadDataModeKeyFromViewConfig(final long treeOID, final ClarkAppFrameViewConfig viewConfig) {
        Map<String, Long> map = viewConfig.getMultidimensionalSelectionMap(treeOID);
        // A missing or empty stored map means nothing was saved, and null is returned instead of
        // an empty parameter.
        if (map == null || map.isEmpty()) {
            return null;
        }
        DimensionsDataModelGeneratorParameter parameter = new DimensionsDataModelGeneratorParameter(MultidimensionalTreeDMG.class, treeOID);
        for (Map.Entry<String, Long> entry : map.entrySet()) {
            parameter.setDimensionElement(TreeDimension.valueOf(entry.getKey()), entry.getValue());
        }
        return parameter;
    }

    public static void saveDataModelKeyToViewConfig(final long treeOID, @NotNull final DimensionsDataModelGeneratorParameter parameter, @NotNull final ClarkAppFrameViewConfig viewConfig) {
        Map<String, Long> map = new HashMap<>();
        // The unchecked cast treats the parameter's dimension set as TreeDimension values.
        for (TreeDimension dimension : (Set<TreeDimension>) (Set) parameter.getDimensions()) {
            long oid = parameter.getDimensionElement(dimension);
            map.put(dimension.name(), oid);
        }
        // Replaces whatever map was stored for this tree.
        viewConfig.setMultidimensionalSelectionMap(treeOID, map);
    }

}

/*
 * Splits the areas or currency conversions that match one tree node's type into items the panel
 * model permits and items it does not. create builds the helper and computes both sets at once, so
 * the getters are filled as soon as it returns. Accounting-area types are handled as accounting or
 * consolidation areas, and every other type as currency conversions. The permitted set comes
 * either from the full list, when the model's "all" flag is set, or from the lists stored in the
 * model; the rest of the unfiltered list forms the other set.
 */
package com.calnolio.summa.client.sections.audittrail.dpsectiontabs;

import com.calnolio.base.collection.JdkCollectionBridge;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PermissionOnItemsHelper {
    private final TreeDataNode node;
    private final AuditTrailNodeType nodeType;
    /**
     * Written only during computePermissions; the getters hand these sets out through the
     * read-only RSet type.
     */
    private WSet<TreeDataNode> itemsWithPermission;
    private WSet<TreeDataNode> itemsWithoutPermission;


    private PermissionOnItemsHelper(TreeDataNode node) {
        this.node = node;
        this.nodeType = AuditTrailNodeType.byNode(this.node);
    }

    public static PermissionOnItemsHelper create(@NotNull TreeDataNode node, @NotNull PanelModel model) {
        final PermissionOnItemsHelper helper = new PermissionOnItemsHelper(node);
        helper.computePermissions(model);
        return helper;
    }

    public RSet<TreeDataNode> getItemsWithPermission() {
        return itemsWithPermission;
    }

    public RSet<TreeDataNode> getItemsWithoutPermission() {
        return itemsWithoutPermission;
    }

    public AuditTrailNodeType nodeType() {
        return nodeType;
    }

    public TreeDataNode node() {
        return this.node;
    }

    /**
     * Returns the first child of parent whose type matches this helper's node type, or null if
     * none does.
     */
    @Nullable
    public TreeDataNode getAreaRootNode(TreeDataNode parent) {
        for (TreeDataNode node: (List<TreeDataNode>) (List) parent.getChildren()) {
            final AuditTrailNodeType type = AuditTrailNodeType.byNode( node );
            if ( matchesType(type)) {
                return node;
            }
        }
        return null;
    }

    private boolean matchesType ( AuditTrailNodeType pType){
        // Any two currency conversion types count as a match, even when they differ.
        return nodeType == pType ||
                ( ( nodeType.isCurrencyConversion() ) && ( pType.isCurrencyConversion() ) );
    }

    private void computePermissions(PanelModel model){
        final DimensionAccess dimAccess = DimensionAccess.getInstance();
        // isAccountingArea selects the area path; any other type is treated as a currency
        // conversion.
        if(nodeType.isAccountingArea()) {
            computeAreaPermissions(model, dimAccess);
        }else {
            computeCurrencyPermissions(model, dimAccess);
        }
    }

    private void computeAreaPermissions(PanelModel model, DimensionAccess dimAccess) {
        // Unboxed, so "areAllFinancialAreas" must be a non-null Boolean.
        boolean isAllAreas = (Boolean) model.get("areAllFinancialAreas");
        if (nodeType == AuditTrailNodeType.ACCOUNTING_AREA) {
            if (isAllAreas) {
                itemsWithPermission = WSet.ofAll(JdkCollectionBridge.asYdkObjectIterable(dimAccess.getAccountingAreaDataModel().getAccountingAreas()));
            } else {
                // Permitted areas are the union of the subsidiary and the directly assigned areas;
                // duplicates collapse in the set.
                WSet permitted = WSet.ofAll(JdkCollectionBridge.asYdkObjectIterable((List) model.get("subsidiaryAccountingAreas")));
                permitted.injectAll(JdkCollectionBridge.asYdkObjectIterable((List) model.get("accountingAreas")));
                itemsWithPermission = permitted;
            }
            // Items without permission are the unfiltered areas minus the permitted ones; for
            // example, unfiltered {A, B, C} and permitted {A} give {B, C}.
            itemsWithoutPermission = (WSet) WSet.ofAll(JdkCollectionBridge.asYdkObjectIterable(dimAccess.getUnfilteredAccountingAreaDataModel().getAccountingAreas())).filter(i -> !itemsWithPermission.contains(i)).collect(WSet.collector());
        } else if (nodeType == AuditTrailNodeType.CONSOLIDATION_AREA) {
            if (isAllAreas) {
                itemsWithPermission = WSet.ofAll(JdkCollectionBridge.asYdkObjectIterable(dimAccess.getConsolidationAreaDataModel().getConsolidationAreas()));
            } else {
                WSet permitted = WSet.ofAll(JdkCollectionBridge.asYdkObjectIterable((List) model.get("subsidiaryConsolidationAreas")));
                permitted.injectAll(JdkCollectionBridge.asYdkObjectIterable((List) model.get("consolidationAreas")));
                itemsWithPermission = permitted;
            }
            itemsWithoutPermission = (WSet) WSet.ofAll(JdkCollectionBridge.asYdkObjectIterable(dimAccess.getUnfilteredConsolidationAreaDataModel().getConsolidationAreas())).filter(i -> !itemsWithPermission.contains(i)).collect(WSet.collector());
        }
    }

    private void computeCurrencyPermissions(PanelModel model, DimensionAccess dimAccess) {
        boolean areAllCurrencyConversions = (Boolean) model.get("areAllCurrencyConversions");
        if(areAllCurrencyConversions) {
            // With the flag set, every conversion from the filtered list counts as permitted.
            itemsWithPermission = WSet.ofAll(JdkCollectionBridge.asYdkObjectIterable(dimAccess.createCurrencyConversionList()));
        } else {
            itemsWithPermission = WSet.ofAll(JdkCollectionBridge.asYdkObjectIterable((List) model.get("currencyConversionsies")));
        }
        itemsWithoutPermission = (WSet) WSet.ofAll(JdkCollectionBridge.asYdkObjectIterable(dimAccess.createUnfilteredCurrencyConversionList())).filter(i -> !itemsWithPermission.contains(i)).collect(WSet.collector());
    }

}

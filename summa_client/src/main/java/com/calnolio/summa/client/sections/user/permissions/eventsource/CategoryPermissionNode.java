/*
 * Represents one category of missing objects as the middle level of a three-level read-only tree:
 * the root holds categories, and each category holds object leaves. The constructor asks the
 * snapshot for the missing object IDs of its category, wraps each ID and its name in a view, and
 * builds one leaf per object. It then sorts the leaves by display name under the current locale's
 * format context. The category label comes from a fixed table of German names and falls back to
 * the raw category key.
 */
package com.calnolio.summa.client.sections.user.permissions.eventsource;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.user.shared.datamodel.PermissionStoreSnapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.base_locale.BaseLocaleManager;

class CategoryPermissionNode implements PermissionTreeNode {

    /**
     * Maps category keys from the snapshot to display labels. The static block fills it once, and
     * afterwards it is only read by resolveCategoryName.
     */
    private static Map<String, UIName> categoryLabels = new HashMap<>();
    static {
        categoryLabels.put("AccountingAreaAccessPermission", UIName.DE("Buchungskreise"));
        categoryLabels.put("ConsolidationAreaAccessPermission", UIName.DE("Konsolidierungskreise"));
        categoryLabels.put("ConsolidatableHierarchyAccessPermission", UIName.DE("Organisationselemente"));
        categoryLabels.put("TimeLevelAccessAndConfigurePermission", UIName.DE("Datenebenen"));
        categoryLabels.put("VirutalDatabaseAccessPermission", UIName.DE("Virtuelle Datenbanken"));
        categoryLabels.put("TreePermissions", UIName.DE("Arbeitsbereiche"));
        categoryLabels.put("HierarchyViewPermissions", UIName.DE("Kontenhierarchien"));
        categoryLabels.put("ValuationLevelDeltaReadAndWritePermissions", UIName.DE("Bewertungsebenen"));
        categoryLabels.put("ValuationLevelGroupReadPermissions", UIName.DE("Bewertungsebenengruppen"));
    }

    private final RootPermissionNode root;
    private final UIName categoryName;
    private final List<ObjectPermissionNode> objects = new ArrayList<>();

    CategoryPermissionNode(RootPermissionNode root, String categoryName, PermissionStoreSnapshot permissions) {
        this.root = root;
        this.categoryName = resolveCategoryName(categoryName);
        // Each leaf gets the raw category key, not the label, because ObjectPermissionNode builds
        // its read and write permissions from that key.
        for (Long affectedObject : permissions.getMissingObjectsByCategory(categoryName)) {
            NameData objectName = permissions.getObjectName(affectedObject);
            IdentifiableView objectView = new IdentifiableView(affectedObject);
            objectView.setNameData(objectName);
            objects.add(new ObjectPermissionNode(this, categoryName, objectView));
        }
        // Sorting runs after every leaf has been added, which fixes the child indices that
        // getChildAt and getIndexOf report from then on.
        objects.sort(objectComparator());
    }

    private Comparator<ObjectPermissionNode> objectComparator() {
        // The locale format context is fetched on each comparison, so the order follows whatever
        // context is active while the constructor runs.
        return (view1, view2) -> DisplayDataFormatContextManager.compare(view1.getView().getNameData(), view2.getView().getNameData(), DisplayDataFormatContextManager.getDisplayDataFormatContext(BaseLocaleManager.getDataFormatContext()));
    }

    @Override
    public PermissionTreeNode getParent() {
        return root;
    }

    @Override
    public int getChildCount() {
        return objects.size();
    }

    @Override
    public PermissionTreeNode getChildAt(int index) {
        return objects.get(index);
    }

    @Override
    public int getIndexOf(PermissionTreeNode objectValue) {
        // Only object leaves can be children of a category, so any other node type yields -1
        // without searching the list.
        if (objectValue instanceof ObjectPermissionNode)
            return objects.indexOf(objectValue);
        else
            return -1;
    }

    public UIName getCategoryName() {
        return this.categoryName;
    }

    private static UIName resolveCategoryName(String categoryName) {
        // An unlisted key gets NIL here and is then replaced by a global name built from the key
        // itself. For example, "TreePermissions" shows its table label, while an unlisted
        // "FooPermission" is shown as its own key.
        UIName name = categoryLabels.getOrDefault(categoryName, UIName.NIL);
        return name.isNIL() ? UIName.GLOBAL(categoryName) : name;
    }
}

/*
 * The top of the permission tree, with a null parent. It builds one category node for each
 * missing-object category in the snapshot. It then sorts the categories by their shown label under
 * the current locale format context.
 */
package com.calnolio.summa.client.sections.user.permissions.eventsource;

import com.calnolio.user.shared.datamodel.PermissionStoreSnapshot;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_locale.BaseLocaleManager;

class RootPermissionNode implements PermissionTreeNode {

    private final List<CategoryPermissionNode> categories = new ArrayList<>();

    RootPermissionNode(PermissionStoreSnapshot permissions) {
        // Each category's constructor reads its own objects from the same snapshot, so the whole
        // tree is built inside this loop.
        for (String deletedCategory : permissions.getMissingObjectCategories())
            categories.add(new CategoryPermissionNode(this, deletedCategory, permissions));
        // Sorting uses the resolved label, not the key, so the order matches what the user sees.
        // It runs after every category has been added, which fixes the indices that getChildAt and
        // getIndexOf use.
        categories.sort((category1, category2) -> category1.getCategoryName().compareTo(category2.getCategoryName(), DisplayDataFormatContextManager.getDisplayDataFormatContext(BaseLocaleManager.getDataFormatContext())));
    }

    @Override
    public PermissionTreeNode getParent() {
        return null;
    }

    @Override
    public int getChildCount() {
        return categories.size();
    }

    @Override
    public PermissionTreeNode getChildAt(int index) {
        return categories.get(index);
    }

    @Override
    public int getIndexOf(PermissionTreeNode objectValue) {
        if (objectValue instanceof CategoryPermissionNode)
            return categories.indexOf(objectValue);
        else
            return -1;
    }
}

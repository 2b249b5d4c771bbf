/*
 * Presents the apps tree from the AppsDataModelGenerator data model as a tree selection field,
 * filtered so that only suitable app nodes remain visible. A validator then allows only
 * DefaultBlueprint nodes with the SINGLE license type to be chosen, raising a SelectionException
 * with a message otherwise. The filtered view model is activated and deactivated together with the
 * field.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.common.ide.nodes.mainclasses.LicenseType;
import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.selection.DefaultSelectionModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.combobox.TreeSelectionValidator;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;
import com.calnolio.sarah.client.apps.AppsUtils;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.sarah.client.view.viewfiltertreemodel.ShowInvalidParentIfAtLeastOneChildIsValidStructureBehavior;
import com.calnolio.sarah.client.view.viewfiltertreemodel.TreeElementFilter;
import com.calnolio.sarah.client.view.viewfiltertreemodel.ViewFilterTreeViewModelDecorator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.datamodel.app.AppsDataModelGenerator;

import java.util.List;
import java.util.function.Supplier;

import ln.base_data.i18n.UIText;
import ln.base_data.uri.URI;

public class LicenseAppTreeSelectionField extends TreeSelectionField {

    private final AbstractLNTreeTableViewModel filteredTreeModel;
    private final DefaultTreeSelectionFieldModel selectionFieldModel;

    LicenseAppTreeSelectionField(Supplier<List<URI>> excludedAppsSupplier) {
        TreeViewModel treeModel = new TreeViewModel((TreeDataModel) DataModelAccess.get(AppsDataModelGenerator.class));
        // A node is hidden if it is a folder below the root, lies below the other-programs folder,
        // is marked deprecated, is a DefaultBlueprint without SINGLE licensing, or has a URI the
        // supplier excludes. All other nodes pass.
        TreeElementFilter filter = node -> {
            if (node instanceof FolderTreeDataNode && node.getParent() != null) {
                // hide folders below the root
                return false;
            }
            if (AppsUtils.isBelowOtherProgramsFolder(node)) {
                return false;
            }
            if (Boolean.TRUE.equals(node.getUserObject("deprecated"))) {
                // skip deprecated apps
                return false;
            }
            if (node.getDelegateClass().equals("com.calnolio.sarah.database.apps.DefaultBlueprint")
                    && node.getUserObject(LicenseType.class.getName()) != LicenseType.SINGLE) {
                return false;
            }
            // The supplier is called for each node the filter evaluates, not once per build.
            if (excludedAppsSupplier.get().contains(node.getUserObject("URI"))) {
                return false;
            }
            return true;
        };
        // The structure behaviour given here decides how parents that fail the filter are treated
        // when some of their children pass.
        this.filteredTreeModel = new ViewFilterTreeViewModelDecorator(
                treeModel,
                filter,
                ShowInvalidParentIfAtLeastOneChildIsValidStructureBehavior.LOGIC);

        // Must run after filteredTreeModel is assigned, because createSelectionFieldModel wraps
        // that field and would otherwise receive null.
        selectionFieldModel = createSelectionFieldModel();
        selectionFieldModel.setObjectSelectionDelegate(new DefaultSelectionModel());
        setTreeSelectionFieldModel(selectionFieldModel);
    }

    @Override
    public void activate() {
        // The filtered model is activated before the field so its data is live when the field
        // starts; deactivate reverses this in the same order.
        filteredTreeModel.activate();
        super.activate();
    }

    @Override
    public void deactivate() {
        filteredTreeModel.deactivate();
        super.deactivate();
    }

    private DefaultTreeSelectionFieldModel createSelectionFieldModel() {
        // The popup size is stored per user view config under this class's simple name.
        setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController(getClass().getSimpleName(), getUIScaleContext()));

        DefaultTreeSelectionFieldModel model =
               new DefaultTreeSelectionFieldModel(new SortedLNTreeTableModel(filteredTreeModel), new NodeFormatModel(), null, true);
        model.setSelectionValidator(createSelectionValidator(model));
        return model;
    }

    private TreeSelectionValidator createSelectionValidator(DefaultTreeSelectionFieldModel model) {
        return p -> {
            // An empty path is accepted, so the selection can be cleared.
            if (TreeSelectionFieldTreePath.EMPTY.equals(p)) {
                return;
            }

            // Root folders can remain visible, so the check is repeated here: anything other than
            // a TreeDataNode with the DefaultBlueprint delegate and SINGLE license type is
            // rejected.
            final Object selectedObj = model.toObject(p);
            // Only blueprints with the single license type may be selected
            if (!(selectedObj instanceof TreeDataNode) ||
                    !((TreeDataNode) selectedObj).getDelegateClass().equals("com.calnolio.sarah.database.apps.DefaultBlueprint") ||
                    ((TreeDataNode) selectedObj).getUserObject(LicenseType.class.getName()) != LicenseType.SINGLE) {
                throw new SelectionException(UIText.textDE("Bitte w\u00e4hlen Sie einen Bauplan mit dem Lizenzierungstyp '%1'!")
                                                 .param("%1", LicenseType.SINGLE.getDisplayName())
                                                 .build());
            }
        };
    }
}

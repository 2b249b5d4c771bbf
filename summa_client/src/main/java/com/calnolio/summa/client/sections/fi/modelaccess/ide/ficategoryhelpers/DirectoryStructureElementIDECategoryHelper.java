/*
 * Supplies the directory structure category's selection field and checks whether a tree node is an
 * accepted directory structure. Both paths build a DirectoryStructureSelectionConfig from the
 * category helper. The selection field also loads all directory structures from the workspace
 * manager servlet, drops NIL paths and sorts the rest. Validation runs through checkSelection
 * against the static validators map. That map's only entry accepts any IdentifiableView as a
 * DirectoryStructure.
 */
package com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.DefaultPopupSizeController;
import com.calnolio.lisa.widgets.combobox.SelectionFieldValidator;
import com.calnolio.lisa.widgets.combobox.SimpleTreeSelectionField;
import com.calnolio.lisa.widgets.util.LocalizedTooltipJComponent;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.Lock;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceAccessFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.workspace.WorkspaceManagerServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;
import com.calnolio.summa.client.sections.fi.modelaccess.SingleDataModelListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.uri.URIPath;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategoryElement;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;
import calnolio.api.dashboard.fidataaccess.FIDataModelAccess;

import org.jetbrains.annotations.NotNull;

public class DirectoryStructureElementIDECategoryHelper extends BaseIDECategoryHelper<URIPath, TreeDataModel> {

    /**
     * Filled only by the static block below, after this initializer has run. Only
     * DirectoryStructure ever gets an entry.
     */
    private static final Map<FICategoryElement, AbstractSelectionFieldConfig.SelectionValidator> validators =
            new HashMap<>();

    public DirectoryStructureElementIDECategoryHelper(FICategoryHelperAbstractUtility faaUtility) {
        super(new SingleDataModelListener(WorkspaceAccessFilteredDataModelGenerator.class), faaUtility);
    }

    @Override
    public boolean validateFICategoryElements(final DataProvider dataProvider,
                                              final FICategoryHelper categoryHelper,
                                              final TreeDataNode identifiable) {
        final DirectoryStructureSelectionConfig selectionConfig = new DirectoryStructureSelectionConfig(categoryHelper);
        // An empty config returns false. Otherwise a null identifiable passes, and a non-null node
        // is accepted only if checkSelection does not throw.
        if(!selectionConfig.isEmpty()) {
            boolean validSelection;
            try {
                selectionConfig.checkSelection(identifiable);
                validSelection = true;
            } catch(SelectionException x) {
                validSelection = false;
            }
            return validSelection;
        }
        return false;
    }

    @NotNull
    @Override
    protected LocalizedTooltipJComponent doCreateSelectionComponent(final UIContext ui,
                                                                    final DashboardDataKey dashboardDataKey,
                                                                    final URIPath parameters,
                                                                    final URIPath value,
                                                                    final DataProvider dataProvider,
                                                                    final FIDataModelAccess modelAccess,
                                                                    final FICategoryHelper fiCategoryHelper,
                                                                    final boolean createSelectionField) {
        final DirectoryStructureSelectionConfig config = configFor(fiCategoryHelper);
        if(config.isEmpty()) {
            return createEmptySelectionField();
        }
        // Fetched from the server on every call. Nodes with a NIL URI path are dropped and the
        // rest are sorted in natural order, which requires the nodes to be Comparable or sorted
        // throws ClassCastException.
        final List<TreeDataNode> directoryStructures = loadDirectoryStructures().stream()
                .filter(n -> !n.getUriPath().isNIL())
                .sorted()
                .collect(Collectors.toList());
        final SimpleTreeSelectionField selectionField = new SimpleTreeSelectionField(
                new DirectoryStructureSelectionConfig(fiCategoryHelper), new Object(), false);
        selectionField.initSelectionField(directoryStructures);
        selectionField.setPopupSizeController(new DefaultPopupSizeController());
        return selectionField;
    }

    @NotNull
    @Override
    protected TreeDataModel getDataModel() {
        // Fails with ClassCastException if the model registered for this generator is not a
        // TreeDataModel.
        return ((TreeDataModel) DataModelAccess
                .get(WorkspaceAccessFilteredDataModelGenerator.class));
    }

    @NotNull
    private DirectoryStructureSelectionConfig configFor(final FICategoryHelper fiCategoryHelper) {
        return new DirectoryStructureSelectionConfig(fiCategoryHelper);
    }

    @NotNull
    private List<TreeDataNode> loadDirectoryStructures() {
        try {
            // Each call opens servlet access with a new Lock. A ServerAccessException is rethrown
            // as an unchecked IllegalStateException, so a server failure propagates out of
            // doCreateSelectionComponent.
            return ServletAccess
                    .get(WorkspaceManagerServlet.class, new Lock(), true)
                        .readAllDirectoryStructures();
        } catch(ServerAccessException x) {
            throw new IllegalStateException(x);
        }
    }

    /**
     * A static nested config with no root. It serves as both the field's configuration and its
     * SelectionFieldValidator.
     */
    private static class DirectoryStructureSelectionConfig extends AbstractSelectionFieldConfig
            implements SelectionFieldValidator {

        DirectoryStructureSelectionConfig(final FICategoryHelper fiCategoryHelper) {
            super(fiCategoryHelper);
        }

        @Override
        public void checkSelection(final Object selection) throws SelectionException {
            // A null selection passes. A non-null one throws with the localized message when
            // isAtLeastOneSelectionValidatorValid rejects it.
            if (selection != null && !isAtLeastOneSelectionValidatorValid(selection)) {
                throw new SelectionException((Data) getErrorMessageByLanguage());
            }
        }

        @NotNull
        @Override
        protected AbstractSelectionFieldConfig.SelectionValidator getSelectionValidator(final FICategoryElement
                                                                                                elementType) {
            // Only DirectoryStructure has an entry; every other element gets null.
            return validators.get(elementType);
        }
    }

    static {
        // Any IdentifiableView counts as a directory structure; no further check is made on it.
        validators.put(FICategoryElement.DirectoryStructure, (node, allToConsider) -> node instanceof IdentifiableView);
    }
}

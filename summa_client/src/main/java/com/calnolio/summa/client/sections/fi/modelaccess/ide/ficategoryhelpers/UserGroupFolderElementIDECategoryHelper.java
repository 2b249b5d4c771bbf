/*
 * Supplies category handling for user, user-group and user-folder elements, looking nodes up in
 * the model built by UserDataModelGenerator. A static map ties each category element to a
 * selection validator. The inner selection config reads from that map, and both
 * validateFICategoryElements and the selection field check candidates through that config's
 * checkSelection. The level handed to the user selection field follows the constraint
 * configuration of the category helper, with Workspace assumed when none is set.
 */
package com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers;

import com.calnolio.common.ide.nodes.ui.fieldrows.details.userGroups.UserGroupFolderConstraintElement;
import com.calnolio.common.ide.nodes.valuesource.FIValueSourceConfiguration;
import com.calnolio.common.ide.nodes.valuesource.fi.model.FIValueSourceConstraintsConfiguration;
import com.calnolio.common.ide.nodes.valuesource.fi.model.UserGroupFolderFIValueSourceConstraintsConfiguration;
import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldWrapper;
import com.calnolio.lisa.widgets.util.LocalizedTooltipJComponent;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.user.UserGroupFolderSelectionFieldConfig;
import com.calnolio.sarah.client.user.UserSelectionField;
import com.calnolio.sarah.shared.communication.datamodel.UserDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;
import com.calnolio.summa.client.sections.fi.modelaccess.SingleDataModelListener;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.uri.URIPath;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategoryElement;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;
import calnolio.api.dashboard.fidataaccess.FIDataModelAccess;

import org.jetbrains.annotations.NotNull;

public class UserGroupFolderElementIDECategoryHelper extends BaseIDECategoryHelper<URIPath, TreeDataModel> {

    /**
     * Filled once in the static block and only read afterwards; an element with no entry gives a
     * null validator.
     */
    private final static Map<FICategoryElement, AbstractSelectionFieldConfig.SelectionValidator> validators = new HashMap<FICategoryElement, AbstractSelectionFieldConfig.SelectionValidator>();

    static {
        validators.put(FICategoryElement.User,
                new JavaClassNameSelectionValidator(
                        "com.calnolio.user.database.model.User",
                        "com.calnolio.sarah.database.model.user.LNConsultingUser"));
        validators.put(FICategoryElement.UserGroup, new JavaClassNameSelectionValidator(
                "com.calnolio.user.database.model.UserGroup"));
        // The folder validator ignores the owner parent and judges the node alone.
        validators.put(FICategoryElement.UserFolder, (node, ownerParent) -> {
            return isSelectableFolder(node);
        });
    }

    /**
     * Only FolderTreeDataNode instances can pass; any other object, null included, is rejected.
     * Example: a folder with id 203 passes.
     */
    private static boolean isSelectableFolder(final Object node) {
        if (node instanceof FolderTreeDataNode) {
            final long id = ((FolderTreeDataNode) node).getObjectID();
            // the folders with ids 200, 201 and 202 are not selectable
            return id != 200L && id != 201L
                    && id != 202L;
        } else {
            return false;
        }
    }

    public UserGroupFolderElementIDECategoryHelper(FICategoryHelperAbstractUtility util) {
        // No full-model flag is passed, so a table value whose key is not found shows the
        // element-missing text, never the no-permission text.
        super(new SingleDataModelListener(UserDataModelGenerator.class), util);
    }

    @Override
    public boolean validateFICategoryElements(DataProvider dataProvider, FICategoryHelper categoryHelper, TreeDataNode pathObject) {
        // Returns true only when the config is non-empty and the node passes checkSelection; since
        // that method lets null through, a null node with a non-empty config counts as valid.
        UserGroupFolderSelectionConfig selectionConfig = new UserGroupFolderSelectionConfig(categoryHelper);
        if (!selectionConfig.isEmpty()) {
            try {
                selectionConfig.checkSelection(pathObject);
                return true;
            } catch (SelectionException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected LocalizedTooltipJComponent doCreateSelectionComponent(UIContext context, DashboardDataKey key,
                                                                 URIPath dataModelAccessKey, URIPath dataModelDataPresenterKey,
                                                                 DataProvider dataProvider,
                                                                 FIDataModelAccess dataModelAccess,
                                                                 FICategoryHelper categoryHelper, boolean isReadOnly) {

        UserGroupFolderSelectionConfig selectionConfig = createSelectionConfig(categoryHelper);
        // With an empty config no user field is built, and an empty placeholder field is returned
        // instead.
        if (selectionConfig.isEmpty()) {
            return createEmptySelectionField();
        }

        UserSelectionField userSelectionField = new UserSelectionField();
        userSelectionField.initSelectionField(new UserGroupFolderSelectionFieldConfig(getUserGroupLevel(selectionConfig)),
                selectionConfig);
        // The wrapper maps cell contents to display values through toCellInfoFunction.
        return new TreeSelectionFieldWrapper(userSelectionField, toCellInfoFunction(categoryHelper));

    }

    @Override
    protected TreeDataModel getDataModel() {
        return (TreeDataModel) DataModelAccess.get(UserDataModelGenerator.class);
    }

    private byte getUserGroupLevel(@NotNull UserGroupFolderSelectionConfig selectionConfig) {
        // Both casts assume the category helper is a value source configuration with
        // user-group-folder constraints; other types raise ClassCastException.
        FIValueSourceConfiguration valueSourceConfiguration = (FIValueSourceConfiguration) selectionConfig.getFiCategoryHelper();
        FIValueSourceConstraintsConfiguration constraintsConfiguration = valueSourceConfiguration.getConstraintsConfiguration();

        // With no constraints configured, Workspace is assumed, which the switch maps to level 1
        // through its default branch.
        final UserGroupFolderConstraintElement userGroupFolderConstraintElement = constraintsConfiguration == null ?
                UserGroupFolderConstraintElement.Workspace :
                ((UserGroupFolderFIValueSourceConstraintsConfiguration) constraintsConfiguration)
                        .getUserGroupFolderConstraintElement();
        // level handed to the user selection field config
        switch (userGroupFolderConstraintElement) {
            // Example: a User constraint gives level 2, UserGroup gives 3, and Workspace or any
            // other element falls to 1.
            case User: {
                return 2;
            }
            case UserGroup: {
                return 3;
            }
            default: {
                return 1;
            }
        }
    }

    @NotNull
    private UserGroupFolderSelectionConfig createSelectionConfig(FICategoryHelper categoryHelper) {
        // A fresh config is built on every call; nothing is cached between field creations.
        return new UserGroupFolderSelectionConfig(categoryHelper);
    }

    private class UserGroupFolderSelectionConfig extends AbstractSelectionFieldConfig implements UserSelectionField.Validator {
        UserGroupFolderSelectionConfig(FICategoryHelper categoryHelper) {
            super(categoryHelper);
        }

        @Override
        protected SelectionValidator getSelectionValidator(FICategoryElement element) {
            // Reads the shared static map, so every config instance sees the same validators.
            return UserGroupFolderElementIDECategoryHelper.validators.get(element);
        }

        @Override
        public void checkSelection(Object objectToCheck) throws SelectionException {
            // Null passes without any check; any other object must satisfy at least one validator,
            // or a SelectionException carrying the message from getErrorMessageByLanguage is
            // thrown.
            if (objectToCheck == null || isAtLeastOneSelectionValidatorValid(objectToCheck)) {
                return;
            }
            throw new SelectionException((Data) getErrorMessageByLanguage());
        }
    }
}

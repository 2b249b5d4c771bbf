/*
 * Gives the accounting area workspace element its REST resource behaviour as default methods.
 * These cover a fixed path segment under the model root, a read handler that fills the response
 * from the element and its surroundings, an update handler and a license check. Both handlers
 * obtain the element through getCastedInstance and cast it, so implementors must yield an
 * AccountingAreaWorkspaceElement. update applies the parent and icon, rejects any description, and
 * then applies the name, in that order.
 */
package com.calnolio.summa.database.model.workspace.rql;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchy;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLWorkspaceElement;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.workspace.AccountingAreaWorkspaceElement;
import com.calnolio.summa.database.model.workspace.rql._message._AccountingAreaWorkspaceRQLCapable;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

public interface AccountingAreaWorkspaceRQLCapable
        extends LicenseModuleCheckerCapable,
        RQLHierarchy<AccountingAreaWorkspaceElement>,
        RQLWorkspaceElement,
        Castable<AccountingAreaWorkspaceElement> {

    @Override
    default URIPathSegment getPathSegment() {
        // The segment is a fixed literal, so unless overridden every implementor resolves to the
        // same path under ModelRoot.
        return URIPathSegment.valueOf("EW");
    }
    
    @Override
    default Resource getParentResource() {
        return ModelRoot.current();
    }
    
    
    @Read
    default void read(_AccountingAreaWorkspaceRQLCapable.Read read) {
        AccountingAreaWorkspaceElement workspace = (AccountingAreaWorkspaceElement) getCastedInstance();
        // The root comes from the accounting area facade of the current SummaRoot, not from the
        // element's own ancestors.
        read.setRoot(SummaRoot.current().getAccountingAreaFacade().getRoot());
        read.setParent((RQLHierarchyElement) ((AccountingAreaWorkspaceElement) getCastedInstance()).getParent());
        read.setLevel(RQLUtil.calculateLevel(workspace, false));
        
        // One UIName feeds three columns. name takes its default value for the current data format
        // context, uiName takes the whole object and anyName a conversion of it, so the three stay
        // consistent.
        UIName uiName = SkinUtil.createUIName(workspace);
        read.setName(uiName.getDefaultValue(BaseLocaleManager.getDataFormatContext()));
        read.setUiName(uiName);
        read.setAnyName(AnyName.valueOf((NameData) uiName));
        read.setIcon(RQLUtil.getSymbol(workspace));
        // The description is the display string of the static DESCRIPTION constant, turned into
        // bytes with the platform default charset by getBytes. It is therefore the same for every
        // instance.
        read.setDescription(Binary.valueOf(DisplayDataFormatContextManager.toDisplayString(
                (Data) AccountingAreaWorkspaceElement.DESCRIPTION).getBytes()));
    }

    
    @Update
    default void update(_AccountingAreaWorkspaceRQLCapable.Update update)
            throws ResourceException {
        AccountingAreaWorkspaceElement workspace = (AccountingAreaWorkspaceElement) getCastedInstance();
        
        // PARENT
        RQLHierarchyElement parent = update.getParent((RQLHierarchyElement) workspace.getParent());
        workspace.setParent((Folder) parent);
        
        // ICON
        Symbol defaultIcon = RQLUtil.getSymbol(workspace);
        // The current symbol is the default, and the setter is handed to
        // RQLParameterUpdateHelper.updateSymbol as a lambda rather than called directly.
        final Symbol icon = update.getIcon(defaultIcon);
        RQLParameterUpdateHelper.updateSymbol(icon, () -> workspace
                .setSymbol(icon));
        
        // DESCRIPTION
        Binary description = update.getDescription(null);
        // Any supplied description is refused, since read always reports the fixed constant. The
        // parent and icon have already been applied by the time this throws.
        if (description != null) {
            throw new IllegalUserActionException((Data) UIText.DE("Die Beschreibung des Arbeitsbereichs 'Buchungskreise' kann nicht bearbeitet werden!"));
        }
        
        // NAME
        UIName defaultName = SkinUtil.createUIName(workspace);
        // The name falls back to the skin-derived UIName, the same source read uses.
        UIName uiName = update.getUiName(defaultName);
        RQLUtil.updateUIName(workspace, uiName);
    }

    default void checkLicenseModule() {
        // Access requires the FI_BASIS module in the current license. The message names the
        // module's technical name and the workspace name.
        LicenseModule module = LicenseModule.FI_BASIS;
        if (!LicenseController.getInstance().getLicense().getLicenseModules().contains(module)) {
            throw new IllegalUserActionException(UIText.textDE(
                    "Ihnen fehlt die Lizenz '%1', um den Arbeitsbereich '%2' verwenden zu können!")
                            .param("%1", (Data) module.getTechnicalName())
                            .param("%2",
                                    ((AccountingAreaWorkspaceElement) getCastedInstance()).getWorkspaceName())
                            .build());
        }
    }
}

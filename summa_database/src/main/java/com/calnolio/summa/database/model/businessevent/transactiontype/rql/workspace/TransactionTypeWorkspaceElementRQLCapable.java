/*
 * Exposes a TransactionTypeWorkspaceElement as a REST resource under the path segment "UW", below
 * the current SummaRoot. checkLicenseModule refuses use unless the FI_BASIS module is licensed.
 * read fills the Read response with the parent path, hierarchy level, names, icon, description and
 * model root. update applies parent, icon and UI name, each falling back to the element's current
 * value when the request omits it, and rejects any description. Both methods work on the element
 * obtained from getCastedInstance.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype.rql.workspace;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLWorkspaceElement;
import com.calnolio.sarah.database.model.workspace.rql.WorkspaceFolderRQLCapable;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.workspace._message._TransactionTypeWorkspaceElementRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.GroupResourceUtil;
import com.calnolio.summa.database.model.workspace.TransactionTypeWorkspaceElement;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.Castable;

import lombok.SneakyThrows;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * Rest interface for {@link TransactionTypeWorkspaceElement}
 */
@SuppressWarnings("UnnecessaryInterfaceModifier")
public interface TransactionTypeWorkspaceElementRQLCapable extends LicenseModuleCheckerCapable, RQLWorkspaceElement, Castable<TransactionTypeWorkspaceElement> {

    public default URIPathSegment getPathSegment() {
        return URIPathSegment.valueOf("UW"); //$NON-NLS-1$
    }

    public default Resource getParentResource() {
        return SummaRoot.current();
    }

    @SneakyThrows
    public default void checkLicenseModule() {
        LicenseModule module = LicenseModule.FI_BASIS;
        if (!LicenseController.getInstance().getLicense().getLicenseModules().contains(module)) {
            // %1 is filled with the module's technical name and %2 with this element's workspace
            // name.
            throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', "
                    + "um den Arbeitsbereich '%2' verwenden zu können!") //$NON-NLS-1$
                    .param("%1", (Data) module.getTechnicalName()).param("%2", getCastedInstance().getWorkspaceName()) //$NON-NLS-1$ //$NON-NLS-2$
                    .build());
        }
    }

    /**
     * Implementation of read operation
     *
     * @param read write response
     */
    @Read
    public default void read(_TransactionTypeWorkspaceElementRQLCapable.Read read) {
        TransactionTypeWorkspaceElement element = getCastedInstance();
        // A null parent is written as URIPath.NIL by the response's parent container.
        read.setParent((RQLHierarchyElement) element.getParent());
        read.setLevel(GroupResourceUtil.getLevelInHierarchy(element));
        // One UIName is built and reused for name, uiName and anyName, so all three columns agree;
        // name takes its default value in the current data format context.
        UIName name = SkinUtil.createUIName(element);
        read.setName(name.getDefaultValue(BaseLocaleManager.getDataFormatContext()));
        read.setUiName(name);
        read.setAnyName(AnyName.valueOf((NameData) name));
        read.setIcon(RQLUtil.getSymbol(element));
        // The description comes from the element's section class rather than from the element
        // itself.
        read.setDescription(RQLUtil.getBinary(element.getSectionClass().getDescription()));
        // The root column points at the current SummaRoot's transaction type model, whichever
        // element is read.
        read.setRoot(SummaRoot.current().getTransactionTypeModel());
    }

    /**
     * Implementation of update operation
     *
     * @param update request data
     * @throws ResourceException In case the update fails.
     */
    @Update
    public default void update(_TransactionTypeWorkspaceElementRQLCapable.Update update) throws ResourceException {
        TransactionTypeWorkspaceElement element = getCastedInstance();
        // The default is the current parent, so a request without "parent" keeps it; a given path
        // is loaded as a resource and must be a WorkspaceFolderRQLCapable for this cast.
        WorkspaceFolderRQLCapable parent = (WorkspaceFolderRQLCapable) update.getParent((RQLHierarchyElement) element.getParent());
        // A null parent detaches the element from its folder.
        element.setParent(parent != null ? (Folder) parent : null);
        // The current symbol is the default, so an omitted icon leaves the symbol as it is.
        Symbol icon = update.getIcon(RQLUtil.getSymbol(element));
        RQLParameterUpdateHelper.updateSymbol(icon, () -> element.setSymbol(icon));

        // the description can't be edited, so any given value is rejected
        Binary description = update.getDescription(null);
        // With null as the default, an absent field yields null, so only a request that carries a
        // description reaches the throw.
        if (description != null) {
            throw new IllegalUserActionException(UIText.DE(
                    "Die Beschreibung des Arbeitsbereichs 'Bewegungsarten' kann nicht bearbeitet werden!"));
        }

        // The default is the element's current skin-derived UI name, so an omitted uiName writes
        // back the same name.
        RQLUtil.updateUIName(element, update.getUiName(SkinUtil.createUIName(element)));
    }
}

/*
 * Exposes the time-level ("Datenebenen") workspace as a REST resource under the current SummaRoot,
 * at the fixed path segment "NT". Read fills the response from the cast workspace element, its
 * section class and the time-level model. Update applies the parent, icon and UI name from the
 * request, with the current values as fallbacks, and rejects any description. checkLicenseModule
 * requires the FI_BASIS license module before the workspace can be used.
 */
package com.calnolio.summa.database.model.workspace.rql;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLWorkspaceElement;
import com.calnolio.sarah.database.model.workspace.rql.WorkspaceFolderRQLCapable;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.workspace.TimeLevelWorkspaceElement;
import com.calnolio.summa.database.model.workspace.rql._message._TimeLevelWorkspaceRQLElement;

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

public interface TimeLevelWorkspaceRQLElement extends RQLWorkspaceElement, Castable<TimeLevelWorkspaceElement>, LicenseModuleCheckerCapable {

    /**
     * Fixed segment, so every implementing element resolves to the same "NT" path below the root
     * resource.
     */
    default URIPathSegment getPathSegment() {
        return URIPathSegment.valueOf("NT");
    }

    /**
     * Parents the resource on the SummaRoot of the current context, so its URI is built below that
     * root.
     */
    default Resource getParentResource() {
        return SummaRoot.current();
    }

    @Read
    default void read(_TimeLevelWorkspaceRQLElement.Read read) {
        TimeLevelWorkspaceElement castedInstance = getCastedInstance();
        // Casts this to FolderElement, so an implementing class that is not a FolderElement fails
        // here with a ClassCastException.
        read.setLevel(RQLUtil.calculateLevel((FolderElement) this, false));
        final UIName uiName = SkinUtil.createUIName(castedInstance);
        // The plain name is the UI name's default value in the locale of the data format context;
        // the full UIName is sent alongside it.
        read.setName(uiName.getDefaultValue(BaseLocaleManager.getDataFormatContext()));
        read.setUiName(uiName);
        // Relies on the UIName also being a NameData; the same value feeds the plain name, the UI
        // name and the any-name.
        read.setAnyName(AnyName.valueOf((NameData) uiName));
        read.setParent((RQLHierarchyElement) castedInstance.getParent());
        read.setIcon(RQLUtil.getSymbol(castedInstance));
        // The description is not stored on the element itself; it comes from its section class,
        // converted by RQLUtil.
        read.setDescription(RQLUtil.getBinary(castedInstance.getSectionClass().getDescription()));
        // The root is always the time-level root folder of the current SummaRoot, whatever this
        // element's parent is.
        read.setRoot(SummaRoot.current().getTimeLevelModel().getTimeLevelRootFolder());
    }

    /**
     * Lombok rethrows checked exceptions from the body without declaring them.
     */
    @SneakyThrows
    @Update
    default void update(_TimeLevelWorkspaceRQLElement.Update update) throws ResourceException {
        TimeLevelWorkspaceElement castedInstance = getCastedInstance();

        // The current parent is the fallback, so a request without a parent leaves the element
        // where it is; the result must be a WorkspaceFolderRQLCapable, else the cast throws.
        WorkspaceFolderRQLCapable parent = (WorkspaceFolderRQLCapable) update.getParent((RQLHierarchyElement) castedInstance.getParent());
        // The result must also be a Folder, since setParent takes a Folder.
        Folder folder = parent != null ? (Folder) parent : null;
        castedInstance.setParent(folder);

        // The current symbol is the fallback, so an omitted icon resolves to the unchanged symbol.
        Symbol icon = update.getIcon(RQLUtil.getSymbol(castedInstance));
        RQLParameterUpdateHelper.updateSymbol(icon, () -> castedInstance.setSymbol(icon));

        // With null as the fallback, a non-null value means the request carried a description, and
        // any such value is rejected.
        Binary description = update.getDescription(null);
        if (description != null) {
            throw new IllegalUserActionException(UIText.DE("Die Beschreibung des Arbeitsbereichs 'Datenebenen' kann nicht bearbeitet werden!"));
        }

        // The name built from the current element is the fallback, so an omitted UI name is
        // written back unchanged.
        RQLUtil.updateUIName(castedInstance, update.getUiName(SkinUtil.createUIName(castedInstance)));
    }

    @SneakyThrows
    default void checkLicenseModule() {
        LicenseModule module = LicenseModule.FI_BASIS;
        // Checks the license of the running server; the message names the module's technical name
        // (%1) and this workspace (%2).
        if (!LicenseController.getInstance().getLicense().getLicenseModules().contains(module)) {
            throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um den Arbeitsbereich '%2' verwenden zu können!")
                    .param("%1", (Data) module.getTechnicalName())
                    .param("%2", getCastedInstance().getWorkspaceName())
                    .build());
        }
    }
}

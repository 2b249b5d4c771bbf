/*
 * Default behaviour for the journal workspace element when it is exposed as an RQL hierarchy node
 * under the model root. An implementer supplies `getCastedInstance`, returning the
 * `JournalWorkspaceElement`, and `read` fills the message from that element. This covers its
 * display names, parent, level, icon and a fixed section description. `checkLicenseModule`
 * requires `FI_BASIS` and names the workspace in its error.
 */
package com.calnolio.summa.database.model.businessevent.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchy;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLWorkspaceElement;
import com.calnolio.summa.database.model.businessevent.rql._message._PostingDirectoriesWorkspaceRQLCapable;
import com.calnolio.summa.database.model.workspace.JournalWorkspaceElement;

import java.util.EnumSet;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Binary;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;

public interface PostingDirectoriesWorkspaceRQLCapable extends
        LicenseModuleCheckerCapable,
        RQLHierarchy<JournalWorkspaceElement>,
        RQLWorkspaceElement,
        Castable<JournalWorkspaceElement> {

    /**
     * A new segment value is created on each call; it is not cached in a field.
     */
    default URIPathSegment getPathSegment() {
        return URIPathSegment.valueOf("UH");
    }

    default Resource getParentResource() {
        return ModelRoot.current();
    }

    @Read
    default void read(_PostingDirectoriesWorkspaceRQLCapable.Read read) {
        JournalWorkspaceElement workspaceElement = getCastedInstance();
        // The `UIName` is computed once and feeds `name`, `uiName` and `anyName`, so all three
        // describe the same name. `name` is its default value in the current data format context.
        UIName uiName = SkinUtil.createUIName(workspaceElement);
        read.setName(uiName.getDefaultValue(BaseLocaleManager.getDataFormatContext()));
        read.setUiName(uiName);
        // This relies on the `UIName` also being a `NameData`; any other type would throw
        // `ClassCastException` here.
        read.setAnyName(AnyName.valueOf((NameData) uiName));
        // The workspace element's parent must be an `RQLHierarchyElement`, or the cast fails.
        read.setParent((RQLHierarchyElement) workspaceElement.getParent());
        read.setLevel(RQLUtil.calculateLevel(workspaceElement, false));
        read.setIcon(RQLUtil.getSymbol(workspaceElement));
        // The description is the section description converted to a display string. It is then
        // encoded with the no-argument `getBytes()`, which uses the platform default charset.
        read.setDescription(Binary.valueOf(DisplayDataFormatContextManager.toDisplayString(JournalWorkspaceElement.JOURNAL_SECTION_DESCRIPTION).getBytes()));
    }

    @Override
    default void checkLicenseModule() {
        LicenseModule lnBasis = LicenseModule.FI_BASIS;
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(lnBasis))) {
            // `passThroughLicenseError` returns its argument unchanged, so the exception thrown is
            // exactly the one built here, naming both the license and the workspace.
            throw passThroughLicenseError(
                    new IllegalUserActionException(
                            UIText.textDE("Ihnen fehlt die Lizenz '%1' um den Arbeitsbereich '%2' verwenden zu können!")
                                    .param("%1", lnBasis.getTechnicalName())
                                    .param("%2", getCastedInstance().getWorkspaceName())
                                    .build()));
        }
    }

    /**
     * Returns the given instance as is, without wrapping or copying it.
     */
    private static IllegalUserActionException passThroughLicenseError(IllegalUserActionException error) {
        return error;
    }
}

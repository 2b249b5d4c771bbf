/*
 * Serves the workspace of the partner dimension at path segment U, with the current root as its
 * parent resource. Read builds a UI name once and derives the plain name, the UI name and the
 * any-name from it. It also sets parent, level, icon, the section class description and the
 * partner root folder. Update changes only the icon and the UI name, each defaulting to the
 * current value. Access depends on whether the partner dimension is enabled, not on a license
 * module.
 */
package com.calnolio.summa.database.model.workspace.rql;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchy;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLWorkspaceElement;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.GroupResourceUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerFolder;
import com.calnolio.summa.database.model.workspace.LegalEntityPartnerWorkspaceElement;
import com.calnolio.summa.database.model.workspace.rql._message._LegalEntityPartnerWorkspaceRQLCapable;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.URIPathSegment;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * Read and update access for a workspace of the partner dimension (see {@link LegalEntityPartnerWorkspaceElement}) via REST.
 */
public interface LegalEntityPartnerWorkspaceRQLCapable extends LicenseModuleCheckerCapable, RQLWorkspaceElement, RQLHierarchy<LegalEntityPartnerWorkspaceElement>, Castable<LegalEntityPartnerWorkspaceElement> {	
	
	@Override
	default URIPathSegment getPathSegment() {
		return URIPathSegment.valueOf("U");
	}
	
	@Override
	default Resource getParentResource() {
		return SummaRoot.current();
	}
	
	@Read
	default void read(_LegalEntityPartnerWorkspaceRQLCapable.Read read)  {
		LegalEntityPartnerWorkspaceElement legalEntityPartnerWorkspace = (LegalEntityPartnerWorkspaceElement) getCastedInstance();

		// One UIName feeds all three name fields, so they cannot differ from each other. The plain
		// name is its default value in the current data format context.
		UIName uiName = SkinUtil.createUIName(legalEntityPartnerWorkspace);
		read.setName(uiName.getDefaultValue(BaseLocaleManager.getDataFormatContext()));
		read.setUiName(uiName);
		read.setAnyName(AnyName.valueOf(uiName));
		// A ClassCastException is thrown here if the parent is not an RQL hierarchy element.
		read.setParent((RQLHierarchyElement) legalEntityPartnerWorkspace.getParent());
		read.setLevel(GroupResourceUtil.getLevelInHierarchy(legalEntityPartnerWorkspace));
		read.setIcon(RQLUtil.getSymbol(legalEntityPartnerWorkspace));
		// The description comes from the section class, not from this workspace instance.
		read.setDescription(RQLUtil.getBinary(legalEntityPartnerWorkspace.getSectionClass().getDescription()));
		// fixed identifier of the partner root folder
		read.setRoot((LegalEntityPartnerFolder) IdentifiableManager.current().getIdentifiableThrowRuntimeException(4202L));
	}
	
	@Update
	default void update(_LegalEntityPartnerWorkspaceRQLCapable.Update update) throws ResourceException {
		LegalEntityPartnerWorkspaceElement legalEntityPartnerWorkspace = (LegalEntityPartnerWorkspaceElement) getCastedInstance();
		
		// The current symbol is the default, so an absent icon sets the same symbol again, and a
		// NIL icon is rejected by the helper.
		Symbol icon = update.getIcon(RQLUtil.getSymbol(legalEntityPartnerWorkspace));
		RQLParameterUpdateHelper.updateSymbol(icon, () -> legalEntityPartnerWorkspace.setSymbol(icon));
		
		// An absent UI name falls back to the current one before RQLUtil.updateUIName applies it.
		UIName uiName = update.getUiName(SkinUtil.createUIName(legalEntityPartnerWorkspace));
		RQLUtil.updateUIName(legalEntityPartnerWorkspace, uiName);
	}
	
	@Override
	default void checkLicenseModule() {		
		// The check passes only while the partner facade reports the partner dimension as enabled.
		// The error message names the workspace.
		if (!SummaRoot.current().getLegalEntityPartnerFacade().isPartnerDimensionEnabled()) {
			throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die notwendige Lizenz, um den Arbeitsbereich '%1' verwenden zu können!")
					.param("%1", ((LegalEntityPartnerWorkspaceElement) getCastedInstance()).getWorkspaceName())
					.build());
		}
	}
}

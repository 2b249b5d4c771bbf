/*
 * Serves the organisation element workspace at path segment OW, with the current root as its
 * parent resource. Read sets parent, names, level, icon, the organisation element root and a
 * description, then completes the row with fillRowData. Update can move the workspace to another
 * folder and change its icon and UI name, with each value defaulting to the current one. Access
 * requires the FI_BASIS license module.
 */
package com.calnolio.summa.database.model.workspace.rql;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchy;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLWorkspaceElement;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.GroupResourceUtil;
import com.calnolio.summa.database.model.workspace.ConsolidationHierarchyWorkspaceElement;
import com.calnolio.summa.database.model.workspace.rql._message._OrganisationElementWorkspaceRQLCapable;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_data.text.URIPathSegment;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

public interface OrganisationElementWorkspaceRQLCapable extends LicenseModuleCheckerCapable, RQLHierarchy<ConsolidationHierarchyWorkspaceElement>, RQLWorkspaceElement, Castable<ConsolidationHierarchyWorkspaceElement> {	
		
	@Override
	default Resource getParentResource() {
		return SummaRoot.current();
	}
	
	@Override
	default URIPathSegment getPathSegment() {
		// The resource path segment for this workspace is OW.
		return URIPathSegment.valueOf("OW");
	}
	
	@Read
	default void read(_OrganisationElementWorkspaceRQLCapable.Read read) throws ResourceException  {
		ConsolidationHierarchyWorkspaceElement organisationElementWorkspace = (ConsolidationHierarchyWorkspaceElement) getCastedInstance();
		
		// A ClassCastException is thrown here if the parent is not an RQL hierarchy element.
		read.setParent((RQLHierarchyElement) organisationElementWorkspace.getParent());
		
		// One UIName feeds the plain name, the UI name and the any-name, so all three match. The
		// plain name uses the current data format context.
		UIName uiName = SkinUtil.createUIName(organisationElementWorkspace);
		read.setName(uiName.getDefaultValue(BaseLocaleManager.getDataFormatContext()));
		read.setUiName(uiName);
		read.setAnyName(AnyName.valueOf(uiName));
		
		read.setLevel(GroupResourceUtil.getLevelInHierarchy(organisationElementWorkspace));
		// The root comes from the organisation element facade, not from walking up this
		// workspace's parents.
		read.setRoot((RQLHierarchyElement) SummaRoot.current().getOrganisationElementFacade().getRoot());
		read.setIcon(RQLUtil.getSymbol(organisationElementWorkspace));
		
		// The description belongs to the class, so every instance reports the same text.
		String description = DisplayDataFormatContextManager.toDisplayString(ConsolidationHierarchyWorkspaceElement.getDescription());
		
		// getBytes without an argument encodes with the platform default charset.
		read.setDescription(Binary.valueOf(description.getBytes()));
		
		read.fillRowData();
	}
	
	@Update
	default void update(_OrganisationElementWorkspaceRQLCapable.Update update) throws ResourceException {
		ConsolidationHierarchyWorkspaceElement organisationElementWorkspace = (ConsolidationHierarchyWorkspaceElement) getCastedInstance();
		
		// Runs on every update. Without a parent in the request, the current parent is set again.
		// A parent that is sent must be a Folder, or the cast throws.
		organisationElementWorkspace.setParent((Folder) update.getParent((RQLHierarchyElement) organisationElementWorkspace.getParent()));
		
		Symbol icon = update.getIcon(RQLUtil.getSymbol(organisationElementWorkspace));
		RQLParameterUpdateHelper.updateSymbol(icon, () -> organisationElementWorkspace.setSymbol(icon));
		
		UIName uiName = update.getUiName(SkinUtil.createUIName(organisationElementWorkspace));
		RQLUtil.updateUIName(organisationElementWorkspace, uiName);
	}
	
	@Override
	default void checkLicenseModule() {
		LicenseModule requiredLicenseModule = LicenseModule.FI_BASIS;
		
		// Throws with the module's technical name and the workspace name when FI_BASIS is missing
		// from the current license.
		if (!LicenseController.getInstance().getLicense().getLicenseModules().contains(requiredLicenseModule)) {
			throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um den Arbeitsbereich '%2' verwenden zu können!")
					.param("%1", requiredLicenseModule.getTechnicalName())
					.param("%2", ((ConsolidationHierarchyWorkspaceElement) getCastedInstance()).getWorkspaceName())
					.build());
		}
	}	
}

/*
 * REST resource manager for organisation folders. It creates folders through the organisation
 * element facade and resolves child path segments to existing elements. It lets users work with
 * folders only while the FI_BASIS licence module matches. The structure permission checks come
 * from OrganisationElementStructurePermissionDependant.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql._message._OrganisationFolderRQLManager;

import java.util.EnumSet;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public class OrganisationFolderRQLManager extends AbstractDynamicRQLResourceManager<OrganisationFolder> implements LicenseModuleCheckerCapable, OrganisationElementStructurePermissionDependant, DefaultObjectGraphMember {

	private static int counter = 0;

	public static String ID = "OrganisationFolderRQLManager";

	public OrganisationFolderRQLManager() {
		super("MS");
	}

	@Create
	public OrganisationElement create(_OrganisationFolderRQLManager.Create a_create) throws ResourceException {

		OrganisationElement parent = (OrganisationElement) a_create.getParent();
		NameAndAttributes name = a_create.getNameAndAttributes();

		// The folder is created with the name cast to NameData. RQLUtil.updateNameAndAttributes
		// then applies the full NameAndAttributes to it, the same call the folder update path
		// uses.
		OrganisationFolder newFolder = SummaRoot.current().getOrganisationElementFacade().createOrganisationFolder(parent, (NameData) name, true);
		RQLUtil.updateNameAndAttributes(newFolder, name);
		return newFolder;
	}

	@Child
	public OrganisationElement getChild(URIPathSegment id) throws OperationException {
		// Looks the segment up via readResource with this manager as the owner and casts the
		// result to OrganisationElement.
		return (OrganisationElement) this.readResource(id, this);
	}

	public void checkLicenseModule() {
		// Throws IllegalUserActionException unless allLicensesMatch accepts the set holding only
		// FI_BASIS. The German message names the module by its technical name.
		LicenseModule requiredModule = LicenseModule.FI_BASIS;

		if (!SarahServerUtil.allLicensesMatch(EnumSet.of(requiredModule))) {
			throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um Ordner im Arbeitsbereich 'Organisationselemente' verwenden zu können!")
				.param("%1", (Data) requiredModule.getTechnicalName()).build());
		}
	}

	public String getIdentificationName() {
		// Returns the same text as the ID field.
		return "OrganisationFolderRQLManager";
	}

	/**
	 * Both further constructors only pass their log or instance constructor element to the
	 * superclass.
	 */
	public OrganisationFolderRQLManager(LogConstructorElement a_element) {
		super(a_element);
	}

	public OrganisationFolderRQLManager(InstanceConstructorElement a_element) {
		super(a_element);
	}
}

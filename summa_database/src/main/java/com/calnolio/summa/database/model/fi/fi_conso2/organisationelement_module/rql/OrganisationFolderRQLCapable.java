/*
 * Default REST behaviour for organisation folders. Domain IDs, the parent resource and the URI
 * path segment all come from the folder manager of the current SummaRoot. The @Read, @Update and
 * @Delete methods map a folder to and from its response and update messages, each working on the
 * OrganisationFolder from getCastedInstance. A folder without a parent is treated as a root whose
 * name comes from the skin.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.rest.DefaultIdentifableBasedResource;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.GroupResourceUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql._message._OrganisationFolderRQLCapable;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.PersistentResource;
import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

public interface OrganisationFolderRQLCapable extends PersistentResource, DefaultIdentifableBasedResource, Castable<OrganisationFolder>, DomainIdentifiable {

	default int createDomainID() {
		return SummaRoot.current().getOrganisationFoldersManager().createDomainID(this.getCastedInstance());
	}

	default void removeDomainID() {
		SummaRoot.current().getOrganisationFoldersManager().removeDomainID(this.getCastedInstance());
	}

	default void registerDomainID() {
		SummaRoot.current().getOrganisationFoldersManager().registerDomainID(this.getCastedInstance());
	}

	default Resource getParentResource() {
		return SummaRoot.current().getOrganisationFoldersManager();
	}

	default URIPathSegment getPathSegment() {
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(this.getCastedInstance().getDomainID()));
	}

	@Read
	default void read(_OrganisationFolderRQLCapable.Read a_res) throws ResourceException {
		OrganisationFolder of = this.getCastedInstance();

		// Root folders show the skin's UI name and send no NameAndAttributes. Other folders show
		// the user-defined name and send the same NameAndAttributes both as the any-name and in
		// full.
		if (of.getChildParentSupport().getParent() == null) {
			a_res.setName(SkinUtil.getUIName(of));
			a_res.setAnyName(AnyName.valueOf((NameData) SkinUtil.createUIName(of)));
		} else {
			a_res.setName(SkinUtil.getUserDefinedName(of));
			NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(of);
			a_res.setAnyName(AnyName.valueOf((NameData) nameAndAttributes));
			a_res.setNameAndAttributes(nameAndAttributes);
		}

		a_res.setParent((RQLHierarchyElement) of.getChildParentSupport().getParent());
		a_res.setLevel(GroupResourceUtil.getLevelInHierarchy(of));
		a_res.setIcon(of.getSymbol());
		a_res.setRowFormat(RQLUtil.getRowFormat(of.getRowFormatID()));
		a_res.setDescription(of.getDescriptionSupport().toBinary());
		a_res.setChildrenIterator(of.getChildParentSupport().getChildIterator());
		a_res.fillRowData();
	}

	@Update
	default void update(_OrganisationFolderRQLCapable.Update a_update) throws ResourceException {
		OrganisationFolder folder = this.getCastedInstance();
		// The current name serves as the default, so an update without a name yields an equal
		// value and skips the rename branch below. Icon and description default to null, and the
		// parent defaults to the current parent.
		NameAndAttributes oldNameAndAttributes = SkinUtil.createNameAndAttributes(folder);
		NameAndAttributes nameAndAttributes = a_update.getNameAndAttributes(oldNameAndAttributes);
		Symbol icon = a_update.getIcon(null);
		OrganisationElement parent = (OrganisationElement) a_update.getParent(folder.getChildParentSupport().getParent());
		Binary description = a_update.getDescription(null);

		// The name check runs before the parent is changed, so whether the folder counts as a root
		// is judged by its parent before this update. A changed name on a root goes to
		// throwFolderRenameException instead of being applied.
		if (!nameAndAttributes.equals(oldNameAndAttributes)) {
			if (folder.getParent() != null) {
				RQLUtil.updateNameAndAttributes(folder, nameAndAttributes);
			} else {
				RQLUtil.throwFolderRenameException();
			}
		}

		// Parent and symbol changes go through RQLParameterUpdateHelper, which receives the setter
		// as a callback; the folder name is passed along with the parent.
		RQLParameterUpdateHelper.updateParent(parent, () -> folder.getChildParentSupport().setParent(parent), folder.getNameAsString());

		RQLParameterUpdateHelper.updateSymbol(icon, () -> folder.setSymbol(icon));

		// A null description means none was sent, so the stored description is kept.
		if (description != null) {
			folder.getDescriptionSupport().setMediaDocument(RQLUtil.toMediaDocument(description));
		}
	}

	@Delete
	default void deleteResource() {
		delete();
	}
}

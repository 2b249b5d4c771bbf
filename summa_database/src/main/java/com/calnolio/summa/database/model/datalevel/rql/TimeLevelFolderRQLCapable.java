/*
 * Serves a time level folder over REST. Domain IDs and the parent resource come from the time
 * level folder manager of the current SummaRoot. A read fills one record with names, parent,
 * level, icon, row format, description and children. An update applies parent, icon, name and
 * description in that order. The root folder, which has no parent, is shown with its UI name and
 * rejects renaming.
 */
package com.calnolio.summa.database.model.datalevel.rql;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.TimeLevelFolder;
import com.calnolio.summa.database.model.datalevel.rql._message._TimeLevelFolderRQLCapable;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.api.rest.exceptions.UpdateException;

public interface TimeLevelFolderRQLCapable extends TimeLevelElementRQLCapable, Castable<TimeLevelFolder>, DomainIdentifiable {


	/**
	 * Creation, removal and registration all pass the cast folder to the same time level folder
	 * manager.
	 */
	public default int createDomainID() {
		return SummaRoot.current().getTimeLevelFolderRestManager().createDomainID(getCastedInstance());
	}
	
	public default void removeDomainID() {
		SummaRoot.current().getTimeLevelFolderRestManager().removeDomainID(getCastedInstance());
	}


	public default void registerDomainID() {
		SummaRoot.current().getTimeLevelFolderRestManager().registerDomainID(getCastedInstance());
	}

	@Override
	public default Resource getParentResource() {
		return SummaRoot.current().getTimeLevelFolderRestManager();
	}

	@Read
	public default void read(_TimeLevelFolderRQLCapable.Read read) throws ResourceException {
		TimeLevelFolder timeLevelFolder = getCastedInstance();
		
		// The root gets its UI name and no name-and-attributes. A non-root folder gets its
		// user-defined name, and its name-and-attributes fill both anyName and the
		// name-and-attributes field.
		if(timeLevelFolder.getParent() == null) {
			read.setName(SkinUtil.getUIName(timeLevelFolder));
			read.setAnyName(AnyName.valueOf((NameData) SkinUtil.createUIName(timeLevelFolder)));
		} else {
			read.setName(SkinUtil.getUserDefinedName(timeLevelFolder));
			NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(timeLevelFolder);
			read.setAnyName(AnyName.valueOf((NameData) nameAndAttributes));
			read.setNameAndAttributes(nameAndAttributes);
		}

		
		// For the root the parent is null, and casting null leaves the record's parent empty.
		read.setParent((RQLHierarchyElement) timeLevelFolder.getParent());
		read.setLevel(RQLUtil.calculateLevel(timeLevelFolder, false));
		read.setIcon(RQLUtil.getSymbol(timeLevelFolder));
		read.setRowFormat(RQLUtil.getRowFormat(timeLevelFolder.getRowFormatID()));
		read.setDescription(RQLUtil.getBinary(timeLevelFolder.getMediaDocument()));
		// The children are copied into a new list first, so the iterator walks that copy rather
		// than the folder's own collection.
		read.setChildrenIterator(timeLevelFolder.getChildren().stream().map(e -> ((RQLHierarchyElement) e)).collect(Collectors.toList()).iterator());
		read.fillRowData();
	}

	@Update
	public default void update(_TimeLevelFolderRQLCapable.Update update) throws ResourceException {
		TimeLevelFolder folder = getCastedInstance();
		/*
		 * parent
		 */
		TimeLevelFolderRQLCapable parent = (TimeLevelFolderRQLCapable) update.getParent((RQLHierarchyElement) folder.getParent());
		// The folder's current parent is passed as default, so the root keeps its missing parent. The
		// parent check runs before any field is changed, so a rejected parent leaves the folder
		// untouched.
		if ((parent != null || !folder.isRoot()) && !(parent instanceof TimeLevelFolder)) {
			throw new UpdateException(UIText.textDE("Das Element '%1' ist nicht als Elternelement für Datenebenen geeignet!").param("%1", (Data) parent.getName()).build());
		}
		// For the root with no requested parent this cast yields null, and setParent keeps it
		// parentless.
		TimeLevelFolder parentFolder = (TimeLevelFolder) parent;
		folder.setParent(parentFolder);

		/*
		 * icon
		 */
		Symbol om = update.getIcon(null);
		// With no icon in the request the value is null; RQLParameterUpdateHelper decides whether
		// the setter runs.
		RQLParameterUpdateHelper.updateSymbol(om, () -> folder.setSymbol(om));
		
		// The current name-and-attributes is the default, so an absent name equals it and counts
		// as unchanged; only a different value is applied.
		NameAndAttributes undefinedName = SkinUtil.createNameAndAttributes(folder);
		NameAndAttributes name = update.getNameAndAttributes(undefinedName);
		
		boolean hasChanged = !name.equals(undefinedName);
		if (hasChanged) {
			// This checks the parent after it was set above. A rename of a parentless folder goes
			// to RQLUtil's rename exception instead of being applied.
			if (folder.getParent() != null) {
				RQLUtil.updateNameAndAttributes(folder, name);
			} else {	
				RQLUtil.throwFolderRenameException();
			}
		}
		
		/*description*/	
		Binary descriptionOM = update.getDescription(null);
		// A missing description leaves the current one in place.
		if(descriptionOM != null) {
			folder.setDescription(RQLUtil.toMediaDocument(descriptionOM));
		}
	}

	@Delete
	public default void deleteResource() {
		delete();
	}
	
	@Override
	public default boolean hasStructureReadAccess() {
		return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.TimeLevelPermissions.SHOW_TIME_LEVELS);
	}

	public default boolean hasStructureWriteAccess() {
		return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS);
	}
	
}

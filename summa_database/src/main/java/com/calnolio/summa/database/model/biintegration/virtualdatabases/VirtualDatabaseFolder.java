/*
 * Holds virtual databases in a tree: only VirtualDatabaseFolder and VirtualDatabase elements may
 * be inserted, and every child rebuilt from XML becomes a VirtualDatabase. The object with ID 4130
 * always shows a fixed German name instead of its stored one, including when it is loaded from
 * XML. Copies go through the private copy constructor.
 */
package com.calnolio.summa.database.model.biintegration.virtualdatabases;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.summa.database.model.biintegration.AbstractBIIntegrationFolder;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Folder for virtual databases.
 */
public class VirtualDatabaseFolder extends AbstractBIIntegrationFolder implements VirtualDatabaseTreeElement,
		DefaultObjectGraphMember {
	private static int folderCounter = 0;

	public VirtualDatabaseFolder(long objectId, NameData data) {
		super(objectId, data);
	}

	public VirtualDatabaseFolder(NameData data) {
		super(data);
		setNameWithoutFiring(data);
	}

	public VirtualDatabaseFolder(LNElement element) {
		super(element);

		// For object 4130 the name read from XML is overwritten with the fixed name that
		// getNameData returns for this ID.
		if (this.getObjectID() == 4130) {
			forceName(getNameData());
		}
	}

	private VirtualDatabaseFolder(VirtualDatabaseFolder folder) {
		super(folder);
	}

	@Override
	@NotNull
	public NameData getNameData() {
		// Only object 4130 gets the fixed name. Every other folder falls back to its stored name
		// data.
		if (this.getObjectID() == 4130L) {
			return (NameData) UIName.DE("Virtuelle Datenbanken");
		} else {
			return super.getNameData();
		}
	}

	@Override
	public String getNameAsString() {
		// Goes through getNameData, so the fixed name for object 4130 also reaches the display
		// string.
		return DisplayDataFormatContextManager.toDisplayString(getNameData());
	}

	protected HelpID getFolderElementHelpID() {
		// A folder without a parent, the root, has no help ID. Nested folders use "GroupElements".
		if (getParent() == null)
			return null;
		return HelpID.create("GroupElements");
	}

	protected void validate(FolderElement element) throws IllegalUserActionException {
		// Insertion is allowed only for these two types. Any other element is rejected with a
		// message naming it.
		if (element instanceof VirtualDatabaseFolder) {
			return;
		} else if (element instanceof VirtualDatabase) {
			return;
		}
		throw new IllegalUserActionException(UIText.textDE(
				"Das Element '%1' kann nicht eingef\u00fcgt werden, da es kein "
						+ "Virtual Database-Element ist!").param("%1", element.getName()).build());
	}

	@Override
	protected FolderElement createChildByXMLElement(LNElement xmlElement) {
		// Each child read from XML is built as a VirtualDatabase, whatever the element holds.
		return new VirtualDatabase(xmlElement);
	}

	protected int getRootFolderListIndex() {
		return 1;
	}

	@Override
	protected VirtualDatabaseFolder createFolderCopy() {
		// Used by the superclass copy logic, so copies keep the concrete VirtualDatabaseFolder
		// type.
		return new VirtualDatabaseFolder(this);
	}

	protected void enrichChildXMLElement(LNElement xmlElement, FolderElement folderElement) {
	}

	public VirtualDatabaseFolder(LogConstructorElement element) {
		super(element);
	}

	public VirtualDatabaseFolder(InstanceConstructorElement element) {
		super(element);
	}
}

/*
 * Folder type for the tree of valuation level groups. It accepts only ValuationLevelGroup and
 * nested ValuationLevelGroupFolder children, requires a parent of its own type, and rebuilds its
 * XML children as groups. The constructors at the top all call handleDomainID after the superclass
 * has stored the IDs and name. The folder with object-ID 1126, the group root that
 * ValuationLevelModel creates, shows a fixed UI name instead of its stored one. getNameAsString
 * formats whatever getNameData returns, so both name paths agree.
 */
package com.calnolio.summa.database.model.datalevel;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.help.HelpID;

import java.util.Map;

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
 * Folder holding all {@link ValuationLevelGroup}s.
 * The name of the root folder is replaced by a UI-Name when retrieved.
 */
public class ValuationLevelGroupFolder extends AbstractValuationLevelFolder implements DefaultObjectGraphMember {

	private static int counter = 0;

	/**
	 * Constructs a new instance of ValuationLevelGroupFolder for the specified objectID and {@link NameData}.
	 */
	public ValuationLevelGroupFolder(Long objectID, NameData nameData) {
		super(objectID, nameData);
		this.handleDomainID();
	}

	public ValuationLevelGroupFolder(Long objectID, int domainID, NameData nameData) {
		super(objectID, domainID, nameData);
		this.handleDomainID();
	}

	public ValuationLevelGroupFolder(LNElement modelRootElement) {
		super(modelRootElement);
		this.handleDomainID();
	}

	public ValuationLevelGroupFolder(NameData nameData) {
		super(nameData);
		this.handleDomainID();
	}

	/**
	 * Copy constructor, private, so in this class it is reached only through createFolderCopy.
	 */
	private ValuationLevelGroupFolder(ValuationLevelGroupFolder original) {
		super(original);
		this.handleDomainID();
	}

	@NotNull
	@Override
	public NameData getNameData() {
		// 1126 equals ValuationLevelModel's groupRootID and the ID initializeWithoutXML gives the
		// group root, so only the root shows the fixed name; every other folder returns its stored
		// name.
		if (this.getObjectID() == 1126L) {
			return UIName.DE("Bewertungsebenengruppen");
		} else {
			return super.getNameData();
		}
	}

	@Override
	public String getNameAsString() {
		// Goes through getNameData rather than the stored name, so the root's fixed UI name also
		// appears in the string form.
		return DisplayDataFormatContextManager.toDisplayString(this.getNameData());
	}

	
	public short getChangeEventCategoryID() {
		return 104;
	}

	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
		Map<String, Object> data = super.getPanelData();
		// The flag is the inverse of isAttributableUpdatable(): it is true when attributes can't
		// be updated. The inherited map is extended in place and then returned.
		data.put("isFolderWithDisableAttributes", !this.isAttributableUpdatable());
		return data;
	}

	@Override
	protected void validateParent(Folder parentFolder) {
		// The inherited checks run first. Then any parent that is not a group folder, for example
		// a ValuationLevelDeltaFolder, is rejected with a user-facing error. If the inherited
		// check lets null through, the instanceof test still rejects it.
		super.validateParent(parentFolder);
		if (!(parentFolder instanceof ValuationLevelGroupFolder)) {
			throw new IllegalUserActionException(UIText.DE("Das Elternelement muss ein Ordner für Bewertungsebenengruppen sein!"));
		}
	}

	
	protected HelpID getFolderElementHelpID() {
		// A folder without a parent, i.e. the root, has no help ID; every nested folder uses the
		// group elements topic.
		if (this.getParent() == null) {
			return null;
		}
		return HelpID.create("GroupElements");
	}

	@Override
	protected ValuationLevelGroupFolder createFolderCopy() {
		return new ValuationLevelGroupFolder(this);
	}

	protected int getRootFolderListIndex() {
		return 0;
	}

	
	protected void validate(FolderElement element) throws IllegalUserActionException {
		// Groups and sub-folders both pass. Anything else, for example a ValuationLevelDelta,
		// raises an error whose text names the element through the %1 parameter.
		if ((element instanceof ValuationLevelGroup)
				|| (element instanceof ValuationLevelGroupFolder)) {
			return;
		}
		throw new IllegalUserActionException(
				UIText.textDE("Das Element '%1' kann nicht eingefügt werden, da es kein Bewertungsebenengruppe-Element ist!")
						.param("%1", element.getName()).build());
	}

	
	@Override
	protected ValuationLevelGroup createChildByXMLElement(LNElement element) {
		// Each XML child element handed to this method is built as a ValuationLevelGroup.
		return new ValuationLevelGroup(element);
	}

	/**
	 * Unlike the other constructors, the two persistence-element constructors do not call
	 * handleDomainID.
	 */
	public ValuationLevelGroupFolder(LogConstructorElement element) {
		super(element);
	}

	public ValuationLevelGroupFolder(InstanceConstructorElement element) {
		super(element);
	}
}

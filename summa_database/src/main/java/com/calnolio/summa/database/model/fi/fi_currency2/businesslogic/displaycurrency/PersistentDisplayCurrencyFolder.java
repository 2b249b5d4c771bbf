/*
 * Models a folder that holds only display currencies and display currency subfolders. The root is
 * recognised by a fixed object ID. It shows a fixed German name, and when restored from XML it
 * receives a fixed domain ID. Children are admitted through validate, and a new parent through
 * validateParent. Both reject foreign types with an IllegalUserActionException. Copying goes
 * through a private copy constructor and never copies children. Most constructors end with the
 * inherited handleDomainID.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.displaycurrency;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrencyFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.AbstractCurrency2Folder;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public final class PersistentDisplayCurrencyFolder extends AbstractCurrency2Folder implements DisplayCurrencyElement, DisplayCurrencyFolder, DefaultObjectGraphMember {

	private static int counter = 0;

	public PersistentDisplayCurrencyFolder(NameData name) {
		super(name, false);
		handleDomainID();
	}

	public PersistentDisplayCurrencyFolder(NameData name, boolean isRoot) {
		super(name, isRoot);
		handleDomainID();
	}

	public PersistentDisplayCurrencyFolder(NameData name, long id, int listIndex) {
		super(name, id, listIndex);
		handleDomainID();
	}

	/**
	 * initRootDomain runs before handleDomainID, so a root restored from XML already carries its
	 * domain ID when handleDomainID runs.
	 */
	public PersistentDisplayCurrencyFolder(LNElement xmlElement) {
		super(xmlElement);
		initRootDomain();
		handleDomainID();
	}

	private PersistentDisplayCurrencyFolder(PersistentDisplayCurrencyFolder originalFolder) {
		super(originalFolder);
		handleDomainID();
	}

	public short getChangeEventCategoryID() {
		return 141;
	}

	@Override
	@NotNull
	public NameData getNameData() {
		// The root always shows this fixed name, whatever name data it was built with.
		if (isRoot()) {
			return UIName.DE("Anzeigewährungen");
		} else {
			return super.getNameData();
		}
	}

	@Override
	public String getNameAsString() {
		// Goes through getNameData so that the root's fixed name is the one displayed.
		return DisplayDataFormatContextManager.toDisplayString(getNameData());
	}

	public void validate(FolderElement element) {
		// The folder itself implements DisplayCurrencyElement, so subfolders of this type pass as
		// well as display currencies.
		if (!(element instanceof DisplayCurrencyElement)) {
			throw new IllegalUserActionException(UIText.DE("Das einzufügende Element ist keine Anzeigewährung!"));
		}
	}

	@Override
	public NotificationKey getNotificationKey() {
		return DisplayCurrencyFolder.NOTIFICATION_KEY;
	}

	@Override
	public boolean isRoot() {
		// Root status here depends only on the object ID, not on the isRoot flag given to the
		// constructor.
		return getObjectID() == 1350;
	}

	@Override
	protected void validateParent(Folder newParent) {
		super.validateParent(newParent);

		// This check runs after the superclass checks, so a parent of any other folder type is
		// refused even if the superclass would accept it.
		if (!(newParent instanceof PersistentDisplayCurrencyFolder)) {
			throw new IllegalUserActionException(UIText.DE("Das Elternelement muss ein Ordner für Anzeigewährungen sein!"));
		}
	}

	protected HelpID getFolderElementHelpID() {
		return null;
	}

	protected int getRootFolderListIndex() {
		return 1;
	}

	@Override
	protected PersistentDisplayCurrencyFolder createFolderCopy() {
		// Uses the private copy constructor, which also runs handleDomainID for the copy.
		return new PersistentDisplayCurrencyFolder(this);
	}

	protected boolean isChildElementCopyable(FolderElement element) {
		return false;	// child elements are never copied
	}

	@Override
	protected FolderElement createChildByXMLElement(LNElement xmlElement) {
		// Every child element found in the XML is rebuilt as a display currency.
		return new PersistentDisplayCurrency(xmlElement);
	}

	private void initRootDomain() {
		// Only the root gets domain ID 3 here; other folders are left unchanged.
		if (isRoot()) {
			setDomainID(3);
		}
	}

	/**
	 * Unlike the other constructors, these two call neither handleDomainID nor initRootDomain.
	 */
	public PersistentDisplayCurrencyFolder(LogConstructorElement element) {
		super(element);
	}

	public PersistentDisplayCurrencyFolder(InstanceConstructorElement element) {
		super(element);
	}
}

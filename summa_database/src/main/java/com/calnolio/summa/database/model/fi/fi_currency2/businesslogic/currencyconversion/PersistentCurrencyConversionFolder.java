/*
 * Models a folder of currency conversion elements inside a persistent folder tree. The root folder
 * is recognised only by the fixed object ID 1324. For the root, the stored name is replaced by a
 * fixed name, and when it is loaded from XML its domain ID is set to 4. Inserted elements must
 * implement CurrencyConversionElement, a new parent must be another folder of this class, and
 * children read from XML are rebuilt as PersistentCurrencyConversion objects. Copies go through
 * the private copy constructor, and no child is reported as copyable.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversionFolder;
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

public final class PersistentCurrencyConversionFolder extends AbstractCurrency2Folder implements CurrencyConversionElement, CurrencyConversionFolder, DefaultObjectGraphMember {
    public PersistentCurrencyConversionFolder(NameData nameData) {
        super(nameData);
        handleDomainID();
    }

    public PersistentCurrencyConversionFolder(NameData nameData, boolean isRoot) {
        super(nameData, isRoot);
        handleDomainID();
    }

    public PersistentCurrencyConversionFolder(NameData name, Long objectId, int rootFolderListIndex) {
        super(name, objectId, rootFolderListIndex);
        handleDomainID();
    }

    /**
     * The root's domain ID is set only after super(element) has restored the object ID that isRoot
     * checks, and before handleDomainID runs.
     */
    public PersistentCurrencyConversionFolder(LNElement element) {
        super(element);
        applyRootDomainID();
        handleDomainID();
    }

    @Override
    @NotNull public NameData getNameData() {
        // The root always reports the fixed name and ignores its stored name data; getNameAsString
        // goes through this method too, so it shows the same name.
        if (isRoot()) {
            return UIName.DE("Wechselkurstabellen (DE:Ordnername)");
        }
        return super.getNameData();
    }

    @Override
    public String getNameAsString() {
        return DisplayDataFormatContextManager.toDisplayString(getNameData());
    }

    public short getChangeEventCategoryID() {
        return (short) 106;
    }

    @Override
    public NotificationKey getNotificationKey() {
        return NOTIFICATION_KEY;
    }

    /**
     * Any element that does not implement CurrencyConversionElement is rejected, and the message
     * names it; this class implements that interface, so nested folders of this class pass.
     */
    public void validate(FolderElement folderElement) throws IllegalUserActionException {
        if (!(folderElement instanceof CurrencyConversionElement)) {
            throw new IllegalUserActionException(UIText.textDE("Das Element '%1' kann nicht eingef\u00fcgt werden, da es kein Wechselkurs-Element ist!").param("%1", folderElement.getName()).build());
        }
    }

    @Override
    public boolean isRoot() {
        // The root folder has a fixed object ID
        return getObjectID() == 1324L;
    }

    /**
     * The superclass checks run first, so their exceptions take precedence over the type check
     * below.
     */
    @Override
    protected void validateParent(Folder newParent) {
        super.validateParent(newParent);

        if (!(newParent instanceof PersistentCurrencyConversionFolder)) {
            throw new IllegalUserActionException(UIText.DE("Das Elternelement muss ein Ordner f\u00fcr Wechselkurstabellen sein!"));
        }
    }

    protected HelpID getFolderElementHelpID() {
        return null;
    }

    protected int getRootFolderListIndex() {
        return 1;
    }

    @Override
    protected PersistentCurrencyConversionFolder createFolderCopy() {
        return new PersistentCurrencyConversionFolder(this);
    }

    /**
     * Returns false for every element, whatever its type.
     */
    protected boolean isChildElementCopyable(FolderElement folderElement) {
        return false;
    }

    @Override
    protected FolderElement createChildByXMLElement(LNElement element) {
        return new PersistentCurrencyConversion(element);
    }

    /**
     * Only the folder whose object ID is 1324 gets domain ID 4; other folders keep whatever the
     * XML constructor restored.
     */
    private void applyRootDomainID() {
        if (isRoot()) {
            setDomainID(4);
        }
    }

    private PersistentCurrencyConversionFolder(PersistentCurrencyConversionFolder original) {
        super(original);
        handleDomainID();
    }

    private static int instanceCounter = 0;

    /*%x ln.imdb-start%*/
    public PersistentCurrencyConversionFolder(LogConstructorElement element) {super(element);}
    public PersistentCurrencyConversionFolder(InstanceConstructorElement element) {super(element);}
    /*%x ln.imdb-end%*/
}

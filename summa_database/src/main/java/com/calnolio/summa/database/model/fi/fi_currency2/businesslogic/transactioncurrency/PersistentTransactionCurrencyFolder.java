/*
 * Folder in the transaction currency tree. Its root is recognised by a fixed object ID and shown
 * under a fixed German name. It accepts only transaction currency elements as children and only
 * another folder of this class as parent, and it builds each child read from XML as a
 * PersistentTransactionCurrency. The two technical transaction currencies held by Currency2Model
 * are kept out of sorting and licensed listing: getSortableChildren drops them, and sort adds them
 * back before delegating. Every constructor except the two ImDB ones calls handleDomainID after
 * the super constructor.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.transactioncurrency;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrencyFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.AbstractCurrency2Folder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.Currency2Model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class PersistentTransactionCurrencyFolder
        extends AbstractCurrency2Folder
        implements TransactionCurrencyElement, TransactionCurrencyFolder, DefaultObjectGraphMember {
    public PersistentTransactionCurrencyFolder(NameData name) {
        super(name);
        handleDomainID();
    }

    public PersistentTransactionCurrencyFolder(NameData name, boolean addHierarchicalElement) {
        super(name, addHierarchicalElement);
        handleDomainID();
    }

    public PersistentTransactionCurrencyFolder(NameData name, Long id, int sortListIndex) {
        super(name, id, sortListIndex);
        handleDomainID();
    }

    /**
     * @param xmlElement if xmlElement represents root, set domain id
     */
    public PersistentTransactionCurrencyFolder(LNElement xmlElement) {
        super(xmlElement);
        // Runs after the super constructor, so isRoot can read the object ID. It also runs before
        // handleDomainID, so the root's domain ID is already assigned when that call runs.
        applyRootDomainID();
        handleDomainID();
    }

    /**
     * creates copy of given instance
     */
    private PersistentTransactionCurrencyFolder(PersistentTransactionCurrencyFolder instance) {
        super(instance);
        handleDomainID();
    }

    public short getChangeEventCategoryID() {
        return 142;
    }

    @Override
    @NotNull
    public NameData getNameData() {
        // Only the root gets the fixed display name; every other folder uses the name it was built
        // with.
        if (isRoot()) {
            return (NameData) UIName.DE("Transaktionswährungen");
        }
        return super.getNameData();
    }

    @Override
    public String getNameAsString() {
        return DisplayDataFormatContextManager.toDisplayString(getNameData());
    }

    public void validate(FolderElement element) {
        if (!(element instanceof TransactionCurrencyElement)) {
            throw new IllegalUserActionException(UIText.DE("Das einzufügende Element ist keine Transaktionswährung!"));
        }
    }

    @Override
    public NotificationKey getNotificationKey() {
        return NOTIFICATION_KEY;
    }

    @Override
    public boolean isRoot() {
        // The root is identified only by this object ID, so getNameData and applyRootDomainID both
        // depend on it.
        return getObjectID() == 1351L;
    }

    @NotNull
    protected Iterator<FolderElement> getLicensedChildren() {
        // Lazily filters the live child iterator: a currency is skipped when it is technical, and
        // any other element passes.
        return new IteratorUtil.FilterIterator<FolderElement>(getChildren().iterator()) {
            @Override
            public boolean accept(FolderElement element) {
                if (element instanceof PersistentTransactionCurrency) {
                    return !((PersistentTransactionCurrency) element).isTechnicalTransactionCurrency();
                }
                return true;
            }
        };
    }

    @Override
    public List<FolderElement> getSortableChildren() {
        // Copies the base list, so removing the two technical currencies does not change the list
        // the superclass returned; remove does nothing for an element that is absent.
        List<FolderElement> result = new ArrayList<>(super.getSortableChildren());
        result.remove(Currency2Model.getCurrent().getTechnicalPercentageTransactionCurrency());
        result.remove(Currency2Model.getCurrent().getTechnicalQuantityTransactionCurrency());
        return result;
    }

    @Override
    public boolean sort(List<FolderElement> newList) {
        // Takes the superclass list, which still includes the technical currencies, not this
        // class's filtered override.
        List<FolderElement> children = super.getSortableChildren();

        PersistentTransactionCurrency technicalPercentageTransactionCurrency = (PersistentTransactionCurrency) Currency2Model
                .getCurrent()
                .getTechnicalPercentageTransactionCurrency();
        PersistentTransactionCurrency technicalQuantityTransactionCurrency = (PersistentTransactionCurrency) Currency2Model
                .getCurrent()
                .getTechnicalQuantityTransactionCurrency();

        // The caller's list comes from getSortableChildren and so lacks the technical currencies.
        // They are appended to the end of newList itself, which changes the caller's list, so
        // super.sort receives every child. Example: the children are EUR, USD, tech percentage and
        // tech quantity, and the caller passes [USD, EUR]; super.sort then gets [USD, EUR, tech
        // percentage, tech quantity].
        if (children.contains(technicalPercentageTransactionCurrency))
            newList.add(technicalPercentageTransactionCurrency);

        if (children.contains(technicalQuantityTransactionCurrency))
            newList.add(technicalQuantityTransactionCurrency);

        return super.sort(newList);
    }

    @Override
    protected void validateParent(Folder parentFolder) {
        super.validateParent(parentFolder);
        // The base checks run first; after them, a parent of any other folder type is refused with
        // IllegalUserActionException.
        if (!(parentFolder instanceof PersistentTransactionCurrencyFolder))
            throw new IllegalUserActionException(UIText.DE(
                    "Das Elternelement muss ein Ordner für Transaktionswährungen sein!"));
    }

    protected HelpID getFolderElementHelpID() {
        return null;
    }

    protected int getRootFolderListIndex() {
        return 0;
    }


    @Override
    protected PersistentTransactionCurrencyFolder createFolderCopy() {
        // Uses the private copy constructor, which also calls handleDomainID.
        return new PersistentTransactionCurrencyFolder(this);
    }

    protected boolean isChildElementCopyable(FolderElement child) {
        // No child is ever reported as copyable.
        return false;
    }

    @Override
    protected FolderElement createChildByXMLElement(LNElement xmlElement) {
        // Each child element read from XML is built as a PersistentTransactionCurrency.
        return new PersistentTransactionCurrency(xmlElement);
    }

    private static int instanceCounter = 0;

    private void applyRootDomainID() {
        if (isRoot()) {
            setDomainID(2); // the root element is explicitly assigned domain id 2
        }
    }

    /**
     * Constructor for ImDB.
     *
     * @param logConstructorElement element needed by the constructor
     */
    public PersistentTransactionCurrencyFolder(LogConstructorElement logConstructorElement) {
        super(logConstructorElement);
    }

    /**
     * Constructor for ImDB.
     *
     * @param instanceConstructorElement element needed by the constructor
     */
    public PersistentTransactionCurrencyFolder(
            InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }
}

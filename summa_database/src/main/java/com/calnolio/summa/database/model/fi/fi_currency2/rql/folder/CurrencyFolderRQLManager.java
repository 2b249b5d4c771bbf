/*
 * Serves currency folders as a REST resource under the short name "OQ", after a check for the
 * FI_BASIS licence. Create validates the parent, then picks the facade's factory by the parent's
 * folder type. It passes only the global element name and applies the full name and attributes
 * afterwards. Read chains the currency facade and its transaction, display and conversion folder
 * trees into one iterator. Each element that is a CurrencyFolderRQLCapable is written to the read
 * message. Structure read and write access depend on the SHOW_CURRENCY and CONFIGURE_CURRENCIES
 * permissions.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.folder;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.folder.FolderElementIteratorTree;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversionFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyFacade;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrencyFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrencyFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.folder._message._CurrencyFolderRQLManager;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.EnumSet;
import java.util.Iterator;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * This manager serves as entrypoint for the currency folders, addressed by a URIPathSegment with the ID 'OQ'.
 *
 */
public final class CurrencyFolderRQLManager extends AbstractDynamicRQLResourceManager<CurrencyFolderRQLCapable> implements LicenseModuleCheckerCapable,
        DefaultObjectGraphMember {

    /**
     * Public, static and not final. Its text matches what getIdentificationName returns.
     */
    public static String ID = "CurrencyFolderRQLManager";

    /** the short name of this manager */
    private static final String SHORT_NAME = "OQ";

    public CurrencyFolderRQLManager() {
        super(SHORT_NAME);
    }

    @Override
    public void checkLicenseModule() {
        // Only FI_BASIS is checked. If it is missing, the exception names the module's technical
        // name in place of %1.
        LicenseModule moduleToCheck = LicenseModule.FI_BASIS;
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(moduleToCheck))) {
            throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um Ordner im Arbeitsbereich 'Währungsumrechnung' verwenden zu können!")
                    .param("%1", (Data) moduleToCheck.getTechnicalName())
                    .build());
        }
    }

    @Child
    public FolderElement getChild(URIPathSegment pathSegment) throws OperationException {
        // Casts the resource resolved for this segment to FolderElement.
        return (FolderElement) readResource(pathSegment, this);
    }

    @Create
    public FolderElement create(_CurrencyFolderRQLManager.Create create) throws ResourceException {
        NameAndAttributes newNameAndAttributes = create.getNameAndAttributes();
        // Only the global element name goes to the facade factory. The full name and attributes
        // are applied once the folder exists.
        Name newName = newNameAndAttributes.getGlobalElementName();
        RQLHierarchyElement parent = create.getParent();
        // Parent presence is validated before the type dispatch, with the new global name passed
        // along.
        IdentifiableUtil.validateParentPresence(parent, (NameData) newNameAndAttributes.getGlobalElementName());

        FolderElement folder;
        // The instanceof checks run in order and the first match wins. A TransactionCurrencyFolder
        // parent, for example, fails the display check and then gets
        // createTransactionCurrencyFolder.
        if(parent instanceof DisplayCurrencyFolder) {
            folder = SummaRoot.current().getCurrencyFacade().createDisplayCurrencyFolder((DisplayCurrencyFolder) parent, (NameData) newName);
        }
        else if(parent instanceof TransactionCurrencyFolder) {
            folder = SummaRoot.current().getCurrencyFacade().createTransactionCurrencyFolder((TransactionCurrencyFolder) parent, (NameData) newName);
        }
        else if(parent instanceof CurrencyConversionFolder) {
            folder = SummaRoot.current().getCurrencyFacade().createCurrencyConversionFolder((CurrencyConversionFolder) parent, (NameData) newName);
        }
        else {
            // Any other parent type is rejected, and no folder is created.
            throw new IllegalUserActionException((Data) UIText.DE("Ordner im Arbeitsbereich 'Währungsumrechnung' können nur unter Ordnern von Transaktionswährungen, Anzeigewährungen oder Wechselkurstabellen angelegt werden."));
        }

        // Runs for every folder created above, so localized names and attributes beyond the global
        // name are set here.
        RQLUtil.updateNameAndAttributes(folder, newNameAndAttributes);
        return folder;
    }

    @Read
    public void read(_CurrencyFolderRQLManager.Read read) {
        // Order of the listing: the facade itself first, then the transaction, display and
        // conversion currency trees.
        IteratorUtil.MultipleIterator iterator = new IteratorUtil.MultipleIterator();
        CurrencyFacade currencyFacade = SummaRoot.current().getCurrencyFacade();
        iterator.addIterator(IteratorUtil.getSingleIterator(currencyFacade));
        iterator.addIterator(IteratorUtil.getTreeIterator(
                (Tree) new FolderElementIteratorTree(currencyFacade.getTransactionCurrencyRoot())));
        iterator.addIterator(IteratorUtil.getTreeIterator(
                (Tree) new FolderElementIteratorTree(currencyFacade.getDisplayCurrencyRoot())));
        iterator.addIterator(IteratorUtil.getTreeIterator(
                (Tree) new FolderElementIteratorTree(currencyFacade.getCurrencyConversionRoot())));

        // The mapping returns null for objects that are not CurrencyFolderRQLCapable and the cast
        // object otherwise.
        Iterator typeFilterIterator = IteratorUtil.getTypeFilterIterator(iterator, object -> {
            if(object instanceof CurrencyFolderRQLCapable) {
                return (CurrencyFolderRQLCapable) object;
            }
            return null;
        });
        while (typeFilterIterator.hasNext()) {
            // The same read message is refilled and written once per folder, so each write emits
            // one entry.
            read.setCurrencyFolderRQLCapable((CurrencyFolderRQLCapable) typeFilterIterator.next());
            read.write();
        }
    }

    @Override
    public String getIdentificationName() {
        return "CurrencyFolderRQLManager";
    }

    @Override
    public boolean hasStructureReadAccess() {
        // Reading the folder structure requires the SHOW_CURRENCY permission.
        return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.CurrencyPermissions.SHOW_CURRENCY);
    }

    @Override
    public boolean hasStructureWriteAccess() {
        // Changing the structure requires CONFIGURE_CURRENCIES, a different permission from
        // reading.
        return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.CurrencyPermissions.CONFIGURE_CURRENCIES);
    }

    /**
     * Passes the log construction element to the superclass; the short name is set only by the
     * no-argument constructor.
     */
    public CurrencyFolderRQLManager(LogConstructorElement logConstructorElement) {
        super(logConstructorElement);
    }

    /**
     * Passes the instance construction element to the superclass.
     */
    public CurrencyFolderRQLManager(InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }
}

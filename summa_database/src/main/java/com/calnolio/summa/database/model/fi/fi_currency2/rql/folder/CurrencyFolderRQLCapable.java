/*
 * Default methods that let a currency folder act as a REST resource. Domain-ID creation, removal
 * and registration all go to the currency folder manager from SummaRoot.current(), which is also
 * the parent resource. The path segment is the encoded domain ID of the cast instance. Read fills
 * the message with names, parent, level, icon, row format and the reportable children. Update
 * moves the folder and applies its name, attributes and icon. Delete goes to delete().
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.folder;

import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.AbstractCurrency2Folder;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.CurrencyRestUtil;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.RQLCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.folder._message._CurrencyFolderRQLCapable;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

public interface CurrencyFolderRQLCapable extends RQLCurrency, Castable<CurrencyFolderRQLCapable>, DomainIdentifiable {

    @Override
    default int createDomainID() {
        // The manager receives getCastedInstance() rather than this, so IDs are tracked against
        // the cast object, and the same object is used by remove, register and getPathSegment.
        return SummaRoot.current().getCurrencyFoldersRestManager().createDomainID((CurrencyFolderRQLCapable) getCastedInstance());
    }

    @Override
    default void removeDomainID() {
        SummaRoot.current().getCurrencyFoldersRestManager().removeDomainID((CurrencyFolderRQLCapable) getCastedInstance());
    }

    @Override
    default void registerDomainID() {
        SummaRoot.current().getCurrencyFoldersRestManager().registerDomainID((CurrencyFolderRQLCapable) getCastedInstance());
    }

    @Override
    default URIPathSegment getPathSegment() {
        // The segment is just the encoded domain ID, so a folder's URI changes whenever the
        // manager assigns it a different ID.
        return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(((CurrencyFolderRQLCapable) getCastedInstance()).getDomainID()));
    }

    @Override
    default Resource getParentResource() {
        // Every folder reports the manager as its REST parent, whatever its parent folder is; the
        // folder parent is sent separately as read.setParent.
        return SummaRoot.current().getCurrencyFoldersRestManager();
    }

    @Read
    default void read(_CurrencyFolderRQLCapable.Read read) throws ResourceException {
        // A folder with no parent takes its name from the skin's UI name, and nameAndAttributes
        // stays unset; other folders report their user-defined name plus name and attributes.
        if(getParent() == null) {
            read.setName(SkinUtil.getUIName(this));
            read.setAnyName(AnyName.valueOf((NameData) SkinUtil.createUIName((Attributable) this)));
        }
        else {
            read.setName(SkinUtil.getUserDefinedName(this));
            NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes((Attributable) this);
            read.setAnyName(AnyName.valueOf((NameData) nameAndAttributes));
            read.setNameAndAttributes(nameAndAttributes);
        }

        read.setParent(CurrencyRestUtil.getParent(this));
        read.setLevel(CurrencyRestUtil.calculateLevel(this));
        read.setIcon(RQLUtil.getSymbol(this));
        // The row format is looked up by the folder's own row format ID.
        read.setRowFormat(RQLUtil.getRowFormat(((AbstractCurrency2Folder) this).getRowFormatID()));

        // Only RQLCurrency children are reported, and technical transaction currencies are
        // skipped. For example, children {subfolder, technical currency, EUR} report only the
        // subfolder and EUR.
        List<RQLCurrency> childrenToReport = new ArrayList<>();
        for(SearchElement child: getChildren()) {
            if(child instanceof RQLCurrency) {
                if(child instanceof  TransactionCurrency &&
                        ((TransactionCurrency) child).isTechnicalTransactionCurrency()) {
                    continue;
                }
                childrenToReport.add((RQLCurrency) child);
            }
        }
        read.setChildrenIterator(childrenToReport.iterator());

        // Runs after every field above has been set.
        read.fillRowData();
    }

    @Update
    default void update(_CurrencyFolderRQLCapable.Update update) throws ResourceException {
        if(getCastedInstance() instanceof AbstractCurrency2Folder) {
            AbstractCurrency2Folder instance = (AbstractCurrency2Folder) getCastedInstance();
            // The parent in the update defaults to the current parent, so an update without a
            // parent keeps the folder where it is.
            AbstractCurrency2Folder parent = (AbstractCurrency2Folder) update.getParent(CurrencyRestUtil.getParent(this));
            instance.setParent(parent);

            // A folder with no parent goes to RQLUtil's rename exception instead of a name change.
            // Otherwise the sent name and attributes apply, defaulting to the current ones.
            if(getParent() == null) {
                RQLUtil.throwFolderRenameException();
            }
            else {
                RQLUtil.updateNameAndAttributes(instance, update.getNameAndAttributes(SkinUtil.createNameAndAttributes(instance)));
            }
            // The icon defaults to null when none is sent, and RQLParameterUpdateHelper decides
            // whether setSymbol runs.
            Symbol newSymbol = update.getIcon(null);
            RQLParameterUpdateHelper.updateSymbol(newSymbol,
                    () -> instance.setSymbol(newSymbol));
        }
        else {
            // Reached when the cast instance is not an AbstractCurrency2Folder; %1 is replaced by
            // its getName_2() value.
            throw new IllegalUserActionException(UIText.textDE("Für das Element '%1' muss das Elternelement ein Ordner für Währungen sein!")
                    .param("%1", (Data) ((CurrencyFolderRQLCapable) getCastedInstance()).getName_2())
                    .build());
        }
    }

    @Delete
    default void deleteResource() {
        // Maps the REST delete operation onto delete().
        delete();
    }
}

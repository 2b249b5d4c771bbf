/*
 * Default methods give every valuation-level folder its REST behaviour. Domain-ID bookkeeping and
 * the parent resource both go to the valuation-level folder manager on the current root, and the
 * path segment is the encoded domain ID. A read fills name, parent, level, icon, description and
 * children before filling the row. An update changes parent, name and attributes, icon and
 * description in that order, and a delete goes to delete().
 */
package com.calnolio.summa.database.model.datalevel.rql;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.rest.DefaultIdentifableBasedResource;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.AbstractValuationLevelFolder;
import com.calnolio.summa.database.model.datalevel.rql._message._ValuationLevelFolderRQLCapable;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

public interface ValuationLevelFolderRQLCapable extends RQLValuationLevelNode, DefaultIdentifableBasedResource,
        ValuationLevelStructureResource, Castable<ValuationLevelFolderRQLCapable>, DomainIdentifiable {

    @Override
    default int createDomainID() {
        // This method and the next two all hand the casted instance to the same manager, so domain
        // IDs are created, removed and registered in one place.
        return SummaRoot.current().getValuationLevelFolderManager().createDomainID(getCastedInstance());
    }

    @Override
    default void removeDomainID() {
        SummaRoot.current().getValuationLevelFolderManager().removeDomainID(getCastedInstance());
    }

    @Override
    default void registerDomainID() {
        SummaRoot.current().getValuationLevelFolderManager().registerDomainID(getCastedInstance());
    }

    @Override
    default Resource getParentResource() {
        return SummaRoot.current().getValuationLevelFolderManager();
    }

    @Override
    default URIPathSegment getPathSegment() {
        // The segment is derived from the domain ID each time, so it changes whenever the domain
        // ID does.
        return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getCastedInstance().getDomainID()));
    }

    @Read
    default void read(_ValuationLevelFolderRQLCapable.Read read) throws ResourceException {
        ValuationLevelFolderRQLCapable folder = getCastedInstance();

        // There are three naming cases. A subroot gets its UI name, an Attributable folder gets
        // its user-defined name plus full name and attributes, and any other folder gets only a
        // plain name with no any-name, attributes or row format.
        if (ValuationLevelRestUtil.isSubRoot(folder)) {
            read.setName(SkinUtil.getUIName(folder));
            read.setAnyName(AnyName.valueOf((NameData) SkinUtil.createUIName(folder)));
            read.setRowFormat(RQLUtil.getRowFormat(((AbstractFolder)folder).getRowFormatID()));
        } else if (folder instanceof Attributable) {
            read.setName(SkinUtil.getUserDefinedName(folder));
            NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes((Attributable) folder);
            read.setAnyName(AnyName.valueOf((NameData) nameAndAttributes));
            read.setNameAndAttributes(nameAndAttributes);
            read.setRowFormat(RQLUtil.getRowFormat(((AbstractFolder)folder).getRowFormatID()));
        } else {
            read.setName(RQLUtil.getName(folder));
        }
        // parent, level, icon, description
        read.setParent(ValuationLevelRestUtil.getParent(folder));
        read.setLevel(ValuationLevelRestUtil.calculateLevel(folder));
        read.setIcon(ValuationLevelRestUtil.getSymbol(folder));
        read.setDescription(ValuationLevelRestUtil.getBinary(folder));

        read.setChildrenIterator(ValuationLevelRestUtil.getChildrenIterator(folder));

        // Called last, once every field above has been set on the read message.
        read.fillRowData();
    }

    @Update
    default void update(_ValuationLevelFolderRQLCapable.Update update) throws ResourceException {
        // The check runs before the cast below, so a non-folder element is rejected by the
        // validator instead of reaching the cast.
        ValuationLevelRestUtil.validateThatElementIsAbstractValuationLevelFolder(getCastedInstance().getNameData(), this);

        AbstractValuationLevelFolder folder = (AbstractValuationLevelFolder) getCastedInstance();

        // parent
        ValuationLevelFolderRQLCapable parent = (ValuationLevelFolderRQLCapable) update.getParent((ValuationLevelFolderRQLCapable) folder.getParent());
        ValuationLevelRestUtil.validateValuationLevelNodeParent(folder.getNameData(), parent);
        folder.setParent(((AbstractValuationLevelFolder) parent));

        // nameAndAttributes

        // do not change the name of a subroot
        if (ValuationLevelRestUtil.isSubRoot(folder)) {
            // A subroot keeps its name; this branch never reaches updateNameAndAttributes.
            RQLUtil.throwFolderRenameException();
        } else {
            // The folder's current name and attributes are the default, so a request without them
            // writes the existing values back.
            RQLUtil.updateNameAndAttributes(folder, update.getNameAndAttributes(SkinUtil.createNameAndAttributes(folder)));
        }

        // icon
        Symbol iconNIL = update.getIcon(null);
        // The icon is applied only when it is present and not NIL, so a NIL icon leaves the
        // current symbol in place; the settability check runs only in that case.
        if (iconNIL != null && !iconNIL.isNIL()) {
            ValuationLevelRestUtil.validateThatIconIsSettable(folder);
            RQLParameterUpdateHelper.updateSymbol(iconNIL, () -> folder.setSymbol(iconNIL));
        }

        // description
        Binary descriptionNIL = update.getDescription(null);
        // Unlike the icon, only null is filtered here, so a NIL description is still passed to
        // toMediaDocument.
        if (descriptionNIL != null) {
            folder.setDescription(RQLUtil.toMediaDocument(descriptionNIL));
        }

    }

    @Delete
    default void deleteResource() {
        delete();
    }

}

/*
 * Exposes a consolidation unit group as a REST resource, with domain IDs and the parent resource
 * both coming from the consolidation unit group manager under SummaRoot.current(). Read fills
 * naming, hierarchy position, level, icon, row format, description and the owning consolidation
 * area, then attaches the child iterator before fillRowData. Update follows the same order as the
 * consolidation area resource: parent, name and attributes, icon, description. It has no currency
 * or exchange rate step, so it never rejects a request for a missing currency.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.GroupResourceUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.RQLConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea._message._ConsolidationUnitGroupRQLCapable;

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

public interface ConsolidationUnitGroupRQLCapable extends
        RQLConsolidationAreaElement,
        Castable<ConsolidationUnitGroup>,
        DomainIdentifiable {

    /**
     * Delegates to the same manager that getParentResource returns, passing the cast group.
     */
    default int createDomainID(){
        return SummaRoot.current().getConsolidationUnitGroupRestManager().createDomainID(this.getCastedInstance());
    }

    default void removeDomainID(){
        SummaRoot.current().getConsolidationUnitGroupRestManager().removeDomainID(this.getCastedInstance());
    }

    default void registerDomainID(){
        SummaRoot.current().getConsolidationUnitGroupRestManager().registerDomainID(this.getCastedInstance());
    }

    @Override
    default URIPathSegment getPathSegment(){
        // Encodes only the domain ID, so a group's URI segment changes only if its domain ID does.
        return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(this.getDomainID()));
    }

    @Override
    default Resource getParentResource() {
        return SummaRoot.current().getConsolidationUnitGroupRestManager();
    }

    /* ====== HTTP METHODS ====== */

    @Read
    default void read(_ConsolidationUnitGroupRQLCapable.Read read) throws ResourceException {
        ConsolidationUnitGroup cug = getCastedInstance();
        read.setName(SkinUtil.getUserDefinedName(cug));
        NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(cug);
        // One NameAndAttributes instance feeds both anyName, through a NameData cast, and
        // nameAndAttributes.
        read.setAnyName(AnyName.valueOf((NameData) nameAndAttributes));
        read.setNameAndAttributes(nameAndAttributes);
        read.setParent((RQLHierarchyElement) cug.getChildParentSupport().getParent());
        read.setLevel(GroupResourceUtil.getLevelInHierarchy(cug));
        read.setIcon(cug.getSymbol());
        read.setRowFormat(RQLUtil.getRowFormat(cug.getRowFormatID()));
        read.setDescription(cug.getDescriptionSupport().toBinary());
        // The owning consolidation area is reported as its own field, separate from the hierarchy
        // parent set above.
        read.setConsolidationArea(cug.getConsolidationArea());

        read.setChildrenIterator(cug.getChildParentSupport().getChildIterator());

        // Runs after the children iterator is attached, as in the consolidation area read.
        read.fillRowData();
    }

    @Update
    default void update(_ConsolidationUnitGroupRQLCapable.Update update) throws ResourceException {
        ConsolidationUnitGroup handle = getCastedInstance();

        // The current parent is the fallback value. RQLParameterUpdateHelper receives the setter
        // as a callback along with the group's name, and the new parent must be a
        // ConsolidationAreaElement for the cast inside it.
        RQLHierarchyElement parent = update.getParent((RQLHierarchyElement) handle.getChildParentSupport().getParent());
        RQLParameterUpdateHelper.updateParent(parent,
                () -> {
                    handle.getChildParentSupport().setParent((ConsolidationAreaElement) parent);
                },
                handle.getNameAsString());

        NameAndAttributes nameAndAttributes = update.getNameAndAttributes(SkinUtil.createNameAndAttributes(handle));
        RQLUtil.updateNameAndAttributes(handle, nameAndAttributes);

        // With null fallbacks, an absent icon reaches updateSymbol as null and an absent
        // description skips the document write.
        Symbol icon = update.getIcon(null);
        RQLParameterUpdateHelper.updateSymbol(icon, () -> handle.setSymbol(icon));
        Binary description = update.getDescription(null);
        if (description != null) {
            handle.getDescriptionSupport().setMediaDocument(RQLUtil.toMediaDocument(description));
        }
    }

    @Delete
    default void deleteResource() {
        // Delete maps directly onto the group's own delete().
        delete();
    }
}

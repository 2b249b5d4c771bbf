/*
 * Supplies default behaviour that lets a cast Group act as an RQL resource. Domain-ID creation,
 * removal and registration, and the parent resource, all go to the group REST manager of
 * SummaRoot.current(). The URI path segment is the encoded domain ID. Read copies the group's own
 * data and its parent into the message, hands over the child iterator and then fills the rows.
 * Update reads each value from the message, falling back to the group's current value where one is
 * given, and applies it through the helper classes. Delete forwards to delete().
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.group;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.Group;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.GroupResourceUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.RQLConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.group._message._GroupRQLCapable;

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

/**
 * RQL interface placed on casted {@link Group} instances.
 */
public interface GroupRQLCapable extends RQLConsolidationAreaElement, Castable<Group>, DomainIdentifiable {

    /**
     * Creation, removal and registration of the domain ID all go to the same group REST manager,
     * always with the cast Group instance.
     */
    @Override
    default int createDomainID() {
        return SummaRoot.current().getGroupRestManager().createDomainID(getCastedInstance());
    }

    @Override
    default void removeDomainID() {
        SummaRoot.current().getGroupRestManager().removeDomainID(getCastedInstance());
    }

    @Override
    default void registerDomainID() {
        SummaRoot.current().getGroupRestManager().registerDomainID(getCastedInstance());
    }

    @Override
    default URIPathSegment getPathSegment() {
        // The segment is derived from getDomainID(), so a group's URI depends on the domain ID
        // registered through the methods above.
        return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getDomainID()));
    }

    @Override
    default Resource getParentResource() {
        // The parent resource is the same manager that owns the domain IDs, which places every
        // group directly under that manager in the URI tree.
        return SummaRoot.current().getGroupRestManager();
    }

    @Read
    default void read(final _GroupRQLCapable.Read message) throws ResourceException {
        final Group instance = getCastedInstance();

        // traversal
        final RQLHierarchyElement parent = (RQLHierarchyElement) instance.getChildParentSupport().getParent_2();

        // Built once and used twice: cast to NameData for the AnyName value, and written unchanged
        // as the nameAndAttributes value.
        final NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(instance);
        // self related information
        message.setName(SkinUtil.getUserDefinedName(instance));
        message.setAnyName(AnyName.valueOf((NameData) nameAndAttributes));
        message.setNameAndAttributes(nameAndAttributes);
        // The parent comes from getParent_2() and is cast to RQLHierarchyElement without a check.
        message.setParent(parent);
        message.setLevel(GroupResourceUtil.getLevelInHierarchy(instance));
        message.setIcon(instance.getSymbol());
        message.setRowFormat(RQLUtil.getRowFormat(instance.getRowFormatID()));
        message.setDescription(instance.getDescriptionSupport().toBinary());

        // traversal information
        message.setChildrenIterator(instance.getChildParentSupport().getChildIterator());
        // Runs after every setter and after the child iterator is handed over, so all values are
        // in the message before rows are written.
        message.fillRowData();
    }

    @Update
    default void update(final _GroupRQLCapable.Update message) throws ResourceException {
        final Group instance = getCastedInstance();

        // we rely on this instance to be an identifiable
        assert instance instanceof DefaultIdentifiable;

        // The current parent is passed as the default, so a message without a parent keeps the
        // existing one; the result is cast to ConsolidationAreaElement.
        final ConsolidationAreaElement parent = (ConsolidationAreaElement) message.getParent((RQLHierarchyElement)instance.getChildParentSupport().getParent_2());

        // The setter is passed as a lambda, so the parent is changed only when the helper runs it;
        // the group's name string is passed as well.
        RQLParameterUpdateHelper.updateParent(parent,
                                              () -> instance.getChildParentSupport().setParent(parent),
                                              instance.getNameAsString());

        // The current name and attributes serve as the default, so a message without this value
        // writes back what the group already has.
        RQLUtil.updateNameAndAttributes(instance, message.getNameAndAttributes(SkinUtil.createNameAndAttributes(instance)));

        // A null default means the helper receives null when the message holds no icon.
        final Symbol icon = message.getIcon(null);
        RQLParameterUpdateHelper.updateSymbol(icon, () -> instance.setSymbol(icon));

        final Binary description = message.getDescription(null);
        // only replace the existing description when the message contains one
        if (description != null) {
            instance.getDescriptionSupport().setMediaDocument(RQLUtil.toMediaDocument(description));
        }
    }

    @Delete
    default void deleteResource() {
        // The REST delete annotation maps to the resource's own delete().
        delete();
    }

}

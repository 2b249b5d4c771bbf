/*
 * Serves groups as an RQL resource. Read walks all groups from the group facade, keeps only those
 * with structure read access, and writes one entry per group through a single shared message.
 * Create resolves the parent, using the facade root when the request gives none. It builds the
 * group with GroupModuleFactory and then applies the full name and attributes. Child lookup goes
 * through readResource by path segment, and checkLicenseModule rejects use unless both required
 * license modules match. The extra constructors pass log and instance construction elements to the
 * superclass.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.group;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.Group;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.GroupModuleFactory;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroupFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.ConsolidationAreaStructurePermissionDependant;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.RQLConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.group._message._GroupRQLManager;

import java.util.EnumSet;
import java.util.function.Consumer;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * RQL group resource manager, responsible for reading and creating groups.
 *
 */
public class GroupRQLManager extends AbstractDynamicRQLResourceManager<Group>
        implements LicenseModuleCheckerCapable, ConsolidationAreaStructurePermissionDependant,
        DefaultObjectGraphMember {

    /**
     * The same text that getIdentificationName returns.
     */
    public static String ID = "GroupRQLManager";

    private static int counter = 0;

    public GroupRQLManager() {
        super("MP");
    }

    /**
     * get all groups with structure read access and their properties
     */
    @Read
    public void read(final _GroupRQLManager.Read message) {
        // The filter iterator keeps only groups for which hasStructureReadAccess is true; each
        // kept group goes to the consumer, one after another in the facade's order.
        IteratorUtil.getFilterIterator(SummaRoot.current().getGroupFacade().getGroups(),
                RQLConsolidationAreaElement::hasStructureReadAccess).forEachRemaining(toReadConsumer(message));
    }

    /**
     * add a new group
     */
    @Create
    public Group create(final _GroupRQLManager.Create message) throws ResourceException {
        // getParent may return null when no parent is sent, which the null check below handles.
        RQLHierarchyElement parentElement = message.getParent();

        // use the root as parent if none is provided
        if (parentElement == null)
            parentElement = (RQLHierarchyElement) SummaRoot.current().getGroupFacade().getRoot();

        // Read after the parent is resolved; a missing value ends the request with a contract
        // violation before any group is created.
        final NameAndAttributes nameAndAttributes = message.getNameAndAttributes();
        // The parent must be a PersistentGroupFolder, whether it came from the request or from the
        // facade root, or the cast fails; only the NameData part of the name goes to the factory.
        final PersistentGroup group = GroupModuleFactory.createGroup((NameData) nameAndAttributes, //
                ((PersistentGroupFolder) parentElement),
                true);

        // Applies the complete name and attributes to the new group, beyond the NameData passed to
        // the factory.
        RQLUtil.updateNameAndAttributes(group, nameAndAttributes);
        return group;
    }

    @Child
    public Group getChild(final URIPathSegment uriPathSegment) throws OperationException {
        // The manager passes itself to readResource and casts the result to Group.
        return (Group) readResource(uriPathSegment, this);
    }

    @Override
    public void checkLicenseModule() {
        // Both LN_BASIS and FI_CONSOLIDATION_2 must match; if either is missing, the German UI
        // text names both modules by their technical names.
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.LN_BASIS, LicenseModule.FI_CONSOLIDATION_2))) {
            throw new IllegalUserActionException(
            		UIText.textDE("Ihnen fehlen die Lizenzen '%1' und '%2', um Konzerne verwenden zu k\u00f6nnen!")
            		.param("%1", (Data) LicenseModule.LN_BASIS.getTechnicalName())
            		.param("%2", (Data) LicenseModule.FI_CONSOLIDATION_2.getTechnicalName())
            		.build());
        }
    }

    /**
     * Every group reuses the same message object: its data is set, then write() is called, so one
     * entry is written per group in iteration order.
     */
    private Consumer<Group> toReadConsumer(final _GroupRQLManager.Read withParameters) {
        return group -> {
            withParameters.setGroupRQLCapable(group);
            withParameters.write();
        };
    }

    @Override
    public String getIdentificationName() {
        return "GroupRQLManager";
    }

    /**
     * Used with log construction elements; it only hands the element to the superclass.
     */
    public GroupRQLManager(final LogConstructorElement dgce) {
        super(dgce);
    }

    /**
     * Used with instance construction elements; like the constructor above, it only passes its
     * argument to the superclass.
     */
    public GroupRQLManager(final InstanceConstructorElement dgce) {
        super(dgce);
    }

}

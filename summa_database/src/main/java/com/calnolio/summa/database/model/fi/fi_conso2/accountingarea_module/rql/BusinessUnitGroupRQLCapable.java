/*
 * Gives persistent business-unit groups a REST/RQL face through default methods covering path,
 * parent resource, domain-ID bookkeeping, read, update, delete and access checks. Each operation
 * starts from getCastedInstance. The parent resource and all domain-ID work go to the same rest
 * manager obtained from SummaRoot. Access combines global legal-entity permissions with a
 * per-object accounting-area permission built from getObjectID, whose boolean is false in read
 * checks and true in write checks.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.rest.DefaultIdentifableBasedResource;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql._message._BusinessUnitGroupRQLCapable;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Symbol;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * RQL representation of {@link PersistentBusinessUnitGroup}.
 * 
 */
public interface BusinessUnitGroupRQLCapable extends DefaultIdentifableBasedResource,
													 Castable<PersistentBusinessUnitGroup>,
													 DomainIdentifiable {

	@Override
    default Resource getParentResource() {
	    return SummaRoot.current().getCostCenterGroupsRestManager();
    }

    @Override
    default URIPathSegment getPathSegment() {
        // The segment comes from the group's domain ID, encoded by the manager class's static
        // helper, rather than from its object ID.
        return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getCastedInstance().getDomainID()));
    }

    @Override
    default int createDomainID() {
        // Creating, registering and removing domain IDs all delegate, with this resource, to the
        // one rest manager that getParentResource also returns.
        return SummaRoot.current().getCostCenterGroupsRestManager().createDomainID(this);
    }

    @Override
    default void registerDomainID() {
        SummaRoot.current().getCostCenterGroupsRestManager().registerDomainID(this);
    }

    @Override
    default void removeDomainID() {
        SummaRoot.current().getCostCenterGroupsRestManager().removeDomainID(this);
    }

	/**
	 * Reads this description.
	 *
	 * @throws ResourceException
	 */
	@Read
	default void read(_BusinessUnitGroupRQLCapable.Read p_rqlInformation) throws ResourceException {
		// The name-and-attributes value is built once and used for both the AnyName and the
		// structured field. The parent and accounting area are cast to their RQL interfaces, so
		// each must implement them. Unlike business units, groups also publish a children
		// iterator; fillRowData runs last, after every field is set.
		PersistentBusinessUnitGroup castedInstance = getCastedInstance();
		p_rqlInformation.setName(SkinUtil.getUserDefinedName(castedInstance));
		NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(castedInstance);
		p_rqlInformation.setAnyName(AnyName.valueOf(nameAndAttributes));
		p_rqlInformation.setNameAndAttributes(nameAndAttributes);
		p_rqlInformation.setParent((RQLHierarchyElement) castedInstance.getChildParentSupport().getParent_2());
        p_rqlInformation.setLevel(RQLUtil.calculateLevel(castedInstance, false));
        p_rqlInformation.setIcon(castedInstance.getSymbol());
        p_rqlInformation.setRowFormat(RQLUtil.getRowFormat(castedInstance.getRowFormatID()));
        p_rqlInformation.setAccountingArea((AccountingAreaRQLCapable) castedInstance.getFinancialArea());
        p_rqlInformation.setPartnersIterator(castedInstance.getLegalEntityPartnerSupport().getLegalEntityPartnerItemSet().iterator());
        p_rqlInformation.setChildrenIterator(castedInstance.getChildParentSupport().getChildIterator());
		p_rqlInformation.fillRowData();
	}

	/**
	 * Updates this description.
	 *
	 * @throws ResourceException
	 */
	@Update
	default void update(_BusinessUnitGroupRQLCapable.Update p_rqlInformation) throws ResourceException {
        PersistentBusinessUnitGroup castedInstance = getCastedInstance();
		// The current parent is passed as the default, so a request without a parent keeps it; the
		// re-parenting lambda casts to AccountingAreaElement and runs only if updateParent invokes
		// it.
		final RQLHierarchyElement parent = p_rqlInformation.getParent((RQLHierarchyElement) castedInstance.getChildParentSupport().getParent_2());
		RQLParameterUpdateHelper.updateParent(parent,
                                              () -> castedInstance.getChildParentSupport().setParent((AccountingAreaElement) parent),
                                              castedInstance.getNameAsString());

		// The same default pattern applies here: the current name and attributes stand in when
		// none are sent, and the result is written back through the shared helper.
		NameAndAttributes nameAndAttributes = p_rqlInformation.getNameAndAttributes(
				SkinUtil.createNameAndAttributes(castedInstance));
		RQLUtil.updateNameAndAttributes(castedInstance, nameAndAttributes);

		// The icon defaults to null rather than to the current symbol, and updateSymbol decides
		// what a null icon leads to.
		Symbol icon = p_rqlInformation.getIcon((Symbol) null);
		RQLParameterUpdateHelper.updateSymbol(icon,
				() -> castedInstance.setSymbol(icon));
	}

	@Delete
	default void deleteResource() {
		// The REST delete maps straight onto the inherited delete.
		delete();
	}

	@Override
	default boolean hasStructureReadAccess() {
		// Either the global SHOW_CONSOLIDATION permission or the per-object read permission is
		// enough.
		return SecurityManager.current().hasPermission(SummaPermissions.LegalEntityPermissions.SHOW_CONSOLIDATION) ||
				   SecurityManager.current().hasPermission(SummaPermissions.createAccountingAreaAccessPermission(getObjectID(), false));
	}

	@Override
	default boolean hasStructureWriteAccess() {
		// Structure write needs global MODIFY_GROUPS_AND_BENS, the permission the manager checks.
		// Otherwise the per-object permission built with true is required.
		return SecurityManager.current().hasPermission(SummaPermissions.LegalEntityPermissions.MODIFY_GROUPS_AND_BENS) ||
					   SecurityManager.current().hasPermission(SummaPermissions.createAccountingAreaAccessPermission(getObjectID(), true));
	}

	@Override
	default boolean hasValueReadAccess() {
		// Value access has no global alternative: only the per-object permission counts, with
		// false for read and true for write.
		return SecurityManager.current().hasPermission(SummaPermissions.createAccountingAreaAccessPermission(getObjectID(), false));
	}

	@Override
	default boolean hasValueWriteAccess() {
		return SecurityManager.current().hasPermission(SummaPermissions.createAccountingAreaAccessPermission(getObjectID(), true));
	}
}

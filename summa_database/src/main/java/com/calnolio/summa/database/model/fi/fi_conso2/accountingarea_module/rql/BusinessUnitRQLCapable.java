/*
 * Gives persistent business units the same REST/RQL treatment as the groups: the encoded domain ID
 * as path, a rest manager from SummaRoot as parent and domain-ID keeper, read and update of name,
 * parent and icon, and delete. It adds a partners child resource under the segment KT and leaves
 * the children iterator out of read. Global structure writes need CREATE_AND_MODIFY_PROFIT_CENTERS
 * rather than the group-editing permission. Read checks build the per-object permission with
 * false, write checks with true.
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
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql._message._BusinessUnitRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.RQLOrganisationReferenceSource;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Symbol;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * RQL representation of {@link PersistentBusinessUnit}.
 * 
 */
public interface BusinessUnitRQLCapable extends Castable<PersistentBusinessUnit>,
												DefaultIdentifableBasedResource,
	                                            RQLOrganisationReferenceSource,
	                                            DomainIdentifiable {

    @Override
    default URIPathSegment getPathSegment() {
        // The path is the unit's domain ID run through the manager class's encoder, not its object
        // ID.
        return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getCastedInstance().getDomainID()));
    }

    @Override
    default Resource getParentResource() {
        return SummaRoot.current().getCostCentersRestManager();
    }

    @Override
    default int createDomainID() {
	    // Domain-ID creation, registration and removal all go, with this resource, to the same
	    // rest manager that getParentResource returns.
	    return SummaRoot.current().getCostCentersRestManager().createDomainID(this);
    }

    @Override
    default void registerDomainID() {
        SummaRoot.current().getCostCentersRestManager().registerDomainID(this);
    }

    @Override
    default void removeDomainID() {
        SummaRoot.current().getCostCentersRestManager().removeDomainID(this);
    }

	/**
	 * Reads this description.
	 * 
	 * @throws ResourceException
	 */
	@Read
	default void read(_BusinessUnitRQLCapable.Read p_rqlInformation) throws ResourceException {
		// Fields are filled in the same order as for groups, except that no children iterator is
		// set; the parent and financial area must implement the RQL interfaces they are cast to,
		// and fillRowData comes last.
		PersistentBusinessUnit castedInstance = getCastedInstance();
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
		p_rqlInformation.fillRowData();
	}

	/**
	 * Updates this description.
	 * 
	 * @throws ResourceException
	 */
	@Update
	default void update(_BusinessUnitRQLCapable.Update p_rqlInformation) throws ResourceException {
        PersistentBusinessUnit castedInstance = getCastedInstance();
        // The current parent is the default, so omitting it keeps the unit in place; the cast to
        // AccountingAreaElement happens only when updateParent runs the lambda.
        final RQLHierarchyElement parent = p_rqlInformation.getParent((RQLHierarchyElement) castedInstance.getChildParentSupport().getParent_2());
        RQLParameterUpdateHelper.updateParent(parent,
                () -> castedInstance.getChildParentSupport().setParent((AccountingAreaElement) parent),
                castedInstance.getNameAsString());

		// When no name is sent, the unit's current name and attributes are used, and the helper
		// writes them back.
		NameAndAttributes nameAndAttributes = p_rqlInformation.getNameAndAttributes(
				SkinUtil.createNameAndAttributes(castedInstance));
		RQLUtil.updateNameAndAttributes(castedInstance, nameAndAttributes);
		// The icon's default is null, not the existing symbol; updateSymbol alone decides how a
		// null value is handled.
		Symbol icon = p_rqlInformation.getIcon((Symbol) null);
		RQLParameterUpdateHelper.updateSymbol(icon,
				() -> castedInstance.setSymbol(icon));
	}

	@Delete
	default void deleteResource() {
		// The REST delete maps directly onto the inherited delete.
		delete();
	}

	@Child("KT")
	default CostCenterPartnersRQLInformation getCostCenterPartnersRestManager() {
		// Each lookup of the KT child goes through getOrCreateInstance with this unit instead of
		// building an object here.
		return CostCenterPartnersRQLInformation.getOrCreateInstance(this);
	}

	@Override
	default boolean hasStructureReadAccess() {
		// Either global SHOW_CONSOLIDATION or the per-object read permission grants structure
		// reads.
		return SecurityManager.current().hasPermission(SummaPermissions.LegalEntityPermissions.SHOW_CONSOLIDATION) ||
					   SecurityManager.current().hasPermission(SummaPermissions.createAccountingAreaAccessPermission(getObjectID(), false));
	}

	@Override
	default boolean hasStructureWriteAccess() {
		// Either a global profit-center permission or the per-object write permission is enough;
		// the group resource accepts MODIFY_GROUPS_AND_BENS here instead.
		return SecurityManager.current().hasPermission(SummaPermissions.LegalEntityPermissions.CREATE_AND_MODIFY_PROFIT_CENTERS) ||
					   SecurityManager.current().hasPermission(SummaPermissions.createAccountingAreaAccessPermission(getObjectID(), true));
	}

	@Override
	default boolean hasValueReadAccess() {
		// Value checks use only the per-object permission, with false here and true for writes,
		// and no global permission can substitute.
		return SecurityManager.current().hasPermission(SummaPermissions.createAccountingAreaAccessPermission(getObjectID(), false));
	}

	@Override
	default boolean hasValueWriteAccess() {
		return SecurityManager.current().hasPermission(SummaPermissions.createAccountingAreaAccessPermission(getObjectID(), true));
	}
}

/*
 * Exposes a ledger group, meaning a general ledger together with its sub ledgers, as a REST
 * resource below the group manager. The path segment is the encoded domain ID of the general
 * ledger, so a group sits at the same segment that its general ledger has under the model manager.
 * Reading fills the message with the group mnemonic and the models belonging to the group.
 */
package com.calnolio.summa.database.model.financial.rql.financialpositionmodel;

import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.financial.rql.ValueHolderRQLUtil;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel._message._FinancialPositionModelGroupRQLCapable;

import java.util.Iterator;

import ln.base_data.text.ID;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.PersistentResource;
import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * 	REST-Ressource für die Gruppierung eines Hauptbuches inkl. seiner Nebenbücher.
 */
public interface FinancialPositionModelGroupRQLCapable
extends Castable<AccountHierarchyGroup>, PersistentResource,
 	FinancialPositionModelStructureWritePermissionable, FinancialPositionModelStructureReadPermissionable {

	public default Resource getParentResource() {

		return SummaRoot.current().getFinancialPositionModelGroupRestManager();
	}

	public default URIPathSegment getPathSegment() {

		int domainID = getCastedInstance().getDomainID();
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(domainID));
	}

	@Read public default void read(_FinancialPositionModelGroupRQLCapable.Read message) throws ResourceException {

		// The model iterator is built by the shared utility from the group, and fillRowData is
		// called only after the ID and the iterator are set.
		AccountHierarchyGroup group = getCastedInstance();
		message.setId(ID.valueOf(group.getGsMnemonic()));
		Iterator<FinancialPositionModelRQLCapable> modelIterator = ValueHolderRQLUtil.createFinancialPositionModelRestCapableIterator(group);
		message.setAccountHierarchiesIterator(modelIterator);
		message.fillRowData();
	}
}

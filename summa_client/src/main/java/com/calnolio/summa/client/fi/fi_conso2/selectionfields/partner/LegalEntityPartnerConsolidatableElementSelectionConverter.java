/*
 * Translates between the tree node picked in a consolidatable-element selection field and the node
 * kept as its target, in both directions. convertSelectionToTarget checks the node's delegate
 * class name. Group and consolidation dimension nodes pass through unchanged. Reference nodes are
 * resolved, through the OID they carry, to the consolidatable node in the accounting area data
 * model. convertTargetToSelectable goes the other way: it maps accounting areas, business units
 * and business unit groups back to the first organisation element that references them. Both
 * directions return null for null input.
 */
package com.calnolio.summa.client.fi.fi_conso2.selectionfields.partner;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.BusinessUnitGroupTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.BusinessUnitTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialUnitGroupTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.AccountingAreaReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.BusinessUnitGroupReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.BusinessUnitReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationGroupTreeDataNode;

import java.util.List;

import ln.base_util.Util;

import org.jetbrains.annotations.Nullable;

public class LegalEntityPartnerConsolidatableElementSelectionConverter implements ConsolidatableElementSelectionFieldConfig.SelectionConverter {

	@Override
	public TreeDataNode convertSelectionToTarget(@Nullable TreeDataNode treeDataNode) {
		// A null node means nothing is selected, so null is returned instead of failing.
		if (treeDataNode == null) {
			return null;
		}
		// Dispatch goes by delegate class name, not by Java type, so each cast below holds only if
		// that name belongs to the node class it is cast to.
		if (Util.equals(treeDataNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationGroup") ||
				Util.equals(treeDataNode.getDelegateClass(), ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION_ELEMENT.getDelegateClassName())
		) {
			return treeDataNode;
		} else if (Util.equals(treeDataNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitGroupReference")) {
			// The reference is swapped for the consolidatable node that its target OID points to.
			long targetOID = ((BusinessUnitGroupReferenceTreeDataNode) treeDataNode).getTargetOID();
			return DimensionAccess.getInstance().getAccountingAreaDataModel().getConsolidatable(targetOID);
		} else if (Util.equals(treeDataNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitReference")) {
			// For business unit references, the OID for the lookup comes from getConsolidatable().
			long targetOID = ((BusinessUnitReferenceTreeDataNode) treeDataNode).getConsolidatable();
			return DimensionAccess.getInstance().getAccountingAreaDataModel().getConsolidatable(targetOID);
		} else if (Util.equals(treeDataNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentAccountingAreaReference") ||
		Util.equals(treeDataNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationAccountingAreaReference")) {
			long targetOID = ((AccountingAreaReferenceTreeDataNode) treeDataNode).getFinancialAreaOID();
			return DimensionAccess.getInstance().getAccountingAreaDataModel().getConsolidatable(targetOID);
		}
		// Any other delegate class is returned unchanged.
		return treeDataNode;
	}

	@Override
	public TreeDataNode convertTargetToSelectable(@Nullable TreeDataNode treeDataNode) {
		if (treeDataNode == null) {
			return null;
		} else if (treeDataNode instanceof AccountingAreaTreeDataNode) {
			return findOrganisationElement(((FinancialAreaTreeDataNode) treeDataNode).getReferenceOIDs());
		} else if (treeDataNode instanceof BusinessUnitTreeDataNode) {
			return findOrganisationElement(((BusinessUnitTreeDataNode) treeDataNode).getReferenceOIDs());
		} else if (treeDataNode instanceof OrganisationGroupTreeDataNode) {
			return treeDataNode;
		} else if (treeDataNode instanceof BusinessUnitGroupTreeDataNode) {
			return findOrganisationElement(((FinancialUnitGroupTreeDataNode) treeDataNode).getReferenceOIDs());
		} else if (Util.equals(treeDataNode.getDelegateClass(), ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION_ELEMENT.getDelegateClassName())) {
			return treeDataNode;
		}
		// Unlike convertSelectionToTarget, which passes unknown nodes through, an unrecognised
		// node is an error here.
		throw new IllegalStateException("snh: unsupported class " + treeDataNode.getClass());
	}

	/**
	 * Only the first OID is looked up, so any further referencing elements are ignored. A null or
	 * empty list gives null, so an unreferenced target has no selectable node.
	 */
	private OrganisationElementTreeDataNode findOrganisationElement(List<Long> organisationElementOIDs) {
		if (organisationElementOIDs == null || organisationElementOIDs.isEmpty()) {
			return null;
		}
		return DimensionAccess.getInstance().getFilteredOrganisationElementDataModel().getTreeDataNodeForOID(organisationElementOIDs.get(0));
	}
}

/*
 * Builds one column group per value provider under the selected legal entity/partner and collects
 * the dimension objects those groups need allocated. A query node takes every value child of the
 * data model root plus a trailing consolidated group. Any other node takes its own value-provider
 * children, or itself when it has no children. Only objects whose getDimension() is non-null go
 * into the returned list, while the groups are added to the parent regardless.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.partner.LegalEntityPartnerUtil;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerValueProviderTreeDataNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A column group generator which builds an individual group for each child value
 * provider of the selected legal entity/partner.
 */
public class LegalEntityPartnerColumnGenerator extends ViewTypeColumnGenerator {

	@Override
	public List<DimObject> fillGroupList(final ColumnGroup parent, final FinancialViewConfigContext context) {
		List<DimObject> dimObjectsToAllocate = new ArrayList<>();
		// Resolves the partner selected in the context to its tree node in the legal
		// entity/partner data model; the rest of the method branches on that node.
		TreeDataNode partnerNode = DimensionAccess.getInstance()
				.getLegalEntityPartnerDataModel()
				.getTreeDataNodeForOID(context.getLegalEntityPartner()
						.getObjectID());
		// For a query the value providers come from the model root, not from the partner node, so
		// every value provider in the model gets a column.
		if (LegalEntityPartnerUtil.isQuery(partnerNode)) {
			for (LegalEntityPartnerValueProviderTreeDataNode vp : DimensionAccess.getInstance()
					.getLegalEntityPartnerDataModel()
					.getValueChildrenList(DimensionAccess.getInstance()
							.getLegalEntityPartnerDataModel()
							.getRoot()
							.getObjectID())) {

				// Objects without a dimension still get a column group but are not returned for
				// allocation.
				if (vp.getDimension() != null) {
					dimObjectsToAllocate.add(vp);
				}
				parent.addItem(new LegalEntityPartnerColumnGroup(vp, context, false));
			}

			// Add an extra additional column to display the consolidated
			// overview
			parent.addItem(new LegalEntityPartnerColumnGroup((DimObject) partnerNode, context, true));
			// The consolidated group is the only one this method builds with consolidatable set to
			// true, and it is added after all value-provider groups.
			if (((DimObject) partnerNode).getDimension() != null) {
				dimObjectsToAllocate.add((DimObject) partnerNode);
			}
		} else {
			// Children of other node types are skipped, so a node whose children are all of other
			// types adds no group.
			for (TreeDataNode childNode : partnerNode.getChildren()) {
				if (childNode instanceof LegalEntityPartnerValueProviderTreeDataNode) {
					if (((DimObject) childNode).getDimension() != null) {
						dimObjectsToAllocate.add((DimObject) childNode);
					}
					parent.addItem(new LegalEntityPartnerColumnGroup(
							(LegalEntityPartnerValueProviderTreeDataNode) childNode, context, false));

				}
			}
			// A leaf partner becomes its own single, non-consolidatable group.
			if (partnerNode.getChildCount() == 0) {
				parent.addItem(new LegalEntityPartnerColumnGroup((DimObject) partnerNode, context, false));
				if (((DimObject) partnerNode).getDimension() != null) {
					dimObjectsToAllocate.add((DimObject) partnerNode);
				}
			}

		}
		return dimObjectsToAllocate;
	}
}

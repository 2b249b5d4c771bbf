/*
 * Builds every gray-comment lookup key for a single-side (master) comment and registers each one
 * with the shared CommentSupport. The enumeration runs twice, once over the value holders of the
 * container's value-holder node and once over those of its reference-parent node. Each pass
 * expands valuation levels, consolidatables and partners into lists, then walks their cross
 * product on a fresh key. Extra keys are added with the fixed transaction-type ID 1514 and partner
 * ID 4203, depending on the container's nodes.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.shared.container.comment.CommentContainer;
import com.calnolio.summa.shared.container.comment.gray.MasterCommentKeyForGray;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerValueProviderTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.util.List;

class MasterCommentGrayEnumerator extends ColumnLookupCache {

	MasterCommentGrayEnumerator(final CommentSupport commentSupport) {
		super(commentSupport);
	}

	void enumerateMasterComments(final CommentContainer financialViewVariableCommentContainer) {
		// The plain value-holder pass runs first and the reference-parent pass second. Each pass
		// builds its own key, so settings from one pass do not carry into the other.
		enumerateMasterCommentsForSide(financialViewVariableCommentContainer, false);
		enumerateMasterCommentsForSide(financialViewVariableCommentContainer, true);
	}

	@SuppressWarnings("unchecked")
	private void enumerateMasterCommentsForSide(final CommentContainer financialViewVariableColumnCommentContainer,
			final boolean forReferenceParent) {
		final List<TreeDataNode> allMasterValueHolderTreeDataNodes;
		final MasterCommentKeyForGray masterCommentKeyForGray = new MasterCommentKeyForGray(financialViewVariableColumnCommentContainer);
		if (forReferenceParent) {
			allMasterValueHolderTreeDataNodes = getAllValueHolders(financialViewVariableColumnCommentContainer.getReferenceParentTreeDataNode());
			// Only the reference-parent pass sets this field, and it sets it to 0.
			masterCommentKeyForGray.setReferenceParentTreeDataNodeOID(0);
		} else {
			allMasterValueHolderTreeDataNodes = getAllValueHolders(financialViewVariableColumnCommentContainer.getValueHolderTreeDataNode());
		}
		final LegalEntityPartnerValueProviderTreeDataNode masterLegalEntityPartnerValueProviderTreeDataNode = financialViewVariableColumnCommentContainer
				.getLegalEntityPartnerValueProviderTreeDataNode();
		final List<ValuationLevelTreeDataNode> allMasterValuationLevelTreeDataNodes = getAllValuationLevels(financialViewVariableColumnCommentContainer
				.getValuationLevelTreeDataNode());
		final List<TreeDataNode> allMasterOeTreeDataNodes = getAllConsolidatables(financialViewVariableColumnCommentContainer.getConsolidatableTreeDataNode());
		final List<TreeDataNode> allMasterPartnerTreeDataNodes = getAllPartners(masterLegalEntityPartnerValueProviderTreeDataNode);
		// A partner node whose ID is 4203 suppresses the extra 4203 key below, because the partner
		// list already comes from that node.
		final boolean containsUnsharedTypeTreeDataNodeInMasterPartners = masterLegalEntityPartnerValueProviderTreeDataNode.getObjectID()==4203L;
		final boolean containsTypeWildcardTransactionInMaster = financialViewVariableColumnCommentContainer.getTransactionTypeTreeDataNode().getObjectID()==1513L;


		for (final TreeDataNode masterValueHolderTreeDataNode : allMasterValueHolderTreeDataNodes) {
			masterCommentKeyForGray.setValueHolderTreeDataNodeOID(masterValueHolderTreeDataNode.getObjectID());
			for (final ValuationLevelTreeDataNode masterValuationLevelTreeDataNode : allMasterValuationLevelTreeDataNodes) {
				masterCommentKeyForGray.setValuationLevelTreeDataNodeOID(masterValuationLevelTreeDataNode.getObjectID());
				for (final TreeDataNode masterOeTreeDataNode : allMasterOeTreeDataNodes) {
					masterCommentKeyForGray.setConsolidatableHierarchyTreeDataNodeOID(masterOeTreeDataNode.getObjectID());
					for (final TreeDataNode masterPartnerTreeDataNode : allMasterPartnerTreeDataNodes) {
						masterCommentKeyForGray.setLegalEntityPartnerTreeDataNodeOID(masterPartnerTreeDataNode.getObjectID());

						// The same mutated key object is passed on every call.
						commentSupport.addMasterComment(masterCommentKeyForGray, financialViewVariableColumnCommentContainer);

						// If the flag is set, each partner produces a second key with transaction
						// type 1514. The field is then reset to 1513, the value the flag found on
						// the container.
						if (containsTypeWildcardTransactionInMaster) {
							masterCommentKeyForGray.setTransactionTypeTreeDataNodeOID(1514L);
							commentSupport.addMasterComment(masterCommentKeyForGray, financialViewVariableColumnCommentContainer);
							masterCommentKeyForGray.setTransactionTypeTreeDataNodeOID(1513L);
						}
					}
					// Runs once per consolidatable after the partner loop, even when the partner
					// list is empty. For example, with two partners, the wildcard flag set and a
					// partner node other than 4203, each consolidatable yields 2 × 2 + 1 = 5 calls
					// per value holder and valuation level.
					if (!containsUnsharedTypeTreeDataNodeInMasterPartners) {
						masterCommentKeyForGray.setLegalEntityPartnerTreeDataNodeOID(4203L);
						commentSupport.addMasterComment(masterCommentKeyForGray, financialViewVariableColumnCommentContainer);
						masterCommentKeyForGray.setLegalEntityPartnerTreeDataNodeOID(masterLegalEntityPartnerValueProviderTreeDataNode.getObjectID());
					}
				}
			}
		}
	}
}

/*
 * Builds every gray-comment lookup key that compares a master position with a comparative one, and
 * passes each key to the shared CommentSupport. It first expands each dimension of the container
 * into a list through the ColumnLookupCache helpers: value holders, valuation levels,
 * consolidatables and partners, with separate lists for the master and comparative sides where the
 * container has them. Nested loops then walk the cross product of these lists and set one key
 * field per level. At the innermost level, and after some loops, extra keys are added by
 * temporarily swapping in the fixed IDs 1514 or 4203 and then restoring the field.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.shared.container.comment.ComparativeCommentContainer;
import com.calnolio.summa.shared.container.comment.gray.ComparativeCommentKeyForGray;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerValueProviderTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.util.List;

class ComparativeCommentGrayEnumerator extends ColumnLookupCache {

	ComparativeCommentGrayEnumerator(final CommentSupport commentSupport) {
		super(commentSupport);
	}

	@SuppressWarnings("unchecked")
	void enumerateComparativeComments(final ComparativeCommentContainer financialViewComparativeCommentContainer) {
		// Each list is computed once before the loops, so the cost of expanding the tree nodes
		// does not grow with the number of nested iterations.
		final List<TreeDataNode> allMasterValueHolderTreeDataNodes = getAllValueHolders(financialViewComparativeCommentContainer.getValueHolderTreeDataNode());
		final List<ValuationLevelTreeDataNode> allMasterValuationLevelTreeDataNodes = getAllValuationLevels(financialViewComparativeCommentContainer.getValuationLevelTreeDataNode());
		final List<ValuationLevelTreeDataNode> allComparativeValuationLevelTreeDataNodes = getAllValuationLevels(financialViewComparativeCommentContainer.getComparativeValuationLevelTreeDataNode());
		final List<TreeDataNode> allMasterOeTreeDataNodes = getAllConsolidatables(financialViewComparativeCommentContainer.getConsolidatableTreeDataNode());
		final List<TreeDataNode> allComparativeOeTreeDataNodes = getAllConsolidatables(financialViewComparativeCommentContainer.getComparativeOrganisationElementTreeDataNode());
		final List<TreeDataNode> allMasterPartnerTreeDataNodes = getAllPartners(financialViewComparativeCommentContainer.getLegalEntityPartnerValueProviderTreeDataNode());
		final List<TreeDataNode> allComparativePartnerTreeDataNodes = getAllPartners(financialViewComparativeCommentContainer.getComparativeLegalEntityPartnerTreeDataNode());
		// These flags compare the container's own nodes with fixed IDs once. The loops below then
		// use them to decide whether the extra variant keys are produced.
		final boolean containsUnsharedTypeTreeDataNodeInMasterPartners = financialViewComparativeCommentContainer.getLegalEntityPartnerValueProviderTreeDataNode().getObjectID()==4203L;
		final boolean containsUnsharedTypeTreeDataNodeInComparativePartners = financialViewComparativeCommentContainer.getComparativeLegalEntityPartnerTreeDataNode().getObjectID()==4203L;
		final boolean containsTypeWildcardTransactionInMaster = financialViewComparativeCommentContainer.getTransactionTypeTreeDataNode().getObjectID()==1513L;
		final boolean containsTypeWildcardTransactionInComparative = financialViewComparativeCommentContainer.getComparativeTransactionTypeTreeDataNode().getObjectID()==1513L;

		// One key instance is created from the container and mutated in place for the whole
		// enumeration, so every addComparativeComment call receives this same object. Field order
		// in the loops matters because inner loops overwrite only their own fields.
		final ComparativeCommentKeyForGray comparativeCommentKeyForGray = new ComparativeCommentKeyForGray(
				financialViewComparativeCommentContainer);
		for (final TreeDataNode masterValueHolderTreeDataNode : allMasterValueHolderTreeDataNodes) {
			comparativeCommentKeyForGray.setMasterValueHolderTreeDataNodeOID(masterValueHolderTreeDataNode.getObjectID());
			// Both the master and the comparative value-holder IDs are taken from the same master
			// node, so no separate comparative value-holder list is walked.
			comparativeCommentKeyForGray.setComparativeValueHolderTreeDataNodeOID(masterValueHolderTreeDataNode.getObjectID());
			for (final ValuationLevelTreeDataNode masterValuationLevelTreeDataNode : allMasterValuationLevelTreeDataNodes) {
				comparativeCommentKeyForGray.setMasterValuationLevelTreeDataNodeOID(masterValuationLevelTreeDataNode.getObjectID());
				for (final ValuationLevelTreeDataNode comparativeValuationLevelTreeDataNode : allComparativeValuationLevelTreeDataNodes) {
					comparativeCommentKeyForGray
							.setComparativeValuationLevelTreeDataNodeOID(comparativeValuationLevelTreeDataNode.getObjectID());
					for (final TreeDataNode masterConsolidatableTreeDataNode : allMasterOeTreeDataNodes) {
						comparativeCommentKeyForGray.setMasterConsolidatableHierarchyTreeDataNodeOID(masterConsolidatableTreeDataNode.getObjectID());
						for (final TreeDataNode comparativeConsolidatableTreeDataNode : allComparativeOeTreeDataNodes) {
							comparativeCommentKeyForGray
									.setComparativeConsolidatableHierarchyTreeDataNodeOID(comparativeConsolidatableTreeDataNode.getObjectID());
							for (final TreeDataNode masterPartnerTreeDataNode : allMasterPartnerTreeDataNodes) {
								comparativeCommentKeyForGray.setMasterLegalEntityPartnerTreeDataNodeOID(masterPartnerTreeDataNode.getObjectID());
								for (final TreeDataNode comparativePartnerTreeDataNode : allComparativePartnerTreeDataNodes) {
									comparativeCommentKeyForGray
											.setComparativeLegalEntityPartnerTreeDataNodeOID(comparativePartnerTreeDataNode.getObjectID());

									// Called once per full combination. For example, with one
									// value holder, one valuation level and one consolidatable on
									// each side, two master partners and three comparative
									// partners, and no flags set, this line runs 2 × 3 = 6 times.
									commentSupport.addComparativeComment(comparativeCommentKeyForGray, financialViewComparativeCommentContainer);

									// A set flag means the container's master transaction type is
									// 1513. Restoring to 1513 after the extra call therefore
									// returns the key to the value the flag checked.
									if (containsTypeWildcardTransactionInMaster) {
										comparativeCommentKeyForGray.setMasterTransactionTypeTreeDataNodeOID(1514L);
										commentSupport.addComparativeComment(comparativeCommentKeyForGray, financialViewComparativeCommentContainer);
										comparativeCommentKeyForGray.setMasterTransactionTypeTreeDataNodeOID(1513L);
									}
									if (containsTypeWildcardTransactionInComparative) {
										comparativeCommentKeyForGray.setComparativeTransactionTypeTreeDataNodeOID(1514L);
										commentSupport.addComparativeComment(comparativeCommentKeyForGray, financialViewComparativeCommentContainer);
										comparativeCommentKeyForGray.setComparativeTransactionTypeTreeDataNodeOID(1513L);
									}
								}
								// Runs once per master partner, even when the comparative partner
								// list is empty. It restores the container's comparative partner
								// ID, not the last one iterated, and the next pass of the inner
								// loop overwrites that field again anyway.
								if (!containsUnsharedTypeTreeDataNodeInComparativePartners) {
									comparativeCommentKeyForGray.setComparativeLegalEntityPartnerTreeDataNodeOID(4203L);
									commentSupport.addComparativeComment(comparativeCommentKeyForGray, financialViewComparativeCommentContainer);
									comparativeCommentKeyForGray.setComparativeLegalEntityPartnerTreeDataNodeOID(financialViewComparativeCommentContainer
											.getComparativeLegalEntityPartnerTreeDataNode().getObjectID());
								}
							}
							// Runs once per comparative consolidatable, after all master partners.
							// In the earlier example (no flags, two master and three comparative
							// partners), each consolidatable pair yields 2 × (3 + 1) + 1 = 9
							// calls.
							if (!containsUnsharedTypeTreeDataNodeInMasterPartners) {
								comparativeCommentKeyForGray.setMasterLegalEntityPartnerTreeDataNodeOID(4203L);
								commentSupport.addComparativeComment(comparativeCommentKeyForGray, financialViewComparativeCommentContainer);
								comparativeCommentKeyForGray.setMasterLegalEntityPartnerTreeDataNodeOID(financialViewComparativeCommentContainer
										.getLegalEntityPartnerValueProviderTreeDataNode().getObjectID());
							}
						}
					}
				}
			}
		}
	}
}

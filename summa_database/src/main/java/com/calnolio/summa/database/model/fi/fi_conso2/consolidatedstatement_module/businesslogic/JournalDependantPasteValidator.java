package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.PasteValidator;
import com.calnolio.sarah.database.model.util.HierarchyElement;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Ensure a {@link Node} is moved inside a right parent.
 *
 */
public enum JournalDependantPasteValidator implements PasteValidator {

  /**
   * Mode that ensures that {@link MultidimensionalTree} elements are pasted into {@link MultidimensionalTree} elements.
   */
  ENSURE_MULTIDIMENSIONAL_TREE,

  /**
   * Mode that does not enforce the {@link MultidimensionalTree} layer.
   */
  NOT_ENSURE_MULTIDIMENSIONAL_TREE;

	/**
	 * Copy-paste is validated by {@link LocationValidator#validateParent(HierarchyElement, Node, boolean)}.
	 * @param current the current parent
	 * @param newNode the new node to check
	 */
	public void checkCopyPasteValid(@Nullable HierarchyElement current, @NotNull Node newNode) {
    // In ENSURE_MULTIDIMENSIONAL_TREE mode a parent outside a multidimensional tree is rejected;
    // in the other mode such a parent passes without any check.
    LocationValidator.validateParent(current, newNode, this == ENSURE_MULTIDIMENSIONAL_TREE);
	}

	/**
	 * Cut-paste is valid if the {@link Tree tree} of the parent element is the same as the tree of the child.
	 * @param current the current parent
	 * @param newNode the new node to check
	 */
	public void checkCutPasteValid(HierarchyElement current, Node newNode) {
		// A parent that is not a Node, including null, is always rejected; otherwise the parent's
		// tree and the node's tree must be equal according to Util.equals.
		if (!(current instanceof Node) || !Util.equals(((Node) current).getTree(), newNode.getTree())) {
			throw new IllegalUserActionException((Data) UIText.DE("Das Element kann nur innerhalb eines Journals verschoben werden!"));
		}
	}

}

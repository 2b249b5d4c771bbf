package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;

import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Generic base class for a {@link AbstractConsolidationAreaElementMetaDataPopupType} class.
 *
 * @param <T1> The type of {@link ConsolidatableElementMetaData} the popup type manages.
 * @param <T2> The type of {@link TreeDataNode} the popup type manages.
 */
public abstract class AbstractConsolidationAreaElementMetaDataPopupType<T1 extends ConsolidatableElementMetaData, T2 extends TreeDataNode & ConsolidatableElementMetaData.ConsolidatableElementMetaDataTreeElement<T2>> {

	/*
	 * ===================================================================================================
	 * Field
	 * ===================================================================================================
	 */

	/** The supported meta data. */
	private final T1 metaData;

	/*
	 * ===================================================================================================
	 * Constructor
	 * ===================================================================================================
	 */

	/**
	 * Creates a new organization element type.
	 *
	 * @param metaData The meta data the popup type is for.
	 */
	protected AbstractConsolidationAreaElementMetaDataPopupType(T1 metaData) {
		// The meta data is stored without a null check. isSupported(T2) and isCutChildValidToPaste
		// dereference it.
		super();
		this.metaData = metaData;
	}

	/*
	 * ===================================================================================================
	 * Abstract methods
	 * ===================================================================================================
	 */

	/**
	 * Gets the meta data of the elements that may be created under the given node.
	 *
	 * @return The list of meta data.
	 */
	protected abstract List<T1> getNewUserActionPopupTypes(T2 elementToCheck);

	/**
	 * Creates the user action for the given popup type.
	 *
	 * @param parent  The parent.
	 * @param context The UI context.
	 * @return Returns the new user action.
	 */
	protected abstract AbstractUserAction createUserAction(T2 parent, UIContext context);

	/*
	 * ===================================================================================================
	 * Overridable methods
	 * ===================================================================================================
	 */

	/**
	 * Gets whether a "New" {@link UserAction} should be shown for the given node.
	 *
	 * @param elementToCheck The node to check.
	 */
	protected boolean isNewActionable(T2 elementToCheck) {
		// By default "New" is refused, which hides the whole "New" submenu even when
		// getNewUserActionPopupTypes returns entries.
		return false;
	}

	/**
	 * Gets whether the given node is copyable.
	 *
	 * @param elementToCheck The node to check.
	 */
	protected boolean isCopyable(T2 elementToCheck) {
		// Like every capability default here, this refuses; a subclass must override it to enable
		// the action.
		return false;
	}

	/**
	 * Gets whether the given node is copyable as hyperlink.
	 *
	 * @param elementToCheck The node to check.
	 */
	protected boolean isCopyableAsHyperlink(T2 elementToCheck) {
		return false;
	}

	/**
	 * Gets whether the given node is renameable.
	 *
	 * @param elementToCheck The node to check.
	 */
	protected boolean isRenameable(T2 elementToCheck) {
		return false;
	}

	/**
	 * Gets whether the given node is deletable.
	 *
	 * @param elementToCheck The node to check.
	 */
	protected boolean isDeletable(T2 elementToCheck) {
		return false;
	}

	/**
	 * Gets whether the given node is cuttable.
	 *
	 * @param elementToCheck The node to check.
	 */
	protected boolean isCuttable(T2 elementToCheck) {
		return false;
	}

	/**
	 * Gets whether the sort action should be enabled for the given node.
	 *
	 * @param elementToCheck The node to check.
	 */
	protected boolean isSortActionEnabled(T2 elementToCheck) {
		return false;
	}

	/**
	 * Gets whether the copied {@link TreeDataNode} is valid to paste in this node.
	 *
	 * @param element to paste
	 * @param parent  where it will be pasted
	 * @return <code>true</code> if it can be pasted.
	 */
	protected boolean isCopiedChildValidToPaste(@NotNull T2 element, @NotNull T2 parent) {
		// Pasting a copy is refused unless this is overridden, while pasting a cut element has a
		// working default check.
		return false;
	}

	/**
	 * Defines an additional {@link UserAction} to be placed at the beginning of the list of new user actions.
	 *
	 * @param node    The node to be created under
	 * @param context The current {@link UIContext}
	 * @return The user action to be added
	 */
	protected AbstractUserAction getAdditionalNewUserAction(T2 node, UIContext context) {
		// Null means no additional action. A non-null action is placed first and makes the "New"
		// submenu non-empty by itself.
		return null;
	}

	/**
	 * Gets whether the cut {@link TreeDataNode} is valid to paste in this node.
	 *
	 * @param element to cut
	 * @param parent  where it will be pasted
	 * @return <code>true</code> if it can be pasted.
	 */
	protected boolean isCutChildValidToPaste(@NotNull T2 element, @NotNull T2 parent) {
		// The child's type is checked before the paste check; both must pass for a cut element to
		// be accepted.
		return metaData.isChildTypeValid(element) && metaData.isChildValidToPaste(parent, element, ConsolidatableElementMetaData.ElementAction.WILL_BE_CUT);
	}

	/*
	 * ===================================================================================================
	 * Options
	 * ===================================================================================================
	 */

	/**
	 * Gets the additional {@link Permission} required by this consolidationArea for the action to be enabled. Can be <code>null</code>.
	 *
	 * @return The permission.
	 */
	@Nullable
	protected abstract Permission getWorkspacePermission();

	/**
	 * Gets the additional {@link Permission} required by this consolidationArea node for the cut action to be enabled. Can be <code>null</code>.
	 *
	 * @return The permission.
	 */
	protected Permission getCutActionPermission() {
		// Null means no extra permission beyond the workspace permission; the same applies to the
		// other permission getters.
		return null;
	}

	/**
	 * Gets the additional {@link Permission} required by this consolidationArea node for the delete action to be enabled. Can be <code>null</code>.
	 *
	 * @return The permission.
	 */
	protected Permission getDeleteActionPermission() {
		return null;
	}

	/**
	 * Gets the additional {@link Permission} required by this consolidationArea popup type for the sort action to be enabled. Can be <code>null</code>.
	 *
	 * @return The permission.
	 */
	protected Permission getSortedActionPermission() {
		return null;
	}

	/**
	 * Gets the additional {@link Permission} required by this consolidationArea popup type for the paste action to be enabled. Can be <code>null</code>.
	 *
	 * @return The permission.
	 */
	protected Permission getPasteActionPermission() {
		return null;
	}

	/**
	 * Creates list of custom user actions to be added to current control instance.
	 *
	 * @param selection             The selection for this popup.
	 * @param treeTableContext  The tree table controller.
	 * @param uiContext             The UI context.
	 * @return List of user actions.
	 */
	@NotNull
	protected List<UserAction> createCustomUserActions(TreeDataNodeSelection selection,
	                                                   LNTreeTableContext treeTableContext, UIContext uiContext) {
		// The controller iterates the result directly, so it must be a list, possibly empty, never
		// null.
		return Collections.emptyList();
	}

	/**
	 * Creates list of working area specific user actions to be added to current control instance.
	 *
	 * @param selection             The selection for this popup.
	 * @param uiContext             The UI context.
	 * @return List of user actions.
	 */
	@NotNull
	protected List<UserAction> createWorkingAreaSpecificUserActions(TreeDataNodeSelection selection,
	                                                                UIContext uiContext) {
		return Collections.emptyList();
	}

	/*
	 * ===================================================================================================
	 * Getter
	 * ===================================================================================================
	 */

	/**
	 * Gets the meta data this type is for.
	 *
	 * @return The meta data.
	 */
	protected final T1 getMetaData() {
		// The controller also reads this meta data for the label of the properties action.
		return metaData;
	}

	/**
	 * Checks whether the given node is supported by this popup type.
	 *
	 * @param node The node to check.
	 * @return <code>true</code> if the node is supported.
	 */
	protected final boolean isSupported(T2 node) {
		// A null node is never supported. A node matches when its delegate class equals the meta
		// data's delegate class name.
		return node != null && Util.equals(node.getDelegateClass(), metaData.getDelegateClassName());
	}

	/**
	 * Checks whether the given data is supported by this popup type.
	 *
	 * @param data The data to check.
	 * @return <code>true</code> if the data is supported.
	 */
	protected final boolean isSupported(T1 data) {
		// This is identity comparison, so equal but distinct meta data instances do not match.
		return data == metaData;
	}
}

/*
 * Supplies the popup-menu rules for group-folder nodes. Of these four group popup types, it is the
 * only one that turns the new-element action on, and its list names groups and group folders. Its
 * created action adds a folder through GroupServlet. Rename, delete and cut are refused for a
 * top-level folder, which is one without a parent, while copying, hyperlink copying and sorting
 * stay open for every folder.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group.popuptypes;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller.AbstractConsolidationAreaElementMetaDataPopupType;
import com.calnolio.summa.client.fi.fi_conso2.useractions.base.AbstractNewElementUserAction;
import com.calnolio.summa.client.fi.fi_conso2.useractions.base.NewConsolidationFolderUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.GroupServlet;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.Arrays;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

public final class GroupFolderPopupType extends AbstractConsolidationAreaElementMetaDataPopupType<ConsolidationAreaElementMetaData, ConsolidatableElementTreeDataNode> {
	public GroupFolderPopupType() {
		super(ConsolidationAreaElementMetaData.GROUP_FOLDER);
	}

	@Override
	protected boolean isNewActionable(ConsolidatableElementTreeDataNode node) {
		return true;
	}

	/**
	 * The list keeps a null between GROUP and GROUP_FOLDER. Arrays.asList accepts null and returns
	 * a fixed-size list, so code reading it must allow a null entry and cannot add or remove
	 * items.
	 */
	@Override
	protected List<ConsolidationAreaElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode node) {
		return Arrays.asList(ConsolidationAreaElementMetaData.GROUP, null, ConsolidationAreaElementMetaData.GROUP_FOLDER);
	}

	/**
	 * ServletAccess.get runs inside the lambda, so the GroupServlet is looked up each time the
	 * action invokes the call, not when the action is created. The name, customProperties and oid
	 * arguments are passed straight to createGroupFolder.
	 */
	@Override
	protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode node, UIContext uiContext) {
		AbstractNewElementUserAction.CreateServletCall createServletCall = (name, customProperties, oid) -> ServletAccess.get(GroupServlet.class).createGroupFolder(name, customProperties, oid);
		return new NewConsolidationFolderUserAction(uiContext, node, createServletCall);
	}

	@Override
	protected boolean isRenameable(ConsolidatableElementTreeDataNode node) {
		return !isTopLevelNode(node);
	}

	@Override
	protected boolean isDeletable(ConsolidatableElementTreeDataNode node) {
		return !isTopLevelNode(node);
	}

	@Override
	protected boolean isCuttable(ConsolidatableElementTreeDataNode node) {
		return !isTopLevelNode(node);
	}

	@Override
	protected boolean isCopyableAsHyperlink(ConsolidatableElementTreeDataNode node) {
		return true;
	}

	@Override
	protected boolean isSortActionEnabled(ConsolidatableElementTreeDataNode node) {
		return true;
	}

	@Override
	protected boolean isCopyable(ConsolidatableElementTreeDataNode node) {
		return true;
	}

	@Override
	@NotNull
	protected Permission getWorkspacePermission() {
		return SummaPermissions.ConsolidatonAreaPermissions.MODIFY_CONSOLIDATION_AREA;
	}

	/**
	 * A node counts as top level exactly when getParent returns null, and such a folder is the one
	 * protected from rename, delete and cut.
	 */
	private boolean isTopLevelNode(ConsolidatableElementTreeDataNode node) {
		return node.getParent() == null;
	}
}

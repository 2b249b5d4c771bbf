/*
 * Supplies the fixed settings that describe the accounting area workspace to the generic workspace
 * machinery: its name, namespace, workspace object id, navigation, tree node creation, attribute
 * dimension, structure validator and reference logic. One shared instance is exposed through a
 * constant. The class keeps no per-instance state, and the reference logic is a single static
 * object that is returned on every call.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.workspacereferencelogic.AccountingAreaWorkspaceReferenceLogic;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.WorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.structurevalidation.WorkspaceStructureValidator;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.workspacereferencelogic.WorkspaceReferenceLogic;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.DefaultConsolidatableElementTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;

public class AccountingAreaElementWorkspaceDelegate implements WorkspaceDelegate<AccountingAreaElement> {

	/**
	 * This shared instance can serve every caller because the delegate holds no state of its own.
	 */
	public static final AccountingAreaElementWorkspaceDelegate ACCOUNTING_AREA_ELEMENT_WORKSPACE_DELEGATE = new AccountingAreaElementWorkspaceDelegate();

	@Override
	public final UIName getWorkspaceName() {
		// The name comes from the same workspace type that createDefaultTreeDataNode passes to its
		// nodes, so both stay consistent.
		return ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE.getWorkspaceName();
	}

	@Override
	public final String getNamespace() {
		return "namespaceConsolidatable";
	}

	@Override
	public final long getWorkspaceOID() {
		return 1400L;
	}

	@Override
	public final InternalNavigationPoint createNavigationPoint(AccountingAreaElement element) throws NavigationException {
		// The navigation point is built from the element's name and object id, and then
		// checkPermission ties it to the SHOW_CONSOLIDATION legal entity permission.
		return new ObjectIDNavigationPoint("consolidationSection_", element.getNameData(), element.getObjectID())
				.checkPermission(SummaPermissions.LegalEntityPermissions.SHOW_CONSOLIDATION);
	}

	@Override
	public int getDefaultRowFormatID() {
		return Resources.FORMAT_CONTENT_BLUE;
	}

	@Override
	public TreeDataNode createDefaultTreeDataNode(Symbol symbol, int rowFormatID, AccountingAreaElement element) {
		// The node is built from the element's object id, name, runtime class name, the accounting
		// area workspace type and its path.
		DefaultConsolidatableElementTreeDataNode n = new DefaultConsolidatableElementTreeDataNode(
				element.getObjectID(), element.getNameData(), element.getClass().getName(),
				ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE, element.getPath());
		n.setSymbol(symbol);
		n.setRowFormatID(rowFormatID);
		// The node's child sorting follows the alphabetical flag held in the element's
		// child-parent support, which is the flag AccountingAreaChildParentSupport passes on to
		// references.
		n.setSortChildren(element.getChildParentSupport().isSortAlphabetically());
		n.setShowChangeEventProtocolEnabled();
		return n;
	}

	@Override
	public AttributableDimensionType getAttributableDimensionType() {
		return AttributableDimensionType.CONSOLIDATIONUNITS;
	}

	@Override
	public WorkspaceStructureValidator getWorkspaceStructureValidator() {
		return WorkspaceStructureValidator.ACCOUNTING_AREA;
	}

	/**
	 * The getter below returns this same instance every time instead of creating a new one.
	 */
	private static final WorkspaceReferenceLogic<AccountingAreaElement> referenceLogic = new AccountingAreaWorkspaceReferenceLogic();
	@Override
	public WorkspaceReferenceLogic<AccountingAreaElement> getReferenceLogicFactory() {
		return referenceLogic;
	}

}

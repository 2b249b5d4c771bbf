/*
 * Gives the workspace settings for consolidation area elements: its name, fixed object id,
 * namespace, default row format, dimension type, structure validator and reference logic. It also
 * builds the navigation point and the tree node for a single element. The class keeps no
 * per-instance state, and its one shared instance is exposed as a constant.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.WorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.structurevalidation.WorkspaceStructureValidator;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.workspacereferencelogic.ConsolidationAreaWorkspaceReferenceLogic;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.workspacereferencelogic.WorkspaceReferenceLogic;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.DefaultConsolidatableElementTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * 
 * class to handle all kind of information which are needed to
 * handle a workspace for consolidatable elements.
 */
public class ConsolidationAreaElementWorkspaceDelegate implements WorkspaceDelegate<ConsolidationAreaElement> {
  
  /**
   * A single reference logic object shared by every caller of getReferenceLogicFactory.
   */
  private static final WorkspaceReferenceLogic<ConsolidationAreaElement> referenceLogic = new ConsolidationAreaWorkspaceReferenceLogic();
	
  /**
   * The shared instance that callers are meant to use instead of creating new ones.
   */
  public static final ConsolidationAreaElementWorkspaceDelegate CONSOLIDATION_AREA_ELEMENT_WORKSPACE_DELEGATE = new ConsolidationAreaElementWorkspaceDelegate();
	
	@Override
	public UIName getWorkspaceName() {
		return ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE.getWorkspaceName();
	}

	@Override
	public long getWorkspaceOID() {
		// Always returns this fixed object id for the workspace.
		return 4600L;
	}

	@Override
	public String getNamespace() {
		return "namespaceConsolidationAreaElement";
	}

	@Override
	public InternalNavigationPoint createNavigationPoint(ConsolidationAreaElement element) throws NavigationException {
		// The navigation key is a fixed string combined with the element's name and object id.
		return new ObjectIDNavigationPoint("_consolidatableElementHolderElement_",
		                                       element.getNameData(), element.getObjectID());
	}
	
	@Override
	public int getDefaultRowFormatID() {
		// Used for an element when no specific row format is given.
		return Resources.FORMAT_FOLDER_4_STANDARD;
	}
	
	@Override
	public TreeDataNode createDefaultTreeDataNode(Symbol symbol, int rowFormatID, ConsolidationAreaElement element) {
    // The node records the element's class name, workspace type and URI path alongside its id and
    // name.
    DefaultConsolidatableElementTreeDataNode treeDataNode = new DefaultConsolidatableElementTreeDataNode(element.getObjectID(), element.getNameData(),
    		element.getClass().getName(), ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE, IdentifiableUtil.getURIPath(element));
    treeDataNode.setSymbol(symbol);
    treeDataNode.setRowFormatID(rowFormatID);
    // Children are sorted in the tree only if the element's child-parent support asks for
    // alphabetical order.
    treeDataNode.setSortChildren(element.getChildParentSupport().isSortAlphabetically());
    treeDataNode.setShowChangeEventProtocolEnabled();
    return treeDataNode;
	}
	
	@Override
	public AttributableDimensionType getAttributableDimensionType() {
		// Matches ConsolidationAreaElementManager.getAttributableDimensionType, so both sides of
		// this workspace report the same dimension.
		return AttributableDimensionType.CONSOLIDATIONUNITS;
	}
	
  @Override
  public WorkspaceStructureValidator getWorkspaceStructureValidator() {
    return WorkspaceStructureValidator.CONSOLIDATION_AREA;
  }

  @Override
  @NotNull
  public WorkspaceReferenceLogic<ConsolidationAreaElement> getReferenceLogicFactory() {
    return referenceLogic;
  }
}

/*
 * Generic contract, typed by the consolidation element type T, that supplies the data of one
 * workspace. It covers namespace, workspace object ID, default row format, display name, attribute
 * dimension type, structure validator and reference logic. It can also build a default tree data
 * node and a navigation point for a head element.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.structurevalidation.WorkspaceStructureValidator;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.workspacereferencelogic.WorkspaceReferenceLogic;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public interface WorkspaceDelegate<T extends ConsolidatableElement<T>>
{

	String getNamespace();

	/**
	 * Creating the navigation point can fail with a checked NavigationException, which callers
	 * must handle.
	 */
	InternalNavigationPoint createNavigationPoint(T headElement) throws NavigationException;

	long getWorkspaceOID();

	int getDefaultRowFormatID();

	TreeDataNode createDefaultTreeDataNode(Symbol symbol, int rowFormatID, T element);

	/**
	 * Implementations must never return null here.
	 */
	@NotNull
	UIName getWorkspaceName();

	AttributableDimensionType getAttributableDimensionType();

	WorkspaceStructureValidator getWorkspaceStructureValidator();

	WorkspaceReferenceLogic<T> getReferenceLogicFactory();

}

package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.resources.SymbolOwner;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.childparentsupport.ChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.rql.RQLConsolidatableElement;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * The base interface for all consolidation-related elements
 */
public interface ConsolidatableElement<T extends ConsolidatableElement<T>>
		extends Identifiable, Attributable, Navigatable, ConsolidatableElementMetaData.ConsolidatableElementMetaDataTreeElement<ConsolidatableElement<T>>,
		SearchElement, RQLConsolidatableElement, SymbolOwner
{

	/**
	 * Never null; it gives access to this element's parent and children.
	 */
	@NotNull
	ChildParentSupport<T> getChildParentSupport();

	@SuppressWarnings("UnusedReturnValue")
	@NotNull
	LNElement getLNXMLElement(@NotNull String tagID);

	void setListIndex(int listIndex);

	int getListIndex();

	void setRowFormatID(int value);

	void setSymbol(Symbol symbol);

	int getRowFormatID();

	/**
	 * @return <code>true</code> if the name has been changed
	 */
	boolean setName(NameData nameData, boolean isImproved);

	/**
	 * Gets the meta data of this consolidation element. There are various attributes and references that exist for all consolidation elements. This method marks a
	 * clear separation between these "shared" attributes and references and those that are part of a concrete consolidation element type.
	 *
	 * @return the meta data
	 */
	ConsolidatableElementMetaData getMetaData();

	/**
	 * Types that depend on a license override this. The default never reads the argument, so any
	 * license, even null, passes.
	 */
	default void checkLicense(License license)
	{
		// does nothing (by default)
	}

	ConsolidatableElementTreeDataNode createTreeDataNode();


	/**
	 * Creates a lightweight tree data node for this element.
	 *
	 * @return TreeDataNode dto for given Consolidatable Element
	 */
	default TreeDataNode createLightIdentifiableView()
	{
		// getName_2 is cast to NameData, so an implementation returning another type throws
		// ClassCastException here. The light view carries no path, only URIPath.NIL.
		TreeDataNode result = new TreeDataNode(this.getObjectID(), (NameData) this.getName_2(), this.getClass().getName(), URIPath.NIL);
		result.setSymbol(this.getSymbol());
		result.setRowFormatID(this.getRowFormatID());

		return result;
	}
}

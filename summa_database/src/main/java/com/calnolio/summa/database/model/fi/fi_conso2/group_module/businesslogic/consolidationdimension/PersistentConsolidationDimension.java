/*
 * Persistent model node for a consolidation dimension in the consolidation area tree, built on
 * AbstractConsolidatableElement with a DefaultChildParentSupport that holds its parent and
 * children. It can be created from a name, from an XML element, by cloning, or from log and
 * instance constructor elements; only the first three call handleDomainID. createCopy clones the
 * node, attaches it under a new parent and then copies the children into it. It also supplies the
 * panel data, row format, metadata and change-event category that the shared base asks for.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimension;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.ConsolidationAreaElementWorkspaceDelegate;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;

import java.util.Map;
import java.util.Set;

import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Diese Systemklasse repräsentiert eine Konsolidierungsdimension.
 */
public final class PersistentConsolidationDimension extends AbstractConsolidatableElement<ConsolidationAreaElement> implements ConsolidationDimension, DefaultObjectGraphMember {

	private static int counter;
	
	/**
	 * The name and generateID flag go straight to the base constructor, and handleDomainID runs
	 * only after the base state is set up.
	 */
	public PersistentConsolidationDimension(NameData name, boolean generateID) {
		super(name, generateID);
		handleDomainID();
	}

	public PersistentConsolidationDimension(LNElement xmlElem) {
		super(xmlElem);
		handleDomainID();
	}
	
	/**
	 * Klon Konstruktor!
	 */
	public PersistentConsolidationDimension(PersistentConsolidationDimension other) {
		// Public here, unlike the cloning constructors of the two folder classes, and used by
		// createCopy.
		super(other);
		handleDomainID();
	}

	@Override
	public @NotNull PersistentConsolidationDimension createCopy(@NotNull ConsolidationAreaElement newParent, Set<OptionalStructureChangeHint> hints) {
		// The copy takes this node's state and is put under newParent before cloneChildren fills
		// it, so the cloned children meet a copy that already has its final parent.
		PersistentConsolidationDimension copyConsolidationDimension = new PersistentConsolidationDimension(this);
		copyConsolidationDimension.getChildParentSupport().setParent(newParent);
		getChildParentSupport().cloneChildren(copyConsolidationDimension, hints);
		return copyConsolidationDimension;
	}

	@Override
	public @NotNull DefaultChildParentSupport<ConsolidationAreaElement> createChildParentSupport(@NotNull ChildParentSupportHolder<ConsolidationAreaElement> parent) {
		return new DefaultChildParentSupport<ConsolidationAreaElement>(parent);
	}

	@Override
	protected ConsolidationAreaElementWorkspaceDelegate getAreaWorkspaceDelegate() {
		return ConsolidationAreaElementWorkspaceDelegate.CONSOLIDATION_AREA_ELEMENT_WORKSPACE_DELEGATE;
	}
	
	public final short getChangeEventCategoryID() {
		// Fixed category value; both folder classes return 91 instead.
		return 150;
	}

	@Override
	public @NotNull Map<String, Object> getPanelData() {
		Map<String, Object> panelData = super.getPanelData();
		// Adds a report of the child elements to the map that the base class built.
		panelData.put("folderChildrenReport", getChildParentSupport().createFolderElementReport());
		return panelData;
	}

	@Override
	public int getDefaultRowFormatID() {
		return Resources.FORMAT_CONTENT_BLUE;
	}
	
	// Hinterlegung der ConsolidationAreaElementMetaData
	@Override
	public ConsolidationAreaElementMetaData getMetaData() {
		return ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION;
	}

	/**
	 * These two constructors rebuild the element from log or snapshot elements and, unlike the
	 * others, do not call handleDomainID.
	 */
	public PersistentConsolidationDimension(LogConstructorElement element) {
		super(element);
	}

	public PersistentConsolidationDimension(InstanceConstructorElement element) {
		super(element);
	}

}

/*
 * Persistent folder node that groups consolidation dimension elements in the consolidation area
 * tree, using the same base class and DefaultChildParentSupport as the dimension itself. Besides
 * the usual creation paths it has a private cloning constructor that is reached through
 * createCopy, which sets the new parent before copying the children. Its panel data tells the UI
 * whether the folder's general properties and attributes may be edited, based on the parent's type
 * and on the inherited isAttributableUpdatable.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionElementFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.ConsolidationAreaElementWorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroup;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;

import java.util.Map;
import java.util.Set;

import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public final class PersistentConsolidationDimensionElementFolder extends AbstractConsolidatableElement<ConsolidationAreaElement> implements ConsolidationDimensionElementFolder, 
		DefaultObjectGraphMember {

	private static int counter;

	public PersistentConsolidationDimensionElementFolder(NameData name, boolean generateID) {
		super(name, generateID);
		handleDomainID();
	}

	public PersistentConsolidationDimensionElementFolder(LNElement element) {
		super(element);
		handleDomainID();
	}
	
	/**
	 * cloning constructor
	 */
	private PersistentConsolidationDimensionElementFolder(PersistentConsolidationDimensionElementFolder other){
		super(other);
		handleDomainID();
	}

	@Override
	public @NotNull DefaultChildParentSupport<ConsolidationAreaElement> createChildParentSupport(@NotNull ChildParentSupportHolder<ConsolidationAreaElement> parent) {
		return new DefaultChildParentSupport<ConsolidationAreaElement>(parent);
	}

	@Override
	protected ConsolidationAreaElementWorkspaceDelegate getAreaWorkspaceDelegate() {
		return ConsolidationAreaElementWorkspaceDelegate.CONSOLIDATION_AREA_ELEMENT_WORKSPACE_DELEGATE;
	}
	
	@Override
	public @NotNull PersistentConsolidationDimensionElementFolder createCopy(@NotNull ConsolidationAreaElement newParent, Set<OptionalStructureChangeHint> hints) {
		PersistentConsolidationDimensionElementFolder copyConsolidationDimensionElementFolder = new PersistentConsolidationDimensionElementFolder(this);
		// The parent is set before cloneChildren runs, the same order
		// PersistentConsolidationDimension uses; PersistentConsolidationDimensionFolder does it
		// the other way round.
		copyConsolidationDimensionElementFolder.getChildParentSupport().setParent(newParent);
		getChildParentSupport().cloneChildren(copyConsolidationDimensionElementFolder, hints);
		return copyConsolidationDimensionElementFolder;
	}

	@Override
	public @NotNull Map<String, Object> getPanelData() {
		Map<String, Object> panelData = super.getPanelData();
		panelData.put("folderChildrenReport", getChildParentSupport().createFolderElementReport());
		// General properties are editable unless the folder sits directly under a PersistentGroup:
		// a folder whose parent is another folder yields true, and one directly under the group
		// yields false.
		panelData.put("isFolderGeneralPropertiesEditable", !(getChildParentSupport().getParent() instanceof PersistentGroup));
		// Inverted flag, true when the inherited isAttributableUpdatable says the attributes
		// cannot be changed.
		panelData.put("isFolderWithDisableAttributes", !isAttributableUpdatable());
		return panelData;
	}

	public short getChangeEventCategoryID() {
		// Same category value as PersistentConsolidationDimensionFolder, while the dimension
		// itself uses 150.
		return 91;
	}
	
	@Override
	public ConsolidationAreaElementMetaData getMetaData() {
		return ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION_ELEMENT_FOLDER;
	}

	/**
	 * Log and snapshot constructors go straight to the base and skip handleDomainID.
	 */
	public PersistentConsolidationDimensionElementFolder(LogConstructorElement element) {
		super(element);
	}

	public PersistentConsolidationDimensionElementFolder(InstanceConstructorElement element) {
		super(element);
	}

}

/*
 * Persistent folder node that holds consolidation dimensions, whose behaviour turns on whether its
 * parent is a PersistentGroup, which makes it a fix folder. A fix folder gets a default display
 * name when its own name is NIL, does not allow edits to its general properties and blocks
 * attribute updates. Other folders allow attribute updates once the model root is initialized.
 * isFixFolder reads the parent through the child-parent support, so the answer changes when the
 * folder is reattached. createCopy clones the state and the children before it sets the copy's
 * parent.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.ConsolidationAreaElementWorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroup;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;

import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public final class PersistentConsolidationDimensionFolder extends AbstractConsolidatableElement<ConsolidationAreaElement> implements ConsolidationDimensionFolder, 
		DefaultObjectGraphMember {
	
	private static int counter;
	
	public PersistentConsolidationDimensionFolder(NameData name, boolean generateID) {
		super(name, generateID);
		handleDomainID();
	}
	
	public PersistentConsolidationDimensionFolder(LNElement elem) {
		super(elem);
		handleDomainID();
	}

	/**
	 * cloning constructor
	 */
	private PersistentConsolidationDimensionFolder(PersistentConsolidationDimensionFolder other){
		super(other);
		handleDomainID();
	}

	@Override
	public boolean isAttributableUpdatable() {
		// True only when ModelRoot reports an initialized model and the folder is not directly
		// under the group; before initialization every folder reports false.
		return ModelRoot.isModelInitialized() && !isFixFolder();
	}
	
	@Override
	public @NotNull Map<String, Object> getPanelData() {
		Map<String, Object> panelData = super.getPanelData();
		panelData.put("folderChildrenReport", getChildParentSupport().createFolderElementReport());
		// Unlike in the element folder, both flags depend on isFixFolder here: a fix folder gives
		// isFolderGeneralPropertiesEditable false and, through isAttributableUpdatable,
		// isFolderWithDisableAttributes true.
		panelData.put("isFolderGeneralPropertiesEditable", !isFixFolder());
		panelData.put("isFolderWithDisableAttributes", !isAttributableUpdatable());
		return panelData;
	}

	@Override
	public @NotNull DefaultChildParentSupport<ConsolidationAreaElement> createChildParentSupport(@NotNull ChildParentSupportHolder<ConsolidationAreaElement> parent) {
		return new DefaultChildParentSupport<ConsolidationAreaElement>(parent);
	}

	@Override
	public @NotNull PersistentConsolidationDimensionFolder createCopy(@NotNull ConsolidationAreaElement newParent, Set<OptionalStructureChangeHint> hints) {
		PersistentConsolidationDimensionFolder copyConsolidationDimensionFolder = new PersistentConsolidationDimensionFolder(this);
		// Children are cloned before the copy gets newParent, so while cloneChildren runs the copy
		// does not yet have newParent as its parent.
		getChildParentSupport().cloneChildren(copyConsolidationDimensionFolder, hints);
		copyConsolidationDimensionFolder.getChildParentSupport().setParent(newParent);
		return copyConsolidationDimensionFolder;
	}
	
	@Override
	public @NotNull NameData getNameData() {
		NameData nd = super.getNameData();
		// Only a fix folder with a NIL name falls back to the German UI name; a named fix folder
		// or any nested folder returns its stored NameData unchanged.
		return isFixFolder() && nd.isNIL() ? (NameData) UIName.DE("Konsolidierungsdimensionen") : nd;
	}

	/**
	 * Überprüft, ob der Folder this ein Fix-Folder ist, d.h. ob dieser direkt unter dem Group liegt.
	 * @return <code>true</code>, wenn der Folder this ein Fixfolder ist, d.h. ob dieser direkt unter dem Group liegt
	 */
	public boolean isFixFolder() {
		// Depends only on the current parent's type, so a folder nested inside another folder is
		// never a fix folder.
		return getChildParentSupport().getParent() instanceof PersistentGroup;
	}
	
	public short getChangeEventCategoryID() {
		return 91;
	}
	
	@Override
	protected ConsolidationAreaElementWorkspaceDelegate getAreaWorkspaceDelegate() {
		return ConsolidationAreaElementWorkspaceDelegate.CONSOLIDATION_AREA_ELEMENT_WORKSPACE_DELEGATE;
	}
	
	@Override
	public ConsolidationAreaElementMetaData getMetaData() {
		return ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION_FOLDER;
	}

	/**
	 * These constructors skip handleDomainID, unlike the name, XML and cloning constructors.
	 */
	public PersistentConsolidationDimensionFolder(LogConstructorElement element) {
		super(element);
	}

	public PersistentConsolidationDimensionFolder(InstanceConstructorElement element) {
		super(element);
	}

}

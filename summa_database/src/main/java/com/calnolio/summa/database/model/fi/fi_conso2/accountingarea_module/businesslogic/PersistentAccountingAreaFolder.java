/*
 * Persistent folder node in the accounting area tree. The root folder is special: it is recognized
 * by a fixed object ID and takes its name from the current workspace. It cannot be
 * attribute-updated or killed, and it is given domain ID 1 when imported. Children are managed by
 * a plain DefaultChildParentSupport. Panel data adds reports on the folder and its children.
 * Copying always throws.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.folder.AccountingAreaFolderRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.WorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class PersistentAccountingAreaFolder extends AbstractConsolidatableElement<AccountingAreaElement> implements AccountingAreaFolderRQLCapable, DefaultObjectGraphMember {


	@Override
	public boolean isAttributableUpdatable() {
		// Only the root folder is excluded from attribute updates.
		return !isRoot();
	}

    /**
     * Each of the three creating constructors calls handleDomainID after the superclass
     * constructor.
     */
    PersistentAccountingAreaFolder(long domainID, int localIntID, NameData nameData) {
        super(domainID, localIntID, nameData);
        handleDomainID();
    }

    public PersistentAccountingAreaFolder(NameData nameData, boolean isImportedRootElement) {
		super(nameData, isImportedRootElement);
        handleDomainID();
    }

    public PersistentAccountingAreaFolder(LNElement rootForImportedElement) {
        super(rootForImportedElement);
		// Runs before the isRoot check below, so an imported root is given domain ID 1 before it
		// is named.
		setRootDomainID();
		if (isRoot()) {
			// For the root, getNameData returns the workspace name, so this stores the workspace
			// name as the folder's own name.
			forceName(getNameData());
		}
        // Runs last, after the domain ID may have been set to 1.
        handleDomainID();
    }

	@Override
	public int getDefaultRowFormatID() {
	    return Resources.FORMAT_FOLDER_4_STANDARD;
    }

	@NotNull
	@Override
	public DefaultChildParentSupport<AccountingAreaElement> createChildParentSupport(
		@NotNull ChildParentSupportHolder<AccountingAreaElement> owner
	) {
		return new DefaultChildParentSupport<>(owner);
	}

	@NotNull
	@Override
	public Map<String, Object> getPanelData() {
		Map<String, Object> panelData = super.getPanelData();
		
		panelData.put("consolidatableReport", getChildParentSupport().createFolderElementReport());
		// A folder without a parent gets false here and a null help ID below.
		panelData.put("isFolderGeneralPropertiesEditable", getChildParentSupport().getParent() != null);
		// An empty string stands in when no attributable dimension type is set.
		panelData.put("attributableDimensionType", getAttributableDimensionType() != null ? getAttributableDimensionType().name() : "");
		panelData.put("folderChildrenReport", AbstractFolder.createFolderElementsReport(getChildParentSupport().getChildIterator()));
		panelData.put("folderElementHelpID", getChildParentSupport().getParent() != null ? HelpID.create("GroupElements") : null);

		return panelData;
	}

	public final short getChangeEventCategoryID() {
		// A fixed category value, marked final so subclasses cannot change it.
		return 77;
	}

	@NotNull
	@Override
	public String getNameAsString() {
		if (isRoot()) {
			// The root's displayed name always follows the workspace's global name, whatever name
			// data is stored.
			return AccountingAreaManager.getCurrent().getWorkspaceName().getGlobalName().stringValue();
		}
		return super.getNameAsString();
	}

	@NotNull
	@Override
	public NameData getNameData() {
		if (isRoot()) {
			return AccountingAreaManager.getCurrent().getWorkspaceName();
		}
		return super.getNameData();
	}

	@NotNull
	@Override
	public AccountingAreaElement createCopy(@NotNull AccountingAreaElement parentCopy,
	                                        Set<OptionalStructureChangeHint> hintsForStructureChange) {
		// Always throws, for every folder including the root.
		throw new UnsupportedOperationException("Not supported for " + this.getClass().getName());
	}

	@Override
	public ConsolidatableElementMetaData getMetaData() {
		return AccountingAreaElementMetaData.ACCOUNTING_AREA_FOLDER;
	}

	/**
	 * Checks if this element is the root element.
	 * 
	 * @return <code>true</code> if the element is the root element, <code>false</code> otherwise.
	 */
	@Override
	public boolean isRoot() {
		// The root is identified only by comparing the object ID with this constant.
		return getObjectID() == 1401L;
	}

	/**
	 * Returns the workspace delegate for accounting area elements.
	 *
	 * @return Workspace delegate
	 */
	@Override
	protected WorkspaceDelegate<AccountingAreaElement> getAreaWorkspaceDelegate() {
		return AccountingAreaElementWorkspaceDelegate.ACCOUNTING_AREA_ELEMENT_WORKSPACE_DELEGATE;
	}

	/**
	 * Adds a paragraph block to the given list if this element is the root element, which cannot be killed; otherwise the reasons of the super
	 * implementation are added.
	 *
	 * @param elementCollector A collector to account the reasons for which this element cannot be killed
	 */
	@Override
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> elementCollector) {
		if (isRoot()) {
			// The message replaces %1 with the element's model locale name. Non-root folders get
			// the reasons from the superclass instead.
			elementCollector.add(new ParagraphBlock(new TextContent(UIText.textDE("Das Element '%1' kann nicht gelöscht werden, weil es ein " +
					"Wurzelelement darstellt!").param("%1", getModelLocaleName()).build())));
		} else {
			super.fillWithKillRejectingReasons(elementCollector);
		}
	}

	/**
	 * Called only by the import constructor.
	 */
	private void setRootDomainID() {
		if (isRoot()) {
			setDomainID(1);
		}
	}


	private static int instanceCount = 0;

	@SuppressWarnings("unused")
	public PersistentAccountingAreaFolder(LogConstructorElement logElement){
		super(logElement);
	}

	public PersistentAccountingAreaFolder(InstanceConstructorElement constructorElement){
		super(constructorElement);
	}

}

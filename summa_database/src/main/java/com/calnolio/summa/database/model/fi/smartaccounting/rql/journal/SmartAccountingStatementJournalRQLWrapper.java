/*
 * Exposes one journal tree as a REST directory resource, delegating name, skin and tree access
 * straight to the wrapped tree. Its path segment encodes the tree's domain ID, which the journals
 * manager decodes to find the tree again, and that manager is also its parent. read fills the data
 * level, accounting area and a root wrapper from the tree, and child "P" opens a manager of IMDB
 * modules for the same tree.
 */
package com.calnolio.summa.database.model.fi.smartaccounting.rql.journal;

import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.tree.rql.RQLDirectory;
import com.calnolio.sarah.database.model.tree.rql.RQLWrapper;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.AccountingAreaRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.AssistantPermissionDependant;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.journal._message._SmartAccountingStatementJournalRQLWrapper;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.workspace.SmartAccountingStatementRQLRootWrapper;

import ln.base_data.other.Skin;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;

import calnolio.api.rest.Resource;
import calnolio.api.rest.Skinnable;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;

/**
 * RQL wrapper for a smart accounting statement journal record.
 * 
 */
@SuppressWarnings("synthetic-access")
public class SmartAccountingStatementJournalRQLWrapper implements RQLDirectory, AssistantPermissionDependant, Skinnable, RQLWrapper<InnerMultidimensionalTree> {

	private final InnerMultidimensionalTree tree;

	/** 
	 * Standard constructor.  
	 * @param tree the tree.
	 */
	public SmartAccountingStatementJournalRQLWrapper(InnerMultidimensionalTree tree) {
		this.tree = tree;
	}
	
	@Override
	public URIPathSegment getPathSegment() {
		// Must stay symmetric with decode in the journals manager's getChild, or the path no
		// longer leads back to this tree.
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode (tree.getDomainID()));
	}

	@Override
	public Resource getParentResource() {
		return SummaRoot.current().getSmartAccountingJournalsRQLManager();
	}

	@Child(value = "P")
	public SmartAccountingStatementJournalIMDBModuleRQLManager getSmartAccountingJournalIMDBModulesRQLManager() {
		// A new manager is made on each call, with this wrapper as its parent and the same tree,
		// whose AppProvider elements it walks to collect modules.
		return new SmartAccountingStatementJournalIMDBModuleRQLManager (this, tree);
	}	
	
	@Read
	public void read(_SmartAccountingStatementJournalRQLWrapper.Read read) {
		// The casts assume the tree's time-level element is a TimeLevel and its accounting-area
		// element an AccountingAreaRQLCapable; any other type fails with ClassCastException.
		read.setDataLevel((TimeLevel) tree.getDimensionElement(TreeDimension.TIME_LEVEL));
		read.setAccountingArea((AccountingAreaRQLCapable) tree.getDimensionElement(TreeDimension.ACCOUNTING_AREA));
		read.setRoot(new SmartAccountingStatementRQLRootWrapper(tree));
	}

	@Override
	public InnerMultidimensionalTree getTree() {
		return tree;
	}

	@Override
	public Skin getSkin() {
		return tree.getSkin();
	}

	@Override
	public Name getName() {
		return tree.getName();
	}

	@Override
	public NameData.NameDataType getNameDataType() {
		return tree.getNameDataType();
	}

	@Override
	public InnerMultidimensionalTree getUnwrappedElement() {
		// Returns the same tree as getTree.
		return tree;
	}
}

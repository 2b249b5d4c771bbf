package com.calnolio.summa.database.model.fi.smartaccounting.rql.journal;

import com.calnolio.sarah.database.apps.AppProvider;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.journal._message._SmartAccountingStatementJournalIMDBModuleRQLManager;
import com.calnolio.summa.database.model.imdb.rql.IMDBModuleRQLCapable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_data.num.Int32;
import ln.base_util.IteratorUtil;
import ln.imdb.Database;
import ln.imdb.DatabaseException;
import ln.imdb.ModuleIMDB;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.AbstractResource;
import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * RQL Manager for a smart accounting statement journal IMDB Modules object.  
 */
public class SmartAccountingStatementJournalIMDBModuleRQLManager extends AbstractResource {
	
	// the tree
	private final InnerMultidimensionalTree tree;
	private final SmartAccountingStatementJournalRQLWrapper wrapper;
	
	/**
	 * Creates a new instance. 
	 * 
	 * 
	 * @param wrapper the parent {@link SmartAccountingStatementJournalRQLWrapper}.
	 * @param tree the smart accounting tree for which a list of IMDBModules should be generated for its owner.
	 */
	public SmartAccountingStatementJournalIMDBModuleRQLManager(SmartAccountingStatementJournalRQLWrapper wrapper,InnerMultidimensionalTree tree) {
		// Uses the same segment value as the @Child annotation that exposes this manager in
		// SmartAccountingStatementJournalRQLWrapper.
		super("P");
		this.tree = tree;
		this.wrapper = wrapper;
	}	
	
	@Override
	public Resource getParentResource() {		
		return wrapper;
	}
	
	/**
	 * Add a list of all IMDB modules of the tree owner 
	 * 
	 * @param read the Read message 
	 * @throws ResourceException
	 * @throws DatabaseException 
	 */
	@Read
	public void read (_SmartAccountingStatementJournalIMDBModuleRQLManager.Read read) throws ResourceException, DatabaseException {
		// Keeps only the AppProvider nodes among all nodes under the tree root.
		Iterator<AppProvider> appProviderIterator = 
			new IteratorUtil.ClassFilterIterator(tree.getRoot().getTreeIterator(), AppProvider.class);
	
		// The database comes from the current transaction, so read must run inside one.
		Database database = Transaction.current().getIMDB().getDatabase();
		IteratorUtil.MultipleIterator moduleIterator =
			new IteratorUtil.MultipleIterator();
	
		// Modules are grouped per app provider in tree iteration order. Each provider's list is
		// appended to one combined iterator.
		while (appProviderIterator.hasNext()) {
			AppProvider appProvider = appProviderIterator.next();
			moduleIterator.addIterator(getModuleIterator (appProvider,database));
		}
	
		read.setImdbModulesIterator(moduleIterator);
		read.fillRowData();
	}
	
	/**
	 * Builds the whole list eagerly. Any DatabaseException or ResourceException from a module
	 * lookup is therefore thrown during read, before setImdbModulesIterator is called.
	 */
	private Iterator<IMDBModuleRQLCapable> getModuleIterator (AppProvider appProvider, Database database) throws ResourceException, DatabaseException {
		List<IMDBModuleRQLCapable> modules = new ArrayList<IMDBModuleRQLCapable>();

		for (Iterator<Int32> moduleIdIterator = appProvider.getApp().getModuleIDs().iterator(); moduleIdIterator.hasNext();) {
			ModuleIMDB module = database.getIMDB(moduleIdIterator.next());
			// Module information is looked up by the ID of the loaded module, not by the ID taken
			// from the app's list.
			modules.add(new IMDBModuleRQLCapable(SummaRoot.current().getModuleInformation(module.getID())));
		}

		return modules.iterator();
	}
}

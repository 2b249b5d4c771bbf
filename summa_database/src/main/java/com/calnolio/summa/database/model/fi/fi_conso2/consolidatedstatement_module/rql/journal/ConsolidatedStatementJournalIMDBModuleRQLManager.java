package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.journal;

import com.calnolio.sarah.database.apps.AppProvider;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.journal._message._ConsolidatedStatementJournalIMDBModuleRQLManager;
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
 * Liefert die IMDB-Module der AppProvider unterhalb eines Journals.
 */
public class ConsolidatedStatementJournalIMDBModuleRQLManager extends AbstractResource {
	
	private final InnerMultidimensionalTree treeField;
	private final ConsolidatedStatementJournalRQLWrapper wrapper;
	/**
	 * Konstruktor.
	 * 
	 * @param wrapper übergeordnete Ressource
	 * @param treeField Baum, in dem nach AppProvidern gesucht wird
	 */
	public ConsolidatedStatementJournalIMDBModuleRQLManager(ConsolidatedStatementJournalRQLWrapper wrapper, InnerMultidimensionalTree treeField) {
		super("U");
		this.treeField = treeField;
		this.wrapper = wrapper;
	}
	/**
	 * Liefert das Elternelement dieser Ressource.
	 * @return Übergeordnete Ressource dieser Ressource
	 */
	@Override
	public Resource getParentResource() {
		return wrapper;
	}

	/**
	 * Überprüft die Berechtigung und liest die Unterknoten aus der Datenbank
	 * @param m Antwort
	 * @throws ResourceException
	 * @throws DatabaseException
	 */
	
	@Read
	@SuppressWarnings("unchecked")
	public void read(final _ConsolidatedStatementJournalIMDBModuleRQLManager.Read m) throws ResourceException, DatabaseException {

		// Without permission on the tree, an empty iterator is used, so the response lists no
		// modules instead of failing. With permission, every node of the tree is walked, and the
		// class filter keeps only AppProvider nodes.
		Iterator anIterator = com.calnolio.permission.SecurityManager.current().hasPermission(treeField.getPermission(false))? treeField.getRoot().getTreeIterator() : IteratorUtil.getEmptyIterator();
		
		// durchsucht den Baum nach AppProvidern
		final IteratorUtil.ClassFilterIterator classFilterIterator = new IteratorUtil.ClassFilterIterator(anIterator, AppProvider.class);
		
		// Chains the module iterators of all providers into one, in provider order.
		final IteratorUtil.MultipleIterator multipleIterator = new IteratorUtil.MultipleIterator();
		
		// The database comes from the current transaction, so read must run inside one.
		final Database db = Transaction.current().getIMDB().getDatabase();
		// holt sich dann alle Module, auf deren Struktur lesend zugegriffen werden darf
		while(classFilterIterator.hasNext()) {
			final Iterator<IMDBModuleRQLCapable> elementIterator = getAccessibleModules((AppProvider) classFilterIterator.next(), db);
			multipleIterator.addIterator(elementIterator);
		}
		
		// The iterator has to be set before fillRowData, which consumes it.
		m.setImdbModulesIterator(multipleIterator);
		
		m.fillRowData();
	}
	
	/**
	 * Liefert einen Iterator über die Module des AppProviders mit Lesezugriff auf die Struktur.
	 * 
	 * @param provider AppProvider
	 * @param db Datenbank, aus der die Module entnommen werden
	 * @return Iterator über die zugänglichen Module
	 * @throws ResourceException
	 * @throws DatabaseException 
	 */
	@SuppressWarnings("unchecked")
	private Iterator<IMDBModuleRQLCapable> getAccessibleModules(final AppProvider provider, final Database db) throws ResourceException, DatabaseException {
		// Builds the list eagerly for each provider. Modules without structure read access are
		// left out, and a provider without modules yields an empty iterator.
		final List<IMDBModuleRQLCapable> modules = new ArrayList<>();
		// geht alle Module im AppProvider durch und liefert die IDs
		for(Int32 moduleID : (Iterable<Int32>) provider.getApp().getModuleIDs()) {
			ModuleIMDB db2 = db.getIMDB(moduleID);
			// holt sich die Informationen zum Modul
			final IMDBModuleRQLCapable capable = new IMDBModuleRQLCapable(SummaRoot.current().getModuleInformation(db2.getID()));
			if(capable.hasStructureReadAccess()) {
				modules.add(capable);
			}
		}
		return modules.iterator();
	}
}

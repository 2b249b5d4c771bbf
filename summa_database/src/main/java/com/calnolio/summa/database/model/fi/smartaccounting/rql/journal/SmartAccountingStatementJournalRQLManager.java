/*
 * Lists and resolves the journal workspaces of the smart accounting workspace as REST resources.
 * read walks the workspace's trees and writes one wrapper row for each tree the user may read in
 * both its time level and its accounting area. getChild maps a path segment back to a tree through
 * decode and the workspace domain ID manager, and checkLicenseModule gates use on the FAST_CLOSE
 * license. Throwables in these methods pass through rethrow unchanged, so checked exceptions
 * escape without being wrapped or declared.
 */
package com.calnolio.summa.database.model.fi.smartaccounting.rql.journal;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree;
import com.calnolio.sarah.database.model.workspace.rest.AbstractWorkspaceDomainIdentifiable;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.SmartAccountingStatementRQLUtil;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.journal._message._SmartAccountingStatementJournalRQLManager;

import java.util.EnumSet;
import java.util.Iterator;

import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * Data manager for a smart accounting statement journal object.
 * 
 */
@SuppressWarnings("synthetic-access")
public class SmartAccountingStatementJournalRQLManager extends AbstractDynamicRQLResourceManager<AbstractWorkspaceDomainIdentifiable> implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {

	/**
	 * The identifier of this manager. 
	 */
	public static String ID = "SmartAccountingJournalRQLManager";
	private static int counter = 0;

	/**
	 * Creates new instance.
	 */
	public SmartAccountingStatementJournalRQLManager() {
		super("NPP");
	}
	
	public void checkLicenseModule() {
		try {
			MultidimensionalTree underlyingTree = SmartAccountingStatementRQLUtil.findSmartAccountingWorkspace();
			// The workspace is looked up first so its name can go into the German error text along
			// with the license's technical name; the check passes only when allLicensesMatch
			// accepts the one-element set holding FAST_CLOSE.
			if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.FAST_CLOSE)))
				throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um den Arbeitsbereich '%2' verwenden zu k\u00f6nnen!").param("%1", LicenseModule.FAST_CLOSE.getTechnicalName()).param("%2", underlyingTree.getName()).build());
		} catch (Throwable thrown) {
			// Any failure, including the IllegalUserActionException thrown just above, leaves
			// unchanged through rethrow; the leading throw only tells the compiler that this path
			// ends.
			throw rethrow(thrown);
		}
	}

	@Child
	public SmartAccountingStatementJournalRQLWrapper getChild(URIPathSegment segment) throws OperationException {
		// decode turns the segment back into the domain ID that
		// SmartAccountingStatementJournalRQLWrapper.getPathSegment encodes; the resolved resource
		// is cast to InnerMultidimensionalTree, so a resource of another type fails with
		// ClassCastException.
		int id = decode(segment, this);
		InnerMultidimensionalTree res = (InnerMultidimensionalTree) getRessource(segment, getParentResource(), ModelRoot.current().getAbstractWorkspaceDomainIDManager(), id);
		return new SmartAccountingStatementJournalRQLWrapper(res);
	}

	/**
	 * Writes all journal workspaces the current user has read access to.
	 * 
	 * @param read the message to use for storing the children data.
	 * @throws ResourceException if an access check or writing the response fails.
	 */
	@Read
	public void read(_SmartAccountingStatementJournalRQLManager.Read read) throws ResourceException {
		try {
			MultidimensionalTree dataModelTree = SmartAccountingStatementRQLUtil.findSmartAccountingWorkspace();
			Iterator trees = dataModelTree.getTreeIterator();
			while (trees.hasNext()) {
				InnerMultidimensionalTree mdTree = (InnerMultidimensionalTree) trees.next();
				// A tree is listed only when both its time-level and its accounting-area dimension
				// elements grant value read access; failing either one skips the tree.
				if (!((Resource) mdTree.getDimensionElement(TreeDimension.TIME_LEVEL)).hasValueReadAccess() || !((Resource) mdTree.getDimensionElement(TreeDimension.ACCOUNTING_AREA)).hasValueReadAccess())
					continue;
				read.setSmartAccountingStatementJournalRQLWrapper(new SmartAccountingStatementJournalRQLWrapper(mdTree));
				// One row is written per visible tree, and fillRowData runs once after the loop,
				// also when no tree was written.
				read.write();
			}
			read.fillRowData();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	@Override
	public String getIdentificationName() {
		// Returns the same text as ID.
		return "SmartAccountingJournalRQLManager";
	}

	/**
	 * Standard LCF constructor. 
	 * @param constructor LCF constructor element.
	 */
	public SmartAccountingStatementJournalRQLManager(LogConstructorElement constructor) {
		super(constructor);
	}

	/**
	 * Standard instance LCF constructor.  
	 * @param constructor LCF constructor element.
	 */
	public SmartAccountingStatementJournalRQLManager(InstanceConstructorElement constructor) {
		super(constructor);
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so the unchecked cast lets the
		// original throwable, checked or not, be thrown as is; the method never returns normally.
		throw (T) thrown;
	}
}

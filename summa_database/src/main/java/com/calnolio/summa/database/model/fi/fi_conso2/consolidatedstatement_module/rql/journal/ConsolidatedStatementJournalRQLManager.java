package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.journal;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree;
import com.calnolio.sarah.database.model.workspace.rest.AbstractWorkspaceDomainIdentifiable;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.ConsolidatedStatementRQLUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.journal._message._ConsolidatedStatementJournalRQLManager;

import java.util.EnumSet;
import java.util.Iterator;

import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * Primärer Startpunkt des Journals.
 * Erhält alle Konsolidierungsjournale im Arbeitsbereich "Konzernabschlüsse".
 * 
 * Dies erfolgt inkl. Behandlung des Lizenzmoduls.
 *
 */
public final class ConsolidatedStatementJournalRQLManager extends AbstractDynamicRQLResourceManager<AbstractWorkspaceDomainIdentifiable> implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {

	public static String ID = "ConsolidatedStatementJournalRQLManager";
	private static int counter = 0;

	/**
	 * Standardkonstruktor.
	 */
	public ConsolidatedStatementJournalRQLManager() {
		super("QP");
	}

	/**
	 * Führt Lizenzprüfung für Journale durch.
	 */
	@Override
	public void checkLicenseModule() {
		// gibt true zurück, wenn die Lizenzen CONSOLIDATION und BASIS vorliegen
		if(!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.FI_BASIS, LicenseModule.FI_CONSOLIDATION_2))) {
			// Lizenzprüfung - Fehlermeldung
			throw new IllegalUserActionException(UIText.textDE("Ihnen fehlen die Lizenzen '%1' und '%2', um Journale im Arbeitsbereich 'Konzernabschlüsse' verwenden zu können!").param("%1", LicenseModule.FI_BASIS.getTechnicalName()).param("%2", LicenseModule.FI_CONSOLIDATION_2.getTechnicalName()).build());
		}
	}

	/**
	 * Liefert das Journal zum angegebenen Segment.
	 * 
	 * @param id Segment des URIs
	 * @return ConsolidatedStatementJournalRQLWrapper
	 * @throws OperationException
	 */
	@Child
	public ConsolidatedStatementJournalRQLWrapper getChild(final URIPathSegment id) throws OperationException {
		// The segment is decoded in the context of this manager. The resolved element is cast to
		// InnerMultidimensionalTree, so any other type fails with a ClassCastException.
		final int childNumber = decode(id, this);
		final InnerMultidimensionalTree managedChild = (InnerMultidimensionalTree) getRessource(id, getParentResource(), ModelRoot.current().getAbstractWorkspaceDomainIDManager(), childNumber);

		return new ConsolidatedStatementJournalRQLWrapper(managedChild);
	}

	/**
	 * Read-Operation von Journalen.
	 * 
	 * @param m Antwort
	 */
	@Read
	@SuppressWarnings("unchecked")
	public void read(final _ConsolidatedStatementJournalRQLManager.Read m) {
		// holt sich den Baum des Arbeitsbereichs "Konzernabschlüsse"
		MultidimensionalTree concernWorkspace = ConsolidatedStatementRQLUtil.findConsolidatedStatementWorkspace();
		
		// Without permission on the workspace tree, an empty iterator is used, so no rows are
		// written but fillRowData still runs.
		final Iterator innerMultidimensionalTrees = com.calnolio.permission.SecurityManager.current().hasPermission(concernWorkspace.getPermission(false)) ? concernWorkspace.getTreeIterator(): IteratorUtil.getEmptyIterator();
		// schreibt für jeden Unterbaum eine Zeile mit dem zugehörigen Journal
		while(innerMultidimensionalTrees.hasNext()) {
			// The cast assumes that every element from the workspace tree iterator is an
			// InnerMultidimensionalTree.
			final InnerMultidimensionalTree multiDimTree = (InnerMultidimensionalTree) innerMultidimensionalTrees.next();
			m.setConsolidatedStatementJournalRQLWrapper(new ConsolidatedStatementJournalRQLWrapper(multiDimTree));
			// Writes one row per subtree, immediately after its wrapper is set.
			m.write();
		}
		// Runs after the loop, also when no subtree was written.
		m.fillRowData();


	}

	/**
	 * Liefert sprechenden Namen für Ressourcenmanager.
	 * 
	 * @return String
	 */
	@Override
	
	public String getIdentificationName() {
		// Returns the same text that ID holds.
		return "ConsolidatedStatementJournalRQLManager";
	}
	/**
	 * log-Konstruktor.
	 * @param elem log-Element
	 */
	public ConsolidatedStatementJournalRQLManager(LogConstructorElement elem){
		// Restores the manager from a log element; the element is only passed on to the
		// superclass.
		super(elem);
	}
	/**
	 * snapshot-Konstruktor.
	 * @param elem snapshot-Element
	 */
	public ConsolidatedStatementJournalRQLManager(InstanceConstructorElement elem){
		// Restores the manager from a snapshot element; the element is only passed on to the
		// superclass.
		super(elem);
	}
}

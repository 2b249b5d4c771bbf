/*
 * Serves as the REST collection for consolidated statements. Every use is gated by a license check
 * that needs both FI_BASIS and FI_CONSOLIDATION_2. Children are resolved by path segment through
 * the inherited readResource. A read walks the GROUP dimension of the consolidated statement
 * workspace and writes one row per matching node. A create builds a
 * ConsolidatedFinancialStatementNode and attaches it under the requested parent after a
 * structure-write access check. The two extra constructors let ImDB rebuild the manager from its
 * log or clone it.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.rql.RQLDirectoryElement;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.database.model.datalevel.rql.MonthRangeRestUtil;
import com.calnolio.summa.database.model.fi.FIUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.ConsolidatedFinancialStatementNode;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.ConsolidatedStatementRQLUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes._message._ConsolidatedStatementRQLManager;

import java.util.EnumSet;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Bool;
import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * REST manager for {@link ConsolidatedFinancialStatementNode}.
 */
public final class ConsolidatedStatementRQLManager extends AbstractDynamicRQLResourceManager<ConsolidatedStatementRQLCapable>
		implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {

	public static String ID = "ConsolidatedStatementRQLManager";
	private static int instanceCounter = 0;

	public ConsolidatedStatementRQLManager() {
		super("WU");
	}

	@Override
	public void checkLicenseModule() {
		// Both modules must be licensed. If either is missing, an IllegalUserActionException
		// naming both technical names is thrown.
		if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.FI_BASIS, LicenseModule.FI_CONSOLIDATION_2))) {
			throw new IllegalUserActionException(UIText
					.textDE("Ihnen fehlen die Lizenzen '%1' und '%2', um Konzernabschlüsse verwenden zu können!")
					.param("%1", (Data) LicenseModule.FI_BASIS.getTechnicalName())
					.param("%2", (Data) LicenseModule.FI_CONSOLIDATION_2.getTechnicalName())
					.build()
			);
		}
	}

	@Child
	public ConsolidatedStatementRQLCapable getChild(URIPathSegment pathSegment) throws OperationException {
		// The lookup is done by the inherited readResource with this manager as the parent. The
		// result is cast, so a segment that resolves to another type throws ClassCastException.
		return (ConsolidatedStatementRQLCapable) readResource(pathSegment, this);
	}

	@Read
	public void read(_ConsolidatedStatementRQLManager.Read r) throws ResourceException {
		// The callback runs for each node the walk visits and skips nodes that are not
		// ConsolidatedStatementRQLCapable. For each match it sets the current element and calls
		// write() to emit that row before the walk goes on.
		FIUtil.walkThroughTimelevelAndFinancialDimTree(ConsolidatedStatementRQLUtil.findConsolidatedStatementWorkspace(), TreeDimension.GROUP, (st) -> {
			if (st instanceof ConsolidatedStatementRQLCapable) {
				r.setConsolidatedStatementRQLCapable((ConsolidatedStatementRQLCapable)st);
				r.write();
			}
		});
		
		// fillRowData runs once, after the walk has written all the rows.
		r.fillRowData();
	}

	@Create
	public ConsolidatedStatementRQLCapable create(_ConsolidatedStatementRQLManager.Create c) throws ResourceException {
		// Build the name, the period and the statement node
		final Name name = c.getName();
		// The period bounds from the request become one MonthRange for the new node.
		final MonthRange monthRange = MonthRangeRestUtil.createMonthRange(c.getPeriodFrom(), c.getPeriodTo());
		// A missing continue flag defaults to FALSE.
		final boolean continueIfFailure = c.getContinueIfFailure(Bool.FALSE).booleanValue(); 
		
		// The node is built before the parent is checked. If the access check or the parent lookup
		// fails, it is never attached and is not returned.
		final ConsolidatedFinancialStatementNode concernStatement = 
				new ConsolidatedFinancialStatementNode(name, monthRange, continueIfFailure);
		
		RQLDirectoryElement parent = (RQLDirectoryElement) c.getParent();
		// The access check runs on the wrapped parent before it is unwrapped, and the cast
		// requires the request's parent to be an RQLDirectoryElement.
		parent.checkAccess(Resource.AccessType.STRUCTURE_WRITE);
		Node unwrappedParent = ConsolidatedStatementRQLUtil.getUnwrapParent(parent);
		// A parent that unwraps to null aborts the create with the same user message as a missing
		// parent on update.
		if (unwrappedParent != null) {
			unwrappedParent.addChild(concernStatement);
		} else {
			throw new IllegalUserActionException(UIText
					.textDE("Bitte geben Sie ein Elternelement für den Konzernabschluss '%1' an!")
					.param("%1", (Data) c.getName())
					.build()
			);
		}
		
		// The new node itself is returned as the created resource, so
		// ConsolidatedFinancialStatementNode must be a ConsolidatedStatementRQLCapable.
		return concernStatement;
	}
	
	// Constructor for the Log mechanism of ImDB
	public ConsolidatedStatementRQLManager(LogConstructorElement logConstructName) {
		super(logConstructName);
	};
	
	// Constructor for cloning with ImDB
	public ConsolidatedStatementRQLManager(InstanceConstructorElement instanceConstructElement) {
		super(instanceConstructElement);
	};

	@Override
	public String getIdentificationName() {
		// This returns the same literal as ID.
		return "ConsolidatedStatementRQLManager";
	}
}

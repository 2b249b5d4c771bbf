/*
 * Exposes a consolidated statement tree node as a REST resource through default methods. Every
 * method casts getCastedInstance() to
 * ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode, so any implementer must be
 * castable to that type. Domain ID handling and the parent resource both come from the
 * consolidated statements REST manager held by SummaRoot, and the path segment is built from the
 * resulting domain ID. Read copies node fields into the generated container and calls fillRowData
 * last. Update first checks or changes the parent, then applies the name, icon, description,
 * period range and continue flag.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.rql.ExecutionStatus;
import com.calnolio.sarah.database.model.tree.rql.RQLDirectoryElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.rql.MonthRangeRestUtil;
import com.calnolio.summa.database.model.fi.FIUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.ConsolidatedStatementRQLUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.RQLConsolidatedStatementWorkspace;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.journal.ConsolidatedStatementJournalRQLWrapper;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes._message._ConsolidatedStatementRQLCapable;
import com.calnolio.summa.database.model.multidimensional.ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode;

import java.util.List;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Binary;
import ln.base_data.other.Bool;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_data.time.financial.PostingPeriod;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

public interface ConsolidatedStatementRQLCapable extends RQLConsolidatedStatementWorkspace, Castable<ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode>, DomainIdentifiable {
	@Override
	default int createDomainID() {
		// Creating, removing and registering the domain ID all go through the same manager that
		// getParentResource returns, so an ID made here belongs under that manager's path.
		return SummaRoot.current().getConsolidatedStatementsRestManager().createDomainID(this);
	}

	@Override
	default void removeDomainID() {
		SummaRoot.current().getConsolidatedStatementsRestManager().removeDomainID(this);
	}

	@Override
	default void registerDomainID() {
		SummaRoot.current().getConsolidatedStatementsRestManager().registerDomainID(this);
	}

	@Override
	default URIPathSegment getPathSegment() {
        // The segment is the encoded domain ID of the cast node, so the resource path depends on
        // the ID given out by createDomainID.
        return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(((ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode) getCastedInstance()).getDomainID()));
	};

	@Override
	default Resource getParentResource() {
		return SummaRoot.current().getConsolidatedStatementsRestManager();
	}

	@Delete
	default void deleteResource() {
		// A DELETE request maps straight to the node's own delete().
		delete();
	}

	@Read
	default void read(_ConsolidatedStatementRQLCapable.Read r) throws ResourceException {
		ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode consolidatedStatement = (ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode) getCastedInstance();

		// Build the name
		Name name = RQLUtil.getName(consolidatedStatement);
		r.setName(name);
		// AnyName is built from the same Name cast to NameData, which assumes RQLUtil.getName
		// returns a NameData instance.
		r.setAnyName(AnyName.valueOf((NameData) name));

		// Build the parent
		Node parent = consolidatedStatement.getParent();
		// The raw tree parent is wrapped so that clients get an RQL element rather than the
		// internal node.
		r.setParent(ConsolidatedStatementRQLUtil.getWrappedParent(parent));

		// Build the level
		r.setLevel(FIUtil.calculateLevel(consolidatedStatement));

		// Build icon
		Symbol icon = consolidatedStatement.getSymbol();
		r.setIcon(icon);

		// Build the description
		Binary description = RQLUtil.getBinary(consolidatedStatement.getMediaDocument());
		r.setDescription(description);

		// Build the format
		r.setRowFormat(RQLUtil.getRowFormat(consolidatedStatement.getRowFormatID()));

		// Build the group statement tree
		r.setGroupStatementDirectory(new ConsolidatedStatementJournalRQLWrapper(consolidatedStatement.getTree()));

		// Build the period range
		MonthRange monthRange = consolidatedStatement.getMonthRange();
		// Each bound is rebuilt from the year and month-of-year of the first and last month of the
		// node's range, so any day part of the range does not reach the client.
		r.setPeriodFrom(PostingPeriod.valueOf(monthRange.getFirstMonth().getYear(), monthRange.getFirstMonth().getMonthOfYear()));
		r.setPeriodTo(PostingPeriod.valueOf(monthRange.getLastMonth().getYear(), monthRange.getLastMonth().getMonthOfYear()));

		// Build the execution status
		r.setExecutionStatus(ExecutionStatus.valueOf(consolidatedStatement.getCurrentExecutionState().name()));
		r.setContinueIfFailure(consolidatedStatement.isContinueExecutionOnError());

		// Children
		r.setChildrenIterator(((List) consolidatedStatement
				.getChildren()
				.stream()
				.filter(n -> n instanceof RQLConsolidatedStatementWorkspace)
				.map(n -> (RQLConsolidatedStatementWorkspace) n)
				.collect(Collectors.toList()))
				.iterator());

		// fillRowData runs after every setter so that the row holds all the fields set above.
		r.fillRowData();
	}

	@Update
	default void update(_ConsolidatedStatementRQLCapable.Update u) throws ResourceException {
		ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode consolidatedStatement = (ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode) getCastedInstance();

		// The current wrapped parent is passed in as the default value; a null result leads to the
		// exception below before any field is changed.
		RQLHierarchyElement parent = u.getParent(ConsolidatedStatementRQLUtil.getWrappedParent(consolidatedStatement.getParent()));
		if (parent != null) {
			// addChild is called, and structure write access on the requested parent checked, only
			// when the requested parent differs from the current one, as on create.
			if (ConsolidatedStatementRQLUtil.getUnwrapParent((RQLDirectoryElement) parent) != consolidatedStatement.getParent()) {
				parent.checkAccess(Resource.AccessType.STRUCTURE_WRITE);
				ConsolidatedStatementRQLUtil.getUnwrapParent((RQLDirectoryElement) parent).addChild(consolidatedStatement);
			}

		} else {
			// This stops the update before the name, icon, description, range or flag are touched.
			throw new IllegalUserActionException(UIText
					.textDE("Bitte geben Sie ein Elternelement für den Konzernabschluss '%1' an!")
					.param("%1", (Data) consolidatedStatement.getName_2())
					.build()
			);
		}
		// The current global name is the default, and forceName is used rather than a plain
		// setter.
		consolidatedStatement.forceName((NameData) u.getName(consolidatedStatement.getNameData().getGlobalName()));

		// Update the icon
		final Symbol icon = u.getIcon(consolidatedStatement.getSymbol());
		// The current symbol is the default, and the helper decides whether the setter lambda
		// runs.
		RQLParameterUpdateHelper.updateSymbol(icon, () -> consolidatedStatement.setSymbol(icon));

		// The default here is null, so a request without a description leaves the media document
		// as it is.
		final Binary description = u.getDescription(null);
		if (description != null) {
			consolidatedStatement.setMediaDocument(RQLUtil.toMediaDocument(description));
		}

		// The helper gets the current range as its fallback, so any bound the request leaves out
		// keeps its stored value.
		consolidatedStatement.setMonthRange(MonthRangeRestUtil.retrieveMonthRangeFromUpdateContainer(u, consolidatedStatement.getMonthRange()));

		// The default is the current flag, so a request without it writes back the same value.
		Bool continueIfFailure = u.getContinueIfFailure(Bool.valueOf(consolidatedStatement.isContinueExecutionOnError()));
		consolidatedStatement.setContinueExecutionOnError(continueIfFailure.booleanValue());
	}
}

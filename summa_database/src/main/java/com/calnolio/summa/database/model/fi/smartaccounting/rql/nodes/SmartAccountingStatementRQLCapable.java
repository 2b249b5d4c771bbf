/*
 * Default methods that give a multidimensional statement node its REST representation. Domain IDs
 * and the parent resource go through the statements REST manager of the current root, and the URI
 * segment is the encoded domain ID. The read method fills a builder with name, parent, level,
 * icon, description, format, a journal wrapper, the posting-period range, status and children. The
 * update method applies parent (with an access check), name, icon, description, month range and
 * the continue-on-error flag, in that order. Deletion delegates to delete.
 */
package com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes;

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
import com.calnolio.summa.database.model.fi.smartaccounting.rql.RQLSmartAccountingStatementWorkspaceElement;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.SmartAccountingStatementRQLUtil;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.journal.SmartAccountingStatementJournalRQLWrapper;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes._message._SmartAccountingStatementRQLCapable;
import com.calnolio.summa.database.model.multidimensional.SmartAccountingStatementTimeLevelDependentMultidimensionalTreeNode;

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

/**
 * RQL capable variant of {@link SmartAccountingStatementTimeLevelDependentMultidimensionalTreeNode}
 */
public interface SmartAccountingStatementRQLCapable extends RQLSmartAccountingStatementWorkspaceElement, Castable<SmartAccountingStatementTimeLevelDependentMultidimensionalTreeNode>, DomainIdentifiable {

    @Override
    @SuppressWarnings("WeakerAccess")
    default int createDomainID() {
        // The statements manager allocates, registers and releases domain IDs, so all three
        // lifecycle methods must reach the same manager for an ID to stay consistent.
        return SummaRoot.current().getSmartAccountingStatementsRestManager().createDomainID(this);
    }

    @Override
    @SuppressWarnings("WeakerAccess")
    default void removeDomainID() {
        SummaRoot.current().getSmartAccountingStatementsRestManager().removeDomainID(this);
    }

    @Override
    @SuppressWarnings("WeakerAccess")
    default void registerDomainID() {
        SummaRoot.current().getSmartAccountingStatementsRestManager().registerDomainID(this);
    }

    @Override
    default URIPathSegment getPathSegment() {
        // The segment is the domain ID encoded by the base manager, so a domain ID must already be
        // assigned before a path is built.
        return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getCastedInstance().getDomainID()));
    }

    @Override
    @SuppressWarnings("WeakerAccess")
    default Resource getParentResource() {
        return SummaRoot.current().getSmartAccountingStatementsRestManager();
    }

    @Read
    default void read(_SmartAccountingStatementRQLCapable.Read builder) throws ResourceException {
        // getCastedInstance must return this multidimensional node type, or the cast throws
        // ClassCastException.
        final SmartAccountingStatementTimeLevelDependentMultidimensionalTreeNode castedInstance =
                (SmartAccountingStatementTimeLevelDependentMultidimensionalTreeNode)getCastedInstance();
        Name name = RQLUtil.getName(castedInstance);
        builder.setName(name);
        builder.setAnyName(AnyName.valueOf((NameData) name));
        // Unlike the assistant read, the parent is always wrapped, whatever its node type.
        builder.setParent(SmartAccountingStatementRQLUtil.getWrappedParent(castedInstance.getParent()));
        builder.setLevel(FIUtil.calculateLevel(castedInstance));
        builder.setIcon(castedInstance.getSymbol());
        builder.setDescription(RQLUtil.getBinary(castedInstance.getMediaDocument()));
        builder.setRowFormat(RQLUtil.getRowFormat(castedInstance.getRowFormatID()));
        // A new journal wrapper is built around the node's tree on each read.
        builder.setFinancialStatementDirectory(new SmartAccountingStatementJournalRQLWrapper(castedInstance.getTree()));
        MonthRange monthRange = castedInstance.getMonthRange();

        // Each bound is split into year and month of year. For example, a range from month 3 to
        // month 5 of one year yields periods (year, 3) and (year, 5).
        builder.setPeriodFrom(PostingPeriod.valueOf(monthRange.getFirstMonth().getYear(), monthRange.getFirstMonth().getMonthOfYear()));
        builder.setPeriodTo(PostingPeriod.valueOf(monthRange.getLastMonth().getYear(), monthRange.getLastMonth().getMonthOfYear()));
        // Execution state is mapped by constant name, so both enums need matching names.
        builder.setExecutionStatus(ExecutionStatus.valueOf(castedInstance.getCurrentExecutionState().name()));
        builder.setContinueIfFailure(castedInstance.isContinueExecutionOnError());
        // Only workspace-element children are listed, collected into a snapshot list before
        // iterating.
        builder.setChildrenIterator(castedInstance.getChildren().stream()
                                                  .filter(c->c instanceof RQLSmartAccountingStatementWorkspaceElement)
                                                  .map(c->(RQLSmartAccountingStatementWorkspaceElement)c)
                                                  .collect(Collectors.toList())
                                                  .iterator());
        // Row data is filled after all fields are set.
        builder.fillRowData();
    }

    @Update
    default void update(_SmartAccountingStatementRQLCapable.Update container) throws ResourceException {
        final SmartAccountingStatementTimeLevelDependentMultidimensionalTreeNode castedInstance =
                (SmartAccountingStatementTimeLevelDependentMultidimensionalTreeNode)getCastedInstance();
        // Parent
        RQLHierarchyElement parent = container.getParent(
                SmartAccountingStatementRQLUtil.getWrappedParent(castedInstance.getParent()));
        // The current wrapped parent is the default. A null choice, or one that unwraps to null,
        // leads to the exception below.
        final Node p = parent == null ? null : SmartAccountingStatementRQLUtil.getUnwrapParent((RQLDirectoryElement) parent);
        // check whether parent isn't empty
        if (p != null) {
            // Re-parenting happens only when the unwrapped parent differs, and needs
            // STRUCTURE_WRITE on it, as on create.
            if (p != castedInstance.getParent()) {
                parent.checkAccess(Resource.AccessType.STRUCTURE_WRITE);
                // checkAccess runs before addChild, so if it throws, the node stays under its old
                // parent.
                p.addChild(castedInstance);
            }
        } else {
            // No parent assigned for the selected data.
            throw new IllegalUserActionException(
                    UIText.textDE("Bitte geben Sie ein Elternelement für den Einzelabschluss '%1' an!")
                          .param("%1", (Data) castedInstance.getName())
                          .build());
        }
        // Name
        final Name name = container.getName((Name) castedInstance.getNameData());
        // The name defaults to the node's current name data and is forced on every update, even
        // when unchanged.
        castedInstance.forceName((NameData) name);
        // Icon
        final Symbol icon = container.getIcon(castedInstance.getSymbol());
        // The icon defaults to the current symbol, so an update without an icon passes the
        // existing symbol to updateSymbol.
        RQLParameterUpdateHelper.updateSymbol(icon, () -> castedInstance.setSymbol(icon));
        // Description
        final Binary d = container.getDescription(null);
        // A missing description defaults to null and keeps the existing media document.
        if (d != null) {
            castedInstance.setMediaDocument(RQLUtil.toMediaDocument(d));
        }

        // Month-range fields absent from the container fall back to the node's current range.
        castedInstance.setMonthRange(
                MonthRangeRestUtil.retrieveMonthRangeFromUpdateContainer(container, castedInstance.getMonthRange()));

        // The flag defaults to the node's current value, wrapped as Bool and unwrapped again, so
        // omitting it keeps the setting.
        castedInstance.setContinueExecutionOnError(container.getContinueIfFailure(Bool.valueOf(castedInstance.isContinueExecutionOnError())).booleanValue());
    }

    @Delete
    default void deleteResource() {
        // The REST delete maps directly onto the node's own delete.
        delete();
    }

}

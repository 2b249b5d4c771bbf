/*
 * Gives an application node its REST face for smart-accounting statements: a path segment built
 * from its domain ID, a parent resource, and read and update handlers. Implementers can be cast to
 * AppNode, and the default methods work on that cast instance. Reading fills the response with the
 * name, parent, level, icon, row format, the journal wrapper over the app's tree, the financial
 * statement and the workspace children. Updating can move the app to another parent and then
 * change its name and icon.
 */
package com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableFolderNode;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.tree.rql.RQLDirectoryElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.apps.AppNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.RQLSmartAccountingStatementWorkspaceElement;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.SmartAccountingStatementRQLUtil;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.journal.SmartAccountingStatementJournalRQLWrapper;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes._message._SmartAccountingApplicationRQLCapable;

import java.util.List;
import java.util.stream.Collectors;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Int32;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

public interface SmartAccountingApplicationRQLCapable extends RQLSmartAccountingStatementWorkspaceElement, Castable<AppNode> {

    @Override
    default URIPathSegment getPathSegment() {
        // The domain ID is encoded with AbstractDynamicRQLResourceManager, whose decode the
        // manager uses when it resolves a child from a path segment.
        return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(this.getCastedInstance().getDomainID()));
    }

    @Override
    default Resource getParentResource() {
        return SummaRoot.current().getSmartAccountingApplicationRQLManager();
    }

    @Read
    default void readSmartAccountingApplicationRQLCapable(final _SmartAccountingApplicationRQLCapable.Read read) throws ResourceException {
        final AppNode app = getCastedInstance();
        final Name name = RQLUtil.getName(app);
        read.setName(RQLUtil.getName(app));
        read.setAnyName(AnyName.valueOf(name));

        final Node parent = app.getParent();
        final RQLSmartAccountingStatementWorkspaceElement parentElement;
        try {
            // A TaskableFolderNode parent is replaced by its wrapped workspace element. Any other
            // parent is cast directly, which throws ClassCastException if it is not a workspace
            // element and passes a null parent through as null.
            parentElement = (parent instanceof TaskableFolderNode) ? SmartAccountingStatementRQLUtil.getWrappedParent(parent) : (RQLSmartAccountingStatementWorkspaceElement) parent;
        } catch (ResourceException e) {
            throw passThrough(e);
        }

        read.setParent(parentElement);
        read.setLevel(RQLUtil.calculateLevel(app, false));

        read.setIcon(app.getSymbol());

        read.setRowFormat(RQLUtil.getRowFormat(app.getRowFormatID()));

        // The app's tree is cast to InnerMultidimensionalTree, so an app whose tree has another
        // type fails here with ClassCastException.
        read.setFinancialStatementDirectory(new SmartAccountingStatementJournalRQLWrapper((InnerMultidimensionalTree) this.getCastedInstance().getTree()));

        read.setFinancialStatement(SmartAccountingStatementRQLUtil.findSmartAccountingFinancialStatement(app));

        // Only children that are themselves workspace elements are listed; other child nodes are
        // skipped.
        final List<RQLSmartAccountingStatementWorkspaceElement> childRQLElemens_smartAccountingApplicationRQLCapable =
                app
                        .getChildren()
                        .stream()
                        .filter(node -> node instanceof RQLSmartAccountingStatementWorkspaceElement)
                        .map(node -> (RQLSmartAccountingStatementWorkspaceElement) node)
                        .collect(Collectors.toList());
        read.setChildrenIterator(childRQLElemens_smartAccountingApplicationRQLCapable.iterator());

        read.fillRowData();
    }

    @Update
    default void updateSmartAccountingApplicationRQLCapable(final _SmartAccountingApplicationRQLCapable.Update update) throws ResourceException {
        final AppNode app = getCastedInstance();
        final Node documentParent = app.getParent();
        // This check runs only when assertions are enabled; otherwise a null parent reaches
        // getWrappedParent.
        assert documentParent != null;
        try {
            // The wrapped current parent is the default, so an update that names no parent keeps
            // the app where it is.
            final RQLHierarchyElement hierarchyElement = update.getParent(SmartAccountingStatementRQLUtil.getWrappedParent(documentParent));
            // The target must be an RQLDirectoryElement, or a ClassCastException is thrown.
            final Node newParent = hierarchyElement == null ? null : SmartAccountingStatementRQLUtil.getUnwrapParent((RQLDirectoryElement) hierarchyElement);
            // A parent that unwraps to null is refused with a user-facing error that asks for a
            // parent element for the named app.
            if (newParent == null) {
                throw new IllegalUserActionException(UIText.textDE("Bitte geben Sie ein Elternelement für die Anwendung '%1' an!").param("%1", app.getName()).build());
            } else if (newParent != documentParent) {
                // The app is then added to the unwrapped node.
                newParent.addChild(app);
            }
            // The name and icon are applied only after any move, so if they fail the app has
            // already been moved; each one defaults to the app's current value.
            final Name name = update.getName(app.getNameData().getGlobalName());
            RQLParameterUpdateHelper.updateName(name, () -> app.forceName(name));
            final Symbol icon = update.getIcon(app.getSymbol());
            RQLParameterUpdateHelper.updateSymbol(icon, () -> app.setSymbol(icon));
        } catch (ResourceException e) {
            throw passThrough(e);
        }
    }

    /**
     * Creates a new manager on each call; it holds only a reference back to this application.
     */
    default SmartAccountingApplicationIMDBModuleRQLManager getSmartAccountingApplicationIMDBModulesRQLManager() {
        return new SmartAccountingApplicationIMDBModuleRQLManager(this);
    }

    /**
     * Module IDs that the IMDB module manager resolves through ModelRoot.
     */
    List<Int32> getIMDBs();

    private static ResourceException passThrough(ResourceException e) {
        return e;
    }

}

/*
 * Exposes one consolidated statement journal, held as an InnerMultidimensionalTree, as an RQL
 * resource: its path segment comes from the tree's domain ID, and its parent is the journals
 * manager of the current SummaRoot. Under the child "U" it offers a manager for the journal's IMDB
 * modules, built on the same tree. A read fills the response with the tree's time level, its group
 * and a root wrapper, and read access requires both the tree's permission and read access on those
 * same three. Name, skin and name data type come straight from the tree.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.journal;

import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.tree.rql.RQLDirectory;
import com.calnolio.sarah.database.model.tree.rql.RQLWrapper;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.journal._message._ConsolidatedStatementJournalRQLWrapper;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.workspace.ConsolidatedStatementRQLRootWrapper;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.Group;

import ln.base_data.other.Skin;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;

import calnolio.api.rest.Resource;
import calnolio.api.rest.Skinnable;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;

public class ConsolidatedStatementJournalRQLWrapper implements RQLDirectory, Skinnable, RQLWrapper<InnerMultidimensionalTree> {

    /**
     * The only state of the wrapper; every method reads from this tree on each call, so the
     * wrapper reflects the tree's current contents.
     */
    private final InnerMultidimensionalTree tree;

    public ConsolidatedStatementJournalRQLWrapper(InnerMultidimensionalTree tree) {
        this.tree = tree;
    }

    /**
     * A new manager is built on each call, with this wrapper as its parent and the same tree as
     * its source.
     */
    @Child(value = "U")
    public ConsolidatedStatementJournalIMDBModuleRQLManager getConsolidatedStatementJournalIMDBModulesRQLManager() {
        return new ConsolidatedStatementJournalIMDBModuleRQLManager(this, tree);
    }

    @Override
    public URIPathSegment getPathSegment() {
        // The tree's domain ID is passed through the manager's encode, so the URI segment of this
        // journal follows that ID.
        return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(tree.getDomainID()));
    }

    @Override
    public Resource getParentResource() {
        return SummaRoot.current().getConsolidatedStatementJournalsRestManager();
    }

    @Read
    public void read(_ConsolidatedStatementJournalRQLWrapper.Read response) {
        // The casts assume the tree returns a TimeLevel for TIME_LEVEL and a Group for GROUP; any
        // other type fails here with a ClassCastException.
        response.setDataLevel((TimeLevel) tree.getDimensionElement(TreeDimension.TIME_LEVEL));
        response.setGroup((Group) tree.getDimensionElement(TreeDimension.GROUP));
        response.setRoot(new ConsolidatedStatementRQLRootWrapper(tree));
    }

    @Override
    public boolean hasStructureReadAccess() {
        // These are the same three elements that read sends, so the check covers what a read
        // exposes.
        TimeLevel timeLevel = (TimeLevel) tree.getDimensionElement(TreeDimension.TIME_LEVEL);
        Group group = (Group) tree.getDimensionElement(TreeDimension.GROUP);
        ConsolidatedStatementRQLRootWrapper root_module = new ConsolidatedStatementRQLRootWrapper(tree);

        // The tree permission is checked first; because && short-circuits, if it is denied the
        // three elements' own checks are never called.
        return SecurityManager.current().hasPermission(tree.getPermission(false)) &&
                timeLevel.hasStructureReadAccess() && group.hasStructureReadAccess() && root_module.hasStructureReadAccess();
    }

    @Override
    public boolean hasStructureWriteAccess() {
        // Write access throws instead of returning false, so callers must not ask this resource
        // for it.
        throw new UnsupportedOperationException("snh - not supported for this resource: " + getClass().getName());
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
    public NameData.NameDataType getNameDataType(){
        return tree.getNameDataType();
    }


    @Override
    public InnerMultidimensionalTree getUnwrappedElement() {
        return tree;
    }
}

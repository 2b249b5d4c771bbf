/*
 * Base for consolidated statement tree nodes, adding RQL capability and object-graph membership to
 * MultidimensionalTreeNode. Copying runs through newInstance, which asks the concrete subclass for
 * a fresh node via newInstanceOfYourself and then transfers the settings common to every such
 * node.
 */
package com.calnolio.summa.database.model.multidimensional;

import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes.ConsolidatedStatementRQLCapable;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

/**
 * A MultidimensionalTreeNode that fulfills the RQL contract for consolidated statements.
 */
public abstract class ConsolidatedStatementMultidimensionalTreeNode extends MultidimensionalTreeNode
    implements ConsolidatedStatementRQLCapable, DefaultObjectGraphMember {

    public ConsolidatedStatementMultidimensionalTreeNode() {
    }

    public ConsolidatedStatementMultidimensionalTreeNode(LNElement element) {
        super(element);
    }

    @Override
    protected abstract ConsolidatedStatementMultidimensionalTreeNode newInstanceOfYourself(CopyContext copyContext);

    @Override
    protected HierarchyElement newInstance(CopyContext copyContext) {
        ConsolidatedStatementMultidimensionalTreeNode copy = newInstanceOfYourself(copyContext);
        // Carries over the continue-on-error flag, then gives the copy a description support made
        // by createCopy for the new node rather than the original's object.
        copy.setContinueExecutionOnError(super.isContinueExecutionOnError());
        copy.setDescriptionSupport(super.getDescriptionSupport().createCopy(copy));
        return copy;
    }

    public ConsolidatedStatementMultidimensionalTreeNode(LogConstructorElement element) {
        super(element);
    }

    public ConsolidatedStatementMultidimensionalTreeNode(InstanceConstructorElement element) {
        super(element);
    }

}

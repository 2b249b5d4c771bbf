/*
 * Abstract base for multidimensional tree nodes that also take part in smart-accounting statement
 * queries, and it narrows the copy factory to this type. Its copy path sets the flag and the
 * description through setters, so the flag change schedules a model edit event, unlike the
 * parent's direct slot writes.
 */
package com.calnolio.summa.database.model.multidimensional;

import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes.SmartAccountingStatementRQLCapable;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

public abstract class SmartAccountingStatementMultidimensionalTreeNode extends MultidimensionalTreeNode implements SmartAccountingStatementRQLCapable, DefaultObjectGraphMember  {

    public SmartAccountingStatementMultidimensionalTreeNode(){}

    /**
     * The covariant return means each subclass must produce an instance of this smart-accounting
     * type.
     */
    @Override
    protected abstract SmartAccountingStatementMultidimensionalTreeNode newInstanceOfYourself(CopyContext context);

    /**
     * The flag and a description copy owned by the new instance are both taken from this node's
     * current slot values.
     */
    @Override
    protected HierarchyElement newInstance(CopyContext context) {
        SmartAccountingStatementMultidimensionalTreeNode newSmartAccountingStatementMultidimensionalTreeNode = newInstanceOfYourself(context);
        newSmartAccountingStatementMultidimensionalTreeNode.setContinueExecutionOnError(super.isContinueExecutionOnError());
        newSmartAccountingStatementMultidimensionalTreeNode.setDescriptionSupport(super.getDescriptionSupport().createCopy(newSmartAccountingStatementMultidimensionalTreeNode));

        return newSmartAccountingStatementMultidimensionalTreeNode;
    }
    /**
     * The XML restore passes straight to the parent, which reads the flag and the description.
     */
    public SmartAccountingStatementMultidimensionalTreeNode(LNElement elem) {
           super(elem);
    }
public SmartAccountingStatementMultidimensionalTreeNode(LogConstructorElement pLCE) { super(pLCE); }
    public SmartAccountingStatementMultidimensionalTreeNode(InstanceConstructorElement pICE) { super(pICE); }

}

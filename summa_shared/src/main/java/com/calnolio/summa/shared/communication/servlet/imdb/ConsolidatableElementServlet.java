/*
 * Declares a servlet contract for copying consolidatable elements and ordering their children.
 * readChildrenList returns a node's children as IdentifiableView entries, the same type
 * executeWritingSortChildren accepts. A caller can therefore read the children, reorder them and
 * write that order back. updateSortChildrenAlphabetically needs only the node oid and a flag.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteWriting;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Schedulable;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.sarah.shared.delayedExecution.DelayedExecutionConfigurationType;
import com.calnolio.summa.shared.delayedexecution.PasteOrganizationElementsParameter;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@Servlet( 679 )
public interface ConsolidatableElementServlet extends PackagedResponseServlet {

    // =========================================================================================================================
    //      Methods
    // =========================================================================================================================

    @Create @MethodKey( 680 )
    @Schedulable( DelayedExecutionConfigurationType.PASTE_ORGANIZATION_ELEMENTS )
    public void createCopyOfElement( PasteOrganizationElementsParameter aParam) throws ServerAccessException;

    /**
     * The result is marked non-null, so a node without children is reported as an empty list
     * rather than null.
     */
    @Read @MethodKey( 681 ) @NotNull
    public List<IdentifiableView> readChildrenList( long aNodeOID ) throws ServerAccessException;

    /**
     * Besides the node oid, the only input is the boolean aShouldSaveChnagedOrder, which travels
     * with the request unchanged.
     */
    @Update @MethodKey( 682 )
    public void updateSortChildrenAlphabetically( long aNodeOID, boolean aShouldSaveChnagedOrder ) throws ServerAccessException;

    /**
     * The parent is given by oid, separately from the children. The non-null list's order is the
     * order this call carries.
     */
    @ExecuteWriting @MethodKey( 683 )
    public void executeWritingSortChildren( long aParentNodeOID, @NotNull List<IdentifiableView> aSortedChildren )
            throws ServerAccessException;
}

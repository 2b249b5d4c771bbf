package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import org.jetbrains.annotations.NotNull;

/**
 * Servlet for methods to update or read states of the iMDB server.
 * 
 */
@Servlet(887)
public interface StateServlet extends PackagedResponseServlet {

    /**
     * @return whether automatic listener recalculation is enabled
     * @throws ServerAccessException
     */
    @Read
    @MethodKey(713)
    boolean readIsAutomaticListenerRecalculation() throws ServerAccessException;

    /**
     * Toggles automatic listener recalculation.
     * 
     * @throws ServerAccessException
     */
    @Update
    @MethodKey(714)
    void updateToggleAutomaticListenerRecalculation() throws ServerAccessException;

    /**
     * returns the number of recalculation iterations.
     * @return The number of recalculation iterations.
     * @throws ServerAccessException
     */
    @Read
    @MethodKey(6039)
    int readNumberOfIterations() throws ServerAccessException;

    /**
     * Sets the maximum number of recalculation iterations.
     * @param number The maximum number of recalculation iterations.
     * @throws ServerAccessException If the surveillance number value is lower than 2.
     */
    @Update
    @MethodKey(6038)
    void updateNumberOfIterations(int number) throws ServerAccessException;

    /**
     * Turns automatic recalculation on the server off, if not already off.
     * This method is only allowed for lead masters.
     * @return <code>true</code>, if automatic recalculation was turned off by this method; <code>false</code>, if it was already turned off before.
     * @throws ServerAccessException if update is not called by a lead master or if automatic recalculation is set off already
     */
    @Update
    @MethodKey(4579)
    boolean updateAutomaticRecalculationToDeactivated() throws ServerAccessException;

    /**
     * Turns automatic recalculation on the server on.
     * This method is only allowed for lead masters.
     * @throws ServerAccessException if update is not called by a lead master or if automatic recalculation is set on already
     */
    @Update
    @MethodKey(4580)
    void updateAutomaticRecalculationToActivated() throws ServerAccessException;

    /**
     * Revalidates all listeners on the server.
     *
     * @throws ServerAccessException
     */
    @Update
    @MethodKey(715)
    void updateRevalidateAll() throws ServerAccessException;

    /**
     * Revalidates all listeners affected by changes within that TimeLevel.
     *
     * @param timeLevelOid
     *            OID of {@link TimeLevel} to revalidate the underlying listeners for.
     * @throws ServerAccessException
     */
    @Update
    @MethodKey(716)
    void updateRevalidateTimeLevel(long timeLevelOid) throws ServerAccessException;

    /**
     * Invalidates the listeners of the given {@link ValueListener}.
     *
     * @param valueListenerOid
     *            OID of {@link ValueListener} which listeners need to be invalidated.
     * @throws ServerAccessException
     */
    @Update
    @MethodKey(717)
    void updateRevalidateValueListener(long valueListenerOid) throws ServerAccessException;

    /**
     * @param folderOid
     *            The {@link PositionFolder}.
     * @return a {@link NavigationPoint} containing the path to the audit trail.
     * @throws ServerAccessException
     */
    @Read
    @MethodKey(718)
    @NotNull
    NavigationPoint readAuditTrailRootFolderNavigationPoint(long folderOid) throws ServerAccessException;

}

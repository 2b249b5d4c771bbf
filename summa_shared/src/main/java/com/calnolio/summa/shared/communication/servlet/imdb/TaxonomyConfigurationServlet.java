/*
 * Declares the servlet contract registered under @Servlet(782) for reading and updating a taxonomy
 * configuration. Every method takes that configuration's long OID as its first or only argument
 * and throws ServerAccessException.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.assignmentTable.AssignmentTableContainer;
import com.calnolio.summa.shared.container.eric.EricServerConfigContainer;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Server e:RIC Servlet interface.
 *
 */
@Servlet(782)
public interface  TaxonomyConfigurationServlet extends PackagedResponseServlet {

    /**
     * Returns the parent collection's state as an enum; readParentCollectionOID below returns a
     * long OID for the same configuration instead.
     */
    @SuppressWarnings("JavaDoc")
    @Read
    @MethodKey(111)
    SummaKeys.DPSectionParams.TaxonomyConfigurationDPSection.InstanceDocumentCollectionState readParentCollection(final long taxonomyConfigurationOID)
			throws ServerAccessException;

    @Read
    @MethodKey(1818)
    long readParentCollectionOID(final long taxonomyConfigurationOID) throws ServerAccessException;

    @Read
    @MethodKey(1819)
    SummaKeys.DPSectionParams.TaxonomyConfigurationDPSection.TaskType readTaskType(final long taxonomyConfigurationOID) throws ServerAccessException;

    @Update
    @MethodKey(1648)
    void updateByAssignmentTableContainer(
        final long taxonomyConfigurationOID,
        final AssignmentTableContainer container) throws ServerAccessException;

    /**
     * Shares its name with the overload above but takes a non-null string-keyed map
     * (nameAndDescription) rather than a container.
     */
    @Update
    @MethodKey(2062)
    void updateByAssignmentTableContainer(
            final long taxonomyConfigurationOID,
            @NotNull Map<String,Object> nameAndDescription) throws ServerAccessException;

    @Read
    @MethodKey(1835)
    @NotNull EricServerConfigContainer readEricServerConfigContainer(final long taxonomyConfigurationOID)throws ServerAccessException;

    @Read
    @MethodKey(1879)
    boolean readIsICDataCollected (final long taxonomyConfigurationOID) throws ServerAccessException;
}

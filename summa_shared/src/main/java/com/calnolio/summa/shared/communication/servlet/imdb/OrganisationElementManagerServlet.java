/*
 * Remote contract for managing organisation elements. It reads consolidatable hierarchy category
 * reports and creates subtotals, groups, folders and consolidation groups under a parent. It also
 * reads and creates additional report data of consolidation units, follows a reference to a path
 * and creates references. Most creators share a parentOid, a name value, a copyInformation flag
 * and a data map.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Servlet(634)
public interface OrganisationElementManagerServlet extends PackagedResponseServlet {

    @Read
    @MethodKey(635)
    @NotNull
    SimpleTableReport readConsolidatableHierarchyCategoryReport() throws ServerAccessException;

    @Read
    @MethodKey(636)
    @NotNull
    SimpleTableReport readConsolidatableHierarchyCategoryReport(long consolidatableHierarchyCategoryOid) throws ServerAccessException;

    /**
     * The only creator here that takes NameAndAttributes instead of NameData.
     */
    @Create
    @MethodKey(637)
    void createOrganisationSubTotal(long parentOid, NameAndAttributes nameAndAttributes, boolean copyInformation, Map<String, Object> data) throws ServerAccessException;

    @Create
    @MethodKey(638)
    void createBusinessUnitGroupIndividual(long parentOid, NameData nameData, boolean copyInformation, Map<String, Object> data) throws ServerAccessException;

    @Create
    @MethodKey(639)
    void createConsolidationUnitGroupIndividual(long parentOid, NameData nameData, boolean copyInformation, Map<String, Object> data) throws ServerAccessException;

    @Create
    @MethodKey(640)
    void createConsolidatableHierarchyFolder(long parentOid, NameData nameData, boolean copyInformation, Map<String, Object> data) throws ServerAccessException;

    /**
     * Extends the shared creator shape with two root oids: an OLAP dimension element root and a
     * consolidation dimension root.
     */
    @Create
    @MethodKey(641)
    void createConsolidationGroup(long parentOid, NameData nameData, boolean copyInformation, Map<String, Object> data, long olapDimensionElementRootOid, long consolidationDimensionRootOid) throws ServerAccessException;

    @Read
    @MethodKey(642)
    @NotNull
    List readConsolidationUnitAdditionalReportData(long consolidationUnitOid) throws ServerAccessException;

    @Create
    @MethodKey(643)
    void createConsolidationUnitAdditionalReportData(Collection consolidationUnitAdditionalReportData) throws ServerAccessException;

    @Read
    @MethodKey(644)
    @Nullable
    OrganisationElementTreeDataNode readFirstReferenceAsPath(long referenceOid) throws ServerAccessException;

    /**
     * Takes a parent oid and a list of oids, neither with a null annotation. Key 646 below has the
     * same shape for user-defined references.
     */
    @Create
    @MethodKey(645)
    void createNewReferences(long parentOid, List<Long> oids) throws ServerAccessException;

    @Create
    @MethodKey(646)
    void createNewUserDefinedReferences(long parentOid, List<Long> oids) throws ServerAccessException;
}

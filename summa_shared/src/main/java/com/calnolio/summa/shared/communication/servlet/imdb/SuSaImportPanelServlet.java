/*
 * Declares the servlet contract registered under @Servlet(383) for SuSa imports, their assignment
 * tables, data sources and parser contexts, and holds no state or logic of its own. Every method
 * throws ServerAccessException and has its own @MethodKey value, distinct from the others here.
 * Each method also carries one access annotation: @Read, @Create, @Update or @ExecuteWriting.
 * Callers choose a DataSourceType for createDataSource. AssignmentTableContainer and SuSaDocument
 * objects pass through the create, update and store methods, which are mostly addressed by long
 * OIDs.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteWriting;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.AssignmentTableContainer;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.util.List;
import java.util.Map;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server Servlet interface for SuSa imports.
 */
@Servlet(383)
public interface SuSaImportPanelServlet extends PackagedResponseServlet {

    /** DataSource type. */
    public enum DataSourceType {
        /**
         * An enum nested in an interface is implicitly public and static. These constants are the
         * choices createDataSource accepts in its non-null dataSourceType argument.
         */
        LN_SCRIPT_DATA_SOURCE,
        LN_APP_DATA_SOURCE,
        LN_FW_DATA_SOURCE,
        DATA_SOURCE;
    }

    /**
     * Returns a raw Map array, so the entries carry no key or value types and callers must cast
     * what they read; the array itself is declared non-null.
     */
    @Read
    @MethodKey(384)
    @NotNull Map[] readSuSaImportsForFolder(final long nodeOID) throws ServerAccessException;

    /**
     * The boxed Integer result is declared non-null, so callers may unbox it without a null check.
     */
    @Read
    @MethodKey(386)
    @NotNull Integer readParserID(final long nodeOID) throws ServerAccessException;

    /**
     * This read may return null, unlike the reads around it, so callers must check the result
     * before using it.
     */
    @Read
    @MethodKey(387)
    @Nullable SuSaParserAssignmentTableContext readSuSaParserAssignmentTableContext(final long supplyNodeOID) throws ServerAccessException;

    /**
     * Takes a raw List, so the element type is not checked at compile time; the list itself must
     * be non-null.
     */
    @Update
    @MethodKey(389)
    void updateImportsSetClosed(@NotNull List suSaOIDs) throws ServerAccessException;

    @Read
    @MethodKey(390)
    Name readUniqueAccountName(final Name name, final long accountBlockOID) throws ServerAccessException;

    @Read
    @MethodKey(391)
    @NotNull FinancialPositionModelTreeDataNode readFinancialPositionModel(final long fpsTypeOID) throws ServerAccessException;

    @Read
    @MethodKey(392)
    boolean readIsETLProcessNodeDeleted(long supplyNodeOID) throws ServerAccessException;

    @Read
    @MethodKey(4362)
    boolean readIsSplitImportEnabled(long sectionOID) throws ServerAccessException;

    /**
     * Registers configurations of the given type for one client, whose ID is an int here.
     * executeWritingRegisterAllConfigurations below takes only the type.
     */
    @ExecuteWriting
    @MethodKey(1555)
    void executeWritingRegisterConfigurationByClient(
            @NotNull SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType type,
            final int clientID) throws ServerAccessException;

    @ExecuteWriting
    @MethodKey(1556)
    void executeWritingRegisterAllConfigurations(
            @NotNull SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType type)
            throws ServerAccessException;

    /**
     * Returns void, unlike createSuSaImport and createDataSource, which both return an
     * IdentifiableView.
     */
    @Create
    @MethodKey(1557)
    void createAssignmentTable(final long sectionOID, final Name name, final long domainValuesTypeOID)
            throws ServerAccessException;

    /**
     * description and programStateIDAfter may be null; updateProgramState is a separate primitive
     * flag and can never be null.
     */
    @Update
    @MethodKey(1673)
    void updateAssignmentTable(
            final long boOID,
            final NameData nameData,
            @Nullable final MediaDocument description,
            @NotNull AssignmentTableContainer di,
            @Nullable final Long programStateIDAfter,
            boolean updateProgramState) throws ServerAccessException;

    /**
     * Twelve parameters, with boOID, the two program state IDs, nonOptionalCounterOID and typeOID
     * side by side as long or Long, so swapping two of them still compiles. A Long passed as
     * typeOID is auto-unboxed. suSaDocument and assignmentTableDocument2Submit may be null;
     * monthRange and nameData must not be.
     */
    @Update
    @MethodKey(2054)
    void updateSuSaImport(
            final long boOID,
            @Nullable final Long programStateIDBefore,
            @Nullable final Long programStateIDAfter,
            final @Nullable Long nonOptionalCounterOID,
            final long  typeOID,
            final boolean attach,
            final @NotNull MonthRange monthRange,
            final String sourceID,
            @Nullable final SuSaDocument suSaDocument,
            final @Nullable AssignmentTableContainer assignmentTableDocument2Submit,
            @NotNull NameData nameData,
            final MediaDocument descriptionMediaDocument) throws ServerAccessException;

    /**
     * Differs from updateSuSaImport in several ways. assignmentTableDocument is required here but
     * optional there. It takes ownerOID, resultProgramStateOID and asgnSetOID instead of boOID and
     * the before/after state IDs, and it returns an IdentifiableView.
     */
    @Create
    @MethodKey(2055)
    IdentifiableView createSuSaImport(
            final long ownerOID,
            final long typeOID,
            final @Nullable Long nonOptionalCounterOID,
            final @Nullable Long resultProgramStateOID,
            final @Nullable Long asgnSetOID,
            final boolean attach,
            @NotNull final MonthRange monthRange,
            final String sourceID,
            @Nullable final SuSaDocument suSaDocument,
            @NotNull final AssignmentTableContainer assignmentTableDocument,
            @NotNull final NameData nameData,
            final MediaDocument descriptionMediaDocument) throws ServerAccessException;

    /**
     * dbElements is a string-keyed map of untyped values, so this signature does not fix which
     * keys it must hold.
     */
    @Create
    @MethodKey(2067)
    IdentifiableView createDataSource(
            final long parentOID,
            @NotNull final DataSourceType dataSourceType,
            @NotNull final Name name,
            @NotNull final Map<String, Object> dbElements) throws ServerAccessException;

    @Read
    @MethodKey(1839)
    IdentifiableView readDataSourceAsIdentifiableView(final long dataSourceOID) throws ServerAccessException;

    @Read
    @MethodKey(1840)
    List<AppContainer> readProgramContainerList(final long dataSourceOID) throws ServerAccessException;

    /**
     * Stores a container against a SuSa document OID. updateBy below takes the same container type
     * against a boOID instead.
     */
    @ExecuteWriting
    @MethodKey(1907)
    void executeWritingStoreAssignmentTableContainer(
            final long suSaDocumentOID,
            @NotNull final AssignmentTableContainer container) throws ServerAccessException;

    /**
     * The context is passed as a String, not as the SuSaParserAssignmentTableContext type that
     * readSuSaParserAssignmentTableContext returns.
     */
    @Update
    @MethodKey(1908)
    void updateSuSaParserImportContext(long supplyNodeOID, String suSaContextXML) throws ServerAccessException;

    @ExecuteWriting
    @MethodKey(1910)
    void executeWritingStore(
            long sourceOID,
            @NotNull SuSaDocument documentToStore) throws ServerAccessException;

    @Update
    @MethodKey(1911)
    void updateBy(
            long boOID,
            @NotNull AssignmentTableContainer container) throws ServerAccessException;
}

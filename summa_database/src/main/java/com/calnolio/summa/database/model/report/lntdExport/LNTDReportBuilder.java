/*
 * Builds the root XML element of the export after checking the current user's rights. A caller
 * creates the builder with a time level and month range, appends container lists, optionally sets
 * a status listener and receiver id through the chained methods, and then calls build. Build
 * refuses a plan time level that is not synchronized. It then checks access to the time level,
 * each workspace, each valuation level and each organisation element, in that order. Only after
 * all checks pass does it ask the root, config and values generators for their elements.
 */
package com.calnolio.summa.database.model.report.lntdExport;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.report.lntdExport.lntdconfiggenerator.LNTDConfigGenerator;
import com.calnolio.summa.database.model.report.lntdExport.lntdrootconfiggenerator.LNTDRootGenerator;
import com.calnolio.summa.database.model.report.lntdExport.lntdvaluesgenerator.LNTDExportStatus;
import com.calnolio.summa.database.model.report.lntdExport.lntdvaluesgenerator.LNTDValuesGenerator;
import com.calnolio.summa.database.model.report.lntdExport.lntdvaluesgenerator.OrganisationElementContainer;
import com.calnolio.summa.database.model.report.lntdExport.lntdvaluesgenerator.ValuationLevelContainer;
import com.calnolio.summa.database.model.report.lntdExport.lntdvaluesgenerator.WorkspaceElementContainer;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class LNTDReportBuilder {

    /**
     * Filled only through the builder methods; the same container is passed to both the config and
     * the values generator.
     */
    private final LNTDConfigContainer m_config;
    /**
     * Both may stay null; build passes them unchanged into the export status.
     */
    private StatusListener m_statusListener;
    private String m_receiverId;

    @NotNull
    public static LNTDReportBuilder create(@NotNull TimeLevel timeLevel, @NotNull MonthRange monthRange) {
        return new LNTDReportBuilder(timeLevel, monthRange);
    }

    private LNTDReportBuilder(TimeLevel timeLevel, MonthRange monthRange) {
        m_config = new LNTDConfigContainer();
        m_config.setTimeLevel(timeLevel);
        m_config.setMonthRange(monthRange);
    }

    @NotNull
    public LNTDReportBuilder addConsolidationUnitContainer(@NotNull List<OrganisationElementContainer> organisationElementContainer) {
        m_config.addOrganisationElements(organisationElementContainer);
        return this;
    }

    @NotNull
    public LNTDReportBuilder addValidationLevelContainer(@NotNull List<ValuationLevelContainer> validationLevels) {
        m_config.addValuationLevels(validationLevels);
        return this;
    }

    @NotNull
    public LNTDReportBuilder addWorkspaceElementContainer(@NotNull List<WorkspaceElementContainer> workspaceElementContainer) {
        m_config.addWorkspaceElements(workspaceElementContainer);
        return this;
    }

    @NotNull
    public LNTDReportBuilder setStatusListener(@Nullable StatusListener listener) {
        m_statusListener = listener;
        return this;
    }

    @NotNull
    public LNTDReportBuilder setReceiverID(@Nullable String id) {
        m_receiverId = id;
        return this;
    }

    @NotNull
    public LNElement build() {
        // An actual time level always passes this gate; any other level must be synchronized,
        // otherwise the else branch throws with the German message.
        if (m_config.getTimeLevel().isActualTimeLevel() || m_config.getTimeLevel().getSyncState().isSynchronized()) {
            Permission timleLevelPermission =
                    SummaPermissions.createTimeLevelAccessPermission(m_config.getTimeLevel().getObjectID(), false);
            // Each check throws IllegalUserActionException at the first denied object, naming it
            // in the message, so nothing is generated while any right is missing.
            if (!SecurityManager.current().hasPermission(timleLevelPermission)) {
                throw new IllegalUserActionException(UIText.textDE(
                        "Sie sind nicht berechtigt, auf die Datenebene '%1' zuzugreifen!").param("%1",
                        m_config.getTimeLevel().getNameData()).build());
            }

            for (WorkspaceElementContainer workspace : m_config.getWorkspaceElementList()) {
                // The permission type depends on what the workspace OID resolves to; see
                // workspacePermission.
                Permission workspacePermission = workspacePermission(workspace);
                if (!SecurityManager.current().hasPermission(workspacePermission)) {
                    throw new IllegalUserActionException(UIText.textDE(
                            "Sie sind nicht berechtigt, auf den Arbeitsbereich '%1' zuzugreifen!").param("%1",
                            workspace.getFinancialPositionModel().getNameData()).build());
                }
            }
            for (ValuationLevelContainer valuationLevel : m_config.getValuationLevelList()) {
                Permission valuationLevelPermission =
                        SummaPermissions.createValuationLevelAccessPermission(valuationLevel.getValuationLevel().createIdentifiableView(), false);
                if (!SecurityManager.current().hasPermission(valuationLevelPermission)) {
                    throw new IllegalUserActionException(UIText.textDE(
                            "Sie sind nicht berechtigt, auf die Bewertungsebene '%1' zuzugreifen!").param("%1",
                            valuationLevel.getValuationLevel().getNameData()).build());
                }
            }
            for (OrganisationElementContainer organisationElement : m_config.getOrganisationElementList()) {
                // Organisation elements pass true as the flag, while the time level, valuation
                // level and tree checks pass false.
                Permission organuisationPermission = SummaPermissions.createOrganizationElementAccessPermission(organisationElement.getOrganisationElement().getObjectID(),
                        true);
                if (!SecurityManager.current().hasPermission(organuisationPermission)) {
                    throw new IllegalUserActionException(UIText.textDE(
                            "Sie sind nicht berechtigt, auf das Organisationselement '%1' zuzugreifen!").param("%1",
                            organisationElement.getOrganisationElement().getNameData()).build());
                }
            }
            // The root gets exactly two children in a fixed order: the config element first, then
            // the values element.
            LNElement rootNode = LNTDRootGenerator.createLNElement();
            rootNode.addChild(LNTDConfigGenerator.createLNElement(m_config));
            // Each build call creates a fresh export status carrying the listener and receiver id,
            // which may be null.
            rootNode.addChild(LNTDValuesGenerator.createLNElement(m_config,
                    new LNTDExportStatus(m_statusListener, m_receiverId)));
            return rootNode;
        } else {
            throw new IllegalUserActionException((Data) UIText.DE(
                    "Der Datenexport für die Übernahme in eine andere CalnoLio-Datenbank aus einer Plan-Datenebene ist nur möglich, wenn diese synchronisiert ist."));
        }
    }

    @NotNull
    private Permission workspacePermission(WorkspaceElementContainer workspace) {
        final long workspaceOID = workspace.getFinancialPositionModel().getWorkspaceOID();
        // Trees need the tree permission, all other workspaces the section permission
        Object workspaceObject = IdentifiableManager.current().getIdentifiableThrowRuntimeException(workspaceOID);
        return (workspaceObject instanceof Tree)
                ? SarahPermissions.TreePermissions.create(workspaceOID, false)
                : SummaPermissions.HierarchyPermissions.createSectionAccessPermission(workspaceOID);
    }

}

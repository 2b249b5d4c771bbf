/*
 * Holds the settings for one export: the time level, the month range, and three lists of
 * organisation elements, workspace elements and valuation levels that callers fill by appending.
 * The three lists are final and start empty, and the getters return those same lists rather than
 * copies. The adders and the month range setter are package-private, so only code in this package
 * can fill them, while the time level setter is public.
 */
package com.calnolio.summa.database.model.report.lntdExport;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.report.lntdExport.lntdvaluesgenerator.OrganisationElementContainer;
import com.calnolio.summa.database.model.report.lntdExport.lntdvaluesgenerator.ValuationLevelContainer;
import com.calnolio.summa.database.model.report.lntdExport.lntdvaluesgenerator.WorkspaceElementContainer;

import java.util.ArrayList;
import java.util.List;

public class LNTDConfigContainer {
    /**
     * Each adder appends with addAll, so passing the same elements twice keeps duplicates instead
     * of replacing earlier entries.
     */
    private final List<OrganisationElementContainer> m_organisationElementContainer = new ArrayList<>();
    private final List<WorkspaceElementContainer> m_workspaceElementContainer= new ArrayList<>();
    private final List<ValuationLevelContainer> m_valuationLevels = new ArrayList<>();
    /**
     * Both stay null until a setter runs; LNTDReportBuilder sets them in its constructor.
     */
    private TimeLevel m_timeLevel;
    private MonthRange m_monthRange;

    public TimeLevel getTimeLevel() {
        return m_timeLevel;
    }

    public List<OrganisationElementContainer> getOrganisationElementList() {
        return m_organisationElementContainer;
    }

    public List<WorkspaceElementContainer> getWorkspaceElementList() {
        return m_workspaceElementContainer;
    }

    public List<ValuationLevelContainer> getValuationLevelList() {
        return m_valuationLevels;
    }

    public MonthRange getMonthRange() {
        return m_monthRange;
    }

    public void setTimeLevel(TimeLevel timeLevel) {
        m_timeLevel = timeLevel;
    }

    void addOrganisationElements(List<OrganisationElementContainer> organisationElementContainer) {
        m_organisationElementContainer.addAll(organisationElementContainer);
    }

    void addWorkspaceElements(List<WorkspaceElementContainer> workspaceElementContainer) {
        m_workspaceElementContainer.addAll(workspaceElementContainer);
    }

    void addValuationLevels(List<ValuationLevelContainer> valuationLevels) {
        m_valuationLevels.addAll(valuationLevels);
    }

    void setMonthRange(MonthRange monthRange) {
        m_monthRange = monthRange;
    }
}

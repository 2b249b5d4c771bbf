/*
 * Builds the Config element of an export document from an LNTDConfigContainer. The static
 * createLNElement makes a one-off instance holding the container and returns the finished tree.
 * Config gets its children in a fixed order: MonthRange, TimeLevel, ValuationLevels,
 * Consolidatables, Sections. Each list is read in the container's own order, so ValuationLevel,
 * Consolidatable and Section children appear in that order. LNTDValuesGenerator walks the same
 * lists, so the Values element built from this container follows the same order.
 */
package com.calnolio.summa.database.model.report.lntdExport.lntdconfiggenerator;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.report.lntdExport.LNTDConfigContainer;
import com.calnolio.summa.database.model.report.lntdExport.LNTDFinancialModelUtil;
import com.calnolio.summa.database.model.report.lntdExport.lntdvaluesgenerator.OrganisationElementContainer;
import com.calnolio.summa.database.model.report.lntdExport.lntdvaluesgenerator.ValuationLevelContainer;
import com.calnolio.summa.database.model.report.lntdExport.lntdvaluesgenerator.WorkspaceElementContainer;

import java.text.SimpleDateFormat;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public final class LNTDConfigGenerator {
    @NotNull
    public static LNElement createLNElement(@NotNull LNTDConfigContainer container) {
        // Passing container.getMonthRange() here means buildConfigElement takes the range and
        // every other setting from the same container.
        return new LNTDConfigGenerator(container).buildConfigElement(container.getMonthRange());
    }

    private final LNTDConfigContainer container;

    private LNTDConfigGenerator(LNTDConfigContainer container) {
        this.container = container;
    }

    private LNElement buildConfigElement(MonthRange monthRange) {
        LNElement config = new LNElement("Config");

        LNElement monthRangeElement = new LNElement("MonthRange");
        // Each bound is formatted from the last day of its month with the pattern yyyy-MM, so the
        // day is dropped. A range of a single month therefore writes equal firstMonth and
        // lastMonth values.
        monthRangeElement.setAttribute("firstMonth",
                XMLUtil.toString(new SimpleDateFormat("yyyy-MM").format(monthRange.getFirstMonth().getLastDay().getDate())));
        monthRangeElement.setAttribute("lastMonth",
                XMLUtil.toString(new SimpleDateFormat("yyyy-MM").format(monthRange.getLastMonth().getLastDay().getDate())));
        config.addChild(monthRangeElement);

        LNElement timeLevelElement = new LNElement("TimeLevel");
        timeLevelElement.setAttribute("name",
                XMLUtil.toString(container.getTimeLevel().getNameData().getGlobalName().stringValue()));
        // actual is true only when the container's time level equals the actual time level of the
        // current SummaRoot, so this line needs a current root to exist at call time.
        timeLevelElement.setAttribute("actual",
                XMLUtil.toString(container.getTimeLevel().equals(SummaRoot.current().getTimeLevelModel().getActualTimeLevel())));
        config.addChild(timeLevelElement);

        LNElement valuationLevelsElement = new LNElement("ValuationLevels");
        // One ValuationLevel child per entry, with group true when the wrapped level is a
        // ValuationLevelGroup. An empty list still leaves an empty ValuationLevels element in
        // Config.
        for (ValuationLevelContainer valuationLevels : container.getValuationLevelList()) {
            LNElement valuationLevel = new LNElement("ValuationLevel");
            valuationLevel.setAttribute("name", XMLUtil.toString(valuationLevels.getValuationLevel().getNameData().getGlobalName().stringValue()));
            valuationLevel.setAttribute("group", XMLUtil.toString(valuationLevels.isGroup()));
            valuationLevelsElement.addChild(valuationLevel);
        }
        config.addChild(valuationLevelsElement);

        LNElement consolidatablesElement = new LNElement("Consolidatables");
        addConsolidatables(consolidatablesElement);
        config.addChild(consolidatablesElement);

        LNElement sectionsElement = new LNElement("Sections");
        addSections(sectionsElement);
        config.addChild(sectionsElement);

        return config;
    }

    /**
     * Writes one Section per workspace element. key comes from
     * LNTDFinancialModelUtil.generateTypeKey on the model. level is "account" when
     * isExportOnAccountLevel is true and "position" otherwise.
     */
    private void addSections(LNElement sectionsElement) {
        for (WorkspaceElementContainer workspaceElement : container.getWorkspaceElementList()) {
            FinancialPositionModel model = workspaceElement.getFinancialPositionModel();
            LNElement section = new LNElement("Section");
            section.setAttribute("name", XMLUtil.toString(model.getNameData().getGlobalName().stringValue()));
            section.setAttribute("key", XMLUtil.toString(LNTDFinancialModelUtil.generateTypeKey(model)));
            section.setAttribute("level", XMLUtil.toString(workspaceElement.isExportOnAccountLevel() ? "account" : "position"));
            sectionsElement.addChild(section);
        }
    }

    /**
     * Writes one Consolidatable per organisation element. includeBusinessUnits reports the
     * container's narrowed flag: OrganisationElementContainer keeps it true only for a financial
     * area reference whose target has children. A flag that was requested in the configuration can
     * therefore appear here as false.
     */
    private void addConsolidatables(LNElement consolidatablesElement) {
        for (OrganisationElementContainer organisationElements : container.getOrganisationElementList()) {
            LNElement consolidatable = new LNElement("Consolidatable");
            consolidatable.setAttribute("name", XMLUtil.toString(organisationElements.getOrganisationElement().getNameData().getGlobalName().stringValue()));
            consolidatable.setAttribute("currency", XMLUtil.toString(organisationElements.getDisplayCurrency().getNameAsString()));
            consolidatable.setAttribute("includeBusinessUnits", XMLUtil.toString(organisationElements.isExportOnProfitCenterLevel()));
            consolidatable.setAttribute("includeLegalEntityPartners", XMLUtil.toString(organisationElements.isExportWithLegalEntityPartners()));
            consolidatablesElement.addChild(consolidatable);
        }
    }
}

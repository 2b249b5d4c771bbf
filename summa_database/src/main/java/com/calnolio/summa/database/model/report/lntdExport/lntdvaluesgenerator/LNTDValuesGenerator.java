/*
 * Builds the Values element of the export. For each valuation level, consolidatable, month and
 * section in the config it creates a nested XML skeleton, then has ValueExporter export the value
 * holders. Each Section skeleton is stored in the elements map, which the exporter received at
 * construction. The map key is month, financial model and organisation element. Nesting runs
 * ValuationLevel, Consolidatable, Period, Section.
 */
package com.calnolio.summa.database.model.report.lntdExport.lntdvaluesgenerator;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.model.report.lntdExport.LNTDConfigContainer;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public final class LNTDValuesGenerator {
    @NotNull
    public static LNElement createLNElement(@NotNull LNTDConfigContainer config, @NotNull LNTDExportStatus status) {
        return new LNTDValuesGenerator(config, status).createValuesElement();
    }

    private final LNTDConfigContainer config;
    /**
     * Shared with the ValueExporter. The key holds no valuation level, so entries written for one
     * valuation level are replaced by the next level's entries with the same key.
     */
    private final Map<LNTDXMLKey, LNElement> elements = new HashMap<>();
    private final ValueExporter exporter;

    private LNTDValuesGenerator(LNTDConfigContainer config, LNTDExportStatus status) {
        this.config = config;

        exporter = new ValueExporter(config.getTimeLevel(), elements, status);
    }

    //<Values>
    private LNElement createValuesElement() {
        LNElement values = new LNElement("Values");

        //<ValuationLevel>
        for (ValuationLevelContainer valuationLevels : config.getValuationLevelList()) {
            LNElement valuationLevel = new LNElement("ValuationLevel");
            valuationLevel.setAttribute("name", XMLUtil.toString(valuationLevels.getValuationLevel().getNameData().getGlobalName().stringValue()));
            valuationLevel.setAttribute("group", XMLUtil.toString(valuationLevels.isGroup()));
            //<Consolidatable>
            for (OrganisationElementContainer organisationElements : config.getOrganisationElementList()) {
                LNElement consolidatable = new LNElement("Consolidatable");
                consolidatable.setAttribute("name", XMLUtil.toString(organisationElements.getOrganisationElement().getNameData().getGlobalName().stringValue()));
                consolidatable.setAttribute("currency", XMLUtil.toString(organisationElements.getDisplayCurrency().getNameAsString()));
                //<Period>
                for (Iterator iterator = config.getMonthRange().iterator(); iterator.hasNext();) {
                    Month month = (Month) iterator.next();
                    LNElement period = new LNElement("Period");
                    period.setAttribute("month", XMLUtil.toString(new SimpleDateFormat("yyyy-MM").format(month.getLastDay().getDate())));
                    //<Section>
                    for (WorkspaceElementContainer workspaceElements : config.getWorkspaceElementList()) {
                        LNElement section = new LNElement("Section");
                        section.setAttribute("name", XMLUtil.toString(workspaceElements.getFinancialPositionModel().getNameData().getGlobalName().stringValue()));
                        section.setAttribute("key", XMLUtil.toString(workspaceElements.getTypeKey()));

                        // The section goes into the map shared with the exporter. Every put for
                        // this consolidatable happens before exportValueHolders is called below.
                        elements.put(new LNTDXMLKey(month,
                                workspaceElements.getFinancialPositionModel(), organisationElements.getOrganisationElement()), section);

                        period.addChild(section);
                        //</Section>
                    }
                    consolidatable.addChild(period);
                    //</Period>
                }

                // Export runs once per workspace element, after all months of this consolidatable
                // are built, with the whole month range and the current valuation level. For
                // example, with one consolidatable, three months and two sections, each valuation
                // level makes six Section elements and two exportValueHolders calls.
                for (WorkspaceElementContainer workspaceElement : config.getWorkspaceElementList()) {
                    exporter.exportValueHolders(organisationElements, workspaceElement, config.getMonthRange(), valuationLevels.getValuationLevel());
                }

                valuationLevel.addChild(consolidatable);
                //</Consolidatable>
            }

            values.addChild(valuationLevel);
            //</ValuationLevel>
        }

        return values;
        //</Values>
    }
}

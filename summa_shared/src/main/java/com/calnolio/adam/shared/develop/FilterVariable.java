/*
 * Defines each attribute that Filter Expressions can filter on. Each constant pairs a UIText label
 * with the FormulaResultDataType that a formula over it yields, which is STRING unless a second
 * constructor argument sets DATE or DECIMAL. getVariables decides which attributes each FilterType
 * offers and returns them as a fixed-size list in the order written there. toString renders the
 * label through the current display format context, so the text shown follows that context rather
 * than the constant name. The enum holds no mutable state, and every lookup is a switch or a field
 * read.
 */
package com.calnolio.adam.shared.develop;

import com.calnolio.lisa.util.formula.FormulaResultDataType;

import java.util.Arrays;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

import static ln.base_data.i18n.UIText.DE;

/**
 * Filterable attributes/variables/columns; attributes can be filtered via Filter Expressions (by using literal columns or formula columns).
 * Different categories have different sets of available variables depending on their corresponding {@link FilterType}.
 * To make a variable filterable, the following steps need to be carried out:
 * <ol>
 *     <li>Add additional enum value with respective {@link FilterVariable#elementName} to this enum</li>
 *     <li>Register the new variable for respective filter type(s) in {@link FilterVariable#getVariables(FilterType)}</li>
 *     <li>Set {@link FilterVariable#dataType} to the correct value (if filterable via formula)</li>
 * </ol>
 */
public enum FilterVariable {

    /** *****************************************************
     *  DEV ORDERS, FEATURES
     *  **************************************************** */

    STATE(DE("Status")),
    ASSIGNMENT(DE("Aufgabengebiet")),
    USER_LIST(DE("User List")),
    SD_TEAM(DE("SD-Team")),
    RELEASE(DE("Release")),
    /**
     * INTEGRATE_DATE and RFC_DATE are the only DATE-typed variables and the other explicitly typed
     * ones are DECIMAL; every constant built from the label alone gets STRING.
     */
    INTEGRATE_DATE(DE("Datum des Integrate"), FormulaResultDataType.DATE),
    OWNER(DE("Owner")),
    SPRINT(DE("Sprint")),
    FEATURE(DE("Feature")),
    DEV_ORDER_TYPE(DE("EA-Typ")),
    PD_STATUS(DE("PD Status")),
    SD_STATUS(DE("SD Status")),
    DOC_STATUS(DE("DOC Status")),
    QA_STATUS(DE("QA Status")),
    PD_TEAM_LIST(DE("PD Team List")),
    SD_TEAM_LIST(DE("SD Team List")),
    DOC_TEAM_LIST(DE("DOC Team List")),
    QA_TEAM_LIST(DE("QA Team List")),
    IMPORTANT_INFORMATION(DE("Wichtige Update-Informationen")),

    /** *****************************************************
     *  (DOCUMENTS)
     *  **************************************************** */

    RFC_TYPE(DE("Typ")),
    /**
     * Shares the label "Status" with STATE, so the display text alone cannot tell the two apart;
     * compare constants instead.
     */
    RFC_STATE(DE("Status")),
    RFC_CATEGORY(DE("Kategorie")),
    RFC_RFC_NUMBER(DE("Nummer"), FormulaResultDataType.DECIMAL),
    RFC_TITLE(DE("Titel")),
    RFC_STATE_SUPPLEMENT(DE("Statuszusatz")),
    RFC_REPLACE(DE("Ersetzt (durch)")),
    RFC_DATE(DE("Datum"), FormulaResultDataType.DATE),
    RFC_REMARK(DE("Anmerkung")),
    RFC_TAGS(DE("Schlagworte")),
    RFC_AUTHOR(DE("Autor")),
    RFC_AUDITOR(DE("Auditor")),
    RFC_DECISION_MAKER(DE("Entscheider")),
    RFC_CO_AUTHORS(DE("Co-Autoren")),
    RFC_TARGETGROUP(DE("Zielgruppe")),
    RFC_NORMATIVE_REFERENCES(DE("Normative Referenzen")),
    RFC_INFORMATIVE_REFERENCES(DE("Informative Referenzen")),
    RFC_AUDIENCE(DE("Fachpublikum")),
    RFC_REVISION_NUMBER(DE("Revisionsnummer"), FormulaResultDataType.DECIMAL),
    RFC_LANGUAGE(DE("Sprache")),

    /** ******************************************************
     *  FIXED CREWS
     *  **************************************************** */
    STAKEHOLDER(DE("Stakeholder")),
    /**
     * Of these crew roles, TICKETS uses CAPTAIN and TICKET_CREW, and FEATURES uses all the others
     * together with CAPTAIN.
     */
    CAPTAIN(DE("Cpt")),
    FLIGHT_MGR(DE("FlightMgr")),
    TICKET_CREW(DE("Crew")),
    SOL_ARC(DE("SolArc")),
    SW_DEV(DE("SWDev")),
    QA_ENG(DE("QAEng")),
    TECH_WRITER(DE("TechW")),

    /** ******************************************************
     *  TICKETS
     *  **************************************************** */
    TICKET_NUMBER(DE("Ticket-Nummer"), FormulaResultDataType.DECIMAL),
    TICKET_TEAM(DE("Team")),
    TICKET_PLAN(DE("Plan"), FormulaResultDataType.DECIMAL),
    TICKET_ACTUAL(DE("Ist"), FormulaResultDataType.DECIMAL),

    /**
     * Declared outside the TICKETS block, but the TICKETS, FEATURES and SPECS lists all use it.
     */
    FEATURE_RELEASE(DE("Release/Facelift"));

    /**
     * Static {@link UIText} element name.
     */
    final UIText elementName;

    /**
     * Type of resulting data for Filter Expressions via formula-page
     */
    final FormulaResultDataType dataType;

    /**
     * Builds a new fixed-size list on each call with Arrays.asList, so callers can replace entries
     * with set, but add or remove throws UnsupportedOperationException. A null type throws
     * NullPointerException at the switch. Any FilterType constant without a case falls to default
     * and throws IllegalStateException, so every new filter type needs its own case here.
     */
    public static List<FilterVariable> getVariables(FilterType type) {
        switch (type) {
            case DEV_FEATURES:
                // RELEASE, SD_TEAM, ASSIGNMENT, STATE and USER_LIST also appear for DEV_ORDERS,
                // while OWNER appears only in this list.
                return Arrays.asList(SD_TEAM, ASSIGNMENT, RELEASE, STATE, OWNER, USER_LIST);
            case DEV_ORDERS:
                return Arrays.asList(FEATURE, RELEASE, SD_TEAM, ASSIGNMENT, SPRINT, STATE, DEV_ORDER_TYPE,
                        PD_STATUS, SD_STATUS, DOC_STATUS, QA_STATUS, PD_TEAM_LIST, SD_TEAM_LIST, DOC_TEAM_LIST, QA_TEAM_LIST,
                        USER_LIST, IMPORTANT_INFORMATION);
            case RFCS:
                return Arrays.asList(RFC_TYPE, RFC_STATE, RFC_CATEGORY, RFC_RFC_NUMBER, RFC_TITLE,
                        RFC_STATE_SUPPLEMENT, RFC_REPLACE, RFC_DATE, RFC_REMARK, RFC_TAGS, RFC_AUTHOR, RFC_AUDITOR,
                        RFC_DECISION_MAKER, RFC_CO_AUTHORS, RFC_TARGETGROUP, RFC_NORMATIVE_REFERENCES,
                        RFC_INFORMATIVE_REFERENCES, RFC_AUDIENCE, RFC_REVISION_NUMBER, RFC_LANGUAGE);
            // The 20 RFCS entries without RFC_NORMATIVE_REFERENCES and RFC_INFORMATIVE_REFERENCES,
            // which leaves 18.
            case VIDEOS:
                return Arrays.asList(RFC_TYPE, RFC_STATE, RFC_CATEGORY, RFC_RFC_NUMBER, RFC_TITLE,
                        RFC_STATE_SUPPLEMENT, RFC_REPLACE, RFC_DATE, RFC_REMARK, RFC_TAGS, RFC_AUTHOR, RFC_AUDITOR,
                        RFC_DECISION_MAKER, RFC_CO_AUTHORS, RFC_TARGETGROUP, RFC_AUDIENCE, RFC_REVISION_NUMBER,
                        RFC_LANGUAGE);
            // The VIDEOS list without RFC_TARGETGROUP, which leaves 17 entries.
            case TRAININGS:
                return Arrays.asList(RFC_TYPE, RFC_STATE, RFC_CATEGORY, RFC_RFC_NUMBER,
                        RFC_TITLE, RFC_STATE_SUPPLEMENT, RFC_REPLACE, RFC_DATE, RFC_REMARK, RFC_TAGS, RFC_AUTHOR,
                        RFC_AUDITOR, RFC_DECISION_MAKER, RFC_CO_AUTHORS, RFC_AUDIENCE, RFC_REVISION_NUMBER,
                        RFC_LANGUAGE);
            // Mixes ticket-specific variables with RFC_CATEGORY, RFC_TAGS and STATE, which are
            // shared with the document and dev-order groups.
            case TICKETS:
                return Arrays.asList(FEATURE_RELEASE, FEATURE, TICKET_NUMBER, RFC_CATEGORY, TICKET_TEAM, SPRINT, RFC_TAGS, STATE, CAPTAIN, TICKET_CREW, TICKET_PLAN, TICKET_ACTUAL);
            case FEATURES:
                return Arrays.asList(RFC_TITLE, FEATURE_RELEASE, RFC_NORMATIVE_REFERENCES, RFC_INFORMATIVE_REFERENCES, RFC_TAGS, STATE, STAKEHOLDER, CAPTAIN, FLIGHT_MGR, SOL_ARC, SW_DEV, QA_ENG, TECH_WRITER, INTEGRATE_DATE);
            case SPECS:
                // The RFCS list without RFC_TARGETGROUP and RFC_LANGUAGE, with FEATURE and
                // FEATURE_RELEASE inserted after RFC_STATE; this gives 20 entries.
                return Arrays.asList(RFC_TYPE, RFC_STATE, FEATURE, FEATURE_RELEASE, RFC_CATEGORY, RFC_RFC_NUMBER, RFC_TITLE,
                        RFC_STATE_SUPPLEMENT, RFC_REPLACE, RFC_DATE, RFC_REMARK, RFC_TAGS, RFC_AUTHOR,
                        RFC_AUDITOR, RFC_DECISION_MAKER, RFC_CO_AUTHORS, RFC_NORMATIVE_REFERENCES, RFC_INFORMATIVE_REFERENCES,
                        RFC_AUDIENCE, RFC_REVISION_NUMBER);
            default:
                throw new IllegalStateException("unhandled filterType: "+type.name());
        }
    }

    /**
     * Label-only constants default to STRING, so a formula over them yields text.
     */
    FilterVariable(@NotNull UIText elementName) {
        this(elementName, FormulaResultDataType.STRING);
    }

    FilterVariable(@NotNull UIText elementName, FormulaResultDataType dataType) {
        this.elementName = elementName;
        this.dataType = dataType;
    }

    public FormulaResultDataType getDataType() {
        return dataType;
    }

    public @NotNull UIText getElementName() {
        return elementName;
    }

    @Override
    public String toString() {
        // The cast passes the UIText to the Data-based formatter, and the result depends on the
        // active display context, so use name() where a stable key is needed.
        return DisplayDataFormatContextManager.toDisplayString((Data) elementName);
    }
}

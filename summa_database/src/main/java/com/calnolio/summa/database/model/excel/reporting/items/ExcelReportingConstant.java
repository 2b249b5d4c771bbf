/*
 * Turns a constant token from a report cell's text into a usable value: either a set of ledgers
 * for workspace constants or a rate type for rate-type constants. The static create method uses
 * isConstant to filter texts and returns null for anything else. validate checks only rate-type
 * constants, while getValue chooses its path from the parameter type inherited from the
 * superclass. Workspace lookups ask SummaRoot.current() for every AbstractLedger at the moment
 * getValue runs, so the result reflects the ledgers that exist at that time. Equality and hashing
 * depend only on the constant text.
 */
package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidationContext;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.shared.SummaTokens;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

/**
 * Liest text-konstanten für die Verwendung in Excel-Auswertungen
 */
public class ExcelReportingConstant extends AbstractExcelReportingParameter {

    // Fields **************************************************************************************

    private String constantText;

    // API *****************************************************************************************

    public static ExcelReportingConstant create(ExcelCell cell, String constantText) throws ExcelException {
        // A non-constant text gives null instead of an exception, so the caller has to handle the
        // null result.
        if (!isConstant(constantText)) {
            return null;
        }
        return new ExcelReportingConstant(cell, constantText);
    }

    /**
     * The check only asks whether the text starts with the constants token; whatever follows is
     * interpreted later by getValue and validate.
     */
    public static boolean isConstant(String text) {
        return SummaTokens.ExcelReporting.CONSTANTS.isStartOf(text);
    }

    // Konstruktor *********************************************************************************

    public ExcelReportingConstant(ExcelCell cell, String constantText) throws ExcelException {
        // The text goes to the superclass as well, but it is also kept here because equals,
        // hashCode, toString and all the token matching below read this field.
        super(cell, constantText);
        this.constantText = constantText;
    }

    // **** Abstraktionen *************************************************************************

    @Override
    public void validate(ExcelReportingValueContext context, ExcelReportingValidationContext validationContext)
            throws ExcelException {
        // 23: Kursart-Konstante
        if (getParameterType() == 23) {
            // Only type 23 is checked here; every other type passes validation without any checks.
            checkRateType();
           }
    }

    @Override
     public Object getValue(ExcelReportingValueContext context) throws ExcelException {
        // The type is read once, and each branch below returns a value of a different class:
        // ExcelReportingWorkspaces for 21 and a RateType for 23.
        byte parameterType = getParameterType();
        // 21: Workspace-Konstante
        if (parameterType == 21) {
         return collectWorkspaces();
        }
        // 23: Kursart-Konstante
        if (parameterType == 23) {
            return parseRateType();
        }
        // This is reached for every type other than 21 and 23; the exception is bound to this cell
        // and the message shows the type number.
        throw ExcelUtil.buildException(getCell(), UIText.textDE("Unbekannter Parametertyp: %1").param("%1", parameterType).build());
    }

    @Override
    public String toString() {
        return constantText;
    }

    // **** Überschreibungen ************************************************************************

    @Override
    public boolean equals(Object obj) {
        // Identity is tested first as a shortcut; after that, two constants in different cells
        // count as equal when their texts match exactly.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExcelReportingConstant)) {
            return false;
        }
        ExcelReportingConstant other = (ExcelReportingConstant) obj;
        // The comparison is case-sensitive and calls equals on this object's text, so constantText
        // has to be non-null.
        return this.constantText.equals(other.constantText);
    }

    @Override
    public int hashCode() {
        // The hash uses the same single field as equals, which keeps the two consistent for
        // hash-based collections.
        return this.constantText.hashCode();
    }

    // Interne Funktionen **************************************************************************

    /**
     * Bestimmt aus dem konstanten-String den Kurs-Typ, der als Parameter für die Kursfunktion
     * verwendet wird.
     *
     * @return der RateType für diese Konstante
     * @throws ExcelException for cell
     */
    private ExcelReportingRateFunction.RateType parseRateType() throws ExcelException {
        // The prefixes are tried in a fixed order (average, then closing, then year-to-date), and
        // the first one that matches decides the result.
        if (SummaTokens.FunctionParameters.AVERAGE_EXCHANGE_RATE_EN_DE.isStartOf(constantText)) {
            return ExcelReportingRateFunction.RateType.AVERAGE_EXCHANGE_RATE;
        }
        if (SummaTokens.FunctionParameters.CLOSING_EXCHANGE_RATE_EN_DE.isStartOf(constantText)) {
            return ExcelReportingRateFunction.RateType.CLOSING_EXCHANGE_RATE;
        }
        if (SummaTokens.FunctionParameters.YEAR_TO_DATE_EXCHANGE_RATE_EN_DE.isStartOf(constantText)) {
            return ExcelReportingRateFunction.RateType.YTD_EXCHANGE_RATE;
        }
        // A text matching none of the prefixes gives an IllegalArgumentException instead of a
        // cell-bound ExcelException.
        throw new IllegalArgumentException(this.constantText + " does not define a Rate-Type");
    }

  /**
     * Sammelt die Workspaces, die zu dieser Konstante passen (Finanz- oder Statistikbücher).
     *
     * @return die Workspaces als Wrapper
     */
    private ExcelReportingWorkspaces collectWorkspaces() {
        // The wrapper starts empty; a constant that matches no ledgers still returns it as an
        // empty wrapper and does not fail.
        ExcelReportingWorkspaces workspaces = new ExcelReportingWorkspaces();

        // Alle Bücher holen
        final List<AbstractLedger> rawWorkspaceList = SummaRoot.current().getWorkspaceManager().getAllWorkspaces(AbstractLedger.class);

        // In this branch, any ledger that is not a SubLedger is cast to GeneralLedger, so the
        // branch expects every workspace to be one of those two classes.
        if (SummaTokens.WorkSpaces.FINANCIAL.isStartOf(constantText)) {
            for (AbstractLedger ledger : rawWorkspaceList) {
                if (ledger instanceof SubLedger) {
                    workspaces.addLedger(ledger);
                } else if (!((GeneralLedger) ledger).isStatisticBook()) {
                    workspaces.addLedger(ledger);
                }
            }
            for (AbstractLedger ledger : rawWorkspaceList) {
                if (ledger instanceof SubLedger) {
                    workspaces.addLedger(ledger);
                } else if (!((GeneralLedger) ledger).isStatisticBook()) {
                    workspaces.addLedger(ledger);
                }
            }
        } else if (SummaTokens.WorkSpaces.STATISTIC.isStartOf(constantText)) {
            for (AbstractLedger ledger : rawWorkspaceList) {
                // The instanceof test comes before the cast, so SubLedgers and other ledger types
                // are skipped here without failing.
                if ((ledger instanceof GeneralLedger) && ((GeneralLedger) ledger).isStatisticBook()) {
                    workspaces.addLedger(ledger);
                }
            }
        } else {
            // Text that names neither the financial nor the statistic workspace type ends with an
            // IllegalArgumentException.
            throw new IllegalArgumentException(this.constantText + " does not define a Workspace-Type");
        }
        return workspaces;
     }

    /**
     * Prüft, ob in der Konstante eine Kursart angegeben ist. Fehlt sie, wird eine Exception für die Zelle
     * geworfen.
     *
     * @throws ExcelException passed through or for cell
     */
    private void checkRateType() throws ExcelException {
        // Each check returns early, so the constant passes as soon as it contains any one of the
        // three rate-type tokens.
        if (SummaTokens.FunctionParameters.YEAR_TO_DATE_EXCHANGE_RATE_EN_DE.contains(constantText)) {
            return;
        }
        if (SummaTokens.FunctionParameters.CLOSING_EXCHANGE_RATE_EN_DE.contains(constantText)) {
            return;
        }
        if (SummaTokens.FunctionParameters.AVERAGE_EXCHANGE_RATE_EN_DE.contains(constantText)) {
            return;
        }
        // When none of the tokens is found, the error is attached to this cell so that the user
        // can find the faulty constant.
        throw ExcelUtil.buildException(getCell(), (Data) UIText.DE("Die Kursart nicht angegeben!"));
    }

}

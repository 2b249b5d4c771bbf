/*
 * Builds the detail rows for one external booking from the master row that the master row loader
 * holds under the booking's ID. It first waits an abortable 600 ms. It then writes three balancing
 * rows: the booked amount, a vorSteuer share of 19 percent rounded to two places, and their sum.
 * The sign of the amount decides which rows go on the Soll side and which on the Haben side. The
 * result comes from createDetailSimpleTableReportAndCheckProfitCenterPermission.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.parser.externalbooking.AbstractDetailRowLoader;
import com.calnolio.summa.parser.externalbooking.ExternalBookingDetailSimpleTableReportBuilder;
import com.calnolio.summa.parser.externalbooking.ExternalBookingNotPermittedDimensionContainer;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.parsers.externalbooking.ExternalBooking;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

public class SummaExcelParserDemoDetailRowLoader extends AbstractDetailRowLoader {

    /**
     * Supplied by the driller; its booking entries must already hold a row for every booking asked
     * for here.
     */
    private SummaExcelParserDemoMasterRowLoader masterRowLoader;
    
    public SummaExcelParserDemoDetailRowLoader(ExternalBookingDrillerContext context, UserAbortController userAbortController, StatusListener statusListener, SummaExcelParserDemoMasterRowLoader masterRowLoader) {
        super(context, userAbortController, statusListener);
        this.masterRowLoader = masterRowLoader;

    }

    @Override
    public ExternalBookingNotPermittedDimensionContainer loadExternalBookingDetails(ProcessLogger logger, UIContext uiContext, ExternalBooking externalBooking, String identifier) throws ImportParseException, UserAbortedException {

        // Sleeps in 10 ms steps for 600 ms, checks for a user abort after each step, and throws
        // UserAbortedException once the user cancels.
        SummaExcelParserDemoExternalBookingDriller.waitAbortable(userAbortController, 600);

        reportBuilder.setSuSaAssignmentTableOID(context.getSuSaAssignmentTableOID());
        
        // The map must contain an AccountDrillRow under this ID. A missing entry gives null and a
        // NullPointerException on the next line, and any other row type fails the cast.
        SummaExcelParserDemoExternalBookingDriller.AccountDrillRow accountRow = (SummaExcelParserDemoExternalBookingDriller.AccountDrillRow) masterRowLoader.getBookingEntries().get(externalBooking.getID());
        
        double netto = accountRow.getAmount();
        // Rounded before abs, so the sign of netto is dropped afterwards. Example: netto -100
        // gives round(-19.0, 2) = -19.0, and abs gives 19.0.
        double vorSteuer = MathUtil.round(0.19 * netto, 2);
        
        vorSteuer = Math.abs(vorSteuer);
        
        // Negative amount: Soll 100 on the booking's account and Soll 19 on "1410", balanced by
        // Haben 119 on "1700".
        if (netto < 0) {
            netto = Math.abs(netto);
            ExternalBookingDetailSimpleTableReportBuilder.Row row = (ExternalBookingDetailSimpleTableReportBuilder.Row) reportBuilder.addRow(null);
            row.setSollValue(netto);
            row.setFibuAccountName(accountRow.getAccountNr());
            row.setFibuAccountDescrption(accountRow.getAccountName());
            row.setBookingText(accountRow.getBookingText());
            
            row = (ExternalBookingDetailSimpleTableReportBuilder.Row) reportBuilder.addRow(null);
            row.setSollValue(vorSteuer);
            row.setFibuAccountName("1410");
            row.setFibuAccountDescrption(DisplayDataFormatContextManager.toDisplayString(UIText.DE("Ford VorSt")));
            
            row = (ExternalBookingDetailSimpleTableReportBuilder.Row) reportBuilder.addRow(null);
            row.setHabenValue(netto + vorSteuer);
            row.setFibuAccountName("1700");
            row.setFibuAccountDescrption(DisplayDataFormatContextManager.toDisplayString(UIText.DE("Verb L+L")));
          
        } else {
        
            // Zero or positive amount, for example netto 200 with vorSteuer 38: Soll 238 on
            // "1400", balanced by Haben 200 on the booking's account and Haben 38 on "1610".
            ExternalBookingDetailSimpleTableReportBuilder.Row row = (ExternalBookingDetailSimpleTableReportBuilder.Row) reportBuilder.addRow(null);
            row.setSollValue(netto + vorSteuer);
            row.setFibuAccountName("1400");
            row.setFibuAccountDescrption(DisplayDataFormatContextManager.toDisplayString(UIText.DE("Ford L+L")));
            
            row = (ExternalBookingDetailSimpleTableReportBuilder.Row) reportBuilder.addRow(null);
            row.setHabenValue(netto);
            row.setFibuAccountName(accountRow.getAccountNr());
            row.setFibuAccountDescrption(accountRow.getAccountName());
            row.setBookingText(accountRow.getBookingText());
            
            row = (ExternalBookingDetailSimpleTableReportBuilder.Row) reportBuilder.addRow(null);
            row.setHabenValue(vorSteuer);
            row.setFibuAccountName("1610");
            row.setFibuAccountDescrption(DisplayDataFormatContextManager.toDisplayString(UIText.DE("Verb USt")));

        }

        return reportBuilder.createDetailSimpleTableReportAndCheckProfitCenterPermission();

    }

    /**
     * One builder per loader, created at construction and used by every call to
     * loadExternalBookingDetails.
     */
    private ExternalBookingDetailSimpleTableReportBuilder reportBuilder = new ExternalBookingDetailSimpleTableReportBuilder();
}

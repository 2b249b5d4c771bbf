package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.lisa.widgets.dialogs.LNImageDisplayDialogCreator;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.client.misc.externalBooking.ExternalBookingDrillerResult;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingDriller;
import com.calnolio.summa.parser.externalbooking.AbstractMasterRowLoader;
import com.calnolio.summa.parser.externalbooking.ExternalBookingDrillerResultSimpleTableReportBuilder;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.parsers.externalbooking.ExternalBooking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jvm.ui_svg.resources.ImageX;

import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.base_data.time.period.Days;
import ln.base_data.time.point.Date;
import ln.base_util.FormatUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Demo implementation of the {@link AbstractMasterRowLoader} class for testing the Excel parser on
 * the Summa end.
 */
public class SummaExcelParserDemoMasterRowLoader extends AbstractMasterRowLoader
{

	/**
	 * Simplifies the creation of an ExternalBookingDrillerResult
	 */
	private ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;

	/**
	 * Kept for the simulated latency wait, so the user can abort it.
	 */
	private UserAbortController abortController;
	private final Random random = new Random();

    /**
     * Debug data behind each generated row, keyed by entry ID; a repeated ID replaces the earlier
     * entry.
     */
    private Map<String, SummaExcelParserDemoExternalBookingDriller.AccountDrillRow> bookingEntries = new HashMap<>();

	private UIContext uiContext;
    
	/** Constructor */
    public SummaExcelParserDemoMasterRowLoader(ExternalBookingDrillerContext context, UserAbortController abortController, StatusListener statusListener, AbstractExternalBookingDriller driller)
    {
		super(context, abortController, statusListener);
		reportBuilder = new ExternalBookingDrillerResultSimpleTableReportBuilder(context);
		this.abortController = abortController;
		uiContext = driller.getUIContext();
    }

	/** {@inheritDoc} */
	@Override
	public ExternalBookingDrillerResult loadExternalBookingDrillerResult(ProcessLogger logger) throws UserAbortedException
	{
		// simulate the latency of a real request
		SummaExcelParserDemoExternalBookingDriller.waitAbortable(abortController, 1500L); // 1.5s

		double displayedValue = context.getDisplayedValue();

		// create some example bookings
		int days = context.getBookingMonth().getLastDay().subtract(context.getBookingMonth().getFirstDay());
		// One random date per factor, 0 to days - 2 days after the first day of the booking month.
		List<Date> bookingDates = new ArrayList<Date>();
		// Shares of the displayed value that sum to 1.0, so the five bookings add up to it apart
		// from rounding. Example: 1000 gives 130, 200, 300, 100 and 270.
		double[] factors = { 0.13, 0.2, 0.3, 0.1, 0.27 };
		for (double ignored : factors)
			bookingDates.add(LisaTimeUtil.toDate(context.getBookingMonth().getFirstDay())
						.add(Days.valueOf(random.nextInt(days - 1))));
		// Sorted so the factors are assigned to the dates in chronological order.
		bookingDates.sort(AbstractNaturalOrderedData::compareTo);
		for (int i = 0; i < factors.length; i++)
		{
			addBooking(bookingDates.get(i), displayedValue * factors[i], reportBuilder);
		}

		return reportBuilder.createExternalBookingDrillerResult();
	}

	Map getBookingEntries()
	{
		return bookingEntries;
	}

	/**
	 * Splits up an account into several values that are easier to display. For this test class an
	 * account is interpreted as follows: The account starts with digits, which represent the
	 * account number.
	 *
	 * @param fullAccountName The full account name.
	 * @return An array containing the account number and the description (i.e., the name).
	 */
	private String[] splitAccount(String fullAccountName)
	{
		// Trimmed first so leading spaces do not hide the account number.
		fullAccountName = fullAccountName.trim();

		// the account always starts (in the demo implementation) with the account number
		// => find the index where the account number ends
		int digits = 0;
		StringBuilder accountNumber = new StringBuilder();
		// Collects the leading digits and stops at the first non-digit or at the end of the name.
		while (digits < fullAccountName.length() && Character.isDigit(fullAccountName.charAt(digits)))
			accountNumber.append(fullAccountName.charAt(digits++));

		// Example: "4711 Bank" gives ["4711", "Bank"]. A name without leading digits gives an
		// empty number and the whole name as the description.
		return new String[] { accountNumber.toString().trim(), fullAccountName.substring(accountNumber.length()).trim() };
	}

	/**
	 * Populates, i.e. adds a fake booking to the result panel.
	 *
	 * @param bookingDate The date of the booking('s journal entry).
	 * @param amount The amount to book.
	 * @param reportBuilder The report builder.
	 */
	private void addBooking(@NotNull Date bookingDate, double amount, ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder)
	{
		// The random number in 0..999998 is the row key and also the key in bookingEntries.
		String entryID = FormatUtil.getStringForInteger(random.nextInt(999999), 6, '0');
		ExternalBookingDrillerResultSimpleTableReportBuilder.Row row = (ExternalBookingDrillerResultSimpleTableReportBuilder.Row) reportBuilder.addRow(entryID);
		SummaExcelParserDemoExternalBookingDriller.AccountDrillRow debugInfo = new SummaExcelParserDemoExternalBookingDriller.AccountDrillRow();

		// Every booking uses the account dimension of the context, so all rows share one account.
		String[] accountSplit = splitAccount(context.getDimension("account").getName());
		debugInfo.setAmount(amount);
		debugInfo.setBookingText("RG-NR " + random.nextInt(50000));
		debugInfo.setAccountNr(accountSplit[0]);
		debugInfo.setAccountName(accountSplit[1]);

		row.setBeleg(entryID);
		// The document date always lies ten days before the booking date.
		row.setBelegDatum(bookingDate.add(Days.valueOf(-10)));
		row.setFibuAccountName(accountSplit[0]);
		row.setFibuAccountDescription(accountSplit[1]);

		row.setOriginalBelegAsHyperlink(Text.safeValueOf("" + random.nextInt(20000)),
						DisplayDataFormatContextManager.toDisplayString(UIText.DE("Originalbeleg anzeigen")),
						new OriginalBillLinkHandler(uiContext));
		// Taken from debugInfo so the row and the stored entry hold the same amount and text.
		row.setValue(debugInfo.getAmount());
		row.setBookingText(debugInfo.getBookingText());
		row.setCreator(randomCreator());
		row.setEntryCreationDate(bookingDate);

		bookingEntries.put(entryID, debugInfo);
	}

	/**
	 * Three random capital letters, each from A to Y.
	 */
	private String randomCreator()
	{
		StringBuilder ret = new StringBuilder("");
		for (int i = 0; i < 3; i++)
		{
			ret.append((char) ('A' + random.nextInt(25)));
		}
		return ret.toString();
	}

	/**
	 * Opens a dialog with a fixed sample bill image, captioned with the link label.
	 */
	private static class OriginalBillLinkHandler implements ExternalBooking.HyperlinkProperty.HyperLinkHandler
	{
		private final UIContext uiContext;

		private OriginalBillLinkHandler(UIContext uiContext)
		{
			this.uiContext = uiContext;
		}

		/**
		 * Callback if the link is clicked.
		 */
		public void handleLinkPressed(ProcessLogger logger, ExternalBooking.HyperlinkProperty property)
		{
			// in this example we simply show a dialog which contains a fake bill
			LNImageDisplayDialogCreator.showDialog(uiContext, ImageX.FAKED_BILL.getIcon(), UIText.textGlobal("%1 18771").param("%1", property.getLabel()).build());
		}
	}
}

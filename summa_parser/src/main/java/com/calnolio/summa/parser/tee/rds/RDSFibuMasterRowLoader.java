/*
 * Builds the master list of external bookings for the RDS FiBU driller over JDBC.
 * AlreadyHandledChecker remembers each base account, profit center and sub account key it is asked
 * about, so a repeated combination is reported as handled. createCombinationHandler hands out one
 * shared MasterCombinationHandler, pointed at the current combination, which builds the SQL via
 * TeeRdsSqlHelper and turns each row into a report row keyed by document id. createResult then
 * takes the accumulated rows from the single report builder owned by this loader.
 */
package com.calnolio.summa.parser.tee.rds;

import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.client.misc.externalBooking.ExternalBookingDrillerResult;
import com.calnolio.summa.client.sections.BookingUtil;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingDriller;
import com.calnolio.summa.parser.externalbooking.AbstractRowLoader;
import com.calnolio.summa.parser.externalbooking.ExternalBookingDrillerResultSimpleTableReportBuilder;
import com.calnolio.summa.parser.externalbooking.jdbc.AbstractJDBCMasterRowLoader;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.shared.CombinationAlreadyHandledChecker;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.container.TechnicalConfig;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ln.base_data.text.Text;

import calnolio.api.dashboard.fidataaccess.engines.externalbooking.BookingBuilderColumnUtil;

/** A row loader for master data for the RDS FiBU driller. */
@SuppressWarnings("javadoc")
public class RDSFibuMasterRowLoader extends AbstractJDBCMasterRowLoader {

    /**
     * One builder per loader collects rows from all combinations; createResult reads from it.
     */
    private ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;
    private UserAbortController abortController;

    private MasterCombinationHandler combinationHandler;
    /**
     * Lives as long as the loader, so duplicate detection spans every combination this loader is
     * asked about.
     */
    private AlreadyHandledChecker alreadyHandledChecker;

    public RDSFibuMasterRowLoader(UserAbortController abortController, StatusListener statusListener, AbstractExternalBookingDriller driller) {
        super(driller.getDrillerContext(), abortController, statusListener);
        this.abortController = abortController;
        this.reportBuilder = new ExternalBookingDrillerResultSimpleTableReportBuilder(driller.getDrillerContext());

        this.alreadyHandledChecker = new AlreadyHandledChecker();
    }

    @Override
    protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig()
    {
        return new ParserJDBCDatabaseConfig(this.context.getParserContext());
    }

    @Override
    protected AbstractRowLoader.CombinationHandler createCombinationHandler(ExternalBookingDrillerContext.DataSourceCombination combination, ParserJDBCConnection parserJDBCConnection) throws ImportParseException {
        // Created lazily on the first combination and then reused, so the three extra columns are
        // registered with reportBuilder only once per loader.
        if (this.combinationHandler == null) {
            this.combinationHandler = new MasterCombinationHandler(reportBuilder, context, abortController);
        }

        // createStatement and handleRow read this combination, so it has to be set before the
        // handler is used for it.
        this.combinationHandler.setCombination(combination);
        return this.combinationHandler;
    }

    @Override
    protected ExternalBookingDrillerResult createResult()
    {
        return reportBuilder.createExternalBookingDrillerResult();
    }

    @Override
    protected CombinationAlreadyHandledChecker getCombinationAlreadyHandledChecker() {
        return this.alreadyHandledChecker;
    }

    /** Stellt Master Rows für den External Booking Driller zur Verfügung. */
    private static final class MasterCombinationHandler implements AbstractRowLoader.CombinationHandler {
        private final ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;
        private final ExternalBookingDrillerContext drillerContext;
        /**
         * Extra report columns; the constructor replaces each one with the instance returned by
         * registerColumn, and rows store their values under those returned instances.
         */
        private BookingBuilderColumnUtil.StringColumn batchNameColumn = new BookingBuilderColumnUtil.StringColumn("ACM_GlBatchName", Text.valueOf("ACM_GlBatchName"), (byte) 3);
        private BookingBuilderColumnUtil.StringColumn categoryColumn = new BookingBuilderColumnUtil.StringColumn("ACM_Category", Text.valueOf("ACM_Category"), (byte) 3);
        private BookingBuilderColumnUtil.StringColumn supplierNameColumn = new BookingBuilderColumnUtil.StringColumn("SMA_SupplierName", Text.valueOf("SMA_SupplierName"), (byte) 3);
        private final UserAbortController abortController;
        /**
         * Current combination, replaced by setCombination for each combination the loader
         * processes.
         */
        private ExternalBookingDrillerContext.DataSourceCombination combination;

        public MasterCombinationHandler(ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder, ExternalBookingDrillerContext drillerContext, UserAbortController abortController) {
            this.reportBuilder = reportBuilder;
            this.batchNameColumn = (BookingBuilderColumnUtil.StringColumn) reportBuilder.registerColumn(batchNameColumn);
            this.categoryColumn = (BookingBuilderColumnUtil.StringColumn) reportBuilder.registerColumn(categoryColumn);
            this.supplierNameColumn = (BookingBuilderColumnUtil.StringColumn) reportBuilder.registerColumn(supplierNameColumn);
            this.drillerContext = drillerContext;
            this.abortController = abortController;
        }

        public void setCombination(ExternalBookingDrillerContext.DataSourceCombination combination) {
            this.combination = combination;
        }

        @Override
        public String createStatement(boolean isOracleDriver) throws ImportParseException {
            // The account and profit center technical configs are passed to the helper along with
            // the driller context to build the master query.
            TechnicalConfig accountTechConfig = combination.getAccountDataSource().getTechnicalConfig();
            TechnicalConfig pcTechConfig = combination.getProfitCenterDataSource().getTechnicalConfig();

            TeeRdsSqlHelper sqlHelper = new TeeRdsSqlHelper();
            sqlHelper.init(drillerContext, accountTechConfig, pcTechConfig);

            return sqlHelper.getSQLResultStatement();
        }

        @Override
        public boolean handleRow(JDBCResultSet resultSet) throws SQLException {
            try {
                // Abort is checked per row; a user abort is swallowed and returning true ends row
                // processing, while rows added earlier stay in the builder.
                abortController.checkUserAborted();
            } catch (UserAbortedException e) {
                return true; // --> break
            }

        	String belegID = resultSet.getString("belegID");
            // Empty ids become null, e.g. "" gives null while "A17" stays, and that value is
            // passed to both addRow and setBeleg.
            belegID = ((null != belegID) && belegID.equals("")) ? null : belegID;

            ExternalBookingDrillerResultSimpleTableReportBuilder.Row row = (ExternalBookingDrillerResultSimpleTableReportBuilder.Row) reportBuilder.addRow(belegID);

            row.setBelegDatum(resultSet.getDay("belegDatum"));
            row.setBelegText(resultSet.getString("buchungsText"));
            row.putStringValue(batchNameColumn, resultSet.getString("batchName"));
            row.putStringValue(categoryColumn, resultSet.getString("category"));
            row.putStringValue(supplierNameColumn, resultSet.getString("supplierName"));

            row.setFibuAccountName(resultSet.getString("accountNr"));
            row.setFibuSubAccountName(resultSet.getString("subAccountNr"));
            row.setFibuAccountDescription(resultSet.getString("accountDescription"));
            row.setFibuSubAccountDescrption(resultSet.getString("subAccountDescription"));

            row.setProfitCenterName(resultSet.getString("profitCenterNr"));
            row.setProfitCenterDescription(resultSet.getString("profitCenterDescription"));

            row.setBeleg(belegID);
            // Net value is soll minus haben, e.g. 100 and 30 give 70; if invertViewValue holds for
            // the account dimension the sign flips to -70.
            double value = resultSet.getDouble("soll") - resultSet.getDouble("haben");
            if (BookingUtil.invertViewValue((AccountTreeDataNode) (Object) this.drillerContext
                    .getDimension("account")))
            {
                value = -value;
            }
            row.setValue(value);

            // The company name is read from the profit center source's technical config and
            // attached as a non-view property of the row.
            row.addNonViewProperty(
                    "companyName",
                    combination.getProfitCenterDataSource().getTechnicalConfig().getAttribute("companyName"),
                    0);
            // Returning false lets the loop continue with the next row.
            return false;
        }
    }

	/**
	 * Checker whether a combination has already been handled. Combinations are keyed by base account
	 * number, profit center and sub account number.
	 */
	private static class AlreadyHandledChecker implements CombinationAlreadyHandledChecker {

        /**
         * Used as a set: each key maps to itself and only its presence is checked.
         */
        private Map<CombinationKey, CombinationKey> handledCombinations = new HashMap<>();

		@Override
		public boolean combinationAlreadyHandled(ExternalBookingDrillerContext.DataSourceCombination combination) throws ImportParseException
		{
		    ExternalBookingDrillerContext.DataSource accountDataSource = combination.getAccountDataSource();
		    // Key parts come from data source attributes; if any of them is null the key still
		    // works, because CombinationKey compares nulls as equal.
		    String profitCenterNr = combination.getProfitCenterDataSource().getAttributeValue("profitCenterNr");
		    String baseAccountNr = accountDataSource.getAttributeValue("baseAccountNr");
		    String subAccountNr  = accountDataSource.getAttributeValue("subAccountNr");

			CombinationKey combinationKey = new CombinationKey(baseAccountNr, profitCenterNr, subAccountNr);
			// The first sight of a key stores it and returns false; a later combination with the
			// same three numbers returns true, e.g. base 4000, profit center 10, sub 01 seen
			// twice.
			if (handledCombinations.containsKey(combinationKey))
			{
				return true;
			}
			else
			{
				handledCombinations.put(combinationKey, combinationKey);
				return false;
			}
		}
	}

	/**
	 * Value key for AlreadyHandledChecker; equals and hashCode both use all three fields, so equal
	 * keys are found in the HashMap.
	 */
	private static class CombinationKey
    {
        private final String baseAccountNr;
        private final String profitCenterNr;
        private final String subAccountNr;


        private CombinationKey(String baseAccountNr, String profitCenterNr, String subAccountNr)
        {
            this.baseAccountNr = baseAccountNr;
            this.profitCenterNr = profitCenterNr;
            this.subAccountNr = subAccountNr;
        }


        @Override
        public boolean equals(Object oo)
        {
            if (this == oo)
            {
                return true;
            }

            if (!(oo instanceof CombinationKey))
            {
                return false;
            }

            CombinationKey obj = (CombinationKey) oo;
            // Each field is compared null-safely: two nulls match, while null against a value does
            // not.
            if (baseAccountNr != null ? !baseAccountNr.equals(obj.baseAccountNr) : obj.baseAccountNr != null)
            {
                return false;
            }
            if (profitCenterNr != null ? !profitCenterNr.equals(obj.profitCenterNr) : obj.profitCenterNr != null)
            {
                return false;
            }
            if (subAccountNr != null ? !subAccountNr.equals(obj.subAccountNr) : obj.subAccountNr != null)
            {
                return false;
            }
            return true;
        }


        @Override
        public int hashCode()
        {
            // Standard 31-multiplier hash with 0 for null fields, consistent with equals; e.g. all
            // three fields null give 0.
            int result = baseAccountNr != null ? baseAccountNr.hashCode() : 0;
            result = 31 * result + (profitCenterNr != null ? profitCenterNr.hashCode() : 0);
            result = 31 * result + (subAccountNr != null ? subAccountNr.hashCode() : 0);
            return result;
        }
    }
}

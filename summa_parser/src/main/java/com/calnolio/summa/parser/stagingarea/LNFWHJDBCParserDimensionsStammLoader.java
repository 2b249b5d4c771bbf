/*
 * Reads the members of one dimension for one company from an ElementAttribute table over JDBC and
 * registers each with the ScriptParserHandler for a given import combination. The constructor
 * fixes the company, dimension, attribute code and the import context that supplies the fiscal
 * year and period range. loadDimensionMembers builds one SELECT from these, runs it on the given
 * connection and hands every row to the parser handler method that matches the dimension.
 */
package com.calnolio.summa.parser.stagingarea;

import com.calnolio.lisa.connections.jdbc.JDBCConnection;
import com.calnolio.lisa.connections.jdbc.JDBCConstants;
import com.calnolio.lisa.connections.jdbc.JDBCResultSet;
import com.calnolio.lisa.connections.jdbc.QueryContext;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.parser.lnscript.ScriptParserHandler;
import com.calnolio.summa.parser.util.datasource.BookingPeriodRange;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.shared.etl.fsa.DimensionContainer;

import java.sql.SQLException;

/**
 * Loads dimension members from the <code>ElementAttribute</code> table and adds them to the
 * {@link ScriptParserHandler}.
 */
public class LNFWHJDBCParserDimensionsStammLoader {

	private final String attributeCode;
	private final DimensionContainer dimensionContainer;
	private final ProcessLogger processLogger;
	private final ScriptParserHandler parserHandler;
	private final ScriptParserHandler.SuSaImportCombination combination;
	private final LNFWHJDBCParserImportContext importContext;
	private final Company company;

	LNFWHJDBCParserDimensionsStammLoader(ProcessLogger processLogger, ScriptParserHandler parserHandler,
			ScriptParserHandler.SuSaImportCombination combination, LNFWHJDBCParserImportContext importContext, Company company, String attributeCode, DimensionContainer dimensionContainer) {
		this.processLogger = processLogger;
		this.parserHandler = parserHandler;
		this.combination = combination;
		this.importContext = importContext;
		this.attributeCode = attributeCode;
		this.dimensionContainer = dimensionContainer;
		this.company = company;
	}

	void loadDimensionMembers(final JDBCConnection connection) throws ImportParseException, UserAbortedException {
		int year = importContext.getYear();
		int periodFrom = importContext.getFirstPeriod();
		int periodTo = importContext.getLastPeriod();

		// Columns are aliased to Number, Name, Year, PeriodFrom and PeriodTo, the names the row
		// handler reads below.
		String querySelectPart = "SELECT\n";
		querySelectPart += "ea." + JDBCConstants.quoteIdentifier("ElementCode") + " AS "
				+ JDBCConstants.quoteIdentifier("Number") + ",\n";
		querySelectPart += "ea." + JDBCConstants.quoteIdentifier("StringValue") + " AS "
				+ JDBCConstants.quoteIdentifier("Name") + ",\n";
		querySelectPart += "ea." + JDBCConstants.quoteIdentifier("FiscalYear") + " AS "
				+ JDBCConstants.quoteIdentifier("Year") + ",\n";
		querySelectPart += "ea." + JDBCConstants.quoteIdentifier("PeriodFrom") + " AS "
				+ JDBCConstants.quoteIdentifier("PeriodFrom") + ",\n";
		querySelectPart += "ea." + JDBCConstants.quoteIdentifier("PeriodTo") + " AS "
				+ JDBCConstants.quoteIdentifier("PeriodTo");
		String queryFromPart = "FROM "
				+ connection.enhanceTableName(JDBCConstants.quoteIdentifier("ElementAttribute")) + " ea";
		// String values go through JDBCConstants.quoteLiteral, while year and periods are ints
		// appended as they are. Legal entity and dimension code are compared with the connection's
		// string equality operator, the attribute code with a plain =.
		String queryWherePart = "WHERE ";
		queryWherePart += "ea." + JDBCConstants.quoteIdentifier("LegalEntityCode")
				+ connection.getStringEqualityOperator() + JDBCConstants.quoteLiteral(company.getIdInDataSource()) + "\n";
		queryWherePart += "AND ea." + JDBCConstants.quoteIdentifier("DimensionCode")
				+ connection.getStringEqualityOperator() + JDBCConstants.quoteLiteral(dimensionContainer.getCode()) + "\n";
		queryWherePart += "AND ea." + JDBCConstants.quoteIdentifier("AttributeCode") + " = "
				+ JDBCConstants.quoteLiteral(attributeCode) + "\n";
		queryWherePart += "AND ea." + JDBCConstants.quoteIdentifier("FiscalYear") + " = "
				+ year + "\n";
		// These two conditions keep rows whose period range overlaps the imported one. With import
		// periods 3 to 5, a row for 1 to 3 passes (1 <= 5 and 3 >= 3), while one for 6 to 12 fails
		// (6 <= 5 is false).
		queryWherePart += "AND ea." + JDBCConstants.quoteIdentifier("PeriodFrom") + " <= "
				+ periodTo + "\n";
		queryWherePart += "AND ea." + JDBCConstants.quoteIdentifier("PeriodTo") + " >= "
				+ periodFrom + "\n";

		String query = querySelectPart + "\n" + queryFromPart + "\n" + queryWherePart;

		JDBCResultSet result;
		try {
			result = connection.executeQuery(processLogger, QueryContext.create(query));
		} catch (SQLException e) {
			throw new ImportParseException(e);
		}
		// One row object built from the result's metadata is passed to handleResultSet together
		// with the result.
		final MutableInputDataRow mutableRow = new MutableInputDataRow(result.getDataRowMetaData());
		new AbstractResultHandler(processLogger) {
			@Override
			protected void handleRow(MutableInputDataRow row) throws SQLException, UserAbortedException {
				
				String number = row.getString("Number");
				// Null or empty codes are skipped. A code made only of spaces counts as empty
				// and is skipped as well.
				if (number == null || number.trim().length() == 0) {
					return;
				}
				number = number.trim();
				String name = row.getString("Name");
				// These locals shadow the import context values above and hold the row's own
				// fiscal year and periods, from which the member's booking period range is built.
				int year = row.getInt("Year");
				int periodFrom = row.getInt("PeriodFrom");
				int periodTo = row.getInt("PeriodTo");
				BookingPeriodRange bookingPeriodRange = ScriptBasedParserUtil.createBookingPeriodRange(year,
						periodFrom, periodTo);
				// Accounts and transaction types receive the booking period range, while cost
				// centers go to addProfitCenter and legal entity partners are added without it.
				// Any other dimension is ignored.
				switch (dimensionContainer.getDimension()) {
					case GL_ACCOUNT:
						parserHandler.addAccount(combination, number, name, bookingPeriodRange);
						break;
					case COST_CENTER:
						parserHandler.addProfitCenter(combination, number, name);
						break;
					case TRANSACTION_TYPE:
						parserHandler.addTransactionType(combination, number, name, bookingPeriodRange);
						break;
					case LEGAL_ENTITY_PARTNER:
						parserHandler.addLegalEntityPartner(combination, number, name);
						break;
					default:
						break;
				}
			}
		}.handleResultSet(result, mutableRow);

	}


}

package com.calnolio.summa.parser.stagingarea;

import com.calnolio.lisa.connections.jdbc.JDBCResultSet;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;

import java.sql.SQLException;

public abstract class AbstractResultHandler {

   private ProcessLogger processLogger;

   public AbstractResultHandler(ProcessLogger pl) {
      this.processLogger = pl;
   }

   /**
    * Loops through the given {@link JDBCResultSet JDBCResultSet} and calls {@link AbstractResultHandler#handleRow}
    * for each row.
    *
    * @param jdbcResultSet the JDBCResultSet to handle
    * @param reusedInputDataRow a MutableInputDataRow for reusing it for every row
    * @throws UserAbortedException
    * @throws ImportParseException
    */
   public void handleResultSet(JDBCResultSet jdbcResultSet, MutableInputDataRow reusedInputDataRow)
      throws UserAbortedException, ImportParseException {

      // Counts the rows handled so far. The logger gets 1 after the first row, 2 after the second,
      // and so on.
      int rowNum = 0;
      try {
         // The same row object is refilled for every row, so handleRow must not keep it beyond the
         // call.
         while (jdbcResultSet.next()) {
            //fill the reused data row
            jdbcResultSet.fillDataRow(reusedInputDataRow);
            //handle the data row
            handleRow(reusedInputDataRow);
            //write dataRow number in processlogger
            processLogger.updateDataRowCount(++rowNum);
         }
      } catch (SQLException e) {
         // SQL failures from reading or from handleRow end the loop here. UserAbortedException
         // passes through unchanged, and the result set is closed in every case.
         throw new ImportParseException(e);
      } finally {
         //close the resultset
         try {
            // Close failures are ignored so they cannot hide an exception from the loop or fail a
            // read that completed.
            jdbcResultSet.close();
         } catch (SQLException e) {
            //ignore
         }
      }
   }

   /**
    * Method for operating with the given {@link MutableInputDataRow MutableInputDataRow}. Is called by
    * {@link AbstractResultHandler#handleResultSet}
    *
    * @param row the MutableInputDataRow
    * @throws SQLException
    * @throws UserAbortedException
    */
   protected abstract void handleRow(MutableInputDataRow row) throws SQLException, UserAbortedException;

   /**
    * Retrieves a property using {@link MutableInputDataRow#getString(String)} and trims it by
    * {@link String#trim()}
    *
    * @param row to retrieve the value
    * @param property to retrieve the value
    * @return the retrieved, trimmed value
    */
   protected final String getTrimmedValue(MutableInputDataRow row, String property) {
      // Null is passed through rather than turned into an empty string. For example, "  4711 "
      // becomes "4711".
      String value = row.getString(property);
      if (value == null) {
         return null;
      } else {
         return value.trim();
      }
   }
}

/*
 * Maintains the period table incrementally across exports, through three calls that must run in
 * order on the same map. getOrCreatePeriodDimension creates the table if it is missing, prepares
 * the insert statement and returns each stored period's persisted string mapped to its name.
 * handlePeriods expands each time level's month range into calendar years, quarters and months,
 * and remembers each level's list for getPeriodList. It inserts the periods not yet stored and
 * removes those still needed from the map. deleteRemainingPeriods deletes whatever is left in the
 * map and closes the insert statement.
 */
package com.calnolio.summa.database.model.report.export.database.rdbms.dimension;

import com.calnolio.lisa.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.report.export.database.dimension.PeriodDimension;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportBuilder;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportConfig;
import com.calnolio.summa.database.modelutil.UIDManager;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RDBMSPeriodDimension extends RDBMSDimension implements PeriodDimension<String, String> {
    
	private final String periodTable;
	
	/**
	 * Keyed by TimeLevel object ID and filled by handlePeriods; getPeriodList reads it and returns
	 * null for a level that handlePeriods has not seen.
	 */
	private Map<Long, List<Period>> periodListsByLevel;
	/**
	 * Prepared in getOrCreatePeriodDimension, used by insertPeriod and closed by closeStatement,
	 * so handlePeriods needs getOrCreatePeriodDimension to have run first.
	 */
	private JDBCPreparedStatement insertStatement;
	
	public RDBMSPeriodDimension(RDBMSExportConfig config, RDBMSExportBuilder builder) {
		super(config, builder);
		this.periodTable = builder.getTableSQLString("LN_Dim_Period");
		this.periodListsByLevel = new HashMap<Long, List<Period>>();
	}

	/**
	 * Creates the Period dimension table if it does not exist yet and prepares the insert statement.
	 * 
	 * @return Returns the map containing persisted periods as keys and their names as values
	 * @throws DBExportException 
	 */
    @Override
    public Map<String, String> getOrCreatePeriodDimension() throws DBExportException {
    	
    	try {
			// The primary key is the pair of type and UID, so one UID may appear once for each
			// periodicity character.
			if (!getBuilder().tableExists(periodTable)) {
				String varchar = getBuilder().getVarcharType();
				
				// Create table if it doesn't exist
				String createPeriodTable = "CREATE TABLE " + periodTable + " (" + type + " " + varchar + "(" + 1 + "), " + 
						UID + " " + varchar + "(" + 40 + "), " + 
						name + " " + varchar + "(" + 40 + "), " + 
						formatID + " " + varchar + "(" + 20 + "), PRIMARY KEY (" + type + ", " + UID + "))";
	
				getConnection().executeUpdate(null, createPeriodTable);
				getConnection().commit();
			}
			
			insertStatement = getConnection().prepareStatement("INSERT INTO " + periodTable + " (" + type + ", " + UID + ", " + name + ", " + formatID + ") VALUES (?,?,?,?)");
	
			String selectPeriod = "SELECT " + type + ", " + UID + ", " + name + " FROM " + periodTable;
			JDBCResultSet result = getConnection().executeQuery(null, selectPeriod);
			
			// return a Map of the periods already stored in the table
			Map<String, String> keptFormats = new HashMap<String, String>();
			try {
				// The JDBCResultSet wrapper is read with zero-based column indexes that follow the
				// SELECT order: type, UID, name.
				while (result.next()) {
					// check each line in the Period Dimension and add existing periods to the map
					String period = String.valueOf(result.getString(0).toCharArray()[0]);
					String UID = result.getString(1);
					String format = result.getString(2);
					
					// Type and UID are turned back into the persisted period string, so the keys
					// compare equal to the makePersistent strings built in handlePeriods.
					keptFormats.put(new UIDManager.PeriodContainer(period.charAt(0), UID).getPeriod().makePersistent(), format);
				}
			} catch (SQLException e) {
				throw checkedException(e);
			}
			
		    // The statement is closed before the result set, and a failure while closing the
		    // result set is ignored.
		    Statement statement = result.getStatement();
		    if (statement != null) {
		    	try {
		    		statement.close();
		    	}
		    	catch(SQLException e) {
		    		throw checkedException(e);
		    	}
		    }
		    try {
		    	result.close();
		    }
		    catch(SQLException e) {}
	
			return keptFormats;

		} catch (SQLException e) {
			throw new DBExportException(e);
		}
	}
	
	@Override
	public void handlePeriods(Map<String, String> existingPeriods) throws DBExportException {
		
		Set<String> extractedPeriods = new HashSet<String>();
		// Keys are expected to be TimeLevels and values MonthRanges; the casts below fail
		// otherwise.
		Map<?, ?> timeLevelMap = config.getTimeLevelMap();
		
		for (Map.Entry<?, ?> entry : timeLevelMap.entrySet()) {
			List<Period> periods = new ArrayList<Period>();
			MonthRange monthRange = (MonthRange) entry.getValue(); 	
			
			// Each level's list holds its calendar years first, then its quarters, then its
			// months.
			for (Period period : monthRange.toYearRange(DeviantYear.calendarYear).getPeriods()) {
				String p = period.makePersistent();
				// The set removes periods shared by several levels, so each is inserted at most
				// once, while every level's own list still contains it.
				extractedPeriods.add(p);
				periods.add(period);
			}
			for (Period period : monthRange.toQuarterRange(DeviantYear.calendarYear).getPeriods()) {
				String p = period.makePersistent();
				extractedPeriods.add(p);
				periods.add(period);
			}
			for (Month period : monthRange.toArray()) {
				extractedPeriods.add(period.makePersistent());
				periods.add(period);
			}
			
			periodListsByLevel.put(((TimeLevel) entry.getKey()).getObjectID(), periods);
		}
		
		try {
			for (String extractedPeriod : extractedPeriods) {
				Period period = PeriodFactory.createPeriod(extractedPeriod);
				// there might be periods used in the cube that have no row yet.
				try {
					if (!existingPeriods.containsKey(extractedPeriod)) {
						// Newly inserted periods always get the FORMAT_CONTENT_BLUE format ID.
						this.insertPeriod(period, Integer.toString(Resources.FORMAT_CONTENT_BLUE));
					} else {
						// periods that already exist are removed from the map,
						// so the remaining entries are the periods that are no longer needed
						existingPeriods.remove(extractedPeriod);
					}
				} catch (SQLException e) {
					throw checkedException(e);
				}
			}
			
			try {
				// With batch support, the rows queued by insertPeriod are sent here; without it,
				// each row was already executed in insertPeriod.
				if (getBuilder().supportsBatchUpdates()) {
					insertStatement.executeBatch();
				}
			} catch (SQLException e) {
				throw checkedException(e);
			}
			
			// The inserts are committed once, after all new periods have been written.
			getConnection().commit();

		} catch (SQLException e) {
			throw new DBExportException(e);
		}
	}
    
    /**
     * All periods remaining in the passed map are deleted from the dimension table.
     */
    @Override
    public void deleteRemainingPeriods(Map<String, String> keptFormats) throws DBExportException {
		// Each remaining key is parsed back into its periodicity and UID, so the DELETE matches
		// the table's two-column key.
		Iterator<String> formatsIter = keptFormats.keySet().iterator();
		try {
			while(formatsIter.hasNext()) {
				String periodStr = formatsIter.next();
				
				Period period = PeriodFactory.createPeriod(periodStr);
				UIDManager.PeriodContainer periodContainer = new UIDManager.PeriodContainer(period);
				String deleteCmd = "DELETE FROM " + periodTable + " WHERE " + type + " = '" + periodContainer.getPeriodicity() + "' AND " + UID + " = '" + periodContainer.getUID() + "'"; 
				getConnection().executeUpdate(null, deleteCmd);
		
				// Each deletion is committed separately, inside the loop.
				getConnection().commit();
			}
						
			// After the insert statement is closed, getOrCreatePeriodDimension must run again
			// before another handlePeriods.
			keptFormats.clear();
			closeStatement();
		} catch (SQLException e) {
			throw new DBExportException(e);
		}
    } 
    
    /**
     * Returns the years, quarters and months collected for the given TimeLevel in handlePeriods.
     */
	@Override
	public List<Period> getPeriodList(TimeLevel timeLevel) {
		return periodListsByLevel.get(timeLevel.getObjectID());
	}

   	private void closeStatement() throws SQLException {
    	insertStatement.close();
        getConnection().commit();
    }
   	
   	/**
   	 * The periodicity char is turned into a one-character string for the type column. The row is
   	 * either queued in the batch or executed at once, depending on the builder.
   	 */
   	private void insertPeriod(Period period, String formatID) throws SQLException {
   		UIDManager.PeriodContainer periodContainer = new UIDManager.PeriodContainer(period);
   		try{
   			insertStatement.setString(1, periodContainer.getPeriodicity() + "");
   			insertStatement.setString(2, periodContainer.getUID());
   			insertStatement.setString(3, period.getName());
   			insertStatement.setString(4, formatID);
   			
   			if (getBuilder().supportsBatchUpdates()) {
   				insertStatement.addBatch();	
   			} else {
   				insertStatement.executeUpdate();
   			}
   			
   		} catch (SQLException e) {
			throw checkedException(e);
		}
   	}

   	/**
   	 * Returns the exception unchanged, so the outer catch of the calling method wraps it in a
   	 * DBExportException.
   	 */
   	private static SQLException checkedException(SQLException e) {
   		return e;
   	}

}

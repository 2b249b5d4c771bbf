/*
 * Fills a format lookup table with one row per choosable row format from Resources, keyed by the
 * row format ID and named by the format's name rendered in the English (US) data format context.
 * Each call either empties the existing table or creates it with an integer ID column and a
 * 255-character name column, then inserts every format. The table therefore holds the current
 * format list rather than adding to earlier runs.
 */
package com.calnolio.summa.database.model.report.export.database.rdbms.dimension;

import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.resources.RowFormatResource;
import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.model.report.export.database.dimension.FormatDimension;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportBuilder;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportConfig;

import java.sql.SQLException;

public class RDBMSFormatDimension extends RDBMSDimension implements FormatDimension {
    
	private final String formatTable;
	
	public RDBMSFormatDimension(RDBMSExportConfig config, RDBMSExportBuilder builder) {
		super(config, builder);
		this.formatTable = builder.getTableSQLString("LN_Dim_Format");
	}
	
    /**
     * Creates or clears the Format dimension table and fills it with the choosable row formats.
     * @throws DBExportException 
     */
    @Override
    public void createFormatDimension() throws DBExportException {

    	try {
			// An existing table is emptied rather than dropped, so its column definitions stay as
			// they were.
			if (getBuilder().tableExists(formatTable)) {
				// delete all data
				String deleteFormatTable = "DELETE FROM " + formatTable;
				getConnection().executeUpdate(null, deleteFormatTable);
			} else {
				String integerType = getBuilder().getIntegerType();
				String varchar = getBuilder().getVarcharType();
				
				String createFormatTable = "CREATE TABLE " + formatTable + 
						" (" + ID + " " + integerType + 
						", " + name + " " + varchar + "(" + 255 +
						"), PRIMARY KEY (" + ID + "))";
	
				getConnection().executeUpdate(null, createFormatTable);
				// The new table is committed on its own, before any rows are inserted.
				getConnection().commit();
			}
			
			for (RowFormatResource rowFormat : Resources.getInstance().getChoosableRowFormats()) {
				// The name is always rendered for English (US), so the stored names do not depend
				// on the locale of the user running the export.
				String formatName = rowFormat.getNameData().format(UILocale.English_US.getDataFormatContext()).stringValue();
				String valueFormatTable = "INSERT INTO " + formatTable + " (" + ID + ", " + name + ")  VALUES ('" +
						rowFormat.getRowFormatID() + "', '" +
						formatName + "')";
				getConnection().executeUpdate(null, valueFormatTable);
			}
			// All inserts are committed once after the loop, together with the DELETE when the
			// table already existed.
			getConnection().commit();
		} catch (SQLException e) {
			throw new DBExportException(e);
		}
    }

}

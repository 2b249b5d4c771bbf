/*
 * Rebuilds the language table from scratch on each call. An existing table is dropped, then
 * recreated with a 40-character UID key and a 255-character name. Rows follow for each choosable
 * UI locale and then for each attribute of the current model's attribute model. Locales and
 * attributes share the same columns, keyed by UIDManager.getUID. One prepared statement is reused
 * for every row and is closed in a finally block, even when an insert fails.
 */
package com.calnolio.summa.database.model.report.export.database.rdbms.dimension;

import com.calnolio.lisa.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.PersistentAttribute;
import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.model.report.export.database.dimension.LanguageDimension;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportBuilder;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportConfig;
import com.calnolio.summa.database.modelutil.UIDManager;

import java.sql.SQLException;
import java.util.List;

public class RDBMSLanguageDimension extends RDBMSDimension implements LanguageDimension  {

	private static final String LANGUAGE_DIM = "LN_Dim_Language";
	
	private final String languageTable;
	
	public RDBMSLanguageDimension(RDBMSExportConfig config, RDBMSExportBuilder builder) {
		super(config, builder);
		this.languageTable = builder.getTableSQLString(LANGUAGE_DIM);
	}
	
    /**
     * Recreates the Language dimension table and fills it with the choosable UI locales and the attributes.
     * @throws DBExportException 
     */
    @Override
    public void createLanguageDimension() throws DBExportException {
    	
    	try {
			// The table is dropped rather than cleared, so its layout always matches the CREATE
			// statement below.
			if (getBuilder().tableExists(languageTable)) {
				String dropLanguageTable = "DROP TABLE " + languageTable;
				getConnection().executeUpdate(null, dropLanguageTable);
						
				// The drop is committed before the table is recreated.
				commitChanges();
			}
			
			String varchar = getBuilder().getVarcharType();
			
			String createLanguageTable = "CREATE TABLE " + languageTable +
					" (" + UID + " " + varchar + "(" + 40 + "), " +
					name + " " + varchar + "(" + 255 + "), " +
					"PRIMARY KEY (" + UID + "))";
			getConnection().executeUpdate(null, createLanguageTable);
			commitChanges();
			
			// names are bound as parameters, so quotes in them do not break the statement
			JDBCPreparedStatement insertStatement = getConnection().prepareStatement("INSERT INTO " + languageTable + " (" + UID + ", " + name + ") VALUES (?,?)");
			try {
			    	    	
			for (UILocale uiLocale : UILocale.getChoosableUILocales()) {
				String languageID = UIDManager.getUID(uiLocale);
				insertStatement.setString(1, languageID);
				insertStatement.setString(2, uiLocale.getName());
				insertStatement.executeUpdate();
			}
			
			// The raw cast only relabels the list; an element that is not a PersistentAttribute
			// fails with a ClassCastException in the loop below.
			List<PersistentAttribute> attributes = (List<PersistentAttribute>) (List) ModelRoot.current().getAttributeModel().getAttributes(true);
			// Locale and attribute UIDs share one primary key column, so a UID that appears twice
			// makes the insert fail, and the failure surfaces as a DBExportException.
			for (PersistentAttribute attr: attributes) {
				String langUID = UIDManager.getUID(attr);
				insertStatement.setString(1, langUID);
				insertStatement.setString(2, attr.getNameAsString());
				insertStatement.executeUpdate();
			}
			} finally {
				insertStatement.close();
			}

	    	// The inserted rows are committed only after the statement has been closed.
	    	commitChanges();

		} catch (SQLException e) {
			throw new DBExportException(e);
		}
    }

    private void commitChanges() throws SQLException {
    	getConnection().commit();
    }

}

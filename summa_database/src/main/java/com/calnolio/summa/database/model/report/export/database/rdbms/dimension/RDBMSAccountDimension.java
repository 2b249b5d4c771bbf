package com.calnolio.summa.database.model.report.export.database.rdbms.dimension;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.lisa.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.util.RowFormatUtil;
import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.financial.calculated.SubTotalCalculationDelegate;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.model.report.export.database.dimension.AccountDimension;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportBuilder;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportConfig;
import com.calnolio.summa.database.model.statistic.EmptyPosition;
import com.calnolio.summa.database.model.statistic.StatisticPosition;
import com.calnolio.summa.database.modelutil.UIDManager;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.calculatedposition.SubTotalCalculationDelegateContainer;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Mirrors accounts and positions into the account dimension table, keyed by UID. Calls must follow
 * this order: getOrCreateAccountDimension prepares the statements and loads the existing rows,
 * handlePosition runs once per model, and deleteRemainingAccounts removes unseen rows and closes
 * the statements.
 */
public class RDBMSAccountDimension extends RDBMSDimension implements AccountDimension {

	/**
	 * The prepared statement to insert new positions/accounts
	 */
	private JDBCPreparedStatement insertStatement;

	/**
	 * The prepared statement to update element names
	 */
	private JDBCPreparedStatement updateNameStatement;

	/**
	 * The prepared statement to update the parent uids of positions/accounts
	 */
	private JDBCPreparedStatement updateParentStatement;

	/**
	 * The prepared statement to update the child indexes of positions/accounts
	 */
	private JDBCPreparedStatement updateChildIndexStatement;

	/**
	 * The prepared statement to update the level of positions/accounts
	 */
	private JDBCPreparedStatement updateLevelStatement;

	/**
	 * The name of the database table that is used to map accounts/positions to it's object form
	 */
	private final String tableName;

	/**
	 * This helper list holds the uids of the elements that have been read from / written into the database for a
	 * specific model
	 */
	private List<String> handledUIDs = new ArrayList<>();

	/**
	 * This map contains all the accounts/positions that are owned by the model with the given uid
	 */
	private Map<String, List<String>> accountsByModelUID = new HashMap<>();

	/**
	 * Creates a new instance of this class with the given rdbms data export placeholder
	 * 
	 * @param config The data export placeholder
	 * @param builder The export builder
	 */
	public RDBMSAccountDimension(RDBMSExportConfig config, RDBMSExportBuilder builder) {
		super(config, builder);
		tableName = builder.getTableSQLString("LN_Dim_Account");
	}

	/**
	 * Retrieves the existing accounts from the database, or creates a new table for them if it does not exist. Then
	 * fills a map with all the entries that have been retrieved from the database.
	 * 
	 * @return The filled out map
	 */
	@Override
	public Map<String, AccountDimension.AccountContainer> getOrCreateAccountDimension() throws DBExportException {
		try {
			// check if table already exists
			if (!getBuilder().tableExists(tableName)) {
				// create new table
				String varcharType = getBuilder().getVarcharType();
				String intType = getBuilder().getIntegerType();
				String booleanType = getBuilder().getBooleanType();
				// UID is the primary key. UIDs and parent UIDs must fit in 40 characters and names
				// in 255.
				String createTableStatement = "CREATE TABLE " + tableName + " (" + UID + " " + varcharType + "(40), "
						+ name + " " + varcharType + "(255), " + parentUID + " " + varcharType + "(40), " + childIndex
						+ " " + intType + ", " + level + " " + intType + ", " + aggregateChildren + " " + booleanType
						+ ", " + aggregateToParent + " " + booleanType + ", " + sectionUID + " " + varcharType + "(40), "
						+ type + " " + varcharType + "(20), " + periodType + " " + varcharType + "(40), " + balance
						+ " " + varcharType + "(6), " + formatID + " " + varcharType + "(20), PRIMARY KEY (" + UID
						+ "))";
				getConnection().executeUpdate(null, createTableStatement);
				// The new table is committed before the statements below are prepared against it.
				getConnection().commit();
			}

			// prepare the insert/update statements of this class
			insertStatement = getConnection().prepareStatement("INSERT INTO " + tableName
					+ " (" + UID + ", " + name + ", " + parentUID + ", " + childIndex + ", " + level + ", "
					+ aggregateChildren + ", " + aggregateToParent + ", " + sectionUID + ", " + type + ", " + periodType
					+ ", " + balance + ", " + formatID + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
			updateNameStatement = getConnection().prepareStatement("UPDATE " + tableName
					+ " SET " + name + " = ? WHERE " + UID + " = ?");
			updateParentStatement = getConnection().prepareStatement("UPDATE " + tableName
					+ " SET " + parentUID + " = ? WHERE " + UID + " = ?");
			updateChildIndexStatement = getConnection().prepareStatement("UPDATE " + tableName
					+ " SET " + childIndex + " = ? WHERE " + UID + " = ?");
			updateLevelStatement = getConnection().prepareStatement("UPDATE " + tableName
					+ " SET " + level + " = ? WHERE " + UID + " = ?");

			// create a new map to fill out
			Map<String, AccountDimension.AccountContainer> exportDimension = new HashMap<>();

			// get the existing database entries from the database
			String query = "SELECT " + UID + ", " + parentUID + ", " + name + ", " + childIndex + "," + type + ","
					+ level + " FROM " + tableName;
			JDBCResultSet rs = getConnection().executeQuery(null, query);

			// handle the results and add them to the db placeholders map
			while (rs.next()) {
				// Result columns are read by position in the order of the select list above. A
				// null child index or level makes parseInt throw a NumberFormatException, which is
				// not caught here.
				String accountUID = rs.getString(0);
				exportDimension.put(
						accountUID,
						new AccountDimension.AccountContainer(accountUID, rs.getString(1), rs.getString(2), Integer
								.parseInt(rs.getString(3)), rs.getString(4), Integer.parseInt(rs.getString(5))));
			}
			// close the query statement and the result set
			Statement statement = rs.getStatement();
			// The query statement is closed before the result set.
			if (statement != null) {
				try {
					statement.close();
				}
				catch (SQLException e) {
					throw unwrap(e);
				}
			}
			try{rs.close();} catch(SQLException e) {}
			return exportDimension;
		}
		catch (SQLException e) {
			// wrap the sql exception in a DBExportException and rethrow it
			throw new DBExportException(e);
		}
	}

	/**
	 * Adds a new entry for every position and account contained in the specified financial position model, recursively
	 * and applies updates based on differences in the specified account dimension
	 * 
	 * @param accountDimension The current account dimension as fetched from the database
	 * @param model The position to handle positions and accounts from
	 * @param rootPosition The model the position belongs to
	 * @param needsAggregation True if the accounts need to be present for the sum values to be correct
	 */
	@Override
	public void handlePosition(Map<String, AccountDimension.AccountContainer> accountDimension, Position model,
			FinancialPositionModel rootPosition, boolean needsAggregation) throws DBExportException {
		// prepare base values
		nameIndexes.clear();

		try {
			// the uids of all objects that have been found within the local position
			handledUIDs = new ArrayList<String>();

			// handle the given parent and all its children recursively
			addPosition(accountDimension, model, rootPosition, needsAggregation, 0);

			// Inserts queued with addBatch in upsertAccountRow reach the table only here, after
			// the whole tree has been walked. The per-row commits in upsertAccountRow do not cover
			// them until then.
			if (getBuilder().supportsBatchUpdates()) {
				// execute the prepared batch statements
				insertStatement.executeBatch();
			}
			// add the uids of the handled objects to the map
			accountsByModelUID.put(UIDManager.getUID(rootPosition), handledUIDs);
		}
		catch (SQLException e) {
			// exception will be handled completely
			throw new DBExportException(e);
		}
	}

	/**
	 * Deletes all remaining rows of the database that represent accounts/positions.
	 * 
	 * @param accountDimension The account dimension from which the entries will be deleted
	 */
	@Override
	public void deleteRemainingAccounts(Map<String, AccountDimension.AccountContainer> accountDimension)
			throws DBExportException {
		// delete every remaining entry from the map/DB
		Iterator<String> itr = accountDimension.keySet().iterator();
		try {
			JDBCPreparedStatement deleteStatement = getConnection().prepareStatement("DELETE FROM " + tableName
					+ " WHERE " + UID + " = ?");
			while (itr.hasNext()) {
				String key = itr.next();
				deleteStatement.setString(1, key);
				deleteStatement.executeUpdate();
				// delete the language mapping entry of the element being deleted
				getBuilder().deleteLanguageMapping(key);

				// remove the deleted uid from the account lists of all models
				for (List<String> accounts : accountsByModelUID.values()) {
					// Keeps the lists returned by getAccounts free of deleted uids.
					accounts.remove(key);
				}
			}
			deleteStatement.close();
			// clear the map to prepare for the next cycle
			accountDimension.clear();
			getConnection().commit();
			// clear the names helper map and index
			nameIndexes.clear();

			// close statements
			closeStatements();
		}
		catch (SQLException e) {
			// exception will be handled completely
			throw new DBExportException(e);
		}
	}

	/**
	 * Retrieves the list of uids that were handled to be saved in this dimension
	 * 
	 * @param modelUid The uid of the model, whose filtered accounts should be retrieved
	 * @return The list of uids that were saved in this dimension
	 */
	@Override
	public List<String> getAccounts(String modelUid) {
		// Returns null for a model uid that was never handled.
		return accountsByModelUID.get(modelUid);
	}

	/**
	 * This method closes the statements that are held by this dimension. This should be fired when it is guaranteed
	 * that none of these statements will be needed anymore
	 * 
	 * @throws SQLException In case the statements cannot be closed
	 */
	private void closeStatements() throws SQLException {
		insertStatement.close();
		updateChildIndexStatement.close();
		updateNameStatement.close();
		updateParentStatement.close();
		updateLevelStatement.close();
		// The commit also covers the deletes issued just before the statements are closed.
		getConnection().commit();
	}

	/**
	 * Recursive helper method that adds positions and accounts to the database, or updates existing entries
	 * 
	 * @param accountDimension The current account dimension fetched from the database
	 * @param parent The position that should be included
	 * @param modelPosition The model the position belongs to
	 * @param needsAggregation True if the accounts need to be present for the sum values to be correct
	 * @param level The level of the account being added
	 * @throws SQLException If accounts cannot be retrieved or inserted
	 */
	private void addPosition(Map<String, AccountDimension.AccountContainer> accountDimension, Position parent,
			FinancialPositionModel modelPosition, boolean needsAggregation, int level) throws SQLException {
		// check if the position is an empty position, if it is, we don't want to export it since it is only needed for
		// internal calculations
		if (parent instanceof EmptyPosition) {
			return;
		}

		// depending on the specific sub type, the accounts list and the children list must either be taken from
		// the position or the ReferencePosition
		else if (parent instanceof CalculatedPosition) {
			CalculatedPosition cPos = (CalculatedPosition) parent;
			// set type based on calculation type (subtotal or total)
			String typeValue = "";
			if (cPos.getCalculationDelegate() instanceof SubTotalCalculationDelegate) {
				if (((SubTotalCalculationDelegateContainer) cPos.getCalculationDelegate().createContainer())
						.isPartialSum()) {
					typeValue = "SubTotal";
				}
				else {
					typeValue = "Total";
				}
			}
			else {
				// Calculated positions whose delegate is not a subtotal get no row and no
				// handledUIDs entry, so an existing row for them is deleted in
				// deleteRemainingAccounts.
				return;
			}

			// check if the element refers to an instant account or a duration account
			String instantDurationValue = "Duration";
			// Value type 1 is written as Instant; every other value type is written as Duration.
			if (cPos.getNullsafeAccountType().getValueType() == 1) {
				instantDurationValue = "Instant";
			}

			// set the sign value (normal or inverted)
			String signValue = AccountValueAccessBridge.hasInvertedValues(cPos) ? "Credit" : "Debit";

			// get inserted element's uid
			String posUID = UIDManager.getUID(cPos);

			// insert entry for the given calculated position
			upsertAccountRow(accountDimension, posUID,
					buildElementName(cPos.getNameAsString(), buildNameIndex(cPos.getNameAsString())),
					UIDManager.getUID(cPos.getParent()), indexInParent(cPos), level, false, false,
					UIDManager.getUID(modelPosition), typeValue, instantDurationValue, signValue,
					Integer.toString(cPos.getRowFormatID()));

			handledUIDs.add(posUID);
		}
		// handle the position as if it was a reference position
		else if (parent instanceof ReferencePosition) {
			ReferencePosition refPos = (ReferencePosition) parent;
			boolean allReferencingPos = false;

			List<ValueHolder> referencedValueHolders = refPos.getReferencedValueHolders();

			for (ValueHolder vHolder : referencedValueHolders) {
				if (vHolder instanceof Position) {
					// This becomes true as soon as one referenced holder is a Position. Referenced
					// accounts are then exported even when needsAggregation is false.
					allReferencingPos = true;
					break;
				}
			}

			// handle every referenced value holder
			for (ValueHolder referencedHolder : referencedValueHolders) {
				// Without aggregation and without any referenced Position, referenced accounts get
				// no row. Existing rows for them stay in the map and are deleted later.
				if (referencedHolder instanceof Account && (needsAggregation || allReferencingPos)) {
					Account referencedAcc = (Account) referencedHolder;
					// check if the element refers to an instant account or a duration account
					String instantDurationValue = "Duration";
					if (referencedAcc.getNullsafeAccountType().getValueType() == 1) {
						instantDurationValue = "Instant";
					}

					// set the sign value (normal or inverted)
					String signValue = AccountValueAccessBridge.hasInvertedValues(referencedAcc) ? "Credit" : "Debit";

					// get inserted element's uid
					String elementUID = UIDManager.getUID(referencedAcc, refPos);

					// insert account for the given position
					upsertAccountRow(accountDimension, elementUID,
							buildElementName(referencedAcc.getNameAsString(), buildNameIndex(referencedAcc.getNameAsString())),
							UIDManager.getUID(refPos.getParent()), getReferenceIndex(referencedAcc, refPos), level,
							false, true, UIDManager.getUID(modelPosition), "ReferencedAccount", instantDurationValue, signValue,
							Integer.toString(RowFormatUtil.getRowFormatID(referencedAcc.getColor())));

					handledUIDs.add(elementUID);
			    }
				// add values of positions that are referenced
				else if (referencedHolder instanceof Position) {
					// isFirstLayer is true, so the referenced position takes its slot among the
					// reference position's siblings.
					addReferencedPosition(accountDimension, (Position) referencedHolder,
							UIDManager.getUID(refPos.getParent()), refPos, modelPosition, needsAggregation, level, true);
				}
			}
		}
		else if (parent instanceof FinancialPosition) {
			FinancialPosition fPos = (FinancialPosition) parent;
			String posUID = UIDManager.getUID(fPos);

			// set type based on root, folder, position or ledgerposition
			String typeValue = "Position";
			boolean dontkeepAccounts = false;
			if (modelPosition.getRoot().equals(fPos)) {
				typeValue = "Root";
			}
			else if ((parent instanceof StatisticPosition && ((StatisticPosition) parent).isFolder())
					|| (parent instanceof LedgerPosition && ((LedgerPosition) parent).isFolder())) {
				typeValue = "Folder";
				dontkeepAccounts = true;
			}

			// check if the element refers to an instant account or a duration account
			String instantDurationValue = "Duration";
			AccountType accType = fPos.getAccountType();
			// Unlike the other element kinds, a null account type here counts as Instant.
			if (accType == null || accType.getValueType() == 1) {
				instantDurationValue = "Instant";
			}

			// set the sign value (normal or inverted)
			String signValue = AccountValueAccessBridge.hasInvertedValues(fPos) ? "Credit" : "Debit";

			// get child positions
			List<Position> subStatistics = parent.getChildren();

			// only add referenced accounts, if needed
			List<Account> accounts = fPos.getAccounts();
			// This starts true only without aggregation, with own accounts and with no child
			// positions.
			boolean hasReferencedAccounts = !needsAggregation && !accounts.isEmpty() && subStatistics.isEmpty();
			if (!needsAggregation && accounts.isEmpty() && !subStatistics.isEmpty()) {
				for (Position pos : subStatistics) {
					if (pos instanceof ReferencePosition) {
						List<ValueHolder> referencedValueHolders2 = ((ReferencePosition) pos).getReferencedValueHolders();
						for (ValueHolder vHolder : referencedValueHolders2) {
							if (vHolder instanceof Account) {
								hasReferencedAccounts = true;
							}
							else {
								hasReferencedAccounts = false;
								break;
							}
						}
					}
				}
			}

			// insert entry for the given position
			upsertAccountRow(accountDimension, posUID,
					buildElementName(fPos.getNameAsString(), buildNameIndex(fPos.getNameAsString())),
					fPos.getParent() != null ? UIDManager.getUID(fPos.getParent()) : "", indexInParent(fPos), level,
					!dontkeepAccounts && !hasReferencedAccounts, fPos.getParent() != null, UIDManager.getUID(modelPosition),
					typeValue, instantDurationValue, signValue, Integer.toString(fPos.getRowFormatID()));

			// Only if the position does not have been assigned referenced accounts, proceed with own accounts and
			// children. In some cases not only positions are referenced but also accounts. If this is the case, we don't
			// have to process own accounts and children!
			if (hasReferencedAccounts) {
				handledUIDs.add(UIDManager.getUID(fPos));
			}
			else {

				// add all the fetched accounts recursively
				for (Account child : accounts) {
					// check if the element refers to an instant account or a duration account
					String instantDurationValue2 = "Duration";
					if (child.getNullsafeAccountType().getValueType() == 1) {
						instantDurationValue2 = "Instant";
					}

					// set the sign value (normal or inverted)
					String signValue2 = AccountValueAccessBridge.hasInvertedValues(child) ? "Credit" : "Debit";

					// get inserted element's uid
					String elementUID = UIDManager.getUID(child);

					// insert account for the given position
					upsertAccountRow(accountDimension, elementUID,
							buildElementName(child.getNameAsString(), buildNameIndex(child.getNameAsString())),
							UIDManager.getUID(child.getParentPosition()), indexInParent(child), level + 1, false, true,
							UIDManager.getUID(modelPosition), "Account",  instantDurationValue2, signValue2,
							Integer.toString(RowFormatUtil.getRowFormatID(child.getColor())));

					handledUIDs.add(elementUID);
				}
				// iterate over all children to fetch their data recursively
				for (Position child : subStatistics) {
					// Recursion depth equals the depth of the position tree.
					addPosition(accountDimension, child, modelPosition, needsAggregation, level + 1);
				}
			}
		}
		else {
			throw new ClassCastException(parent.getClass().getName());
		}
	}

	/**
	 * Recursive helper method that adds referenced positions and accounts that occur within the given parent to the
	 * database, or updates existing entries
	 * 
	 * @param db The current account dimension fetched from the database
	 * @param parent The position that should be included
	 * @param parentUID The uid of the parent of the referenced position/who is referencing the given position
	 * @param referencePosition The position that references the given position
	 * @param modelPosition The model the position belongs to
	 * @param needsAggregation True if the accounts need to be present for the sum values to be correct
	 * @param level The level of the account being added
	 * @param isFirstLayer True if the position should be handled as referenced position and not as a referencing
	 *            position
	 * @throws SQLException If accounts cannot be retrieved or inserted
	 */
	private void addReferencedPosition(Map<String, AccountDimension.AccountContainer> db, Position parent,
			String parentUID, ReferencePosition referencePosition, FinancialPositionModel modelPosition,
			boolean needsAggregation, int level, boolean isFirstLayer) throws SQLException {
		String type = "";
		// check if the position is an empty position, if it is, we don't want to export it since it is only needed
		// for internal calculations
		if (parent instanceof EmptyPosition) {
			return;
		}

		// positions referencing positions are not possible
		else if (parent instanceof ReferencePosition) {
			// Nested references are rejected, so a reference chain is at most one level deep.
			throw new UnsupportedOperationException();
		}
		// now the other possible children (either calculated positions or financial positions)
		// depending on the specific subtype, the accounts list and the children list must either be taken from
		// the position or the ReferencePosition
		else if (parent instanceof CalculatedPosition) {
			CalculatedPosition calcPos = (CalculatedPosition) parent;

			// only subtotal calculations are exported
			if (!(calcPos.getCalculationDelegate() instanceof SubTotalCalculationDelegate)) {
				return;
			}
			// set type based on calculation type (subtotal or total)
			if (calcPos.getCalculationDelegate() instanceof SubTotalCalculationDelegate) {
				if (((SubTotalCalculationDelegateContainer) calcPos.getCalculationDelegate().createContainer())
						.isPartialSum()) {
					type = "ReferencedSubTotal";
				}
				else {
					type = "ReferencedTotal";
				}
			}

			// check if the element refers to an instant account or a duration account
			String instantDurationValue = "Duration";
			if (calcPos.getNullsafeAccountType().getValueType() == 1) {
				instantDurationValue = "Instant";
			}

			// set the sign value (normal or inverted)
			String signValue = AccountValueAccessBridge.hasInvertedValues(calcPos) ? "Credit" : "Debit";

			// get inserted element's uid
			String posUID = UIDManager.getUID(calcPos, referencePosition);

			// insert account for the given position
			upsertAccountRow(db, posUID,
					buildElementName(calcPos.getNameAsString(), buildNameIndex(calcPos.getNameAsString())), parentUID,
					(isFirstLayer ? getReferenceIndex(calcPos, referencePosition) : indexInParent(calcPos)), level,
					false, false, UIDManager.getUID(modelPosition), type, instantDurationValue, signValue,
					Integer.toString(calcPos.getRowFormatID()));

			handledUIDs.add(posUID);
		}
		else if (parent instanceof FinancialPosition) {
			FinancialPosition fPos = (FinancialPosition) parent;
			// check if the element refers to an instant account or a duration account
			String instantDurationValue = "Duration";
			AccountType accType = fPos.getAccountType();
			if (accType == null || accType.getValueType() == 1) {
				instantDurationValue = "Instant";
			}

			// set the sign value (normal or inverted)
			String signValue = AccountValueAccessBridge.hasInvertedValues(fPos) ? "Credit" : "Debit";

			List<Account> accounts = fPos.getAccounts();
			List<Position> referencedStatistics = parent.getChildren();

			// only add referenced accounts, if needed
			boolean hasReferencedAccounts = (!referencePosition.isDrillDownEnabled()
					|| (!needsAggregation && !accounts.isEmpty() && referencedStatistics.isEmpty()));

			if (!needsAggregation) {
				// Any nested reference position that references at least one Account also stops
				// the descent below this position.
				for (Position pos : referencedStatistics) {
					if (pos instanceof ReferencePosition) {
						List<ValueHolder> referencedValueHolders2 = ((ReferencePosition) pos).getReferencedValueHolders();
						for (ValueHolder vHolder : referencedValueHolders2) {
							if (vHolder instanceof Account) {
								hasReferencedAccounts = true;
								break;
							}
						}
					}
				}
			}

			// get inserted element's uid
			String posUID = UIDManager.getUID(fPos, referencePosition);

			// insert account for the given position
			upsertAccountRow(
					db,
					posUID,
					buildElementName(fPos.getNameAsString(), buildNameIndex(fPos.getNameAsString())),
					parentUID,
					(isFirstLayer ? getReferenceIndex(fPos, referencePosition) : indexInParent(fPos)),
					level,
					// don't aggregate referenced accounts to own accounts, but to the parent of this referencing position
					// (--> don't add position, if no child has been inserted)
					(!hasReferencedAccounts), true, UIDManager.getUID(modelPosition), "ReferencedPosition",
					instantDurationValue, signValue, Integer.toString(fPos.getRowFormatID()));


			// only proceed with own accounts and children, if it is required
			if (referencePosition.isDrillDownEnabled() && !hasReferencedAccounts) {
				// iterate over all children to fetch their data recursively
				for (Account referencedAcc : accounts) {
					// get the name index
					int nameIndex = buildNameIndex(referencedAcc.getNameAsString());

					// check if the element refers to an instant account or a duration account
					String instantDurationValue2 = "Duration";
					if (referencedAcc.getNullsafeAccountType().getValueType() == 1) {
						instantDurationValue2 = "Instant";
					}

					// set the sign value (normal or inverted)
					String signValue2 = AccountValueAccessBridge.hasInvertedValues(referencedAcc) ? "Credit" : "Debit";

					// get inserted element's uid
					String childUID = UIDManager.getUID(referencedAcc, referencePosition);

					// insert account for the given account
					upsertAccountRow(db, childUID, buildElementName(referencedAcc.getNameAsString(), nameIndex),
							UIDManager.getUID(fPos, referencePosition), indexInParent(referencedAcc), level + 1, false,
							true, UIDManager.getUID(modelPosition), "ReferencedAccount", instantDurationValue2,
							signValue2, Integer.toString(RowFormatUtil.getRowFormatID(referencedAcc.getColor())));

					handledUIDs.add(childUID);
				}

				for (Position child : referencedStatistics) {
					// Children pass isFirstLayer false and keep the same reference position, so
					// their uids stay unique to this reference.
					addReferencedPosition(db, child, UIDManager.getUID(fPos, referencePosition), referencePosition,
							modelPosition, needsAggregation, level + 1, false);
				}
			}
			else {
				handledUIDs.add(posUID);
			}
		}
		else {
			throw new ClassCastException(parent.getClass().getName());
		}
	}

	/**
	 * Helper method executing an update statement on the database.
	 * 
	 * @param accountDimension The account dimension fetched from the database
	 * @param uid The uid of the element being inserted/updated
	 * @param name The name of the element being inserted/updated
	 * @param parentUID The uid of the parent of the element being inserted/updated
	 * @param childIndex The local index of the element being inserted/updated
	 * @param level The hierarchy level of the account being inserted/updated
	 * @param aggregateChildren True if the children should have their aggregateToParent flag set
	 * @param aggregateToParent True if the account should have the aggregateChildren flag set
	 * @param sectionUID The uid of the model
	 * @param type The type of the elements being inserted/updated (account, position, referenced position, referenced
	 *            account)
	 * @param instantDuration The instant/duration period of the element being inserted/updated
	 * @param sign The sign value (normal or inverted) of the element being inserted/updated
	 * @param formatID The formatID of the element being inserted/updated
	 * @throws SQLException In case any of the update statements fail
	 */
	private void upsertAccountRow(Map<String, AccountDimension.AccountContainer> accountDimension, String uid,
			String name, String parentUID, int childIndex, int level, boolean aggregateChildren,
			boolean aggregateToParent, String sectionUID, String type, String instantDuration, String sign,
			String formatID) throws SQLException {
		//we need the ValueHolder to generate the translations which would be inserted into the daatabase when the element is inserted
		ValueHolder vHolder = UIDManager.getValueHolderThrowRuntimeException(uid);
		// Only name, parent, child index and level are compared for an existing row. The aggregate
		// flags, section, type, period type, balance and format id are written only on insert and
		// never updated here.
		if (accountDimension.containsKey(uid)) {
			// if entry exists, check for updates
			AccountDimension.AccountContainer row = accountDimension.get(uid);
			try {
				if (!row.getName().equals(name)) {
					updateNameStatement.setString(1, name);
					updateNameStatement.setString(2, uid);
					updateNameStatement.executeUpdate();
				}
			}
			catch (SQLException e) {
				throw unwrap(e);
			}
			try {
				// A stored parent uid of null is never overwritten.
				if (row.getParentUID() != null && !row.getParentUID().equals(parentUID)) {
					updateParentStatement.setString(1, parentUID);
					updateParentStatement.setString(2, uid);
					updateParentStatement.executeUpdate();
				}
			}
			catch (SQLException e) {
				throw unwrap(e);
			}
			try {
				if (row.getChildIndex() != childIndex) {
					updateChildIndexStatement.setInt(1, childIndex);
					updateChildIndexStatement.setString(2, uid);
					updateChildIndexStatement.executeUpdate();
				}
			}
			catch (SQLException e) {
				throw unwrap(e);
			}
			try {
				if (row.getLevelIndex() != level) {
					updateLevelStatement.setInt(1, level);
					updateLevelStatement.setString(2, uid);
					updateLevelStatement.executeUpdate();
				}
			}
			catch (SQLException e) {
				throw unwrap(e);
			}
			//this method only does something if a translation has changed for a row
			getBuilder().updateLanguageMapping(uid, vHolder);
			// remove the uid from the map --> handled
			accountDimension.remove(uid);
		} else {
			// row does not exist yet and needs to be inserted into table
			try{
				insertStatement.setString(1, uid);
				insertStatement.setString(2, name);
				insertStatement.setString(3, parentUID);
				insertStatement.setInt(4, childIndex);
				insertStatement.setInt(5, level);
				insertStatement.setBoolean(6, aggregateChildren);
				insertStatement.setBoolean(7, aggregateToParent);
				insertStatement.setString(8, sectionUID);
				insertStatement.setString(9, type);
				insertStatement.setString(10, instantDuration);
				insertStatement.setString(11, sign);
				insertStatement.setString(12, formatID);
				// Without batch support each insert runs immediately.
				if(getBuilder().supportsBatchUpdates()){
					insertStatement.addBatch();
				} else{
					insertStatement.executeUpdate();
				}
			}catch(SQLException e){
				throw unwrap(e);
			}
			//the translations for this value holder could have changed, so we have to generate the mapping inserts
			getBuilder().addLanguageMappingStatementsToBatch(uid, vHolder);
		}
		// commit database changes
		getConnection().commit();
	}

	/**
	 * This helper method retrieves the index of the given value holder within all the value holders referenced by the
	 * siblings of the referencing position. The index will then be saved in the export database
	 * 
	 * @param vHolder The value holder that should be found
	 * @param refPos The referencing position that has the value holder as a referenced element
	 * @return The index of the value holder
	 */
	private int getReferenceIndex(ValueHolder vHolder, ReferencePosition refPos) {
		// the offset is the amount of accounts that have been found until the the given account
		int offset = 0;
		// get the parent iterator
		List<Position> children = refPos.getParent().getChildren();
		Iterator<Position> itr = children.iterator();
		// Walks the siblings before refPos. A reference position counts as many slots as it has
		// referenced holders, and any other sibling counts as one. For siblings [P, R1 with 3
		// holders, R2], a holder at index 1 of R2 gets 1 + 3 + 1 = 5. If refPos is not among its
		// parent's children, an IllegalStateException is thrown. If the holder is not in refPos's
		// list, indexOf gives -1 and the result is offset - 1.
		Position tmp = itr.next();
		int i = 0;
		while (tmp != refPos) {
			if (tmp instanceof ReferencePosition) {
				offset += ((ReferencePosition) tmp).getReferencedValueHolders().size();
			}
			else {
				offset += 1;
			}
			i++;
			// move to next element and repeat
			if (i < children.size()) {
				tmp = itr.next();
			}
			else {
				// internal error
				throw new IllegalStateException("snh: reference-position not found: " + refPos.getNameAsString());
			}
		}
		// now, tmp should be refPos, which is the referencing position -> return offset + the accountindex within the
		// referenced position
		return offset + refPos.getReferencedValueHolders().indexOf(vHolder);
	}

	/**
	 * This method computes the index of a given ValueHolder within its parentPosition. This differentiates between
	 * positions and accounts, whereas for accounts the childIndex is calculated with an additional offset.
	 * 
	 * @param element The element whose index should be computed
	 * @return The index within its parent, or the index in its parent's list of accounts, augmented by the number of
	 *         children it has.
	 */
	private int indexInParent(DefaultIdentifiable element) {
		// can't determine referenced elements' indexes in this way
		if (element instanceof Position) {
			Position pos = (Position) element;
			try{
				if(pos.getParent() != null){
					return pos.getParent().getChildren().indexOf(pos);
				}
			}catch(ClassCastException e){
				throw unwrap(e);
			}
		}else if (element instanceof Account) {
			Account acc = (Account) element;
			// find the index of the account among its siblings and the childcount.
			// child accounts are located after the actual parent's childpositions
			FinancialPosition parent = acc.getParentPosition();
			try{
				if(parent != null){
					// Accounts are numbered after the child positions. A parent with 3 child
					// positions puts its account at list index 1 at child index 4.
					return parent.getChildren().size() + parent.getAccounts().indexOf(acc);
				}
			}catch(ClassCastException e){
				throw unwrap(e);
			}
		}
		// default to 0
		return 0;
	}

	/**
	 * Returns the given exception unchanged so that it can be rethrown.
	 */
	private static <T extends Exception> T unwrap(T e) {
		// Returns the same object. throw unwrap(e) therefore rethrows e with its own static type.
		return e;
	}
}

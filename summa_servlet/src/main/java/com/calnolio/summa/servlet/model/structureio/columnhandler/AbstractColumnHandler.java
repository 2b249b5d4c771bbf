package com.calnolio.summa.servlet.model.structureio.columnhandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.calnolio.summa.servlet.web.action.LNActionException;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.imdb.locking.LockOwner;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles the columns of a CSV import that belong together (e.g. the structure columns or the
 * attribute columns). It is created with the header line of the file and the columns it handles;
 * for each row it checks that it is responsible for the row's handler and then handles the row
 * ({@link #handleCheckedRow(RowContext)}).
 *
 * @param <H> the kind of object handler the rows are handled with
 */
public abstract class AbstractColumnHandler<H extends ObjectHandler<?>> {

	/** Returned by {@link #getColumnIndex(String)} for a column the header does not contain. */
	public static final int COLUMN_NOT_PRESENT = Integer.MIN_VALUE;

	@NotNull
	private final List<String> headerColumns;
	@NotNull
	protected final List<Column> columns;

	/**
	 * @param headerColumns the column names of the header line, in file order
	 * @param columns       the columns this handler handles
	 * @throws LNActionException if a necessary column is missing in the header
	 */
	protected AbstractColumnHandler(@NotNull List<String> headerColumns, @NotNull List<Column> columns) throws LNActionException {
		this.headerColumns = Collections.unmodifiableList(new ArrayList<>(headerColumns));
		this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
		if (isInUse()) {
			for (Column column : this.columns) {
				if (column.isNecessary() && !this.headerColumns.contains(column.getName())) {
					throw LNActionException.createInternalError(UIText.textDE("Die Spalte '%1' fehlt!")
							.param("%1", Text.valueOf(column.getName())).build());
				}
			}
		}
	}

	/**
	 * Handles the row if this handler is responsible for the row's handler.
	 *
	 * @param lockOwner the owner of the locks taken while the rows are handled (may be null)
	 */
	public void checkColumnsAndHandleRow(@NotNull RowContext<H> rowContext, @Nullable LockOwner lockOwner) throws LNActionException {
		if (!isInUse()) {
			return;
		}
		H handler = rowContext.getHandler();
		if (handler != null && !isCorrectHandler(handler)) {
			return;
		}
		handleCheckedRow(rowContext);
	}

	/**
	 * Handles a row this handler is responsible for.
	 */
	protected abstract void handleCheckedRow(@NotNull RowContext<H> rowContext) throws LNActionException;

	/**
	 * Whether the rows of the handler are handled by this column handler.
	 */
	protected abstract boolean isCorrectHandler(ObjectHandler<?> handler);

	/**
	 * Called after all rows were handled; by default nothing is done.
	 */
	public void finishExecution() throws LNActionException {
	}

	/**
	 * Whether the header contains at least one of the columns of this handler.
	 */
	public boolean isInUse() {
		for (Column column : columns) {
			if (headerColumns.contains(column.getName())) {
				return true;
			}
		}
		return false;
	}

	@NotNull
	public List<Column> getColumns() {
		return columns;
	}

	@NotNull
	public List<String> getHeaderColumns() {
		return headerColumns;
	}

	/**
	 * The index of the column in the header, or {@link #COLUMN_NOT_PRESENT}.
	 */
	public int getColumnIndex(@NotNull String columnName) {
		int index = headerColumns.indexOf(columnName);
		return index < 0 ? COLUMN_NOT_PRESENT : index;
	}

	/**
	 * The value of the column in the row; null if the header does not contain the column or the
	 * row is shorter.
	 */
	@Nullable
	public String getStringValueFor(@NotNull String columnName, @NotNull RowContext<?> rowContext) {
		int index = getColumnIndex(columnName);
		if (index == COLUMN_NOT_PRESENT) {
			return null;
		}
		List<String> values = rowContext.getRowColumns();
		return index < values.size() ? values.get(index) : null;
	}

	/**
	 * The value of the column as double; NaN if it is missing, empty or no number.
	 */
	public double getDoubleValueFor(@NotNull String columnName, @NotNull RowContext<?> rowContext) {
		String value = StringUtil.trimToNull(getStringValueFor(columnName, rowContext));
		if (value == null) {
			return Double.NaN;
		}
		try {
			return Double.parseDouble(value.replace(',', '.'));
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/**
	 * The text as int.
	 *
	 * @throws LNActionException if the text is no integer
	 */
	public static int getIntValueFor(@Nullable String value) throws LNActionException {
		String trimmed = value == null ? null : value.trim();
		try {
			return Integer.parseInt(trimmed == null ? "" : trimmed);
		} catch (NumberFormatException e) {
			throw LNActionException.createInternalError(UIText.textDE("'%1' ist keine ganze Zahl!")
					.param("%1", Text.valueOf(String.valueOf(value))).build());
		}
	}

	/**
	 * Throws if a necessary column of this handler has no value in the row.
	 */
	protected void checkForNonFilledNecessaryColumn(@NotNull RowContext<?> rowContext) throws LNActionException {
		for (Column column : columns) {
			if (column.isNecessary() && StringUtil.isEmpty(getStringValueFor(column.getName(), rowContext))) {
				throw LNActionException.createInternalError(UIText.textDE("Die Spalte '%1' muss gefüllt sein!")
						.param("%1", Text.valueOf(column.getName())).build());
			}
		}
	}
}

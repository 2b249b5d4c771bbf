/*
 * Writes every comment that CommentManager holds as one row through RowOutputHandler. The fixed
 * column set is built once in a static block and returned by getColumnsForOutput. fillOutput walks
 * the comment iterator, turns each comment into a CommentContainer and sets one value per column
 * before it writes the row. checkParameter is a separate static permission check that is not part
 * of the output path.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.lisa.datawrapper.data.DataTypes;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.database.model.financial.comment.Comment;
import com.calnolio.summa.database.model.financial.comment.CommentManager;
import com.calnolio.summa.servlet.model.structureio.read.ReadFactsHandler;
import com.calnolio.summa.servlet.model.structureio.read.RowOutputHandler;
import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.LNActionException;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.comment.CommentContainer;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the comments on values (the "Comment" category): one row per comment with the value key
 * it comments on (objects by object ID), its months ("yyyy-mm"), the commented and the current
 * value (unscaled, with their decimal digits), the text and who changed it last when.
 */
public class CommentFactsHandler implements ReadFactsHandler {

	/**
	 * The LinkedHashMap keeps the insertion order, which sets the column order of the output. The
	 * unmodifiable wrapper keeps the shared static map from being changed through
	 * getColumnsForOutput.
	 */
	static final Map<String, DataType> OUTPUT_COLUMN_MAP;

	static {
		Map<String, DataType> columns = new LinkedHashMap<>();
		columns.put("CommentID", DataTypes.VARCHAR_UNLIMITED);
		columns.put("ValueHolderID", DataTypes.VARCHAR_UNLIMITED);
		columns.put("ConsolidationUnitID", DataTypes.VARCHAR_UNLIMITED);
		columns.put("DataLevelID", DataTypes.VARCHAR_UNLIMITED);
		columns.put("AdjustmentLevelID", DataTypes.VARCHAR_UNLIMITED);
		columns.put("TransactionTypeID", DataTypes.VARCHAR_UNLIMITED);
		columns.put("TransactionCurrencyID", DataTypes.VARCHAR_UNLIMITED);
		columns.put("DisplayCurrencyID", DataTypes.VARCHAR_UNLIMITED);
		columns.put("PartnerID", DataTypes.VARCHAR_UNLIMITED);
		columns.put("FromPeriod", DataTypes.VARCHAR_UNLIMITED);
		columns.put("ToPeriod", DataTypes.VARCHAR_UNLIMITED);
		// Declared numeric, but fillOutput sets these columns as strings made with Long.toString
		// and Integer.toString.
		columns.put("CommentedValue", DataTypes.LONG);
		columns.put("CurrentValue", DataTypes.LONG);
		columns.put("DecimalDigits", DataTypes.INT);
		columns.put("Comment", DataTypes.VARCHAR_UNLIMITED);
		columns.put("LastModifiedUser", DataTypes.VARCHAR_UNLIMITED);
		columns.put("LastModifiedTime", DataTypes.VARCHAR_UNLIMITED);
		OUTPUT_COLUMN_MAP = Collections.unmodifiableMap(columns);
	}

	CommentFactsHandler(ActionAccessRequest request) {
	}

	/**
	 * The category needs no parameter of its own; the user must be allowed to see comments.
	 *
	 * @throws LNActionException where the user may not see comments
	 */
	static void checkParameter(ActionAccessRequest request) throws LNActionException {
		// The check uses the security manager of the current context; a user without SHOW_COMMENT
		// gets an error before any comment is read.
		if (!com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.AccountPermissions.SHOW_COMMENT)) {
			throw LNActionException.createInternalError(UIText.DE("Sie haben nicht die Berechtigung, Kommentare zu sehen!"));
		}
	}

	@Override
	public Map<String, DataType> getColumnsForOutput() {
		return OUTPUT_COLUMN_MAP;
	}

	@Override
	public void fillOutput(RowOutputHandler out) throws IOException {
		Iterator<Comment> comments = CommentManager.getAllComments();
		while (comments.hasNext()) {
			Comment comment = comments.next();
			// The container supplies the value key, the months, both values, the text and the last
			// change; the comment itself supplies only its object ID.
			CommentContainer c = comment.generateCommentContainer();
			// The month range may be null, and then both period columns stay null.
			MonthRange months = c.getMonthRange();
			try {
				out.setValue("CommentID", Long.toString(comment.getObjectID()));
				out.setValue("ValueHolderID", oid(c.getValueHolderTreeDataNode()));
				out.setValue("ConsolidationUnitID", oid(c.getConsolidatableTreeDataNode()));
				out.setValue("DataLevelID", oid(c.getTimeLevelTreeDataNode()));
				out.setValue("AdjustmentLevelID", oid(c.getValuationLevelTreeDataNode()));
				out.setValue("TransactionTypeID", oid(c.getTransactionTypeTreeDataNode()));
				out.setValue("TransactionCurrencyID", oid(c.getTransactionCurrencyTreeDataNode()));
				out.setValue("DisplayCurrencyID", oid(c.getDisplayCurrencyTreeDataNode()));
				out.setValue("PartnerID", oid(c.getLegalEntityPartnerValueProviderTreeDataNode()));
				out.setValue("FromPeriod", months != null ? period(months.getFirstMonth()) : null);
				out.setValue("ToPeriod", months != null ? period(months.getLastMonth()) : null);
				// Long.toString writes the full unscaled number, for example -1500 as "-1500"; no
				// scaling takes place here.
				out.setValue("CommentedValue", Long.toString(c.getCommentedValue()));
				out.setValue("CurrentValue", Long.toString(c.getCurrentValue()));
				out.setValue("DecimalDigits", Integer.toString(c.getDecimals()));
				out.setValue("Comment", c.getComment());
				// The user and the time pass through the display formatter, and a null stays a
				// null cell instead of becoming text.
				out.setValue("LastModifiedUser", c.getLastModifiedUserName() != null
						? DisplayDataFormatContextManager.toDisplayString(c.getLastModifiedUserName()) : null);
				out.setValue("LastModifiedTime", c.getLastModifiedTime() != null
						? DisplayDataFormatContextManager.toDisplayString(c.getLastModifiedTime()) : null);
				// OutputRowFilteredException may come from writeRow or from any setValue before
				// it, so the catch clears whatever values were set for this comment.
				out.writeRow();
			} catch (RowOutputHandler.OutputRowFilteredException e) {
				// a filtered row is not written; the next one starts empty
				out.clearValues();
			}
		}
	}

	@Nullable
	private static String oid(@Nullable IdentifiableView view) {
		return view != null ? Long.toString(view.getObjectID()) : null;
	}

	/**
	 * Pads the year to four digits and the month to two: year 987 with month 3 gives "0987-03".
	 */
	private static String period(Month month) {
		return String.format("%04d-%02d", month.getYear(), month.getMonthOfYear());
	}
}

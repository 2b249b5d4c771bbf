/*
 * Applies the formatting and attribute columns of one CSV row to an element handler: name, row
 * format, icon and a single attribute value. The five columns are passed to the base class with
 * the same false flag, and isCorrectHandler accepts every handler. Each non-empty cell triggers
 * one change, and row format and icon IDs are checked against the resources and the symbol table
 * before the handler is prepared for a format change.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.treetable.LNTreeTableRowFormat;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class AttributeColumnHandler extends AbstractColumnHandler<ElementHandler<?>> {

	public static final String NAME = "Name";
	public static final String ROW_FORMAT_ID = "RowFormatID";
	public static final String ICON_ID = "IconID";
	public static final String ATTRIBUTE_KEY = "AttributeKey";
	public static final String ATTRIBUTE_VALUE = "AttributeValue";

	public AttributeColumnHandler(List<String> headerLine) throws LNActionException {

		// The double-brace initializer builds the list of column definitions handed to
		// AbstractColumnHandler.
		super(headerLine, new ArrayList<Column>()
		{{
			add(new Column(NAME, false));
			add(new Column(ROW_FORMAT_ID, false));
			add(new Column(ICON_ID, false));
			add(new Column(ATTRIBUTE_KEY, false));
			add(new Column(ATTRIBUTE_VALUE, false));
		}});
	}

	@Override
	protected boolean isCorrectHandler(ObjectHandler<?> element) {
		return true;
	}

	@Override
	protected void handleCheckedRow(@NotNull RowContext<ElementHandler<?>> context) throws LNActionException {
		final String name = getStringValueFor(NAME, context);
		// An empty name cell leaves the existing name unchanged.
		if (!StringUtil.isEmpty(name)) {
			context.getHandler().setName(Name.safeValueOf(name));
		}
		final String rowFormatID = getStringValueFor(ROW_FORMAT_ID, context);
		if (StringUtil.trimToNull(rowFormatID) != null) {
			// A blank or whitespace-only ID is ignored; otherwise it is parsed as an int, and an
			// unknown format raises an error quoting the raw cell.
			final int rowFormatNumber = getIntValueFor(rowFormatID);
			final LNTreeTableRowFormat rowFormat = Resources.getInstance().getRowFormat(rowFormatNumber);
			if (rowFormat == null) {
				throw LNActionException.createInternalError(UIText.textDE("Es konnte kein Zeilenformat mit der ID '%1' gefunden werden!")
						.param("%1", Text.safeValueOf(getStringValueFor(ROW_FORMAT_ID, context))).build());
			}
			// prepareFormatChange precedes each format setter, so a row with both a row format and
			// an icon calls it twice.
			context.getHandler().prepareFormatChange();
			context.getHandler().setRowFormatID(rowFormatNumber);
		}
		final String iconID = getStringValueFor(ICON_ID, context);
		if (StringUtil.trimToNull(iconID) != null) {
			final Symbol symbol = Symbol.valueOf(getIntValueFor(iconID));
			// A NIL symbol means the ID matched no icon.
			if (symbol.isNIL()) {
				throw LNActionException.createInternalError(UIText.textDE("Es konnte kein Icon mit der ID '%1' gefunden werden!")
						.param("%1", Text.safeValueOf(getStringValueFor(ICON_ID, context))).build());
			}
			context.getHandler().prepareFormatChange();
			context.getHandler().setSymbol(symbol);
		}
		// attribute values are only handled if the handler supports attributables
		if (context.getHandler().supportsAttributables()) {
			final String attributeKey = getStringValueFor(ATTRIBUTE_KEY, context);
			final String attributeValue = getStringValueFor(ATTRIBUTE_VALUE, context);
			// An empty value cell skips the attribute, the literal "[DELETE]" removes the value of
			// the attribute named in the key column, and any other text is written as the new
			// value.
			if (StringUtil.isEmpty(attributeValue)) {
				return;
			} else if (Util.equals(attributeValue, "[DELETE]")) {
				context.getHandler().removeAttributeValue(context.getAttribute(attributeKey), context);
			} else {
				context.getHandler().setAttributeValue(context.getAttribute(attributeKey),	attributeValue, context);
			}
		}
	}

}

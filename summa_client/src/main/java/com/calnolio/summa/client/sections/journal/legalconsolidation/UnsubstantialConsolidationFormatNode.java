package com.calnolio.summa.client.sections.journal.legalconsolidation;

import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.treetable.FormatableNode;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Format object for rows to add between consolidation substantial booking rows.
 * The type defines the row's format and symbol, the title its displayed text.
 */
public class UnsubstantialConsolidationFormatNode implements FormatableNode {
	/**
	 * Each constant pairs a row symbol with a row format ID. DIFF_TOTAL and SUM_TOTAL share both,
	 * so only getType() tells them apart.
	 */
	public static enum Type {
		/**
		 * EMPTY uses the plain value 0 as its row format ID instead of a Resources constant.
		 */
		EMPTY(Symbol.EMPTY_16, 0),
		HALF_EMPTY(Symbol.EMPTY_16, Resources.FORMAT_EMPTY_HALF_LINEHEIGHT),
		HEADER(Symbol.NIL, Resources.FORMAT_CONTENT_BLACK_BOLD),
		DIFF_TOTAL(Symbol.SIGN_EQUAL_16, Resources.FORMAT_CONTENT_TOTAL_SUM),
		SUM_TOTAL(Symbol.SIGN_EQUAL_16, Resources.FORMAT_CONTENT_TOTAL_SUM);
		
		
		private final Symbol symbol;
		private final int rowFormatID;
		
		private Type(Symbol symbol, int rowFormatID) {
			this.symbol = symbol;
			this.rowFormatID = rowFormatID;
		}
		
		public Symbol getSymbol() {
			return symbol;
		}
		public int getRowFormatID() {
			return rowFormatID;
		}
	}
	
	/**
	 * The type is fixed at construction. Only the title can change later, through setTitle.
	 */
	private final Type type;
	/**
	 * The constructor always overwrites this default.
	 */
	private NameData title = (NameData) Name.NIL;
	
	/**
	 * Constructor.
	 * 
	 * @param type The type of the format node, which defines the row's format and symbol to display.
	 * @param title The title displayed for the node.
	 */
	public UnsubstantialConsolidationFormatNode(Type type, @NotNull NameData title) {
		this.type = type;
		this.title = title;
	}
	
	/* (non-Javadoc)
	 * @see com.calnolio.lisa.widgets.treetable.FormatableNode#getRowFormatID()
	 */
	@Override
	public int getRowFormatID() {
		return type.getRowFormatID();
	}
	
	/* (non-Javadoc)
	 * @see com.calnolio.lisa.widgets.treetable.FormatableNode#getSymbol()
	 */
	@Override
	@NotNull
	public Symbol getSymbol() {
		return type.getSymbol();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The displayed row text is the title, rendered through the display format context.
		// Calling setTitle changes what the row shows.
		return DisplayDataFormatContextManager.toDisplayString(this.title);
	}
	
	/**
	 * Sets the title of the format node.
	 * @param title The new value of the argument.
	 */
	public void setTitle(@NotNull NameData title) {
		this.title = title;
	}
	
	public Type getType() {
		return type;
	}
}

/*
 * Turns the rows that a drill-down script leaves in this builder into posting containers and
 * document links on a driller result. registerColumn adds columns to the list that the base class
 * reads through getRegisteredColumns, and createRow makes the row type used here. A row's
 * technical posting ID controls both its hyperlink styling and whether fillPostingContainer adds
 * an external booking for it. The rows come from the script run, so fillPostingContainer only has
 * something to add after the script has executed.
 */
package com.calnolio.summa.parser.lnscript.drilldown;

import com.calnolio.summa.client.misc.externalBooking.ExternalBookingDrillerResult;
import com.calnolio.summa.client.misc.externalBooking.PostingContainer;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingBuilder;
import com.calnolio.summa.shared.parsers.externalbooking.ExternalBooking;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIText;

import calnolio.api.dashboard.fidataaccess.engines.externalbooking.BookingBuilderColumnUtil;

public class LNScriptExternalBookingBuilder extends AbstractExternalBookingBuilder {
	private final List<BookingBuilderColumnUtil.Column> registeredColumns = new ArrayList<BookingBuilderColumnUtil.Column>();
	
	public LNScriptExternalBookingBuilder() {
		super();
	}
	
	/**
	 * Returns the same column, so a caller can register a column and keep the reference in one
	 * expression; the list does not check for duplicates, so registering a column twice stores two
	 * entries.
	 */
	public <C extends BookingBuilderColumnUtil.Column> C registerColumn(C column) {
		if (registeredColumns.add(column)) {
			return column;
		}
		return null;
	}
	
	public void fillPostingContainer(ExternalBookingDrillerResult drillerResult) {
		List<LNScriptDrillDownValueRow> valueRows = getRowList();
		
		for(int i = 0; i < valueRows.size(); i++) {
			LNScriptDrillDownValueRow row = valueRows.get(i);
			PostingContainer postingContainer = new PostingContainer();
			postingContainer.setPostingContainerKey(row.getRowID());
			// The container that row.fillPostingContainer returns is the one attached to the
			// account, so a row may hand back a different object than the one created above.
			postingContainer = row.fillPostingContainer(postingContainer);
			drillerResult.addPostingContainerToAccount(row.getAccountID(), postingContainer);
			
			// Only rows that carry a technical posting ID get an external booking, keyed by row ID
			// and labelled "Beleg"; this is the same condition useHyperLinkStyle checks, so styled
			// rows and linked rows match.
			if(row.getTechnicalPostingID() != null){
				ExternalBooking externalBooking = new ExternalBooking(UIText.DE("Beleg"), row.getTechnicalPostingID());
				drillerResult.addExternalBooking(row.getRowID(), externalBooking);
			}
		}
	}
	
	@Override
	protected LNScriptDrillDownValueRow createRow(Object o) {
		return new LNScriptDrillDownValueRow(o);
	}

	@Override
	protected List<BookingBuilderColumnUtil.Column> getRegisteredColumns() {
		return registeredColumns;
	}
	
	public class LNScriptDrillDownValueRow extends ValueRow {
		/**
		 * Stays null until the script sets it; null means the row has no document link.
		 */
		private String technicalPostingID = null;
		
		public LNScriptDrillDownValueRow(Object rowID) {
			super(rowID);
		}

		public String getTechnicalPostingID() {
			return technicalPostingID;
		}

		@Override
		public void setTechnicalPostingID(String technicalPostingID_) {
			technicalPostingID = technicalPostingID_;
		}
		
		@Override
		protected boolean useHyperLinkStyle() {
			return technicalPostingID != null;
		}
	}

}

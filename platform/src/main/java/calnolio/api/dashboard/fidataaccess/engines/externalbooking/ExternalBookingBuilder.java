package calnolio.api.dashboard.fidataaccess.engines.externalbooking;

/**
 * Builds the reports of a drill-down from the columns registered and the rows added.
 */
public interface ExternalBookingBuilder
{
	/** Registers the column after those registered before; returns it (or the one it stands for). */
	<C extends BookingBuilderColumnUtil.Column> C registerColumn(C column);


	BookingValueRow addRow(Object rowKey);


	/** The index (in order of registration) of the column that holds the account. */
	void setAccountColumnIndex(int accountColumnIndex);


	void setValueColumnIndex(int valueColumnIndex);


	void setProfitCenterIDIndex(int profitCenterIDIndex);


	void setCostUnitIDIndex(int costUnitIDIndex);
}

package calnolio.api.dashboard.fidataaccess.engines.externalbooking;

import com.calnolio.lisa.report.SimpleTableReport;

import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

/**
 * A row of an {@link ExternalBookingBuilder}: its values by column.
 */
public interface BookingValueRow
{
	void setTechnicalPostingID(String technicalPostingID);


	void putStringValue(BookingBuilderColumnUtil.StringColumn column, String value);


	void putDay(BookingBuilderColumnUtil.DayColumn column, @NotNull Date value);


	void putValue(BookingBuilderColumnUtil.NumberValueColumn column, double value);


	/** @param maxFractionCount the number of decimal places shown at most */
	void putValue(BookingBuilderColumnUtil.NumberValueColumn column, double value, int maxFractionCount);


	/** Writes the row into the report of an account's rows. */
	void fillAccountRow(SimpleTableReport.Row row);


	/** Writes the row into the report of a posting's lines. */
	void fillPostingLine(SimpleTableReport.Row row);
}

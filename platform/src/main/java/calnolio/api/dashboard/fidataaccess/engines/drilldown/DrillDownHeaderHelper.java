package calnolio.api.dashboard.fidataaccess.engines.drilldown;

import ln.base_data.Data;
import ln.source.api.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Collects the header properties of a posting found by a drill-down; each property has a name and
 * its position among the properties.
 */
public interface DrillDownHeaderHelper
{
	/** A property shown as a link, e.g. to the scanned document of the posting. */
	void addHyperlinkProperty(@NotNull Data name, @NotNull Data description, String value, int position);


	/** A link property whose target is found by a technical value other than the one shown. */
	void addHyperlinkProperty(@NotNull Data name, @NotNull Data description, String value, String technicalValue, int position);


	void addStringProperty(@NotNull Data name, String value, int position);


	void addDayProperty(@NotNull Data name, Date value, int position);


	/** Whether scanned documents can be shown (so the document code becomes a link). */
	boolean supportsDMSDrillDown();
}

package com.calnolio.identifiable.database.model.util.usage;

import java.util.Iterator;
import java.util.Map;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.report.SimpleTableReport;

import ln.base_data.text.Text;

/**
 * Builds the usage report of an element: the elements that use it.
 */
public final class UsageFactory {

	/** The panel data key of the usage report. */
	public static final String USAGE_KEY = "usage";

	private UsageFactory() {
	}

	/** A report with one row (name) for each possible user that uses the owner. */
	public static SimpleTableReport createUsageReport(UsageOwner owner) {
		SimpleTableReport report = new SimpleTableReport();
		report.addColumn(Text.safeValueOf("Element"));
		for (Iterator<? extends ElementUser> users = owner.getPossibleElementUsers(); users.hasNext();) {
			ElementUser user = users.next();
			if (user.getUsedObjects().contains(owner)) {
				report.addRow().addValue(user instanceof Identifiable ? ((Identifiable) user).getNameData() : user.toString());
			}
		}
		return report;
	}

	public static void addUsageToPanelData(UsageOwner owner, Map<String, Object> panelData) {
		panelData.put(USAGE_KEY, createUsageReport(owner));
	}
}

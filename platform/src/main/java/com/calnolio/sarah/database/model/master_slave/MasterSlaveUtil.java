package com.calnolio.sarah.database.model.master_slave;

import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.shared.masterslave.MasterLinkContainer;

import java.util.HashSet;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers for the detail panels of masters and slaves.
 */
public final class MasterSlaveUtil {

	/** The slaves being killed on their master's request in this thread. */
	private static final ThreadLocal<Set<SlaveCapable>> KILLED_ON_MASTER_REQUEST = ThreadLocal.withInitial(HashSet::new);

	private MasterSlaveUtil() {
	}

	/** Deletes the slave as a user's delete does (a booked entry through its journal); the master raises no objection. */
	static void killOnMasterRequest(@NotNull SlaveCapable slave) {
		Set<SlaveCapable> killing = KILLED_ON_MASTER_REQUEST.get();
		boolean added = killing.add(slave);
		try {
			slave.deleteOnUserActionRequest();
		} finally {
			if (added) {
				killing.remove(slave);
			}
		}
	}

	static boolean isKilledOnMasterRequest(@NotNull SlaveCapable slave) {
		return KILLED_ON_MASTER_REQUEST.get().contains(slave);
	}

	/** The link to the master for a slave's panel; null where the slave has no master. */
	@Nullable
	public static MasterLinkContainer createMasterLinkContainer(@Nullable MasterCapable master, @Nullable Data<?> label) {
		if (master == null) {
			return null;
		}
		try {
			return new MasterLinkContainer(master.createNavigationPoint(), label);
		} catch (NavigationException e) {
			throw new IllegalStateException("no navigation point for " + master, e);
		}
	}

	/** A report of the master's slaves: name, with a link to each. */
	@NotNull
	public static SimpleTableReport createSimpleTableReportForSlaves(@NotNull MasterCapable master) {
		SimpleTableReport report = new SimpleTableReport();
		report.addColumn(UIText.DE("Name"));
		for (SlaveCapable slave : ModelRoot.current().getMasterSlaveFacade().getSlavesFor(master)) {
			report.addRow().addValue(slave.getNameData(), slave.createIdentifiableView().getSymbol(),
					Long.toString(slave.getObjectID()), true);
		}
		return report;
	}
}

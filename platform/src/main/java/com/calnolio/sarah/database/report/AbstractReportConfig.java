package com.calnolio.sarah.database.report;

import java.util.Map;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * Base of report settings: it knows the report node it belongs to (its one persistent field).
 */
public abstract class AbstractReportConfig extends DefaultPersistentObject implements ReportConfig, DefaultObjectGraphMember {

	private ReportNode<?> reportNode;

	protected AbstractReportConfig(@NotNull ReportNode<?> reportNode) {
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, 0, reportNode, txn);
	}

	protected AbstractReportConfig(LogConstructorElement element) {
		super(element);
	}

	protected AbstractReportConfig(InstanceConstructorElement element) {
		super(element);
	}

	@NotNull
	public ReportNode<?> getReportNode() {
		return (ReportNode<?>) _ln_getChangeManager(Transaction.current()).getFieldValue(this, 0, Transaction.current());
	}

	/** The report node this configuration belongs to. */
	@NotNull
	public ReportNode<?> getNode() {
		return getReportNode();
	}

	public long getNodeOID() {
		return getReportNode().getObjectID();
	}

	/** Tells the report node's listeners that the configuration changed. */
	protected void scheduleModelEditEvent() {
		getReportNode().scheduleModelEditEvent();
	}

	/** Takes the values of the panel and tells the report node's listeners. */
	@Override
	public final void setPanelData(@NotNull Map<String, Object> panelData) {
		doSetPanelData(panelData);
		getReportNode().scheduleModelEditEvent();
	}

	/** Takes the subclass's values of the panel. */
	protected abstract void doSetPanelData(Map<String, Object> panelData);

	@Override
	public int _ln_getFieldCount() {
		return 1;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		if (index == 0) {
			return reportNode;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index != 0) {
			throw new IllegalStateException("wrong index: " + index);
		}
		reportNode = (ReportNode<?>) value;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index == 0) {
			return "reportNode";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index == 0) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}

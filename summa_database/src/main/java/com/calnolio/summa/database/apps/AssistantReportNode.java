/*
 * Holds an assistant's serialized report as one persistent byte-array field, stored after the
 * superclass's fields. It is read and written through the change manager of the current
 * transaction. Instances come from a name and bytes, from a report container, from XML with the
 * bytes Base64-encoded, or from log and snapshot elements. The time level, month range, valuation
 * level delta and consolidation area are taken from a business event found through the
 * master-slave facade. Those getters throw IllegalStateException when no such event exists, so
 * callers check hasBusinessEvent first. Byte arrays are cloned whenever they cross the node's
 * boundary.
 */
package com.calnolio.summa.database.apps;

import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.master_slave.MasterCapable;
import com.calnolio.sarah.database.model.master_slave.SlaveCapable;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.container.ConsolidationReportContainer;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.SummaKeys;

import java.util.Base64;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.time.interval.MonthInterval;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A report an assistant produced, kept as its serialized data below the assistant's folder. In the XML form the
 * data is written Base64-encoded in the "reportData" attribute.
 */
public class AssistantReportNode extends Node implements SlaveCapable {

	/**
	 * Offset relative to the inherited fields, not an absolute index. For example, if the
	 * superclass reports 5 fields, the report data sits at index 5.
	 */
	private static final int REPORT_DATA = 0;
	private static final int OWN_FIELD_COUNT = 1;

	/**
	 * Filled only through _ln_setFieldValue. The node's own methods reach the bytes through read
	 * and write, which go via the transaction's change manager.
	 */
	private byte[] reportData;

	public AssistantReportNode(@NotNull NameData name, @NotNull byte[] reportData) {
		super();
		setNameWithoutFiring(name);
		// Cloned so that later changes to the caller's array do not alter the stored report.
		write(reportData.clone(), Transaction.current());
	}

	/** The report an assistant produced for an element (the name and data the container holds). */
	public AssistantReportNode(@NotNull ConsolidationReportContainer container) {
		this((NameData) Name.valueOf(container.getReportName()), container.getReportData());
	}

	public AssistantReportNode(@NotNull LNElement element) {
		super(element);
		// A missing attribute defaults to "", which decodes to an empty array. Malformed Base64
		// makes the decoder throw IllegalArgumentException.
		write(Base64.getDecoder().decode(XMLUtil.getString(element, "reportData", "")), Transaction.current());
	}

	public AssistantReportNode(LogConstructorElement element) {
		super(element);
	}

	public AssistantReportNode(InstanceConstructorElement element) {
		super(element);
	}

	/** The serialized report (a copy). */
	@NotNull
	public byte[] getReportData() {
		// Returns a copy, so callers cannot change the stored bytes in place.
		return read(Transaction.current()).clone();
	}

	/** The assistant the report is registered with (see MasterSlaveFacade); null where none. */
	@Override
	@Nullable
	public MasterCapable getMaster() {
		return ModelRoot.current().getMasterSlaveFacade().getMasterOf(this);
	}

	/**
	 * Whether the report's assistant booked a business event; the report then stands for that
	 * event's time level, months, valuation level delta and consolidation area (the first such
	 * event registered, as the assistant's audit trail check takes them).
	 */
	public boolean hasBusinessEvent() {
		return findBusinessEvent() != null;
	}

	@NotNull
	public TimeLevel getTimeLevel() {
		return businessEvent().getTimeLevel();
	}

	@NotNull
	public MonthInterval getMonthRange() {
		return LisaTimeLegacyUtil.lisaMonthRangeToMonthInterval(businessEvent().getMonthRange());
	}

	@NotNull
	public ValuationLevelDelta getTargetValuationLevelDelta() {
		return businessEvent().getValuationLevelDelta();
	}

	@NotNull
	public ConsolidationArea getConsolidationArea() {
		return (ConsolidationArea) businessEvent().getFinancialArea();
	}

	@Nullable
	private DefaultBusinessEvent findBusinessEvent() {
		MasterCapable master = getMaster();
		if (master == null) {
			return null;
		}
		// Takes the first DefaultBusinessEvent in the order getSlavesFor yields, and skips slaves
		// of any other type.
		for (SlaveCapable slave : ModelRoot.current().getMasterSlaveFacade().getSlavesFor(master)) {
			if (slave instanceof DefaultBusinessEvent) {
				return (DefaultBusinessEvent) slave;
			}
		}
		return null;
	}

	@NotNull
	private DefaultBusinessEvent businessEvent() {
		// All four public event getters go through here, so each throws when hasBusinessEvent
		// would return false.
		DefaultBusinessEvent event = findBusinessEvent();
		if (event == null) {
			throw new IllegalStateException("snh: report " + getObjectID() + " has no business event");
		}
		return event;
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.ASSISTANT_REPORT;
	}

	@Override
	protected HierarchyElement newInstance(@NotNull CopyContext context) {
		// The copy context is ignored. The bytes read here are cloned again by the constructor, so
		// the copy never shares an array with this node.
		return new AssistantReportNode(getNameData(), read(Transaction.current()));
	}

	@Override
	protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		return DPSectionJavaClassNameInfo.create(SummaKeys.DPSections.ASSISTANT_REPORT_NODE_DPSECTION);
	}

	@Override
	protected void fillXMLElement2(@NotNull LNElement element) {
		// Uses the same attribute the XML constructor decodes, so bytes written here are restored
		// unchanged.
		element.setAttribute("reportData", Base64.getEncoder().encodeToString(read(Transaction.current())));
	}

	private byte[] read(Transaction txn) {
		// The absolute index is the inherited field count plus the own offset; write must use the
		// same formula, or the two would touch different slots.
		return (byte[]) _ln_getChangeManager(txn).getFieldValue(this, REPORT_DATA + super._ln_getFieldCount(), txn);
	}

	private void write(byte[] value, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, REPORT_DATA + super._ln_getFieldCount(), value, txn);
	}

	@Override
	public int _ln_getFieldCount() {
		return super._ln_getFieldCount() + OWN_FIELD_COUNT;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		int base = super._ln_getFieldCount();
		// Indexes below the inherited count go to the superclass. At or above it, only base +
		// REPORT_DATA is accepted.
		if (index < base) {
			return super._ln_getFieldValue(index);
		}
		if (index - base == REPORT_DATA) {
			return reportData;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			super._ln_setFieldValue(index, value);
			return;
		}
		if (index - base != REPORT_DATA) {
			throw new IllegalStateException("wrong index: " + index);
		}
		reportData = (byte[]) value;
	}

	@Override
	public String _ln_getFieldName(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_getFieldName(index);
		}
		if (index - base == REPORT_DATA) {
			return "reportData";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		int base = super._ln_getFieldCount();
		// Indexes below base ask the superclass. Any index at or above base returns false without
		// a range check, including indexes past the field count that the other accessors reject.
		return index < base && super._ln_isSwappedField(index);
	}
}

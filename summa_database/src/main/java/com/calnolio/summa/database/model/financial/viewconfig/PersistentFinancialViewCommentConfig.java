/*
 * Persists a comment column configuration on top of the two fields its superclass keeps. It holds
 * a reference to another column, stored as that column's position in a list of configs, and a
 * sparkline configuration. An instance is built from a shared container plus that list, or from an
 * XML element. It is turned back into a container by fillContainerByPersistent or into XML by
 * getXMLElement. Both own values go through the current transaction's change manager as fields 2
 * and 3, and the _ln_ accessors follow the same numbering.
 */
package com.calnolio.summa.database.model.financial.viewconfig;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.CommentFinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.SparklineConfig;

import java.util.List;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class PersistentFinancialViewCommentConfig extends AbstractPersistentFinancialViewColumnConfig
		implements DefaultObjectGraphMember {

	private int referenceColumnConfigIndex;

	private PersistentSparklineConfig sparklineConfig;


	private static int referenceColumnConfigIndexField = 0;
	private static int sparklineConfigIndex = 1;
	private static int lastFieldIndex = 2;

	/**
	 * The superclass gets only the container, and the list is used here to turn the reference
	 * column into its position; cont must be a CommentFinancialViewConfig or the cast throws.
	 */
	protected PersistentFinancialViewCommentConfig(AbstractFinancialViewColumnConfig cont,
			List<AbstractFinancialViewColumnConfig> listCont) {
		super(cont);
		Transaction txn = Transaction.current();
		CommentFinancialViewConfig comCont = (CommentFinancialViewConfig)cont;
		// reference column index
		int i = listCont.indexOf(comCont.getReferenceFinancialViewColumnConfig());
		setPersistentField(i, referenceColumnConfigIndexField, txn);
		// sparkline config
		setPersistentField(new PersistentSparklineConfig(cont.getSparklineConfig()), sparklineConfigIndex, txn);
	}

	/**
	 * The superclass reads its part of the element first, then loadFromXML sets fields 2 and 3.
	 */
	protected PersistentFinancialViewCommentConfig(LNElement element) {
		super(element);
		loadFromXML(element);
	}

	@Override
	public void register(ListenerRegistrationHelper helper) {
		// do nothing
	}

	@Override
	public void fillContainerByPersistent(AbstractFinancialViewColumnConfig cont,
			List<AbstractFinancialViewColumnConfig> listCont) {
		Transaction txn = Transaction.current();
		// The superclass fills its values first, then the own fields are read from fields 2 and 3
		// of the current transaction.
		super.fillContainerByPersistent(cont, listCont);
		// reference column config
		CommentFinancialViewConfig comCont = (CommentFinancialViewConfig)cont;
		int i = ((Integer)getPersistentField(referenceColumnConfigIndexField, txn)).intValue();
		// The stored position is resolved against the given list, so listCont must be in the same
		// order as when the config was stored. A value of -1 or a position past the end leaves the
		// reference unset.
		if (i >= 0 && i < listCont.size()) {
			comCont.setReferenceColumnConfig(listCont.get(i));
		}
		comCont.setSparklineConfig(((PersistentSparklineConfig)getPersistentField(sparklineConfigIndex, txn)).getSparklineConfigContainer());
	}

	@Override
	public AbstractFinancialViewColumnConfig createDefaultContainer() {
		return CommentFinancialViewConfig.getDefaultContainer();
	}

	@Override
	public byte getType() {
		// Fixed type code for this column kind, distinct from the 1 and 6 returned by the other
		// classes in this package.
		return 7;
	}

	/**
	 * The integer read from the referenceColumnConfigIndex attribute is stored as is; the bounds
	 * check in fillContainerByPersistent keeps out-of-range values from being resolved.
	 */
	void loadFromXML(LNElement element) {
		Transaction txn = Transaction.current();
		// load reference column config
		setPersistentField(XMLUtil.getInteger(element, "referenceColumnConfigIndex"), referenceColumnConfigIndexField, txn);

		// load sparkline config
		SparklineConfig defaultCont = new SparklineConfig(false, SparklineConfig.SparklineValueOrder.SPARKLINE_VALUE,
				SparklineConfig.SparklineType.VALUE_PERCENTAGE);
		// The fallback sparkline config is built here with false, SPARKLINE_VALUE and
		// VALUE_PERCENTAGE rather than taken from SparklineConfig.getDefault().
		setPersistentField(new PersistentSparklineConfig(element.getChild("SparklineConfig"), defaultCont), sparklineConfigIndex, txn);
	}

	@Override
	public LNElement getXMLElement(String name) {
		Transaction txn = Transaction.current();

		// The attribute and child names match those loadFromXML reads, and the stored position is
		// written even when it is -1.
		LNElement element = super.getXMLElement(name);

		// reference column config index
		element.setAttribute("referenceColumnConfigIndex", XMLUtil.toString(((Integer)getPersistentField(referenceColumnConfigIndexField, txn)).intValue()));

		// sparkline config
		element.addChild(((PersistentSparklineConfig)getPersistentField(sparklineConfigIndex, txn)).toElement("SparklineConfig"));

		return element;
	}

	// own fields follow the 2 fields of the superclass
	@Override
	public Object _ln_getFieldValue(int i) {
		// Indexes below 2 belong to the superclass; for example i = 3 gives i - 2 = 1 and returns
		// sparklineConfig, while i = 4 or more throws IllegalStateException.
		if (i < 2) {
			return super._ln_getFieldValue(i);
		}
		switch (i - 2) {
			case 0:
				return referenceColumnConfigIndex;
			case 1:
				return sparklineConfig;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public void _ln_setFieldValue(int i, Object value) {
		if (i < 2) {
			super._ln_setFieldValue(i, value);
			return;
		}
		switch (i - 2) {
			case 0:
				// The cast unboxes into a primitive int, so a null value throws
				// NullPointerException.
				referenceColumnConfigIndex = (Integer)value;
				return;
			case 1:
				sparklineConfig = (PersistentSparklineConfig)value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Two superclass fields plus referenceColumnConfigIndex and sparklineConfig; this must
		// stay in step with the +2 offset and the switch cases.
		return 4;
	}

	@Override
	public String _ln_getFieldName(int i) {
		if (i < 2) {
			return super._ln_getFieldName(i);
		}
		switch (i - 2) {
			case 0:
				return "referenceColumnConfigIndex";
			case 1:
				return "sparklineConfig";
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		// Neither own field is swapped.
		if (i < 2) {
			return super._ln_isSwappedField(i);
		}
		switch (i - 2) {
			case 0:
				return false;
			case 1:
				return false;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	/**
	 * Adds 2 to the local index, so referenceColumnConfigIndexField 0 becomes field 2, which
	 * _ln_getFieldValue maps to referenceColumnConfigIndex.
	 */
	private Object getPersistentField(int index, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, index + 2, txn);
	}

	private void setPersistentField(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + 2, value, txn);
	}

	private Object readSwapField(int index, Transaction txn) {
		return txn.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int index, Transaction txn) {
		txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data)value);
	}

	/**
	 * Both of these constructors pass the element straight to the superclass and set no own
	 * fields.
	 */
	public PersistentFinancialViewCommentConfig(LogConstructorElement element) {
		super(element);
	}

	public PersistentFinancialViewCommentConfig(InstanceConstructorElement element) {
		super(element);
	}
}

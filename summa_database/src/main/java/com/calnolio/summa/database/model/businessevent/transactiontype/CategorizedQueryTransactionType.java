/*
 * Models a query transaction type attached to a transaction group. It reports the start balance,
 * the end balance or the period movement of the group's non-query transaction types, chosen by a
 * QueryTransactionTypeValueType. Construction sets the group and value type, derives the name from
 * them and sets color 1. The value type lives in managed slot 8, after the superclass slots, and
 * is saved as the persistentValueType XML attribute. The type is never bookable, shows a view
 * overlay symbol and may only be killed while its group is in a kill context.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.QueryTransactionTypeRQLCapable;

import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class CategorizedQueryTransactionType extends AbstractCategorizedTransactionTypeImpl
		implements QueryTransactionTypeRQLCapable, DefaultObjectGraphMember {

	private QueryTransactionTypeValueType valueType;

	// indices of the managed fields, relative to the fields of the super class
	private static int valueTypeIndex = 0;
	/**
	 * One own slot after the superclass's 8, which gives the 9 that _ln_getFieldCount reports.
	 */
	private static int ownFieldCount = 1;

	/**
	 * Attach a new CategorizedTransactionType to a TransactionGroup.
	 */
	protected CategorizedQueryTransactionType(long objectID, TransactionGroup group,
			QueryTransactionTypeValueType valueType) {
		// The name starts as NIL and is replaced by initializeFromGroup.
		super(objectID, (NameData) NameAndAttributes.NIL);
		initializeFromGroup(group, valueType);
		handleDomainID();
	}

	/**
	 * Attach a new CategorizedTransactionType to a TransactionGroup.
	 */
	public CategorizedQueryTransactionType(TransactionGroup group, QueryTransactionTypeValueType valueType) {
		initializeFromGroup(group, valueType);
		handleDomainID();
	}

	public CategorizedQueryTransactionType(LNElement element) {
		super(element);
		// The superclass constructor reads the inherited state; then the value type is loaded and
		// the color is reset to 1, whatever the element held.
		loadFromXMLElement(element);
		setColor((byte) 1);
		handleDomainID();
	}

	public void setValueType(QueryTransactionTypeValueType valueType) {
		Transaction transaction = Transaction.current();
		// An unchanged value returns without writing and without scheduling a model edit event.
		if (Util.equals(valueType, (QueryTransactionTypeValueType) readField(valueTypeIndex, transaction))) {
			return;
		}
		writeField(valueType, valueTypeIndex, transaction);
		scheduleModelEditEvent();
	}

	@Override
	public QueryTransactionTypeValueType getValueType() {
		Transaction transaction = Transaction.current();
		return (QueryTransactionTypeValueType) readField(valueTypeIndex, transaction);
	}

	@Override
	@NotNull
	public UIText getTypeDescription() {
		final NameData groupName = getTransactionGroup().getNameData();
		// Each of the three value types gets its own description with the group name as %1. A null
		// value type makes the switch throw NullPointerException, and a value outside these cases
		// reaches the IllegalArgumentException.
		switch (getValueType()) {
			case Start:
				return UIText.textDE("Wertabfrage - Saldo am Anfang der Periode (%1)").param("%1", groupName).build();
			case End:
				return UIText.textDE("Wertabfrage - Saldo am Ende der Periode (%1)").param("%1", groupName).build();
			case Change:
				return UIText.textDE("Wertabfrage - Verkehrszahl der Periode (%1)").param("%1", groupName).build();
		}

		throw new IllegalArgumentException("unknown type: " + getValueType());
	}

	@Override
	public final boolean isCurrencyDifference() {
		return false;
	}

	@Override
	public final boolean isQueryTransactionType() {
		return true;
	}

	@Override
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> killRejectionReasons) {
		// Inherited reasons come first; if there are any, only those are reported.
		super.fillWithKillRejectingReasons(killRejectionReasons);

		if (!killRejectionReasons.isEmpty()) {
			return;
		}

		// Killing is allowed while the group itself is within a kill context, so the query type
		// goes away together with its group.
		if (getTransactionGroup().isWithinKillContext()) {
			return;
		}

		// Otherwise the kill is rejected with a message that names this type and its group.
		killRejectionReasons.add(new ParagraphBlock(new TextContent(UIText.textDE(
			"Die Bewegungsart '%1' ist eine Abfragebewegungsart und kann nur zusammen mit der Bewegungsartengruppe '%2'"
							+ " gel\u00f6scht werden!").param("%1", getModelLocaleName()).param("%2",
					getTransactionGroup().getModelLocaleName()).build())));
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> optionalStructureChangeHints) {
		super.doKill(optionalStructureChangeHints);
	}

	@Override
	@NotNull
	Symbol getTypeSymbol() {
		// getSymbol cascades this overlay over the base transaction type symbol.
		return Symbol.VIEW_OVERLAY;
	}

	@Override
	public long[] getTransactionTypesToQuery() {
		List<? extends TransactionType> transactionTypes = getTransactionGroup().getTransactionTypes();
		// Makes two passes over the group's types: the first counts the non-query types so the
		// array gets the exact size, and the second fills it in list order. For a group holding
		// normal types A and B plus this query type, the count is 2 and the result holds the IDs
		// of A and B; a group with only query types yields an empty array.
		int count = 0;
		for (TransactionType transactionType : transactionTypes) {
			if (transactionType.isQueryTransactionType()) {
				continue;
			}
			count++;
		}
		long[] transactionTypeIDs = new long[count];
		int i = 0;
		for (TransactionType transactionType : transactionTypes) {
			if (transactionType.isQueryTransactionType()) {
				continue;
			}
			transactionTypeIDs[i++] = transactionType.getObjectID();
		}
		return transactionTypeIDs;
	}

	private void initializeFromGroup(TransactionGroup group, QueryTransactionTypeValueType valueType) {
		// The group and value type are set before the name is built, because the name reads the
		// value type through getValueType.
		setTransactionGroup(group);
		setValueType(valueType);

		// With more than one group in the category, the name is qualified by the group: a global
		// group name G and a localized value type name V give G.V. With a single group, the
		// localized value type name is used alone.
		boolean multipleGroups = getTransactionCategory().getTransactionGroups().size() > 1;

		if (multipleGroups) {
			forceName((NameData) group.getNameData().getGlobalName().concat(".",
					getValueType().getLocalizedName(UILocaleManager.getTranslationService()).stringValue()));
		}
		else {
			forceName((NameData) getValueType().getLocalizedName(UILocaleManager.getTranslationService()));
		}

		// The color is set to 1 here, after the name.
		setColor((byte) 1);
	}

	@Override
	protected LNElement getLNXMLElement(String tagName, boolean includePrivate) {
		Transaction transaction = Transaction.current();
		LNElement element = super.getLNXMLElement(tagName, includePrivate);
		// The value type is stored as its enum constant name; loadFromXMLElement reads it back
		// with valueOf, which throws IllegalArgumentException for an unknown name.
		element.setAttribute("persistentValueType",
				((QueryTransactionTypeValueType) readField(valueTypeIndex, transaction)).name());
		return element;
	}

	private void loadFromXMLElement(LNElement element) {
		Transaction transaction = Transaction.current();
		writeField(QueryTransactionTypeValueType.valueOf(XMLUtil.getString(element, "persistentValueType")),
				valueTypeIndex, transaction);
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		// Indices 0 to 7 belong to the superclass, index 8 is valueType, and any higher index
		// throws.
		if (i < 8) {
			return super._ln_getFieldValue(i);
		}
		switch (i - 8) {
			case 0:
				return valueType;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public void _ln_setFieldValue(int i, Object value) {
		if (i < 8) {
			super._ln_setFieldValue(i, value);
			return;
		}
		switch (i - 8) {
			case 0:
				valueType = (QueryTransactionTypeValueType) value;
				return;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public int _ln_getFieldCount() {
		return 9;
	}

	@Override
	public String _ln_getFieldName(int i) {
		if (i < 8) {
			return super._ln_getFieldName(i);
		}
		switch (i - 8) {
			case 0:
				return "valueType";
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		if (i < 8) {
			return super._ln_isSwappedField(i);
		}
		switch (i - 8) {
			case 0:
				return false;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	// reads a managed field through the change manager of the transaction
	private Object readField(int index, Transaction transaction) {
		// The own index 0 becomes slot 8, matching the layout of the _ln_ methods.
		return _ln_getChangeManager(transaction).getFieldValue(this, index + 8, transaction);
	}

	// writes a managed field through the change manager of the transaction
	private void writeField(Object value, int index, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, index + 8, value, transaction);
	}

	private Object readSwapData(int index, Transaction transaction) {
		return transaction.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapData(Object value, int index, Transaction transaction) {
		transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	/**
	 * Only delegates to the superclass: no group, value type, name or color is set on this path.
	 */
	public CategorizedQueryTransactionType(LogConstructorElement element) {
		super(element);
	}

	public CategorizedQueryTransactionType(InstanceConstructorElement element) {
		super(element);
	}
}

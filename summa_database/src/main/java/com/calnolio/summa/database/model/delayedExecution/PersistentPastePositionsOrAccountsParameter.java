/*
 * Stores the arguments of a delayed paste request as persistent fields: the OIDs of the elements
 * to paste, the target parent OID, an include-children flag, a paste type byte and four
 * parent-change flags. Every read and write of these fields goes through the change manager of the
 * current Transaction. Objects are built either from the transient
 * PastePositionsOrAccountsParameter or from an LNElement. toTransient turns them back into the
 * transient form, fillLNElement writes the XML that readFromElement parses, and
 * getUIRepresentation builds labelled values for display. The nested
 * PersistentParentPositionChangeProperties holds the four flags the same way and is referenced
 * from the outer properties field.
 */
package com.calnolio.summa.database.model.delayedExecution;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.database.model.delayedexecution.DefaultParameterConfiguration;
import com.calnolio.sarah.shared.delayedExecution.ParameterList;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;
import com.calnolio.sarah.shared.delayedExecution.TaskParameter;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.delayedexecution.PastePositionsOrAccountsParameter;

import java.util.ArrayList;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

import static ln.base_data.i18n.UIText.DE;

/**
 * Persistent object implementation of PastePositionsOrAccountsParameter
 */
public class PersistentPastePositionsOrAccountsParameter extends DefaultParameterConfiguration
		implements DefaultObjectGraphMember {

	/**
	 * Holds the OIDs to paste in the order they were given. Both data-building constructors store
	 * an empty PersistentArrayList here before any OID is appended.
	 */
	@NotNull
	private PersistentList<Long> elementOids;
	private long newParentPositionOID;
	private boolean includeChildren;
	private PersistentParentPositionChangeProperties properties;
	private byte pasteType;

	/**
	 * XML names shared by readFromElement and fillLNElement; changing one side alone breaks
	 * reading back a written element. The OID child name is elementsOids, which differs from the
	 * field name.
	 */
	private static String newParentPositionOidKey = "newParentPositionOid";
	private static String includeChildrenKey = "includeChildren";
	private static String pasteTypeKey = "pasteType";
	private static String elementOidsKey = "elementsOids";
	private static String propertiesKey = "parentPositionsChangeProperties";
	/**
	 * Logical indices for getStoredField and setStoredField, each shifted by 2 to the real field
	 * index. For example, elementOidsIndex 0 becomes field 2, which _ln_getFieldValue maps back
	 * through index - 2 to elementOids.
	 */
	private static int elementOidsIndex = 0;
	private static int newParentPositionOidIndex = 1;
	private static int includeChildrenIndex = 2;
	private static int propertiesIndex = 3;
	private static int pasteTypeIndex = 4;
	private static int spareIndex = 5;

	PersistentPastePositionsOrAccountsParameter(@NotNull PastePositionsOrAccountsParameter parameter) {
		super(parameter);
		Transaction txn = Transaction.current();
		// The empty list is stored first so the next line can fetch that same stored list and
		// append the OIDs to it.
		setStoredField(new PersistentArrayList<>(), elementOidsIndex, txn);
		((PersistentList<Long>)getStoredField(elementOidsIndex, txn)).addAll(parameter.getOidsOfElementsToPaste());
		setStoredField(parameter.getNewParentPositionOID(), newParentPositionOidIndex, txn);
		setStoredField(parameter.isIncludeChildren(), includeChildrenIndex, txn);
		// The transient change properties are wrapped in a new nested persistent object rather
		// than stored as given.
		setStoredField(new PersistentParentPositionChangeProperties(parameter.getProperties()), propertiesIndex, txn);
		setStoredField(parameter.getPasteType(), pasteTypeIndex, txn);
	}

	PersistentPastePositionsOrAccountsParameter(LNElement element) {
		super(element);
		Transaction txn = Transaction.current();
		// The empty list must exist before readFromElement runs, because it appends each OID child
		// to the stored list.
		setStoredField(new PersistentArrayList(), elementOidsIndex, txn);
		readFromElement(element);
	}

	/**
	 * Copies the OID list into a new ArrayList so the transient parameter holds its own list; the
	 * casts unbox the stored long, boolean and byte values.
	 */
	public SchedulableRequestMethodParameter toTransient() {				
		Transaction txn = Transaction.current();
		return new PastePositionsOrAccountsParameter(
				new ArrayList<>((PersistentList<Long>)getStoredField(elementOidsIndex, txn)),
				(long)getStoredField(newParentPositionOidIndex, txn),
				(boolean)getStoredField(includeChildrenIndex, txn),
				((PersistentParentPositionChangeProperties)getStoredField(propertiesIndex, txn)).toTransient(),
				(byte)getStoredField(pasteTypeIndex, txn));
	}

	/**
	 * Returns Optional.empty() as soon as the parent OID or any element OID fails to resolve, so
	 * one missing object drops the whole representation. Otherwise it returns four entries: the
	 * parent view, the element views in stored order, the include-children flag and the paste mode
	 * text.
	 */
	public Optional<ParameterList> getUIRepresentation() {
		Transaction txn = Transaction.current();
		ParameterList parameters = new ParameterList();
		ArrayList elementsViews = new ArrayList<>();
		IdentifiableManager manager = IdentifiableManager.current();
		try {
			// The parent lookup is inside the try, so a missing parent also yields the empty
			// result; views are stripped before being added.
			parameters.add(new TaskParameter(DE("Einf\u00fcgen unterhalb von"), manager.getIdentifiable((long)getStoredField(newParentPositionOidIndex, txn)).createIdentifiableView().strip()));
			for (Long oid : (PersistentList<Long>) getStoredField(elementOidsIndex, txn)) {
				elementsViews.add(manager.getIdentifiable(oid.longValue()).createIdentifiableView().strip());
			}
		} catch (IdentifiableNotFoundException ex) {
			return Optional.empty();
		}
		parameters.add(new TaskParameter(DE("Einzuf\u00fcgende Elemente"), elementsViews));
		parameters.add(new TaskParameter(DE("Untergeordnete Elemente ber\u00fccksichtigen"), (boolean)getStoredField(includeChildrenIndex, txn)));
		// Any paste type other than 1 or 2 gets the fallback text instead of failing.
		UIText pasteText;
		// paste type 2 moves the elements, 1 copies them
		if ((byte)getStoredField(pasteTypeIndex, txn) == 2)
			pasteText = DE("Verschieben");
		else if ((byte)getStoredField(pasteTypeIndex, txn) == 1)
			pasteText = DE("Kopieren");
		else
			pasteText = DE("Unbekannt");
		parameters.add(new TaskParameter(DE("Kopieren oder Verschieben"), pasteText));
		return Optional.of(parameters);
	}

	/** Reads all stored values from given xml element. */
	private void readFromElement(LNElement from) {
		Transaction txn = Transaction.current();
		// The parent OID and paste type are read with no fallback, while includeChildren defaults
		// to false when its attribute is absent.
		setStoredField(XMLUtil.getLong(from, newParentPositionOidKey), newParentPositionOidIndex, txn);
		setStoredField(XMLUtil.getBoolean(from, includeChildrenKey, false), includeChildrenIndex, txn);
		setStoredField(XMLUtil.getByte(from, pasteTypeKey), pasteTypeIndex, txn);
		// Each child named elementsOids adds one OID, parsed from its text, in document order;
		// with no such children the list stays empty.
		from.getChildren(elementOidsKey).forEach(e -> {
			Transaction txn2 = Transaction.current();
			((PersistentList<Long>) getStoredField(elementOidsIndex, txn2)).add(XMLUtil.getLong(e.getText()));
		});
		// The nested flags are parsed from the child named by propertiesKey into a new persistent
		// object.
		setStoredField(
				new PersistentParentPositionChangeProperties(from.getChild(propertiesKey)), 
				propertiesIndex, txn);
	}

	/**
	 * Writes the form readFromElement parses: three attributes, then one elementsOids child per
	 * OID in list order, then the properties child. For example, OIDs [7, 9] give two elementsOids
	 * children, the first for 7 and the second for 9.
	 */
	public void fillLNElement(LNElement to) {
		Transaction txn = Transaction.current();
		to.setAttribute(newParentPositionOidKey, XMLUtil.toString((long)getStoredField(newParentPositionOidIndex, txn)));
		to.setAttribute(includeChildrenKey, XMLUtil.toString((boolean)getStoredField(includeChildrenIndex, txn)));
		to.setAttribute(pasteTypeKey, XMLUtil.toString((byte)getStoredField(pasteTypeIndex, txn)));
		for (long oid : (PersistentList<Long>)getStoredField(elementOidsIndex, txn)) {
			LNElement child = new LNElement(elementOidsKey);
			child.setText(XMLUtil.toString(oid));
			to.addChild(child);
		}
		to.addChild(((PersistentParentPositionChangeProperties)getStoredField(propertiesIndex, txn)).getLNElement(propertiesKey));
	}

	// Field indices 0 and 1 belong to the superclass; own fields follow from 2 on.
	@Override
	public Object _ln_getFieldValue(int index) {
		if (index < 2) {
			return super._ln_getFieldValue(index);
		}
		// Maps a real index to an own field; for example, real index 5 gives case 3, the
		// properties field.
		switch (index - 2) {
			case 0:
				return elementOids;
			case 1:
				return newParentPositionOID;
			case 2:
				return includeChildren;
			case 3:
				return properties;
			case 4:
				return pasteType;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < 2) {
			super._ln_setFieldValue(index, value);
			return;
		}
		// Each case casts to the field's boxed type, so a value of another type throws
		// ClassCastException here.
		switch (index - 2) {
			case 0:
				elementOids = (PersistentList<Long>) value;
				return;
			case 1:
				newParentPositionOID = (Long) value;
				return;
			case 2:
				includeChildren = (Boolean) value;
				return;
			case 3:
				properties = (PersistentParentPositionChangeProperties) value;
				return;
			case 4:
				pasteType = (Byte) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Two superclass fields plus the five own fields at real indices 2 to 6.
		return 7;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < 2) {
			return super._ln_getFieldName(index);
		}
		switch (index - 2) {
			case 0:
				return "elementOids";
			case 1:
				return "newParentPositionOID";
			case 2:
				return "includeChildren";
			case 3:
				return "properties";
			case 4:
				return "pasteType";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < 2) {
			return super._ln_isSwappedField(index);
		}
		// All five own fields are reported as not swapped; an index of 7 or more throws.
		switch (index - 2) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				return false;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * Adds the superclass offset 2 to a logical index and reads through the change manager of txn
	 * instead of the Java field.
	 */
	private Object getStoredField(int index, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, index + 2, txn);
	}

	private void setStoredField(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + 2, value, txn);
	}

	/**
	 * These swap helpers offset by super._ln_getFieldCount() rather than by the constant 2 used
	 * for stored fields.
	 */
	private Object readSwapField(int index, Transaction txn) {
		return txn.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int index, Transaction txn) {
		txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	/**
	 * Only delegates to the superclass; no own field is set here.
	 */
	public PersistentPastePositionsOrAccountsParameter(LogConstructorElement element) {
		super(element);
	}

	public PersistentPastePositionsOrAccountsParameter(InstanceConstructorElement element) {
		super(element);
	}

	/**
	 * Holds the four parent-change flags as persistent booleans at real field indices 0 to 3, with
	 * no superclass offset. It converts to and from ParentPositionChangeProperties and to and from
	 * an XML element.
	 */
	@Persistent
	public static class PersistentParentPositionChangeProperties extends DefaultPersistentObject
			implements DefaultObjectGraphMember {
		private boolean adoptTransactionCategoryOrRemoveComments;
		private boolean adoptAccountType;
		private boolean doInvertViewValues;
		private boolean forceNamespaceChange;

		private static String adoptTransactionsKey = "adoptTransactions";
		private static String adoptAccountTypeKey = "adoptAccountType";
		private static String doInvertViewValuesKey = "doInvertViewValues";
		private static String forceNamespaceChangeKey = "forceNamespaceChange";
		private static int adoptTransactionsIndex = 0;
		private static int adoptAccountTypeIndex = 1;
		private static int doInvertViewValuesIndex = 2;
		private static int forceNamespaceChangeIndex = 3;
		private static int spareIndex = 4;

		/**
		 * All four flags are first stored as false and then overwritten from properties. The
		 * LNElement constructor stores the same false defaults before readFromElement, where a
		 * missing attribute also yields false.
		 */
		PersistentParentPositionChangeProperties(ParentPositionChangeProperties properties) {
			Transaction txn = Transaction.current();
			setStoredField(false, adoptTransactionsIndex, txn);
			setStoredField(false, adoptAccountTypeIndex, txn);
			setStoredField(false, doInvertViewValuesIndex, txn);
			setStoredField(false, forceNamespaceChangeIndex, txn);
			setStoredField(properties.isAdoptTransactionCategoryOrRemoveComments(), adoptTransactionsIndex, txn);
			setStoredField(properties.isAdoptAccountType(), adoptAccountTypeIndex, txn);
			setStoredField(properties.isDoInvertViewValues(), doInvertViewValuesIndex, txn);
			setStoredField(properties.isForceNamespaceChange(), forceNamespaceChangeIndex, txn);
		}

		PersistentParentPositionChangeProperties(LNElement initFrom) {
			Transaction txn = Transaction.current();
			setStoredField(false, adoptTransactionsIndex, txn);
			setStoredField(false, adoptAccountTypeIndex, txn);
			setStoredField(false, doInvertViewValuesIndex, txn);
			setStoredField(false, forceNamespaceChangeIndex, txn);
			readFromElement(initFrom);
		}

		/**
		 * Starts from ParentPositionChangeProperties.getDefault() and applies one builder call per
		 * set flag, keeping each call's result. The adoptTransactions flag maps to
		 * adoptTransactionCategory(). For example, flags true, false, true, false give
		 * getDefault().adoptTransactionCategory().invertViewValues().
		 */
		ParentPositionChangeProperties toTransient() {
			Transaction txn = Transaction.current();
			ParentPositionChangeProperties properties = ParentPositionChangeProperties.getDefault();
			if ((boolean)getStoredField(adoptTransactionsIndex, txn))
				properties = properties.adoptTransactionCategory();
			if ((boolean)getStoredField(adoptAccountTypeIndex, txn))
				properties = properties.adoptAccountType();
			if ((boolean)getStoredField(doInvertViewValuesIndex, txn))
				properties = properties.invertViewValues();
			if ((boolean)getStoredField(forceNamespaceChangeIndex, txn))
				properties = properties.forceNamespaceChange();
			return properties;
		}

		/** Reads all stored values from given xml element. */
		private void readFromElement(LNElement from) {
			Transaction txn = Transaction.current();
			setStoredField(XMLUtil.getBoolean(from, adoptTransactionsKey, false), adoptTransactionsIndex, txn);
			setStoredField(XMLUtil.getBoolean(from, adoptAccountTypeKey, false), adoptAccountTypeIndex, txn);
			setStoredField(XMLUtil.getBoolean(from, doInvertViewValuesKey, false), doInvertViewValuesIndex, txn);
			setStoredField(XMLUtil.getBoolean(from, forceNamespaceChangeKey, false), forceNamespaceChangeIndex, txn);
		}

		/**
		 * Builds a new element under the given name with all four flags as attributes, which is
		 * the form readFromElement reads back.
		 */
		public LNElement getLNElement(String elementName) {
			Transaction txn = Transaction.current();
			LNElement to = new LNElement(elementName);
			to.setAttribute(adoptTransactionsKey, XMLUtil.toString((boolean)getStoredField(adoptTransactionsIndex, txn)));
			to.setAttribute(adoptAccountTypeKey, XMLUtil.toString((boolean)getStoredField(adoptAccountTypeIndex, txn)));
			to.setAttribute(doInvertViewValuesKey, XMLUtil.toString((boolean)getStoredField(doInvertViewValuesIndex, txn)));
			to.setAttribute(forceNamespaceChangeKey, XMLUtil.toString((boolean)getStoredField(forceNamespaceChangeIndex, txn)));
			return to;
		}

		public Object _ln_getFieldValue(int index) {
			switch (index) {
				case 0:
					return adoptTransactionCategoryOrRemoveComments;
				case 1:
					return adoptAccountType;
				case 2:
					return doInvertViewValues;
				case 3:
					return forceNamespaceChange;
				default:
					throw new IllegalStateException("wrong index: " + index);
			}
		}

		public void _ln_setFieldValue(int index, Object value) {
			switch (index) {
				case 0:
					adoptTransactionCategoryOrRemoveComments = (Boolean) value;
					return;
				case 1:
					adoptAccountType = (Boolean) value;
					return;
				case 2:
					doInvertViewValues = (Boolean) value;
					return;
				case 3:
					forceNamespaceChange = (Boolean) value;
					return;
				default:
					throw new IllegalStateException("wrong index: " + index);
			}
		}

		@Override
		public int _ln_getFieldCount() {
			return 4;
		}

		public String _ln_getFieldName(int index) {
			switch (index) {
				case 0:
					return "adoptTransactionCategoryOrRemoveComments";
				case 1:
					return "adoptAccountType";
				case 2:
					return "doInvertViewValues";
				case 3:
					return "forceNamespaceChange";
				default:
					throw new IllegalStateException("wrong index: " + index);
			}
		}

		public boolean _ln_isSwappedField(int index) {
			switch (index) {
				case 0:
				case 1:
				case 2:
				case 3:
					return false;
				default:
					throw new IllegalStateException("wrong index: " + index);
			}
		}

		/**
		 * The offset is 0 because this class numbers its own fields from 0, with none taken by a
		 * superclass.
		 */
		private Object getStoredField(int index, Transaction txn) {
			return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
		}

		private void setStoredField(Object value, int index, Transaction txn) {
			_ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn);
		}

		private Object readSwapField(int index, Transaction txn) {
			return txn.readSwapData(this, index + super._ln_getFieldCount());
		}

		private void writeSwapField(Object value, int index, Transaction txn) {
			txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
		}

		public PersistentParentPositionChangeProperties(LogConstructorElement element) {
			super(element);
		}

		public PersistentParentPositionChangeProperties(InstanceConstructorElement element) {
			super(element);
		}
	}
}

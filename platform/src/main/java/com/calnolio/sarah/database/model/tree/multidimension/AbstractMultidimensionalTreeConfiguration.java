package com.calnolio.sarah.database.model.tree.multidimension;

import com.calnolio.sarah.database.model.tree.Node;

import ln.base_data.other.Symbol;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the configurations: keeps the symbol of the tree kind and writes it to XML.
 */
public abstract class AbstractMultidimensionalTreeConfiguration extends DefaultPersistentObject
		implements MultidimensionalTreeConfiguration, DefaultObjectGraphMember {

	private Symbol symbol;

	protected AbstractMultidimensionalTreeConfiguration(@NotNull Symbol symbol) {
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, 0, symbol, txn);
	}

	/** Reads the configuration written by getLNXMLElement. */
	protected AbstractMultidimensionalTreeConfiguration(@NotNull LNElement element) {
		this(Symbol.valueOf(XMLUtil.getInteger(element, "iconID", Symbol.NIL.getIconID())));
	}

	protected AbstractMultidimensionalTreeConfiguration(LogConstructorElement element) {
		super(element);
	}

	protected AbstractMultidimensionalTreeConfiguration(InstanceConstructorElement element) {
		super(element);
	}

	@NotNull
	@Override
	public Symbol getSymbol() {
		Symbol s = (Symbol) _ln_getChangeManager(Transaction.current()).getFieldValue(this, 0, Transaction.current());
		return s == null ? Symbol.NIL : s;
	}

	/** Whether a child element of the tree's XML form (e.g. an inner tree) is to be created. */
	public boolean doCreateChild(@NotNull LNElement child) {
		return true;
	}

	/** By default nothing besides the addable children config is checked. */
	@Override
	public void checkSpecialConstraints(@NotNull InnerMultidimensionalTree tree, @NotNull Node nodeToAdd) {
	}

	@NotNull
	@Override
	public LNElement getLNXMLElement(@NotNull String tagName) {
		LNElement element = new LNElement(tagName);
		element.setAttribute("class", getClass().getName());
		element.setAttribute("iconID", XMLUtil.toString(getSymbol().getIconID()));
		fillXMLElement(element);
		return element;
	}

	/** Adds the subclass's values to the XML element; by default nothing. */
	protected void fillXMLElement(@NotNull LNElement element) {
	}

	@Override
	public int _ln_getFieldCount() {
		return 1;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		if (index == 0) {
			return symbol;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index != 0) {
			throw new IllegalStateException("wrong index: " + index);
		}
		symbol = (Symbol) value;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index == 0) {
			return "symbol";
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

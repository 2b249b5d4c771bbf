/*
 * Transaction type defined by users, which is never a currency difference or query type. The
 * constructors taking a name, an object ID or an XML element each call handleDomainID after the
 * superclass. The create method builds one from a name and adds it to the given group.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype;

import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class UserDefinedTransactionType extends AbstractCategorizedTransactionTypeImpl implements PostingTransactionTypeRQLCapable, DefaultObjectGraphMember {

	/**
	 * Private, so outside code reaches it only through create, which also places the new instance
	 * in a group.
	 */
	private UserDefinedTransactionType(
			NameAndAttributes nameAndAttributes,
			boolean initDeprecatedAttributes) {
		super();

		this.setName((NameData) nameAndAttributes, initDeprecatedAttributes);
		handleDomainID();
	}

	UserDefinedTransactionType(
			long objectID,
			NameData nameData) {
		super(objectID, nameData);
		handleDomainID();
	}

	public UserDefinedTransactionType(LNElement element) {
		super(element);
		handleDomainID();
	}
    public static UserDefinedTransactionType create(
    		@NotNull NameAndAttributes nameAndAttributes,
    		boolean initDeprecatedAttributes,
    		@NotNull TransactionGroup transactionGroup
    		) {
    	// The type is built first and then added to transactionGroup; the group is not checked
    	// beforehand.
    	UserDefinedTransactionType tt = new UserDefinedTransactionType(nameAndAttributes, initDeprecatedAttributes);
    	transactionGroup.addTransactionType(tt);
    	return tt;
    }

	@Override
	@NotNull
	public UIText getTypeDescription() {
		return UIText.DE("Benutzerdefinierte Bewegungsart");
	}

	@Override
	final public boolean isCurrencyDifference() {
		return false;
	}

	/**
	 * Because this is final and false, this type always passes the query check in
	 * TransactionTypeUtil.validateTransactionTypeForTransactionCategory.
	 */
	@Override
	final public boolean isQueryTransactionType() {
		return false;
	}

	/**
	 * Unlike the other constructors, the LogConstructorElement and InstanceConstructorElement
	 * constructors do not call handleDomainID.
	 */
	public UserDefinedTransactionType(LogConstructorElement element) {
		super(element);
	}

	public UserDefinedTransactionType(InstanceConstructorElement element) {
		super(element);
	}

	private static int counter2 = 0;
}

/*
 * Builds the transaction type model from a version 1.1 XML file. The default transaction type goes
 * through TransactionTypeFactory, and the four query types get the same fixed IDs, 1511 to 1514,
 * as in version 1.0. Each category element is turned into a TransactionCategory by its own
 * constructor, completed and added to the current root's model.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype;

import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.summa.database.model.SummaRoot;

import java.util.List;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Initializes the version 1.1 of the TransactionType model.
 */
public class TransactionTypeModelInitializer_Version_1_1 {
	private TransactionTypeModelInitializer_Version_1_1() {
		throw new UnsupportedOperationException("Not meant to be instantiated!");
	}

	public static void initTransactionTypeModelByReader(XMLFileReader reader) {

		// default transaction type
		LNElement cloneRootElement = reader.getRootElement();
		LNElement defaultTransactionTypeElement = cloneRootElement.getChild("DefaultTransactionType");
		TransactionTypeFactory.createFromElement(defaultTransactionTypeElement);

		// create NonCategorizedQueryTransactionTypes
		new NonCategorizedQueryTransactionType(1511, 1, QueryTransactionTypeValueType.Default);
		new NonCategorizedQueryTransactionType(1512, 2, QueryTransactionTypeValueType.Start);
		new NonCategorizedQueryTransactionType(1513, 3, QueryTransactionTypeValueType.Change);
		new NonCategorizedQueryTransactionType(1514, 4, QueryTransactionTypeValueType.End);

		// transaction categories
		List<LNElement> transactionCategoryChildren = reader.getRootElement().getChildren("TransactionCategory");
		TransactionTypeModel transactionTypeModel = SummaRoot.current().getTransactionTypeModel();
		for (LNElement child : transactionCategoryChildren) {
			// A category element whose oid attribute equals 1560 is neither created nor added to
			// the model.
			if (XMLUtil.getLong(child,"oid") == 1560) {
				continue;
			}
			TransactionCategory transactionCategory = new TransactionCategory(child);
			// completeInitialization runs before the category is handed to the model.
			transactionCategory.completeInitialization();
			transactionTypeModel.addTransactionCategory(transactionCategory);
		}
	}

}

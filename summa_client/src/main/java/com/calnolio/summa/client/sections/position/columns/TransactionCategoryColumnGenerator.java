/*
 * Builds the top-level columns for one transaction category by walking the children of that
 * category node in the TransactionTypeHandler. Each child becomes a TransactionCategoryGroup added
 * to the given group, and the child's collected dim objects are gathered into the returned list. A
 * single TransactionCategoryTotalGroup is appended after all category groups.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeHandler;
import com.calnolio.summa.shared.datamodel.DimObject;

import java.util.ArrayList;
import java.util.List;

public class TransactionCategoryColumnGenerator extends ViewTypeColumnGenerator {
	
	private final long categoryId;
	
	public TransactionCategoryColumnGenerator(long catId) {
		this.categoryId = catId;
	}

	@Override
	public List<DimObject> fillGroupList(ColumnGroup group, FinancialViewConfigContext fvcConfigContext) {
		List<DimObject> foundDimObjects = new ArrayList<>();
		
		TransactionTypeHandler handler = TransactionTypeHandler.getInstance();
		
        // The category node's children list is raw, so it is cast through List to iterate as
        // TreeDataNode.
        for (TreeDataNode node : (List<TreeDataNode>) (List) handler.getTransactionCategory(this.categoryId).getChildren()) {
            ColumnGroup catGroup = new TransactionCategoryGroup(node, fvcConfigContext);
            group.addItem(catGroup);
            // The cast holds because catGroup was created as a TransactionCategoryGroup two lines
            // above; the group fills its set while it is being built.
            foundDimObjects.addAll(((TransactionCategoryGroup)catGroup).getFoundDimObjectSet());
        }
        
        group.addItem(new TransactionCategoryTotalGroup(fvcConfigContext));
		
		return foundDimObjects;
	}
}

/*
 * Column group for one transaction category node, labelled by that node's translatable view. When
 * the node has children, it holds an opening total, then one TransactionTypeColumnGroup per child
 * that is not a query transaction type, then a closing total. Both totals use a combined dim
 * object over all child types. The child types and that combined object are collected in
 * foundDimObjects for the generator to read.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.identifiable.shared.datamodel.TranslatableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.datamodel.TransactionTypeDimObject;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.Translatable;
import ln.base_data.TranslatableObjectWrapper;

import org.jetbrains.annotations.NotNull;

public class TransactionCategoryGroup extends ColumnGroup {

	private final TranslatableView categoryView;
	private final TreeDataNode categoryNode;
	/**
	 * Built from the oids of every child, including query transaction types, because
	 * createTypeDimObject does not filter them.
	 */
	private final TransactionTypeDimObject categoryTypes;
	
    private final Set<DimObject> foundDimObjects = new HashSet<DimObject>();
	
	public TransactionCategoryGroup(TreeDataNode node, FinancialViewConfigContext context) {
		this.categoryView = new TranslatableView(node);
		this.categoryNode = node;
		this.categoryTypes = createTypeDimObject(node);
		// Must run last, since initColumns reads categoryNode and categoryTypes.
		this.initColumns(context);
	}

	@NotNull
	@Override
	public Translatable getLabel(FinancialViewConfigContext fvcConfigContext) {
		return TranslatableObjectWrapper.createSingleline(this.categoryView);
	}
	
	/**
	 * Returns the field itself rather than a copy, so callers see and can change this group's set.
	 */
	public Set<DimObject> getFoundDimObjectSet() {
		return this.foundDimObjects;
	}
	
    private void initColumns(FinancialViewConfigContext context) {
    	// A category without children produces an empty group and an empty set.
    	if (this.categoryNode.getChildCount() > 0) {
	        // Opening total: start true and grouped true, so it is labelled with the first day of
	        // the total period.
	        TransactionTypeTotalColumnGroup firstTotal = new TransactionTypeTotalColumnGroup(context, categoryTypes, true, true);
	        addItem(firstTotal);
	        
	        for(TreeDataNode _node : (List<TreeDataNode>) (List) this.categoryNode.getChildren()) {
	        	TransactionTypeTreeDataNode tn = (TransactionTypeTreeDataNode) _node;
	        	// skip query transaction types
	        	if (tn.isQueryTransactionType()) continue;
	            addItem(new TransactionTypeColumnGroup(tn, context));
	            // Only non-query types are recorded, so the set can hold fewer types than
	            // categoryTypes covers.
	            this.foundDimObjects.add((DimObject) tn);
	        }
	        
	        // Closing total: start false, so it is labelled with the last day of the total period
	        // and gets the group-end border.
	        TransactionTypeTotalColumnGroup totalColGrp = new TransactionTypeTotalColumnGroup(context, categoryTypes, false, true);
	        addItem(totalColGrp);
	        
	        this.foundDimObjects.add(categoryTypes);
    	}
	}
	
	/**
	 * Collects each child's object id into a TransactionTypeDimObject.Multiple.
	 */
	private static TransactionTypeDimObject createTypeDimObject(TreeDataNode categoryNode) {
		final List<Long> ttypeOids = new ArrayList<Long>();
		for(TreeDataNode _node : (List<TreeDataNode>) (List) categoryNode.getChildren()) {
			ttypeOids.add(_node.getObjectID());
		}
		
		return new TransactionTypeDimObject.Multiple(ttypeOids);
	}
}

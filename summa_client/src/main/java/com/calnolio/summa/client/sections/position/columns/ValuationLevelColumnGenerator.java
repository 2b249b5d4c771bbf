/*
 * Builds columns for the valuation level selected in the context. When that level is a group, each
 * assigned level gets a ValuationLevelColumnGroup, and a CompareColumnGroup is placed between each
 * pair of neighbours. For example, assigned [A, B, C] gives A, compare(A,B), B, compare(B,C), C.
 * The selected level is then always appended as a consolidatable group. The returned list holds
 * each assigned level, then the selected level.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelGroupTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.util.ArrayList;
import java.util.List;

public class ValuationLevelColumnGenerator extends ViewTypeColumnGenerator {

	@Override
	public List<DimObject> fillGroupList(ColumnGroup group,
			FinancialViewConfigContext fvcConfigContext) {
		List foundDimObjects = new ArrayList<>();
		
		// Looks up the tree node for the context's valuation level by its object id.
		ValuationLevelTreeDataNode vln = (ValuationLevelTreeDataNode) (Object) DimensionAccess.getInstance().getValuationLevelTreeDataModel().getTreeDataNodeForOID(fvcConfigContext.getValuationLevel().getObjectID());
    	if(vln.isValuationLevelGroup()){
    		List<ValuationLevelTreeDataNode> volas = ((ValuationLevelGroupTreeDataNode) (Object) vln).getAssignedValuationLevels();
    		// Holds the previous level's group; it is null for the first one, so no comparison
    		// comes before it.
    		ValuationLevelColumnGroup next = null;
        	for (ValuationLevelTreeDataNode vola : volas) {
        		// Each assigned level is resolved again through getValuationLevelOrFolder by its
        		// id, and the result is what gets used and recorded.
        		ValuationLevelTreeDataNode grpValuationLevel = (ValuationLevelTreeDataNode) (Object) DimensionAccess.getInstance().getValuationLevelTreeDataModel().getValuationLevelOrFolder(vola.getObjectID());
        		ValuationLevelColumnGroup grp = new ValuationLevelColumnGroup(grpValuationLevel, fvcConfigContext, false);
				if (next != null) {
                    group.addItem(new CompareColumnGroup(next, grp, fvcConfigContext));
                }
                group.addItem(grp);
                next = grp;
                foundDimObjects.add(grpValuationLevel);
            }

        }
    	//always add the selected group at the end
    	group.addItem(new ValuationLevelColumnGroup(vln, fvcConfigContext, true));
    	// Added after the loop, so it is always the last entry.
    	foundDimObjects.add(vln);
    	
       	return foundDimObjects;
	}
}

/*
 * Detects circular references among calculated positions whose formulas use other calculated
 * positions as variables. checkPosition follows each formula variable recursively and keeps one
 * node per position in a map that all calls on the same checker share. On each variable's node it
 * records the positions that depend on it. After every new link, a depth-first search from the
 * variable's node looks for a path back to itself and, if one exists, throws
 * IllegalUserActionException listing the positions along the cycle.
 */
package com.calnolio.summa.database.model.financial.calculated;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UITextBlockGlobalBuilder;

class CalculatedPositionCircleReferenceChecker {
    /**
     * One node per position, so links added during one checkPosition call stay visible to later
     * calls on the same instance, and a cycle spanning several calls is still found.
     */
    private Map<CalculatedPosition, TreeItem> itemsByPosition = new HashMap<CalculatedPosition, TreeItem>();
    
    /**
     * A node is created even for a non-formula position; it gets no outgoing links and ends the
     * recursion there. For A using B and B using A, the walk links B to A, recurses into B, links
     * A to B, and the search from A finds the cycle before recursing any further.
     */
    void checkPosition(CalculatedPosition position) throws IllegalUserActionException {
        TreeItem treeItem = getOrCreateItem(position);
        if (!(position.getCalculationDelegate() instanceof FormulaCalculationDelegate)) {
            return;
        }
        Iterator variables = ((FormulaCalculationDelegate)position.getCalculationDelegate()).getVariableIterator();
        while (variables.hasNext()) {
            FormulaCalculationDelegate.Variable variable = (FormulaCalculationDelegate.Variable)variables.next();
            ValueHolder valueHolder = variable.getValueHolder();
            if (valueHolder instanceof CalculatedPosition) {
                CalculatedPosition calculatedPosition = (CalculatedPosition)valueHolder;
                TreeItem varPosItem = getOrCreateItem(calculatedPosition);
                treeItem.linkAndReportCycle(varPosItem);
                checkPosition(calculatedPosition);
            }
        }
    }
    
    private TreeItem getOrCreateItem(CalculatedPosition position) {
        TreeItem treeItem = itemsByPosition.get(position);
        if (treeItem == null) {
            treeItem = new TreeItem(position);
            itemsByPosition.put(position, treeItem);
        }
        return treeItem;
    }
    
    private static class TreeItem {
        private CalculatedPosition position;
        private Set<TreeItem> dependencies = new HashSet<TreeItem>();
        
        TreeItem(CalculatedPosition position) {
            this.position = position;
        }

        private void linkAndReportCycle(TreeItem toItem) {
            toItem.addDependency(this);
            // The search starts at the variable's node with an empty path. A non-null result lists
            // the cycle with its first position repeated at the end, e.g. [A, B, A], shown to the
            // user as "A, B, A".
            List cycledPositions = toItem.findCycle(new ArrayList<TreeItem>());
            if (cycledPositions != null) {
                UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();
                for (int i = 0; i < cycledPositions.size(); i++) {
                    CalculatedPosition calculatedPosition = (CalculatedPosition)cycledPositions.get(i);
                    builder.append(calculatedPosition.getNameData());
                    if (i < cycledPositions.size() - 1) {
                        builder.append(", ");
                    }
                }
                throw new IllegalUserActionException(UITextBlock.textDE("Die Abhängigkeiten der folgenden berechneten Positionen bilden einen Zirkelbezug:\n%1\nBitte überprüfen Sie die angegebene Formel!").param("%1", builder.toUITextBlock()).build()); 
            }
        }
        
        private void addDependency(TreeItem treeItem) {
            dependencies.add(treeItem);
        }
        
        /**
         * Depth-first over dependents. If this node is already on the path, the result starts with
         * this position, followed by the path from its end back to this node's index. Otherwise
         * the node is pushed, each dependent is searched, and the node is popped again when none
         * leads back.
         */
        private List findCycle(List<TreeItem> currentPath) {
            int pathIdx = currentPath.indexOf(this);
            if (pathIdx != -1) {
                List<CalculatedPosition> cycledPositions = new ArrayList<CalculatedPosition>();
                cycledPositions.add(position);
                for (int i = currentPath.size() - 1; i >= pathIdx; i--) {
                    cycledPositions.add(currentPath.get(i).position);
                }
                return cycledPositions;
            }
            currentPath.add(this);
            for (TreeItem dependency : new HashSet<TreeItem>(dependencies)) {
                List cycledPositions = dependency.findCycle(currentPath);
                if (cycledPositions != null) {
                    return cycledPositions;
                }
            }
            currentPath.remove(this);
            return null;
        }
    }
}

/*
 * Mutable row of a web report tree, holding its cell values, children, style, drill-down state and
 * optional flags.
 */
package com.calnolio.summa.servlet.rest.webclient.container;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class TreeNode {
    public String id;
    public String name;
    public TreeNodeSymbol symbol;
    public AccountDetails account_details;
    public List<CellValue> column_values;
    public boolean isExpandable;
    public boolean isExpanded;
    public List<TreeNode> children;
    public TreeNodeStyle style;
    public DrillDownDetails drillDown_details;
    public Set<TreeNodeFlag> flags;

    public void addFlag(@NotNull TreeNodeFlag flag) {
        // flags stays null until the first addFlag call, which is why hasFlag checks for null.
        // Adding the same flag twice keeps one entry, because flags is a set.
        if (this.flags == null)
            this.flags = new HashSet<>();
        this.flags.add(flag);
    }

    public boolean hasFlag(@NotNull TreeNodeFlag flag) {
        return this.flags != null && this.flags.contains(flag);
    }
}

package com.calnolio.summa.servlet.rest.webclient.container;

import java.util.List;

public class WebReportContent {
    public String name;
    public List<ColumnHeader> headers;
    public Dimensions firstRowDimensionValues;
    /** this attribute has null value, if the report does not support multiple result rows */
    public Dimensions secondRowDimensionValues;
    /**
     * Root rows of the report tree; each TreeNode nests its own children.
     */
    public List<TreeNode> treedata;
}

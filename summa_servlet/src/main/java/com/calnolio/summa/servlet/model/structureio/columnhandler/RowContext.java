/*
 * Holds per-row state for column handlers. This is a private copy of the column names, a shared
 * attribute cache, the current element handler, and a default attribute used when a row names no
 * attribute.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_util.StringUtil;

/**
 * State holder for ColumnHandler-based element editing.
 *
 * @param <T> The type of the ElementHandler class for which this RowContext can be used with.
 */
public abstract class RowContext<T extends ObjectHandler<?>> {

    private final List<String> columnNames;
    private final AttributableCache attributableCache;
    private String defaultAttribute;

    protected RowContext(List<String> columnNames, AttributableCache attributableCache) {
        // The list is copied, so later changes to the caller's list do not alter this context.
        this.columnNames = new ArrayList<>(columnNames);
        this.attributableCache = attributableCache;
    }

    public AttributableCache getAttributableCache() {
        return attributableCache;
    }

    public String getAttribute(String attributeName) {
        // An empty attribute name falls back to the default, which stays null until
        // setDefaultAttribute is called.
        if (StringUtil.isEmpty(attributeName)) {
            return defaultAttribute;
        }
        return attributeName;
    }

    public void setDefaultAttribute(String defaultAttribute) {
        this.defaultAttribute = defaultAttribute;
    }

    public List<String> getRowColumns() {
        return Collections.unmodifiableList(columnNames);
    }

    public abstract T getHandler();

    protected abstract void setHandler(T elementHandler);

    protected abstract String getUserName();
}

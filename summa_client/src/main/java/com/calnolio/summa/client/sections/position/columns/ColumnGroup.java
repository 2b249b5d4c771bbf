/*
 * Holds an ordered list of child items and resolves positions in the column tree. Level 0 is the
 * group itself; deeper levels are delegated to the child whose column span contains the index.
 * Column count, level count and position lookups are cached in ColumnLayout and cleared whenever
 * addItem or clear changes the children. Items whose column config marks them hidden are dropped
 * in addItem and never counted.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.summa.client.sections.position.columns.financialViewConfig.AbstractFinancialViewColumnConfigContext;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.CommentFinancialViewConfigContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A group of columns. It holds child {@link ColumnItem items}, which may be leaf {@link Column columns} or further
 * groups, and spans one level more than its deepest child.
 */
public abstract class ColumnGroup implements ColumnItem {

    private List<ColumnItem> children = new ArrayList<>();
    private ColumnLayout layout = new ColumnLayout();

    public int getChildCount() {
        return children.size();
    }

    public ColumnItem getChild(int index) {
        // Level 0, column 0 of either a leaf or a group is the item itself, so this returns the
        // child.
        return children.get(index).getColumnItem(0, 0);
    }

    @Override
    public int getColumnCount() {
        return layout.getColumnCount2();
    }

    @Override
    public int getLevelCount() {
        return layout.getLevelCount2();
    }

    @Override
    public Column getColumn(int index) {
        // Leaf columns sit at the deepest level; for example, a group with only leaf children has
        // two levels and reads them at level 1.
        return (Column) getColumnItem(getLevelCount() - 1, index);
    }

    @Override
    public ColumnItem getColumnItem(int levelIndex, int columnIndex) {
        return layout.getColumnItem2(levelIndex, columnIndex);
    }

    @Override
    public void invalidateCache() {
        // Propagates down the tree so every leaf drops its cached values.
        for (ColumnItem columnItem : children) {
            columnItem.invalidateCache();
        }
    }

    /**
     * Every column gets a plain Formatter.Default unless a subclass overrides this.
     */
    protected Formatter createFormatter(Column column) {
        return new Formatter.Default();
    }

    void addItem(ColumnItem item) {
        // Hidden items are skipped before the layout is touched, so indices count only visible
        // items.
        if (!isVisible(item)) return;

        children.add(item);
        // Clears the cached counts and positions, which would otherwise still describe the old
        // child list.
        layout.reset();
    }

    void clear() {
        children.clear();
        layout.reset();
    }

    private boolean isVisible(ColumnItem item) {
        Optional<AbstractFinancialViewColumnConfigContext> context = Optional.ofNullable(item.getColumnConfigContext());
        // Comment contexts carry visibility in their own config and other contexts in the
        // financial view column config; an item with no context counts as visible.
        if (context.isPresent() && context.get() instanceof CommentFinancialViewConfigContext) {
            return ((CommentFinancialViewConfigContext) context.get()).getCommentFinancialViewConfig().isColumnVisible();
        } else {
            return context.map(ctx -> ctx.getFinancialViewColumnConfig().isColumnVisible()).orElse(true);
        }
    }

    private class ColumnLayout {

        /**
         * One mutable key is reused for every lookup; a copy is stored so later lookups cannot
         * change keys already in the map.
         */
        private final ColumnPosition key = new ColumnPosition(-1, -1);

        private Map<ColumnPosition, ColumnItem> itemCache;
        /**
         * -1 marks a count not yet computed, since real counts are never negative.
         */
        private int columnCountCache = -1;
        private int levelCountCache = -1;

        private int getColumnCount2() {
            if (columnCountCache == -1) {
                columnCountCache = computeColumnCount();
            }
            return columnCountCache;
        }

        private int getLevelCount2() {
            if (levelCountCache == -1) {
                levelCountCache = computeLevelCount();
            }
            return levelCountCache;
        }

        private ColumnItem getColumnItem2(int levelIndex, int columnIndex) {
            key.level = levelIndex;
            key.column = columnIndex;

            if (itemCache == null) {
                itemCache = new HashMap<>();
            }
            ColumnItem result = itemCache.get(key);
            if (result == null) {
                result = findColumnItem(levelIndex, columnIndex);
                itemCache.put(key.clone(), result);
            }

            return result;
        }

        private int computeColumnCount() {
            int count = 0;
            for (ColumnItem item : children) {
                count += item.getColumnCount();
            }
            return count;
        }

        private int computeLevelCount() {
            int count = 0;
            for (ColumnItem item : children) {
                count = Math.max(count, item.getLevelCount());
            }
            // Adds one level for the group's own header above its deepest child; children of
            // depths 1 and 2 give 3.
            return count + 1;
        }

        private ColumnItem findColumnItem(int levelIndex, int columnIndex) {
            if (levelIndex == 0) {
                return ColumnGroup.this;
            }
            int index = levelIndex - 1;
            for (ColumnItem item : children) {
                int childSize = item.getColumnCount();
                // Walks the children left to right, subtracting each span. Example: with children
                // of widths 1 and 3, columnIndex 2 skips the first (leaving 1) and asks the second
                // for (levelIndex − 1, 1).
                if (columnIndex < childSize) {
                    return item.getColumnItem(index, columnIndex);
                }
                columnIndex -= childSize;
            }
            // Reached only when columnIndex is at or past the total column count.
            throw new IllegalStateException("Illegal structure, Count: " + getColumnCount2() + ", LevelIndex: " + index + ", columnIndex: " + columnIndex);
        }

        private void reset() {
            columnCountCache = -1;
            levelCountCache = -1;
            itemCache = null;
        }
    }

    private static class ColumnPosition {

        private int level;
        private int column;

        public ColumnPosition(int level, int column) {
            this.level = level;
            this.column = column;
        }

        @Override
        public ColumnPosition clone() {
            return new ColumnPosition(level, column);
        }

        /**
         * Equality and hash use only level and column, which lets the reused lookup key find the
         * stored copies.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ColumnPosition that = (ColumnPosition) o;

            if (column != that.column) return false;
            if (level != that.level) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = level;
            result = 31 * result + column;
            return result;
        }
    }
}

/*
 * Runs text searches over the translation explorer, starting from the current node or the focused
 * cell. The search direction is combined with the stored pivot to build a SearchContext, and
 * SearchUtil walks the tree through SearchNodeManager. On a hit, the explorer selects the matching
 * row and column and takes focus. Matching reads a cell's value through ColumnSettings and applies
 * the case, whole-word and regex options.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.shared.SourceCodeStringContainer;
import com.calnolio.lisa.applicationframe.section.explorer.ExplorerViewModel;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.util.search.SearchStructureManager;
import com.calnolio.lisa.util.search.SearchUtil;
import com.calnolio.lisa.widgets.search.DefaultSearchOption;
import com.calnolio.lisa.widgets.search.SearchFilter;
import com.calnolio.lisa.widgets.search.SearchOption;
import com.calnolio.lisa.widgets.search.SearchProvider;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModelEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

/**
 * Searches the explorer tree with each string container row split into one CellLocation per
 * column. The cells of a row form a chain: the parent of column n is column n-1, and column 0
 * leads back to the row's parent node.
 */
public class TranslationSearchProvider extends SearchProvider {

    private final TranslationSection section;
    private final SearchNodeManager structureManager;
    private final DefaultSearchOption caseSensitiveOption
            = new DefaultSearchOption((Data) UIText.DE("Groß-/Kleinschreibung beachten"), true);
    private final DefaultSearchOption wholeWordOption
            = new DefaultSearchOption((Data) UIText.DE("Nur ganzes Wort suchen"), true);
    private final DefaultSearchOption regexOption
            = new DefaultSearchOption((Data) UIText.DE("Regulärer Ausdruck"), true);

    /**
     * All three options start with setOption(false), each time a provider is created.
     */
    TranslationSearchProvider(TranslationSection section) {
        super(section.getUIContext());
        this.section = section;
        ExplorerViewModel viewModel = section.getExplorer().getViewModel();
        this.structureManager = new SearchNodeManager(viewModel, section.getColumnSettings());

        this.caseSensitiveOption.setOption(false);
        this.wholeWordOption.setOption(false);
        this.regexOption.setOption(false);
    }

    @Override
    protected List<? extends SearchOption> getSearchInOptions() {
        // These three options are the only choices offered; the option and filter lists below are
        // empty.
        return Arrays.asList(
                caseSensitiveOption,
                wholeWordOption,
                regexOption
        );
    }

    @Override
    protected List<? extends SearchOption> getSearchOptions() {
        return Collections.emptyList();
    }

    @Override
    protected List<? extends SearchFilter> getSearchFilters() {
        return Collections.emptyList();
    }

    @Override
    protected Object executeSearch(SearchContext.SearchDirection searchDirection) {
        ExplorerViewModel viewModel = section.getExplorer().getViewModel();
        // With no current node the search starts from the view model's root. A selected container
        // is replaced by its focused cell, so the search begins at that column.
        Object currentNode = section.getExplorer().getCurrentExplorerNode();
        if (currentNode == null) {
            currentNode = viewModel.getRoot();
        }
        if (currentNode instanceof SourceCodeStringContainer) {
            currentNode = new CellLocation((SourceCodeStringContainer) currentNode,
                    section.getExplorer().getTreeTable().getSelectionModel().getSelection().getFocusedCell().getColumn());
        }

        // A NEW search resets the pivot to the current node. NEXT and PREVIOUS keep the old pivot
        // but continue from the current node as the start node.
        if (searchDirection == SearchContext.SearchDirection.NEW) {
            setPivotNode(currentNode);
        }
        SearchContext searchContext = new SearchContext(getSearchString(), getPivotNode(), false, searchDirection);
        if (searchDirection == SearchContext.SearchDirection.NEXT || searchDirection == SearchContext.SearchDirection.PREVIOUS) {
            searchContext.setStartNode(currentNode);
        }

        // The model locale key is passed on only when it differs from the given marker key;
        // otherwise the context keeps its default.
        String locKey = ModelLocaleManager.getInstance().getKey();
        if (!locKey.equals("____ global_key___")) {
            searchContext.setModelLocaleKey(locKey);
        }

        Object result = SearchUtil.search(searchContext, structureManager);

        // Only a CellLocation hit moves the selection; the container is turned into a tree path
        // and the hit's column is focused.
        if (result instanceof CellLocation) {
            CellLocation nr = (CellLocation) result;
            TreePath path = section.getExplorer().getTreePath(nr.getContainer());
            section.getExplorer().setCurrentExplorerNode(path, nr.getColumn2());
            section.getExplorer().requestFocus();
        }

        return result;
    }

    /**
     * Presents the tree with containers expanded into cell chains. It keeps a cached copy of the
     * root's children, wrapped the same way.
     */
    private class SearchNodeManager implements SearchStructureManager<Object> {

        private final ColumnSettings columnSettings;
        private final ExplorerViewModel viewModel;
        private final List<Object> topLevelNodes = new ArrayList<>();

        private SearchNodeManager(
                ExplorerViewModel viewModel,
                ColumnSettings settings) {
            // Only a TOTAL_RESET event rebuilds the cached top-level list; other model events
            // leave it as it is.
            this.columnSettings = settings;
            this.viewModel = viewModel;
            refreshTopLevelNodes();
            this.viewModel.addTreeTableModelListener(event -> {
                if (event.getType() == LNTreeTableModelEvent.Type.TOTAL_RESET) {
                    refreshTopLevelNodes();
                }
            });
        }

        @Override
        public Object getNode(Object source, Object alternate) {
            return ((source == null) ? alternate : source);
        }

        @Override
        public Object getParent(Object source) {
            // Walks the cell chain backwards. For example, cell (c, 2) gives (c, 1), then (c, 0),
            // and (c, 0) gives the view model parent of container c.
            if (source instanceof CellLocation) {
                CellLocation cellLocation = (CellLocation) source;
                if (cellLocation.getColumn2() == 0) {
                    return viewModel.getParent(cellLocation.getContainer());
                } else {
                    return new CellLocation(cellLocation.getContainer(), cellLocation.getColumn2() - 1);
                }
            } else {
                return viewModel.getParent(source);
            }
        }

        @Override
        public List<Object> getChildren(Object source) {
            // A cell has exactly one child, the next column, until the last column. With four
            // columns, cell (c, 2) gives (c, 3), and (c, 3) has none. For the root, the cached
            // list itself is returned, not a copy.
            List childrenList = new ArrayList<Object>();
            int columnCount = viewModel.getColumnCount();
            if (source instanceof CellLocation) {
                CellLocation cellLocation = (CellLocation) source;
                if (cellLocation.getColumn2() < columnCount - 1) {
                    childrenList.add(new CellLocation(((CellLocation) source).getContainer(),
                            cellLocation.getColumn2() + 1));
                }
            } else {
                if (Util.equals(source, viewModel.getRoot())) {
                    return topLevelNodes;
                } else {
                    // Below the root, a container also appears only as its column 0 cell. The
                    // other columns are reached through the chain.
                    int childCount = viewModel.getChildCount(source);
                    for (int i = 0; i < childCount; i++) {
                        Object child = viewModel.getChild(source, i);
                        if (child instanceof SourceCodeStringContainer) {
                            childrenList.add(new CellLocation((SourceCodeStringContainer) child, 0));
                        } else {
                            childrenList.add(child);
                        }
                    }
                }
            }
            return childrenList;
        }

        @Override
        public boolean match(SearchContext context, Object source) {
            // Only cells can match; group nodes and the root never do, and a cell whose value is
            // null is skipped.
            if (source instanceof CellLocation) {
                SourceCodeStringContainer container = ((CellLocation) source).getContainer();
                Object cellValue = columnSettings.getCellValue(container, ((CellLocation) source).getColumn2());
                return cellValue != null
                        && matchesText(context, cellValue.toString());
            }
            return false;
        }

        @Override
        public List<Object> getRootNodes() {
            return Collections.singletonList(viewModel.getRoot());
        }

        private boolean matchesText(SearchContext context, String text) {
            // With the regex option off, text is matched as a substring, which may be limited to
            // whole words.
            return (regexOption.isEnabled())
                    ? matchesRegex(context, text)
                    : matchesSubstring(context, text);
        }

        private boolean matchesSubstring(SearchContext context, String text) {
            // Each occurrence is checked for word boundaries until one passes. Searching "cat" in
            // "concat cat" skips index 3, which follows 'n', and matches at index 7. An empty
            // search string is found at index 0 of any text.
            String searched = context.getSearchObject();
            int i;
            // Without case sensitivity, both the text and the search string are lowercased before
            // indexOf.
            if (caseSensitiveOption.isEnabled()) {
                i = text.indexOf(searched);
            } else {
                i = text.toLowerCase().indexOf(searched.toLowerCase());
            }
            if (i < 0) {
                return false;
            }

            if (wholeWordOption.isEnabled()) {
                while (i >= 0) {
                    // A boundary is any character that is not a letter, so searching "cat" matches
                    // in "cat1" or "cat_x". The text's start and end also count as boundaries.
                    if (!(i > 0 && Character.isLetter(text.charAt(i - 1)))
                            && !((i + searched.length() < text.length())
                            && Character.isLetter(text.charAt(i + searched.length())))) {
                        return true;
                    }
                    // Stops once the index reaches the end of the text, so the loop cannot search
                    // past it.
                    if (i >= text.length()) {
                        return false;
                    }
                    // The next search starts at i + 1, so overlapping occurrences are also tested.
                    i = caseSensitiveOption.isEnabled()
                            ? text.indexOf(searched, i + 1)
                            : text.toLowerCase().indexOf(searched.toLowerCase(), i + 1);
                }
                return false;
            }
            return true;
        }

        private boolean matchesRegex(SearchContext context, String text) {
            Pattern pattern;
            try {
                if (caseSensitiveOption.isEnabled()) {
                    // The pattern is compiled for every cell and must match the whole cell text. An
                    // invalid expression, e.g. one still being typed, matches no cell.
                    pattern = Pattern.compile(context.getSearchObject());
                } else {
                    // Pattern.CASE_INSENSITIVE alone folds only US-ASCII letters, so for example
                    // 'Ä' and 'ä' still differ.
                    pattern = Pattern.compile(context.getSearchObject(), Pattern.CASE_INSENSITIVE);
                }
            } catch (PatternSyntaxException e) {
                return false;
            }
            return pattern.matcher(text).matches();
        }

        /**
         * Rebuilds the list in place. Containers directly under the root become column 0 cells,
         * just like the deeper levels in getChildren.
         */
        private void refreshTopLevelNodes() {
            Object root = this.viewModel.getRoot();
            int count = this.viewModel.getChildCount(root);
            this.topLevelNodes.clear();
            for (int i = 0; i < count; i++) {
                Object child = this.viewModel.getChild(root, i);
                if (child instanceof SourceCodeStringContainer) {
                    this.topLevelNodes.add(new CellLocation((SourceCodeStringContainer) child, 0));
                } else {
                    this.topLevelNodes.add(child);
                }
            }
        }
    }

    /**
     * A value object for one cell of a container row. Equality is by container and column, so
     * separately created locations for the same cell compare equal.
     */
    private static class CellLocation {
        private final SourceCodeStringContainer container;
        private final int column;

        private CellLocation(SourceCodeStringContainer container, int column) {
            this.container = container;
            this.column = column;
        }

        SourceCodeStringContainer getContainer() {
            return container;
        }

        int getColumn2() {
            return column;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CellLocation location = (CellLocation) o;

            // Requires a non-null container; equals and hashCode both call methods on it.
            return column == location.column && container.equals(location.container);
        }

        @Override
        public int hashCode() {
            int result = container.hashCode();
            // Combines the container hash with the column in the usual 31-based way, keeping
            // hashCode consistent with equals.
            result = 31 * result + column;
            return result;
        }
    }
}

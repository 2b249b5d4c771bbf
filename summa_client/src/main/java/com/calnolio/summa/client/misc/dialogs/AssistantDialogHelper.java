/*
 * Lists the system's scripts by running a full-text search with an empty query, restricted through
 * the type facet to the script node type's name and covering all of the engine's fields.
 */
package com.calnolio.summa.client.misc.dialogs;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.selectionsearch.DefaultSearchResult;
import com.calnolio.lisa.widgets.selectionsearch.Facets;
import com.calnolio.lisa.widgets.selectionsearch.SearchEngine;
import com.calnolio.sarah.client.search.FullTextSearchEngine;
import com.calnolio.sarah.client.tree.nodetype.NodeMetaInfo;
import com.calnolio.summa.shared.NodeIDs;

import java.util.Collections;
import java.util.List;

public class AssistantDialogHelper {

    public static List<DefaultSearchResult> getDatabaseScripts(final UIContext reference) {
        try {
            // A new engine is built for each call, and nothing is kept between calls.
            SearchEngine searchEngine = new FullTextSearchEngine(reference);
            // Search for all scripts in the system.
            return searchEngine.search("",
                    Collections.singletonMap(Facets.TYPE.name(),
                            Collections.singletonList(NodeMetaInfo.getNodeMetaInfo(NodeIDs.SCRIPT).getTypeName())),
                    searchEngine.getAllFields(), true).getSearchResults();
        } catch (Exception e) {
            // Any exception from building the engine or running the search ends up here as an
            // IllegalStateException with this fixed message.
            throw new IllegalStateException("snh: Could not search for scripts!");
        }
    }

}

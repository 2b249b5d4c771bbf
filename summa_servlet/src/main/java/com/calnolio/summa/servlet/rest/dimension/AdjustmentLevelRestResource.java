/*
 * Builds a JSON tree of valuation levels for a web client, in the report context only.
 * getAdjustmentLevelTree creates a synthetic, non-selectable folder root with id 1100 and places
 * the group root and the delta root of the current ValuationLevelModel under it. createNode
 * converts each FolderElement recursively: deltas and groups become selectable leaves with a
 * style, and folders become non-selectable containers. A folder left with no children after
 * filtering comes back as null and addNonNull drops it, so empty branches disappear from the
 * bottom up.
 */
package com.calnolio.summa.servlet.rest.dimension;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.sarah.servlet.rest.webclient.security.WebClientSession;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.datalevel.ValuationLevelModel;
import com.calnolio.summa.servlet.communication.imdb.datamodel.ValuationLevelDataModelFilter;
import com.calnolio.summa.servlet.rest.webclient.WebReportUtil;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;

import java.util.function.Predicate;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Path("adjustmentlevel")
public class AdjustmentLevelRestResource {

    private static final String ID = "id";
    private static final String PARENT_ID = "parentId";
    private static final String NAME = "name";
    private static final String STYLE = "style";
    private static final String IS_SELECTABLE = "isSelectable";
    private static final String IS_DEFAULT = "isDefault";
    private static final String IS_LOCKED = "isLocked";
    private static final String CHILDREN = "children";

    @Context
    WebClientSession webClientSession;

    @GET
    @Path("tree/{context}")
    @NotNull
    public Response getAdjustmentLevelTree(@PathParam("context") DimensionTreeContext context) {
        // The ObjectNode returned from this callback is handed to withSarahReadAccess, and the
        // method's Response comes from that call.
        return webClientSession.withSarahReadAccess(() -> {
            if (context == DimensionTreeContext.report) {
                ObjectMapper objectMapper = new ObjectMapper();

                ObjectNode allAdjustmentLevels = objectMapper.createObjectNode();
                // The same 1100 is written as the parentId for the elements matched by
                // isFixedParentId, so the two values must stay equal.
                allAdjustmentLevels.put(ID, String.valueOf(1100L));
                allAdjustmentLevels.put(NAME, DisplayDataFormatContextManager.toDisplayString((Data) UIName.DE("Alle Bewertungsebenen und -gruppen")));
                allAdjustmentLevels.put(STYLE, AdjustmentLevelStyle.folder.name());
                allAdjustmentLevels.put(IS_SELECTABLE, false);
                ValuationLevelModel model = SummaRoot.current().getValuationLevelModel();

                ValuationLevelDataModelFilter filter = new ValuationLevelDataModelFilter();

                // Folders always pass, so the recursion can reach their children; any other
                // element passes only if showTreeElement accepts it. Example: a delta rejected by
                // showTreeElement is skipped, while a folder holding only such deltas passes here
                // and is dropped later as empty.
                Predicate<FolderElement> treeFilter = ((Predicate<FolderElement>)Folder.class::isInstance).or(filter::showTreeElement);

                ArrayNode children = objectMapper.createArrayNode();
                // The two roots are not run through treeFilter themselves; a root that ends up
                // empty yields null and is left out, so children may hold zero, one or two
                // entries.
                addNonNull(children, createNode(objectMapper, model.getValuationLevelGroupRoot(), treeFilter));
                addNonNull(children, createNode(objectMapper, model.getValuationLevelDeltaRoot(), treeFilter));
                allAdjustmentLevels.set(CHILDREN, children);
                return allAdjustmentLevels;
            } else {
                // Any context other than report raises IllegalArgumentException inside the
                // callback.
                throw new IllegalArgumentException();
            }
        });
    }

    /**
     * Returns null only for a folder with no surviving children; delta and group nodes are always
     * returned and have no children key.
     */
    @Nullable
    private static ObjectNode createNode(@NotNull ObjectMapper objectMapper, @NotNull FolderElement folderElement, @NotNull Predicate<FolderElement> treeFilter) {
        ObjectNode result = objectMapper.createObjectNode();
        result.put(ID, String.valueOf(folderElement.getObjectID()));

        Folder parent = folderElement.getParent();
        if (parent != null) {
            result.put(PARENT_ID, String.valueOf(parent.getObjectID()));
        }

        // Runs after the real parent was written, so for the listed ids it overwrites parentId
        // with the synthetic root id.
        if (isFixedParentId(folderElement.getObjectID())) {
            result.put(PARENT_ID, String.valueOf(1100L));
        }

        result.put(NAME, WebReportUtil.getName(folderElement));

        if (folderElement instanceof ValuationLevelDelta) {
            ValuationLevelModel model = SummaRoot.current().getValuationLevelModel();
            boolean isDefault = model.getDefaultValuationLevel().equals(folderElement);
            boolean isConsolidation = ((ValuationLevelDelta) folderElement).getValuationLevelDeltaType() == ValuationLevelDeltaType.CONSOLIDATION_DELTA;
            result.put(STYLE, isConsolidation ? AdjustmentLevelStyle.consolidationAdjustmentLevel.name() : AdjustmentLevelStyle.adjustmentLevel.name());
            result.put(IS_SELECTABLE, true);
            result.put(IS_DEFAULT, isDefault);
            // isLocked is true only for the default delta, and only while the model reports the
            // default as locked.
            result.put(IS_LOCKED, isDefault && model.isDefaultLocked());
        } else if (folderElement instanceof ValuationLevelGroup) {
            boolean isConsolidation = ((ValuationLevelGroup) folderElement).containsConsolidationValuationLevelDeltas();
            result.put(STYLE, isConsolidation ? AdjustmentLevelStyle.consolidationGroup.name() : AdjustmentLevelStyle.group.name());
            result.put(IS_SELECTABLE, true);
        } else {
            // Assertions run only with -ea; without them an unexpected type reaches the Folder
            // cast below and fails with ClassCastException.
            assert folderElement instanceof Folder : "Can't convert instances of class " + folderElement.getClass().getName();

            result.put(STYLE, AdjustmentLevelStyle.folder.name());
            result.put(IS_SELECTABLE, false);

            ArrayNode children = objectMapper.createArrayNode();
            ((Folder) folderElement).getChildren().stream().filter(treeFilter).forEach(child -> {
                addNonNull(children, createNode(objectMapper, child, treeFilter));
            });
            result.set(CHILDREN, children);

            // Returning null makes the parent's addNonNull skip this folder, and this repeats
            // upward: a folder holding only empty folders is removed too.
            if (children.isEmpty()) {
                result = null;
            }
        }

        return result;
    }

    private static boolean isFixedParentId(final long id) {
        if (id == 1126L || id == 1127L) {
            // These elements are always attached directly to the root node.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Lets callers pass createNode's nullable result straight in; a null child is skipped rather
     * than added to the array.
     */
    private static void addNonNull(@NotNull ArrayNode children, @Nullable ObjectNode child) {
        if (child != null) {
            children.add(child);
        }
    }

    private enum AdjustmentLevelStyle {
        folder, group, adjustmentLevel, consolidationAdjustmentLevel, consolidationGroup
    }

}

/*
 * Shows an OK/Cancel dialog in which the user picks a character style and a placeholder, meaning
 * an input field element of a publishing script whose static data type is valid for publishing.
 * The selectable tree lists the current publishing node and, when that node is a book, its
 * embedded libraries, with each node's placeholders sorted beneath it. loadNodes fills nodes and
 * placeHoldersByNode from the server and the script resources while the selection field model is
 * filled, and both the tree model and selectPlaceHolder read these two collections. showDialog
 * returns the chosen node, placeholder element and style in a ResultMap keyed by Key.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.common.dom.base.node.AbstractDOMNode;
import com.calnolio.common.dom.dashboard.elements.ui.InputFieldElement;
import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.CharacterStyle;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.script.etlprocesses.AbstractScriptETLProcess;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.communication.servlet.imdb.PublishingServlet;
import com.calnolio.summa.shared.publishing.PublishingScriptContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.other.UUID;
import ln.base_util.EqualsAndHashCodeUtil;
import ln.base_util.IteratorUtil;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

public final class PlaceHolderDialogCreator extends AbstractPublishNodeChooserDialogBuilder<PlaceHolderDialogCreator.PlaceHolderEntry> {
    private final ListSelectionField styleField;
    /**
     * These are the top-level tree rows in display order, with the current publishing node first
     * and then any embedded libraries.
     */
    private List<TreeDataNode> nodes;
    /**
     * Maps each entry of nodes to its placeholders; loadNodes puts a list, possibly empty, for
     * every node.
     */
    private Map<TreeDataNode, List<PlaceHolderEntry>> placeHoldersByNode;

    /**
     * A preselectNodeID of Long.MIN_VALUE means no preselection, and preselection is only tried
     * when an element ID is also given. The result carries the canceled flag and all three values
     * even on cancel, so callers must check the flag; the node and placeholder are null when no
     * placeholder is selected.
     */
    public static ResultMap<Key> showDialog(UIContext uiContext, CharacterStyle[] characterStyles,
            CharacterStyle selectedCharacterStyle, Data defaultIfNoPublishingScript, long preselectNodeID,
            UUID prelectPlaceHolderElementID) {
        PlaceHolderDialogCreator creator = new PlaceHolderDialogCreator(uiContext, characterStyles,
                selectedCharacterStyle, defaultIfNoPublishingScript);
        XOKCancelDialog dialog = creator.getBuilder(uiContext, defaultIfNoPublishingScript).create();
        // This runs after the dialog is created and before it is shown, because selectPlaceHolder
        // reads nodes and placeHoldersByNode, which are only set once loadNodes has run.
        if (preselectNodeID != Long.MIN_VALUE && prelectPlaceHolderElementID != null)
            creator.selectPlaceHolder(preselectNodeID, prelectPlaceHolderElementID);
        dialog.show();
        ResultMap<Key> result = new ResultMap<>(dialog.isCanceled());
        result.set(Key.PUBLISHING_NODE, creator.getPublishingNode());
        result.set(Key.PLACEHOLDER_NODE, creator.getPlaceHolderNode());
        result.set(Key.CHARACTER_STYLE, creator.getCharacterStyle());
        return result;
    }

    /**
     * This overload opens the dialog with nothing preselected by passing the no-preselection
     * sentinels.
     */
    public static ResultMap<Key> showDialog(UIContext uiContext, CharacterStyle[] characterStyles,
            CharacterStyle selectedCharacterStyle, Data defaultIfNoPublishingScript) {
        return showDialog(uiContext, characterStyles, selectedCharacterStyle, defaultIfNoPublishingScript,
                Long.MIN_VALUE, null);
    }

    private PlaceHolderDialogCreator(UIContext uiContext, CharacterStyle[] characterStyles,
            CharacterStyle selectedCharacterStyle, @NotNull Data defaultIfNoPublishingScript) {
        super(uiContext, defaultIfNoPublishingScript);

        styleField = new ListSelectionField(characterStyles);
        // A null style leaves the field's selection as the list model sets it.
        if (selectedCharacterStyle != null)
            styleField.getOriginalModel().setSelectedItem(selectedCharacterStyle);

        addFieldRow(UIText.DE("Platzhalter:"));
        addRow(UIText.DE("Zeichenformatierung:"), styleField, false);
    }

    @Override
    protected void checkSelectedObject(Object selectedObject) throws SelectionException {
        // The tree also offers the publishing nodes themselves. Picking one of them, or nothing at
        // all (null fails instanceof), is rejected with a message, so only placeholder rows can be
        // confirmed.
        if (!(selectedObject instanceof PlaceHolderEntry))
            throw new SelectionException(UIText.DE("Bitte wählen Sie einen Platzhalter aus!"));
    }

    @Override
    protected void fillSelectionFieldModel(DefaultTreeSelectionFieldModel model, final UIContext uiContext) {
        loadNodes();
        // The root is a private sentinel compared by identity, so it cannot clash with a real node
        // or placeholder.
        final Object root = new Object();
        // The tree has three levels: the sentinel root, the publishing nodes from nodes, and each
        // node's PlaceHolderEntry list. getParent maps an entry to its node and any other non-root
        // object to the root. Entries are leaves, so they report zero children and -1 for any
        // index lookup. For example, a book with two embedded libraries gives the root three
        // children, and a library with four placeholders gives that library four children.
        AbstractPublishingNodeTreeViewModel treeViewModel = new AbstractPublishingNodeTreeViewModel(root) {
            @Override
            public Object getParent(Object node) {
                if (node == root)
                    return null;
                else if (node instanceof PlaceHolderEntry) {
                    return ((PlaceHolderEntry) node).getNode();
                } else {
                    return root;
                }
            }

            @Override
            public Object getChild(Object parent, int index) {
                if (parent == root)
                    return nodes.get(index);
                else
                    return placeHoldersByNode.get(parent).get(index);
            }

            @Override
            public int getChildCount(Object parent) {
                if (parent == root)
                    return nodes.size();
                else if (parent instanceof PlaceHolderEntry)
                    return 0;
                else
                    return placeHoldersByNode.get(parent).size();
            }

            @Override
            public int getIndexOfChild(Object parent, Object child) {
                if (parent == root)
                    return nodes.indexOf(child);
                else if (parent instanceof PlaceHolderEntry)
                    return -1;
                else
                    return placeHoldersByNode.get(parent).indexOf(child);
            }

        };
        model.add(treeViewModel, treeViewModel, new NodeFormatModel(), treeViewModel, UIText.NIL, Symbol.NIL,
                UIText.NIL, false);
    }

    private CharacterStyle getCharacterStyle() {
        return (CharacterStyle) styleField.getSelectedItem();
    }

    /** Null while no placeholder is chosen (e.g. the dialog closed with Escape before one was). */
    private TreeDataNode getPublishingNode() {
        return getSelectedObject() == null ? null : getSelectedObject().getNode();
    }

    private AbstractDOMNode getPlaceHolderNode() {
        return getSelectedObject() == null ? null : getSelectedObject().getElement();
    }

    /**
     * Searches nodes for the object ID and then that node's placeholders for the element ID, both
     * linearly with the first match winning. If either is not found, the method returns without
     * changing the selection.
     */
    private void selectPlaceHolder(long nodeID, UUID elementID) {
        TreeDataNode selectNode = null;
        for (TreeDataNode node : nodes) {
            if (node.getObjectID() == nodeID) {
                selectNode = node;
                break;
            }
        }
        if (selectNode == null)
            return;
        List<PlaceHolderEntry> phList = placeHoldersByNode.get(selectNode);
        if (phList == null)
            return;
        PlaceHolderEntry selectPH = null;
        for (PlaceHolderEntry placeHolder : phList) {
            if (placeHolder.getElement().getElementID().equals(elementID)) {
                selectPH = placeHolder;
                break;
            }
        }
        if (selectPH != null)
            selectObject(selectPH);
    }

    private void loadNodes() {
        // Both collections are replaced on each call, so a refill starts over instead of appending
        // to earlier results.
        nodes = new ArrayList<>();
        placeHoldersByNode = new HashMap<>();
        TreeDataNode node = PublishingEditorActions.getPublishingNode(getUiContext());
        nodes.add(node);
        // Only a book node pulls in its embedded libraries from the server. If that request fails,
        // the error is shown and the tree continues with the book alone.
        if (EqualsAndHashCodeUtil.equals(node.getNodeID(), NodeIDs.BOOK)) {
            try {
                PublishingServlet publishingServlet = ServletAccess.get(PublishingServlet.class);
                nodes.addAll(publishingServlet.readEmbeddedLibraries(node.getObjectID()));
            } catch (ServerAccessException e) {
                ServerAccessUIUtil.showErrorMessage(getUiContext(), e);
            }
        }
        // Every node gets an entry in the map, even one whose script cannot be read, and the tree
        // model's map lookups rely on this.
        for (TreeDataNode n : nodes) {
            List<PlaceHolderEntry> phs = loadPlaceHolders(n);
            placeHoldersByNode.put(n, phs);
        }
    }

    private List<PlaceHolderEntry> loadPlaceHolders(TreeDataNode node) {
        try {
            // Loads the node's script resource and walks the whole tree below its UI root element.
            Script script = (Script) ResourceManager.getInstance().readResource(getUiContext(), node,
                    AbstractScriptETLProcess.SCRIPT_RESOURCE_CREATOR);
            AbstractDOMNode rootNode = script.getRootElementUI();
            Iterator<AbstractDOMNode> allNodes = rootNode.getTreeIterator();

            // filter only those relevant for publishing
            Iterator<AbstractDOMNode> filtered = new IteratorUtil.FilterIterator<AbstractDOMNode>(allNodes) {
                @Override
                public boolean accept(AbstractDOMNode node) {
                    return node instanceof InputFieldElement
                            && PublishingScriptContainer.isValidPublishingDataType(((InputFieldElement) node).getStaticDataType());
                }
            };

            List<PlaceHolderEntry> placeHolders = new ArrayList<>();
            while (filtered.hasNext()) {
                AbstractDOMNode element = filtered.next();
                placeHolders.add(new PlaceHolderEntry(node, element));
            }
            // Placeholders are sorted by display text in locale order.
            placeHolders.sort(PlaceHolderEntry.comparator);
            return placeHolders;
        } catch (ServerAccessException ignored) {
            return Collections.emptyList();
        } catch (IOException | LicenseException e) {
            LNExceptionDialogCreator
                    .newDialog(getUiContext())
                    .withTitle(UIText.DE("Platzhalter"))
                    .withMessage(LNException.getMessageDataFrom(e))
                    .withThrowable(e)
                    .show();
            return Collections.emptyList();
        }
    }

    /**
     * Each tree row for one placeholder pairs the DOM element with the publishing node it came
     * from, so a chosen row yields both. Symbol, row format and text all come from the element, so
     * the row is shown like that element.
     */
    static class PlaceHolderEntry implements FormatableNode {
        /**
         * Compares display texts with the collator from the translation service rather than by raw
         * character codes.
         */
        static final Comparator<PlaceHolderEntry> comparator = (ph1, ph2) -> UILocaleManager.getTranslationService()
                .getCollator().compare(ph1.toString(), ph2.toString());

        private final TreeDataNode node;
        private final AbstractDOMNode element;

        private PlaceHolderEntry(TreeDataNode node, AbstractDOMNode element) {
            this.node = node;
            this.element = element;
        }

        @NotNull
        @Override
        public Symbol getSymbol() {
            return element.getSymbol();
        }

        @Override
        public int getRowFormatID() {
            return element.getRowFormatID();
        }

        @Override
        public String toString() {
            return element.toString();
        }

        private TreeDataNode getNode() {
            return node;
        }

        private AbstractDOMNode getElement() {
            return element;
        }
    }

    /**
     * These are the keys of the ResultMap returned by showDialog.
     */
    public enum Key {
        PUBLISHING_NODE,
        PLACEHOLDER_NODE,
        CHARACTER_STYLE
    }
}

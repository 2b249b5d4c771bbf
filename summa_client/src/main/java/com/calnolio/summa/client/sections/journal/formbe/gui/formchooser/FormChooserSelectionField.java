/*
 * Provides a drop-down tree field for picking a form from the tree of a FormChooserExplorerModel,
 * built for one time level and financial area. After the no-argument constructor,
 * initSelectionField must install the model, because every selection call below goes through
 * getTreeSelectionFieldModel(). The nested model accepts only FormChooserNode objects of type 3 as
 * a selection. It also looks nodes up by type, label and parent instead of by identity, so a node
 * from another tree instance can still select its matching path.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui.formchooser;

import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldModelIterator;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.HashSet;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;

public class FormChooserSelectionField
    extends TreeSelectionField
{
    /**
     * Creates an empty instance which minimally has to be initialized using
     * {@link #initSelectionField(TimeLevelTreeDataNode, FinancialAreaTreeDataNode)}.
     */
    public FormChooserSelectionField()
    {
        // Popup size is stored per user under this key, and the popup opens with every branch
        // expanded so form nodes are visible at once.
        UserViewConfigSelectionFieldPopupSizeController sizeController =
            new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeFormChooser",
                                                                getUIScaleContext());
        setPopupSizeController(sizeController);
        setExpandAllOnPopupShow(true);
    }
    
    public void initSelectionField(TimeLevelTreeDataNode timeLevel,
                                   FinancialAreaTreeDataNode financialArea)
    {
        // Each call replaces the whole model, so any earlier selection is dropped; the third
        // context argument is left null here.
        FormChooserExplorerModel explorerModel =
            new FormChooserExplorerModel(new FormChooserContext(timeLevel, financialArea, null));
        setTreeSelectionFieldModel(new FormChooserSelectionModel(explorerModel));        
    }
    
    public void setSelectedFormChooserNode(FormChooserNode node)
    {
        // toTreePath matches by type, label and parent; when nothing matches, the EMPTY path is
        // what gets passed to setSelection.
        TreeSelectionFieldTreePath path =
            getTreeSelectionFieldModel().toTreePath(node);
        getTreeSelectionFieldModel().setSelection(path);
    }
    
    public FormChooserNode getSelectedFormChooserNode()
    {
        // Returns null both when nothing is selected and when the selected path resolves to an
        // object that is not a FormChooserNode.
        TreeSelectionFieldTreePath selectionTreePath = getTreeSelectionFieldModel().getSelection();
        FormChooserNode ret = null;
        if (selectionTreePath != null) {
            Object o = getTreeSelectionFieldModel()
                .toObject(selectionTreePath);
            ret = o instanceof FormChooserNode ? (FormChooserNode)o : null;
        }
        return ret;
    }
    
    /**
     * Constrains the selectable paths to those pointing to form {@link FormChooserNode}s.
     */
    private static class FormChooserSelectionModel
        extends DefaultTreeSelectionFieldModel
    {
        /**
         * @see DefaultTreeSelectionFieldModel#DefaultTreeSelectionFieldModel(TreeExplorerModel, NodeFormatModel, String, boolean)
         */
        public FormChooserSelectionModel(FormChooserExplorerModel explorerModel)
        {
            super(explorerModel, new NodeFormatModel(), null, true);
            // The validator receives each candidate path and rejects it by throwing
            // SelectionException with a German user message unless it resolves to a
            // FormChooserNode whose type is 3, so folders and other node kinds cannot be chosen.
            setSelectionValidator((path) -> {
                Object object = toObject(path);
                try {
                    // type 3 denotes a form node
                    if (object instanceof FormChooserNode &&
                        ((FormChooserNode)object).getType() == 3) {
                        return;
                    }
                    throw new SelectionException((Data) UIText.DE("Bitte wählen Sie ein Formular aus"));
                } catch (SelectionException ex) {
                    // asSelectionException returns its argument unchanged, so the caller sees the
                    // same exception that was thrown above.
                    throw asSelectionException(ex);
                }
            });
        }
        
        /**
         * @see com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel#setSelection(com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath)
         */
        @Override
        public void setSelection(TreeSelectionFieldTreePath treePath)
        {
            super.setSelection(treePath);
        }

        /**
         * @see com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel#toTreePath(java.lang.Object)
         */
        @Override
        public TreeSelectionFieldTreePath toTreePath(Object object) {
            // nodes are matched by type, label and parent instead of identity;
            // the first matching path is returned.
            TreeSelectionFieldTreePath ret = TreeSelectionFieldTreePath.EMPTY;
            // Any object that is not a FormChooserNode, including null, yields the EMPTY path.
            if (object instanceof FormChooserNode) {
                FormChooserNode filterNode = (FormChooserNode) object;
                // Walks the paths this model produces and stops at the first match, so if two
                // nodes share type, label and parent, the earlier one in iteration order wins.
                for (TreeSelectionFieldModelIterator
                    it = new TreeSelectionFieldModelIterator(false, this, 0,
                                                             true, new HashSet<Object>());
                    it.hasNext();)
                {
                    TreeSelectionFieldTreePath treePath = it.next();
                    FormChooserNode curNode = treePath.getTreePath().getLastPathComponent() instanceof FormChooserNode
                                         ? (FormChooserNode) treePath.getTreePath().getLastPathComponent()
                                         : null;
                    if (curNode != null) {
                        // A path matches only if all three agree: same type, labels equal under
                        // the display-string comparison, and parents equal by Util.equals. For
                        // example, a type-3 node "Budget" under parent P matches another type-3
                        // "Budget" under P, but not one under a different parent.
                        if (curNode.getType() == filterNode.getType()
                            && DisplayDataFormatContextManager.equalDisplayStrings(filterNode.getLabel(), curNode.getLabel())
                            && Util.equals(filterNode.getParent(), curNode.getParent()))
                        {
                            ret = treePath;
                            break;
                        }
                    }
                }

            }
            
            return ret;
        }

        private static SelectionException asSelectionException(SelectionException ex) {
            return ex;
        }
    }
}

/*
 * Offers a tree of script nodes from the script section data model and accepts only a selection of
 * a licensed script, or an empty one. One of the initSelectionField overloads must run before the
 * field is used, because only they install the tree selection field model; all of them end in the
 * SelectionModel variant. That variant wraps the shared view model in a sorted tree table model,
 * attaches the validator and routes the chosen object to the given selection model. activate and
 * deactivate start and stop the view model together with the field.
 */
package com.calnolio.summa.client.widgets;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.DefaultSelectionModel;
import com.calnolio.lisa.selection.PanelSelectionModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.selection.SelectionModel;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.summa.shared.communication.datamodel.ScriptSectionDataModelGenerator;

import ln.base_data.i18n.UIText;
import ln.base_util.Util;

public class ScriptNodeSelectionField extends TreeSelectionField
{
    /**
     * Built once in the constructor and wrapped by a new SortedLNTreeTableModel on each
     * initSelectionField call; its lifecycle follows the field's activate and deactivate.
     */
    private	final TreeViewModel scriptNodeViewModel;


    public ScriptNodeSelectionField()
    {
        this.scriptNodeViewModel = new TreeViewModel(DataModelAccess.get(ScriptSectionDataModelGenerator.class));
    }

    public void initSelectionField(PanelModel panelModel, String fieldId)
    {
        initSelectionField(new PanelSelectionModel(panelModel, fieldId));
    }

    public void initSelectionField()
    {
        initSelectionField(new DefaultSelectionModel());
    }

    /**
     * The popup size is stored in the user view config under its own key, so it is remembered
     * separately from other selection fields.
     */
    public void initSelectionField(SelectionModel selectionModel)
    {
        setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeScriptNode", getUIScaleContext()));

        final DefaultTreeSelectionFieldModel delegator = new DefaultTreeSelectionFieldModel(new SortedLNTreeTableModel(scriptNodeViewModel), new NodeFormatModel(), null, true);
        delegator.setSelectionValidator(treePath -> {
            // An empty path passes validation, so the field can always be cleared.
            if (TreeSelectionFieldTreePath.EMPTY.equals(treePath))
            {
                return;
            }

            final Object o = delegator.toObject(treePath);
            // Only identifiable views whose delegate class is the script node class go on to the
            // license check; any other node, such as a folder, falls through to the generic
            // "choose a script" error.
            if (o instanceof IdentifiableView && Util.equals(((IdentifiableView)o).getDelegateClass(), "com.calnolio.summa.database.model.script.ScriptNode"))
            {
                // A node without a Boolean isLicensed user object is accepted without a license
                // check; only an explicit false is rejected.
                if (((IdentifiableView)o).getUserObject("isLicensed") instanceof Boolean)
                {

                    if (! (Boolean)((IdentifiableView)o).getUserObject("isLicensed"))
                    {
                        throw new SelectionException(UIText.DE("Das Skript kann nicht ausgef\u00fchrt werden. Die Seriennummer stimmt nicht mit der Seriennummer Ihrer Installation \u00fcberein."));
                    }
                }
                return;
            }

            throw new SelectionException(UIText.DE("Bitte w\u00e4hlen Sie ein Skript!"));
        });

        delegator.setObjectSelectionDelegate(selectionModel);
        setTreeSelectionFieldModel(delegator);
    }

    @Override
    public void activate()
    {
        // The view model is started before the field and stopped after it, so the field is never
        // active on a stopped view model.
        scriptNodeViewModel.activate();
        super.activate();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        scriptNodeViewModel.deactivate();
    }
}

/*
 * Shows a detail-panel tab with a list editor for a dimension's chosen attributes and a combo box
 * for picking which attribute supplies the element name, keeping both in step with the section
 * model. initDPSection wires the editor model, the attribute tree field and the combo model, and
 * subscribes one shared listener to the model's "attributeList" and "elementNameAttribute"
 * properties. activate refreshes the dimension type and combo items, and only then subscribes to
 * the combo's "selectionChanged" so the user's pick is written back to "elementNameAttribute".
 * deactivate drops only that combo subscription.
 */
package com.calnolio.summa.client.sections.biintegration;

import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.sarah.shared.datamodel.attribute.ReservedAttribute;
import com.calnolio.summa.shared.biintegration.DimensionAttributeContainer;
import com.calnolio.summa.shared.biintegration.DimensionAttributeTreeDataNode;
import com.calnolio.summa.shared.biintegration.DimensionType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

class ElementNameAttributeTab extends DPSectionTab
{
    /**
     * Assigned in initDPSection, and every other method reads it, so initDPSection must run before
     * activate or any listener callback.
     */
    private DPSectionModel dpSectionModel;
    private final DimensionAttributeTreeSelectionField dimensionAttributeSelectionField = new DimensionAttributeTreeSelectionField();
    private final ListEditor attributeListEditor = new ListEditor();
    private final LNLabel elementNameLabel = LNLabel.createCaption(UIText.DE("Elementname:"));
    private final ListSelectionField elementNameSelectionField = new ListSelectionField();
    private final DefaultLNComboBoxModel elementNameComboBoxModel = new DefaultLNComboBoxModel();
    
    ElementNameAttributeTab()
    {
        super(UIName.DE("Attribute"));
    }
    
    @Override
    protected void initDPSection(DPSection dpSection)
    {
        dpSectionModel = dpSection.getDPSectionModel();
                
        DimensionAttributeListEditorModel model = new DimensionAttributeListEditorModel(dpSectionModel, dimensionAttributeSelectionField, true);
        attributeListEditor.setModel(model);
        dimensionAttributeSelectionField.initSelectionField();
        
        elementNameSelectionField.setModel(elementNameComboBoxModel);
        elementNameSelectionField.setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController(
                "selectionFieldPopupSizeBIIElementname", getUIScaleContext()));
                
        // deactivate removes only the combo's listener, so these two model subscriptions stay
        // active while the tab is inactive.
        dpSectionModel.getPropertyChangeFacade().addPropertyChangeListener("attributeList", propertyChangeListener);
        dpSectionModel.getPropertyChangeFacade().addPropertyChangeListener("elementNameAttribute", propertyChangeListener);
        
        syncDimensionType();
    }
    
    @Override
    protected void activate()
    {
        // No listener watches "dimensionType", so each activation re-reads it to catch changes
        // made while the tab was hidden.
        syncDimensionType();
        updateElementNameItems();
        
        elementNameSelectionField.activate();

        // Added after updateElementNameItems, so the items and selection set during activation are
        // not echoed back into the model by this listener.
        elementNameComboBoxModel.getPropertyChangeFacade().addPropertyChangeListener("selectionChanged", propertyChangeListener);
    }
        
    @Override
    protected void deactivate()
    {
        elementNameSelectionField.deactivate();
        elementNameComboBoxModel.getPropertyChangeFacade().removePropertyChangeListener("selectionChanged", propertyChangeListener);
    }
    
    @Override
    protected void initUI()
    {
        FormLayout contentPanelLayout = getContentPanelLayout();
        // The attribute editor spans both columns of row 0, above the label and combo that share
        // row 1.
        contentPanelLayout.add(0, 0, 2, 1, attributeListEditor);

        contentPanelLayout.add(0, 1, elementNameLabel, FormLayout.LABEL_WEST);
        contentPanelLayout.add(1, 1, elementNameSelectionField);
    }
    
    private void syncDimensionType()
    {
        dimensionAttributeSelectionField.setDimensionType((DimensionType) dpSectionModel.get("dimensionType"));
    }
    
    private void updateElementNameItems()
    {
        // The list must be non-null, or the loop below throws a NullPointerException.
        List<DimensionAttributeContainer> selectedAttributes = (List) dpSectionModel.get("attributeList");
        List<DimensionAttributeTreeDataNode> selectionItems = new ArrayList<>();
        // The reserved user-dependent model locale entry is always the first item, ahead of any
        // attribute. For example, attributes [A allowed, B not allowed] give the items [locale,
        // A].
        selectionItems.add(new DimensionAttributeTreeDataNode((new DimensionAttributeContainer(
                ReservedAttribute.USER_DEPENDENT_MODEL_LOCALE))));
        for (DimensionAttributeContainer selectedAttribute : selectedAttributes)
        {
            if (selectedAttribute.isAllowedAsElementName())
            {
                selectionItems.add(new DimensionAttributeTreeDataNode(selectedAttribute));
            }
        }

        // A fresh node wraps whatever container the model holds, even if that container is not
        // among the items just built.
        DimensionAttributeTreeDataNode selectedItem = new DimensionAttributeTreeDataNode((DimensionAttributeContainer) dpSectionModel.get("elementNameAttribute"));
        
        // The items are replaced before the selection is set, so the selection applies to the new
        // list.
        elementNameComboBoxModel.setItemList(selectionItems);
        elementNameComboBoxModel.setSelectedItem(selectedItem);
    }
    
    private PropertyChangeListener propertyChangeListener = new PropertyChangeListener()
    {
        @Override
        public void propertyChange(PropertyChangeEvent e)
        {
            // One listener serves both the model properties and the combo's "selectionChanged",
            // told apart by property name.
            if (e.getPropertyName().equals("attributeList"))
            {
                updateElementNameItems();
            }
            else if (e.getPropertyName().equals("elementNameAttribute"))
            {
                // An outside change to the element name only moves the combo's selection and
                // leaves its items as they are.
                elementNameComboBoxModel.setSelectedItem(new DimensionAttributeTreeDataNode(
                        (DimensionAttributeContainer) dpSectionModel.get("elementNameAttribute")));
            }
            else if (e.getPropertyName().equals("selectionChanged"))
            {
                // The cast relies on every combo item being a DimensionAttributeTreeDataNode, as
                // updateElementNameItems builds them, and the stored value is the unwrapped
                // container.
                dpSectionModel.set("elementNameAttribute", ((DimensionAttributeTreeDataNode) elementNameSelectionField.getSelectedItem()).getContainer());
            }
        }
    };
}

/*
 * Properties section of the detail panel for a calculated position: a general panel with type
 * label, name, symbol and row format, followed by a calculation-delegate part chosen from the
 * container stored under "KEY_calculationDelegate". initDPSection creates the model-bound fields
 * and then builds the layout; activate and deactivate switch the subcomponents on and off and add
 * or remove the listener on the delegate key. When that key changes, refreshDelegatePanel either
 * replaces the delegate panel or refreshes the existing one. The nested controller offers this
 * section as the only section when a new position is created and hands the delegate container and
 * creation callback to the section model.
 */
package com.calnolio.summa.client.sections.position.properties.calculated;

import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.LocalizableFieldModel;
import com.calnolio.lisa.panelwidgets.LocalizableNameField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.RowFormatChooser;
import com.calnolio.lisa.widgets.SymbolChooser;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.sections.attribute.PanelLocalizableNameDataModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.sections.position.PositionUserActions;
import com.calnolio.summa.shared.container.calculatedposition.CalculationDelegateContainer;

import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CalculatedPositionPropertiesDPSection extends NonScrollingDPSection {
    private final FormPanel generalPanel = new FormPanel((Data) UIText.DE("Allgemein"), true);
    private LocalizableNameField nameField;
    private SymbolChooser symbolChooser;
    private RowFormatChooser rowFormatChooser;
    private CalculationDelegateCell delegatePanel;
    private final VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);

    private PanelTypeLabel typeLabel;

    @Override
    public void initDPSection() {
        // The name, symbol and row format fields are bound to the model keys "name", "symbol" and
        // "rowFormatID", and must exist before buildLayout adds them.
        LocalizableFieldModel fieldModel = new PanelLocalizableNameDataModel(model, "name", AttributableDimensionType.VALUEHOLDER);
        nameField = new LocalizableNameField(fieldModel, context);
        symbolChooser = new SymbolChooser((byte) 3, model, "symbol");
        rowFormatChooser = new RowFormatChooser(model, "rowFormatID");

        buildLayout();
    }

    @Override
    public void activate() {
        // typeLabel is created in buildLayout, so initDPSection has to run before activate.
        nameField.activate();
        if (delegatePanel != null) {
            delegatePanel.activate();
        }
        typeLabel.activate();

        // The listener is active only between activate and deactivate, so delegate changes made
        // while the section is inactive do not rebuild the panel.
        model.getPropertyChangeFacade().addPropertyChangeListener("KEY_calculationDelegate", delegateChangeListener);
    }

    @Override
    public void requestFocus() {
        // the name field is no good choice to set the initial focus of the detail panel. Set it to the delegate.
        if (delegatePanel instanceof TimeSeriesCalculationDPSectionTab) {
            // give the focus delayed to the time series tab.
            SwingUtilities.invokeLater(() -> delegatePanel.requestFocus());
        } else {
            // For every other delegate panel the section's default focus handling applies.
            super.requestFocus();
        }
    }

    @Override
    public void deactivate() {
        nameField.deactivate();
        if (delegatePanel != null) {
            delegatePanel.deactivate();
        }
        typeLabel.deactivate();
        model.getPropertyChangeFacade().removePropertyChangeListener("KEY_calculationDelegate", delegateChangeListener);
    }

    public Class getDPSectionModelClass() {
        return CalculatedPositionPropertiesDPSectionModel.class;
    }

    @Override
    @NotNull
    public Data getTitle() {
        return (Data) UIText.DE("Eigenschaften");
    }

    @Override
    public void setUsableComponents(boolean usable) {
        if (delegatePanel != null) {
            // The usable state is also kept on generalPanel, which refreshDelegatePanel reads so a
            // newly created delegate panel starts with the same editability.
            delegatePanel.setEditable(usable);
        }
        generalPanel.setUsable(usable);
    }

    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[]{new ChangeEventDetailPanelTitleComponent(context)};
    }

    @Nullable
    public HelpID getHelpID() {
        // Requires a container under the key; buildLayout calls this for new elements as well.
        return ((CalculationDelegateContainer) model.get("KEY_calculationDelegate")).getHelpId();
    }

    private void buildLayout() {
        // Clears every row so the layout can be rebuilt from scratch.
        removeAll();

        symbolChooser.setMinimumSize(new Dimension(250, 0));
        rowFormatChooser.setMinimumSize(new Dimension(250, 0));

        // Rows run type 0, name 1, symbol 2, formatting 3, and the delegate places its own entry
        // at row 4.
        int row = 0;
        // "isNewCreated" must hold a non-null Boolean; only the creation variant of the type label
        // receives a help id.
        if ((Boolean) model.get("isNewCreated")) {
            typeLabel = PanelTypeLabel.createForElementCreation(getDetailPanelContext(), getHelpID());
        } else {
            typeLabel = PanelTypeLabel.createForElementConfigurationWithURIPath(getDetailPanelContext());
        }
        typeLabel.setModelAndKey(model, "elementType", "oid");
        generalPanel.add(0, 0, LNLabel.createCaption((Data) UIText.DE("Typ:")), FormPanel.WEST);
        generalPanel.add(1, row, 2, 1, typeLabel, FormPanel.HORIZONTAL_FILL);

        generalPanel.add(0, ++row, LNLabel.createCaption((Data) UIText.DE("Name:")), FormPanel.NORTHWEST);
        generalPanel.add(1, row, 2, 1, nameField, FormPanel.HORIZONTAL_FILL);

        generalPanel.add(0, ++row, LNLabel.createCaption((Data) UIText.DE("Symbol:")));
        generalPanel.add(1, row, 2, 1, symbolChooser);

        generalPanel.add(0, ++row, LNLabel.createCaption((Data) UIText.DE("Formatierung:")));
        generalPanel.add(1, row, rowFormatChooser);

        generalPanel.addColToFillIfSpaceAvailable(nameField);
        // The name field takes spare width and may shrink with a crunch value of 20.
        generalPanel.setRowToCrunchIfNecessary(nameField, 20);

        layout.addRow(generalPanel);

        // refreshDelegatePanel adds the component of a newly created panel itself; only when the
        // same panel is kept does its component, dropped by removeAll, need to be added again,
        // otherwise it would appear twice.
        CalculationDelegateCell previousDelegatePanel = delegatePanel;
        refreshDelegatePanel();
        if (delegatePanel != null) {
            delegatePanel.addComponentIntoGeneralPanel(generalPanel, ++row);
            if (delegatePanel == previousDelegatePanel && delegatePanel.getComponent() != null) {
                layout.addRow(delegatePanel.getComponent());
            }
        }
    }

    private void refreshDelegatePanel() {
        CalculationDelegateContainer calculationDelegateContainer = getCalculationDelegate();

        // The choice depends on whether the current panel holds a container, not on the model
        // value: on the first call, or when the panel holds none, the panel is replaced; otherwise
        // it is refreshed in place.
        CalculationDelegateContainer existingDelegateContainer = delegatePanel != null ? delegatePanel.getContainer() : null;
        if (existingDelegateContainer == null) {
            // There is no panel/delegate yet. Create a new one according the container.
            if (delegatePanel != null && delegatePanel.getComponent() != null) {
                // The old component is removed before the new panel is created so only one
                // delegate row stays in the layout.
                remove(delegatePanel.getComponent());
            }
            delegatePanel = CalculationDelegateCell.create(this, calculationDelegateContainer);
            delegatePanel.setEditable(generalPanel.isUsable());
            if (delegatePanel.getComponent() != null) {
                layout.addRow(delegatePanel.getComponent());
            }
            // Lays the section out again after components were added or removed.
            validate();
        } else {
            // The existing panel has to be refreshed with the new delegate data.
            delegatePanel.refresh();
            // After the refresh, the panel's container is written back into the model under the
            // same key.
            model.set("KEY_calculationDelegate", delegatePanel.getContainer());
        }
    }

    private CalculationDelegateContainer getCalculationDelegate() {
        return (CalculationDelegateContainer) model.get("KEY_calculationDelegate");
    }

    /**
     * Reacts only to the delegate key; it is added in activate and removed in deactivate.
     */
    private PropertyChangeListener delegateChangeListener = event -> {
        if (event.getPropertyName().equals("KEY_calculationDelegate")) {
            // sth. of the delegate has changed. This must be reflected in the panel layout.
            refreshDelegatePanel();
        }
    };

    /**
     * Controller for creating a new calculated position. It returns only this section class
     * whatever the domain element is.
     */
    public static class NewPositionDetailPanelController extends AbstractDetailPanelController {
        private CalculationDelegateContainer calculationDelegate;
        private final PositionUserActions.CreateAndSelectCallback createAndSelectCallback;

        public NewPositionDetailPanelController(CalculationDelegateContainer calculationDelegate, PositionUserActions.CreateAndSelectCallback createAndSelectCallback) {
            this.calculationDelegate = calculationDelegate;
            this.createAndSelectCallback = createAndSelectCallback;
        }

        public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object domainElement) {
            return Collections.singletonList(CalculatedPositionPropertiesDPSection.class);
        }

        /**
         * The section model must be a CalculatedPositionPropertiesDPSectionModel, since both calls
         * cast to it; they pass on the delegate container and creation callback given to the
         * constructor.
         */
        @Override
        public void configureDPSectionModel(DPSectionModel sectionModel, boolean editable) {
            ((CalculatedPositionPropertiesDPSectionModel) sectionModel).setDelegateContainer(calculationDelegate);
            ((CalculatedPositionPropertiesDPSectionModel)sectionModel).setCreateCallback(createAndSelectCallback);
        }
    }
}

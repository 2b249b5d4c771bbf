/*
 * Detail panel section in which the user picks the separation line type of an empty position. The
 * section model stores the type as a byte under a mode key, while a combo box model holds
 * SeparationLine values, and two listeners translate between them, one for each direction.
 * initDPSection builds the layout, fills and wires the combo box, registers both listeners and
 * then copies the model's current mode into the selection. The nested subclass turns on create
 * mode, which changes the type label and tells the section model that a new position is being
 * created.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.combobox.MutableLNComboBoxModel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.summa.shared.positionelement.SeparationLine;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

/**
 * This is the first section for an <b>empty</b> line.<br>
 * Here you can choose the line type of the emptyPosition.
 */
public class EmptyPositionDPSection extends NonScrollingDPSection {

    /** The key that is used to access the empty position mode. */
    private static final String MODE_KEY = "emptyPositionMode";

    /**
     * Holds all the widgets; setUsableComponents enables or disables it as a whole.
     */
    private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);
    private final ListSelectionField lineTypeField = new ListSelectionField();
    private final MutableLNComboBoxModel lineTypeModel = new DefaultLNComboBoxModel();

    /**
     * Created in buildLayout, so activate and deactivate, which both use it, need initDPSection to
     * have run first.
     */
    private PanelTypeLabel positionTypeLabel;

    /** This propertyChangeListener synchronizes the lineTypeModel with the emptyPositionMode in the DPSectionModel. */
    private final PropertyChangeListener lineTypeListener = new PropertyChangeListener() {

        /** {@inheritDoc} */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Maps the selected line type to the stored byte; for example, choosing DOUBLELINE
            // stores (byte) 4. A selection that is none of the four known values leaves the model
            // unchanged.
            if (lineTypeModel.getSelectedItem() == SeparationLine.WHOLELINE) {
                model.set(MODE_KEY, (byte) 1);
            } else if (lineTypeModel.getSelectedItem() == SeparationLine.HALFLINE) {
                model.set(MODE_KEY, (byte) 2);
            } else if (lineTypeModel.getSelectedItem() == SeparationLine.SEVERALLINE) {
                model.set(MODE_KEY, (byte) 3);
            } else if (lineTypeModel.getSelectedItem() == SeparationLine.DOUBLELINE) {
                model.set(MODE_KEY, (byte) 4);
            }
        }
    };

    /** This propertyChangeListener synchronizes the emptyPositionMode with the lineTypeField in the panel. */
    private final PropertyChangeListener modeListener = new PropertyChangeListener() {

        /** {@inheritDoc} */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Called only for changes of the mode key, because registerListeners registers it for
            // that key alone.
            syncLineTypeSelection();
        }
    };

    /** {@inheritDoc} */
    @Override
    public void setDPSectionModel(DPSectionModel model) {

        // The model must be an EmptyPositionDPSectionModel, or this cast fails. Create mode is set
        // before the superclass installs the model.
        EmptyPositionDPSectionModel emptyPositionDPSectionModel = (EmptyPositionDPSectionModel) model;
        emptyPositionDPSectionModel.setCreateMode(isCreateNewPosition());

        super.setDPSectionModel(model);
    }

    /**
     * The Model class
     * @return The model class.
     */
    public Class getDPSectionModelClass() {
        return EmptyPositionDPSectionModel.class;
    }

    @Override
    public Data getTitle() {
        return UIText.DE("Eigenschaften");
    }

    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[] { new ChangeEventDetailPanelTitleComponent(context) };

    }

    @Override
    public void deactivate() {
        super.deactivate();
        positionTypeLabel.deactivate();
    }

    @Override
    public void activate() {
        super.activate();
        positionTypeLabel.activate();
    }

    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("EmptyPositionDPSection");
    }

    @Override
    public void initDPSection() {

        // The layout has to come first because it creates positionTypeLabel, which is bound to the
        // model at the end of this method.
        buildLayout();

        lineTypeModel.setItemList(Arrays.asList(SeparationLine.values()));
        lineTypeField.setModel(lineTypeModel);
        registerListeners();
        // Sets the first selection from the mode stored in the model, after the listeners are
        // registered; later model changes reach the field through modeListener.
        syncLineTypeSelection();

        positionTypeLabel.setModelAndKey(model, "key_type", "oid");
    }

    @Override
    public void setUsableComponents(boolean usable) {
        generalPanel.setUsable(usable);
    }

    /**
     * Whether this section creates a new empty position.
     * @return true if we have a new EmptyPosition
     */
    protected boolean isCreateNewPosition() {
        return false;
    }

    /**
     * This method builds the Layout for the EmptyPositionDPSection
     */
    private void buildLayout() {

        // Sets a minimum width of 320 pixels and passes -1 as the height.
        generalPanel.setMinimumSize(new Dimension(320, -1));
        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        FormLayout layout = FormLayout.createDefault(generalPanel);

        layout.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.WEST);

        // In create mode the label is built for element creation and gets this section's help ID;
        // otherwise it shows the element's configuration with its URI path.
        if (isCreateNewPosition()) {
            positionTypeLabel = PanelTypeLabel.createForElementCreation(getDetailPanelContext(), getHelpID());
        } else {
            positionTypeLabel = PanelTypeLabel.createForElementConfigurationWithURIPath(getDetailPanelContext());
        }
        layout.add(1, 0, 2, 1, positionTypeLabel, FormLayout.HORIZONTAL_FILL);

        layout.add(0, 1, LNLabel.createCaption(UIText.DE("Zeilentyp:")), FormLayout.LABEL_WEST);
        layout.setRowToCrunchIfNecessary(0, 15);
        layout.add(1, 1, lineTypeField, FormAlignment.HORIZONTAL_FILL);
        // Column 2 holds an empty inner panel and is the column set to take spare width.
        layout.add(2, 1, new InnerFormPanel());
        layout.addColumnToFillIfSpaceAvailable(2);

        // The general panel is added as the only row of the detail panel's vertical flow layout.
        VerticalFormFlowLayout.createForDetailPanel(this).addRow(generalPanel);
    }

    /**
     * Add the required listeners.
     */
    private void registerListeners() {
        lineTypeModel.getPropertyChangeFacade().addPropertyChangeListener(lineTypeListener);
        model.getPropertyChangeFacade().addPropertyChangeListener(MODE_KEY, modeListener);
    }

    /**
     * Synchronize the selection of line types.
     */
    private void syncLineTypeSelection() {
        // The model must hold a Byte under the mode key, since a null fails when it is unboxed. A
        // value of 2, for example, selects HALFLINE, and values outside 1 to 4 leave the selection
        // as it is.
        if ((Byte) model.get(MODE_KEY) == 1) {
            lineTypeModel.setSelectedItem(SeparationLine.WHOLELINE);
        } else if ((Byte) model.get(MODE_KEY) == 2) {
            lineTypeModel.setSelectedItem(SeparationLine.HALFLINE);
        } else if ((Byte) model.get(MODE_KEY) == 3) {
            lineTypeModel.setSelectedItem(SeparationLine.SEVERALLINE);
        } else if ((Byte) model.get(MODE_KEY) == 4) {
            lineTypeModel.setSelectedItem(SeparationLine.DOUBLELINE);
        }
    }

    /**
     * This class represents the EmptyPositionDPSection for a new empty position
     */
    public static class NewEmptyPositionDPSection extends EmptyPositionDPSection {

        /** {@inheritDoc} */
        @Override
        protected boolean isCreateNewPosition() {
            // Makes the section build the creation label and put its section model into create
            // mode.
            return true;
        }
    }
}

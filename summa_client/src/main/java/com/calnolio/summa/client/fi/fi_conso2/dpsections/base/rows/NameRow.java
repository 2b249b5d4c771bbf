/*
 * Row for the "name" property. It has two alternative editors in one cell spanning two columns: a
 * localizable name field, and a panel name field that this class makes unusable. setVisible picks
 * one of them using the optional SingleNameFieldController and the explorer node current at that
 * moment; with no controller, the localizable field is always used. Only the localizable field is
 * started and stopped by activate and deactivate, and only it is exposed through isUsableComponent
 * and setForceUsable.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.panelwidgets.LocalizableFieldModel;
import com.calnolio.lisa.panelwidgets.LocalizableNameField;
import com.calnolio.lisa.panelwidgets.LocalizablePanelNameField;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.sections.attribute.PanelLocalizableNameDataModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;

import java.awt.Dimension;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NameRow extends AbstractGeneralPanelRow {
    private final LNLabel label = LNLabel.createCaption((Data) UIText.DE("Name:"));
    private SingleNameFieldController singleNameFieldController;
    private final AttributableDimensionType dimensionType;
    private LocalizableNameField nameField;
    private PanelDataField panelNameField;

    public NameRow(@NotNull AttributableDimensionType dimensionType) {
        // With no controller, setVisible always picks the localizable name field.
        this(null, dimensionType);
    }

    public NameRow(@Nullable SingleNameFieldController singleNameFieldController,
            @NotNull AttributableDimensionType dimensionType) {
        this.singleNameFieldController = singleNameFieldController;
        this.dimensionType = dimensionType;
    }

    @Override
    public void addRow(FormLayout layout, int rowIndex) {
        layout.add(0, rowIndex, label, FormLayout.LABEL_WEST);
        // Both editors start at column 1 and span two columns and one row, so they occupy the same
        // space.
        layout.add(1, rowIndex, 2, 1, nameField, FormLayout.HORIZONTAL_FILL);
        layout.add(1, rowIndex, 2, 1, panelNameField, FormLayout.HORIZONTAL_FILL);

        // Runs after init has created nameField; it changes only the maximum height and keeps the
        // maximum width.
        this.nameField.setMaximumSize(new Dimension(this.nameField.getMaximumSize().width, 96));
    }

    @Override
    public void activate() {
        super.activate();
        nameField.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        nameField.deactivate();
    }

    @Override
    protected void init() {
        // Wraps the section model's "name" value together with the dimension type for the
        // localizable editor.
        PanelLocalizableNameDataModel model = new PanelLocalizableNameDataModel(getModel(), "name", dimensionType);
        nameField = new LocalizableNameField((LocalizableFieldModel) model,
                getDetailPanelContext().getUiContainer().getUIContext());

        panelNameField = new LocalizablePanelNameField(getDetailPanelContext().getUiContainer().getUIContext(),
                (DPSectionModel) getModel(), "name");
        // Made unusable here, so this field only displays the name.
        panelNameField.setUsable(false);

    }

    @Override
    protected void setVisible(boolean visible) {
        this.label.setVisible(visible);
        TreeDataNode currentExplorerNode = (TreeDataNode) getDetailPanelContext().getCurrentExplorerNode();
        boolean usePanelNameField = this.singleNameFieldController != null //
                && this.singleNameFieldController.isSingleNameFieldEnabled(currentExplorerNode);

        // For example, with visible true and a controller that returns true for the node, the
        // panel field shows and the name field hides; with visible false, both hide.
        this.nameField.setVisible(visible && !usePanelNameField);
        this.panelNameField.setVisible(visible && usePanelNameField);
    }

    public boolean isUsableComponent(Usable component) {
        return Util.equals(component, this.nameField);
    }

    public void setForceUsable(boolean usable) {
        this.nameField.setUsable(usable);
    }



    /**
     * Decides for a given explorer node, which may be null, whether the single panel name field
     * replaces the localizable one.
     */
    public interface SingleNameFieldController {
        boolean isSingleNameFieldEnabled(@Nullable TreeDataNode node);
    }
}

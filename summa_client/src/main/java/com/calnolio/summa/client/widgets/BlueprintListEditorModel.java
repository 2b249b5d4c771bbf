package com.calnolio.summa.client.widgets;

import com.calnolio.common.ide.apps.AppDeploymentClass;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.sarah.client.view.AppsTreeSelectionField;
import com.calnolio.sarah.shared.container.BlueprintContainer;

import java.util.Comparator;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Lisa list model for list editors of {@link BlueprintContainer}.
 *
 * <p>Allows for adding {@link IdentifiableView}s via Drag&Drop.
 */
public class BlueprintListEditorModel extends AbstractPanelModelListEditorModel<BlueprintContainer> {

    private final LNCellFormat cellFormat;
    /**
     * Highest identifier handed out so far. createContainer pre-increments it, so every new
     * container gets an identifier above all earlier ones.
     */
    private int lastIdentifier;

    /**
     * Create a BlueprintListEditorModel.
     *
     * @param panelModel         model of the panel this editor will be displayed in
     * @param storageProviderKey storage provider key as defined by the {@link PanelModel}
     *                           this editor will be displayed in
     * @param appDeploymentClass class for which a {@link com.calnolio.sarah.database.apps.DefaultBlueprint} can be selected
     */
    public BlueprintListEditorModel(PanelModel panelModel, String storageProviderKey, AppDeploymentClass appDeploymentClass) {
        super(panelModel, 0, storageProviderKey, new String[0]);

        // Cloned so that setting the cell editor below changes only this model's format and not
        // the shared factory constant.
        this.cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        this.cellFormat.setCellEditor(new AppsTreeSelectionField(appDeploymentClass));
        // Must run after super, which supplies the list. Seeding from the current maximum keeps
        // new identifiers from clashing with loaded ones. An empty list gives 0, so the first new
        // container gets 1.
        this.lastIdentifier = maxIdentifier();
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public void insertRow(int row, Object panelObject) {

        //Data was dragged into the list: Dragging is only supported if the object has the correct class.
        if (panelObject instanceof IdentifiableView && ((IdentifiableView) panelObject).getDelegateClass()
                .equals("com.calnolio.sarah.database.apps.DefaultBlueprint")) {
            // Only views whose delegate class is DefaultBlueprint are accepted. Any other dragged
            // view matches neither branch and is ignored.
            this.getList().add(row, createContainer((IdentifiableView) panelObject));
            fireModelChanged();
            return;
        }

        //Data was dragged from inside the list to another position.
        if (panelObject instanceof BlueprintContainer) {
            final BlueprintContainer blueprintContainer = (BlueprintContainer) panelObject;
            // A move inserts a new container with a fresh identifier wrapping the same blueprint,
            // rather than the dragged container itself.
            this.getList().add(row, createContainer(blueprintContainer.getBlueprint()));
            fireModelChanged();
        }
    }

    @Override
    public Object getValue(int row, int column) {
        // There is only one column, so the column index is ignored and the whole container is
        // returned.
        return this.getList().get(row);
    }

    @Override
    public void setValue(int row, int column, Object value) {
        // The value is expected to be an IdentifiableView from the cell editor; anything else
        // fails the cast. Replacing a row also assigns a new identifier.
        final IdentifiableView blueprint = (IdentifiableView) value;
        this.getList().set(row, createContainer(blueprint));
        fireModelChanged();
    }

    @Override
    public LNCellFormat getCellFormat(int row, int column) {
        return cellFormat;
    }

    @Override
    public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
        return cellFormat;
    }

    @Override
    public String getReference(int row, int column) {
        final IdentifiableView blueprint = this.getList().get(row).getBlueprint();
        final ObjectIDNavigationPoint navigationPoint = new ObjectIDNavigationPoint("appsSection_",
                blueprint.getNameData(), blueprint.getObjectID());
        return navigationPoint.getInternalURL().toString();
    }

    @Override
    public LNTableCellType getCellType(int row, int column) {
        return new LNTableCellType("ProgramNode");
    }

    @Override
    public LNTableCellType getCellTypeForMasterColumnInEmptyRow() {
        return new LNTableCellType("ProgramNode");
    }

    @Override
    @NotNull
    public Data getColumnLabel(int row, int column) {
        return UIText.DE("App"); //$NON-NLS-1$
    }

    @NotNull
    private BlueprintContainer createContainer(IdentifiableView blueprint) {
        // Pre-increment: with lastIdentifier at 3, the new container gets 4 and lastIdentifier
        // becomes 4.
        return new BlueprintContainer(++lastIdentifier, blueprint);
    }

    private int maxIdentifier() {
        return super.getList().stream()
                .map(BlueprintContainer::getIdentifier)
                .max(Comparator.comparingInt(i -> i))
                .orElse(0);
    }
}

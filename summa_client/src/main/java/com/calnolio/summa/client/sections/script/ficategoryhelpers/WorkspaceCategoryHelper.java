/*
 * Offers workspace elements as a dashboard filter for any Data element type. The restriction lives
 * in the widget: each field built by doCreateSelectionComponent gets a check that throws a
 * SelectionException unless the chosen node's delegate class is one of seven fixed ledger,
 * statistic, tree and task model class names. getDataList and validateFICategoryElements apply no
 * such list. The first builds rows from the workspace access filtered model with an empty
 * permitted list, and the second accepts every node.
 */
package com.calnolio.summa.client.sections.script.ficategoryhelpers;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.workspace.WorkspaceSelectionField;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceAccessFilteredDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.sections.fi.modelaccess.AbstractSummaFICategoryHelper;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;
import com.calnolio.summa.client.sections.fi.modelaccess.SingleDataModelListener;
import com.calnolio.summa.client.sections.fi.modelaccess.validators.PermittedClassesValidator;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;
import calnolio.api.dashboard.fidataaccess.FIDataModelAccess;

public class WorkspaceCategoryHelper<T extends Data> extends AbstractSummaFICategoryHelper<T> {

    /**
     * Arrays.asList gives a fixed-size list, and contains compares names with equals. A node whose
     * delegate class is null is never matched, since the list holds no null.
     */
    private final List<String> allowedDelegateClasses = Arrays.asList("com.calnolio.summa.database.model.financial.ledger.GeneralLedger",
                                                                      "com.calnolio.summa.database.model.financial.ledger.SubLedger",
                                                                      "com.calnolio.summa.database.model.statistic.StatisticModel",
                                                                      "com.calnolio.sarah.database.model.tree.Tree",
                                                                      "com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree",
                                                                      "com.calnolio.sarah.database.model.task.TaskProjectModel",
                                                                      "com.calnolio.sarah.database.model.task.TasksOfUsersModel" );

    /**
     * This static message is shared by every instance and is carried by each exception the
     * selection check throws.
     */
    private static final UIText invalidSelectionMessage = UIText.DE("Bitte wählen Sie ein anlegbares Element!");

    /**
     * Allow selection of elements with an allowed delegate class only.
     */
    private WorkspaceSelectionField.SelectionCheck selectionCheck = ( node ) -> {
        // The lambda reads the instance field, so the check stays bound to the helper instance
        // that created the field.
        if( ! allowedDelegateClasses.contains( node.getDelegateClass() ) ) {
            // asSelectionException returns its argument unchanged, so the exception thrown is
            // exactly the one constructed here.
            throw asSelectionException( new SelectionException( invalidSelectionMessage ) );
        }
    };

    public WorkspaceCategoryHelper( FICategoryHelperAbstractUtility selectionCheckHelperUtility ) {
        // The listener uses the same generator class that getDataList later passes to
        // DataModelAccess.
        super( new SingleDataModelListener<>( WorkspaceAccessFilteredDataModelGenerator.class ), selectionCheckHelperUtility );
    }

    @Override
    public Object toDisplayValue( FICategoryHelper category, T element ) {
        return DimensionAccess.getInstance().getWorkspaceElement( element );
    }

    @Override
    public List<Data> getDataList( DataProvider dataProvider, FICategoryHelper category ) {
        // The model is fetched from DataModelAccess by generator class and cast, so the returned
        // model must be a TreeDataModel or the cast throws.
        TreeDataModel workspaceDataModel = (TreeDataModel) DataModelAccess.get( WorkspaceAccessFilteredDataModelGenerator.class );
        // The validator receives an empty class list, so which rows survive depends entirely on
        // how PermittedClassesValidator treats an empty list.
        return createRowListForDataModelAndCategory( workspaceDataModel, new PermittedClassesValidator( Collections.emptyList() ) );
    }

    /**
     * Every node is accepted here; only the widget's selection check limits the choice.
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public boolean validateFICategoryElements( DataProvider dataProvider, FICategoryHelper category, TreeDataNode nodeToIsInstanceCheck ) {
        return true;
    }

    @Override
    protected SelectionField doCreateSelectionComponent( UIContext context, DashboardDataKey key, T value, T currentValue, DataProvider dataProvider, FIDataModelAccess dataModelAccess,
            FICategoryHelper category, boolean noLabel ) {
        WorkspaceSelectionField workspaceSelectionField = new WorkspaceSelectionField();
        // The selection check is attached before initSelectionField, and each field built by this
        // helper shares the same lambda.
        workspaceSelectionField.setSelectionCheck( selectionCheck );
        workspaceSelectionField.initSelectionField();
        return workspaceSelectionField;
    }

    /**
     * The argument is returned unchanged and only gives the lambda an expression to throw.
     */
    private static SelectionException asSelectionException( SelectionException selectionException ) {
        return selectionException;
    }
}

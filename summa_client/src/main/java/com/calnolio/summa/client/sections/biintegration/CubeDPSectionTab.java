/*
 * Shows and edits the cubes that make up a BI integration virtual database, and keeps the model's
 * shared dimension list in step with them. A list editor bound to the model's cubeList entry shows
 * each cube in three columns, and a cube selection field edits the first column. Inserting a cube
 * fetches that cube's dimension subsets from the server and merges them into dimensionList with
 * the cube recorded as owner. Removing cubes drops that ownership, and dimensions left with no
 * owner are deleted. The cube column also carries an internal link, which the hyperlink handler
 * resolves back to the cube.
 */
package com.calnolio.summa.client.sections.biintegration;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.biintegration.FinancialCubeContainer;
import com.calnolio.summa.shared.biintegration.FinancialCubeTreeDataNode;
import com.calnolio.summa.shared.biintegration.FinancialDimensionSubsetContainer;
import com.calnolio.summa.shared.communication.servlet.imdb.BIIntegrationManagerServlet;

import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class CubeDPSectionTab extends DPSectionTab
{
    /**
     * Cell type of the cube column; every other column reports TYPE_CELL_TYPE.
     */
    private static final LNTableCellType CUBE_CELL_TYPE = new LNTableCellType("cube");
    private static final LNTableCellType TYPE_CELL_TYPE = new LNTableCellType("type");

    private final LNLabel introLabel = LNLabel.createCaption(UIText.DE("Die virtuelle Datenbank besteht aus den folgenden Cubes:"));
    /**
     * Set in initDPSection. The helpers and inner classes read cubeList and dimensionList through
     * it, so they depend on initDPSection having run first.
     */
    private DPSectionModel model;
    private final ListEditor listEditor = new ListEditor();

    private final DimensionCubeSelectionField cubeSelectionField = new DimensionCubeSelectionField();

    public CubeDPSectionTab()
    {
        super(UIName.DE("Cubes"));
    }

    @Override
    public void setUsable(boolean isUsable)
    {
        super.setUsable(isUsable);
    }

    // ***************************************************************
    // lifecycle methods from DPSectionTab
    // ***************************************************************

    protected void initDPSection(DPSection section)
    {
        // The selection field is initialised before it is handed to the list editor model, which
        // installs it as the cube column's cell editor.
        model = section.getDPSectionModel();
        cubeSelectionField.initSelectionField();
        listEditor.setModel(new CubeListEditorModel(model, cubeSelectionField));
        listEditor.setHyperlinkHandler(new CubeHyperlinkHandler(model.getContext()));
    }

    protected void activate()
    {
    }

    protected void deactivate()
    {
    }

    // ***************************************************************
    // UI init 
    // ***************************************************************

    protected void initUI()
    {
        getContentPanelLayout().add(0, 0, introLabel, FormLayout.HORIZONTAL_FILL);
        getContentPanelLayout().add(0, 1, listEditor);
    }

    // ***************************************************************
    // helper methods
    // ***************************************************************

    private List<FinancialDimensionSubsetContainer> getDimensionList()
    {
        // The casts are unchecked. Callers add to and remove from the returned lists in place, so
        // their changes land directly in the model's entries.
        return (List<FinancialDimensionSubsetContainer>)model.get("dimensionList");
    }

    private List<FinancialCubeContainer> getCubeList()
    {
        return (List<FinancialCubeContainer>)model.get("cubeList");
    }

    private void linkDimensionSubsets(final FinancialCubeContainer cube)
    {
        List<FinancialDimensionSubsetContainer> dimensionList = getDimensionList();
        try {
            BIIntegrationManagerServlet servlet = ServletAccess.get(BIIntegrationManagerServlet.class);
            // The server returns every dimension subset of the given cube. On a
            // ServerAccessException an error is shown, and any dimensions merged before the
            // failure stay in the list.
            List<FinancialDimensionSubsetContainer> allDimensionsInCube = servlet.readFinancialDimensionSubsetContainersForCube(cube.getObjectID());
            for (FinancialDimensionSubsetContainer dimension : allDimensionsInCube)
            {
                boolean exists = false;
                // check if dimension already exists in general list
                for (FinancialDimensionSubsetContainer existingDimension : dimensionList)
                {
                    // Entries with OID -1 are never matched, so a server dimension joins only an
                    // entry with a real OID and is otherwise appended as a new entry. For example,
                    // two cubes that share dimension 42 leave a single entry for 42, owned by
                    // both.
                    if (existingDimension.getOID() != -1)
                    {
                        if (dimension.getOID() == existingDimension.getOID())
                        {
                            existingDimension.addOwner(cube.getObjectID());
                            exists = true;
                        }
                    }
                }
                // if not, add
                if (!exists)
                {
                    dimension.addOwner(cube.getObjectID());
                    dimensionList.add(dimension);
                }
            }
        }
        catch (ServerAccessException e)
        {
            ServerAccessUIUtil.showErrorMessage(model.getContext(), e);
        }
    }

    private final class CubeListEditorModel extends AbstractPanelModelListEditorModel<FinancialCubeContainer>
    {
        private final Data[] columnLabels =
        {
            UIText.DE("Cube"), UIText.DE("Kurzbeschreibung (DE:BI-Integration)"), UIText.DE("Typ"),
        };

        private final LNCellFormat traversableFormat;

        private CubeListEditorModel(PanelModel panelModel, DimensionCubeSelectionField cubeSelectionfield)
        {
            // The list editor's rows come from the panel model's cubeList entry.
            super(panelModel, 0, 3, CUBE_CELL_TYPE, "cubeList");
            // The editor is set on a private clone of the left traversable format, so the shared
            // factory format keeps no cell editor.
            traversableFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
            traversableFormat.setCellEditor(cubeSelectionfield);
        }

        public String getReference(int rowIndex, int columnIndex)
        {
            switch (columnIndex)
            {
            case 0:
                FinancialCubeContainer cube = getCubeContainer(rowIndex);
                // Only the cube column links. Its reference is the internal URL built from the
                // cube's name and object ID, which CubeHyperlinkHandler parses back to that object
                // ID.
                return new ObjectIDNavigationPoint("businessIntelligenceIntegration_", cube.getName(), cube.getObjectID()).getInternalURL().toString();
            default:
                return null;
            }
        }

        public boolean isMasterColumnValueInsertable(Object value)
        {
            FinancialCubeTreeDataNode cubeNode = (FinancialCubeTreeDataNode)value;
            // The result is false when any listed cube has the same object ID, so each cube
            // appears only once. For example, with cubes 5 and 7 listed, 7 is refused and 9 is
            // accepted.
            boolean isInList = true;
            for (FinancialCubeContainer containedCube: getList())
            {
                if (containedCube.getObjectID() == cubeNode.getObjectID())
                {
                    isInList = false;
                }
            }
            return isInList;
        }

        @Override
        public void removeRows(List<Integer> rows)
        {
        	for (Integer row : rows)
            {
                int intRow = row.intValue();
                // The object IDs are read by index before super.removeRows deletes the rows, while
                // the indices still point at the cubes being removed.
                long cubeOID = getCubeList().get(intRow).getObjectID();
                // remove all dimensions that are not used by other cubes
                for (Iterator<FinancialDimensionSubsetContainer> it = getDimensionList().iterator(); it.hasNext();)
                {
                    FinancialDimensionSubsetContainer dimension = it.next();
                    // Only dimensions for which isOwnedByCube holds lose the owner, and an entry
                    // is dropped once its last owner is gone. For example, dimension 42 owned by
                    // cubes 5 and 7 survives the removal of 5 and is deleted when 7 goes as well.
                    if (dimension.isOwnedByCube())
                    {
                        dimension.removeOwner(cubeOID);
                        if (dimension.getOwners().isEmpty())
                        {
                            it.remove();
                        }
                    }
                }
            }
        	// The dimension change is announced before the superclass removes the cube rows.
        	CubeDPSectionTab.this.model.firePropertyChange("dimensionList");
            super.removeRows(rows);
        }

        public void insertRow(int row, Object value)
        {
            FinancialCubeContainer cube = new FinancialCubeContainer();
            // The container is filled from the selected tree node and placed in the list before
            // its dimensions are fetched and merged. Listeners for dimensionList and for the
            // editor are notified only after that.
            cube.updateBy((FinancialCubeTreeDataNode)value);
            getList().add(row, cube);
            linkDimensionSubsets(cube);
            CubeDPSectionTab.this.model.firePropertyChange("dimensionList");
            fireModelChanged();
        }

        @Override
        public Object getValue(int rowIndex, int columnIndex)
        {
            FinancialCubeContainer cube = getCubeContainer(rowIndex);
            switch (columnIndex)
            {
            case 0:
                // The cube column yields a tree node wrapping the cube, which is the type that
                // setValue and insertRow cast their values back to.
                return new FinancialCubeTreeDataNode(cube);
            case 1:
                return cube.getDescription();
            case 2:
                return cube.getCubeType() != null ? cube.getCubeType().getTypeName() : null;
            default:
                throw new IllegalStateException("snh: unknown columnIndex!");
            }
        }

        @Override
        public void setValue(int rowIndex, int columnIndex, Object newValue)
        {
            // Any column's new value is cast to a tree node and copied into the cube at that row,
            // and listeners are notified only when a container is found there.
            FinancialCubeTreeDataNode treeNode = (FinancialCubeTreeDataNode)newValue;
            FinancialCubeContainer cube = getCubeContainer(rowIndex);
            if (cube != null)
            {
                cube.updateBy(treeNode);
                fireModelChanged();
            }
        }

        @Override
        @NotNull
        public Data getColumnLabel(int columnIndex, int rowIndex)
        {
            // The row index is ignored, and any column index past 2 throws
            // ArrayIndexOutOfBoundsException.
            return columnLabels[columnIndex];
        }

        public LNCellFormat getCellFormat(int rowIndex, int columnIndex)
        {
            switch (columnIndex)
            {
            case 0:
            	// The cube column shares the format that holds the selection editor, columns 1 and
            	// 2 get a fresh plain clone on each call, and any other column gets null.
            	return traversableFormat;
            case 1:
            case 2:
                return LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
                default:
                return null;                     
            }
        }

        public LNCellFormat getCellFormatForMasterColumnInEmptyRow()
        {
        	// An empty row uses the same format as the cube column, including its selection
        	// editor.
        	return traversableFormat;
        }

        public LNTableCellType getCellType(int rowIndex, int columnIndex)
        {
            if (columnIndex == 0)
            {
                return CUBE_CELL_TYPE;
            }
            else
            {
                return TYPE_CELL_TYPE;
            }
        }

        // ***************************************************************
        // helper methods
        // ***************************************************************

        private FinancialCubeContainer getCubeContainer(int rowIndex)
        {
            return getList().get(rowIndex);
        }
    }

    private final class CubeHyperlinkHandler extends BIIntegrationHyperlinkHandler
    {
        private CubeHyperlinkHandler(DetailPanelContext context)
        {
            super(context);
        }

        @Override
        public IdentifiableView getIdentifiableView(String reference)
        {
            try
            {
                // The reference is parsed back to its object ID and looked up in cubeList. An
                // unknown ID yields null, and a reference that cannot be parsed is turned into an
                // IllegalStateException.
                long oid = InternalURL.tryParseInternalReference(reference).getObjectID();
                for (FinancialCubeContainer cube: getCubeList())
                {
                    if (cube.getObjectID() == oid)
                    {
                        return new FinancialCubeTreeDataNode(cube);
                    }
                }
                return null;
            }
            catch (MalformedURLException e)
            {
                throw new IllegalStateException("snh: could not decode reference!");
            }
        }
    }
}

/*
 * Table model for a list of application URIs stored under a key of a panel model. Each row shows
 * the matching node from the apps tree data model, or the bare URI when no node matches. Entries
 * can only be inserted or removed, and both operations set the section model's changed flag. New
 * rows are picked through a tree selection editor that appears only in the master column of the
 * empty row.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.datamodel.app.AppsDataModelGenerator;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Bool;
import ln.base_data.uri.URI;
import ln.ui_node.Activatable;

import org.jetbrains.annotations.NotNull;

public class StandardAppListEditorModel extends AbstractPanelModelListEditorModel<URI> implements Activatable {

	private final LNCellFormat masterCellFormat;
	private final DPSectionModel dpSectionModel;
	private final LicenseAppTreeSelectionField appSelectionField;
	private final TreeDataModel appTreeModel;
	private final PanelModel parentPanelModel;
	
	public StandardAppListEditorModel(UIContext context, DPSectionModel dpSectionModel, String key) {
		// Short form in which the section model also serves as the parent panel model that holds
		// the list.
		this(context, dpSectionModel, dpSectionModel, key);
	}
	
	public StandardAppListEditorModel(UIContext context, DPSectionModel dpSectionModel, PanelModel parentPanelModel, String key) {
		super(parentPanelModel, 0, key, new String[0]);
		this.dpSectionModel = dpSectionModel;
		this.parentPanelModel = parentPanelModel;
		
		// The editor receives getList as a method reference, so it always sees the current list
		// and not a snapshot.
		appSelectionField = new LicenseAppTreeSelectionField(this::getList);
		// The shared format is cloned so that attaching the selection editor does not change
		// FORMAT_TRAVERSABLE_LEFT for other tables.
		masterCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		masterCellFormat.setCellEditor(appSelectionField);
		
		this.appTreeModel = DataModelAccess.get(AppsDataModelGenerator.class); 
	}
	
    @Override
    public void activate() {
    	// nothing
    }

    @Override
    public void deactivate() {
    	// nothing
    }

    public void insertRow(int modelRow, Object value) {
    	// A NIL URI is not added, but the changed flag is still set.
    	URI uri = (URI) ((TreeDataNode) value).getUserObject("URI");
		if(!uri.isNIL()) {
			getList().add(modelRow, uri);
		}
		dpSectionModel.propHasChanged().set(Bool.TRUE);
    }

	@Override
	public Object getValue(int modelRow, int modelColumn) {
		URI uri = getList().get(modelRow);
		// Looks up the node whose "URI" user object equals this row's URI. If no node matches, the
		// bare URI is returned instead.
		TreeDataNode treeDataNode = appTreeModel.getTreeDataNode((treeDataNode2) -> uri.equals(treeDataNode2.getUserObject("URI")));
		return treeDataNode != null ? treeDataNode : uri;
	}

	@Override
	public void setValue(int row, int column, Object aValue) {
		// Rows are never edited in place. Changes go through insertRow and removeRows, which also
		// set the changed flag.
		throw new UnsupportedOperationException("Change entries via add/remove!");
	}

	@Override
	public void removeRows(List<Integer> modelRows) {
		super.removeRows(modelRows);
		dpSectionModel.propHasChanged().set(Bool.TRUE);
	}

	public LNCellFormat getCellFormat(int row, int column) {
		return LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT;
	}

	/**
	 * Only this format carries the app selection editor, so the empty row is the only place where
	 * a new entry can be chosen.
	 */
	public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
		return masterCellFormat;
	}

	@Override
	public @NotNull Data getColumnLabel(int row, int column) {
		return UIText.DE("Standardprogramm");
	}
}

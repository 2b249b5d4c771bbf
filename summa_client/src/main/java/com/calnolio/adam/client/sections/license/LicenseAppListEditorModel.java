/*
 * Edits a one-column list of app URIs held by a panel model, showing each app's name from the
 * licensable-app data model and its URI as tooltip. Rows enter through insertRow, with a
 * LicenseAppSelectionField as the empty row's editor, and leave through removeRows, while setValue
 * refuses in-place edits. Both insert and remove set the section model's change flag. Inserting an
 * app whose info is an AvailableYouniversalAppInfo also puts a fresh license-details entry into
 * the map stored in the panel model under valueKey.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.license.AppLicenseDetails;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.communication.datamodel.LicensableAppDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.MapDataModel;
import com.calnolio.sarah.shared.datamodel.app.AvailableAppInfo;
import com.calnolio.sarah.shared.datamodel.app.AvailableYouniversalAppInfo;

import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Bool;
import ln.base_data.text.Text;
import ln.base_data.uri.URI;
import ln.ui_node.Activatable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editor model for a list of app URIs. For youniversal apps, license details are
 * stored in the panel model value under the given key.
 */
class LicenseAppListEditorModel extends AbstractPanelModelListEditorModel<URI> implements Activatable {
	private final MapDataModel<URI, AvailableAppInfo> appInfoModel;
	private final LNCellFormat emptyRowCellFormat;
	private final DPSectionModel sectionModel;
	private final String valueKey;

	LicenseAppListEditorModel(DPSectionModel sectionModel, PanelModel panelModel, String columnName, final String valueKey) {
		super(panelModel, 0, columnName, new String[0]);
		// URI lookups for names, tooltips and the youniversal check all go through this map model;
		// the null checks in getValue and getToolTip cover URIs it has no entry for.
		this.appInfoModel = (MapDataModel) DataModelAccess.get(LicensableAppDataModelGenerator.class);
		this.sectionModel = sectionModel;
		this.valueKey = valueKey;
		// Cloned so that attaching the editor below changes only this model's empty-row format,
		// not the shared FORMAT_TRAVERSABLE_LEFT that getCellFormat returns for filled rows.
		emptyRowCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		// The method reference lets the field fetch the list each time it calls it, rather than
		// holding one captured at construction.
		emptyRowCellFormat.setCellEditor(new LicenseAppSelectionField(this::getList));
	}

	@Override
	public void activate() {
	}

	@Override
	public void deactivate() {
	}

	@Override
	public void insertRow(int idx, Object obj) {
		URI uri = (URI) obj;
		// A NIL URI adds no row, yet the change flag below is still set.
		if (!uri.isNIL()) {
			getList().add(idx, uri);
			AvailableAppInfo appInfo = appInfoModel.get(uri);
			// The map under valueKey must already be in the panel model; the new AppLicenseDetails
			// is keyed by the same URI as the row.
			if (appInfo instanceof AvailableYouniversalAppInfo) {
				@SuppressWarnings("unchecked")
				Map<URI, AppLicenseDetails> licenseDetails = (Map<URI, AppLicenseDetails>) getPanelModel().getValue(valueKey);
				licenseDetails.put(uri, new AppLicenseDetails());
			}
		}
		this.sectionModel.propHasChanged().set(Bool.TRUE);
	}

	@Override
	public Object getValue(int row, int col) {
		URI appUri = getList().get(row);
		AvailableAppInfo appInfo = appInfoModel.get(appUri);
		// Falls back to the raw URI when the data model has no info for it.
		return appInfo != null ? appInfo.getName() : appUri;
	}

	@Override
	@NotNull
	public Data getToolTip(int row, int col) {
		AvailableAppInfo appInfo = getAvailableAppInfoOrNull(row);
		return appInfo != null ? Text.safeValueOf(appInfo.getAppUri()) : Text.NIL;
	}

	@Override
	public void setValue(int row, int col, Object obj) {
		// A row's URI is fixed once inserted, so a different app means removing the row and
		// inserting a new one.
		throw new UnsupportedOperationException("Change entries via add/remove!");
	}

	@Override
	public void removeRows(List<Integer> rows) {
		super.removeRows(rows);
		// Set after the superclass has removed the rows, so the flag follows the actual change.
		this.sectionModel.propHasChanged().set(Bool.TRUE);
	}

	@Override
	public LNCellFormat getCellFormat(int row, int col) {
		return LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT;
	}

	@Override
	public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
		return emptyRowCellFormat;
	}

	@Override
	public @NotNull
	Data getColumnLabel(final int row, final int col) {
		return UIText.DE("Standardprogramm");
	}

	@Nullable
	public AvailableAppInfo getAvailableAppInfoOrNull(int row) {
		URI appUri = getList().get(row);
		return appInfoModel.get(appUri);
	}
}

/*
 * Table model for an RFC's normative references, bound to the "rfcNormativeReferences" property
 * and holding IdentifiableView entries. The constructor installs a NormativeReferenceCellEditor on
 * cell (0, 0), giving it userObjects and noTextTitle. getReference maps each object cell to an
 * internal URL built from its object ID and defers to the superclass for anything else.
 */
package com.calnolio.adam.client.sections.rfc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.listeditor.SimplePanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Model for the normative references overview
 */
public class NormativeReferencesListEditorModel extends SimplePanelModelListEditorModel<IdentifiableView> {

	private final DetailPanelContext detailPanelContext;

	public NormativeReferencesListEditorModel(DPSectionModel panelModel, DetailPanelContext detailPanelContext, List<Data> userObjects,
			@NotNull Data noTextTitle) {
		super(panelModel, "rfcNormativeReferences", UIText.DE("Normative Referenzen"),
				LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat());
		this.detailPanelContext = detailPanelContext;

		// first column
		getCellFormat(0 , 0).setCellEditor(
					new NormativeReferenceCellEditor(this.detailPanelContext, userObjects, noTextTitle));
		
	}
	
	@Override
	public String getReference(int row, int column) {
		Object value = getValue(row, column);
		String result = null;
		// For example, a cell holding a view with object ID 7 yields
		// InternalURL.create(7).toString(), while a non-view value, including null, falls through
		// to super.getReference.
		if (value instanceof IdentifiableView) {
			result = InternalURL.create( ((IdentifiableView) value).getObjectID()).toString();
		} else {
			result = super.getReference(row, column);
		}
		return result;
	}

}

/*
 * Table model for an RFC's informative references, bound to the "rfcInformativeReferences"
 * property. getValue replaces ADAM_LINK references with their IdentifiableView. getReference turns
 * each cell value into a link target: a reference's own link, an internal URL for an object, or
 * the superclass's result for anything else.
 */
package com.calnolio.adam.client.sections.rfc;

import com.calnolio.adam.shared.rfc.InformativeReference;
import com.calnolio.adam.shared.rfc.InformativeReferenceType;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.listeditor.SimplePanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Model for the informative references overview
 */
public class InformativeReferencesListEditorModel extends SimplePanelModelListEditorModel {

	public InformativeReferencesListEditorModel(DPSectionModel panelModel, DetailPanelContext detailPanelContext,
			@NotNull Data noTextTitle) {
		super(panelModel, "rfcInformativeReferences", UIText.DE("Informative Referenzen"),
				LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat());


		// first column
		getCellFormat(0 , 0).setCellEditor(new InformativeReferenceCellEditor(detailPanelContext, noTextTitle));
	}
	
	@Override
	public Object getValue(int row, int column) {
		
		Object result = super.getValue(row, column);

		// Only ADAM_LINK references are unwrapped. Other reference types stay InformativeReference
		// values, which getReference resolves through getLink.
		if (result instanceof InformativeReference && ((InformativeReference) result).getReferenceType() ==  InformativeReferenceType.ADAM_LINK) {
			result =  ((InformativeReference) result).getIdentifiableView();
		}
		
		return result;
	}
	
	@Override
	public String getReference(int row, int column) {
		// Because getValue has already unwrapped ADAM_LINK entries, the IdentifiableView branch
		// covers them. For example, an ADAM_LINK to object 42 yields
		// InternalURL.create(42).toString().
		Object value = getValue(row, column);
		String result = null;
		if (value instanceof InformativeReference) {
			result = ((InformativeReference) value).getLink();
		} else if (value instanceof IdentifiableView) {
			result = InternalURL.create( ((IdentifiableView) value).getObjectID()).toString();
		} else {
			result = super.getReference(row, column);
		}
		return result;
	}

}

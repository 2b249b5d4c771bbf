package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.CorporateDesignServlet;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

/**
 * Resources of the corporate design. The model keeps no font resources (there is no model class
 * for them), so the fonts are refused.
 */
public class CorporateDesignServletImpl extends AbstractIMDBServlet implements CorporateDesignServlet {

	@Override
	public List<IdentifiableView> readTrueTypeFonts() throws ServerAccessException {
		throw new ServerAccessException((Data) UIText.DE("Das Modell führt keine Schriftarten im Corporate Design."));
	}
}

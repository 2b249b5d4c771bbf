/*
 * Adds one text attribute to the model's attribute model. createOEMAttribute refuses when an
 * attribute with its key already exists. It then resolves the given oid to the parent folder and
 * builds the attribute for every dimension type except UITYPE_INTERN. Finally it attaches the
 * attribute to that folder and adds it to the model.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.AttributeModel;
import com.calnolio.sarah.database.model.attribute.PersistentAttribute;
import com.calnolio.sarah.database.model.attribute.PersistentAttributeFolder;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.SarahKeys;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.SarahAttributeModelServlet;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.shared.communication.servlet.imdb.AttributeModelServlet;

import java.util.EnumSet;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

/**
 * Changes of the model's attributes requested by the client.
 */
public class AttributeModelServletImpl extends AbstractIMDBServlet implements AttributeModelServlet, SarahAttributeModelServlet {

	/**
	 * Creates the text attribute that marks the dimension elements the GMT system queries, assigned to every
	 * dimension, in the attribute folder (the root folder where the object is no attribute folder).
	 */
	@Override
	public void createOEMAttribute(long oemOID) throws ServerAccessException {
		AttributeModel attributeModel = ModelRoot.current().getAttributeModel();
		// Checked first, so a second call fails with IllegalUserActionException naming the
		// attribute before the oid is resolved.
		if (attributeModel.getAttribute(SarahKeys.GMT.GMT_ATTRIBUTE_KEY) != null) {
			throw new IllegalUserActionException(UIText.textDE("Das Attribut '%1' ist bereits vorhanden!")
					.param("%1", Text.valueOf(SarahKeys.GMT.GMT_ATTRIBUTE_NAME)).build());
		}
		PersistentAttributeFolder folder;
		try {
			// An oid that resolves to an object other than a folder falls back to the root folder;
			// only an oid that resolves to nothing fails, and that exception is wrapped in a
			// ServerAccessException.
			Identifiable target = IdentifiableManager.current().getIdentifiable(oemOID);
			folder = target instanceof PersistentAttributeFolder ? (PersistentAttributeFolder) target : attributeModel.getRootFolder();
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
		// allOf followed by a removal, so any dimension type added later is included while
		// UITYPE_INTERN stays out.
		EnumSet<AttributableDimensionType> dimensions = EnumSet.allOf(AttributableDimensionType.class);
		dimensions.remove(AttributableDimensionType.UITYPE_INTERN);
		PersistentAttribute attribute = new PersistentAttribute(SarahKeys.GMT.GMT_ATTRIBUTE_KEY,
				Name.valueOf(SarahKeys.GMT.GMT_ATTRIBUTE_NAME), (byte) Text.TYPE.getID(), false, dimensions);
		// The folder is set on the attribute before addAttribute puts the attribute into the
		// model.
		attribute.setParent(folder);
		attributeModel.addAttribute(attribute);
	}
}

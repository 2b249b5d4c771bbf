package com.calnolio.sarah.database.model.attribute;

import java.io.IOException;
import java.util.Map;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.model.xml.BackupFile;
import com.calnolio.sarah.server.model.xml.DefaultXMLSequence;
import com.calnolio.sarah.server.model.xml.RestoreFile;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;

import ln.base_data.Data;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Writes and reads the attribute model: the attributes ("Attribute" elements) and, where the
 * sequence includes values, the attribute values of the elements (see PersistentAttributeValueMap).
 * Values of elements that the import did not create are kept in the DeletedAttributeImportStore,
 * so finalizers can pass them on to replacing elements.
 */
public class AttributeXMLSupport extends DefaultXMLSequence {

	public static final String VERSION_ID = "1.0";
	private static final String ATTRIBUTE_TAG = "Attribute";

	private final String fileName;
	private final boolean withValues;

	/**
	 * @param withValues whether the attribute values of the elements are written with the model
	 */
	public AttributeXMLSupport(@NotNull String fileName, boolean withValues) {
		super(fileName);
		this.fileName = fileName;
		this.withValues = withValues;
	}

	/**
	 * Adds the attributes of the file that the model does not have yet (by key) and sets the values
	 * the file holds.
	 *
	 * @throws IllegalArgumentException if the file has an unknown version
	 */
	@Override
	protected boolean doExecuteRestore(RestoreContext context, RestoreFile restoreFile) throws IOException {
		if (!restoreFile.containsSubModelKey(fileName)) {
			return true;
		}
		DeletedAttributeImportStore.clear();
		try (XMLFileReader reader = restoreFile.getXMLFileReader(fileName)) {
			reader.load();
			String version = reader.getVersionID();
			if (version != null && !VERSION_ID.equals(version)) {
				throw new IllegalArgumentException("unsupported attribute model version " + version);
			}
			LNElement root = reader.getRootLNElement();
			AttributeModel model = ModelRoot.current().getAttributeModel();
			for (LNElement element : root.getChildren(ATTRIBUTE_TAG)) {
				String key = element.getAttribute("key");
				if (key != null && model.getAttribute(key) == null) {
					model.addAttribute(new PersistentAttribute(element));
				}
			}
			Map<String, PersistentAttribute> attributes = model.buildAttributeMap();
			for (LNElement entry : root.getChildren(PersistentAttributeValueMap.ENTRY_TAG)) {
				long oid = PersistentAttributeValueMap.getAttributableOID(entry);
				Identifiable element = IdentifiableManager.current().getIdentifiableOptional(oid).orElse(null);
				if (element instanceof Attributable) {
					ModelRoot.current().getAttributeValueModel().updateAttributeValues((Attributable) element,
							PersistentAttributeValueMap.createAttributeValueMap(entry, attributes));
				} else {
					DeletedAttributeImportStore.put(oid, entry);
				}
			}
		}
		return true;
	}

	@Override
	protected boolean doExecuteBackup(BackupContext context, BackupFile backupFile) throws IOException {
		try (XMLFileWriter writer = backupFile.getXMLFileWriter(fileName)) {
			writer.setVersionID(VERSION_ID);
			LNElement root = writer.getRootLNElement();
			for (PersistentAttribute attribute : ModelRoot.current().getAttributeModel().getAttributes(true)) {
				root.addChild(attribute.getXMLElement(ATTRIBUTE_TAG));
			}
			if (withValues) {
				AttributeValueModel values = ModelRoot.current().getAttributeValueModel();
				for (Long oid : values.getAttributableOIDs()) {
					Map<String, Data<?>> map = values.getAttributeValues(oid);
					if (!map.isEmpty()) {
						root.addChild(PersistentAttributeValueMap.createEntry(oid, map));
					}
				}
			}
		}
		return true;
	}
}

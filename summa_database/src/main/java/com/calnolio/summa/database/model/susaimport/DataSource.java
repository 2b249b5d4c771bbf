package com.calnolio.summa.database.model.susaimport;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.ExternalDrilldownMetaInfo;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.SummaKeys;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An import data source: the parser (by its meta info id) with its configuration context, an
 * optional external drill-down, an optional DMS drill-down selection and a description. The
 * subclasses add the script, warehouse and app based sources.
 */
public class DataSource extends AbstractImportConfiguration implements PanelDataProvider, PanelDataCapable, UsageOwner, DefaultObjectGraphMember {

	private static final String CONTEXT_ELEMENT = "SuSaParserAssignmentTableContext";

	public DataSource() {
		Transaction txn = Transaction.current();
		writeField(parserIDOfType(), parserIDFieldIndex, txn);
		writeField(new PersistentMediaDocument(), descriptionFieldIndex, txn);
	}

	/**
	 * Reads the source written by {@link #getLNXMLElement(String)}.
	 */
	public DataSource(LNElement element) {
		super(element);
		Transaction txn = Transaction.current();
		if (XMLUtil.containsAttribute(element, "parserID")) {
			writeField(XMLUtil.getInteger(element, "parserID"), parserIDFieldIndex, txn);
		} else {
			writeField(parserIDOfType(), parserIDFieldIndex, txn);
		}
		if (XMLUtil.containsAttribute(element, "drilldownID")) {
			writeField(XMLUtil.getInteger(element, "drilldownID"), drilldownIDFieldIndex, txn);
		}
		LNElement contextElement = element.getChild(CONTEXT_ELEMENT);
		if (contextElement != null) {
			writeField(readContext(contextElement), parserContextFieldIndex, txn);
		}
		writeField(PersistentMediaDocument.fromXMLElement(element, "Description", "description", getObjectID()),
				descriptionFieldIndex, txn);
	}

	/**
	 * Legacy restore: a data source for the parser with the given id, configured by the context
	 * element.
	 */
	public DataSource(@NotNull UIName name, int parserID, @Nullable LNElement contextElement) {
		this();
		Transaction txn = Transaction.current();
		setNameWithoutFiring(name);
		writeField(parserID, parserIDFieldIndex, txn);
		if (contextElement != null) {
			writeField(readContext(contextElement), parserContextFieldIndex, txn);
		}
	}

	/**
	 * Copies name, parser, drill-downs, context and description of rhs.
	 */
	public DataSource(DataSource rhs) {
		Transaction txn = Transaction.current();
		setNameWithoutFiring(rhs.getNameData());
		writeField(rhs.readField(parserIDFieldIndex, txn), parserIDFieldIndex, txn);
		writeField(rhs.readField(drilldownIDFieldIndex, txn), drilldownIDFieldIndex, txn);
		writeField(rhs.getParserContext(), parserContextFieldIndex, txn);
		writeField(rhs.readField(dmsDrilldownFieldIndex, txn), dmsDrilldownFieldIndex, txn);
		writeField(PersistentMediaDocument.createCopy((PersistentMediaDocument) rhs.readField(descriptionFieldIndex, txn), getObjectID()),
				descriptionFieldIndex, txn);
	}

	/** The parser id the subclasses stand for; null for a plain data source. */
	@Nullable
	private Integer parserIDOfType() {
		if (this instanceof LNScriptDataSource) {
			return SuSaParserMetaInfo.LN_SCRIPT_PARSER_META_INFO.getID();
		}
		if (this instanceof LNFWHDataSource) {
			return SuSaParserMetaInfo.LNFWH_JDBC_PARSER_META_INFO.getID();
		}
		if (this instanceof LNAppDataSource) {
			return SuSaParserMetaInfo.LN_PROGRAM_PARSER_META_INFO.getID();
		}
		return null;
	}

	private static SuSaParserAssignmentTableContext readContext(LNElement contextElement) {
		try {
			return new SuSaParserAssignmentTableContext(contextElement);
		} catch (IOException e) {
			throw new IllegalStateException("parser context can't be read", e);
		}
	}

	@Nullable
	public Integer getParserID() {
		return (Integer) readField(parserIDFieldIndex, Transaction.current());
	}

	/**
	 * A copy of the stored parser context (null where none is set), so callers may add properties
	 * without changing the data source.
	 */
	@Nullable
	public SuSaParserAssignmentTableContext getParserContext() {
		SuSaParserAssignmentTableContext stored = (SuSaParserAssignmentTableContext) readField(parserContextFieldIndex, Transaction.current());
		if (stored == null) {
			return null;
		}
		SuSaParserAssignmentTableContext copy = new SuSaParserAssignmentTableContext();
		for (Map.Entry<String, String> entry : stored.getPropertyMap().entrySet()) {
			copy.setProperty(entry.getKey(), entry.getValue());
		}
		return copy;
	}

	@Nullable
	private SuSaParserMetaInfo getParserMetaInfo() {
		Integer parserID = getParserID();
		return parserID != null && SuSaParserMetaInfo.containsParserID(parserID) ? SuSaParserMetaInfo.get(parserID) : null;
	}

	@NotNull
	@Override
	public Map<String, Object> getPanelData() {
		Transaction txn = Transaction.current();
		Map<String, Object> data = new HashMap<>();
		data.put("name", getNameData());
		data.put("oid", getObjectID());
		data.put("key_type", getType());
		data.put("parserID", getParserMetaInfo());
		Integer drilldownID = (Integer) readField(drilldownIDFieldIndex, txn);
		data.put("drilldownID", drilldownID != null && ExternalDrilldownMetaInfo.containsDrilldownID(drilldownID)
				? ExternalDrilldownMetaInfo.get(drilldownID) : null);
		data.put("parserContext", getParserContext());
		data.put("dmsDrilldown", readField(dmsDrilldownFieldIndex, txn));
		data.put("descriptionMediaDocument", PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) readField(descriptionFieldIndex, txn)));
		return data;
	}

	/**
	 * Takes the keys of {@link #getPanelData()}; a key that is missing leaves its value unchanged.
	 */
	@Override
	public void setPanelData(Map<String, Object> panelData) {
		Transaction txn = Transaction.current();
		if (panelData.containsKey("name")) {
			setName((NameData) panelData.get("name"), true);
		}
		if (panelData.containsKey("parserID")) {
			Object parser = panelData.get("parserID");
			writeField(parser instanceof SuSaParserMetaInfo ? Integer.valueOf(((SuSaParserMetaInfo) parser).getID()) : (Integer) parser,
					parserIDFieldIndex, txn);
		}
		if (panelData.containsKey("drilldownID")) {
			Object drilldown = panelData.get("drilldownID");
			writeField(drilldown instanceof ExternalDrilldownMetaInfo ? Integer.valueOf(((ExternalDrilldownMetaInfo) drilldown).getID()) : (Integer) drilldown,
					drilldownIDFieldIndex, txn);
		}
		if (panelData.containsKey("parserContext")) {
			writeField(panelData.get("parserContext"), parserContextFieldIndex, txn);
		}
		if (panelData.containsKey("dmsDrilldown")) {
			writeField(panelData.get("dmsDrilldown"), dmsDrilldownFieldIndex, txn);
		}
		if (panelData.containsKey("descriptionMediaDocument")) {
			PersistentMediaDocument description = PersistentMediaDocument.updateBy((PersistentMediaDocument) readField(descriptionFieldIndex, txn),
					(MediaDocument) panelData.get("descriptionMediaDocument"), getObjectID());
			writeField(description, descriptionFieldIndex, txn);
		}
		scheduleModelEditEvent();
	}

	/**
	 * Writes name, parser id, drill-down id, parser context and description. The DMS drill-down
	 * selection is client state and isn't written.
	 */
	public LNElement getLNXMLElement(String name) {
		Transaction txn = Transaction.current();
		LNElement element = getLNXMLElement(name, false);
		// the folders read the parser id of each source (a source without a parser is written as the placeholder's)
		Integer parserID = getParserID();
		element.setAttribute("parserID", XMLUtil.toString(parserID != null ? parserID.intValue() : SuSaParserMetaInfo.PLACEHOLDER.getID()));
		Integer drilldownID = (Integer) readField(drilldownIDFieldIndex, txn);
		if (drilldownID != null) {
			element.setAttribute("drilldownID", XMLUtil.toString(drilldownID.intValue()));
		}
		SuSaParserAssignmentTableContext context = (SuSaParserAssignmentTableContext) readField(parserContextFieldIndex, txn);
		if (context != null) {
			element.addChild(context.getXMLElement());
		}
		PersistentMediaDocument.fillXMLElement(element, (PersistentMediaDocument) readField(descriptionFieldIndex, txn), "Description");
		return element;
	}

	public FolderElement createCopy() {
		return new DataSource(this);
	}

	@NotNull
	@Override
	public Symbol getSymbol() {
		return Symbol.SUSAPARSER_16;
	}

	/** The name of the parser kind. */
	@NotNull
	public UIName getType() {
		SuSaParserMetaInfo metaInfo = getParserMetaInfo();
		return metaInfo != null ? metaInfo.getName() : UIName.DE("Datenquelle");
	}

	/** The names of the folders above, from the parent up. */
	public List<NameData> getPathToParent() {
		List<NameData> result = new ArrayList<>();
		Folder folder = getParent();
		while (folder != null) {
			result.add(folder.getNameData());
			folder = folder.getParent();
		}
		return result;
	}

	@Override
	public TreeDataNode createIdentifiableView() {
		TreeDataNode node = new TreeDataNode(getObjectID(), getNameData(), getClass().getName(), IdentifiableUtil.getURIPath(this));
		node.setSymbol(getSymbol());
		node.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
		node.setShowChangeEventProtocolEnabled();
		node.setUserObject("defaultUserObject", getImportConfigurationType());
		node.setUserObject("parserID", getParserID());
		return node;
	}

	/** The imports that read from this data source. */
	@Override
	public Iterator<? extends ElementUser> getPossibleElementUsers() {
		List<SuSaImport> users = new ArrayList<>();
		SummaRoot.current().getSuSaImportManager().getAllSuSaImports().forEachRemaining(suSaImport -> {
			if (this.equals(suSaImport.getDataSource())) {
				users.add(suSaImport);
			}
		});
		return users.iterator();
	}

	@Override
	public SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType getImportConfigurationType() {
		return SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.DataSource;
	}

	/**
	 * The license must hold every module the parser needs; a source of an unknown parser needs
	 * the FI basis.
	 */
	@Override
	public void checkLicenced(License license) {
		SuSaParserMetaInfo metaInfo = getParserMetaInfo();
		boolean licenced = metaInfo == null ? license.isFIBasis()
				: metaInfo.getNecessaryModules().stream().allMatch(license::hasModule);
		if (!licenced) {
			throw new IllegalUserActionException((Data) UIText.DE("Ihre Lizenz l\u00e4sst das Einspielen dieser Datensicherung nicht zu (Datenquelle)!"));
		}
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		PersistentMediaDocument.delete((PersistentMediaDocument) readField(descriptionFieldIndex, Transaction.current()));
		super.doKill(hints);
	}

	/*  pseudogenerated code. do not edit below this line ****************************************/

	private Integer parserID;
	private Integer drilldownID;
	private SuSaParserAssignmentTableContext parserContext;
	private Serializable dmsDrilldown;
	private PersistentMediaDocument descriptionDocument;
	private static int parserIDFieldIndex = 0;
	private static int drilldownIDFieldIndex = 1;
	private static int parserContextFieldIndex = 2;
	private static int dmsDrilldownFieldIndex = 3;
	private static int descriptionFieldIndex = 4;

	public DataSource(LogConstructorElement cElement) {
		super(cElement);
	}

	public DataSource(InstanceConstructorElement cElement) {
		super(cElement);
	}

	// The first four fields belong to the superclasses; SplittableDataSource starts at 9.
	@Override
	public Object _ln_getFieldValue(int fieldIndex) {
		if (fieldIndex < 4) {
			return super._ln_getFieldValue(fieldIndex);
		}
		switch (fieldIndex - 4) {
			case 0:
				return parserID;
			case 1:
				return drilldownID;
			case 2:
				return parserContext;
			case 3:
				return dmsDrilldown;
			case 4:
				return descriptionDocument;
			default:
				throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	@Override
	public void _ln_setFieldValue(int fieldIndex, Object value) {
		if (fieldIndex < 4) {
			super._ln_setFieldValue(fieldIndex, value);
			return;
		}
		switch (fieldIndex - 4) {
			case 0:
				parserID = (Integer) value;
				break;
			case 1:
				drilldownID = (Integer) value;
				break;
			case 2:
				parserContext = (SuSaParserAssignmentTableContext) value;
				break;
			case 3:
				dmsDrilldown = (Serializable) value;
				break;
			case 4:
				descriptionDocument = (PersistentMediaDocument) value;
				break;
			default:
				throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 9;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < 4) {
			return super._ln_getFieldName(index);
		}
		switch (index - 4) {
			case 0:
				return "parserID";
			case 1:
				return "drilldownID";
			case 2:
				return "parserContext";
			case 3:
				return "dmsDrilldown";
			case 4:
				return "description";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < 4) {
			return super._ln_isSwappedField(index);
		}
		if (index < 9) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	private Object readField(int fieldIndex, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, fieldIndex + 4, txn);
	}

	private void writeField(Object value, int fieldIndex, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, fieldIndex + 4, value, txn);
	}
	/*  end of pseudogenerated code **************************************************************/
}

package com.calnolio.summa.database.model.businessevent.audittrail;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.folder.AbstractIdentifiableFolder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.folder.FolderElementIteratorTree;
import com.calnolio.identifiable.database.model.folder.FolderProperties;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.notification.AuditTrailNotificationKey;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.TimeLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLReader;

import org.jetbrains.annotations.NotNull;

/**
 * A folder of audit trails. The audit trail manager holds one root folder per time level; the
 * trails below a root belong to its time level.
 */
public class AuditTrailFolder extends AbstractIdentifiableFolder implements AuditTrailElement, FolderProperties, DefaultObjectGraphMember {

	static final String FOLDER_TAG = "AuditTrailFolder";
	static final String BUSINESS_EVENT_AUDIT_TRAIL_TAG = "BusinessEventAuditTrail";
	static final String CURRENCY_CONVERSION_AUDIT_TRAIL_TAG = "CurrencyConversionAuditTrail";

	public AuditTrailFolder(@NotNull NameData name) {
		super();
		Transaction t = Transaction.current();
		setNameWithoutFiring(name);
		setField(Symbol.FOLDER_16.getIconID(), ICON_ID_FIELD, t);
		setField(Resources.FORMAT_FOLDER_4_STANDARD, ROW_FORMAT_ID_FIELD, t);
	}

	/**
	 * Reads a folder written by {@link #writeXML(String, LNElement)}: the element was just taken
	 * from the reader, which goes on with its children (sub folders and trails, in order).
	 */
	AuditTrailFolder(LNElement element, XMLReader reader) {
		super(element);
		Transaction t = Transaction.current();
		setField(element.hasAttribute("iconID") ? Integer.parseInt(element.getAttribute("iconID")) : Symbol.FOLDER_16.getIconID(), ICON_ID_FIELD, t);
		setField(element.hasAttribute("rowFormatID") ? Integer.parseInt(element.getAttribute("rowFormatID")) : Resources.FORMAT_FOLDER_4_STANDARD,
				ROW_FORMAT_ID_FIELD, t);
		int childCount = element.getChildren().size();
		for (int i = 0; i < childCount; i++) {
			LNElement childElement = reader.getNext();
			AuditTrailElement child;
			switch (childElement.getName()) {
				case FOLDER_TAG:
					child = new AuditTrailFolder(childElement, reader);
					break;
				case BUSINESS_EVENT_AUDIT_TRAIL_TAG:
					child = new BusinessEventAuditTrail(childElement, reader);
					break;
				case CURRENCY_CONVERSION_AUDIT_TRAIL_TAG:
					child = new CurrencyConversionAuditTrail(childElement, reader);
					break;
				default:
					throw new IllegalStateException("unknown audit trail element: " + childElement.getName());
			}
			child.setParent(this);
		}
	}

	/**
	 * Writes this folder with its sub folders and trails as a child of the parent element.
	 */
	public void writeXML(String tagName, LNElement parent) {
		Transaction t = Transaction.current();
		LNElement element = getLNXMLElement(tagName, true);
		element.setAttribute("iconID", Integer.toString((Integer) getField(ICON_ID_FIELD, t)));
		element.setAttribute("rowFormatID", Integer.toString((Integer) getField(ROW_FORMAT_ID_FIELD, t)));
		parent.addChild(element);
		for (FolderElement child : getChildren()) {
			if (child instanceof AuditTrailFolder) {
				((AuditTrailFolder) child).writeXML(FOLDER_TAG, element);
			} else if (child instanceof BusinessEventAuditTrail) {
				((AuditTrail) child).writeElement(BUSINESS_EVENT_AUDIT_TRAIL_TAG, element, e -> { });
			} else if (child instanceof CurrencyConversionAuditTrail) {
				((AuditTrail) child).writeElement(CURRENCY_CONVERSION_AUDIT_TRAIL_TAG, element, e -> { });
			}
		}
		element.endWriting();
	}

	/** A copy of this folder with copies of its sub folders and trails, without a parent. */
	public AuditTrailElement createCopy() {
		Transaction t = Transaction.current();
		AuditTrailFolder copy = new AuditTrailFolder(getNameData());
		copy.setField(getField(ICON_ID_FIELD, t), ICON_ID_FIELD, t);
		copy.setField(getField(ROW_FORMAT_ID_FIELD, t), ROW_FORMAT_ID_FIELD, t);
		for (FolderElement child : getChildren()) {
			AuditTrailElement childCopy = child instanceof AuditTrailFolder
					? ((AuditTrailFolder) child).createCopy() : ((AuditTrail) child).createCopy();
			childCopy.setParent(copy);
		}
		return copy;
	}

	/** This folder and everything below it, depth first. */
	@SuppressWarnings("unchecked")
	public Iterator<FolderElement> getTreeIterator() {
		return IteratorUtil.getTreeIterator(new FolderElementIteratorTree<AuditTrailFolder, AuditTrailElement>(this));
	}

	@Override
	public TimeLevel getTimeLevel() {
		return SummaRoot.current().getAuditTrailManager().getTimeLevel(this);
	}

	/** Changes of the folder and its trails are told under the key of its time level, which the audit trail trees hear. */
	@Override
	public NotificationKey getNotificationKey() {
		TimeLevel timeLevel = getTimeLevel();
		return timeLevel == null ? super.getNotificationKey() : new AuditTrailNotificationKey(timeLevel.getObjectID());
	}

	/** Opens the audit trail section of the folder's time level at the folder, as for audit trails. */
	public com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint createNavigationPoint()
			throws com.calnolio.lisa.applicationframe.navigation.NavigationException {
		return new com.calnolio.summa.shared.AuditTrailNavigationPoint(getNameData(), getObjectID(), getTimeLevel().createIdentifiableView())
				.checkPermission(com.calnolio.summa.shared.SummaPermissions.AuditTrailPermissions.SHOW_AUDIT_TRAIL_WORKSPACE);
	}

	@Override
	public void setSymbol(Symbol symbol) {
		setField(symbol.getIconID(), ICON_ID_FIELD, Transaction.current());
		scheduleModelEditEvent();
	}

	@NotNull
	public Symbol getSymbol() {
		return Symbol.valueOf((Integer) getField(ICON_ID_FIELD, Transaction.current()));
	}

	@Override
	public void setRowFormatID(int rowFormatID) {
		setField(rowFormatID, ROW_FORMAT_ID_FIELD, Transaction.current());
		scheduleModelEditEvent();
	}

	public int getRowFormatID() {
		return (Integer) getField(ROW_FORMAT_ID_FIELD, Transaction.current());
	}

	@Override
	public TreeDataNode createIdentifiableView() {
		TreeDataNode node = new FolderTreeDataNode(getObjectID(), getNameData(),
				getClass().getName(), false, IdentifiableUtil.getURIPath(this));
		node.setSymbol(getSymbol());
		node.setRowFormatID(getRowFormatID());
		// the children stand in the order Sortieren gave them
		node.setSortChildren(false);
		return node;
	}

	@NotNull
	@Override
	public Map<String, Object> getPanelData() {
		Map<String, Object> data = new HashMap<>();
		data.put("oid", getObjectID());
		data.put("name", getNameData());
		return data;
	}

	@Override
	public void setPanelData(Map<String, Object> panelData) {
		if (panelData.containsKey("name")) {
			setName((NameData) panelData.get("name"), true);
		}
	}

	/** Kills the sub folders and trails first. */
	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		for (FolderElement child : new ArrayList<>(getChildren())) {
			child.kill();
		}
		super.doKill(hints);
	}

	/*  pseudogenerated code. do not edit below this line ****************************************/

	private Integer iconID;
	private Integer rowFormatID;
	private static final int ICON_ID_FIELD = 0;
	private static final int ROW_FORMAT_ID_FIELD = 1;

	public AuditTrailFolder(LogConstructorElement element) {
		super(element);
	}

	public AuditTrailFolder(InstanceConstructorElement element) {
		super(element);
	}

	private int ownFieldOffset() {
		return super._ln_getFieldCount();
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		switch (index - ownFieldOffset()) {
			case ICON_ID_FIELD:
				return iconID;
			case ROW_FORMAT_ID_FIELD:
				return rowFormatID;
			default:
				return super._ln_getFieldValue(index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		switch (index - ownFieldOffset()) {
			case ICON_ID_FIELD:
				iconID = (Integer) value;
				break;
			case ROW_FORMAT_ID_FIELD:
				rowFormatID = (Integer) value;
				break;
			default:
				super._ln_setFieldValue(index, value);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return super._ln_getFieldCount() + 2;
	}

	@Override
	public String _ln_getFieldName(int index) {
		switch (index - ownFieldOffset()) {
			case ICON_ID_FIELD:
				return "iconID";
			case ROW_FORMAT_ID_FIELD:
				return "rowFormatID";
			default:
				return super._ln_getFieldName(index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		int own = index - ownFieldOffset();
		if (own == ICON_ID_FIELD || own == ROW_FORMAT_ID_FIELD) {
			return false;
		}
		return super._ln_isSwappedField(index);
	}

	private Object getField(int fieldIndex, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, fieldIndex + ownFieldOffset(), txn);
	}

	private void setField(Object value, int fieldIndex, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, fieldIndex + ownFieldOffset(), value, txn);
	}
	/*  end of pseudogenerated code **************************************************************/
}

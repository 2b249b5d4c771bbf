/*
 * Models a tree node that holds one persistent database-connection setting and makes it available
 * to the detail panel, XML export and import, node copying and search. The setting is stored in a
 * transactional field at absolute index 10, after the ten fields of Node. It is read and written
 * only through readConfigField and writeConfigField, which go through the change manager of the
 * current Transaction. The _ln_ accessors map that same index onto the Java field for the
 * persistence layer. Every constructor except the LogConstructorElement and
 * InstanceConstructorElement ones fills the setting before handleDomainID runs.
 */
package com.calnolio.summa.database.model;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.search.SearchElementStructureManager;
import com.calnolio.identifiable.database.model.search.Searchable;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageFactory;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.lisa.jdbc.JDBCConnectionContainer;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.util.search.SearchUtil;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.etl.fsa.PersistentDatabaseConnection;
import com.calnolio.summa.database.model.connection.rql.ConnectionRQLCapable;
import com.calnolio.summa.shared.NodeIDs;

import java.util.Iterator;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class ConnectionNode extends Node implements PersistentListenerSubject, Searchable, UsageOwner, ConnectionRQLCapable, DefaultObjectGraphMember {
	/**
	 * Handed to DPSectionJavaClassNameInfo.create by getDPSectionJavaClassNames; each entry is a
	 * fully qualified class name kept as a plain string.
	 */
	private static String[] dpSectionClassNames = new String[] {
		"com.calnolio.sarah.client.tree.ConnectionNodeDPSection"
	};
	
	/**
	 * Backing storage for the persistent field at absolute index 10; code outside the _ln_
	 * accessors reads and writes it through the change manager, never directly.
	 */
	private PersistentDatabaseConnection jdbcConnectionConfig;
	
	/**
	 * Logical slot of the connection setting; readConfigField and writeConfigField add 10 to it,
	 * so slot 0 becomes absolute field 10.
	 */
	private static int jdbcConnectionConfigIndex = 0;
	private static int swapDataIndex = 1;

	public ConnectionNode() {
		super();
		
		Transaction transaction = Transaction.current();
		
		this.setSymbol(getDefaultSymbol());
		// Seeds an empty connection (a container with no connection and a fresh
		// JDBCDatabaseConfig) so the getters below do not meet an unset field on a new node.
		this.writeConfigField(new PersistentDatabaseConnection(new JDBCConnectionContainer(null, new JDBCDatabaseConfig())), jdbcConnectionConfigIndex, transaction);
		
		handleDomainID();
	}

	/**
	 * Restores a node from XML; the "JDBCConnectionConfig" child read here is the one
	 * fillXMLElement2 writes, so export and import round-trip through the same element name.
	 */
	public ConnectionNode(LNElement element) {
		super(element);
		
		loadJdbcConfig(element);
		
		handleDomainID();
	}

	public NodeID getNodeID() {
		return NodeIDs.CONNECTION_NODE;
	}
	
	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
		Transaction transaction = Transaction.current();
		
		Map<String, Object> panelData = super.getPanelData();
		
		panelData.put("oid", this.getObjectID());
		panelData.put("key_type", NodeMetaInfo.getNodeMetaInfo(NodeIDs.CONNECTION_NODE).getTypeName());
		// The "jdbc_connection_node" key carries the bare JDBCConnectionContainer, which is the
		// same type setPanelData casts it back to.
		panelData.put("jdbc_connection_node", ((PersistentDatabaseConnection)this.readConfigField(jdbcConnectionConfigIndex, transaction))
				.getConnection());
		
		UsageFactory.addUsageToPanelData(this, panelData);
		
		return panelData;
	}

	public void setPanelData(Map<String, Object> panelData) {
		Transaction transaction = Transaction.current();
		
		super.setPanelData(panelData);
		// Replaces the stored setting with a new wrapper around the container the panel sent back
		// under the same key that getPanelData used.
		this.writeConfigField(new PersistentDatabaseConnection((JDBCConnectionContainer) panelData.get("jdbc_connection_node")), jdbcConnectionConfigIndex, transaction);
	}
	
	public Identifiable search(SearchContext context) {
		// Passes an empty SearchElement array, so the search structure has this node and no
		// sub-elements.
		return (Identifiable) SearchUtil.search(context, new SearchElementStructureManager(this, new SearchElement[0]));
	}
	
	public PersistentDatabaseConnection getJDBCConnectionConfig() {
		Transaction transaction = Transaction.current();
		
		return (PersistentDatabaseConnection) readConfigField(jdbcConnectionConfigIndex, transaction);
	}

	@NotNull
	public Data getFacetType() {
		return (Data) UIText.DE("Verbindung");
	}

	@Override
	protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		return DPSectionJavaClassNameInfo.create(dpSectionClassNames);
	}
	
	@Override
	protected Symbol getDefaultSymbol() {
		return Symbol.DATABASE_YELLOW;
	}
	
	@Override
	protected AddableChildrenConfig getAddableChildrenConfig() {
		return AddableChildrenConfig.empty();
	}
	
	@Override
	protected void configureNode(@NotNull CopyContext context, @NotNull Node dstNode) {
		Transaction transaction = Transaction.current();
		ConnectionNode connectionNode = (ConnectionNode)dstNode;
		// Gives the copy its own PersistentDatabaseConnection built from this node's current one,
		// rather than storing the same wrapper instance in both nodes.
		connectionNode.writeConfigField(new PersistentDatabaseConnection(((PersistentDatabaseConnection)this.readConfigField(jdbcConnectionConfigIndex, transaction))), jdbcConnectionConfigIndex, transaction);
	}
	
	@Override
	protected void fillXMLElement2(LNElement xml) {
		Transaction transaction = Transaction.current();
		xml.addChild(((PersistentDatabaseConnection)this.readConfigField(jdbcConnectionConfigIndex, transaction)).getXMLElement("JDBCConnectionConfig"));
	}
	
	protected HierarchyElement newInstance(CopyContext context) {
		return new ConnectionNode();
	}
	
	private void loadJdbcConfig(LNElement element) {
		Transaction transaction = Transaction.current();
		// getChild looks the child up by the fixed name "JDBCConnectionConfig", the same name
		// fillXMLElement2 writes.
		LNElement configElement = element.getChild("JDBCConnectionConfig");
		this.writeConfigField(new PersistentDatabaseConnection(configElement), jdbcConnectionConfigIndex, transaction);
	}

	@Override
	public Iterator<? extends ElementUser> getPossibleElementUsers() {
		IteratorUtil.MultipleIterator multipleIterator = new IteratorUtil.MultipleIterator();
		// The only users offered are the ETL process nodes of the current root's import warehouse
		// model, wrapped in a MultipleIterator.
		multipleIterator.addIterator(SummaRoot.current().getImportWarehouseModel().getETLProcessNodeIterator());
		return multipleIterator;
	}
	
	public Object _ln_getFieldValue(final int index) {
		// Indices 0 to 9 belong to Node. Index 10 maps to case 0 (jdbcConnectionConfig), and any
		// index from 11 upward reaches the exception; the same split is repeated in the setter,
		// name and swap accessors below.
		if(index < 10) {
			return super._ln_getFieldValue(index);
		}
		switch (index - 10) {
			case 0:
				return this.jdbcConnectionConfig;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
	
	public void _ln_setFieldValue(final int index, final Object value) {
		if(index < 10) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - 10) {
			case 0:
				this.jdbcConnectionConfig = (PersistentDatabaseConnection) value;
				return;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
	
	public int _ln_getFieldCount() {
		// Ten inherited fields plus the one connection field; this must stay in step with the
		// index-10 offset used by the accessors.
		return 11;
	}
	
	public String _ln_getFieldName(final int index) {
		if(index < 10) {
			return super._ln_getFieldName(index);
		}
		switch (index - 10) {
			case 0:
				return "jdbcConnectionConfig";
		}
		throw new IllegalStateException("wrong index: " + index);
	}
	
	public boolean _ln_isSwappedField(final int index) {
		if(index < 10) {
			return super._ln_isSwappedField(index);
		}
		switch (index - 10) {
			case 0:
				return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
	
	private Object readConfigField(final int index, final Transaction transaction) {
		// Turns the logical slot into the absolute index, for example slot 0 becomes 0 + 10 = 10,
		// and reads the value as seen by the given transaction.
		return this._ln_getChangeManager(transaction).getFieldValue(this, index + 10, transaction);
	}
	
	private void writeConfigField(final Object value, final int index, final Transaction transaction) {
		this._ln_getChangeManager(transaction).setFieldValue(this, index + 10, value, transaction);
	}
	
	private Object readSwapData(final int index, final Transaction transaction) {
		return transaction.readSwapData(this, index + super._ln_getFieldCount());
	}
	
	private void writeSwapData(final Object value, final int index, final Transaction transaction) {
		transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}
	
	/**
	 * Unlike the other constructors, this one and the next only call super and neither seed the
	 * connection setting nor run handleDomainID.
	 */
	public ConnectionNode(final LogConstructorElement element) {
		super(element);
	}
	
	public ConnectionNode(final InstanceConstructorElement element) {
		super(element);
	}
}

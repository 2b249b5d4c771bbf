/*
 * Keeps a named JDBC connection setup as a persistent object with two slots, name (0) and config
 * (1), which the class's own methods read and write through the current transaction's change
 * manager. An instance is built by copying another one, from a JDBCConnectionContainer, or from
 * XML, and each of these needs Transaction.current() to be available. getConnection and
 * getDatabaseConfig turn the stored PersistentDatabaseConfig back into JDBC objects. getXMLElement
 * writes a nested DatabaseConfig child and also flat attributes, and loadFromXml accepts either
 * layout, preferring the child when it exists.
 */
package com.calnolio.summa.database.etl.fsa;

import com.calnolio.lisa.jdbc.JDBCConnectionContainer;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.jdbc.ParserJDBCConnection;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

@Persistent
public class PersistentDatabaseConnection extends DefaultPersistentObject implements DefaultObjectGraphMember {
  /**
   * Backing storage for slots 0 and 1; the _ln_ methods read and write these directly, while the
   * rest of the class goes through getField and setField.
   */
  private String name;
  private PersistentDatabaseConfig config;
  /**
   * Slot numbers handed to getField and setField; they must match the case labels in the _ln_
   * switch methods.
   */
  private static int nameIndex = 0;
  private static int configIndex = 1;
  /**
   * One past the last slot, equal to the count 2 returned by _ln_getFieldCount.
   */
  private static int endIndex = 2;

  /**
   * The name String is carried over as is, but the config is wrapped in a new
   * PersistentDatabaseConfig built from the old one, so the copy does not hold the old instance in
   * its config slot.
   */
  public PersistentDatabaseConnection(PersistentDatabaseConnection old) {
    Transaction txn = Transaction.current();
    setField(old.getField(nameIndex, txn), nameIndex, txn);
    setField(new PersistentDatabaseConfig((PersistentDatabaseConfig) old.getField(configIndex, txn)), configIndex,
             txn);
  }

  public PersistentDatabaseConnection(JDBCConnectionContainer jdbcConnectionContainer) {
    Transaction txn = Transaction.current();
    setField(jdbcConnectionContainer.getName(), nameIndex, txn);
    setField(new PersistentDatabaseConfig(jdbcConnectionContainer.getConfig()), configIndex, txn);
  }

  /**
   * loadFromXml writes through setField, so a current transaction must exist when this runs.
   */
  public PersistentDatabaseConnection(LNElement xml) {
    loadFromXml(xml);
  }

  /**
   * Builds a new container on each call from the name slot and the JDBC config unwrapped from the
   * config slot.
   */
  public JDBCConnectionContainer getConnection() {
    Transaction txn = Transaction.current();
    return new JDBCConnectionContainer((String) getField(nameIndex, txn),
                                       ((PersistentDatabaseConfig) getField(configIndex, txn))
                                         .getDatabaseConfig());
  }

  public String getName() {
    Transaction txn = Transaction.current();
    return (String) getField(nameIndex, txn);
  }

  /**
   * The name is always read from the "name" attribute; the config comes from the DatabaseConfig
   * child if present, otherwise from flat attributes on the same element, so <Conn name="a"
   * driver=".." url=".."/> takes the else branch.
   */
  private void loadFromXml(LNElement xml) {
    JDBCDatabaseConfig config;
    String driver = null;
    String url = null;
    String user = null;
    String password = null;
    String catalog = null;
    String schema = null;
    Transaction txn = Transaction.current();

    setField(XMLUtil.getString(xml, "name"), nameIndex, txn);

    LNElement childElement = xml.getChild("DatabaseConfig");
    if (childElement != null) {
      // New element with separate tag for database access parameters
      setField(new PersistentDatabaseConfig(childElement), configIndex, txn);
    } else {
      // Old element where database access parameters are attributes of the connection element
      driver = XMLUtil.getString(xml, "driver");
      url = XMLUtil.getString(xml, "url");
      // User and password are stored in the XML in the form produced by
      // ParserJDBCConnection.encode, which getXMLElement applies, and are decoded here before use.
      user = ParserJDBCConnection.decode(XMLUtil.getString(xml, "user"));
      password = ParserJDBCConnection.decode(XMLUtil.getString(xml, "password"));
      // Catalog and schema are optional and fall back to null when the attribute is absent, unlike
      // driver, url, user and password, which use the one-argument getString.
      catalog = XMLUtil.getString(xml, "catalog", null);
      schema = XMLUtil.getString(xml, "schema", null);

      config = new JDBCDatabaseConfig(driver, url, user, password, catalog, schema);
      setField(new PersistentDatabaseConfig(config), configIndex, txn);
    }
  }

  @Override
  public LNElement getXMLElement(String tag) {
    Transaction txn = Transaction.current();
    LNElement xml = new LNElement(tag);
    xml.setAttribute("name", XMLUtil.toString((String) getField(nameIndex, txn)));
    xml.addChild(((PersistentDatabaseConfig) getField(configIndex, txn)).getXMLElement("DatabaseConfig"));

    // The database access parameters are also written as attributes of the connection element
    JDBCDatabaseConfig config = ((PersistentDatabaseConfig) getField(configIndex, txn)).getDatabaseConfig();
    xml.setAttribute("driver", XMLUtil.toString(config.getDriverJavaClassName()));
    xml.setAttribute("url", XMLUtil.toString(config.getUrl()));
    // encode mirrors the decode in loadFromXml, so the value survives a write and read cycle.
    xml.setAttribute("user", XMLUtil.toString(ParserJDBCConnection.encode(config.getUserName())));
    xml.setAttribute("password", XMLUtil.toString(ParserJDBCConnection.encode(config.getPassword())));
    xml.setAttribute("catalog", XMLUtil.toString(config.getCatalogName()));
    xml.setAttribute("schema", XMLUtil.toString(config.getSchemaName()));

    return xml;
  }

  @NotNull
  public JDBCDatabaseConfig getDatabaseConfig() {
    Transaction txn = Transaction.current();

    return ((PersistentDatabaseConfig) getField(configIndex, txn)).getDatabaseConfig();
  }

  /**
   * Maps slot 0 to name and slot 1 to config; any other index throws IllegalStateException.
   */
  public Object _ln_getFieldValue(int index) {
    switch (index) {
      case 0:
        return this.name;
      case 1:
        return this.config;
      default:
        break;
    }
    throw new IllegalStateException("wrong index: " + index);
  }

  public void _ln_setFieldValue(int index, Object value) {
    switch (index) {
      case 0:
        this.name = (String) value;
        return;
      case 1:
        this.config = (PersistentDatabaseConfig) value;
        return;
      default:
        break;
    }
    throw new IllegalStateException("wrong index: " + index);
  }

  @Override
  public int _ln_getFieldCount() {
    return 2;
  }

  public String _ln_getFieldName(int index) {
    switch (index) {
      case 0:
        return "name";
      case 1:
        return "config";
      default:
        break;
    }
    throw new IllegalStateException("wrong index: " + index);
  }

  /**
   * Neither slot is marked as swapped.
   */
  public boolean _ln_isSwappedField(int index) {
    switch (index) {
      case 0:
        return false;
      case 1:
        return false;
      default:
        break;
    }
    throw new IllegalStateException("wrong index: " + index);
  }

  /**
   * The slot index is passed to the change manager unchanged (offset 0).
   */
  private Object getField(int index, Transaction txn) {
    return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
  }

  private void setField(Object value, int index, Transaction txn) {
    _ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn);
  }

  /**
   * Swap data is addressed after the superclass's field count, so its indexes do not overlap the
   * regular slots.
   */
  private Object readSwapField(int index, Transaction txn) {
    return txn.readSwapData(this, index + super._ln_getFieldCount());
  }

  private void writeSwapField(Object value, int index, Transaction txn) {
    txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
  }

  /**
   * Restore constructors for log and snapshot loading hand the element to the superclass and set
   * no slots here.
   */
  public PersistentDatabaseConnection(LogConstructorElement element) {
    super(element);
  }

  public PersistentDatabaseConnection(InstanceConstructorElement element) {
    super(element);
  }
}

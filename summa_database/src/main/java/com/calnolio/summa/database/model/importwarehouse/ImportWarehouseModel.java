/*
 * Holds the import warehouse as three folder trees: ETL process nodes, data transformations and
 * execution configurations. They are stored as persistent fields in slots 0, 1 and 2, after the
 * fields of DefaultIdentifiable. Accessors reach a slot through the current Transaction's change
 * manager by way of getRoot and setRoot. The constructor sets no roots; importXML creates them,
 * either empty when the reader is null or rebuilt from XML, and exportXML writes them back under
 * the same element names. Callers use the iterators and add methods to walk or extend the trees,
 * and search to query all three at once.
 */
package com.calnolio.summa.database.model.importwarehouse;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.folder.FolderElementIteratorTree;
import com.calnolio.identifiable.database.model.search.SearchElementStructureManager;
import com.calnolio.identifiable.database.model.search.Searchable;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.util.search.SearchUtil;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.summa.database.etl.fsa.ETLProcessNode;
import com.calnolio.summa.database.etl.fsa.PersistentExecutionParameter;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class ImportWarehouseModel extends DefaultIdentifiable implements
    Searchable, DefaultObjectGraphMember {

  /**
   * Written into exported files and compared exactly on import; any other version string is
   * rejected.
   */
  private static String versionID = "1.0";
  
  private static Set<Permission> writeAccessPermissions = Set
      .of(SummaPermissions.ImportFWHPermissions.EDIT);
  
  /**
   * Backing field for persistent index 3, exposed through _ln_getFieldValue and _ln_setFieldValue.
   * The model's own methods never read it directly and go through getRoot and setRoot instead.
   */
  private ETLProcessNodeFolder etlProcessRoot;

  private DataTransformationFolder dataTransformationRoot;
  
  private ExecutionConfigurationFolder executionConfigurationRoot;

  /**
   * Slot numbers of the three roots. getRoot and setRoot add 3 to them, so slot 2 becomes field
   * index 5.
   */
  private static int etlProcessRootIndex = 0;
  private static int dataTransformationRootIndex = 1;
  private static int executionConfigurationRootIndex = 2;
  private static int spareIndex = 3;

  public ImportWarehouseModel(long linkID) {
    super(linkID, Name.valueOf("ImportWarehouseModel"));
  }

  public ETLProcessNodeFolder getEtlProcessRoot() {
    Transaction txn = Transaction.current();
    return (ETLProcessNodeFolder) this.getRoot(etlProcessRootIndex, txn);
  }
  
  public DataTransformationFolder getDataTransformationRoot() {
    Transaction txn = Transaction.current();
    return (DataTransformationFolder) this.getRoot(dataTransformationRootIndex, txn);
  }
  
  public ExecutionConfigurationFolder getExecutionConfigurationRoot() {
    Transaction txn = Transaction.current();
    return (ExecutionConfigurationFolder) this.getRoot(executionConfigurationRootIndex, txn);
  }
  
  public Iterator<ExecutionConfiguration> getExecutionConfigurationIterator() {
    Transaction txn = Transaction.current();
    // Tree walk over the execution configuration root. filter returns null for sub-folders and for
    // any other element that is not a configuration, and passes configurations through after a
    // cast.
    return new IteratorUtil.TypeFilterIterator<ExecutionConfiguration, FolderElement>(IteratorUtil.getTreeIterator(new FolderElementIteratorTree((ExecutionConfigurationFolder)this.getRoot(executionConfigurationRootIndex, txn)))) {
      
      @Override
      public ExecutionConfiguration filter(FolderElement input)
      {
        return input instanceof ExecutionConfiguration ? (ExecutionConfiguration) input : null;
      }
    };
  }
  
  public Iterator<ETLProcessNode> getETLProcessNodeIterator() {
    Transaction txn = Transaction.current();
    return new IteratorUtil.TypeFilterIterator<ETLProcessNode, FolderElement>(IteratorUtil.getTreeIterator(new FolderElementIteratorTree((ETLProcessNodeFolder)this.getRoot(etlProcessRootIndex, txn)))) {
      
      @Override
      public ETLProcessNode filter(FolderElement input)
      {
        return input instanceof ETLProcessNode ? (ETLProcessNode) input : null;
      }
    };
  }

  public void addETLProcessToRoot(ETLProcessNode node) {
    Transaction txn = Transaction.current();
    // Attaching is done by setting the node's parent to the root folder, so the root must already
    // exist. In this class, only importXML creates it.
    node.setParent((ETLProcessNodeFolder) this.getRoot(etlProcessRootIndex, txn));
  }

  public void addExectionConfigurationToRoot(String name, PersistentExecutionParameter parameter, ETLProcessNode etlProcessNode) {
    Transaction txn = Transaction.current();
    // The configuration is built here from the given name, parameter and ETL node, and is placed
    // directly under the root, not in a sub-folder.
    ExecutionConfiguration configuration = new ExecutionConfiguration(name, parameter, etlProcessNode);
    configuration.setParent((ExecutionConfigurationFolder) this.getRoot(executionConfigurationRootIndex, txn));
  }

  public void addDataTransformationToRoot(DataTransformation dataTransformation) {
    Transaction txn = Transaction.current();
    dataTransformation.setParent((DataTransformationFolder) this.getRoot(dataTransformationRootIndex, txn));
  }

  public Identifiable search(final SearchContext context) {

    // All three roots are read through the current transaction and handed over together, so one
    // search covers every tree.
    return SearchUtil.search(context, new SearchElementStructureManager(
        getEtlProcessRoot(), getDataTransformationRoot(), getExecutionConfigurationRoot()));

  }

  @Override
  @NotNull
  public Set<Permission> getWriteAccessPermissions() {
    return writeAccessPermissions;
  }
  
  /**
   * Empty, so this model adds no reasons to kR.
   */
  protected void fillWithKillRejectingReasons(
      @NotNull List<MediaBlock> kR)
  {

  }

  public void exportXML(XMLFileWriter xmlWriter) {
    Transaction txn = Transaction.current();
    // The version is set first, then the three roots are added as children named
    // DataTransformationRoot, ETLProcessRoot and ExecutionConfigurationRoot. importXML looks
    // children up by these exact names, so both methods must keep the same names.
    xmlWriter.setVersionID(versionID);
    LNElement rootElement = xmlWriter.getLNRootElement();
    rootElement.addChild(((DataTransformationFolder) this.getRoot(
        dataTransformationRootIndex, txn)).getLNXMLElement("DataTransformationRoot"));
    rootElement.addChild(((ETLProcessNodeFolder) this.getRoot(
        etlProcessRootIndex, txn)).getLNXMLElement("ETLProcessRoot"));
    rootElement.addChild(((ExecutionConfigurationFolder) this.getRoot(executionConfigurationRootIndex, txn)).getLNXMLElement("ExecutionConfigurationRoot"));
  }

  public void importXML(XMLFileReader xmlReader) {
    Transaction txn = Transaction.current();
    // A null reader means a fresh model. Each root is created empty with Name.NIL and then given
    // the blue folder symbol and row format. Because the roots have no parent, their displayed
    // names come from getNameData in each folder class.
    if (xmlReader == null) {
      setRoot(new ETLProcessNodeFolder(Name.NIL), etlProcessRootIndex, txn);
      ((ETLProcessNodeFolder) this.getRoot(etlProcessRootIndex, txn)).setSymbol(Symbol.FOLDER_BLUE_16);
      ((ETLProcessNodeFolder) this.getRoot(etlProcessRootIndex, txn)).setRowFormatID(Resources.FORMAT_FOLDER_1_BLUE);
      setRoot(new DataTransformationFolder(Name.NIL), dataTransformationRootIndex, txn);
      ((DataTransformationFolder) this.getRoot(dataTransformationRootIndex, txn)).setSymbol(Symbol.FOLDER_BLUE_16);
      ((DataTransformationFolder) this.getRoot(dataTransformationRootIndex, txn)).setRowFormatID(Resources.FORMAT_FOLDER_1_BLUE);
      setRoot(new ExecutionConfigurationFolder(Name.NIL), executionConfigurationRootIndex, txn);
      ((ExecutionConfigurationFolder) this.getRoot(executionConfigurationRootIndex, txn)).setSymbol(Symbol.FOLDER_BLUE_16);
      ((ExecutionConfigurationFolder) this.getRoot(executionConfigurationRootIndex, txn)).setRowFormatID(Resources.FORMAT_FOLDER_1_BLUE);
    } else {
      // Exact string match: a file stamped 1.0 loads, while 1.1 or 1.0.0 throws
      // IllegalArgumentException before any root is replaced.
      if (!xmlReader.getVersionID().equals(versionID)) {
        throw new IllegalArgumentException("unsupported versionID = "
            + xmlReader.getVersionID());
      } else {
        // Each root is rebuilt from the child element that exportXML wrote under the same name.
        LNElement rootElement = xmlReader.getRootLNElement();
        setRoot(new DataTransformationFolder(rootElement
            .getChild("DataTransformationRoot")), dataTransformationRootIndex, txn);
        setRoot(new ETLProcessNodeFolder(rootElement
            .getChild("ETLProcessRoot")), etlProcessRootIndex, txn);
        setRoot(new ExecutionConfigurationFolder(rootElement
            .getChild("ExecutionConfigurationRoot")), executionConfigurationRootIndex, txn);
      }
    }
  }

  @Override
  public Object _ln_getFieldValue(int index) {
    // Indexes 0 to 2 go to DefaultIdentifiable, and 3 to 5 map to the roots in slot order; for
    // example, index 4 gives dataTransformationRoot. Anything above 5 throws
    // IllegalStateException.
    if (index < 3) {
      return super._ln_getFieldValue(index);
    }
    switch (index - 3) {
      case 0:
        return etlProcessRoot;
      case 1:
        return dataTransformationRoot;
      case 2:
        return executionConfigurationRoot;
    }
    throw new IllegalStateException("wrong index: " + index);
  }

  @Override
  public void _ln_setFieldValue(int index, Object obj) {
    // Same index mapping as _ln_getFieldValue. A non-null obj of the wrong folder type makes the
    // cast throw ClassCastException.
    if (index < 3) {
      super._ln_setFieldValue(index, obj);
    } else {
      switch (index - 3) {
        case 0:
          etlProcessRoot = (ETLProcessNodeFolder) obj;
          return;
        case 1:
          dataTransformationRoot = (DataTransformationFolder) obj;
          return;
        case 2:
          executionConfigurationRoot = (ExecutionConfigurationFolder) obj;
          return;
      }
      throw new IllegalStateException("wrong index: " + index);
    }
  }

  @Override
  public int _ln_getFieldCount() {
    // Three inherited fields plus the three roots.
    return 3 + 3;
  }

  @Override
  public String _ln_getFieldName(int index) {
    // Names for indexes 3 to 5 follow the same slot order as _ln_getFieldValue.
    if (index < 3) {
      return super._ln_getFieldName(index);
    }
    switch (index - 3) {
      case 0:
        return "etlProcessRoot";
      case 1:
        return "dataTransformationsRoot";
      case 2:
        return "executionConfigurationRoot";
    }
    throw new IllegalStateException("wrong index: " + index);
  }
  
  @Override
  public boolean _ln_isSwappedField(int index)
  {
    // None of the three roots is a swapped field, so indexes 3 to 5 each return false.
    if (index < 3)
      return super._ln_isSwappedField(index);
    switch (index - 3) {
      case 0:
        return false;
      case 1:
        return false;
      case 2:
        return false;
    }
    throw new IllegalStateException("wrong index: " + index);
  }

  private Object getRoot(int id, Transaction txn) {
    // Turns a root slot into its field index by adding 3 (id 1 becomes 4, for example), then reads
    // the value through the change manager of txn instead of from the field.
    return _ln_getChangeManager(txn).getFieldValue(this, 3 + id, txn);
  }
 
  private void setRoot(Object root, int id, Transaction txn) {
    // Writes through the change manager of txn, using the same offset of 3 as getRoot.
    _ln_getChangeManager(txn).setFieldValue(this, 3 + id, root, txn);
  }
  
  private Object getSwappedRoot(int id, Transaction txn) {
    // Offsets the slot by the superclass field count from _ln_getFieldCount, and reads the value
    // from the transaction's swap data.
    return txn.readSwapData(this, id + super._ln_getFieldCount());
  }
  
  private void setSwappedRoot(Object root, int id, Transaction txn) {
    // Writes to swap data at that same offset. root is cast to Data, so an object that is not Data
    // throws ClassCastException.
    txn.writeSwapData(this, id + super._ln_getFieldCount(), (Data) root);
  }

  public ImportWarehouseModel(LogConstructorElement ctorElem) {
    super(ctorElem);
  }

  public ImportWarehouseModel(InstanceConstructorElement ctorElem) {
    super(ctorElem);
  }
}

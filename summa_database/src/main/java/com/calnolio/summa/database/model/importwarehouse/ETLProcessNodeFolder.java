/*
 * Folder type for the ETL process part of the import warehouse. It holds ETL process nodes and
 * nested folders of its own type, and refuses any other element on insert. When loading from XML,
 * each child element becomes a node built by the ETLProcessNodeType named in that element. Copies
 * of the folder are made through the copy constructor. A folder with no parent shows a fixed
 * German name instead of its stored one.
 */
package com.calnolio.summa.database.model.importwarehouse;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.summa.database.etl.fsa.DOMETLProcessNode;
import com.calnolio.summa.database.etl.fsa.ETLProcessNode;
import com.calnolio.summa.database.etl.fsa.ETLProcessNodeType;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class ETLProcessNodeFolder extends AbstractImportWarehouseFolder implements DefaultObjectGraphMember {
  
  /**
   * One key shared by the whole class and built from the class name, so getNotificationKey returns
   * the same object for every instance.
   */
  private static ClassNotificationKey classNotificationKey;
  static {
    classNotificationKey = new ClassNotificationKey(ETLProcessNodeFolder.class.getName());
  }
  // number of persistent fields declared by this class
  private static int ownFieldCount = 0;

  public ETLProcessNodeFolder(LNElement lnElement) {
    super(lnElement);
  }

  public ETLProcessNodeFolder(AbstractFolder folder) {
    super(folder);
  }

  public ETLProcessNodeFolder(NameData nameData) {
    super(nameData);
  }

  @Override
  public NotificationKey getNotificationKey()
  {
    return classNotificationKey;
  }
  
  @Override
  protected FolderElement createChildByXMLElement(LNElement childXMLElement) {
    // The node type comes from the element's etlNodeType value. When that value is absent, the DOM
    // name is used, so bare elements load as DOM nodes. An unknown name makes Enum.valueOf throw
    // IllegalArgumentException.
    ETLProcessNodeType etlType = ETLProcessNodeType.valueOf(XMLUtil.getString(childXMLElement, "etlNodeType", ETLProcessNodeType.DOM.name()));
    return etlType.createNode(childXMLElement);
  }

  protected void validate(FolderElement folderElement)
      throws IllegalUserActionException {
    if (folderElement instanceof ETLProcessNode) {
      return;
    } else if(folderElement instanceof ETLProcessNodeFolder) {
      return;
    }
    // Any other element, including folders of other types, is refused with a message that puts the
    // element's name in place of %1.
    throw new IllegalUserActionException(UIText
        .textDE("Das Element '%1' kann nicht eingefügt werden, da es weder ein Datenquellen-Ordner, noch eine Datenquelle ist!")
        .param("%1", folderElement.getName())
        .build());
    
  }

  @Override
  protected AbstractFolder createFolderCopy() {
    return new ETLProcessNodeFolder(this);
  }
  
  @Override
  protected boolean isChildElementCopyable(FolderElement folderElement) {
    // Only DOMETLProcessNode children count as copyable; other ETLProcessNode types return false.
    return folderElement instanceof DOMETLProcessNode;
  }
  
  protected int getRootFolderListIndex() {
    // Same value as etlProcessRootIndex in ImportWarehouseModel.
    return 0;
  }

  @Override
  @NotNull
  public NameData getNameData() 
  {
    if(getParent() == null)
    {
      return UIName.DE("Datenquellen");
    }
    return super.getNameData();
  }
  
  @Override
  public String getNameAsString() 
  {
    return DisplayDataFormatContextManager.toDisplayString(getNameData());
  }

  public ETLProcessNodeFolder(LogConstructorElement ctorElem) {
    super(ctorElem);
  }

  public ETLProcessNodeFolder(InstanceConstructorElement ctorElem) {
    super(ctorElem);
  }
}

/*
 * Folder type that holds execution configurations and nested folders of its own type, and serves
 * as the third root of ImportWarehouseModel. XML children are always read back as
 * ExecutionConfiguration objects, and inserting any other element type is refused. As an
 * AutoTaskable, it gathers the execution contexts of the configurations below it into one
 * folder-level context keyed by its own object ID. Without a parent it shows a fixed German name
 * in place of its stored one.
 */
package com.calnolio.summa.database.model.importwarehouse;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.folder.FolderElementIteratorTree;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.autoexecute.AutoTaskable;
import com.calnolio.summa.shared.autoexecute.FWHFolderExecutionContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class ExecutionConfigurationFolder extends AbstractImportWarehouseFolder implements AutoTaskable,
    DefaultObjectGraphMember {
  
  private static ClassNotificationKey classNotificationKey;
  static {
    classNotificationKey = new ClassNotificationKey(ExecutionConfigurationFolder.class.getName());
  }
  // number of persistent fields declared by this class
  private static int ownFieldCount = 0;

  public ExecutionConfigurationFolder(LNElement lnElement) {
    super(lnElement);
  }

  public ExecutionConfigurationFolder(AbstractFolder folder) {
    super(folder);
  }

  public ExecutionConfigurationFolder(NameData nameData) {
    super(nameData);
  }

  @Override
  public NotificationKey getNotificationKey()
  {
    return classNotificationKey;
  }
  
  @Override
  protected FolderElement createChildByXMLElement(LNElement childXMLElement) {
    // Every child element is rebuilt as an ExecutionConfiguration. Unlike the ETL folder, no type
    // value is read from the element.
    return new ExecutionConfiguration(childXMLElement);
  }

  /**
   * Empty override, so this folder adds no data of its own to its children's XML elements.
   */
  @Override
  protected void enrichChildXMLElement(LNElement childXMLElement, FolderElement child) {
    
  }
  
  protected void validate(FolderElement folderElement)
      throws IllegalUserActionException {
    if (folderElement instanceof ExecutionConfiguration) {
      return;
    } else if(folderElement instanceof ExecutionConfigurationFolder) {
      return;
    }
    // Refused elements produce a message that includes the element's name through the %1
    // placeholder.
    throw new IllegalUserActionException(UIText
        .textDE("Das Element '%1' kann nicht eingefügt werden, da es weder ein Ausführungskonfigurations-Ordner, noch eine Ausführungskonfiguration ist!")
        .param("%1", folderElement.getName())
        .build());
    
  }
  
  protected int getRootFolderListIndex() {
    // Matches executionConfigurationRootIndex in ImportWarehouseModel.
    return 2;
  }
  
  @Override
  protected boolean isChildElementCopyable(FolderElement folderElement) {
    // Only ExecutionConfiguration children count as copyable; sub-folders return false here.
    return folderElement instanceof ExecutionConfiguration;
  }
  
  @Override
  protected AbstractFolder createFolderCopy() {
    return new ExecutionConfigurationFolder(this);
  }
  
  @Override
  public FWHFolderExecutionContext getAutoTaskExecutionContext() throws IOException {
    List executionTasks = new ArrayList<>();
    // Walks the tree rooted at this folder, and the instanceof check skips the folders themselves.
    // With no configurations the list stays empty, and the returned context still carries this
    // folder's object ID.
    Iterator<FolderElement> iter = IteratorUtil.getTreeIterator(new FolderElementIteratorTree(this));
    while(iter.hasNext()) {
      FolderElement currentElem = iter.next();
      if (currentElem instanceof ExecutionConfiguration) {
        // A configuration's own context call may throw IOException, which ends the walk and
        // propagates to the caller.
        executionTasks.add(((ExecutionConfiguration)currentElem).getAutoTaskExecutionContext());
      }
    }
    return new FWHFolderExecutionContext(getObjectID(), executionTasks);
  }
  
  @Override
  @NotNull
  public NameData getNameData() 
  {
    if(getParent() == null)
    {
      // A root folder, one with no parent, always shows this fixed name, so the Name.NIL given to
      // roots in ImportWarehouseModel is never displayed.
      return UIName.DE("Ausführungskonfigurationen");
    }
    return super.getNameData();
  }
  
  @Override
  public String getNameAsString() 
  {
    return DisplayDataFormatContextManager.toDisplayString(getNameData());
  }

  public ExecutionConfigurationFolder(LogConstructorElement ctorElem) {
    super(ctorElem);
  }

  public ExecutionConfigurationFolder(InstanceConstructorElement ctorElem) {
    super(ctorElem);
  }
}

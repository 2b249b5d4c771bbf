/*
 * Lets a user create a node either empty, under a name typed into a dialog, or from a chosen
 * script file, named after that file without its extension. doExecute reads the subclass dialog
 * result, derives the name and passes it to createNodeAndUpload, which asks the subclass to create
 * the node under the current parent node. When a file is given, buildUpdateRunnable parses it with
 * the section config's XML stream handler and uploads it. It then packs the parsed metadata and
 * the upload key into a container that the returned runnable sends to the script node servlet for
 * the new node. Import, upload-key and license failures produce no runnable, so the node stays
 * created without the file content.
 */
package com.calnolio.summa.client.sections;

import com.calnolio.common.dom.base.node.AbstractDOMRootNode;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.base.node.UnsupportedElementException;
import com.calnolio.common.dom.script.ScriptDesignerSectionConfig;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.AbstractCreateNodeUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;
import com.calnolio.sarah.shared.web.FileContextType;
import com.calnolio.sarah.shared.web.FileTransmissionContext;
import com.calnolio.sarah.shared.web.FileTransmissionType;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;
import com.calnolio.summa.shared.etl.fsa.ETLProcessContainer;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Action for creating nodes either empty, or file based.
 */
public abstract class AbstractCreateEmptyOrFileBasedNodeUserAction
    extends AbstractCreateNodeUserAction
{
  /**
   * Create action using the provided context and node creation config.
   *
   * @param uiContext
   *          the context (required)
   * @param config
   *          the configuration for the node creation (required)
   */
  public AbstractCreateEmptyOrFileBasedNodeUserAction(UIContext uiContext, NodeCreationConfig config)
  {
    super(uiContext, config);
  }

  protected void doExecute(ActionEvent event)
  {
    ResultMap<String> result = getDialog();

    boolean isEmptyScriptMode = (Boolean) result.get("isEmptyScriptMode");
    File selectedFile = (File) result.get("fileToUpload");
    String name = null;

    // In empty mode the typed name wins, but any file still set in the result is passed on below
    // and uploaded as well.
    if (isEmptyScriptMode)
    {
      name = (String) result.get("newElementName");
    }
    else if (selectedFile != null)
    {
      name = stripExtension(selectedFile);
    }

    // A null name means file mode with no file chosen, so nothing is created.
    if (name != null)
    {
      createNodeAndUpload(Name.safeValueOf(name), selectedFile);
    }
  }

  /**
   * The result must carry "isEmptyScriptMode" as a Boolean and "fileToUpload" as a File or null;
   * "newElementName" is read only in empty mode.
   */
  @NotNull
  protected abstract ResultMap<String> getDialog();

  /**
   * Returning null signals that no node was made, and the upload step is then skipped entirely.
   */
  @Nullable
  protected abstract IdentifiableView createNode(long parentId, Name name);

  /**
   * Supplies the stream handler used to parse an uploaded script before it is transferred.
   */
  protected abstract ScriptDesignerSectionConfig getSectionConfig();

  private String stripExtension(File file)
  {
    String fileName = file.getName();
    // Everything from the last dot on is dropped, so "a.b.xml" becomes "a.b"; a name without a dot is kept.
    int dotIndex = fileName.lastIndexOf('.');
    return dotIndex < 0 ? fileName : fileName.substring(0, dotIndex);
  }

  private void createNodeAndUpload(Name name, @Nullable File uploadFile)
  {
    // The node is created before any file work, so a later parse, upload or license failure leaves
    // an existing node behind.
    IdentifiableView newNode = createNode(getParentNode().getObjectID(), name);

    if (newNode != null)
    {
      ServerAccessRunnable updateRunnable = buildUpdateRunnable(uploadFile, newNode.getObjectID());

      if (updateRunnable != null)
      {
        try
        {
          // The servlet call runs synchronously on this thread; a server failure is shown to the
          // user instead of being thrown on.
          updateRunnable.run();
        }
        catch (ServerAccessException e)
        {
          ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
        }
      }
    }
  }

  private @Nullable ServerAccessRunnable buildUpdateRunnable(@Nullable File uploadFile, final long nodeObjectId)
  {
    if (uploadFile != null)
    {
      try
      {
        // Parsing comes first, so a file with an unsupported element or a read error fails before
        // anything is uploaded.
        AbstractDOMRootNode documentNodeRoot =
            DOMImportExportHandler.createHandlerForDOMExecution().load(
                uploadFile,
                getSectionConfig().createDOMXMLStreamHandler());

        // The returned key lets the server find the transferred file; a null key yields no
        // runnable, and the node is left without content.
        String scriptFileUploadKey = getAccessBridge().getFileUploadService()
            .upload(
                new FileTransmissionContext(uploadFile.toPath(), FileTransmissionType.Upload, FileContextType.Internal),
                getUIContext());

        ETLProcessContainer updateBlueprint = null;
        if (scriptFileUploadKey != null)
        {
          updateBlueprint = new ETLProcessContainer();
          // Checksum, update data, least available version and password configuration are taken
          // from the parsed document, not from the node just created.
          updateBlueprint.setCheckSum(documentNodeRoot.getCheckSum());
          updateBlueprint.setLastUpdate(documentNodeRoot.getLastUpdate());
          updateBlueprint.setLastUpdateUser(documentNodeRoot.getLastUpdateUser());
          updateBlueprint.setLeastAvailableVersion(documentNodeRoot.getLeastAvailableVersion());
          updateBlueprint.setPasswordConfiguration(documentNodeRoot.getViewPassword().getConfiguration());
          updateBlueprint.setScriptFileUploadKey(scriptFileUploadKey);

          final ETLProcessContainer updateBlueprintFinal = updateBlueprint;

          // The lambda captures only the node id and the finished container, so running it needs
          // no further state from this action.
          return () -> {
            ScriptNodeServlet scriptServlet = ServletAccess.get(ScriptNodeServlet.class);
            scriptServlet.updateBy(nodeObjectId, updateBlueprintFinal, true);
          };
        }
        else
        {
          return null;
        }
      }
      catch (UnsupportedElementException e)
      {
        // The dialog names the offending element taken from the exception.
        LNExceptionDialogCreator.newDialog(getUIContext())
            .withTitle(UIText.DE("Fehler beim Importieren"))
            .withMessage(UIText.textDE("Das Skript benutzt den nicht mehr unterst\u00fctzten Elementtyp '%1'.")
                .param("%1", e.elementName())
                .build())
            .withThrowable(e)
            .show();
      }
      catch (IOException e)
      {
        LNExceptionDialogCreator.newDialog(getUIContext())
            .withTitle(UIText.DE("Fehler beim Importieren"))
            .withMessage(LNException.getMessageDataFrom(e))
            .withThrowable(e)
            .show();
      }
      catch (LicenseException e)
      {
        // License failures show a fixed message without the exception details.
        LNOptionPane.showErrorMessage(
            getUIContext().getXWindow(),
            UIText.DE("Fehler beim Importieren"),
            LicenseException.ERROR_MESSAGE);
      }
    }
    // nothing to upload
    return null;
  }

  private static SarahAccessBridge getAccessBridge()
  {
    // The singleton lookup runs inside a privileged block, so it is checked against this class's
    // own permissions instead of those of its callers.
    return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) () -> {
      return SarahAccessBridge.getInstance();
    });
  }
}

/*
 * Resolves publishing content in documents shown in a publishing panel: placeholder text,
 * referenced topic documents and the image caption setting. Placeholders are resolved by running
 * the named script for the placeholder's publishing node, with data providers cached per node OID.
 * The section model and the cache live only from `activate` to `deactivate`, so resolution needs
 * an active model.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.datawrapper.DataUtil;
import com.calnolio.lisa.doc.embedded.MediaDocumentPlaceHolder;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.client.tree.PanelModelSarahMediaDocumentSource;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.etl.fsa.script.ParameterListExecutionDataProvider;
import com.calnolio.summa.client.sections.script.dataproviders.SummaScriptDataProvider;
import com.calnolio.summa.client.sections.script.etlprocesses.AbstractScriptETLProcess;
import com.calnolio.summa.shared.communication.servlet.imdb.PublishingServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;

public class PublishingPanelModelMediaDocumentSource extends PanelModelSarahMediaDocumentSource {
   private final String publishingNodeOIDKey;
   private final String scriptNameKey;
   private DPSectionModel sectionModel;
   /**
    * Maps publishing node OID to its provider, so each node's script is loaded and its parameters
    * read once per activation.
    */
   private final Map<Long, DOMVariableDataProvider> dataProviderCache = new HashMap();

   PublishingPanelModelMediaDocumentSource(String contextKey, String scriptNameKey, String publishingNodeOIDKey) {
      super(contextKey, scriptNameKey);
      this.publishingNodeOIDKey = publishingNodeOIDKey;
      this.scriptNameKey = scriptNameKey;
   }

   @Override
   public void activate(DPSectionModel newModel) {
      super.activate(newModel);
      this.sectionModel = newModel;
   }

   @Override
   public void deactivate(DPSectionModel oldModel) {
      super.deactivate(oldModel);
      this.sectionModel = null;
      // The cache is cleared here, so the next activation builds fresh providers from the new
      // model.
      this.dataProviderCache.clear();
   }

   public String resolvePlaceHolderText(MediaDocumentPlaceHolder placeHolder) {
      // Placeholders that share a publishing node reuse one provider; the value is looked up by
      // the placeholder's UUID and formatted as text.
      DOMVariableDataProvider dataProvider = this.dataProviderCache.computeIfAbsent(placeHolder.getPublishingNodeOID(), (k) -> {
         return this.createDataProvider(placeHolder.getPublishingNodeOID());
      });
      return DataUtil.format(dataProvider.getValue(placeHolder.getReferencePlaceHolderUUID()));
   }

   public MediaDocument resolveTextReference(long referenceTargetID) {
      try {
         PublishingServlet readImdb = (PublishingServlet)ServletAccess.get(PublishingServlet.class);
         return readImdb.readTopicMediaDocument(referenceTargetID);
      } catch (ServerAccessException e) {
         // Errors are shown without a UI context and then rethrown unchecked, so the caller of the
         // resolution sees the failure too.
         ServerAccessUIUtil.showErrorMessage(null, e);
         throw new RuntimeException(e);
      }
   }

   /**
    * Reads the boolean stored under "bookShowCaption"; it needs an active model holding that
    * value.
    */
   public boolean isShowImageCaption() {
      return (Boolean)this.sectionModel.get("bookShowCaption");
   }

   /**
    * Providers are layered: the script provider, wrapped with the node's own parameter list, and
    * wrapped again with the embedded parameter list when the node selected in the model differs
    * from this node.
    */
   private DOMVariableDataProvider createDataProvider(long publishingNodeOID) {
      String scriptName = DataUtil.format((Data)this.sectionModel.get(this.scriptNameKey));
      Script script = this.loadScript(publishingNodeOID, scriptName);
      DOMVariableDataProvider provider = new SummaScriptDataProvider(script, scriptName, publishingNodeOID);
      List<DOMParameter> parameterList = this.readParameterList(publishingNodeOID);
      provider = new ParameterListExecutionDataProvider(provider, parameterList);
      // For example, with the model set to node 10 and a placeholder from node 20, the embedded
      // parameters for the pair (10, 20) are layered on top; with both 20, no third layer is
      // added.
      long selectedPublishingNodeIDForLicenseInformation = (Long)this.sectionModel.get(this.publishingNodeOIDKey);
      if (selectedPublishingNodeIDForLicenseInformation != publishingNodeOID) {
         List<DOMParameter> embeddedParameterList = this.readEmbeddedParameterList(selectedPublishingNodeIDForLicenseInformation, publishingNodeOID);
         provider = new ParameterListExecutionDataProvider(provider, embeddedParameterList);
      }

      return provider;
   }

   private Script loadScript(long publishingNodeOID, String scriptName) {
      try {
         // The script resource is looked up by an identity made of the node OID and the script
         // name, with an empty URI path.
         IdentifiableView id = new IdentifiableView(publishingNodeOID, (NameData)Name.TYPE.convert((Data)Text.valueOf(scriptName)), URIPath.NIL);
         return (Script)ResourceManager.getInstance().readResource(null, id, AbstractScriptETLProcess.SCRIPT_RESOURCE_CREATOR);
      } catch (ServerAccessException | IOException | LicenseException e) {
         throw new RuntimeException(e);
      }
   }

   private List<DOMParameter> readParameterList(long publishingNodeOID) {
      try {
         ScriptNodeServlet readScriptNode = (ScriptNodeServlet)ServletAccess.get(ScriptNodeServlet.class);
         return readScriptNode.readParameterList(publishingNodeOID);
      } catch (ServerAccessException e) {
         ServerAccessUIUtil.showErrorMessage(null, e);
         throw new RuntimeException(e);
      }
   }

   private List<DOMParameter> readEmbeddedParameterList(long selectedPublishingNodeIDForLicenseInformation, long publishingNodeOID) {
      try {
         PublishingServlet servlet = (PublishingServlet)ServletAccess.get(PublishingServlet.class);
         return servlet.readEmbeddedParameterList(selectedPublishingNodeIDForLicenseInformation, publishingNodeOID);
      } catch (ServerAccessException e) {
         ServerAccessUIUtil.showErrorMessage(null, e);
         throw new RuntimeException(e);
      }
   }
}

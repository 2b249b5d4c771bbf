/*
 * Offers a selection list of publishing nodes of one type, books or libraries, read from the
 * publishing servlet. The list can be a standalone combo model filled at construction, or a panel
 * model bound to a context key that is filled when the chooser is created and again on each
 * `updateItemList`.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.combobox.MutableLNComboBoxModel;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.PublishingServlet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PublishingNodeChooser extends ListSelectionField {
   private final MutableLNComboBoxModel itemModel;
   private final PublishingNodeChooser.PublishingNodeType nodeType;

   public PublishingNodeChooser(PublishingNodeChooser.PublishingNodeType nodeType) {
      // The server is queried before the field exists, and the result becomes the model's initial
      // items.
      this(nodeType, new DefaultLNComboBoxModel(loadPublishingNodes(nodeType)));
   }

   public PublishingNodeChooser(PublishingNodeChooser.PublishingNodeType nodeType, PanelModel contextModel, String contextKey) {
      this(nodeType, new PanelComboBoxModel(contextModel, contextKey));
      // The panel-bound model starts without items, so the list is loaded here.
      this.updateItemList();
   }

   private PublishingNodeChooser(PublishingNodeChooser.PublishingNodeType nodeType, MutableLNComboBoxModel itemModel) {
      super(itemModel);
      this.itemModel = itemModel;
      this.nodeType = nodeType;
   }

   public void updateItemList() {
      this.itemModel.setItemList(loadPublishingNodes(this.nodeType));
   }

   /**
    * When the call fails, an error is shown in the current UI container and an empty list is
    * returned, so the chooser shows no items rather than failing.
    */
   private static List<IdentifiableView> loadPublishingNodes(PublishingNodeChooser.PublishingNodeType nodeType) {
      ArrayList publishingNodes = new ArrayList();

      try {
         publishingNodes.addAll((Collection)nodeType.getServerCall().call());
      } catch (ServerAccessException e) {
         ServerAccessUIUtil.showErrorMessage(UIController.getInstance().getCurrentUIContainer().getUIContext(), e);
      }

      return publishingNodes;
   }

   /**
    * Each constant holds the servlet call that lists its node type; the call runs again on every
    * load.
    */
   public static enum PublishingNodeType {
      Book(() -> {
         PublishingServlet servlet = (PublishingServlet)ServletAccess.get(PublishingServlet.class);
         return servlet.readAllBooks();
      }),
      Library(() -> {
         PublishingServlet servlet = (PublishingServlet)ServletAccess.get(PublishingServlet.class);
         return servlet.readAllLibraries();
      });

      private final ServerAccessCall<List<IdentifiableView>> serverCall;

      private PublishingNodeType(ServerAccessCall<List<IdentifiableView>> serverCall) {
         this.serverCall = serverCall;
      }

      private ServerAccessCall<List<IdentifiableView>> getServerCall() {
         return this.serverCall;
      }
   }
}

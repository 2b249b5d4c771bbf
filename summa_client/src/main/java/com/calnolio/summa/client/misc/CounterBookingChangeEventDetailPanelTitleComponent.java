package com.calnolio.summa.client.misc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ChangeEventDialogCreator;
import com.calnolio.sarah.client.misc.ChangeEventEditor;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.communication.servlet.imdb.SummaChangeEventPanelServlet;

import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;

/**
 * Extended {@link SummaChangeEventDetailPanelTitleComponent} with an adapted dialog for the counter booking.
 * <p>
 * Different dialogs needs a different implementation of {@link #showDialog()}
 */
public final class CounterBookingChangeEventDetailPanelTitleComponent extends SummaChangeEventDetailPanelTitleComponent {


  public CounterBookingChangeEventDetailPanelTitleComponent(DetailPanelContext context, ClarkAppFrameViewConfig viewConfig, boolean allowContextMenu) {
    super(context, viewConfig, allowContextMenu);
  }

  /**
   * Shows a {@link com.calnolio.sarah.client.misc.ChangeEventDialogCreator} dialog
   * with the counter booking change events of the current TreeDataNode
   */
  @Override
  protected void showDialog() {
    // The lambda below captures the journal time level and consolidatable and reads their OIDs
    // whenever the report loads, so both must be non-null by then.
    TreeDataNode referenceNode = getTreeDataNode();
    IdentifiableView journalTimeLevel = getClarkAppFrameViewConfig().getJournalTimeLevel();
    TreeDataNode journalConsolidatable = getClarkAppFrameViewConfig().getJournalConsolidatable();

    // Only the server call is replaced, so the editor loads the counter-booking report for the
    // reference node within the journal time level and consolidatable.
    ChangeEventEditor counterChangeEventEditor = new ChangeEventEditor(referenceNode, isContextColumnVisible()) {
      @Override
      protected ServerAccessCall<SimpleTableReport> createServerCall() {
        return () -> ServletAccess.get(SummaChangeEventPanelServlet.class).readChangeEventReportForCounterBooking(journalTimeLevel.getObjectID(), journalConsolidatable.getObjectID(), referenceNode.getObjectID());
      }
    };

    // new node without parent, carrying the name data of the original node
    TreeDataNode titleNode = new TreeDataNode(referenceNode.getNameData(), DisplayDataFormatContextManager.toDisplayString(UIName.DE("Gegenbuchung")));

    // The title node only changes what the dialog shows; the report is still read for the OID of
    // the reference node.
    ChangeEventDialogCreator.showDialog(counterChangeEventEditor, titleNode, getContext());
  }

}

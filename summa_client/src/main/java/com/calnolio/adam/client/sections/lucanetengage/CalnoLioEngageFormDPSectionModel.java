/*
 * Backs the engage form section. It derives the access mode from the user's role, the finished
 * flag, HR status and the blocked flag. When access is denied, it builds the explanation document,
 * with an unblock hyperlink if unblocking is allowed, and its handler sends the unblock request to
 * a servlet. A commit is refused while the name is empty, and isHR is shared with the section.
 */
package com.calnolio.adam.client.sections.lucanetengage;

import com.calnolio.adam.shared.communication.servlet.imdb.AdamMiscServlet;
import com.calnolio.adam.shared.lucanetengage.CalnoLioEngageRole;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.doc.MediaDocumentSourceHyperlinkHandler;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;

import static ln.base_data.i18n.UIText.DE;

public class CalnoLioEngageFormDPSectionModel extends DefaultDPSectionModel {

  /**
   * Used both as the hyperlink text and as the title of the error dialog if unblocking fails.
   */
  private static UIText unblockDialogTitle = DE("Engageformular entsperren");

  @Override
  public DPSectionModel.DPSectionMode getDPSectionMode() {
    // Checks in order: no access, then read-only, then writable. For example, DEPT_HEAD on an
    // unfinished, unblocked form gives READ_ACCESS, and an HR user with role NONE on an
    // unfinished, unblocked form gives WRITE_ACCESS.
    final CalnoLioEngageRole currentRole = getValue("lnEngageRole");
    final boolean isFinished = getValue("lnEngageIsFinished");
    final boolean isHr = isHR(this);
    // Hide form if user is not at least participant and not HR,
    // or if the form is blocked
    if ((currentRole == CalnoLioEngageRole.NONE && !isHr) || isFormBlocked()) {
      return DPSectionModel.DPSectionMode.NO_ACCESS;
    }
    // Allow editing if form is not finished, except for department heads
    if (isFinished || currentRole == CalnoLioEngageRole.DEPT_HEAD) {
      return DPSectionModel.DPSectionMode.READ_ACCESS;
    }
    return DPSectionModel.DPSectionMode.WRITE_ACCESS;
  }


  /**
   * Static and taking any PanelModel, so that the section can call it with its own model.
   */
  public static boolean isHR(PanelModel model) {
    final boolean isHrEmployee = model.getValue("lnEngageIsHREmployee");
    final boolean hasPermission = com.calnolio.permission.SecurityManager.current()
            .hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION);

    // A user counts as HR when they are master and editor with full rights, or when they hold the
    // HR permission and the form's HR-employee flag is false.
    return isMasterAndEditor() || (!isHrEmployee && hasPermission);
  }

  @Override
  public MediaDocument getAccessDeniedMediaDocument() {
    MediaDocument doc = new MediaDocument();
    // if unblocking is allowed, offer a link to unblock the form
    if((boolean)getValue("lnEngageisUnblockingAllowed")) {
      ParagraphBlock block1 = new ParagraphBlock("p_h_center");
      block1.addContent(new TextContent(
              DE("Das Gesprächsformular ist für die angegebene primäre Führungskraft nicht einsehbar, da ein Wechsel der primären Führungskraft stattgefunden hat.")));
      doc.addBlock(block1);

      UIText uiText = UIText.textDE(
              "Mit <hyperlink>%1</hyperlink> bestätigen Sie den Wechsel der primären Führungskraft und geben das Gesprächsformular für die neue primäre Führungskraft frei.")
              .param("%1", unblockDialogTitle).build();

      HyperlinkContent hyperlinkContent = new HyperlinkContent(unblockDialogTitle, "unblock");

      PhraseTokenizer tokenizer = new PhraseTokenizer(uiText, hyperlinkContent);
      // Builds the second paragraph from the parameterised text together with the hyperlink
      // content.
      ParagraphBlock block2 = tokenizer.createParagraphBlock("p_h_center");

      doc.addBlock(block2);
    }
    else {
      ParagraphBlock block1 = new ParagraphBlock("p_h_center");
      UIText uiText;
      // A blocked form gets a message naming the previous team lead as contact; any other denial
      // gets a short "no access" text.
      if (isFormBlocked()) {
        uiText = UIText.textDE("Das Gesprächsformular ist für Sie derzeit nicht einsehbar, da ein Wechsel der primären Führungskraft stattgefunden hat. Bitte wenden Sie sich an TeamHR oder %1, um das Gesprächsformular entsperren zu lassen.")
                .param("%1", this.getValue("lnEngagePreviousTeamLead")).build();
      } else {
        uiText = DE("Kein Zugriff!");
      }

      block1.addContent(new TextContent(uiText));
      doc.addBlock(block1);
    }

    return doc;
  }

  @Override
  public MediaDocumentSourceHyperlinkHandler getAccessDeniedHyperlinkHandler() {
    // A new handler is returned on every call; it has no state of its own and works through the
    // enclosing model.
    return new UnblockHyperlinkHandler();
  }


  private class UnblockHyperlinkHandler implements MediaDocumentSourceHyperlinkHandler {

    @Override
    public boolean isHyperlinkNavigationAvailable() {
      return true;
    }

    @Override
    public void handleHyperlink(final UIContext context, final String href) {
      // The href is not checked, so any link in the access-denied document triggers the unblock.
      IdentifiableView engageFormNode = getCurrentExplorerNode();
      assert engageFormNode != null;
      try {
        ServletAccess.get(AdamMiscServlet.class).executeWritingUnblockEngageForm(engageFormNode.getObjectID());


      } catch (ServerAccessException e) {
        // Shows the server error in a dialog, with the unblock title, the message and the
        // throwable.
        LNExceptionDialogCreator.newDialog(getContext())
                .withTitle(unblockDialogTitle)
                .withMessage(LNException.getMessageDataFrom(e))
                .withThrowable(e)
                .show();
      }
    }
  }

  @Override
  protected boolean doCommitChanges() {
    // Saving is allowed only with a name; otherwise an error dialog is shown and false is
    // returned, so nothing is committed.
    if (hasName()) {
      return super.doCommitChanges();
    } else {
      LNOptionPane.showErrorMessage(this.context.getXWindow(), DE("Fehler beim Speichern"),
              DE("Bitte geben Sie einen Namen ein!"));
      return false;
    }
  }

  /**
   * Returns <code>true</code> if a name was entered in the name field.
   *
   * @return <code>true</code> if a name was entered, <code>false</code> otherwise
   */
  boolean hasName() {
    // The value must be a Name; a NIL name counts as missing.
    return !((Name) getValue("name")).isNIL();
  }

  private boolean isFormBlocked() {
    return getValue("lnEngageisFormBlocked");
  }

  private static boolean isMasterAndEditor(){
    // Reads the rights of the current user from the access bridge.
    return getSarahAccessBridge().getUser().isMasterAndEditorWithFullRights();
  }
}

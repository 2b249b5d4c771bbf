/*
 * Pastes clipboard positions or accounts under a target tree node through one server request. The
 * constructor drops consecutive repeats of the same reference node and takes the paste mode from
 * the clipboard content. On execution, each position is checked so it is never pasted beneath
 * itself, and when copying the user is asked about children. All item IDs, the target ID, the
 * children flag, the accumulated change properties and the paste mode are then sent together.
 * Known server error codes change the properties and, after confirmation, retry the paste. After a
 * successful paste of cut content, stringToClipboard is called on the clipboard content.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.clipboard.ClipboardContent;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.SchedulableServletRequestAbortController;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionPopupServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.delayedexecution.PastePositionsOrAccountsParameter;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.ReferencePositionTreeDataNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Symbol;
import ln.ui_x.optionpane.Answer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PositionPasteAction extends ClientUserAction {

  private final List<IdentifiableView> pendingItems = new ArrayList<>();
  private final TreeDataNode target;
  /**
   * Stays 0 unless the action is enabled and clipboard content was supplied.
   */
  private byte pasteMode;
  /**
   * Once set to true it is never asked again for later items; a No leaves it false, so the next
   * position with children asks again.
   */
  private boolean copyChildren = false;
  /**
   * Starts at the default and accumulates one adjustment per resolved error code across retries.
   */
  private ParentPositionChangeProperties changeProperties = ParentPositionChangeProperties.getDefault();
  private final ClipboardContent clipboardContent;

  PositionPasteAction(@NotNull UIContext uiContext, @NotNull TreeDataNode target, @NotNull List<IdentifiableView> clipboardContents, @Nullable ClipboardContent clipboardContent) {
    super(uiContext, createTitle(clipboardContents), Symbol.PASTE_16);
    this.clipboardContent = clipboardContent;
    this.target = target;
    this.pendingItems.addAll(collectItems(clipboardContents));
    setAccelerator(LNKeyStroke.PASTE);
    setEnabled(!clipboardContents.isEmpty());
    if (isEnabled() && clipboardContent != null)
      pasteMode = clipboardContent.getType();
  }

  @Override
  protected void doExecute(ActionEvent e) {
    if (!canPaste())
      return;

    // stringToClipboard runs only after a successful paste of cut content; failures and canceled
    // prompts skip it.
    if (executePaste() && clipboardContent != null && clipboardContent.isCut()) {
      clipboardContent.stringToClipboard();
    }
  }

  private Collection<IdentifiableView> collectItems(List<IdentifiableView> clipboardContents) {
    List<IdentifiableView> result = new ArrayList<>();
    for (IdentifiableView item : clipboardContents) {
      if (item instanceof ReferencePositionTreeDataNode) {
        // Only repeats of the same reference instance directly after each other are dropped, by
        // identity. For example, [R, R, P, R] becomes [R, P, R]; other items are kept even when
        // repeated.
        if (result.isEmpty() || result.get(result.size() - 1) != item) {
          result.add(item);
        }
      } else {
        result.add(item);
      }
    }
    return result;
  }

  private boolean canPaste() {
    // Only PositionTreeDataNode items are checked, and the first one that fails stops the whole
    // paste.
    for (IdentifiableView item : pendingItems) {
      if (item instanceof PositionTreeDataNode) {
        PositionTreeDataNode pn = (PositionTreeDataNode)item;
        if (checkSelfInsertion(pn)) {
          return false;
        } else if (!confirmChildCopy(pn)) {
          return false;
        }
      }
    }
    return true;
  }

  // paste mode 1 is a copy; only then may the children be copied along
  private boolean confirmChildCopy(PositionTreeDataNode pn) {
    if ((pasteMode == 1) && (pn.getChildCount() > 0) && !copyChildren) {
      Answer dr = LNOptionPane.showYesNoCancelDialog(getUIContext().getUiContainer().getXWindow(),
        UIText.DE("Position einfügen"), UIText.DE("Sollen die untergeordneten Positionen mitkopiert werden?"));
      if (dr == Answer.CANCEL)
        return false;
      copyChildren = dr == Answer.YES;
    }
    return true;
  }

  private boolean checkSelfInsertion(PositionTreeDataNode source) {
    // The walk starts at the target itself, so pasting a position onto itself is refused, as is
    // pasting it anywhere in its own subtree.
    if (isAncestorOf(source, target)) {
      LNOptionPane.showErrorMessage(getUIContext().getXWindow(), UIText.DE("Position einfügen"),
        UIText.textDE("Eine Kopie des Elements '%1' kann nicht unter dem Element '%2' selbst eingefügt werden!")
          .param("%1", source.toData()).param("%2", target.toData()).build());
      return true;
    }
    return false;
  }

  private boolean executePaste() {
    try {
      SchedulableServletRequestAbortController controller = new SchedulableServletRequestAbortController(getUIContext());
      // The IDs keep the order of pendingItems.
      List<Long> sourceIds = pendingItems.stream().map(IdentifiableView::getObjectID).collect(Collectors.toList());
      ServerAccessRunnable serverAccess = () ->
        ServletAccess.get(FinancialPositionPopupServlet.class, controller).executeWritingPaste(new PastePositionsOrAccountsParameter(sourceIds, target.getObjectID(), copyChildren, changeProperties, pasteMode));
      // Runs the request behind a please-wait dialog that the controller can abort.
      ServerAccessUIUtil.executeAbortableServerAccessDisplayingPleaseWaitDialog(getUIContext(), UIText.DE("Bitte warten..."), serverAccess, controller);
    } catch (ServerAccessException sae) {
      String errorCode = sae.getErrorCode();
      // A server error with an error code goes to resolveChangeError, whose result becomes this
      // call's result; one without a code is shown and the paste reports failure.
      if (errorCode != null) {
        return resolveChangeError(errorCode, LNException.getMessageDataFrom(sae), createTitle(pendingItems));
      }
      ServerAccessUIUtil.showErrorMessage(getUIContext(), sae);
      return false;
    } catch (Exception e) {
      LNExceptionDialogCreator.newDialog(getUIContext()).withTitle(getName()).withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).show();
      // Unexpected exceptions are shown in an exception dialog and then rethrown to the caller.
      throw e;
    }
    return true;
  }

  private @NotNull
  static UIText createTitle(@NotNull List<IdentifiableView> clipboardContents) {
    // With zero or one item the singular title is used; otherwise the count replaces %1, so three
    // items give a title with 3.
    return UIText.iif(clipboardContents.size() <= 1).
      thenDE("Einfügen (DE:Kopieren)").
      otherwise("%1 Elemente einfügen").
      param("%1", clipboardContents.size()).
      build();
  }

  // known error codes adjust the change properties and, once confirmed, the paste is retried
  private boolean resolveChangeError(@NotNull String errorCode, @NotNull Data errorMessage, @NotNull Data title) {
    // Each retry may fail with a different code, so several adjustments can pile up on
    // changeProperties before the paste succeeds. An unknown code shows the message and ends the
    // paste.
    switch (errorCode) {
      case "KEY_ParentPositionChangeError":
        changeProperties = changeProperties.adoptTransactionCategory();
        break;
      case "KEY_InvertViewValues":
        changeProperties = changeProperties.invertViewValues();
        break;
      case "KEY_DifferingAccountTypes:":
        changeProperties = changeProperties.adoptAccountType();
        break;
      case "NameAlreadyInUse":
        changeProperties = changeProperties.forceNamespaceChange();
        break;
      default:
        LNOptionPane.showErrorMessage(getUIContext().getXWindow(), title, errorMessage);
        return false;
    }
    // With several items the message adds a note that the later items are affected as well.
    Data message = pendingItems.size() == 1 ? errorMessage : UITextBlock.textGlobal("%1\n\n%2").
      param("%1", errorMessage).
      param("%2", UIText.DE("Hinweis: Auch alle nachfolgenden Elemente mit den oben genannten Eigenschaften werden umgegliedert.")).
      build();
    if (LNOptionPane.showYesNoDialog(getUIContext().getUiContainer(), title, message)) {
      // The retry calls executePaste recursively with the adjusted properties and returns its
      // result.
      return executePaste();
    }
    return false;
  }

  private boolean isAncestorOf(final TreeDataNode parent, final TreeDataNode child) {
    // Climbs from child toward the root using equals, and ends once getParent returns null.
    for (TreeDataNode node = child; node != null; node = node.getParent()) {
      if (node.equals(parent)) {
        return true;
      }
    }
    return false;
  }

}

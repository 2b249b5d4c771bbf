/*
 * Action labelled "Kommentare anzeigen", bound to Ctrl+Shift+Space. It builds a search container
 * from the wrapped dimension selection, using a ComparativeCommentContainer when a comparative set
 * exists and a plain CommentContainer otherwise. It fetches the matching comments from
 * CommentServlet behind an abortable please-wait dialog and shows them in the comment filter
 * dialog. The static readAllMatchingComments takes any DimensionsContainer, so the search can also
 * run outside this action.
 */
package com.calnolio.summa.client.sections.journal.wizard.comment.action;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.journal.wizard.comment.DimObjectsWrapper;
import com.calnolio.summa.client.sections.journal.wizard.comment.gui.dialog.CommentFilterDialogCreator;
import com.calnolio.summa.client.sections.position.columns.CommentSupport;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.servlet.imdb.CommentServlet;
import com.calnolio.summa.shared.container.DimensionsContainer;
import com.calnolio.summa.shared.container.comment.CommentContainer;
import com.calnolio.summa.shared.container.comment.ComparativeCommentContainer;
import com.calnolio.summa.shared.container.comment.ComparisonType;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;

import java.awt.event.ActionEvent;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

public final class ShowCommentsUserAction extends AbstractCommentUserAction {

    /**
     * Passed unchanged to CommentFilterDialogCreator.
     */
    private final long x;

    public static Set<CommentContainer> readAllMatchingComments(DimensionsContainer dimensionsContainer, UIContext uiContext) {

       // The same controller goes to both the servlet lookup and the please-wait call, which ties
       // the request to the dialog's abort handling.
       ServletRequestAbortController servletRequestAbortController = new ServletRequestAbortController(uiContext);
       try {
          // The lambda defers the servlet call so that ServerAccessUIUtil runs it while the wait
          // dialog is shown.
          ServerAccessCall<Set<CommentContainer>> serverAccessCall = () -> ServletAccess.get(CommentServlet.class, servletRequestAbortController).executeReadingCommentSearchFor(dimensionsContainer);
          return ServerAccessUIUtil.executeAbortableServerAccessDisplayingPleaseWaitDialog(uiContext, UIText.DE("Kommentare anzeigen..."), serverAccessCall, servletRequestAbortController);
       }
       catch (ServerAccessException e) {
          // A ServerAccessException is turned into an unchecked IllegalStateException that carries
          // only the original message.
          throw new IllegalStateException("FATAL: Failed to load the found comments: " + e.getMessage());
       }
    }


    public ShowCommentsUserAction(UIContext uiContext, DimObjectsWrapper dimObjectsWrapper, ClarkAppFrameViewConfig clarkAppFrameViewConfig, long x) {
         super(uiContext, UIText.DE("Kommentare anzeigen"),
             Symbol.createCascadingSymbol(Symbol.DESCRIPTION_16, Symbol.DESCRIPTION_16),
             dimObjectsWrapper,
             clarkAppFrameViewConfig);
         this.x = x;
         setAccelerator(LNKeyStroke.CTRL_SHIFT_SPACE);
    }


    @Override
    protected void doExecute(ActionEvent unused) {

        // The CommentContainer is passed where a DimensionsContainer is expected. A null result
        // ends the action without opening the filter dialog.
        Set<CommentContainer> commentContainers = readAllMatchingComments(buildCommentContainer(), getUIContext());
        if (commentContainers == null) {
            return;
        }
        CommentFilterDialogCreator.showDialog(getUIContext(), this.getDimObjectsWrapper(), this.getClarkAppFrameViewConfig(), commentContainers, x);
    }


    /**
     ************************************************************************
     * Build the right comment container concerning the existence of
     * comparative DimObjects. Fill this container.
     ************************************************************************
     */
    private CommentContainer buildCommentContainer() {

        DimObjectsWrapper dimObjectsWrapper = this.getDimObjectsWrapper();
        // Comparative mode depends only on whether the wrapper holds comparative DimObjects, not
        // on its comparison type.
        boolean clarkFrameIsInComparativeMode = dimObjectsWrapper.existsComparativeDimObjects();
        final CommentContainer commentContainer = clarkFrameIsInComparativeMode ? new ComparativeCommentContainer() : new CommentContainer();

        fillContainer(commentContainer, dimObjectsWrapper);

        // The cast below matches the container created above, since both depend on the same flag.
        if (clarkFrameIsInComparativeMode == true) {
            DimObjects comparativeDimObjects = dimObjectsWrapper.getComparativeDimObjects();
            fillComparativeContainer((ComparativeCommentContainer) commentContainer, comparativeDimObjects);
        }

        return commentContainer;
    }


    /**
     * Copies the master selection into the container. The reference parent comes from the wrapper,
     * and the month range comes from the Period entry. Value holder, valuation level, time level,
     * consolidatable and partner must each be IdentifiableViewDimNode entries, or a cast or null
     * dereference fails.
     */
    private void fillContainer(CommentContainer commentContainer, DimObjectsWrapper dimObjectsWrapper) {
        DimObjects masterDimObjects = dimObjectsWrapper.getMasterDimObjects();
        commentContainer.setReferenceParentTreeDataNode(dimObjectsWrapper.getReferenceParent());
        commentContainer.setValueHolderTreeDataNode((TreeDataNode) ((IdentifiableViewDimNode) masterDimObjects.getObject(SummaKeys.Constants.Dimension.ValueHolders)).getIdentifiableView());
        commentContainer.setMonthRange(((PeriodDimObject) masterDimObjects.getObject(SummaKeys.Constants.Dimension.Periods)).getPeriod().toMonthRange());
        commentContainer.setValuationLevelTreeDataNode(((IdentifiableViewDimNode) masterDimObjects.getObject(SummaKeys.Constants.Dimension.ValuationLevels)).getIdentifiableView());
        commentContainer.setTimeLevelTreeDataNode(((IdentifiableViewDimNode) masterDimObjects.getObject(SummaKeys.Constants.Dimension.TimeLevels)).getIdentifiableView());
        commentContainer.setConsolidatableTreeDataNode((TreeDataNode) ((IdentifiableViewDimNode) masterDimObjects.getObject(SummaKeys.Constants.Dimension.Consolidatables)).getIdentifiableView());
        commentContainer.setLegalEntityPartnerValueProviderTreeDataNode(((IdentifiableViewDimNode) masterDimObjects.getObject(SummaKeys.Constants.Dimension.LegalEntityPartner)).getIdentifiableView());

        // Currencies are read with DimObjects.getDimObject after the wrapper's constructor has
        // resolved any placeholders in this set.
        commentContainer.setDisplayCurrencyTreeDataNode((IdentifiableView) DimObjects.getDimObject(masterDimObjects, SummaKeys.Constants.Dimension.DisplayCurrencies));
        commentContainer.setTransactionCurrencyTreeDataNode((IdentifiableView) DimObjects.getDimObject(masterDimObjects, SummaKeys.Constants.Dimension.TransactionCurrencies));
        // The transaction type is derived by CommentSupport from the master set rather than read
        // from a single dimension entry.
        commentContainer.setTransactionTypeTreeDataNode(CommentSupport.getTransactionTypeFor(masterDimObjects));
   }


    /**
     * Mirrors fillContainer for the comparative set, but the reference parent is not set again. It
     * also sets the comparison type.
     */
    private void fillComparativeContainer(ComparativeCommentContainer commentContainer, DimObjects dimObjects) {
        commentContainer.setComparativeValueHolderTreeDataNode((TreeDataNode) ((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.ValueHolders)).getIdentifiableView());
        commentContainer.setComparativeMonthRange(((PeriodDimObject) dimObjects.getObject(SummaKeys.Constants.Dimension.Periods)).getPeriod().toMonthRange());
        commentContainer.setComparativeValuationLevelTreeDataNode(((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.ValuationLevels)).getIdentifiableView());
        commentContainer.setComparativeTimeLevelTreeDataNode(((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.TimeLevels)).getIdentifiableView());
        commentContainer.setComparativeOrganisationElementTreeDataNode(((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.Consolidatables)).getIdentifiableView());
        commentContainer.setComparativeLegalEntityPartnerTreeDataNode(((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.LegalEntityPartner)).getIdentifiableView());
        commentContainer.setComparativeDisplayCurrencyTreeDataNode((IdentifiableView) DimObjects.getDimObject(dimObjects, SummaKeys.Constants.Dimension.DisplayCurrencies));
        commentContainer.setComparativeTransactionCurrencyTreeDataNode((IdentifiableView) DimObjects.getDimObject(dimObjects, SummaKeys.Constants.Dimension.TransactionCurrencies));
        commentContainer.setComparativeTransactionTypeTreeDataNode(CommentSupport.getTransactionTypeFor(dimObjects));
        // Only ABSOLUTE maps to ABSOLUTE; any other value maps to PERCENTAGE. For example, a null
        // comparison type in the wrapper makes isDeltaAbsolute false, so the container gets
        // PERCENTAGE.
        commentContainer.setComparisonType(getDimObjectsWrapper().isDeltaAbsolute()? ComparisonType.ABSOLUTE : ComparisonType.PERCENTAGE);
    }

}

/*
 * Shows an OK/Cancel dialog for writing, changing or clearing one holder's comment for one period.
 * showDialog reads the current tooltip to choose the title and fill the text area, then registers
 * commit as the OK handler. commit normalizes the text, writes it back only if it differs from the
 * stored value, reports that single change to the optional callback and closes the dialog through
 * the runnable it receives.
 */
package com.calnolio.summa.client.sections.journal.tooltipperioddata;

import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNKeyStrokeManager;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNTextArea;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.summa.shared.container.businessevent.tooltipperioddata.TooltipPeriodDataHolder;

import java.awt.Dimension;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JComponent;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.base_util.Tuple;
import ln.base_util.Util;
import ln.ui_x.XComponent;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TooltipCommentDialog {

    @NotNull
    private final FormPanel form = new FormPanel(true);

    @NotNull
    private final TooltipPeriodDataHolder holder;

    @NotNull
    private final Period period;

    @Nullable
    private final TooltipDataChangedCallback callback;

    /**
     * Holds the edited text; it is filled in only when a tooltip already exists.
     */
    private final LNTextArea textArea = new LNTextArea();

    public static void showDialog(@NotNull final XComponent owner,
                                  @NotNull final UIContext uiContext,
                                  @NotNull final TooltipPeriodDataHolder holder,
                                  @NotNull final Period period,
                                  @Nullable final TooltipDataChangedCallback callback){

        // Read once for the title and the initial text; commit reads it again when comparing.
        final String tooltip = holder.getTooltip(period);
        final UIText title = (tooltip == null ? UIText.DE("Kommentar anlegen") : UIText.DE("Kommentar bearbeiten"));

        TooltipCommentDialog commentDialog = new TooltipCommentDialog(holder, period, callback, tooltip);

        XOKCancelDialog dialog = OKCancelDialogBuilder.forOKCancel(uiContext)
                .owner(owner.getXWindow())
                .content(commentDialog.form)
                .title(title)
                .okayButtonText(UIText.DE("&_OK"))
                .onCommit(commentDialog::commit).create();
        // Binds the commit-editing keystroke to the OK button's first action listener, so the
        // keystroke acts like clicking OK; this expects the button to be a JButton with at least
        // one listener.
        LNKeyStrokeManager.addKeyAccelerator((JComponent)dialog.getOkButton(), LNKeyStroke.COMMIT_EDITING, ((JButton)dialog.getOkButton()).getActionListeners()[0]);
        dialog.show();
    }

    private TooltipCommentDialog(@NotNull final TooltipPeriodDataHolder holder,
                                 @NotNull final Period period,
                                 @Nullable final TooltipDataChangedCallback callback,
                                 @Nullable String tooltip){
        this.holder = holder;
        this.period = period;
        this.callback = callback;

        buildForm(tooltip);
    }

    private void buildForm(String tooltip){
        LNScrollPane scrollPane = LNScrollPane.create();
        scrollPane.setViewportView(textArea);
        scrollPane.setPreferredSize(new Dimension(200, 200));

        if(tooltip != null){
            textArea.setText(tooltip);
        }

        // The period is shown by its toString, in bold, above the text area.
        LNLabel periodLabel = new LNLabel(Text.safeValueOf(period.toString()));
        periodLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);

        form.add(0, 0, LNLabel.createCaption(UIText.DE("Periode:")), FormPanel.LABEL_WEST);
        form.add(1, 0, periodLabel, FormPanel.WEST);
        // The scroll pane spans both columns of row 1; column 1 and row 1 take any extra space, so
        // the text area grows with the dialog.
        form.add(0, 1, 2, 1, scrollPane, FormPanel.BOTH_FILL);

        form.addColToFillIfSpaceAvailable(1);
        form.addRowToFillIfSpaceAvailable(1);
    }

    private void commit(final Runnable closeRunnable) {
        final String trimmed = StringUtil.trimAndRemoveLastEmptyLines(textArea.getText());
        // Text that is empty after trimming counts as no comment and is stored as null, which
        // removes the tooltip.
        final String newTooltip = (trimmed.isEmpty() ? null : trimmed);

        final String tooltip = holder.getTooltip(period);

        Tuple<TooltipPeriodDataHolder, Period> change = null;
        // Nothing is written and no callback fires when the new value equals the stored one, for
        // example when OK is pressed on an unchanged comment.
        if (!Util.equals(tooltip, newTooltip)) {
            holder.setTooltip(period, newTooltip);
            change = new Tuple<TooltipPeriodDataHolder, Period>(holder, period);
        }

        if(callback != null && change != null) {
            callback.cellTooltipChanged(Collections.singletonList(change));
        }

        // Runs in every case once commit has finished, whether or not anything changed.
        closeRunnable.run();
    }
}

/*
 * Builds and shows an OK/Cancel dialog for creating or editing a comment text. showDialog creates
 * an instance, whose constructor lays out the context's two labels above a scrollable text area
 * that holds any existing text. It then shows the dialog and returns the cancel flag together with
 * the processed text. The text is read only after show returns.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.LNTextArea;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;

import java.awt.Dimension;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.GenericResult;

public class TooltipDialogCreator {

    private final LNPanel panel = new LNPanel();
    private final LNTextArea textArea = new LNTextArea();
    private final TooltipContext context;

    /**
     * The title depends only on whether tooltip is null: any non-null text, even an empty string,
     * gets the edit title, and null gets the create title. The text is read even when the dialog
     * was canceled, so callers must check the cancel flag in the result.
     */
    public static GenericResult<String> showDialog(UIContext uiContext, TooltipContext context, String tooltip){
        TooltipDialogCreator creator = new TooltipDialogCreator(context, tooltip);
        Data title = (tooltip != null) ? (Data)UIText.DE("Kommentar bearbeiten") : (Data)UIText.DE("Kommentar anlegen");
        XOKCancelDialog dialog = OKCancelDialogBuilder.forOKCancel(uiContext)
                .owner(uiContext.getXWindow())
                .title(title)
                .content(creator.panel)
                .create();
        dialog.show();
        return new GenericResult<>(dialog.isCanceled(), creator.readText());
    }

    private TooltipDialogCreator(TooltipContext context, String existingText){
        this.context = context;
        buildLayout(existingText);
    }

    private void buildLayout(String existingText){
        LNScrollPane scrollPane = LNScrollPane.create();
        scrollPane.setViewportView(textArea);
        // A fixed 200 by 200 preferred size for the text area; the fill row and column set in
        // buildLayout let it grow beyond that.
        scrollPane.setPreferredSize(new Dimension(200, 200));
        if(existingText != null){
            textArea.setText(existingText);
        }

        LNLabel typeNameLabel = new LNLabel(context.getTypeName());
        LNLabel contentNameLabel = new LNLabel(context.getContentName());
        contentNameLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);

        // Row 0 holds the type label at grid column 0 and the bold content label at column 1. Row
        // 1 holds the text area spanning both columns, and column 1 and row 1 take any spare
        // space.
        FormPanel formPanel = new FormPanel(true);
        formPanel.add(0, 0, typeNameLabel, FormPanel.WEST);
        formPanel.add(1, 0, contentNameLabel, FormPanel.WEST);
        formPanel.add(0, 1, 2, 1, scrollPane, FormPanel.BOTH_FILL);
        formPanel.addColToFillIfSpaceAvailable(1);
        formPanel.addRowToFillIfSpaceAvailable(1);
        panel.add(formPanel);
    }

    private String readText(){
        // The area's text goes through StringUtil.trimAndRemoveLastEmptyLines before it is
        // returned, so callers never receive the raw text.
        return StringUtil.trimAndRemoveLastEmptyLines(textArea.getText());
    }
}

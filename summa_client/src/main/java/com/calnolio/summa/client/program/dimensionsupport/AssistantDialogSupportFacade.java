/*
 * Shows yes/no, error and information message boxes through LNOptionPane, owned by the window of
 * the UIContext given at construction, and hands each outcome back as a promise. The yes/no answer
 * is read synchronously, so its promise is already completed when returned. The other two methods
 * return a completed void promise right after the message call.
 */
package com.calnolio.summa.client.program.dimensionsupport;

import com.calnolio.actor.async.Promise;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.document.element.window.Surface;
import com.calnolio.fi_app_ui.dimensionsupport.DialogsSupportFacade;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;

import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class AssistantDialogSupportFacade implements DialogsSupportFacade {
    private final UIContext uiContext;

    public AssistantDialogSupportFacade(final UIContext uiContext) {
        this.uiContext = uiContext;
    }

    @Override
    public Promise<Boolean> showYesNoDialog(final Surface surface, final String title, final String message) {

        // The title becomes a Text and the message a TextBlock via safeValueOf before both are
        // passed on as Data.
        final boolean result1 = LNOptionPane.showYesNoDialog(this.uiContext.getXWindow(),
                                                             (Data) Text.safeValueOf(title), (Data) TextBlock.safeValueOf(message));

        // This wraps the answer already in hand, so callers chaining on this promise never wait
        // for further user input.
        return Promise.of(result1)
                      .comment(AssistantDialogSupportFacade.class, "showYesNoDialog", "AssistantDialogSupportFacade.java", 32);
    }

    @Override
    public Promise<Void> showErrorDialog(final Surface surface, final String title, final String message,
                                         @Nullable final String details) {
        LNOptionPane.showErrorMessage(this.uiContext.getXWindow(), (Data) Text.safeValueOf(title),
                                      (Data) TextBlock.safeValueOf(message));

        return Promise.okVoid();
    }

    @Override
    public Promise<Void> showInformationDialog(final Surface surface, final String title, final String message) {
        LNOptionPane.showInformationMessage(this.uiContext.getXWindow(), (Data) Text.safeValueOf(title),
                                            (Data) TextBlock.safeValueOf(message));

        return Promise.okVoid();
    }
}

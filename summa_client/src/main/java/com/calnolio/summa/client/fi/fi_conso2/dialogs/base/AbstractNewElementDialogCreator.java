/*
 * Base for new-element dialogs that share one properties map with their caller. The constructor
 * takes the element type from the map's "key_type" entry. When the dialog is shown, a subclass
 * first fills its inputs in initValues. On commit it first copies them back into the map in
 * fillProperties. The commit then goes on only when getErrorMessages returns an empty list;
 * otherwise the first message is shown and the dialog stays open.
 */
package com.calnolio.summa.client.fi.fi_conso2.dialogs.base;

import com.calnolio.lisa.help.HelpIDHolder;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractNewElementDialogCreator extends AbstractNewElementOKCancelDialogCreator {
    private final Map<String, Object> properties;

    /**
     * The map must hold a Data value under "key_type"; a value of any other type fails the cast
     * here.
     */
    protected AbstractNewElementDialogCreator(UIContext uiContext, Map<String, Object> properties, HelpIDHolder helpIDHolder) {
        super(uiContext, (Data) properties.get("key_type"), Symbol.NIL, null, helpIDHolder);
        this.properties = properties;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public void onShow(@NotNull Runnable continuation) {
        initValues();
        super.onShow(continuation);
    }

    @Override
    public void onCommit(Runnable continuation) {
        fillProperties();
        if (hasNoErrorMessages()) {
            super.onCommit(continuation);
        } else {
            showFirstErrorMessage();
        }
    }

    /**
     * Built afresh on every call, so a failed commit builds it twice: once for the check and once
     * to pick the message shown. The base rule adds one message when no name was entered, and
     * subclasses can add more.
     */
    protected List<Data> getErrorMessages() {
        List<Data> errorMessages = new ArrayList<>();
        if (getNewElementName().isNIL()) {
            errorMessages.add((Data) UIText.DE("Bitte geben Sie einen Namen ein!"));
        }
        return errorMessages;
    }

    protected abstract void fillProperties();

    protected abstract void initValues();

    private void showFirstErrorMessage() {
        List<Data> errorMessages = getErrorMessages();

        if (!errorMessages.isEmpty()) {
            LNOptionPane.showErrorMessage(getMainPanel().getXWindow(), getTitleData(),
                errorMessages.get(0));
        }
    }

    private boolean hasNoErrorMessages() {
        return getErrorMessages().isEmpty();
    }
}

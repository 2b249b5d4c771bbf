/*
 * Shows an OK/Cancel form that asks for a new workspace's name, mnemonic, symbol and transaction
 * category, then creates it on the server under the given tree node. showDialog builds the creator
 * and hands it to the base class. onCommit runs submit, which checks the input, calls
 * FinancialPositionModelServlet.createStatisticModel and runs the callback only on success. OK
 * starts unusable, and the item listener enables it once a category is picked. onShow activates
 * the type field and onClose deactivates it.
 */
package com.calnolio.summa.client.sections.statistic.statisticsmanager;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.SymbolChooser;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.field.RestrictedStringField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionField;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionFieldConfig;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionModelServlet;
import com.calnolio.summa.shared.container.TransactionCategoryStatisticModelConfigContainer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Symbol;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.other.symbol.CascadingSymbolInformation;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_util.Util;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

/**
 * Dialog for creating a new transaction category workspace.
 */
public final class NewTransactionCategoryWorkspaceDialogCreator extends AbstractNewElementOKCancelDialogCreator {

    private final SymbolChooser symbolChooser = new SymbolChooser((byte)3);
    /**
     * Every typed character is checked on its own: letters, digits, '-' and '_' pass.
     * Character.isLetterOrDigit also accepts non-ASCII letters and digits.
     */
    private final StringField mnemonicField = new RestrictedStringField((c) -> {
        return Character.isLetterOrDigit(c) || c == '-' || c == '_';
    });
    private final TransactionTypeSelectionField transactionTypeField = new TransactionTypeSelectionField();
    /**
     * This is the tree node whose object ID goes with the create request.
     */
    private final TreeDataNode node;
    private final MultiLineLabel infoLabel = new MultiLineLabel();
    /**
     * The OK button is usable only while a category is selected, and deselecting disables it
     * again. A selection presets the symbol chooser to
     * element 1 of the category's cascading symbol list, so that list needs at least two entries
     * or get(1) throws.
     */
    private final ItemListener itemListener = event -> {
        boolean selected = event.getStateChange() == ItemEvent.SELECTED;
        ((XOKCancelDialog)LNSwingUtilities.getXDialogAncestor(this.getMainPanel())).getOkButton().setUsable(selected);
        if (selected) {
            // The selected item is a TreeSelectionFieldTreePath, and the last component of its
            // path is the chosen category node.
            TreePath selection = ((TreeSelectionFieldTreePath)event.getItem()).getTreePath();
            TreeDataNode node = (TreeDataNode)selection.getLastPathComponent();
            CascadingSymbolInformation info = (CascadingSymbolInformation)((Object)node.getSymbol().getSymbolInformation());
            Symbol symbol = (Symbol)info.getSymbolList().get(1);
            this.symbolChooser.setSelectedSymbol(symbol);
        }
    };

    private NewTransactionCategoryWorkspaceDialogCreator(TreeDataNode node, UIContext context) {
        // The base constructor gets the title, a NIL symbol and a help ID supplier. Field
        // initializers run after this call and before buildLayout, so buildLayout can use every
        // widget.
        super(context, (Data)UIText.DE("Spiegel"), Symbol.NIL, null, () -> {
            return HelpID.create("StatisticsModelDPSection");
        });
        this.node = node;
        this.buildLayout();
    }

    public static ResultMap<String> showDialog(UIContext context, TreeDataNode node) {
        return AbstractNewElementOKCancelDialogCreator.showDialog(context, new NewTransactionCategoryWorkspaceDialogCreator(node, context));
    }

    public void onCommit(Runnable runnable) {
        // The first attempt never overrides an existing name. An override is requested only after
        // the user confirms a name clash.
        this.submit(runnable, false);
    }

    public String getName() {
        return this.getNewElementName().stringValue();
    }

    public @NotNull Symbol getSelectedSymbol() {
        return this.symbolChooser.getSelectedSymbol();
    }

    public long getSelectedTransactionCategoryType() {
        // Returns the selected category's object ID. submit passes it to getDefault to build the
        // default config container.
        return this.transactionTypeField.getSelectedTransactionType().getObjectID();
    }

    public String getMnemonic() {
        return this.mnemonicField.getStringValue();
    }

    /**
     * The type field is activated before the base show logic runs, and onClose deactivates it
     * again.
     */
    protected void onShow(@NotNull Runnable runnable) {
        this.transactionTypeField.activate();
        super.onShow(runnable);
    }

    protected void onClose() {
        this.transactionTypeField.deactivate();
    }

    private void submit(Runnable runnable, boolean nameOverride) {
        // Both checks always run, so every problem appears in one message. A missing name adds a
        // line break before the mnemonic message.
        Name name = Name.safeValueOf(this.getName());
        String mnemonic = this.getMnemonic();
        UITextBlockGlobalBuilder uITextBlockBuilder = UITextBlockGlobalBuilder.create();
        if (name.isNIL()) {
            ((UITextBlockGlobalBuilder)uITextBlockBuilder.append((Data)UIText.DE("Bitte Namen eingeben."))).appendLine();
        }

        // Only the exact empty string counts here. The field never accepts whitespace, so a
        // mnemonic made only of spaces cannot occur.
        if (mnemonic.equals("")) {
            uITextBlockBuilder.append((Data)UIText.DE("Bitte geben Sie ein Kürzel für den neuen Arbeitsbereich ein."));
        }

        // For example, an empty name and an empty mnemonic give a two-line error. The dialog then
        // stays open, and neither the server is called nor the runnable run.
        if (!uITextBlockBuilder.toUITextBlock().isNIL()) {
            LNOptionPane.showErrorMessage(this.getMainPanel().getXWindow(), (Data)UIText.DE("Ungültige Eingaben"), (Data)uITextBlockBuilder.toUITextBlock());
        } else {
            TransactionCategoryStatisticModelConfigContainer container = TransactionCategoryStatisticModelConfigContainer.getDefault(this.getSelectedTransactionCategoryType());

            try {
                ((FinancialPositionModelServlet)ServletAccess.get(FinancialPositionModelServlet.class)).createStatisticModel(container, name, nameOverride, this.getSelectedSymbol(), mnemonic, this.node.getObjectID());
                // The runnable runs only after the server call returns without an exception.
                runnable.run();
            } catch (ServerAccessException e) {
                // When the mnemonic is already in use, an error quoting the mnemonic in place of
                // %1 is shown and the user stays in the dialog to change it.
                if (Util.equals("MnemonicAlreadyInUse", e.getErrorCode())) {
                    LNOptionPane.showErrorMessage(this.getMainPanel().getXWindow(), (Data)name, (Data)UITextBlock.textDE("Der Schlüssel '%1' wird bereits für einen anderen Arbeitsbereich verwendet.\nBitte geben Sie einen anderen Schlüssel ein!").param("%1", (Data)Text.safeValueOf(mnemonic)).build());
                } else if (Util.equals("NameAlreadyInUse", e.getErrorCode())) {
                    // When the name is already in use, the user sees the server's message in a
                    // yes/no prompt. Yes reruns the whole check and request with nameOverride
                    // true.
                    boolean override = LNOptionPane.showYesNoDialog(this.getMainPanel().getXWindow(), (Data)name, LNException.getMessageDataFrom(e));
                    if (override) {
                        this.submit(runnable, true);
                    }
                } else {
                    // Any other error code falls back to the generic server error display.
                    ServerAccessUIUtil.showErrorMessage(this.getUIContext(), e);
                }
            }

        }
    }

    private void buildLayout() {
        this.infoLabel.setText((Data)UIText.DE("Beim Buchen in Spiegeln auf Konten mit dem Datentyp 'Währungskonto' sind unvollständige Buchungssätze zulässig."));
        this.addLabelWithComponentRow((Data)UIText.DE("Kürzel:"), this.mnemonicField, FormAlignment.HORIZONTAL_FILL, true);
        this.addLabelWithComponentRow((Data)UIText.DE("Symbol:"), this.symbolChooser, FormAlignment.WEST, true);
        this.addLabelWithComponentRow((Data)UIText.DE("Bewegungsartenkategorie:"), this.transactionTypeField, FormAlignment.WEST, true);
        this.addComponentRow(2, 1, this.infoLabel, FormAlignment.HORIZONTAL_FILL, true);
        // OK stays unusable until the item listener sees a category selection.
        this.okButtonUsable = false;
        // This default symbol is replaced when a category is selected.
        this.symbolChooser.setSelectedSymbol(Symbol.BULLET_BLUE_16);
        this.transactionTypeField.initSelectionField(TransactionTypeSelectionFieldConfig.TRANSACTION_CATEGORIES_ONLY_NULL_ALLOWED);
        // The listener is attached last, after the selection field is configured.
        this.transactionTypeField.addItemListener(this.itemListener);
    }

}

/*
 * Builds the shared form for creating named elements: a type heading with a help button, a list
 * editor of names, a decimal-digits field and a closing notice. Subclasses supply the heading and
 * notice text and open the dialog through getBuilder. The names list is the backing list of the
 * editor model, so edits in the editor land in it and getNames reads them directly. The
 * constructor calls buildForm last, which calls both abstract methods, so their implementations
 * run before any subclass field initializers.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.workspace.useractions;

import com.calnolio.lisa.help.HelpIDHolder;
import com.calnolio.lisa.help.HelpManager;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.SimpleListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.OKCancelDialogBuilder;

import org.jetbrains.annotations.NotNull;

abstract class AbstractNameListDialog implements HelpIDHolder {

    /**
     * Used as the dialog title and as the title of the error message shown by commit.
     */
    private static final Data title = UIText.DE("Element anlegen");

    private final UIContext uiContext;
	private final FormPanel formPanel;
	private final FormattedNumberField decimalDigitsField;

	private final List<String> names;
	private final ListEditor namesEditor;
	
	/**
	 * Only configures the builder, with the window of dataProvider as owner and commit as the
	 * commit hook; the caller must still create and show the dialog.
	 */
	protected OKCancelDialogBuilder getBuilder(UIContext dataProvider) {

		return OKCancelDialogBuilder.forOKCancel(dataProvider)
									.owner(dataProvider.getXWindow())
									.content(formPanel)
									.title(title)
									.onCommit(this::commit);
	}

    AbstractNameListDialog(UIContext uiContext, String[] defaultNames, int defaultDigits) {
	    this.uiContext = uiContext;
        formPanel = new FormPanel(true);
	    // Allows 0 to 10 digits; the initial value of 2 here is overwritten a few lines below by
	    // defaultDigits.
	    decimalDigitsField = new FormattedNumberField(FormattedNumberField.WIDTH_SMALL_NUMBER_FIELD,
        								new FormattedNumber(2L, 0, true), 0.0, 10.0);

	    names = new ArrayList<String>();

	    namesEditor = new ListEditor();
	    // Negative defaults are clamped to 0, so -1 becomes 0 and 4 stays 4; values above 10 are
	    // not clamped here.
	    decimalDigitsField.setFormattedNumber(new FormattedNumber(defaultDigits < 0 ? 0 : (long) defaultDigits,
		        										0, true));
		// A null defaultNames array leaves the list empty instead of failing.
		if (defaultNames != null)
		    names.addAll(Arrays.asList(defaultNames));
        LNCellFormat nameFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        nameFormat.setCellEditor(new StringField());
        // The model wraps names itself rather than a copy, which is how entered names reach
        // getNames.
        SimpleListEditorModel<String> model = new SimpleListEditorModel<String>(
                names, UIText.DE("Name"), nameFormat, LNTableCellType.createUnique());
        namesEditor.setModel(model);
        namesEditor.setMinimumSize(new Dimension(300, 0));
        namesEditor.setMaximumSize(new Dimension(namesEditor.getMaximumSize().width, 600));
        // Resizes the surrounding dialog whenever the list changes; before the form sits in a
        // dialog the ancestor is null and nothing happens.
        namesEditor.addListViewModelEditorListener(() -> {
            Optional.ofNullable(LNSwingUtilities.getXDialogAncestorOrNull(formPanel))
                    .ifPresent(XWindow::pack);
        });
        // Must run after namesEditor and decimalDigitsField exist, because buildForm places both
        // in the form.
        buildForm();
    }
    
    /**
     * Runs the commit only if at least one non-empty name remains; for entries ["", "A"] getNames
     * returns ["A"] and the runnable runs, while for [""] the error is shown and the dialog stays
     * open.
     */
    public final void commit(Runnable runnable) {
		if (getNames().length == 0)
			LNOptionPane.showErrorMessage(formPanel.getXWindow(), title, UIText.DE("Bitte geben Sie mindestens einen Namen an!"));
		else
		    runnable.run();
    }

    /**
     * Returns the content panel
     */
    protected LNPanel getRootPanel() {
        return formPanel;
    }

    /** The non-empty names entered via the dialog, trimmed.
	 */
    @NotNull
    final String[] getNames() {
        // Skips entries StringUtil.isEmpty rejects and trims the rest, so [" A ", "", "B"] yields
        // ["A", "B"]; duplicates are kept.
        List<String> nonEmptyNames = new ArrayList<>();
        for (String name : names)
            if (!StringUtil.isEmpty(name))
                nonEmptyNames.add(name.trim());
        return nonEmptyNames.toArray(new String[0]);
    }

    final int getDecimalDigits() {
        // The field is limited to 0 to 10, so narrowing the long to int cannot overflow.
        return (int) decimalDigitsField.getFormattedNumber().longValue();
    }

    @NotNull
    protected abstract UIName getTypeString();

    @NotNull
    protected abstract UIText getLastComment();

    /**
     * Lays the form out on a three-column grid: row 0 type and help button, row 1 names, row 2
     * digits, row 3 the notice across all columns.
     */
    private void buildForm() {
        LNLabel typeLabel = new LNLabel(getTypeString());
		typeLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		

        // build notice label
        MultiLineLabel last = new MultiLineLabel(getLastComment());
		last.setFakePreferredSize(true, false);
		
        // build panel for name list
        InnerFormPanel namePanel = new InnerFormPanel();
        VerticalFormFlowLayout namePanelLayout = VerticalFormFlowLayout.createEmbeddedDefault(namePanel);
        LNLabel caption = LNLabel.createCaption(UIText.DE("Geben Sie mehrere Zeilen an, wenn Sie mehrere Elemente anlegen wollen."));
        namePanelLayout.addRow(namesEditor, FormLayout.HORIZONTAL_FILL);
        namePanelLayout.addRow(caption, FormLayout.WEST);
        // Keeps the hint caption directly under the editor without the usual gap.
        namePanelLayout.setVerticalGapBefore(caption, FormGap.NO_GAP);

        // add components
        formPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormLayout.LABEL_WEST);
        formPanel.add(1, 0, typeLabel);
        HelpManager.addNewElementHelpButton(this, uiContext, formPanel.getFormLayout(), formPanel, 2, 0);

        formPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormLayout.LABEL_WEST);
		formPanel.add(1, 1, 2, 1, namePanel, FormPanel.HORIZONTAL_FILL);

        formPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Anzahl der Nachkommastellen:")), FormLayout.LABEL_WEST);
        formPanel.add(1, 2, 2, 1, decimalDigitsField, FormPanel.WEST);

        formPanel.add(0, 3, 3, 1, last, FormPanel.HORIZONTAL_FILL);
    }
}

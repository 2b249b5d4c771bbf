package com.calnolio.sarah.client.dialogs;

import com.calnolio.sarah.client.sections.attribute.DialogLocalizableNameModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.help.HelpIDHolder;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.layout.FormAlignment;

import java.awt.Component;

import javax.swing.JTextField;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The content of a dialog that creates an element: a form with the name of the new element,
 * below it the rows subclasses add. OK is refused while the name is empty.
 */
public abstract class AbstractNewElementDialogContent {

	@NotNull
	private final UIContext uiContext;
	@NotNull
	private final Data<?> typeText;
	@NotNull
	private final Symbol symbol;
	@Nullable
	private final HelpIDHolder helpIDHolder;
	private final FormPanel mainPanel = new FormPanel();
	private final JTextField nameField = new JTextField(30);
	@Nullable
	private final DialogLocalizableNameModel nameModel;
	private int nextRow;
	// the first free column of the last row added
	private int nextColumn;
	@Nullable
	private Data<?> titleData;

	protected AbstractNewElementDialogContent(@NotNull UIContext uiContext, @NotNull Data<?> typeText, @Nullable Symbol symbol,
			@Nullable HelpIDHolder helpIDHolder) {
		this(uiContext, typeText, symbol, null, helpIDHolder);
	}

	/**
	 * @param topMessageOrNameModel a message shown above the name (a {@link Data}), the model the
	 *                              typed name goes to (a {@link DialogLocalizableNameModel}) or null
	 */
	protected AbstractNewElementDialogContent(@NotNull UIContext uiContext, @NotNull Data<?> typeText, @Nullable Symbol symbol,
			@Nullable Object topMessageOrNameModel, @Nullable HelpIDHolder helpIDHolder) {
		this(uiContext, typeText, symbol, topMessageOrNameModel instanceof Data ? (Data<?>) topMessageOrNameModel : null,
				topMessageOrNameModel instanceof DialogLocalizableNameModel ? (DialogLocalizableNameModel) topMessageOrNameModel : null,
				helpIDHolder);
		if (topMessageOrNameModel != null && !(topMessageOrNameModel instanceof Data)
				&& !(topMessageOrNameModel instanceof DialogLocalizableNameModel)) {
			throw new IllegalArgumentException("neither a message nor a name model: " + topMessageOrNameModel);
		}
	}

	/**
	 * @param topMessage a message shown above the name, or null
	 * @param nameModel  gets every name typed, or null
	 */
	protected AbstractNewElementDialogContent(@NotNull UIContext uiContext, @NotNull Data<?> typeText, @Nullable Symbol symbol,
			@Nullable Data<?> topMessage, @Nullable DialogLocalizableNameModel nameModel, @Nullable HelpIDHolder helpIDHolder) {
		this.uiContext = uiContext;
		this.nameModel = nameModel;
		if (nameModel != null) {
			if (nameModel.getValue() != null) {
				nameField.setText(nameModel.getValue().isNIL() ? "" : nameModel.getValue().encode());
			}
			nameField.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					nameModel.setValue(nameModel.fromText(nameField.getText()));
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					nameModel.setValue(nameModel.fromText(nameField.getText()));
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
				}
			});
		}
		this.typeText = typeText;
		this.symbol = symbol == null ? Symbol.NIL : symbol;
		this.helpIDHolder = helpIDHolder;
		if (topMessage != null && !topMessage.isNIL()) {
			mainPanel.add(0, nextRow++, 2, 1, LNLabel.createText(topMessage), FormAlignment.WEST);
		}
		// the name keeps its width where a creator sizes the panel narrower (e.g. Kontokorrentverzinsung beside its info table): the dialog grows to it
		nameField.setMinimumSize(nameField.getPreferredSize());
		addLabelWithComponentRow(getNameLabel(), nameField, FormAlignment.HORIZONTAL_FILL, false);
		mainPanel.addColToFillIfSpaceAvailable(1);
	}

	/** A builder for the OK/Cancel dialog showing the content. */
	@NotNull
	public static OKCancelDialogBuilder createBuilder(@NotNull UIContext uiContext, @NotNull AbstractNewElementDialogContent content) {
		return DialogBuilder.forOKCancel(uiContext)
				.title(content.getTitleData())
				.content(content.getMainPanel())
				.okayButtonUsable(content.okButtonUsable)
				.onCommit(content::onCommit)
				.onCancel(close -> {
					content.onClose();
					close.run();
				});
	}

	@NotNull
	public UIContext getUIContext() {
		return uiContext;
	}

	@NotNull
	public Symbol getSymbol() {
		return symbol;
	}

	/** The title of the dialog: the one set, else what is created. */
	@NotNull
	public Data<?> getTitleData() {
		return titleData != null ? titleData : UIText.textDE("%1 anlegen").param("%1", typeText).build();
	}

	/** Sets the title of the dialog; null for the default. */
	public void setTitleData(@Nullable Data<?> titleData) {
		this.titleData = titleData;
	}

	@NotNull
	public Data<?> getTypeText() {
		return typeText;
	}

	@Nullable
	public HelpID getHelpID() {
		return helpIDHolder == null ? null : helpIDHolder.getHelpID();
	}

	@NotNull
	public FormPanel getMainPanel() {
		return mainPanel;
	}

	/** The model the typed name goes to; null if there is none. */
	@Nullable
	public DialogLocalizableNameModel getNameModel() {
		return nameModel;
	}

	/** The label of the name field. */
	@NotNull
	protected UIText getNameLabel() {
		return UIText.DE("Name:");
	}

	/** The name entered; NIL while none is. */
	@NotNull
	public Name getNewElementName() {
		return Name.safeValueOf(nameField.getText());
	}

	public void setNewElementName(@Nullable Name name) {
		nameField.setText(name == null || name.isNIL() ? "" : name.stringValue());
	}

	/**
	 * Adds a row with a caption and a component.
	 *
	 * @param grow whether the row takes the height the dialog has to spare
	 */
	public void addLabelWithComponentRow(@NotNull Data<?> label, @NotNull Component component, @NotNull FormAlignment alignment, boolean grow) {
		int row = takeGeneralRows(1);
		mainPanel.add(0, row, LNLabel.createCaption(label), FormAlignment.LABEL_WEST);
		// in a row taking the spare height the component stays at its top, level with its caption
		mainPanel.add(1, row, component, grow && alignment == FormAlignment.WEST ? FormAlignment.NORTHWEST : alignment);
		nextColumn = 2;
		if (grow) {
			mainPanel.addRowToFillIfSpaceAvailable(row);
		}
	}

	/**
	 * Adds a row with a component only, over the last width of the form's two columns (caption and field): 2 spans
	 * both, as a hint under the rows does, 1 takes the field's column.
	 *
	 * @param height the rows the component spans
	 * @param grow whether the row takes the height the dialog has to spare
	 */
	public void addComponentRow(int width, int height, @NotNull Component component, @NotNull FormAlignment alignment, boolean grow) {
		int row = takeGeneralRows(height);
		int col = Math.max(0, 2 - width);
		mainPanel.add(col, row, width, height, component, alignment);
		nextColumn = col + width;
		if (grow) {
			mainPanel.addRowToFillIfSpaceAvailable(row);
		}
	}

	/**
	 * Adds the component to the last row added, right of what it holds (as the first row if there is none yet).
	 *
	 * @param grow whether the component's column takes the width the dialog has to spare
	 */
	public void addComponentToCurrentRow(@NotNull Component component, @NotNull FormAlignment alignment, boolean grow) {
		if (nextRow == 0) {
			nextRow = 1;
			nextColumn = 0;
		}
		int col = nextColumn++;
		mainPanel.add(col, nextRow - 1, component, alignment);
		if (grow) {
			mainPanel.addColToFillIfSpaceAvailable(col);
		}
	}

	/** Whether OK can be pressed when the dialog opens; the dialog's OK button follows changes afterwards. */
	protected boolean okButtonUsable = true;

	@Nullable
	private FormPanel eastPanel;

	/**
	 * The first of the rows taken for the general rows. The east panel spans them and an empty row below them, which takes
	 * the height it needs beyond theirs, so that each field stays level with its caption.
	 */
	private int takeGeneralRows(int count) {
		int row = nextRow;
		nextRow += count;
		if (eastPanel != null) {
			java.awt.GridBagConstraints constraints = ((java.awt.GridBagLayout) mainPanel.getLayout()).getConstraints(eastPanel);
			constraints.gridheight = nextRow + 1;
			((java.awt.GridBagLayout) mainPanel.getLayout()).setConstraints(eastPanel, constraints);
		}
		return row;
	}

	/** Shows the component (alone) right of the general rows, also those added after it, replacing what was shown there. */
	public void setComponentForEastPanel(@NotNull Component component, @NotNull FormAlignment alignment) {
		if (eastPanel == null) {
			eastPanel = new FormPanel(false);
			mainPanel.add(2, 0, 1, nextRow + 1, eastPanel, FormAlignment.BOTH_FILL);
		}
		eastPanel.removeAll();
		eastPanel.add(0, 0, component, alignment);
		eastPanel.addColToFillIfSpaceAvailable(0);
		eastPanel.revalidate();
	}

	/** Fits the dialog showing the content to the content's size (nothing while it is not shown). */
	public void pack() {
		java.awt.Window window = javax.swing.SwingUtilities.getWindowAncestor(mainPanel);
		if (window != null) {
			window.pack();
		}
	}

	/** Binds the name field to the model's key: typed names go to the model and the model's name is shown. */
	public void setNameFieldModelAndKey(@NotNull com.calnolio.lisa.panelwidgets.PanelModel model, @NotNull String key) {
		Object value = model.get(key);
		if (value instanceof Name) {
			setNewElementName((Name) value);
		}
		nameField.getDocument().addDocumentListener(new DocumentListener() {
			private void changed() {
				model.set(key, getNewElementName());
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				changed();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				changed();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				changed();
			}
		});
	}

	/** Attribute values of the new element, passed through the dialog; never null. */
	private final java.util.Map<String, Object> attributeValueMap = new java.util.HashMap<>();
	@Nullable
	private FormPanel middlePanel;
	@Nullable
	private FormPanel southPanel;

	/** The attribute values the new element gets (a live map). */
	@NotNull
	public java.util.Map<String, Object> getAttributeValueMap() {
		return attributeValueMap;
	}

	/** Replaces the attribute values the new element gets; null for none. */
	public AbstractNewElementDialogContent setAttributeValueMap(@Nullable java.util.Map<String, Object> attributeValues) {
		attributeValueMap.clear();
		if (attributeValues != null) {
			attributeValueMap.putAll(attributeValues);
		}
		return this;
	}

	/** How the form treats hidden components (whether their rows and columns are removed). */
	public void setHideMode(@NotNull com.calnolio.lisa.widgets.layout.FormLayout.HideMode hideMode) {
		mainPanel.getFormLayout().setHideMode(hideMode);
	}

	/** Gives the rows added with the add methods (the general part) the title "Allgemein". */
	public void showGeneralPanelTitle() {
		mainPanel.setTitle(UIText.DE("Allgemein"));
	}

	private FormPanel partPanel(@Nullable FormPanel panel, @NotNull java.util.function.Consumer<FormPanel> setter) {
		if (panel != null) {
			return panel;
		}
		FormPanel created = new FormPanel((Data<?>) null, true);
		mainPanel.add(0, nextRow++, 2, 1, created, FormAlignment.HORIZONTAL_FILL);
		nextColumn = 2;
		setter.accept(created);
		return created;
	}

	/** The title of the framed part below the general rows (created when first used). */
	public void setMiddlePanelTitle(@Nullable Data<?> title) {
		partPanel(middlePanel, p -> middlePanel = p).setTitle(title);
	}

	/** Shows the component (alone) in the framed part below the general rows. */
	public void setComponentForMiddlePanel(@NotNull Component component, @NotNull FormAlignment alignment) {
		FormPanel panel = partPanel(middlePanel, p -> middlePanel = p);
		panel.removeAll();
		panel.add(0, 0, component, alignment);
		panel.addColToFillIfSpaceAvailable(0);
		panel.revalidate();
	}

	/** The title of the framed part at the bottom (created when first used). */
	public void setSouthPanelTitle(@Nullable Data<?> title) {
		partPanel(southPanel, p -> southPanel = p).setTitle(title);
	}

	/** Shows the component (alone) in the framed part at the bottom, replacing what it showed. */
	public void setComponentForSouthPanel(@NotNull Component component, @NotNull FormAlignment alignment) {
		FormPanel panel = partPanel(southPanel, p -> southPanel = p);
		panel.removeAll();
		panel.add(0, 0, component, alignment);
		panel.addColToFillIfSpaceAvailable(0);
		panel.revalidate();
		panel.repaint();
	}

	/** Called before the dialog is shown with the continuation that shows it. */
	protected void onShow(@NotNull Runnable show) {
		show.run();
	}

	/** Called on OK with the continuation that closes the dialog; refuses an empty name. */
	protected void onCommit(@NotNull Runnable close) {
		if (!validName()) {
			return;
		}
		close.run();
	}

	/** Whether a name was entered; if not, the user is told so. */
	protected boolean validName() {
		if (getNewElementName().isNIL()) {
			LNOptionPane.showErrorMessage(mainPanel, getTitleData(), UIText.DE("Bitte geben Sie einen Namen ein!"));
			return false;
		}
		return true;
	}

	/** Called when the dialog is canceled. */
	protected void onClose() {
	}
}

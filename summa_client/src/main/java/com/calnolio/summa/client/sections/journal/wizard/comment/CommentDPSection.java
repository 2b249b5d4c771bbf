/*
 * Shows one comment in a detail panel, together with the value it was written on, that value's
 * current state and, for comparative comments, a second value with its absolute or percentage
 * difference. The nested model fills its keys from the current explorer node in loadData and locks
 * that node's object ID, using a lock that setLock must supply first. The section binds its
 * widgets to those keys in initDPSection. Every refresh reads the model again through updateTexts
 * and then updateVisibility, triggered by the two apply links and by property changes on the
 * master and comparative values. Committing requires a non-blank comment and then releases the
 * lock.
 */
package com.calnolio.summa.client.sections.journal.wizard.comment;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelStringArea;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.framework.servlet.Lock;
import com.calnolio.summa.client.misc.DimObjectsViewer;
import com.calnolio.summa.client.misc.DimObjectsViewerFactory;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.comment.CommentContainer;
import com.calnolio.summa.shared.container.comment.ComparativeCommentContainer;
import com.calnolio.summa.shared.container.comment.ComparisonType;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.datamodel.GetTypeDimObject;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.imdb.util.LockingException;

/**
 * DetailPanel showing a comment together with the commented values.
 */
public final class CommentDPSection extends NonScrollingDPSection {

	/**
	 * Formula captions shown next to the absolute and percentage differences; updateTexts replaces
	 * them with "-" when the two sides use different currencies.
	 */
	private static final UIText formulaAbsolute = UIText.DE("Vergleich - Referenzwert");
	private static final UIText formulaPercentage = UIText.DE("(Vergleich - Referenzwert) / Referenzwert");

	/**
	 * The main form panel of this DPSection.
	 */
	private final FormPanel formPanel = new FormPanel((Data) Text.NIL, true);

	private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
	/**
	 * Caption of the first values row, visible only for comparative comments, while the
	 * current-value caption beside it stays visible for every comment.
	 */
	private final LNLabel referenceValueLabel = LNLabel.createCaption(UIText.DE("Referenzwert:"));
	private final LNLabel currentValueLabel = LNLabel.createCaption(UIText.DE("Aktueller Wert:"));
	private final LNLabel comparativeValueLabel = LNLabel.createCaption(UIText.DE("Vergleichswert:"));
	private final LNLabel comparativeCurrentValueLabel = LNLabel.createCaption(UIText.DE("Aktueller Wert:"));
	private final LNLabel absoluteFormulaLabel = LNLabel.createCaption(UIText.DE("Formel:"));
	private final LNLabel absoluteFormulaText = LNLabel.createCaption(Text.NIL);
	private final LNLabel percentageFormulaLabel = LNLabel.createCaption(UIText.DE("Formel:"));
	private final LNLabel percentageFormulaText = LNLabel.createCaption(Text.NIL);
	private final LNLabel absoluteDifferenceLabel = LNLabel.createCaption(UIText.DE("Differenz absolut:"));
	private final LNLabel percentageDifferenceLabel = LNLabel.createCaption(UIText.DE("Differenz in %:"));
	/**
	 * Shows the stored master value; it shares its cell with masterValueLink, and updateVisibility
	 * keeps exactly one of the two visible.
	 */
	private final PanelLabel masterValuePanel = new PanelLabel();
	private final LNLabel currentValueText = LNLabel.createEmptyText();
	/**
	 * Shares its cell with comparativeValueLink; for a non-comparative comment both stay hidden.
	 */
	private final LNLabel comparativeValueText = LNLabel.createEmptyText();
	private final LNLabel comparativeCurrentValueText = LNLabel.createEmptyText();
	private final LNLabel absoluteDifferenceText = LNLabel.createEmptyText();
	private final LNLabel percentageDifferenceText = LNLabel.createEmptyText();
	/**
	 * Edits the COMMENT key; it is the default focus component of this section and is focused
	 * whenever the components become usable.
	 */
	private final PanelStringArea commentArea = new PanelStringArea();

	/**
	 * The "Apply current value" hyperlink.
	 */
	private final LNHyperlink masterValueLink = new LNHyperlink();

	/**
	 * The "Apply comparative value" hyperlink.
	 */
	private final LNHyperlink comparativeValueLink = new LNHyperlink();

	/**
	 * The dim objects viewer.
	 */
	private DimObjectsViewer dimObjectsViewer = null;

	/**
	 * Creates a new CommentDPSection.
	 */
	public CommentDPSection() {
		// Makes the comment area the default focus component, so focus entering the section lands
		// there rather than on the first component of the form.
		setFocusTraversalPolicy(new DefaultFocusTraversalPolicy() {
			@Override
			public Component getDefaultComponent(Container aContainer) {
				return commentArea;
			}
		});
	}

	/**
	 * Returns the DPSectionModelClass.
	 *
	 * @return the DPSectionModelClass.
	 */
	@Override
	public Class getDPSectionModelClass() {
		return CommentDPSectionModel.class;
	}

	/**
	 * Initalizes the DPSection.
	 */
	@Override
	public void initDPSection() {
		final CommentDPSectionModel dpSectionModel = (CommentDPSectionModel) getDPSectionModel();
		// Binds the type label, comment area and master value panel to their model keys; the
		// comparative value text has no binding and is filled only by updateTexts.
		typeLabel.setModelAndKey(model, CommentDPSectionModel.containerTypeKey, CommentDPSectionModel.containerIdKey);
		commentArea.setModelAndKey(model, CommentDPSectionModel.COMMENT);
		masterValuePanel.setModelAndKey(model, CommentDPSectionModel.MASTER_VALUE);
		// Both links share one listener that dispatches on the event source.
		masterValueLink.addActionListener(linkListener);
		comparativeValueLink.addActionListener(linkListener);

		final Long financialPositionOid = (Long) model.get(CommentDPSectionModel.FINANCIAL_POSITION_MODEL_OID);
		final DimObjects[] dimObjectsArray = (DimObjects[]) dpSectionModel.get(CommentDPSectionModel.dimObjectsKey);
		// The viewer is created before buildForm, because the form adds it in row 1 and sizes the
		// comment scroll pane from its preferred width; the flag passed is true only when loadData
		// stored two DimObjects sets, that is for a comparative comment.
		dimObjectsViewer = DimObjectsViewerFactory.createForNewComment(
			(ClarkAppFrameViewConfig) dpSectionModel.getContext().getAppFrameViewConfig(),
			financialPositionOid, false, dimObjectsArray.length > 1, context, dimObjectsArray
		);

		buildForm();

		// Listeners are added only after the form is built, so a value change always redraws
		// widgets that already exist.
		dpSectionModel.getPropertyChangeFacade().addPropertyChangeListener(
			CommentDPSectionModel.MASTER_VALUE, propertyListener
		);
		dpSectionModel.getPropertyChangeFacade().addPropertyChangeListener(
			CommentDPSectionModel.COMPARATIVE_VALUE, propertyListener
		);

		// Texts are set before visibility, the same order every later refresh uses.
		updateTexts();
		updateVisibility();
	}

	/**
	 * Sets, whether the components are usable or not.
	 * @param flag true: components are enables
	 */
	@Override
	public void setUsableComponents(final boolean flag) {
		formPanel.setUsable(flag);
		if (flag) {
			// Focus is requested only when the components become usable, and it is queued on the
			// event thread so it runs after the usable state has been applied.
			LNSwingUtilities.invokeLater(commentArea::requestFocus);
		}
	}

	/**
	 * Builds the form.
	 */
	private void buildForm() {
		final CommentContainer container = (CommentContainer) getDPSectionModel().get(
			CommentDPSectionModel.COMMENT_CONTAINER
		);

		masterValueLink.setToolTipText(UIText.DE("Wert aktualisieren"));
		comparativeValueLink.setToolTipText(UIText.DE("Wert aktualisieren"));

		// The form has two columns, with captions at column 0 and content at column 1, over rows 0
		// to 4.
		formPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.LABEL_WEST);
		formPanel.add(1, 0, typeLabel, FormPanel.HORIZONTAL_FILL);

		formPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Bezug auf:")), FormPanel.LABEL_WEST);
		formPanel.add(1, 1, dimObjectsViewer, FormPanel.HORIZONTAL_FILL);

		final NameData lastModifiedUserName = container.getLastModifiedUserName();
		// The last-change row flows three parts side by side: the modification time, a caption and
		// the user name.
		final InnerFormPanel lastModifiedPanel = new InnerFormPanel();
		final HorizontalFormFlowLayout flowLayout = HorizontalFormFlowLayout.createEmbeddedDefault(lastModifiedPanel);
		flowLayout.addColumn(LNLabel.createOuterHeadline(container.getLastModifiedTime()));
		flowLayout.addColumn(LNLabel.createCaption(UIText.DE("von (DE:Urheber)")));
		flowLayout.addColumn(LNLabel.createOuterHeadline(lastModifiedUserName));
		formPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Letzte Änderung:")), FormPanel.LABEL_WEST);
		formPanel.add(1, 2, lastModifiedPanel, FormPanel.HORIZONTAL_FILL);

		formPanel.add(0, 3, LNLabel.createCaption(UIText.DE("Kommentierter Wert:")), FormPanel.LABEL_WEST);
		formPanel.add(1, 3, createValuesPanel());

		formPanel.add(0, 4, LNLabel.createCaption(UIText.DE("Kommentar")), FormAlignment.NORTHWEST);
		final LNScrollPane scrollPane = LNScrollPane.create(commentArea);
		commentArea.setLineWrap(false);
		formPanel.add(1, 4, scrollPane, FormLayout.BOTH_FILL);
		// The comment area starts with the viewer's preferred width and a height of 100 pixels;
		// the two fill calls below let it grow into any spare width and height.
		scrollPane.setPreferredSize(new Dimension(dimObjectsViewer.getPreferredSize().width, 100));
		formPanel.getFormLayout().addColumnToFillIfSpaceAvailable(scrollPane);
		formPanel.getFormLayout().addRowToFillIfSpaceAvailable(scrollPane);

		// The whole form panel is placed as a single row into this section.
		final VerticalFormFlowLayout flowLayout2 = VerticalFormFlowLayout.createForDetailPanel(this);
		flowLayout2.addRow(formPanel);
	}

	/**
	 * Creates the values panel.
	 * @return the values panel
	 */
	private InnerFormPanel createValuesPanel() {
		// Builds a four-column grid of caption, stored value, caption and current value; rows 2
		// and 3 put a formula panel where the current-value columns would be.
		final InnerFormPanel innerPanel = new InnerFormPanel();
		final FormLayout layout = FormLayout.createEmbeddedDefault(innerPanel);

		// first row
		layout.add(0, 0, referenceValueLabel);
		layout.add(1, 0, masterValuePanel);
		// The link goes into the same cell as the master value panel; updateVisibility decides
		// which of the two is shown.
		layout.add(1, 0, masterValueLink);
		layout.add(2, 0, currentValueLabel);
		layout.add(3, 0, currentValueText);
		masterValuePanel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		currentValueText.setFont(LookAndFeel.FONT_STANDARD_BOLD);

		// second row
		layout.add(0, 1, comparativeValueLabel);
		layout.add(1, 1, comparativeValueText);
		layout.add(1, 1, comparativeValueLink);
		layout.add(2, 1, comparativeCurrentValueLabel);
		layout.add(3, 1, comparativeCurrentValueText);
		comparativeValueText.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		comparativeCurrentValueText.setFont(LookAndFeel.FONT_STANDARD_BOLD);

		// third row / absolute
		layout.add(0, 2, absoluteDifferenceLabel);
		layout.add(1, 2, absoluteDifferenceText);
		absoluteDifferenceText.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		final InnerFormPanel absoluteFormulaPanel = new InnerFormPanel();
		final HorizontalFormFlowLayout absoluteFormulaFlowLayout = HorizontalFormFlowLayout.createEmbeddedDefault(absoluteFormulaPanel);
		absoluteFormulaFlowLayout.addColumn(absoluteFormulaLabel);
		absoluteFormulaFlowLayout.addColumn(absoluteFormulaText);
		layout.add(2, 2, 2, 1, absoluteFormulaPanel);

		// fourth row / percentage
		layout.add(0, 3, percentageDifferenceLabel);
		layout.add(1, 3, percentageDifferenceText);
		percentageDifferenceText.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		final InnerFormPanel percentageFormulaPanel = new InnerFormPanel();
		final HorizontalFormFlowLayout percentageFormulaFlowLayout = HorizontalFormFlowLayout.createEmbeddedDefault(percentageFormulaPanel);
		percentageFormulaFlowLayout.addColumn(percentageFormulaLabel);
		percentageFormulaFlowLayout.addColumn(percentageFormulaText);
		layout.add(2, 3, 2, 1, percentageFormulaPanel);

		return innerPanel;
	}

	/**
	 * Updates the visibility of controls.
	 */
	private void updateVisibility() {
		// Compares stored values from the model with the container's current ones, so it must run
		// again after any change to MASTER_VALUE or COMPARATIVE_VALUE.
		final CommentContainer container = (CommentContainer) getDPSectionModel().get(
			CommentDPSectionModel.COMMENT_CONTAINER
		);
		final boolean isComparative = container.isComparative();

		// master value
		final boolean masterValueChanged = ((Long) getDPSectionModel().get(CommentDPSectionModel.MASTER_VALUE))
				!= container.getCurrentValue();
		// XOR with true is negation: the plain value shows while the stored master value matches
		// the current value, and the link shows once they differ, offering to take over the
		// current value.
		masterValuePanel.setVisible(masterValueChanged ^ true);
		masterValueLink.setVisible(masterValueChanged);

		// comparative value
		if (isComparative) {
			final ComparativeCommentContainer container2 = (ComparativeCommentContainer) container;
			// Same choice as for the master value, applied to the stored and current comparative
			// values.
			final boolean comparativeValueChanged = ((Long) getDPSectionModel().get(CommentDPSectionModel.COMPARATIVE_VALUE))
					!= container2.getCurrentComparativeValue();
			comparativeValueText.setVisible(comparativeValueChanged ^ true);
			comparativeValueLink.setVisible(comparativeValueChanged);
		}
		else {
			comparativeValueText.setVisible(false);
			comparativeValueLink.setVisible(false);
		}

		// comparative values
		referenceValueLabel.setVisible(isComparative);
		comparativeValueLabel.setVisible(isComparative);
		comparativeCurrentValueLabel.setVisible(isComparative);
		comparativeCurrentValueText.setVisible(isComparative);

		// absolute difference
		final boolean isAbsolute = isComparative
				&& ((ComparativeCommentContainer) container).getComparisonType() == ComparisonType.ABSOLUTE;
		// The absolute row appears only for ABSOLUTE comparisons and the percentage row only for
		// PERCENTAGE comparisons; a non-comparative comment shows neither.
		absoluteDifferenceLabel.setVisible(isAbsolute);
		absoluteDifferenceText.setVisible(isAbsolute);
		absoluteFormulaLabel.setVisible(isAbsolute);
		absoluteFormulaText.setVisible(isAbsolute);

		// percentage difference
		final boolean isPercentage = isComparative
				&& ((ComparativeCommentContainer) container).getComparisonType() == ComparisonType.PERCENTAGE;
		percentageDifferenceLabel.setVisible(isPercentage);
		percentageDifferenceText.setVisible(isPercentage);
		percentageFormulaLabel.setVisible(isPercentage);
		percentageFormulaText.setVisible(isPercentage);
	}

	/**
	 * Updates texts.
	 */
	private void updateTexts() {
		// Formats all values with the container's decimal count; the stored value is written both
		// as plain text and as link text, so the two widgets sharing a cell read the same.
		final CommentContainer container = (CommentContainer) getDPSectionModel().get(
			CommentDPSectionModel.COMMENT_CONTAINER
		);
		final DisplayCurrencyTreeDataNode displayCurrency = (DisplayCurrencyTreeDataNode) container.getDisplayCurrencyTreeDataNode();
		final TransactionCurrencyTreeDataNode transactionCurrency = (TransactionCurrencyTreeDataNode) container.getTransactionCurrencyTreeDataNode();
		// Stored (commented) value from the model, set against the container's current value on
		// the next line.
		final long masterValueValue = (Long) getDPSectionModel().get(CommentDPSectionModel.MASTER_VALUE);
		final long currentValue = container.getCurrentValue();

		final int decimals = container.getDecimals();

		Data valueData = new FormattedNumber(masterValueValue, decimals, true).toData();
		masterValuePanel.setText(valueData);
		masterValueLink.setText(valueData);
		currentValueText.setText(new FormattedNumber(currentValue, decimals, true).toData());
		commentArea.setText((String) getDPSectionModel().get(CommentDPSectionModel.COMMENT));

		if (container.isComparative()) {
			final ComparativeCommentContainer container2 = (ComparativeCommentContainer) container;
			final DisplayCurrencyTreeDataNode compDisplayCurrency = (DisplayCurrencyTreeDataNode) container2.getComparativeDisplayCurrencyTreeDataNode();
			final TransactionCurrencyTreeDataNode compTransactionCurrency = (TransactionCurrencyTreeDataNode) container2.getComparativeTransactionCurrencyTreeDataNode();
			final long comparativeValue = (Long) getDPSectionModel().get(CommentDPSectionModel.COMPARATIVE_VALUE);
			final long comparativeCurrentValue = container2.getCurrentComparativeValue();
			// Differences are only shown when both sides use the same display and transaction
			// currency; otherwise the difference and its formula show "-".
			final boolean isValidCurrencyContext = Util.equals(displayCurrency, compDisplayCurrency)
					&&  Util.equals(transactionCurrency, compTransactionCurrency);
			valueData = new FormattedNumber(comparativeValue, decimals, true).toData();
			comparativeValueText.setText(valueData);
			comparativeValueLink.setText(valueData);
			comparativeCurrentValueText.setText(new FormattedNumber(comparativeCurrentValue, decimals, true).toData());

			final boolean isAbsolute = container2.getComparisonType() == ComparisonType.ABSOLUTE;
			if (isAbsolute) {
				// Example: a master value of 1000 and a comparative value of 1200 with matching
				// currencies give a difference of 200, formatted with the container's decimals;
				// with differing currencies both this text and the formula show "-".
				absoluteDifferenceText.setText(
					isValidCurrencyContext ? new FormattedNumber(comparativeValue - masterValueValue, decimals, true).toData()
					: Text.valueOf("-")
				);
				absoluteFormulaText.setText(
					isValidCurrencyContext ? formulaAbsolute
					: Text.valueOf("-")
				);
			}
			else {
				// The stored comparative value minus the stored master value, divided by the
				// master value, as a double. For example, a master value of 1000 and a comparative
				// value of 1200 give 0.2. A master value of zero shows "-". The precision is two
				// more places than the value decimals.
				final PercentageNumber difference = new PercentageNumber(
					(double) (comparativeValue - masterValueValue) / (double) masterValueValue,
					decimals + 2, true
				);
				// The zero check comes after the division, which does not throw, because double
				// division by zero yields an infinite or NaN result; that result is never
				// displayed.
				percentageDifferenceText.setText(
					isValidCurrencyContext && masterValueValue != 0 ? difference.toData()
					: Text.valueOf("-")
				);
				// The formula depends only on the currency check, so it still shows when the
				// master value is zero and the difference shows "-".
				percentageFormulaText.setText(
					isValidCurrencyContext ? formulaPercentage
					: Text.valueOf("-")
				);
			}
		}
	}

	/**
	 * Applies the current value.
	 */
	private void applyCurrentValue() {
		final CommentContainer container = (CommentContainer) getDPSectionModel().get(
			CommentDPSectionModel.COMMENT_CONTAINER
		);
		// After this the stored master value equals the current one, so the refresh below hides
		// the link and shows the plain value again.
		getDPSectionModel().set(CommentDPSectionModel.MASTER_VALUE, container.getCurrentValue());

		updateTexts();
		updateVisibility();
	}

	/**
	 * Applies the comparative value.
	 */
	private void applyComparativeValue() {
		// The cast relies on this link being visible only for comparative comments, since
		// updateVisibility hides it otherwise.
		final ComparativeCommentContainer container = (ComparativeCommentContainer) getDPSectionModel().get(
			CommentDPSectionModel.COMMENT_CONTAINER
		);
		getDPSectionModel().set(CommentDPSectionModel.COMPARATIVE_VALUE, container.getCurrentComparativeValue());

		updateTexts();
		updateVisibility();
	}

	/**
	 * The link listener.
	 */
	private final ActionListener linkListener = event -> {
		// Events from any other source are ignored.
		if (event.getSource() == masterValueLink) {
			applyCurrentValue();
		}
		else if (event.getSource() == comparativeValueLink) {
			applyComparativeValue();
		}
	};

	/**
	 * The property listener.
	 */
	private final PropertyChangeListener propertyListener = event -> {
		// Registered for MASTER_VALUE and COMPARATIVE_VALUE, so any change to either key redraws
		// all texts and visibility.
		updateTexts();
		updateVisibility();
	};

	/**
	 * The DPSectionModel of the CommentDPSection.
	 */
	public static final class CommentDPSectionModel extends AbstractDPSectionModel {

		/**
		 * Keys under which loadData stores each value; MASTER_VALUE and COMPARATIVE_VALUE hold the
		 * commented values that the apply links can overwrite.
		 */
		private static final String containerTypeKey = "containerType";
		private static final String containerIdKey   = "containerID";
		public  static final String COMMENT          = "comment";
		private static final String dimObjectsKey    = "dimObjects";
		public static final String COMMENT_CONTAINER = "commentContainer";
		public static final String MASTER_VALUE      = "masterValue";
		public static final String COMPARATIVE_VALUE = "comparativeValue";
		public static final String FINANCIAL_POSITION_MODEL_OID      = "financialPositionModelOID";

		/**
		 * The lock.
		 */
		private Lock lock;

		/**
		 * Activates data container.
		 */
		public void activate() { }

		/**
		 * Cancels modifications to the panel data.
		 */
		protected void doAbortChanges() {
			// Releases the lock on the current node's object ID without any check of the data; the
			// lock must have been set through setLock.
			lock.unlockObject(((CommentContainer) getContext().getCurrentExplorerNode()).getObjectID());
		}

		/**
		 * Commits the current modifications of the panel data.
		 * @return true, if modifications have been committed successfully.
		 */
		protected boolean doCommitChanges() {
			// A comment that is empty after trimming is refused with an error dialog; returning
			// false leaves the lock held.
			if (StringUtil.isEmpty(((String) get(COMMENT)).trim())) {
				LNOptionPane.showErrorMessage(context.getXWindow(), UIText.DE("Eigenschaften"), UIText.DE("Bitte geben Sie einen Kommentar an."));
				return false;
			}
			// Only a comment that passed the check releases the lock.
			lock.unlockObject(((CommentContainer) getContext().getCurrentExplorerNode()).getObjectID());
			return true;
		}

		/**
		 * Deactivates data container.
		 */
		public void deactivate() { }

		/**
		 * Returns the DetailPanel mode.
		 * @return the DetailPanel mode.
		 */
		public DPSectionModel.DPSectionMode getDPSectionMode() {
			// Users without the create-and-modify-comment permission get read access only.
			final boolean canCreateComments = com.calnolio.permission.SecurityManager.current().hasPermission(
				SummaPermissions.AccountPermissions.CREATE_AND_MODIFY_COMMENT
			);

			return (canCreateComments == false) ? DPSectionModel.DPSectionMode.READ_ACCESS : DPSectionModel.DPSectionMode.WRITE_ACCESS;
		}

		/**
		 * Loads the panel data.
		 */
		public void loadData() throws LoadDataException {
			final CommentContainer currentExplorerNode = (CommentContainer) getContext().getCurrentExplorerNode();

			set(containerTypeKey, UIText.DE("Kommentar"));
			set(containerIdKey, currentExplorerNode.getObjectID());
			set(MASTER_VALUE, currentExplorerNode.getCommentedValue());

			// A non-comparative comment stores null as its comparative value.
			final boolean isComparative = (currentExplorerNode instanceof ComparativeCommentContainer);
			final Long comparativeValue;
			try {
				comparativeValue = isComparative ? ((ComparativeCommentContainer) currentExplorerNode).getCommentedComparativeValue() : null;
			}
			catch (LoadDataException ex) {
				 throw ex;
			}
			set(COMPARATIVE_VALUE, comparativeValue);

			set(COMMENT_CONTAINER, currentExplorerNode.createCopy());
			set(dimObjectsKey, createDimObjects(currentExplorerNode));
			set(COMMENT, currentExplorerNode.getComment());

			// Resets the change flag after all keys are filled, so the values loaded here are not
			// reported as user changes.
			propHasChanged().set(false);
		}

		/**
		 * Locks the panel data to prevent modifications by other users.
		 */
		public void lockPanelData() throws LockingException {
			final CommentContainer currentExplorerNode = (CommentContainer) getContext().getCurrentExplorerNode();
			try {
				// Without a current explorer node nothing is locked and no exception is thrown.
				if (currentExplorerNode != null) {
					lock.lockObject(currentExplorerNode.getObjectID());
				}
			} catch (LockingException ex) {
				throw ex;
			}
		}

		/**
		 * Creates the DimObjects for the given CommentContainer.
		 * @param C the CommentContainer
		 * @return the DimObjects arrays
		 */
		private DimObjects[] createDimObjects(CommentContainer C) {
			// One DimObjects set for the commented value, plus a second for a comparative comment;
			// initDPSection reads the array length to tell the viewer whether a comparison is
			// shown.
			final DimObjects[] ret = new DimObjects[C.isComparative() ? 2 : 1];

			// first DimObjects
			final DimObjects dims = new DimObjects();
			final TreeDataNode valueHolder = (TreeDataNode) C.getValueHolderTreeDataNode();
			// A value holder that is not an account is cast to a position node; each set holds ten
			// entries in the order value holder, period, valuation level, time level, organisation
			// element, legal-entity partner, transaction type, display currency, transaction
			// currency and get type.
			dims.add(valueHolder instanceof AccountTreeDataNode ? ((AccountTreeDataNode) valueHolder) : ((PositionTreeDataNode) valueHolder));
			dims.add(new PeriodDimObject(C.getMonthRange()));
			dims.add((DimObject) C.getValuationLevelTreeDataNode());
			dims.add((DimObject) C.getTimeLevelTreeDataNode());
			dims.add((OrganisationElementTreeDataNode) C.getConsolidatableTreeDataNode());
			dims.add((DimObject) C.getLegalEntityPartnerValueProviderTreeDataNode());
			dims.add((DimObject) C.getTransactionTypeTreeDataNode());
			dims.add((DimObject) C.getDisplayCurrencyTreeDataNode());
			dims.add((DimObject) C.getTransactionCurrencyTreeDataNode());
			dims.add(GetTypeDimObject.getObject(C.getGetType()));
			ret[0] = dims;

			if (C.isComparative()) {
				// comparative DimObjects
				final DimObjects compDims = new DimObjects();
				final ComparativeCommentContainer C2 = (ComparativeCommentContainer) C;
				final TreeDataNode compValueHolder = (TreeDataNode) C2.getComparativeValueHolderTreeDataNode();
				compDims.add(compValueHolder instanceof AccountTreeDataNode ? ((AccountTreeDataNode) compValueHolder) : ((PositionTreeDataNode) compValueHolder));
				compDims.add(new PeriodDimObject(C2.getComparativeMonthRange()));
				compDims.add((DimObject) C2.getComparativeValuationLevelTreeDataNode());
				compDims.add((DimObject) C2.getComparativeTimeLevelTreeDataNode());
				compDims.add((DimObject) C2.getComparativeOrganisationElementTreeDataNode());
				compDims.add((DimObject) C2.getComparativeLegalEntityPartnerTreeDataNode());
				compDims.add((DimObject) C2.getComparativeTransactionTypeTreeDataNode());
				compDims.add((DimObject) C2.getComparativeDisplayCurrencyTreeDataNode());
				compDims.add((DimObject) C2.getComparativeTransactionCurrencyTreeDataNode());
				// The comparative set follows the same order but reuses the container's single get
				// type.
				compDims.add(GetTypeDimObject.getObject(C2.getGetType()));
				ret[1] = compDims;
			}

			return ret;
		}

		/**
		 * Sets the lock.
		 * @param lock the lock
		 */
		public void setLock(Lock lock) {
			// Must be called before lockPanelData, doAbortChanges or doCommitChanges, since all
			// three use the lock directly.
			this.lock = lock;
		}
	}

}

/*
 * Shows, in a detail panel tab, whether an accounting area is split into profit centers, along
 * with the profit-center table report read from the server, a read-only paragraph naming the
 * default profit center, and a checkbox for per-profit-center balance planning. Everything is
 * driven by the DefaultProfitCenterContainer held in the section model under
 * "defaultProfitCenterContainer". refreshState reads its booking state to decide visibility,
 * usability, texts and the report. initDPSection wires listeners and builds the description
 * editor, and initUI lays out the rows. activate and deactivate register and drop a property
 * listener, so changes to the container re-run refreshState only while the tab is active.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.accountingarea;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.doc.DefaultMediaDocumentSourceHyperlinkHandler;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_conso2.useractions.accountingarea.CreateDefaultBusinessUnitUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountingAreaServlet;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.DefaultProfitCenterContainer;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

final class ProfitCenterSectionTab extends DPSectionTab
{
	// ================ Fields ======================================

	private final LNLabel								headlineLabel				= LNLabel.createInnerHeadline(UIText.NIL);

	/**
	 * Red bold warning that is visible only in the DISABLED_DEFAULT_PROFIT_CENTER state;
	 * refreshState sets its text only when a profit center exists.
	 */
	private final MultiLineLabel						messageLabel				= new MultiLineLabel();

	private final LNLabel								noProfitCenterLabel			= LNLabel.createText(UIText
																							.DE("Der Buchungskreis ist nicht in Kostenstellen unterteilt."));

	/**
	 * Mirrors the container's isBookBalanceProfitCenterSpecific flag and is drawn in bold while
	 * selected, via updateCheckBoxFont.
	 */
	private final LNCheckBox							bookBalanceCheckBox			= new LNCheckBox(
																							UIText
																									.DE("Bilanzplanung je Kostenstelle"));

	/**
	 * Visible only while no profit center exists; clicking it runs
	 * CreateDefaultBusinessUnitUserAction with the container's booking state holder.
	 */
	private final LNHyperlink							createProfitCenterLink		= new LNHyperlink(
																							UIText
																									.DE("Kostenstellen anlegen"));

	private final SimpleTableReportViewer				reportViewer				= new SimpleTableReportViewer();

	/**
	 * True between activate and deactivate; shouldSetUsable applies its checkbox and link rules
	 * only while this is set.
	 */
	private boolean										active						= false;

	private DPSectionModel								sectionModel;

	/**
	 * Explorer node whose object ID selects the server report; it is fetched in activate, or
	 * lazily in reloadReport if still null.
	 */
	private AccountingAreaTreeDataNode					treeNode;

	private DetailPanelContext<AccountingAreaTreeDataNode>	detailPanelContext;

	/**
	 * Backs descriptionEditor; updateDefaultProfitCenterText replaces both its document and its
	 * hyperlink handler.
	 */
	private final SimpleMediaDocumentSource				mediaDocumentSource			= new SimpleMediaDocumentSource();

	private EmbeddedHTMLEditor							descriptionEditor;

	/**
	 * Re-runs refreshState whenever the section model fires a change of
	 * "defaultProfitCenterContainer"; it is added in activate and removed in deactivate.
	 */
	private final PropertyChangeListener				profitCenterListener		= evt -> refreshState();



	// ================ Constructor =================================

	/** Constructor */
	ProfitCenterSectionTab()
	{
		super(UIText.DE("Kostenstellen"));
	}



	// ================ Methods =====================================

	@Override
	public boolean shouldSetUsable(final Usable usable, final boolean currentFlag)
	{
		DPSectionModel.DPSectionMode sectionMode;

		// Write access needs the permission to create and modify profit centers; the mode only
		// affects the create link's result below.
		if (com.calnolio.permission.SecurityManager.current().hasPermission(
				SummaPermissions.LegalEntityPermissions.CREATE_AND_MODIFY_PROFIT_CENTERS))
		{
			sectionMode = DPSectionModel.DPSectionMode.WRITE_ACCESS;
		}
		else
		{
			sectionMode = DPSectionModel.DPSectionMode.READ_ACCESS;
		}

		// Any other widget, or any widget while the tab is inactive, keeps the flag it was given.
		if ((usable == bookBalanceCheckBox || usable == createProfitCenterLink) && active)
		{
			final DefaultProfitCenterContainer profitcenterContainer = getProfitCenterContainer();
			if (usable == bookBalanceCheckBox)
			{
				// The checkbox is usable only when a default profit center is enabled and the
				// caller allows it: state ENABLED_DEFAULT_PROFIT_CENTER with currentFlag true
				// gives true, while any other state gives false.
				return profitcenterContainer.getBookingStateHolder().getDefautBusinessUnitState() == DefaultProfitCenterContainer.State.ENABLED_DEFAULT_PROFIT_CENTER
						&& currentFlag;
			}

			// For the create link the result is the inverse of currentFlag, and only with write
			// access while no profit center exists: write access, NO_PROFIT_CENTER and currentFlag
			// false yield true.
			return sectionMode != DPSectionModel.DPSectionMode.READ_ACCESS
					&& profitcenterContainer.getBookingStateHolder().getDefautBusinessUnitState() == DefaultProfitCenterContainer.State.NO_PROFIT_CENTER
					&& !currentFlag;
		}
		else
		{
			return currentFlag;
		}
	}



	@Override
	public void localeChanged()
	{
		// The default profit center's name is translated for the UI locale, so the description is
		// rebuilt before the superclass handles the change.
		updateDefaultProfitCenterText();
		super.localeChanged();
	}



	protected void initDPSection(final DPSection section)
	{
		detailPanelContext = section.getDetailPanelContext();
		sectionModel = section.getDPSectionModel();

		// One listener serves both the link and the checkbox, telling them apart by event source;
		// the container is read at event time so it reflects the current model.
		final ActionListener linkListener = e -> {
			final DefaultProfitCenterContainer profitcenterContainer = getProfitCenterContainer();

			if (e.getSource() == createProfitCenterLink)
			{
				new CreateDefaultBusinessUnitUserAction(
						detailPanelContext.getCurrentExplorerNode(),
						profitcenterContainer.getBookingStateHolder(), detailPanelContext)
								.executeNow(e);
			}
			else if (e.getSource() == bookBalanceCheckBox)
			{
				// Writes the new flag into the container, then fires the container property so
				// that, while active, profitCenterListener runs refreshState.
				profitcenterContainer.setBookBalanceProfitCenterSpecific(
						bookBalanceCheckBox.isSelected());
				updateCheckBoxFont(bookBalanceCheckBox.isSelected());

				sectionModel.firePropertyChange("defaultProfitCenterContainer");
			}
		};
		createProfitCenterLink.addActionListener(linkListener);
		bookBalanceCheckBox.addActionListener(linkListener);

		sectionModel.getPropertyChangeFacade().removePropertyChangeListener(
				"defaultProfitCenterContainer", profitCenterListener);

		reportViewer
				.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(section.getDetailPanelContext()));

		reloadReport();
		// initUI adds descriptionEditor as a row, and the editor is only created here, so
		// initDPSection has to run before initUI for that row to hold an editor.
		createDescriptionEditor();
	}



	protected void initUI()
	{
		messageLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		messageLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);

		final VerticalFormFlowLayout verticalFormFlowLayout = VerticalFormFlowLayout
				.createDefault(this);
		verticalFormFlowLayout.addRow(descriptionEditor);
		verticalFormFlowLayout.addRow(bookBalanceCheckBox);
		verticalFormFlowLayout.addRow(headlineLabel);
		verticalFormFlowLayout.addRow(noProfitCenterLabel);
		verticalFormFlowLayout.addCrunchableRow(reportViewer, 20);
		verticalFormFlowLayout.addRow(createProfitCenterLink);
		verticalFormFlowLayout.addRow(messageLabel);
	}



	protected void activate()
	{
		// Set before refreshState so that shouldSetUsable applies the checkbox and link rules
		// during this refresh.
		active = true;
		sectionModel.getPropertyChangeFacade().addPropertyChangeListener(
				"defaultProfitCenterContainer", profitCenterListener);

		// The node is re-read on every activation so the report follows the node currently shown.
		treeNode = detailPanelContext.getCurrentExplorerNode();
		refreshState();
	}



	protected void deactivate()
	{
		active = false;
		sectionModel.getPropertyChangeFacade().removePropertyChangeListener(
				"defaultProfitCenterContainer", profitCenterListener);
	}



	private void refreshState()
	{
		final DefaultProfitCenterContainer profitcenterContainer = getProfitCenterContainer();

		// The headline and warning texts need the profit center's name; without one they keep
		// whatever text they had before.
		if (profitcenterContainer.getProfitCenter() != null)
		{
			final NameData defaultProfitCenterName = profitcenterContainer.getProfitCenter()
					.getNameData();

			headlineLabel.setText(UIText
					.DE("Der Buchungskreis ist in die folgenden Kostenstellen unterteilt:"));

			messageLabel.setText(UIText
					.textDE("Da bereits Buchungen für den Buchungskreis existieren, wird die Standardkostenstelle '%1' erst aktiv, nachdem die Datenbank exportiert und wieder importiert wurde.")
					.param("%1", defaultProfitCenterName).build());
		}

		// Example: NO_PROFIT_CENTER gives anyProfitCenter false, showing only the explanatory
		// label and the create link; DISABLED_DEFAULT_PROFIT_CENTER makes both flags true, so the
		// table, checkbox, headline and red warning appear.
		final boolean anyProfitCenter = profitcenterContainer.getBookingStateHolder()
				.getDefautBusinessUnitState() != DefaultProfitCenterContainer.State.NO_PROFIT_CENTER;
		final boolean bookingEnabledBefore = profitcenterContainer.getBookingStateHolder()
				.getDefautBusinessUnitState() == DefaultProfitCenterContainer.State.DISABLED_DEFAULT_PROFIT_CENTER;

		headlineLabel.setVisible(anyProfitCenter);
		messageLabel.setVisible(bookingEnabledBefore);
		bookBalanceCheckBox.setVisible(anyProfitCenter);
		reportViewer.setVisible(anyProfitCenter);
		noProfitCenterLabel.setVisible(!anyProfitCenter);
		createProfitCenterLink.setVisible(!anyProfitCenter);

		// Usability is recomputed from the tab's own usable flag through shouldSetUsable, because
		// the booking state may have changed since the last refresh.
		bookBalanceCheckBox.setUsable(shouldSetUsable(bookBalanceCheckBox, isUsable()));
		createProfitCenterLink.setUsable(shouldSetUsable(createProfitCenterLink, isUsable()));

		bookBalanceCheckBox.setSelected(profitcenterContainer.isBookBalanceProfitCenterSpecific());
		updateCheckBoxFont(profitcenterContainer.isBookBalanceProfitCenterSpecific());

		updateDefaultProfitCenterText();
		descriptionEditor.setVisible(anyProfitCenter);
		reloadReport();
	}



	private void updateCheckBoxFont(final boolean isYesSelected)
	{
		if (isYesSelected)
		{
			bookBalanceCheckBox.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		}
		else
		{
			bookBalanceCheckBox.setFont(LookAndFeel.FONT_STANDARD);
		}
	}



	private DefaultProfitCenterContainer getProfitCenterContainer()
	{
		return (DefaultProfitCenterContainer) sectionModel
				.get("defaultProfitCenterContainer");
	}



	private void reloadReport()
	{

		try
		{
			// The node can still be null when initDPSection calls this before any activate, so it
			// is fetched here.
			if (treeNode == null)
			{
				treeNode = detailPanelContext.getCurrentExplorerNode();
			}
		}
		catch (final ServerAccessException e)
		{
			throw wrapAccessException(e);
		}

		try
		{
			final AccountingAreaServlet servlet = ServletAccess.get(AccountingAreaServlet.class);
			// A server failure is shown to the user and leaves the previously set table in the
			// viewer.
			final SimpleTableReport report = servlet
					.readBusinessUnitSimpleTableReport(treeNode.getObjectID());
			reportViewer.setSimpleTable(report);
		}
		catch (final ServerAccessException e)
		{
			ServerAccessUIUtil.showErrorMessage(detailPanelContext, e);
		}
	}



	private static ServerAccessException wrapAccessException(final ServerAccessException e)
	{
		return e;
	}



	private void createDescriptionEditor()
	{
		descriptionEditor = new EmbeddedHTMLEditor(sectionModel.getContext(),
				mediaDocumentSource, new ReadOnlyHTMLEditorConfig());
	}



	private void updateDefaultProfitCenterText()
	{
		final DefaultProfitCenterContainer profitcenterContainer = getProfitCenterContainer();
		// Without a profit center the previous description document stays in place.
		if (profitcenterContainer.getProfitCenter() != null)
		{
			final ModelLocaleManager localeManager = ModelLocaleManager.getInstance();
			// Uses the name translated for the current UI locale, which is why localeChanged calls
			// this method.
			final NameData defaultProfitCenterName = localeManager.translate(
					profitcenterContainer.getProfitCenter().getObjectID(),
					profitcenterContainer.getProfitCenter().getNameData(),
					UILocaleManager.getTranslationService());
			final UIText content = UIText
					.textDE("Belegzeilen ohne Kostenstelleninformation werden der Standardkostenstelle <hyperlink>%1</hyperlink> zugeordnet.")
					.param("%1", defaultProfitCenterName).build();

			// The hyperlink target is the internal URL built from the profit center's object ID;
			// the PhraseTokenizer places it where the <hyperlink> tag wraps %1 in the text.
			final HyperlinkContent defaultProfitCenterLink = new HyperlinkContent(
					defaultProfitCenterName, InternalURL
							.create(profitcenterContainer.getProfitCenter().getObjectID())
							.toString(),
					defaultProfitCenterName);
			final PhraseTokenizer phraseTokenizer = new PhraseTokenizer(content,
					new HyperlinkContent[] { defaultProfitCenterLink });

			final MediaDocument mediaDocument = new MediaDocument();
			mediaDocument.addBlock(phraseTokenizer.createParagraphBlock());
			// Only an enabled default profit center gets a hyperlink handler; in every other state
			// the handler is cleared to null.
			if (getProfitCenterContainer().getBookingStateHolder()
					.getDefautBusinessUnitState() == DefaultProfitCenterContainer.State.ENABLED_DEFAULT_PROFIT_CENTER)
			{
				mediaDocumentSource
						.setHyperlinkHandler(new DefaultMediaDocumentSourceHyperlinkHandler());
			}
			else
			{
				mediaDocumentSource.setHyperlinkHandler(null);
			}
			mediaDocumentSource.setMediaDocument(mediaDocument);
		}
	}
}

/*
 * Binds a company record's fields from the section model to form widgets, lays them out in a
 * general, a flags and a description panel, and handles three buttons. initDPSection must run
 * first. It creates the media document source and HTML editor, binds each field to its model key,
 * listens for the two "checked" keys, builds the flag sheet panel and then the layout. activate
 * refreshes the "last checked" label and binds the document source to the model, and deactivate
 * releases it. The "address checked" button writes user and time to the server and then into the
 * model, and the registered property listener redraws the label from those keys.
 */
package com.calnolio.adam.client.sections.sales;

import com.calnolio.adam.shared.communication.servlet.imdb.AdamMiscServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lib.platform.PlatformUtil;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.doc.editor.EditableHTMLEditor;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelFormattedNumberField;
import com.calnolio.lisa.panelwidgets.PanelStringArea;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.panelwidgets.PanelZipCodeField;
import com.calnolio.lisa.util.clipboard.StringClipboardContent;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.field.AbstractNumberField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.client.tree.DefaultSarahHTMLEditorConfig;
import com.calnolio.sarah.client.tree.PanelModelSarahMediaDocumentSource;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.SwingConstants;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.time.point.UTC;
import ln.base_io_old.util.FileExecutionException;
import ln.base_util.exception.NotSupportedException;

import org.jetbrains.annotations.NotNull;

/**
 * Detail panel section for {@link com.calnolio.adam.database.model.sales.Company}
 */
public class CompanyDPSection extends NonScrollingDPSection implements Usable.Callback {
	
	/**
	 * Only the general panel gets this section as its Usable.Callback, so shouldSetUsable is
	 * consulted for the buttons inside it; the flags and description panels have no such callback.
	 */
	private final FormPanel generalPanel = new FormPanel((Data) UIText.DE("Allgemein"), true, this);
	private final FormPanel descriptionPanel = new FormPanel((Data) UIText.DE("Beschreibung"), true);
	private final FormPanel flagsPanel = new FormPanel((Data) UIText.DE("Flags"), true);
	
	private final InnerFormPanel addressPanel = new InnerFormPanel();
	private final InnerFormPanel checkedPanel = new InnerFormPanel();
	
	private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);
	private final PanelStringField webSiteField = new PanelStringField();
	private final PanelZipCodeField zipCodeField = new PanelZipCodeField();
	private final PanelStringField cityField = new PanelStringField();
	private final PanelStringField countryField = new PanelStringField();
	private final PanelStringArea streetField = new PanelStringArea();
	private final PanelStringArea phoneField = new PanelStringArea();
	private final PanelStringArea emailField = new PanelStringArea();
	private final PanelStringArea purposeArea = new PanelStringArea();
	private final PanelStringArea contactViaArea = new PanelStringArea();
	private final PanelFormattedNumberField employeesField = new PanelFormattedNumberField();
	private final PanelFormattedNumberField salesField = new PanelFormattedNumberField();
	private final PanelFormattedNumberField subsidiariesField = new PanelFormattedNumberField();
	
	/**
	 * Stays null until initDPSection runs, so activate and deactivate depend on that call coming
	 * first.
	 */
	private PanelModelSarahMediaDocumentSource mediaDocumentSource;
	private EditableHTMLEditor htmlEditor;
	
	/**
	 * Starts empty; updateCheckedLabel sets its text from the model's checkedBy and lastCheckedUTC
	 * values.
	 */
	private final LNLabel checkedLabel = LNLabel.createText((Data) Text.NIL);
	private final LNLabel noFlagsLabel = LNLabel.createText((Data) UIText.DE("Keine Flags vergeben."));
	private final LNButton checkedButton = new LNButton((Data)UIText.DE("Adresse geprüft"));
	private final LNButton openUrlButton = LNButton.createToolbarButton((Data) Text.NIL, Symbol.TRIANGLE_RED_16, (Data) UIText.DE("URL öffnen"));
	private final LNButton copyAddressButton = LNButton.createToolbarButton((Data) Text.NIL, Symbol.COPY_16, (Data) UIText.DE("In die Zwischenablage kopieren"));
	/**
	 * Created in initDPSection from the model and context, before buildLayout places it in
	 * flagsPanel.
	 */
	private FlagSheetPanel flagSheetPanel;
	
	
	@Override
	public void initDPSection() {
		// The HTML editor reads its document through this source, which is tied to the model only
		// between activate and deactivate.
		this.mediaDocumentSource = new PanelModelSarahMediaDocumentSource("mediaDocument", "name");
		this.htmlEditor = new EditableHTMLEditor(context, mediaDocumentSource, new DefaultSarahHTMLEditorConfig());
		
		// Each widget reads and writes the model value under the given key, so the keys must match
		// the model's property names exactly.
		this.nameField.setModelAndKey(model, "name");
		this.webSiteField.setModelAndKey(model, "webSite");
		this.phoneField.setModelAndKey(model, "phone");
		this.emailField.setModelAndKey(model, "email");
		this.purposeArea.setModelAndKey(model, "purpose");
		this.salesField.setModelAndKey(model, "sales");
		this.subsidiariesField.setModelAndKey(model, "subsidiaries");
		this.employeesField.setModelAndKey(model, "employees");
		this.contactViaArea.setModelAndKey(model, "contactVia");
		this.streetField.setModelAndKey(model, "streetName");
		this.zipCodeField.setModelAndKey(model, "zipCode");
		this.cityField.setModelAndKey(model, "city");
		this.countryField.setModelAndKey(model, "country");
		
		// Both keys feed the checked label, so a change to either one redraws it through
		// propertyListener.
		model.getPropertyChangeFacade().addPropertyChangeListener("checkedBy", propertyListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("lastCheckedUTC", propertyListener);
		
		// Must come before buildLayout, which adds flagSheetPanel to flagsPanel; a null panel
		// would be added otherwise.
		flagSheetPanel = FlagSheetPanel.createForSection(model, context);
		
		// buildLayout relies on htmlEditor and flagSheetPanel having been created above.
		buildLayout();
	}
	
	@Override
	public void activate() {
		// Refreshed on every activation so the label shows the values the model holds now, not
		// only values changed while listening.
		updateCheckedLabel();
		
		// Paired with the deactivate call below; the source stays bound to the model while the
		// section is active.
		mediaDocumentSource.activate(model);
	}
	
	@Override
	public void deactivate() {
		mediaDocumentSource.deactivate(model);
	}
	
	@NotNull
	@Override
	public Data getTitle() {
		return (Data) UIText.DE("Details");
	}
	
	@Override
	public void setUsableComponents(boolean usable) {
		// Only the three form panels are toggled; the buttons inside generalPanel are then
		// adjusted through shouldSetUsable.
		generalPanel.setUsable(usable);
		flagsPanel.setUsable(usable);
		descriptionPanel.setUsable(usable);
	}
	
	@Override
	public boolean shouldSetUsable(Usable component, boolean usable) {
		// The checked button works inversely: setUsable(true) disables it and setUsable(false)
		// enables it, so the address can be marked checked only outside editing.
		if (component == checkedButton) {
			return !usable;
		} else if (component == copyAddressButton || component == openUrlButton) {
			return true;
		}
		return usable;
	}
	
	
	@Override
	public Class getDPSectionModelClass() {
		return DefaultDPSectionModel.class;
	}
	
	@Override
	public DetailPanelTitleComponent[] getTitleComponents() {
		// The task component receives a supplier, so it reads the model field when it needs it
		// rather than when the array is built.
		return new DetailPanelTitleComponent[] {
				new TaskableDetailPanelTitleComponent(context, () -> model),
				new ChangeEventDetailPanelTitleComponent(context)
		};
	}
	
	
	private void buildLayout() {
		/*
		 * Left Panel
		 */
		final InnerFormPanel leftPanel = new InnerFormPanel();
		
		// All three buttons share actionListener, which tells them apart by event source.
		openUrlButton.addActionListener(actionListener);
		copyAddressButton.addActionListener(actionListener);
		
		// Keeps the country field at least 25 px wide with centred text and gives the zip field
		// the small-number width.
		countryField.setMinimumSize(25, countryField.getMinimumSize().height);
		countryField.setHorizontalAlignment(SwingConstants.CENTER);
		zipCodeField.setMinimumSize(AbstractNumberField.WIDTH_SMALL_NUMBER_FIELD.getPixels(), zipCodeField.getMinimumSize().height);
		
		// One shared size: 100 px wide, with the subsidiaries field's own minimum height, is
		// applied to all three number fields.
		Dimension rightDim = new Dimension(100, subsidiariesField.getMinimumSize().height);
		subsidiariesField.setMinimumSize(rightDim);
		employeesField.setMinimumSize(rightDim);
		salesField.setMinimumSize(rightDim);
		
		// Address row order is country, zip, city, then the copy button; only the city column
		// stretches.
		HorizontalFormFlowLayout addressPanelL = HorizontalFormFlowLayout.createEmbeddedDefault(addressPanel);
		addressPanelL.addColumn(countryField);
		addressPanelL.addColumn(zipCodeField);
		addressPanelL.addFillableColumn(cityField, FormAlignment.HORIZONTAL_FILL);
		addressPanelL.addColumn(copyAddressButton);
		
		// The label takes the spare width and pushes the button to the right edge.
		HorizontalFormFlowLayout checkedPanelL = HorizontalFormFlowLayout.createEmbeddedDefault(checkedPanel);
		checkedPanelL.addFillableColumn(checkedLabel);
		checkedPanelL.addColumn(checkedButton);
		checkedButton.addActionListener(actionListener);
		// A non-focusable button does not take keyboard focus from the edited field when clicked.
		checkedButton.setFocusable(false);
		
		// Cells are (column, row); row 4 has no component, column 1 takes extra width and the
		// purpose row 3 takes extra height.
		FormLayout leftPanelL = FormLayout.createEmbeddedDefault(leftPanel);
		leftPanelL.add(0, 0, LNLabel.createCaption((Data) UIText.DE("Name:")), FormAlignment.LABEL_WEST);
		leftPanelL.add(1, 0, nameField, FormAlignment.HORIZONTAL_FILL);
		leftPanelL.add(0, 1, LNLabel.createCaption((Data)UIText.DE("Straße:")), FormAlignment.LABEL_WEST);
		leftPanelL.add(1, 1, streetField, FormAlignment.HORIZONTAL_FILL);
		leftPanelL.add(0, 2, LNLabel.createCaption((Data) UIText.DE("Land / PLZ / Ort:")), FormAlignment.LABEL_WEST);
		leftPanelL.add(1, 2, addressPanel, FormAlignment.HORIZONTAL_FILL);
		leftPanelL.add(0, 3, LNLabel.createCaption((Data) UIText.DE("Unternehmenszweck:")), FormAlignment.LABEL_WEST);
		leftPanelL.add(1, 3, purposeArea, FormAlignment.BOTH_FILL);
		leftPanelL.add(0, 5, LNLabel.createCaption((Data)UIText.DE("zuletzt geprüft:")), FormAlignment.LABEL_WEST);
		leftPanelL.add(1, 5, checkedPanel, FormAlignment.HORIZONTAL_FILL);
		leftPanelL.addColumnToFillIfSpaceAvailable(1);
		leftPanelL.addRowToFillIfSpaceAvailable(3);
		
		
		
		/*
		 * Right Panel
		 */
		final InnerFormPanel rightPanel = new InnerFormPanel();
		// Column 2 is used only in row 0, for the button that opens the website.
		FormLayout rightPanelL = FormLayout.createEmbeddedDefault(rightPanel);
		rightPanelL.add(0, 0, LNLabel.createCaption((Data) UIText.DE("Website:")), FormAlignment.LABEL_WEST);
		rightPanelL.add(1, 0, webSiteField, FormAlignment.HORIZONTAL_FILL);
		rightPanelL.add(2, 0, openUrlButton);
		rightPanelL.add(0, 1, LNLabel.createCaption((Data) UIText.DE("Telefon:")), FormAlignment.LABEL_WEST);
		rightPanelL.add(1, 1, phoneField, FormAlignment.HORIZONTAL_FILL);
		rightPanelL.add(0, 2, LNLabel.createCaption((Data) UIText.DE("E-Mail:")), FormAlignment.LABEL_WEST);
		rightPanelL.add(1, 2, emailField, FormAlignment.HORIZONTAL_FILL);
		rightPanelL.add(0, 3, LNLabel.createCaption((Data) UIText.DE("Umsatz (in Mio EUR):")), FormAlignment.LABEL_WEST);
		rightPanelL.add(1, 3, salesField);
		rightPanelL.add(0, 4, LNLabel.createCaption((Data) UIText.DE("Anzahl Mitarbeiter:")), FormAlignment.LABEL_WEST);
		rightPanelL.add(1, 4, employeesField);
		rightPanelL.add(0, 5, LNLabel.createCaption((Data) UIText.DE("Anzahl Buchungskreise:")), FormAlignment.LABEL_WEST);
		rightPanelL.add(1, 5, subsidiariesField);
		rightPanelL.add(0, 6, LNLabel.createCaption((Data) UIText.DE("Erstkontakt über:")), FormAlignment.LABEL_WEST);
		rightPanelL.add(1, 6, contactViaArea, FormAlignment.HORIZONTAL_FILL);
		rightPanelL.addColumnToFillIfSpaceAvailable(1);
		
		
		//Panels
		generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
		generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
		
		// Both columns get weight 1.0, so spare width is split evenly between the left and right
		// panels.
		generalPanel.add(0, 0, leftPanel, FormAlignment.BOTH_FILL);
	    generalPanel.add(1, 0, rightPanel, FormAlignment.BOTH_FILL);
	    generalPanel.addColToFillIfSpaceAvailable(0, 1.0);
	    generalPanel.addColToFillIfSpaceAvailable(1, 1.0);
	    generalPanel.addRowToFillIfSpaceAvailable(0);
	    generalPanel.setHorizontalGapBefore(rightPanel, FormGap.GAP_BETWEEN_COLUMNS);
		
	   
	    descriptionPanel.add(0, 0, htmlEditor, FormAlignment.BOTH_FILL);
	    descriptionPanel.addColToFillIfSpaceAvailable(htmlEditor);
	    descriptionPanel.addRowToFillIfSpaceAvailable(htmlEditor);
	    descriptionPanel.setRowToCrunchIfNecessary(htmlEditor, 10);
	    
	    
	    // Fixing both preferred and minimum size keeps the flags panel at 350 x 100 px as its
	    // smallest size.
	    flagsPanel.setPreferredSize(new Dimension(350, 100));
	    flagsPanel.setMinimumSize(new Dimension(350, 100));
	    noFlagsLabel.setHorizontalAlignment(SwingConstants.CENTER);
	    flagsPanel.add(0, 0, flagSheetPanel, FormAlignment.BOTH_FILL);
	    flagsPanel.addColToFillIfSpaceAvailable(0);
	    flagsPanel.addRowToFillIfSpaceAvailable(0);
	    
	    
	    // generalPanel spans both columns of row 0; below it flags sit left and the description
	    // takes all remaining width and height.
	    final FormLayout ll = FormLayout.createEmbeddedDefault(this);
	    ll.add(0, 0, 2, 1, generalPanel, FormAlignment.HORIZONTAL_FILL);
	    ll.add(0, 1, flagsPanel, FormAlignment.VERTICAL_FILL);
	    ll.add(1, 1, descriptionPanel, FormAlignment.BOTH_FILL);
	    ll.addColumnToFillIfSpaceAvailable(descriptionPanel);
	    ll.addRowToFillIfSpaceAvailable(descriptionPanel);
	}
	
	
	
	private void updateCheckedLabel() {
		// The casts require the model to hold a String and a UTC under these keys.
		String checkedBy = (String) model.get("checkedBy");
		UTC lastChecked = (UTC) model.get("lastCheckedUTC");
		
		// All four checks must pass to show "user on time". For example, an empty checkedBy or a
		// NIL timestamp both show "-".
		if (checkedBy != null && lastChecked != null && checkedBy.length() > 0 && !lastChecked.isNIL()) {
			// The placeholders %1 and %2 are replaced by the user name and the timestamp.
			checkedLabel.setText((Data) UIText.textDE("%1 am %2")
					.param("%1", (Data) Text.safeValueOf(checkedBy))
					.param("%2", (Data) lastChecked)
					.build());
		} else {
			checkedLabel.setText((Data) Text.valueOf("-"));
		}
	}
	
	
	private static SarahAccessBridge getAccessBridge() {
		// Looks up the access bridge inside AccessController.doPrivileged, so it runs with this
		// class's own permissions.
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
	}
	
	private static ServerAccessException passThrough(ServerAccessException e) {
		// Returns its argument unchanged, so the caller's throw rethrows the same exception.
		return e;
	}
	
	
	/*
	 * Listener
	 */
	private PropertyChangeListener propertyListener = event -> {
		// The listener is registered only for these two names, and this check keeps the refresh
		// limited to them.
		if (event.getPropertyName().equals("lastCheckedUTC") || event.getPropertyName().equals("checkedBy")) {
			updateCheckedLabel();
		}
	};
	
	/**
	 * One listener for all three buttons, which it tells apart by comparing the event source with
	 * each button instance.
	 */
	private ActionListener actionListener = e -> {
		if (e.getSource() == checkedButton) {
			// The cast holds because getDPSectionModelClass declares DefaultDPSectionModel as this
			// section's model class.
			IdentifiableView currentNode = ((DefaultDPSectionModel) this.model).getCurrentExplorerNode();
			// The current user's string form and the current time are recorded.
			String checkedBy = getAccessBridge().getUser().toString();
			UTC lastChecked = UTC.now();
			
			try {
				AdamMiscServlet service = ServletAccess.get(AdamMiscServlet.class);
				// The model is updated only after the server call succeeds; on failure an error is
				// shown and the label keeps its old value.
				service.updateCompanyAddressChecked(currentNode.getObjectID(), checkedBy, lastChecked);
				
				model.set("checkedBy", checkedBy);
				model.set("lastCheckedUTC", lastChecked);
			} catch (ServerAccessException ex) {
				ServerAccessUIUtil.showErrorMessage(context, ex);
			}
		} else if (e.getSource() == openUrlButton) {
			String url = null;
			try {
				// Surrounding spaces are trimmed, and an empty field does nothing.
				url = webSiteField.getText().trim();
				if (url.length() > 0) {
					if (!url.contains(":")) {
						url = "http://" + url;
					}
					
					try {
						URL openURL = new URL(url);
						PlatformUtil.getInstance().browseURL(openURL);
					} catch (MalformedURLException e1) {
						// An unparsable URL is reported in a dialog quoting it; the dialog has no
						// parent window when context is null.
						UIText message = (UIText) UIText.textDE("Die URL '%1' ist ungültig!")
								.param("%1", (Data) Text.safeValueOf(url))
								.build();
						LNOptionPane.showErrorMessage(context != null ? context.getXWindow() : null, (Data) UIText.DE("Gehe zu"),
								(Data) message);
					} catch (FileExecutionException e1) {
						// A failure to launch the browser is shown with the exception's own
						// message.
						LNOptionPane.showErrorMessage(context != null ? context.getXWindow() : null, (Data) UIText.DE("Gehe zu"),
								LNException.getMessageDataFrom(e1));
					} catch (NotSupportedException e1) {
						// Navigation to the browser using a web link is not supported, there
						// copy the URL into the clipboard.
						StringClipboardContent contents = new StringClipboardContent(url);
						contents.toClipboard();
					}
				}
			} catch (ServerAccessException ex) {
				throw passThrough(ex);
			}
		} else if (e.getSource() == copyAddressButton) {
			// The model supplies the formatted address as an array of lines.
			String[] address = (String[]) model.get("printAddress");
			StringBuilder addressString = new StringBuilder();
			for (String line : address) {
				try {
					// Blank lines are skipped and each kept line ends with a newline. For example,
					// {"A", " ", "B"} copies "A\nB\n", and all-blank input copies an empty string.
					if (line.trim().length() > 0) {
						addressString.append(line).append("\n");
					}
				} catch (ServerAccessException ex) {
					throw passThrough(ex);
				}
			}
			StringClipboardContent contents = new StringClipboardContent(addressString.toString());
			contents.toClipboard();
		}
    };
}

package com.calnolio.lisa.help;

import java.awt.Container;
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.layout.FormLayout;

import ln.base_data.IconService;
import ln.base_data.other.Symbol;

/**
 * Opens help pages. The pages live at a base address the application sets; a help ID is passed
 * to it as the "id" parameter and shown in the system browser.
 */
public final class HelpManager {

	private static final HelpManager INSTANCE = new HelpManager();

	private volatile URI helpBaseURI;

	private HelpManager() {
	}

	public static HelpManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The name of an entry of a help file for a language and file version, e.g. "topic_12_de_DE.71";
	 * an empty language leaves the language part out.
	 */
	public static String enhanceEntryName(String entryName, String language, byte version) {
		return entryName + (language == null || language.isEmpty() ? "" : "_" + language) + "." + version;
	}

	/** Where the help pages are; null when there is no help. */
	public void setHelpBaseURI(URI helpBaseURI) {
		this.helpBaseURI = helpBaseURI;
	}

	public URI getHelpBaseURI() {
		return helpBaseURI;
	}

	/** Shows the help page; tells the user when there is no help to show. */
	public void showHelp(UIContext context, HelpID helpID) {
		URI base = helpBaseURI;
		java.awt.Component parent = context == null || context.getXWindow() == null ? null : context.getXWindow().getWindow();
		if (helpID == null || base == null || !Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			JOptionPane.showMessageDialog(parent, "Für diese Stelle ist keine Hilfe verfügbar.", "Hilfe", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		String separator = base.toString().contains("?") ? "&" : "?";
		try {
			Desktop.getDesktop().browse(URI.create(base + separator + "id=" + URLEncoder.encode(helpID.getID(), StandardCharsets.UTF_8)));
		} catch (IOException e) {
			JOptionPane.showMessageDialog(parent, e.getMessage(), "Hilfe", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Shows the help page given by its text, in a dialog. */
	public void showHelp(UIContext context, @org.jetbrains.annotations.NotNull HelpTopic<?> topic) {
		java.awt.Component parent = context == null || context.getXWindow() == null ? null : context.getXWindow().getWindow();
		javax.swing.JTextArea text = new javax.swing.JTextArea(topic.getText(), 20, 60);
		text.setEditable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		JOptionPane.showMessageDialog(parent, new javax.swing.JScrollPane(text),
				topic.getTitle(), JOptionPane.INFORMATION_MESSAGE);
	}

	/** A section showing the help topic: an explorer with the topic and a detail panel with its document. */
	@org.jetbrains.annotations.NotNull
	public static com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection createHelpSection(ln.ui_x.XWindow parentWindow,
			@org.jetbrains.annotations.NotNull UIContext uiContext, @org.jetbrains.annotations.NotNull HelpTopic<?> topic) {
		return HelpTopicSectionFactory.create(parentWindow, uiContext, topic);
	}

	/**
	 * Puts a help button into the form at the column and row; it shows the holder's help page.
	 */
	public static JButton addNewElementHelpButton(HelpIDHolder holder, UIContext context, FormLayout layout, Container container, int col, int row) {
		return addNewElementHelpButton(holder, context, layout, container, col, row, true);
	}

	/**
	 * @param alignRight whether the button sits at the right (east) of its cell
	 */
	public static JButton addNewElementHelpButton(HelpIDHolder holder, UIContext context, FormLayout layout, Container container, int col, int row,
			boolean alignRight) {
		JButton button = new JButton(IconService.get().createIcon(Symbol.HELP_16));
		button.setToolTipText("Hilfe");
		com.calnolio.lisa.widgets.LNButton.showTextWithoutImage(button);
		button.setFocusable(false);
		button.setContentAreaFilled(false);
		button.setBorderPainted(false);
		button.addActionListener(e -> getInstance().showHelp(context, holder.getHelpID()));
		layout.add(col, row, button, alignRight ? FormLayout.EAST : FormLayout.WEST);
		container.revalidate();
		return button;
	}
}

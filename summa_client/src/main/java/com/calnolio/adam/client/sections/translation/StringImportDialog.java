/*
 * Reads translatable strings from the source code under a path on a pool thread, shows the
 * progress, and on request sends the collected occurrences to the server. show builds the dialog
 * and starts parsing before the window appears. The parser calls back through the
 * SourceCodeParserController methods, and each callback posts its UI change to the Swing event
 * thread with invokeLater. Opening the dialog registers one status listener for two server status
 * channels, and closing removes it. The transfer button runs an upload on a second pool task that
 * commits the dialog when it ends.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.shared.communication.servlet.imdb.SourceCodeStringServlet;
import com.calnolio.common.ide.translation.IDETranslationUtil;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.lisa.util.translation.CalnoLioDefaultModuleNameExtractor;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.LNProgressBar;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.translation.ProjectBuild;
import com.calnolio.translation.SourceCodeOccurrence;
import com.calnolio.translation.parser.SourceCodeParser;
import com.calnolio.translation.parser.SourceCodeParserController;

import java.io.IOException;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

import ln.base_concurrency.ThreadPool;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.ui_x.dialog.DialogBuilder;

import org.jdom2.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

/**
 * String reading dialog
 */
final class StringImportDialog implements SourceCodeParserController {

	private final LNPanel panel = new LNPanel();
	private final LNLabel currentFileLabel = LNLabel.createCaption(UIText.DE("Aktuelle Datei:"));
	private final LNLabel classLabel = LNLabel.createEmptyText();
	private final LNLabel progressCaptionLabel = LNLabel.createCaption(UIText.DE("Fortschritt:"));
	private final LNLabel progressTextLabel = LNLabel.createEmptyText();
	private final LNButton transferButton = new LNButton(UIText.DE("Daten zum Server übertragen"));
	private final LNButton cancelButton = new LNButton(UIText.DE("Abbrechen"));
	private boolean listenersRegistered = false;
	/**
	 * The cancel button writes this on the event thread while the parser thread reads it through
	 * isParsingCanceled; volatile makes the write visible to that thread.
	 */
	private volatile boolean parsingCanceled = false;
	/**
	 * Starts true and is cleared by registerListeners and finishedParsing; setTransferring reads
	 * it to decide whether the transfer button may be enabled.
	 */
	private boolean parsing = true;

	private final FormPanel statusPanel = new FormPanel(UIText.DE("Status"), true);
	private final InnerFormPanel buttonPanel = new InnerFormPanel();
	private final InnerFormPanel progressTextPanel = new InnerFormPanel();
	private final InnerFormPanel progressBarPanel = new InnerFormPanel();

	private final LNProgressBar progressBar = new LNProgressBar();
	/**
	 * Stays null until finishedParsing runs on the event thread.
	 */
	private Set<SourceCodeOccurrence> occurrences;
	private final String release;
	private final String moduleName;
	private final UIContext uiContext;

	/**
	 * Only changed inside invokeLater tasks, which all run one after another on the event thread.
	 */
	private int parsedStringCount = 0;

	/**
	 * The same listener instance is passed to both add and remove, so unregistering matches what
	 * was registered; updates from any thread reach the widgets on the event thread.
	 */
	private final StatusListener statusListener = status -> SwingUtilities.invokeLater(() -> {
		classLabel.setText(status.getStatusText());
		progressBar.setProgress(status.getValue(), status.getMaxValue(), status.getProgressText());
    });

	/**
	 * Shows the string import dialog in the given UI context.
	 */
	static void show(@NotNull UIContext uiContext, @NotNull String moduleName, @NotNull String release,
			@NotNull Path path) {
		StringImportDialog dialog = new StringImportDialog(uiContext, moduleName, release);
		// Parsing starts before the dialog is shown; the callbacks only queue event-thread tasks,
		// so the labels are updated once the queue runs.
		dialog.startParsing(path);

		// For module name "core" the placeholder %1 becomes "(core)".
		UIText title = UIText.textDE("Quellcode-Strings einlesen %1") //$NON-NLS-1$
				.param("%1", Text.safeValueOf("(" + moduleName + ")")) //$NON-NLS-1$ //$NON-NLS-2$
				.build();

		DialogBuilder.forSimple(uiContext) //
				.owner(uiContext.getXWindow()) //
				.title(title) //
				.content(dialog.panel) //
				.minimumSize(700, 250) //
				.onShow(dialog::runWithListeners) //
				.onClose(dialog::onClose) //
				.create() //
				.show();
	}


	private StringImportDialog(@NotNull UIContext uiContext, @NotNull String moduleName, @NotNull String release) {
		this.uiContext = uiContext;
		this.moduleName = moduleName;
		this.release = release;
		buildLayout();
	}

	// === SourceCodeParserController === //

	@Override
	public void nextClass(String className) {
		SwingUtilities.invokeLater(() -> classLabel.setText(Text.safeValueOf(className)));
	}

	@Override
	public void nextString() {
		SwingUtilities.invokeLater(() -> {
			// Example: three calls made before parsing has finished show 3 strings, 0 to translate
			// and 0 not to translate.
			parsedStringCount++;
			UIText progressText = UIText.textDE("%1 Zeichenketten, davon %2 zu übersetzende und %3 nicht zu übersetzende Zeichenketten.") //$NON-NLS-1$
					.param("%1", parsedStringCount) //$NON-NLS-1$
					.param("%2", occurrences != null ? occurrences.size() : 0) //$NON-NLS-1$
					.param("%3", 0) //$NON-NLS-1$
					.build();
			progressTextLabel.setText(progressText);
		});
	}

	@Override
	public void finishedParsing(Set<SourceCodeOccurrence> occurrences) {
		SwingUtilities.invokeLater(() -> {
			// The HashSet constructor copies the elements, so the set used for the transfer is
			// separate from the parser's set.
			this.occurrences = new HashSet<>(occurrences);
			parsing = false;
			transferButton.setEnabled(true);
			classLabel.setText(UIText.DE("Einlesen abgeschlossen"));
			currentFileLabel.setText(UIText.DE("Status:"));
		});
	}

	@Override
	public boolean isParsingCanceled() {
		return parsingCanceled;
	}

	// === Layout Construction === //

	private void buildLayout() {
		// Buttons
		transferButton.setEnabled(false);
		// setTransferring(true) shows the progress bar, hides the text and disables both buttons
		// before the upload task is scheduled.
		transferButton.addActionListener(e -> {
			setTransferring(true);
			startTransfer();
		});
		cancelButton.addActionListener(e -> {
			// The flag is set before the dialog is cancelled so that the parser thread can stop at
			// its next check.
			parsingCanceled = true;
			LNSwingUtilities.getXDialogAncestor(panel).cancel();
		});

		// Panel for text label
		VerticalFormFlowLayout.createEmbeddedDefault(progressTextPanel) //
				.addFillableRow(progressTextLabel);

		// Panel for progress bar
		VerticalFormFlowLayout.createEmbeddedDefault(progressBarPanel) //
				.addFillableRow(progressBar, 1d, FormAlignment.HORIZONTAL_FILL);

		// Layout in status panel
		statusPanel.add(0, 0, currentFileLabel);
		statusPanel.add(1, 0, classLabel, FormAlignment.HORIZONTAL_FILL);
		statusPanel.add(0, 1, progressCaptionLabel);
		// The text panel and the progress bar panel share cell (1, 1); setTransferring keeps
		// exactly one of them visible.
		statusPanel.add(1, 1, progressTextPanel, FormAlignment.HORIZONTAL_FILL);
		statusPanel.add(1, 1, progressBarPanel, FormAlignment.HORIZONTAL_FILL);
		statusPanel.addColToFillIfSpaceAvailable(progressBarPanel);

		// Button layout
		FormLayout buttonLayout = FormLayout.createEmbeddedDefault(buttonPanel);
		buttonLayout.add(0, 0, transferButton, FormAlignment.EAST);
		buttonLayout.add(1, 0, cancelButton, FormAlignment.EAST);

		// Layout of the dialog
		FormLayout dialogLayout = FormLayout.createDefault(panel);
		dialogLayout.add(0, 0, statusPanel, FormAlignment.BOTH_FILL);
		dialogLayout.add(0, 1, buttonPanel, FormAlignment.EAST);
		dialogLayout.addColumnToFillIfSpaceAvailable(statusPanel);
		dialogLayout.addRowToFillIfSpaceAvailable(statusPanel);
	}

	/**
	 * With transferring true, the bar shows and both buttons are off. With false, the text shows,
	 * cancel is on, and transfer is on only when parsing is false.
	 */
	private void setTransferring(boolean transferring) {
		progressBarPanel.setVisible(transferring);
		progressTextPanel.setVisible(!transferring);
		// Enable transfer button if not parsing and not transferring
		transferButton.setEnabled(!transferring && !parsing);
		cancelButton.setEnabled(!transferring);
	}

	private void startTransfer() {
		classLabel.setText(UIText.DE("Übertragung wird gestartet"));
		// Runs on a pool thread; a ServerAccessException is shown to the user, and the dialog is
		// committed afterwards whether the call succeeded or failed.
		Runnable transferJob = () -> {
			try {
				ServletAccess.get(SourceCodeStringServlet.class).updateSourceCodeStrings(moduleName,
						ProjectBuild.ofToday(release), occurrences);
			} catch (ServerAccessException e) {
				ServerAccessUIUtil.showErrorMessage(uiContext, e);
			}
			LNSwingUtilities.getXDialogAncestor(panel).commit();
		};
		ThreadPool.getInstance().schedule(transferJob);
	}

	// === Listeners === //

	private void runWithListeners(Runnable runnable) {
		registerListeners();
		runnable.run();
	}

	private void registerListeners() {
		// setTransferring runs while parsing is still true, so the transfer button starts disabled
		// and is enabled by finishedParsing.
		setTransferring(false);
		parsing = false;

		// The flag stops a second registration if the show hook runs again, and
		// unregisterListeners clears it in the same way.
		if (!listenersRegistered) {
			listenersRegistered = true;
			getAccessBridge().addStatusListener("resetStrings", statusListener);
			getAccessBridge().addStatusListener("savingSourceCodeStrings", statusListener);
		}
	}

	private void onClose() {
		unregisterListeners();
	}

	private void unregisterListeners() {
		if (listenersRegistered) {
			listenersRegistered = false;
			getAccessBridge().removeStatusListener("resetStrings", statusListener);
			getAccessBridge().removeStatusListener("savingSourceCodeStrings", statusListener);
		}
	}

	private static SarahAccessBridge getAccessBridge() {
		// doPrivileged runs getInstance with this code's own permissions, so callers further up
		// the stack are not checked.
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
	}

	// === Parser Execution === //

	private void startParsing(@NotNull Path basePath) {

		// The parser gets this dialog as its controller, the single base path, an empty list, the
		// module-name extractor, the release, and the excluded paths and path prefixes from
		// TranslationDetailSectionToolBar, plus a logger named after that class.
		SourceCodeParser parser = new SourceCodeParser(this, Collections.singletonList(basePath),
				Collections.emptyList(), CalnoLioDefaultModuleNameExtractor.INSTANCE, release,
				TranslationDetailSectionToolBar.excludedPaths, TranslationDetailSectionToolBar.parserPathPrefixes,
				LoggerFactory.getLogger(TranslationDetailSectionToolBar.class.getName()));
		// The extra file parser has to be added before the parse task is scheduled.
		parser.addAdditionalFileParser(IDETranslationUtil.createAssistantFileSourceCodeParser());

		// This local Runnable named parsing hides the boolean field of the same name, which it
		// does not touch.
		Runnable parsing = () -> {
			try {
				parser.parse();
			} catch (IOException | JDOMException | IllegalArgumentException exc) {
				// Only IOException, JDOMException and IllegalArgumentException are caught and
				// shown with their message; other runtime exceptions are not handled here.
				LNOptionPane.showErrorMessage(uiContext.getUiContainer(), UIText.DE("Fehler beim Parsen"), TextBlock.safeValueOf(exc.getMessage()));
			}
		};
		ThreadPool.getInstance().schedule(parsing);
	}

}

/*
 * Base panel for analysing a dump file chosen on the client. The user picks a file with the dump
 * extension, and the start button then fetches a map of named table reports through the subclass's
 * servlet call. Every result tab shows the report stored under its own name. The constructor
 * registers the tabs in the tab model, and buildLayout wires the buttons and lays out the form and
 * the tabs, so buildLayout must run before the panel is used. A second row sends a target path
 * from the file name editor to the server. selectedFile is the state shared between the chooser
 * and the subclass calls.
 */
package com.calnolio.summa.client.developuseractions.supportuseractions.businesseventdiffview;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNFileNameEditor;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractAnalyserFormPanel extends DiffViewReportFormPanel
implements PropertyChangeListener{

    private final DefaultLNTabbedPaneModel tabModel = new DefaultLNTabbedPaneModel();

    private final LNTabbedPane tabbedPane = new LNTabbedPane(tabModel, 1);

    /**
     * Result tabs in constructor order; the same list drives tab registration, the buildLayout
     * loop and the showReport loop, so tab order and update order match.
     */
    private final List<DumpAnalyserResultTab> tabs = new ArrayList<>();

    private final LNLabel fileLabel = LNLabel.createCaption(Text.valueOf(" "));

    private final LNButton chooseFileButton = LNButton.createButton(Text.valueOf("Datei Auswählen"), Symbol.NIL, true);
    private final LNButton startButton      = LNButton.createButton(Text.valueOf("Berechnung starten"), Symbol.NIL, true);
    /**
     * Embedded save editor limited to the dump extension; its choosenFile property change is what
     * enables the save button.
     */
    private LNFileNameEditor fileNameEditor = LNFileNameEditor.createSaveFileNameEditorEmbedded(
            UIText.DE("Ziel"),
            UIText.DE("Dump Erzeugen"),
            new String[]{"dump"});

    private final LNButton saveDumpButton   = LNButton.createButton(Text.valueOf("Dump speichern"), Symbol.NIL, true);

    /**
     * Set only by chooseFile after a non-null choice and read by the subclass servlet calls when
     * they run, so it stays null until the user has picked a file.
     */
    private File selectedFile;

    /**
     * firstTab makes at least one tab mandatory, while remainingTabs may be empty. Tabs go into
     * the tab model here, but their layout is built only in buildLayout.
     */
    public AbstractAnalyserFormPanel(UIContext uiContext, @NotNull Data title, DumpAnalyserResultTab firstTab, DumpAnalyserResultTab... remainingTabs) {
        super(title, true,uiContext);
        tabs.add(firstTab);
        tabs.addAll(Arrays.asList(remainingTabs));
        addTabs();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Filters by property name so that only a chosen target file enables the save button;
        // nothing here disables it again.
        if(evt.getPropertyName().equals("choosenFile")){
            saveDumpButton.setUsable(true);
        }
    }

    @Override
    void buildLayout() {
        chooseFileButton.addActionListener(ae -> chooseFile());
        startButton.addActionListener(ae -> runAnalysis());
        saveDumpButton.addActionListener(ae-> saveDump());
        fileNameEditor.addPropertyChangeListener("choosenFile", this);
        saveDumpButton.setUsable(false);
        startButton.setUsable(false);

        FormLayout layout = FormLayout.createDefault(this);

        layout.add(0,0,startButton, FormLayout.WEST);
        layout.add(1,0,chooseFileButton, FormLayout.WEST);
        layout.add(2,0,3,1,fileLabel, FormLayout.WEST);

        layout.add(0,1,saveDumpButton, FormLayout.WEST);
        layout.add(1,1, 3,1, fileNameEditor, FormLayout.HORIZONTAL_FILL);

        layout.add(0,2,3,1,tabbedPane, FormLayout.BOTH_FILL);

        layout.addRowToFillIfSpaceAvailable(tabbedPane);
        layout.addColumnToFillIfSpaceAvailable(fileLabel);

        for(DumpAnalyserResultTab tab : tabs){
            tab.buildLayout();
        }
    }

    void setSelectedFile(File file){
        this.selectedFile = file;
    }

    File getSelectedFile(){ return this.selectedFile;}

    /**
     * Cancelling the chooser returns null and leaves the previous selection, label and button
     * state untouched. A chosen file replaces selectedFile and its absolute path is shown. The
     * start button is enabled only for a non-blank path and is never disabled here.
     */
    private void chooseFile(){
        File file = LisaFileSupport.displayOpenFileChooser(new String[]{"dump"}, JFileChooser.FILES_ONLY, UIText.DE("Dump Datei auswählen"),
                getUiContext().getUiContainer().getXWindow());
        if(file==null)
            return;

        setSelectedFile(file);
        String fileName = file.getAbsolutePath();
        fileLabel.setText(Text.valueOf(fileName));

        if(!fileName.trim().isEmpty())
            startButton.setUsable(true);

    }

    /**
     * Fetches all reports in one server call and hands the same map to every tab, and each tab
     * picks its own entry. If the fetch fails, fetchReports throws, so no tab is updated.
     */
    private void runAnalysis(){
        Map<String, SimpleTableReport> dumpReports = fetchReports();
        for(DumpAnalyserResultTab tab : tabs){
            tab.showReport(dumpReports);
        }
    }


    private void addTabs(){
        for(DumpAnalyserResultTab tab : tabs){
            addTab(tab);
        }
    }

    private void addTab(DumpAnalyserResultTab tab){
        tabModel.addTab(tab, tab.getTitle(), Symbol.NIL);
    }

    /**
     * Runs readNoBookingDataDump with the absolute path of the file held by the target editor,
     * read when the runnable executes, behind a please-wait dialog. A ServerAccessException is
     * shown to the user and then rethrown unchecked, so the action listener ends with that
     * exception.
     */
    private void saveDump(){
        try{
            ServerAccessRunnable runnable = ()->{
                DevelopActionsServlet servlet = ServletAccess.get(DevelopActionsServlet.class);
                servlet.readNoBookingDataDump(fileNameEditor.getFile().getAbsolutePath());
            };

            ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(
                    UIController.getInstance().getCurrentUIContainer().getUIContext(),
                    Text.valueOf("Berechnung läuft..."),
                    runnable);

        }catch(ServerAccessException e){
            LNOptionPane.showErrorMessage(getUiContext().getXWindow(),UIText.DE("Fehler"), LNException.getMessageDataFrom(e));
            throw new RuntimeException(e);
        }
    }

}

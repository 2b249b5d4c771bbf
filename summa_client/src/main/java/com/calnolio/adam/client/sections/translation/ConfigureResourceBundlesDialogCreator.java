/*
 * Builds and shows a modal OK/Cancel dialog in which the user picks a target directory and a
 * translation filter for resource-bundle export, with a live read-only HTML preview of the
 * matching translations. Each static entry point pairs the dialog with one kind of filter panel:
 * releases chosen by radio button, or locales chosen by checkbox over the children of a tree node.
 * One translation snapshot, taken at construction, is read by both the preview and validation. On
 * OK the current filter and the target file are returned in a ResultMap, and the commit only goes
 * through once the directory check and the panel's own checks pass.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.shared.TranslationFilterType;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.HTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNFileNameEditor;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.ui_data.ColorStore;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConfigureResourceBundlesDialogCreator {

    private final LNPanel panel = new LNPanel();
    private final LNFileNameEditor directoryEditor =
        LNFileNameEditor.createDirectoryNameEditor( UIText.DE( "Ziel" ), UIText.DE( "Zielpfad" ) );
    private final FormPanel missingTranslationsPanel = new FormPanel( UIText.DE( "Fehlende Übersetzungen" ), true );
    /**
     * Feeds the read-only HTML editor in the lower panel. refreshPreview puts a newly built report
     * document here each time the selection changes.
     */
    private final SimpleMediaDocumentSource documentSource = new SimpleMediaDocumentSource();
    /**
     * Set by the static entry point. It supplies the filter, validation, selection events and the
     * target file, so the outer dialog works the same whichever panel it holds.
     */
    private final TranslationFilterPanel filterPanel;
    private UIContext uiContext;
    /**
     * Taken once in the constructor. The preview and validation both read this snapshot and do not
     * query the manager again.
     */
    private final TranslationStatistics translationSource;

    @NotNull
    static ResultMap<String> showCreateDialog( final UIContext uiContext )
    {
        final ConfigureResourceBundlesDialogCreator creator = new ConfigureResourceBundlesDialogCreator( uiContext,
                                                                                                         new ReleaseFilterPanel( uiContext ) );

        final XOKCancelDialog dialog = DialogBuilder.forOKCancel( uiContext ).owner( uiContext )
                                                    .content( creator.panel )
                                                    .title( UIText.DE( "Resource-Bundle erzeugen" ) )
                                                    .onCommit( creator::commitIfValid ).create();

        dialog.show();
        final ResultMap<String> result = new ResultMap<>( dialog.isCanceled() );

        if ( !dialog.isCanceled() )
        {
            result.set( "translationFilter", creator.getTranslationFilter() );
            result.set( "localFile", creator.getLocalFile() );
        }

        return result;
    }

    @NotNull
    public static ResultMap<String> showDialog( final UIContext uiContext, final TreeDataNode root,
                                                final String localeFileName )
    {
        final ConfigureResourceBundlesDialogCreator creator = new ConfigureResourceBundlesDialogCreator( uiContext,
                                                                                                         new LocaleFilterPanel( uiContext, root,
                                                                                                                               localeFileName ) );

        final XOKCancelDialog dialog = DialogBuilder.forOKCancel( uiContext ).owner( uiContext )
                                                    .content( creator.panel )
                                                    .title( UIText.DE( "Resource-Bundle erzeugen" ) )
                                                    .onCommit( creator::commitIfValid ).create();

        dialog.show();

        final ResultMap<String> result = new ResultMap<>( dialog.isCanceled() );

        if ( !dialog.isCanceled() )
        {
            result.set( "translationFilter", creator.getTranslationFilter() );
            result.set( "localFile", creator.getLocalFile() );
        }

        return result;
    }

    /**
     * Order matters here: the snapshot and the filter panel must be assigned before buildLayout.
     * buildLayout calls refreshPreview, and refreshPreview reads both.
     */
    private ConfigureResourceBundlesDialogCreator( final UIContext context,
                                                   final TranslationFilterPanel filterPanel )
    {
        this.uiContext = context;
        translationSource = TranslationManager.getInstance().createSnapshot();
        this.filterPanel = filterPanel;
        buildLayout();
    }

    /**
     * Commit callback for the dialog, which closes only when commit.run() is called. A missing
     * directory shows an error and leaves the dialog open. Otherwise the filter panel runs its own
     * checks, which show their own messages and return false on failure.
     */
    private void commitIfValid( final Runnable commit )
    {
        // The directory is checked first, so validate and resolveTargetFile never receive a null
        // directory from this path.
        if ( directoryEditor.getFile() == null )
        {
            LNOptionPane.showErrorMessage( panel.getXWindow(), Text.NIL,
                                           UIText.DE( "Bitte wählen Sie ein Verzeichnis!" ) );
        }
        else if ( filterPanel.validate( translationSource, directoryEditor.getFile() ) )
        {
            commit.run();
        }
    }

    /**
     * The layout has three rows: the directory editor in row 0, the filter panel in row 1, and the
     * preview in row 2, which is the only row that grows vertically. The listener is attached
     * after the layout is built. The first preview is built with repack false, because the panel
     * is not yet inside a dialog.
     */
    private void buildLayout()
    {
        panel.setBackground( new Color( ColorStore.ALICE_BLUE.getRGB() ) );
        final HTMLEditor editor = new HTMLEditor( uiContext, documentSource, new ReadOnlyHTMLEditorConfig() );

        missingTranslationsPanel.add( 0, 0, editor, FormAlignment.BOTH_FILL );
        missingTranslationsPanel.addColToFillIfSpaceAvailable( editor );
        missingTranslationsPanel.addRowToFillIfSpaceAvailable( editor );

        final FormLayout layout = FormLayout.createEmbeddedDefault( panel );
        layout.add( 0, 0, directoryEditor, FormAlignment.HORIZONTAL_FILL );
        layout.add( 0, 1, filterPanel, FormAlignment.HORIZONTAL_FILL );
        layout.add( 0, 2, missingTranslationsPanel, FormAlignment.BOTH_FILL );

        layout.addColumnToFillIfSpaceAvailable( 0, 1. );
        layout.addRowToFillIfSpaceAvailable( missingTranslationsPanel );
        filterPanel.addSelectionListener( ( PropertyChangeEvent e ) -> refreshPreview( true ) );
        refreshPreview( false );
    }

    /**
     * Rebuilds the report from a fresh filter over the snapshot, using TranslationFilterType.ALL.
     * With repack true, an enclosing dialog is packed to fit the new content. Without such an
     * ancestor, only the document changes.
     */
    private void refreshPreview( final boolean repack )
    {
        documentSource.setMediaDocument( ResourceBranchReportBuilder.getInstance()
                                                                    .buildReport( filterPanel.createFilter(),
                                                                                  translationSource,
                                                                                  TranslationFilterType.ALL ) );
        if ( repack )
        {
            Optional.ofNullable( LNSwingUtilities.getXDialogAncestorOrNull( panel ) ).ifPresent( XWindow::pack );
        }
    }

    /**
     * Builds a new filter from the panel's current state on every call.
     */
    private TranslationFilter getTranslationFilter()
    {
        return filterPanel.createFilter();
    }

    @SuppressWarnings( "WeakerAccess" )
    private File getLocalFile()
    {
        return filterPanel.resolveTargetFile( directoryEditor.getFile() );
    }

    /**
     * Contract for the filter part of the dialog. createFilter turns the current selection into a
     * filter, and validate reports its own errors and returns false on failure.
     * addSelectionListener lets the outer dialog refresh the preview, and resolveTargetFile maps
     * the chosen directory to the output file.
     */
    private abstract static class TranslationFilterPanel extends FormPanel {

        @SuppressWarnings( "ThisEscapeInObjectConstruction" )
        TranslationFilterPanel( final UIContext uiContext )
        {
            super( UIText.DE( "Filter" ), true );
            // Subclasses call their buildLayout only after this super constructor returns, so the
            // context is already set when they use it.
            this.uiContext = uiContext;
        }

        private final UIContext uiContext;

        @SuppressWarnings( "WeakerAccess" )
        public UIContext getUiContext()
        {
            return uiContext;
        }

        abstract TranslationFilter createFilter();

        abstract boolean validate( final TranslationStatistics statistics, final File directoryFile );

        abstract void addSelectionListener( final PropertyChangeListener listener );

        abstract File resolveTargetFile( final File directory );

    }

    private static final class ReleaseFilterPanel extends TranslationFilterPanel {

        /**
         * Maps each release key to its button. It is filled in buildLayout from readReleaseKeys.
         */
        private final Map<String, LNRadioButton> radioButtons = new HashMap<>();

        @SuppressWarnings( "ThisEscapeInObjectConstruction" )
        ReleaseFilterPanel( final UIContext context )
        {
            super( context );
            buildLayout();
        }

        @Override
        TranslationFilter createFilter()
        {
            // Restricts the filter to the selected release key and all translatable UI locales.
            // With no selection, the singleton holds null.
            return new TranslationFilter.DefaultTranslationFilter( Collections.singleton( getSelectedReleaseKey() ),
                                                                   Collections.emptySet(),
                                                                   Collections.emptySet(),
                                                                   TranslationUtil.getAllTranslatableUILocales() );
        }

        @Override
        boolean validate( final TranslationStatistics source, final File directoryFile )
        {
            if ( getSelectedReleaseKey() == null )
            {
                LNOptionPane.showErrorMessage( getUiContext().getXWindow(), Text.NIL,
                                               UIText.DE( "Bitte wählen Sie ein Release!" ) );
                return false;
            }
            if ( source.isUnknownKey( getSelectedReleaseKey() ) )
            {
                LNOptionPane.showErrorMessage( getUiContext().getXWindow(), Text.NIL,
                                               UIText.textDE( "Das Release '%1' ist noch nicht eingelesen." )
                                                     .param( "%1",
                                                             Text.safeValueOf( getSelectedReleaseKey() ) )
                                                     .build() );
                return false;
            }
            return LisaFileSupport.checkFileForWriting( resolveTargetFile( directoryFile ), null, getXWindow() ) != null;
        }

        @Nullable
        private String getSelectedReleaseKey()
        {
            for ( final String key : TranslationManager.getInstance().readReleaseKeys() )
            {
                if ( radioButtons.get( key ).isSelected() )
                {
                    return key;
                }
            }
            return null;
        }

        @Override
        void addSelectionListener( final PropertyChangeListener listener )
        {
            // Registers the listener on every button under "property/selection", so a change on
            // any button triggers a preview refresh.
            radioButtons.values().forEach( button -> button.getPropertyChangeFacade()
                                                           .addPropertyChangeListener( "property/selection",
                                                                                       listener ) );
        }

        @Override
        @SuppressWarnings( "ConstantConditions" )
        File resolveTargetFile( final File directory )
        {
            // The release key's prefix picks the file name. A key starting with "CalnoLio" yields
            // directory/summa.locale, and one starting with "MC" yields
            // directory/minicontrol.locale. Any other key, or no selection, throws
            // IllegalStateException.
            final String currentReleaseKey = getSelectedReleaseKey();
            if ( currentReleaseKey != null && currentReleaseKey.startsWith( "CalnoLio" ) )
            {
                return new File( directory, "summa.locale" );
            }
            if ( currentReleaseKey != null && currentReleaseKey.startsWith( "MC" ) )
            {
                return new File( directory, "minicontrol.locale" );
            }
            throw new IllegalStateException( "snh: unsupported releaseKey: " + currentReleaseKey );
        }

        /**
         * Adds one radio button per release key below a headline. All buttons join one
         * ButtonGroup, so at most one stays selected.
         */
        private void buildLayout()
        {
            final VerticalFormFlowLayout layout = VerticalFormFlowLayout.createDefault( this );
            layout.addRow( LNLabel.createInnerHeadline( UIText.DE( "Release:" ) ) );
            final ButtonGroup group = new ButtonGroup();
            for ( final String key : TranslationManager.getInstance().readReleaseKeys() )
            {
                final LNRadioButton rb = new LNRadioButton( Text.safeValueOf( key ) );
                group.add( rb );
                layout.addRow( rb );
                radioButtons.put( key, rb );
            }
            // Because the buttons share a ButtonGroup, selecting each one in turn leaves only the
            // button visited last in the HashMap's iteration selected. A release is therefore
            // preselected whenever any keys exist.
            radioButtons.values().forEach( rb -> rb.setSelected( true ) );
        }
    }

    private static final class LocaleFilterPanel extends TranslationFilterPanel {

        /**
         * Filled once from the children of root. The filter is limited to these views.
         */
        private final Set<IdentifiableView> viewSet = new HashSet<>();
        private final String fileName;
        private final Map<UILocale, LNCheckBox> localeBoxes = new HashMap<>();

        @SuppressWarnings( "ThisEscapeInObjectConstruction" )
        private LocaleFilterPanel( UIContext context, final TreeDataNode root, final String fileName )
        {
            super( context );
            // Copies the children into the set at construction, so later changes to the child list
            // of root are not seen.
            this.viewSet.addAll( root.getChildren() );
            this.fileName = fileName;
            buildLayout();
        }

        @Override
        TranslationFilter createFilter()
        {
            // The release and second set stay empty; the filter is built from the views and the
            // checked locales, passed as an array. With no box checked the array is empty, which
            // validate rejects.
            final List<UILocale> locales = getSelectedLocales();
            return new TranslationFilter.DefaultTranslationFilter( Collections.emptySet(),
                                                                   Collections.emptySet(),
                                                                   viewSet,
                                                                   locales.toArray( new UILocale[ 0 ] ) );
        }

        @Override
        boolean validate( final TranslationStatistics source, final File directoryFile )
        {
            // At least one locale must be checked before the file check runs.
            if ( getSelectedLocales().isEmpty() )
            {
                LNOptionPane.showErrorMessage( getUiContext().getXWindow(), Text.NIL,
                                               UIText.DE( "Bitte wählen Sie mindestens eine Sprache aus!" ) );
                return false;
            }
            return LisaFileSupport.checkFileForWriting( resolveTargetFile( directoryFile ), null, getXWindow() ) != null;
        }

        @Override
        void addSelectionListener( final PropertyChangeListener listener )
        {
            // Listens on each checkbox under "property/selected", so ticking or unticking any
            // locale refreshes the preview.
            localeBoxes.values().forEach( button -> button.getPropertyChangeFacade()
                                                          .addPropertyChangeListener( "property/selected",
                                                                                      listener ) );
        }

        @Override
        File resolveTargetFile( final File directory )
        {
            // Uses the file name given to showDialog, unchanged, inside the chosen directory.
            return new File( directory, fileName );
        }

        /**
         * German is listed first and starts checked, and every foreign translatable locale follows
         * unchecked. For example, with two foreign locales the panel shows three boxes with only
         * German ticked.
         */
        private void buildLayout()
        {
            final VerticalFormFlowLayout layout = VerticalFormFlowLayout.createDefault( this );
            layout.addRow( LNLabel.createInnerHeadline( UIText.DE( "Sprachen:" ) ) );
            final LNCheckBox germanBox = new LNCheckBox( Text.valueOf( UILocale.German.getName() ) );
            germanBox.setSelected( true );
            layout.addRow( germanBox );
            localeBoxes.put( UILocale.German, germanBox );
            for ( final UILocale locale : TranslationUtil.getForeignTranslatableUILocales() )
            {
                final LNCheckBox box = new LNCheckBox( Text.valueOf( locale.getName() ) );
                layout.addRow( box );
                localeBoxes.put( locale, box );
            }
        }

        /**
         * The order follows HashMap iteration rather than the on-screen order, so the locale array
         * passed to the filter has no fixed order.
         */
        private List<UILocale> getSelectedLocales()
        {
            return localeBoxes.entrySet().stream()
                              .filter( entry -> entry.getValue().isSelected() )
                              .map( Map.Entry::getKey ).collect( Collectors.toList() );
        }
    }
}

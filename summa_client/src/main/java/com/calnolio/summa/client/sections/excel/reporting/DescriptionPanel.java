/*
 * Shows an HTML editor for a section's description inside a form panel, and reports each change of
 * the section's "descriptionMediaDocument" property to a caller-supplied update handler. The
 * constructor builds a media document source for that property and the editor that edits through
 * it. activate and deactivate switch the editor on or off and bind or unbind the source to the
 * section model. activate also calls the handler once so the caller can refresh, and getSymbol
 * marks the panel with a tip icon only while the document is non-empty.
 */
package com.calnolio.summa.client.sections.excel.reporting;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.doc.editor.EditableHTMLEditor;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.tree.DefaultSarahHTMLEditorConfig;
import com.calnolio.sarah.client.tree.PanelModelSarahMediaDocumentSource;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

final class DescriptionPanel extends FormPanel
{
    /**
     * Callback from the owner, called on every change of the description document and each time
     * the panel is activated.
     */
    interface UpdateHandler
    {
        void update();
    }


    private final FormLayout layout;
    private final UpdateHandler updateHandler;

    private EditableHTMLEditor editor;

    private final PanelModelSarahMediaDocumentSource mediaSource;

    private DPSectionModel sectionModel;

    /**
     * Registered in initEditor for the "descriptionMediaDocument" property of the section model;
     * any change there reaches the owner through the update handler.
     */
    private final PropertyChangeListener mediaListener = new PropertyChangeListener()
    {
        @Override
        public void propertyChange( PropertyChangeEvent event )
        {
            DescriptionPanel.this.updateHandler.update();
        }
    };


    public DescriptionPanel( DPSectionModel sectionModel, UpdateHandler updateHandler )
    {
        super( UIText.DE( "Beschreibung" ), true );
        this.updateHandler = updateHandler;
        this.layout = FormLayout.createDefault( this );
        this.mediaSource = new PanelModelSarahMediaDocumentSource( "descriptionMediaDocument", "name" );
        this.sectionModel = sectionModel;

        // Runs last because it registers on sectionModel and hands mediaSource to the editor, so
        // both fields must already be set.
        initEditor();
    }


    protected void activate()
    {
        this.editor.setEnabled( true );
        this.editor.setUsable( true );
        this.mediaSource.activate( this.sectionModel );

        // Fires once on activation, since the source was just bound and no property change may
        // follow to tell the owner about the current document.
        this.updateHandler.update();
    }


    protected void deactivate()
    {
        this.editor.setEnabled( false );
        this.editor.setUsable( false );
        this.mediaSource.deactivate( this.sectionModel );
    }


    @NotNull
    protected Symbol getSymbol()
    {
        // An empty description yields Symbol.NIL (no marker); any content yields the tip icon.
        return mediaSource.getMediaDocument().isEmpty() ? Symbol.NIL : Symbol.IMAGE_TIP_16;
    }

    private void initEditor()
    {
        this.sectionModel.getPropertyChangeFacade().addPropertyChangeListener( "descriptionMediaDocument", this.mediaListener );

        this.editor = new EditableHTMLEditor( UIController.getInstance().getCurrentUIContainer().getUIContext(),
            this.mediaSource, new DefaultSarahHTMLEditorConfig() );
        this.layout.add( 0, 0, this.editor, BOTH_FILL );

        this.layout.addColumnToFillIfSpaceAvailable( 0 );
        this.layout.addRowToFillIfSpaceAvailable( 0 );
        // The editor row fills spare height but may shrink down to 30 when space is short.
        this.layout.setRowToCrunchIfNecessary( 0, 30 );
    }
}

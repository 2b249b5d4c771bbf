/*
 * Displays a read-only HTML document whose visibility follows the view setting for employee form
 * explanations. buildLayout reads the initial visibility from the ClarkAppFrameViewConfig. While
 * the component is activated, a listener on the "employeeFormShowExplanations" property shows or
 * hides the editor with each new value. activate and deactivate add and remove the same listener
 * instance, so they must be called in pairs.
 */
package com.calnolio.adam.client.sections.employee.panels;

import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;

import java.beans.PropertyChangeListener;

public class ExplanationsComponent extends InnerFormPanel implements Usable {

    private final EmbeddedHTMLEditor editor;
    /**
     * Created once and kept in a field, so that deactivate removes exactly the instance that
     * activate registered.
     */
    private final PropertyChangeListener visibilityListener;
    private final UIContext context;

    public ExplanationsComponent(UIContext context, SimpleMediaDocumentSource contentSource) {
        this.context = context;
        editor = new EmbeddedHTMLEditor(context, contentSource, new ReadOnlyHTMLEditorConfig());
        buildLayout();
        // The property's new value must be a non-null Boolean, because it is cast and unboxed for
        // setVisible.
        visibilityListener = event -> editor.setVisible((Boolean) event.getNewValue());
    }

    /**
     * Wraps a fixed MediaDocument in a SimpleMediaDocumentSource and delegates to the main
     * constructor.
     */
    public ExplanationsComponent(UIContext context, MediaDocument content) {
        this(context, new SimpleMediaDocumentSource(content));
    }

    /**
     * Ignores usable changes, and isUsable always reports false, so the explanation text never
     * becomes editable through this interface.
     */
    @Override
    public void setUsable(boolean usable) {}

    @Override
    public boolean isUsable() {
        return false;
    }

    public void activate() {
        context.getAppFrameViewConfig().getPropertyChangeFacade().addPropertyChangeListener(
                "employeeFormShowExplanations",
                visibilityListener
        );
    }

    public void deactivate() {
        context.getAppFrameViewConfig().getPropertyChangeFacade().removePropertyChangeListener(
                "employeeFormShowExplanations",
                visibilityListener
        );
    }

    private void buildLayout() {
        FormLayout makeLayout = FormLayout.createEmbeddedDefault(this);
        // Casts the view config to ClarkAppFrameViewConfig. Any other config type fails here with
        // a ClassCastException.
        editor.setVisible(((ClarkAppFrameViewConfig) context.getAppFrameViewConfig()).isShowEmployeeFormExplanations());
        editor.setForeground(LookAndFeel.COLOR_CAPTION_LABEL);
        makeLayout.add(0, 0, editor, FormAlignment.BOTH_FILL);
        makeLayout.addColumnToFillIfSpaceAvailable(0);
    }
}

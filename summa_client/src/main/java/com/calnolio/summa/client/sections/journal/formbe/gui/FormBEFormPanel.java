/*
 * Lays out a form's input widgets in an embedded form layout and keeps one number editor for each
 * pair of value editor and handler. A bound Form fills the panel by calling back into it through
 * initFormPanel(this), which places widgets with addComponent and gets editors from
 * getOrCreateEditor. Editors are cached, so a layout-only rebuild reuses them and keeps their
 * selection models. Listeners on the form and its view context refresh handlers on data or
 * structure changes and rebuild the layout on panel changes. They also pass the financial area to
 * account-style editors and switch editor usability with edit mode.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui;

import com.calnolio.lisa.selection.SelectionModel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.table.LNCellEditor;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea.AccountingAreaSelectionField;
import com.calnolio.summa.client.sections.journal.formbe.Form;
import com.calnolio.summa.client.sections.journal.formbe.FormChangeListener;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.ValueEditor;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FormBEFormPanel {
    private Form form;
    private FormViewContext viewContext;
    
    private InnerFormPanel panel;
    private FormLayout layout;    
    /**
     * Editor cache keyed by value editor plus handler. It survives rebuild(false) and is emptied
     * only by rebuild(true).
     */
    private Map<EditorKey, LNCellEditor> editors;
    /**
     * Handlers of all cached editors. Because this is a Set, a handler shared by several editors
     * is refreshed once per form event.
     */
    private Set<Editor.Handler> handlers;
    private boolean activated;
    
    /**
     * Data and structure changes only refresh handlers and leave the widgets in place. A panel
     * change re-lays out the panel but passes false, so cached editors are reused.
     */
    private FormChangeListener formChangeListener = new FormChangeListener() {
        public void formDataChanged() {
            refreshHandlers();
        }

        public void formStructureChanged() {
            refreshHandlers();
        }

        public void formButtonBarChanged() {
            
        }

        public void formPanelChanged() {
            rebuild(false);            
        }        
    };

    /**
     * bindForm registers this for "financialArea" and "isEditMode" only, so each branch matches
     * one registration.
     */
    private PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("financialArea")) {
                updateConsolidation((FinancialAreaTreeDataNode)evt.getNewValue());
            } else if (evt.getPropertyName().equals("isEditMode")) {
                // The mode is read back from the context rather than taken from the event's new
                // value.
                setEditorsUsable(viewContext.isEditMode());
            }
        }        
    };

    public FormBEFormPanel() {
        panel = new InnerFormPanel();
        layout = FormLayout.createEmbeddedDefault(panel);        
        editors = new HashMap<EditorKey, LNCellEditor>();
        handlers = new HashSet<Editor.Handler>();
        activated = false;
    }
    
    /**
     * Adds to whatever layout is current, so components placed during initFormPanel land in the
     * layout that rebuild just recreated.
     */
    public void addComponent(int row, int column, Component component, FormAlignment alignment) {
        layout.add(row, column, component, alignment);
    }
    
    /**
     * The key uses equals on the value editor and handler, so a call with equal arguments after a
     * layout-only rebuild returns the same field, with only its usable state reset. A miss builds
     * a percentage field or a very wide formatted number field, depending on the value editor. The
     * handler becomes the field's selection model and is recorded for refreshes. The view context
     * must already be bound, because its edit mode is read here.
     */
    public Component getOrCreateEditor(ValueEditor ve, Editor.Handler handler) {
        EditorKey key = new EditorKey(ve, handler);
        
        LNCellEditor editor = editors.get(key);
        if (editor != null) {
            editor.setUsable(viewContext.isEditMode());
            return (Component)editor; // re-use existing editors
        }
        else {
            if (ve.isPercentage()) { 
                PercentageNumberField per = new PercentageNumberField();
                per.setSelectionModel(handler);
                editor = per;
            }
            else {
                FormattedNumberField num = new FormattedNumberField(FormattedNumberField.WIDTH_VERY_LARGE_NUMBER_FIELD);            
                num.setSelectionModel(handler);
                editor = num;
            }
            
            // New editors start in step with the current edit mode, as reused ones do above.
            editor.setUsable(viewContext.isEditMode());            
            editors.put(key, editor);
            handlers.add(handler);
            return (Component)editor;
        }
    }

    /**
     * Listeners on the previous form and context are removed before the fields are replaced, so
     * the old pair no longer drives this panel. Passing null binds nothing. Every call ends in a
     * full rebuild that drops all cached editors and handlers.
     */
    void bindForm(Form form, FormViewContext context) {
        if (this.form != null) {
            this.form.removeFormChangeListener(formChangeListener);
            // This still uses the old context, which is why it comes before viewContext is
            // reassigned.
            this.viewContext.getPropertyChangeFacade().removePropertyChangeListener("financialArea", propertyChangeListener);
            this.viewContext.getPropertyChangeFacade().removePropertyChangeListener("isEditMode", propertyChangeListener);
        }

        this.form = form;
        this.viewContext = context;
        
        if (form != null) {
            form.addFormChangeListener(formChangeListener);
            this.viewContext.getPropertyChangeFacade().addPropertyChangeListener("financialArea", propertyChangeListener);
            this.viewContext.getPropertyChangeFacade().addPropertyChangeListener("isEditMode", propertyChangeListener);
        }

        rebuild(true);            
    }
    
    void activateEditors() {
        activated = true;        

        // Copying the values into a set means an editor stored under several keys is visited only
        // once.
        Set<LNCellEditor> allEditors = new HashSet<LNCellEditor>(editors.values());

        for (LNCellEditor editor : allEditors) {
            if (editor instanceof AccountSelectionField) {
                ((AccountSelectionField)editor).activate();
            } else if (editor instanceof AccountingAreaSelectionField) {
                ((AccountingAreaSelectionField)editor).activate();
            } else if (editor instanceof TransactionTypeSelectionField) {
                ((TransactionTypeSelectionField)editor).activate();
            }
        }
    } 

    void deactivateEditors() {
        Set<LNCellEditor> allEditors = new HashSet<LNCellEditor>(editors.values());

        for (LNCellEditor editor : allEditors) {
            if (editor instanceof AccountSelectionField) {
                ((AccountSelectionField)editor).deactivate();
            } else if (editor instanceof AccountingAreaSelectionField) {
                ((AccountingAreaSelectionField)editor).deactivate();
            } else if (editor instanceof TransactionTypeSelectionField) {
                ((TransactionTypeSelectionField)editor).deactivate();
            }
        }

        activated = false;
    }
    
    LNPanel getPanel() {
        return panel;
    }
    
    /**
     * With clearEditors true, each cached editor of the listed selection types gets its hook
     * called, then the cache and handlers are emptied, so initFormPanel creates fresh editors.
     * With false, the cache is kept for reuse.
     */
    private void rebuild(boolean clearEditors) {
        if (clearEditors) {
            Set<LNCellEditor> allEditors = new HashSet<LNCellEditor>(editors.values());

            for (LNCellEditor editor : allEditors) {
                if (editor instanceof AccountSelectionField) {
                    ((AccountSelectionField)editor).deactivate();
                } else if (editor instanceof AccountingAreaSelectionField) {
                    ((AccountingAreaSelectionField)editor).activate();
                } else if (editor instanceof TransactionTypeSelectionField) {
                    ((TransactionTypeSelectionField)editor).deactivate();
                }
            }

            editors.clear();
            handlers.clear();
        }
        
        // The layout is recreated after removeAll so that addComponent calls from initFormPanel
        // start from an empty grid.
        panel.removeAll();
        layout = FormLayout.createEmbeddedDefault(panel);
        form.initFormPanel(this);        
        // revalidate and repaint make Swing lay out and redraw the new children.
        panel.revalidate();
        panel.repaint();        
    }

    /**
     * Only editors of the two account-style types react to the new area. A null area is passed on
     * unchanged.
     */
    private void updateConsolidation(FinancialAreaTreeDataNode area) {
        for (LNCellEditor editor : editors.values()) {
            if (editor instanceof AccountSelectionField) {
                ((AccountSelectionField)editor).setConsolidatable(area);
            }
            else if (editor instanceof AccountingAreaSelectionField) {
                ((AccountingAreaSelectionField)editor).setRootConsolidatable(area);
            }
        }
    }

    private void refreshHandlers() {
        for (Editor.Handler handler : handlers) {
            handler.refresh();
        }
    }

    private void setEditorsUsable(boolean usable) {
        Set<LNCellEditor> allEditors = new HashSet<LNCellEditor>(editors.values());
        for (LNCellEditor editor : allEditors) {
            editor.setUsable(usable);
        }        
    }

    /**
     * Equality is null-safe on both parts. hashCode is 29 times the editor hash plus the model
     * hash, with null counting as 0; for hashes 3 and 5 that gives 92. Equal keys therefore hash
     * alike.
     */
    private static class EditorKey {
        private Editor editor;
        private SelectionModel selectionModel;

        public EditorKey(Editor editor, SelectionModel selectionModel) {
            this.editor = editor;
            this.selectionModel = selectionModel;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof EditorKey)) {
                return false;
            }

            EditorKey key = (EditorKey)obj;

            return (editor != null ? editor.equals(key.editor) : key.editor == null) &&
                    (selectionModel != null ? selectionModel.equals(key.selectionModel) : key.selectionModel == null);
        }

        public int hashCode() {
            return 29*(editor != null ? editor.hashCode() : 0) + (selectionModel != null ? selectionModel.hashCode() : 0);                
        }
    }
}

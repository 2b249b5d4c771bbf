/*
 * Models one entry of the form chooser tree: a root, a folder or a form. The type decides the row
 * format and symbol, and form entries without FormBlockData are shown gray with a disabled symbol.
 * Parent links are set by addChild, and equality and hash cover the parent chain, so nodes compare
 * equal only if their ancestors do too.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui.formchooser;

import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public class FormChooserNode implements FormatableNode {
    /**
     * Type codes checked by getRowFormatID, getSymbol, addChild and the dialog's validation; any
     * other value makes the format and symbol lookups throw.
     */
    final static byte ROOT_TYPE = 1;
    final static byte FOLDER_TYPE = 2;
    final static byte FORM_TYPE = 3;
    private final byte type;
    @NotNull
    private final Data label;
    private final String description;
    private final FormBlockData formBlockData;
    /**
     * A raw list that only ever holds FormChooserNode, since addChild is its only writer and
     * getChild casts each element.
     */
    private final List children = new ArrayList();
    /**
     * Null for the root and for nodes not yet added; it is set only by addChild of the new parent.
     */
    private FormChooserNode parent;

    static FormChooserNode createRoot(@NotNull Data label) {
        return new FormChooserNode(FormChooserNode.ROOT_TYPE, label, null, null);
    }

    static FormChooserNode createFolder(@NotNull Data label) {
        return new FormChooserNode(FormChooserNode.FOLDER_TYPE, label, null, null);
    }

    static FormChooserNode createForm(@NotNull Data label, String description, FormBlockData formBlockData) {
        return new FormChooserNode(FormChooserNode.FORM_TYPE, label, description, formBlockData);
    }

    /**
     * Public, so callers may pass any type code; FormChooserExplorerModel calls it directly for
     * the "no forms" folder, with a null description and block.
     */
    public FormChooserNode(byte type, @NotNull Data label, String description, FormBlockData formBlockData) {
        this.type = type;
        this.label = label;
        this.description = description;
        this.formBlockData = formBlockData;
    }

    @Override
    public int getRowFormatID() {
        switch (type) {
            case ROOT_TYPE:
                return Resources.FORMAT_FOLDER_ROOT;
            case FOLDER_TYPE:
                return Resources.FORMAT_FOLDER_4_STANDARD;
            case FORM_TYPE:
                // A form entry without block data gets the gray format; the dialog also refuses to
                // commit it.
                if (hasFormBlock()) {
                    return Resources.FORMAT_CONTENT_BLUE;
                } else {
                    return Resources.FORMAT_CONTENT_GRAY;
                }
            default:
                throw new IllegalStateException("snh: " + type);
        }
    }

    @Override
    @NotNull
    public Symbol getSymbol() {
        switch (type) {
            case ROOT_TYPE:
                return Symbol.FOLDER_ROOT_16;
            case FOLDER_TYPE:
                return Symbol.FOLDER_16;
            case FORM_TYPE:
                Symbol symbol = Symbol.BUSINESSEVENT_FORM;
                if (!hasFormBlock()) {
                    symbol = Symbol.createDisabledSymbol(symbol);
                }
                return symbol;
            default:
                throw new IllegalStateException("snh: " + type);
        }
    }

    @Override
    public String toString() {
        return DisplayDataFormatContextManager.toDisplayString(label);
    }

    /**
     * Compares type, description, block data, label and then the parent recursively; children are
     * not compared, so two same-labelled leaves under equal parents are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FormChooserNode node = (FormChooserNode) o;

        if (type != node.type) return false;
        if (description != null ? !description.equals(node.description) : node.description != null)
            return false;
        if (formBlockData != null ? !formBlockData.equals(node.formBlockData) : node.formBlockData != null)
            return false;
        if (label != null ? !label.equals(node.label) : node.label != null) return false;
        if (parent != null ? !parent.equals(node.parent) : node.parent != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // label is @NotNull and hashed without a null check; the parent's hash recurses up to the
        // root, so attaching a node to a parent changes its hash.
        int result = type;
        result = 31 * result + (label.hashCode());
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (parent != null ? parent.hashCode() : 0);
        result = 31 * result + (formBlockData != null ? formBlockData.hashCode() : 0);
        return result;
    }

    byte getType() {
        return type;
    }

    @NotNull
    Data getLabel() {
        return label;
    }

    String getDescription() {
        return description;
    }

    boolean hasDescription() {
        return description != null;
    }

    boolean hasFormBlock() {
        return formBlockData != null;
    }

    public FormBlockData getFormBlockData() {
        return formBlockData;
    }

    FormChooserNode getChild(int index) {
        return (FormChooserNode) children.get(index);
    }

    int indexOf(FormChooserNode child) {
        return children.indexOf(child);
    }

    int getChildCount() {
        return children.size();
    }

    /**
     * Form entries are leaves, so adding to one throws; the child's parent is overwritten without
     * removing the child from any earlier parent's list.
     */
    void addChild(FormChooserNode child) {
        if (type == FORM_TYPE) {
            throw new IllegalArgumentException("form has no children!");
        }
        children.add(child);
        child.parent = this;
    }

    FormChooserNode getParent() {
        return parent;
    }
}

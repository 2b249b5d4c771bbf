/*
 * Formats name cells in a table. A position tree node whose creatable element equals
 * SEPARATOR_LINE is shown as its localized label in square brackets. Any other value goes to the
 * default formatter.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.lisa.widgets.table.DefaultLNCellContentFormatter;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

public class EmptyRowNameLNCellContentFormatter extends DefaultLNCellContentFormatter {
    protected EmptyRowNameLNCellContentFormatter() {}
    
    /**
     * The constructor is protected, so callers in other packages use this shared instance.
     */
    public static final EmptyRowNameLNCellContentFormatter emptyRowNameLNCellContentFormatterInstance = new EmptyRowNameLNCellContentFormatter();
    
    @Override
    public String toString(Object aObject) {
        if (aObject instanceof PositionTreeDataNode && (((PositionTreeDataNode)aObject).getCreatableWorkspaceElement().equals(CreatableWorkspaceElement.SEPARATOR_LINE))) {
            // For example, a label text L is displayed as "[L]".
            return "[" + DisplayDataFormatContextManager.toDisplayString((Data)UIText.DE("Trennzeile")) + "]";
        } 
        return super.toString(aObject); 
    }
}

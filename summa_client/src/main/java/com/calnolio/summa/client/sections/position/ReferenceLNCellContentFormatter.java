/*
 * Formats position tree cells, adding reference handling to the empty-row-name formatter. For
 * reference nodes, the text and the icon come from an individual setting on the reference
 * container, looked up by the container's value holder OID, when that setting asks for it.
 * Otherwise the node's own translated name or symbol is used. Any other content is left to the
 * superclass.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.summa.shared.positionelement.ReferencePositionTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_locale.BaseLocaleManager;

import org.jetbrains.annotations.NotNull;

public class ReferenceLNCellContentFormatter extends EmptyRowNameLNCellContentFormatter
{
    // Shared instance
    public static ReferenceLNCellContentFormatter instance = new ReferenceLNCellContentFormatter();
    
    @Override
    public String toString(Object contentObject)
    {
        if (contentObject instanceof ReferencePositionTreeDataNode)
        {
            ReferencePositionTreeDataNode refTreeDataNode = (ReferencePositionTreeDataNode) contentObject;
            NameData localizedName;
            
            // Use name and icon of entity that is referenced (properties held by container)
            if (refTreeDataNode.getContainer().getIndividualSettings().getIndividualSetting(refTreeDataNode.getContainer().getValueHolderOID()).isIndividualName())
            {
                // The individual setting is fetched by the same value holder OID used in the
                // isIndividualName check above.
                localizedName = (NameData) refTreeDataNode.getContainer().getIndividualSetting(refTreeDataNode.getContainer().getValueHolderOID()).getName();
            }
            else
            {
                // Translation is done in the context of the referenced value holder, with the base
                // locale's data format context.
                localizedName = ModelLocaleManager.getInstance().translate(refTreeDataNode.getContainer().getValueHolderOID(), refTreeDataNode.getNameData(), BaseLocaleManager.getDataFormatContext());
            }
            
            if (!refTreeDataNode.getContainer().isDirectReference())
            {
                // Indirect references get a localized marker appended in parentheses after the
                // formatted name.
                return String.format("%s (%s)", super.toString(localizedName), DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("indirekt")));
            }
            
            return super.toString(localizedName);
        }
        
        return super.toString(contentObject);
    }
    
    @Override
    @NotNull
    public Symbol getSymbol(Object contentObject)
    {
        
        if (contentObject instanceof ReferencePositionTreeDataNode)
        {
            Symbol symbol;
            
            ReferencePositionTreeDataNode refTreeDataNode = (ReferencePositionTreeDataNode) contentObject;
            if (refTreeDataNode.getContainer().getIndividualSettings().getIndividualSetting(refTreeDataNode.getContainer().getValueHolderOID()).isIndividualIcon())
            {
                // Use individual icon configured at reference-config-container
                Symbol individualSymbol = Symbol.valueOf(refTreeDataNode.getContainer().getIndividualSetting(refTreeDataNode.getContainer().getValueHolderOID()).getIconID());
                // The configured icon is layered with the reference symbol, so a custom icon still
                // shows that the entry is a reference.
                symbol = Symbol.createCascadingSymbol(individualSymbol, Symbol.REFERENCE_16);
            }
            else
            {
                symbol = refTreeDataNode.getSymbol();
            }
            return symbol;
        }
        else
        {
            return super.getSymbol(contentObject);
        }
    }
}

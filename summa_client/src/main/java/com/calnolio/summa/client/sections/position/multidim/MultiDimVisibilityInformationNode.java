/*
 * A placeholder tree row that always shows the fixed label held in information, in grey content
 * format with italic dark-grey text. Its own view node reports the ValueHolders dimension, and it
 * passes lookups for any other dimension up to its parent. It is built by the view model's
 * generateVisibilityInformationNode with a parent and a format node. compareTo returns 0, so all
 * such placeholders sort as equal.
 */
package com.calnolio.summa.client.sections.position.multidim;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.treetable.VisibilityInformationNode;
import com.calnolio.summa.shared.SummaKeys.Constants.Dimension;
import com.calnolio.summa.shared.datamodel.DimNode;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_locale.BaseLocaleManager;

import org.jetbrains.annotations.NotNull;

public class MultiDimVisibilityInformationNode extends MultiDimNode<MultiDimVisibilityInformationNode> implements VisibilityInformationNode {
    /**
     * The same label is returned by toData for every format context.
     */
    public static UIName information = UIName.DE("[Nur Zeilen mit Nullwerten]");

    private final MultiDimNode formatNode;

    /**
     * Nearly every method forwards to the enclosing node. getIdentifiableView wraps the label in a
     * new IdentifiableView on each call, and strip always throws.
     */
    public DimNode dimnode = new IdentifiableViewDimNode() {
        @Override
        public Dimension getDimension() {
            return Dimension.ValueHolders;
        }

        @NotNull
        @Override
        public Data toData() {
            return toData(BaseLocaleManager.getDataFormatContext());
        }

        @Override
        public @NotNull Data toData(@NotNull DataFormatContext ctx) {
            return MultiDimVisibilityInformationNode.this.toData(ctx);
        }

        @Override
        public int compareTo(@NotNull Object o) {
            return MultiDimVisibilityInformationNode.this.compareTo((MultiDimVisibilityInformationNode) o);
        }

        @Override
        public int getRowFormatID() {
            return MultiDimVisibilityInformationNode.this.getRowFormatID();
        }

        @NotNull
        @Override
        public Symbol getSymbol() {
            return MultiDimVisibilityInformationNode.this.getSymbol();
        }

        public IdentifiableViewDimNode strip() {
            throw new UnsupportedOperationException("Class not meant to be serialized.");
        }

        @Override
        public IdentifiableView getIdentifiableView() {
            return new IdentifiableView((NameData) information, null);
        }
    };
    public MultiDimVisibilityInformationNode(MultiDimNode parent, MultiDimNode formatNode) {
        super(parent, null);
        this.formatNode = formatNode;
    }

    @Override
    public int getRowFormatID() {
        return Resources.FORMAT_CONTENT_GRAY;
    }

    @NotNull
    @Override
    public Symbol getSymbol() {
        return Symbol.NIL;
    }

    @NotNull
    @Override
    public Data toData() {
        return toData(BaseLocaleManager.getDataFormatContext());
    }

    @Override
    public @NotNull Data toData(@NotNull DataFormatContext ctx) {
        return (Data) information;
    }

    @Override
    public int compareTo(@NotNull MultiDimVisibilityInformationNode o) {
        return 0;
    }

    @Override
    public DimObject getDimensionNode(Dimension dimension) {
        // Only ValueHolders is answered locally; every other dimension is delegated, so a parent
        // is required.
        return dimnode.getDimension() == dimension ? dimnode : getParent().getDimensionNode(dimension);
    }

    @Override
    public boolean isSpecified(Dimension dimension) {
        // Counts as specified for ValueHolders itself, or for any dimension that the parent
        // specifies.
        return dimnode.getDimension() == dimension || getParent().isSpecified(dimension);
    }

    @Override
    public DimNode getViewNode() {
        return dimnode;
    }

    public Object getFormatNode() {
        return formatNode;
    }

    public LNCellFormat getFormat(LNCellFormat standard) {
        // The format is cloned first so that the caller's standard format is left unchanged.
        LNCellFormat newFormat = standard.cloneFormat();
        newFormat.setFont(LookAndFeel.FONT_STANDARD_ITALIC);
        newFormat.setForeground(LookAndFeel.COLOR_BORDER_DARK_GREY);
        return newFormat;
    }
}

/*
 * Holds a fixed node update that replaces a named tree node with a placeholder. The placeholder
 * has the label saying that access rights to the element are restricted, a lock icon at the XS
 * size, and the light blue folder row format.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util;

import com.calnolio.base.collection.Update;
import com.calnolio.base.collection.tree.RNode;
import com.calnolio.base.io.Uri;
import com.calnolio.document.attribute.IconSize;
import com.calnolio.document.attribute.Image;
import com.calnolio.fi_api.common.GenericIdentifiableRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.NamedRefNodeUpdate;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.RowFormat;

public final class AnonymizingUpdates {

    /**
     * German source text for the placeholder label. It is also the text embedded in
     * NAMED_REF_NODE_UPDATE.
     */
    public static final UIText UPDATE_NAME = UIText.DE("Die Zugriffsrechte auf das Element sind eingeschränkt");

    /**
     * The label is turned into a display string once, when the class initialises, using the
     * display format context active at that moment. Every masked node gets the same id, -999.
     */
    public static final Update<RNode<NamedRef>> NAMED_REF_NODE_UPDATE = new NamedRefNodeUpdate(
            NamedRef.of(
                    GenericIdentifiableRef.of(-999L),
                    DisplayDataFormatContextManager.toDisplayString((Data) UPDATE_NAME),
                    Image.ofIcon(Uri.ofResource("com.calnolio.document_resource", "lock.svg"), IconSize.XS),
                    RowFormat.FORMAT_FOLDER_7_LIGHT_BLUE.getRowFormatID()
            )
    );
}

package com.calnolio.summa.shared.container.automaticbooking;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.MediaContent;
import com.calnolio.lisa.doc.html.MediaPart;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.doc.html.dynamicreport.DynamicMediaDocumentReportColumn;
import com.calnolio.sarah.shared.datamodel.DataContainer;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UIUnicodeData;

import org.jetbrains.annotations.NotNull;

/**
 * Counter booking information container for the journal counter booking data model.
 */
public interface CounterBookingRulesDataContainer extends DataContainer {


  /**
   * Selects the container type, which fixes the detail panel and the factory used for empty
   * containers.
   */
  CounterBookingContainerType getType();

  /**
   * The server class that takes the container's data (the one of its type).
   */
  Class getServerClass();

  /**
   * Returns the counter booking value type of the current {@code CounterBookingRulesDataContainer}.
   *
   * @return counter booking value type.
   */
  CounterBookingContainerValueType getCounterBookingValueType();

  /**
   * Save panelDataMap data into the {@code CounterBookingRulesDataContainer}
   *
   * @param panelDataMap       data map from the panel data protocol
   * @param valueTypeForUpdate optional valueType if a specific valueType type is requested. Could be {@code null}.
   */
  void updateBy(Map<String, Object> panelDataMap, CounterBookingContainerValueType valueTypeForUpdate);

  /**
   * Fill the panelDataMap with the data if the valueType is null or set specific values for the given valueType
   *
   * @param panelDataMap  data map for transport between sections and handlers
   * @param valueTypeData optional valueType if a specific valueType type is requested. Could be {@code null}.
   */
  void fillPanelDataMap(Map<String, Object> panelDataMap, CounterBookingContainerValueType valueTypeData);


  /**
   * deep clone all data from the {@code CounterBookingRulesDataContainer}.
   *
   * @return The cloned {@code CounterBookingRulesDataContainer}.
   */
  CounterBookingRulesDataContainer cloneContainer();



  /**
   * Builds the report for this container's rules relative to the given source node.
   */
  ReportGenerator getReportGenerator(TimeLevelTreeDataNode sourceNode);

  /**
   * Nested in an interface, so implicitly public and static; each implementation supplies the
   * columns, row keys and cells.
   */
  abstract class ReportGenerator {
    /**
     * Always returns a one-element array; a null account yields the text "nicht gesetzt" instead
     * of a link.
     */
    protected MediaPart[] createHyperlink(IdentifiableView referenceAccount) {
      MediaContent result = null;
      if (referenceAccount != null) {
        // Link target is the internal URL of the account's object ID; its name is both the visible
        // text and the tooltip.
        result = new HyperlinkContent(referenceAccount.getNameData(), InternalURL.create(referenceAccount
            .getObjectID()).toString(), referenceAccount.getNameData());
      } else {
        result = new TextContent(UIText.DE("nicht gesetzt"));
      }
      return new MediaPart[]{result};
    }

    public abstract DynamicMediaDocumentReportColumn[] getReportColumns();

    public abstract String[] getRowKeys();

    /**
     * tabCount is passed through to the implementation, which decides how it affects the cell.
     */
    public abstract MediaPart[] getCellContent(DynamicMediaDocumentReportColumn column, String rowKey, int tabCount);

    @NotNull
    public abstract UIUnicodeData createTextOutput();
  }

}

/*
 * Enumerates the kinds of counter booking a node can be configured with. Each kind carries a
 * display text, the class name of its client detail panel, the class name of its server-side data
 * class, a factory for an empty rules container, and the payment modes it offers. The two class
 * names are resolved lazily through reflection, so a class is loaded only when its getter or
 * createDetailDPSection runs. A missing class then surfaces as an unchecked exception at that
 * moment.
 */
package com.calnolio.summa.shared.container.automaticbooking;

import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.function.BiFunction;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Enumeration with all specialized types of counter booking containers.
 */
public enum CounterBookingContainerType {
  
  /**
   * Type to represent the investment booking mimic.
   */
  TYPE_INVESTMENT_BOOKING(UIText.DE("Investition"), "com.calnolio.summa.client.sections.journal.automaticbooking.InvestmentDetailPanel", "com.calnolio.summa.database.model" +
          "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + ".automaticbooking.InvestmentBookingData",
          InvestmentBookingRulesDataContainer::new, PaymentMode.INSTANT_PAYMENT, PaymentMode.DELAYED_PAYMENT),

  /**
   * Type to represent the accrual booking mimic.
   */
  TYPE_ACCRUAL_BOOKING(UIText.DE("Rechnungsabgrenzung"), "com.calnolio.summa.client.sections.journal.automaticbooking.AccrualBookingDetailPanel", "com.calnolio.summa" +
          ".database.model" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + ".automaticbooking.AccrualBookingData",
          AccrualBookingRulesDataContainer::new, PaymentMode.INSTANT_PAYMENT, PaymentMode.DELAYED_PAYMENT),

  /**
   * Type to represent the payment booking mimic.
   */
  TYPE_PAYMENT_BOOKING(UIText.DE("Zahlung"), "com.calnolio.summa.client.sections.journal.automaticbooking.PaymentDetailPanel", "com.calnolio.summa.database.model" +
          "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + ".automaticbooking.PaymentBookingData",
          PaymentBookingRulesDataContainer::new, PaymentMode.INSTANT_PAYMENT, PaymentMode.DELAYED_PAYMENT,
          PaymentMode.DEPOSIT_ACTIVITY),

  /**
   * Type to represent the simple counter booking.
   */
  TYPE_SIMPLE_COUNTER_BOOKING(UIText.DE("Gegenbuchung"), "com.calnolio.summa.client.sections.journal.automaticbooking.SimpleCounterBookingDetailPanel", "com.calnolio" +
          ".summa.database.model" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + ".automaticbooking.SimpleCounterBookingData",
          SimpleCounterBookingRulesDataContainer::new),

  /**
   * Type to represents no booking.
   */
  TYPE_NO_BOOKING(UIText.DE("nicht aktiviert"), "com.calnolio.summa.client.sections.journal.automaticbooking.NoBookingDetailPanel", "com.calnolio.summa.database.model" +
          "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + ".automaticbooking.CounterBookingData$NoBooking",
          NoBookingRulesDataContainer::new),

  /**
   * Type to represent a link to the counter booking data of the source node.
   */
  TYPE_SENIOR_CONFIGURATION(UIText.DE("übergeordnete Konfiguration"), "com.calnolio.summa.client.sections.journal" + ".automaticbooking.SeniorConfigurationDetailPanel"
          , null, SeniorConfigurationRulesDataContainer::new);

  /**
   * Label for the constant; toString formats it through DisplayDataFormatContextManager instead of
   * returning the constant name.
   */
  private final UIText textData;
  /**
   * Fully qualified name, resolved by Class.forName only when getDetailDPSectionClass or
   * createDetailDPSection is called.
   */
  private final String detailPanelClassName;
  /**
   * Fully qualified name of the server data class; a nested class is written with a dollar sign,
   * as for TYPE_NO_BOOKING, because Class.forName expects the binary name.
   * TYPE_SENIOR_CONFIGURATION passes null here.
   */
  private final String serverClassName;
  /**
   * Each constant passes a constructor reference taking the source node and value type, so
   * createEmptyContainer builds the matching container class without a switch.
   */
  private final BiFunction<TimeLevelTreeDataNode, CounterBookingContainerValueType, CounterBookingRulesDataContainer>
          containerFactory;
  /**
   * Filled from the varargs, so constants that list no modes, such as TYPE_SIMPLE_COUNTER_BOOKING,
   * hold an empty array rather than null.
   */
  private final PaymentMode[] paymentModes;

  /**
   * Initialisiert den Enum Wert durch den angegebenen textData, detailPanelClassName, serverClassName. Es handelt
   * sich um Werte der
   * Counter Booking.
   *
   * @param textData             der Text Data
   * @param detailPanelClassName der detailPanelClassName
   * @param serverClassName      der serverClassName
   * @param containerFactory     die Fabrik fuer leere Container
   * @param paymentModes         die paymentModes
   */
  CounterBookingContainerType(@NotNull UIText textData, String detailPanelClassName, String serverClassName,
                              BiFunction<TimeLevelTreeDataNode, CounterBookingContainerValueType,
                                      CounterBookingRulesDataContainer> containerFactory, PaymentMode...
                                      paymentModes) {
    this.textData = textData;
    this.detailPanelClassName = detailPanelClassName;
    this.serverClassName = serverClassName;
    this.containerFactory = containerFactory;
    this.paymentModes = paymentModes;
  }

  /**
   * Loads the panel class by name on each call; a ClassNotFoundException is rethrown as
   * IllegalStateException with the original as its cause.
   */
  public Class getDetailDPSectionClass() {
    try {
      return Class.forName(detailPanelClassName);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException("snh", e);
    }
  }

  /**
   * Returns the array the constant holds, in the order of its declaration, e.g. INSTANT_PAYMENT,
   * DELAYED_PAYMENT, DEPOSIT_ACTIVITY for TYPE_PAYMENT_BOOKING.
   */
  public PaymentMode[] getPaymentModes() {
    return paymentModes;
  }

  /**
   * Instantiates the panel class reflectively through its no-argument constructor. The result is
   * cast unchecked to whatever T the caller expects, so a wrong T fails only where the value is
   * used. Any exception, including a missing class or constructor, becomes IllegalStateException.
   */
  public <T> T createDetailDPSection() {
    try {
      return (T) getDetailDPSectionClass().newInstance();
    } catch (Exception e) {
      throw new IllegalStateException("snh", e);
    }
  }

  /**
   * Resolves serverClassName on each call; a ClassNotFoundException is rethrown as a
   * RuntimeException that carries only the message, not the cause.
   */
  public final Class getServerClass() {
    Class enumClass = null;
    try {
      enumClass = Class.forName(serverClassName);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e.getMessage());
    }
    return enumClass;
  }

  /**
   * Delegates to the constant's factory with both arguments unchanged. The cast to T is unchecked,
   * so a T other than the class this constant's factory builds fails at the caller's assignment.
   */
  public <T extends CounterBookingRulesDataContainer> T createEmptyContainer(TimeLevelTreeDataNode sourceNode,
                                                                             CounterBookingContainerValueType valueType
  ) {
    return (T) containerFactory.apply(sourceNode, valueType);
  }

  @Override
  public String toString() {
    return DisplayDataFormatContextManager.toDisplayString(textData);
  }

  /**
   * The same text that toString formats, returned as the UIText object itself, unformatted.
   */
  @NotNull
  public UIText getTextData() {
    return textData;
  }
}

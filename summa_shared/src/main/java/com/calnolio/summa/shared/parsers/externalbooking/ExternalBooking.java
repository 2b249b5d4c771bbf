package com.calnolio.summa.shared.parsers.externalbooking;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Bildet einen Beleg ab.
 *
 * <p>Ein Beleg ist eine beliebige Menge von Metadaten bestehend aus Paaren
 * von textlicher Beschreibung (oder allgemeinere Bezeichnung) und den dazu korrespondierenden
 * reellen Informationen ("Werten").
 *
 * <p>Die Klasse gibt weiterhin Auskunft darüber, ob die Metadaten des Belegs geladen
 * sind oder lediglich Platzhalter darstellen.
 *
 */
public class ExternalBooking {

  /**
   * Base of all booking properties: a non-null label and an optional value. Subclasses decide how
   * the value is shown by overriding createGUI.
   */
  public static abstract class Property {
    private Data label;
    private Object value;

    /**
     * Erzeugt ein neues Property mit gegebener Beschreibung label und
     * dessen Wert value. Wert darf <code>null</code> sein. Der Wert wird dann bei {@link #createGUI(ProcessLogger)}
     * ausgelassen.
     *
     * @param label Beschreibung, darf nicht <code>null</code> sein
     * @param value Wert, darf <code>null</code> sein
     */
    protected Property(@NotNull Data label, Object value) {
      this.label = label;
      this.value = value;
    }

    @NotNull
    public Data getLabel() {
      return label;
    }

    public Object getValue() {
      return value;
    }

    /**
     * Erzeugt ein Label, das als Beschreibungstext im GUI (unterschiedliche Darstellung normaler Text)
     * verwendet wird.
     * @return das Label, nicht <code>null</code>.
     */
    public LNLabel createLabel() {
      // The label goes through the "%1:" template, so a label "Datum" is shown as "Datum:".
      return LNLabel.createCaption(UIText.textGlobal("%1:").param("%1", label).build());
    }

    /**
     * Erzeugt eine Komponente, die als Wert des Propertys im GUI (unterschiedliche Darstellung normaler Text)
     * verwendet wird.
     * <p>Kann es für das Property keine Wertdarstellung geben (z.B. bei einem Hyperlink, der dann nicht zusammen
     * mit einem Proberty angezeigt werden soll), kann diese Methode <code>null</code> zurückgeben.
     *
     * @param logger Prozesslogger, z.B. für die Behandlung eines betätigten Hyperlinks
     * @return die Komponente oder <code>null</code>.
     */
    public JComponent createGUI(ProcessLogger logger) {
      final Object value = getValue();
      // A null value and a value whose toString is empty both give no component, so callers must
      // handle a null return.
      if (value == null || value.toString().equals("")) {
        return null;
      }
      final LNLabel result = LNLabel.createText(Text.safeValueOf(value.toString()));
      result.setFont(LookAndFeel.FONT_STANDARD_BOLD);
      return result;
    }
  }

  public static class StringProperty extends Property {
    /**
     * Erzeugt ein nue String-Property mit gegebenem Namen label (Beschreibung) und
     * dessen Wert value. Wert darf <code>null</code> sein. Der Wert wird dann bei {@code createGUI()}
     * ausgelassen.
     *
     * @param label Beschreibung, darf nicht <code>null</code> sein
     * @param value Wert, darf <code>null</code> sein
     */
    public StringProperty(@NotNull Data label, String value) {
      super(label, (Object) value);
    }
  }

  /**
   * The stored value is the anchor text (a Data), which getHyperlinkText casts back. name is shown
   * as the link name, and target alone decides whether a link is built.
   */
  public static class HyperlinkProperty extends Property {

    private final String name;
    private final String target;
    private final HyperLinkHandler handler;

    /**
     * Behandlungsmechanismus eines Links.
     */
    public interface HyperLinkHandler {
      /**
       * Wird beim Betätigen eines Links im GUI aufgerufen.
       * @param logger zur Anzeige von Statusnachrichten (Prozesslogger)
       * @param property zugehöriges Eigenschaft, für das der Link angezeigt worden ist
       */
      void handleLinkPressed(ProcessLogger logger, HyperlinkProperty property);
    }

    /**
     * Erzeugt ein neues Hyperlink-Property.
     *
     * @param label          Beschreibung, darf nicht <code>null</code> sein
     * @param hyperlinkText  Text, in dem hyperlink verankert wird, darf nicht <code>null</code> sein
     * @param name der anzuzeigende Name des Hyperlinks
     * @param target das Ziel, im Kontext von handler gültig, darf <code>null</code> oder leer sein,
     *               dann wird kein Link zur Anzeige hergestellt
     * @param handler der Behandler des Hyperlinks, darf <code>null</code> sein, dann bleibt das Betätigen
     *                des Links ohne Wirkung
     */
    public HyperlinkProperty(@NotNull Data label, @NotNull Data hyperlinkText, String name, String target, HyperLinkHandler handler) {
      super(label, hyperlinkText);
      this.name = name;
      this.target = target;
      this.handler = handler;
    }

    /**
     * Erzeugt ein neues Hyperlink-Property.
     *
     * @param label          Beschreibung, darf nicht <code>null</code> sein
     * @param hyperlinkText  Text, in dem hyperlink verankert wird, darf nicht <code>null</code> sein
     * @param target Bezeichner des Links, darf <code>null</code> oder leer sein, dann wird kein Link zur Anzeige hergestellt
     * @param handler der Behandler des Hyperlinks, darf <code>null</code> sein, dann bleibt das Betätigen
     *                des Links ohne Wirkung
     */
    public HyperlinkProperty(@NotNull Data label, @NotNull Data hyperlinkText, String target, HyperLinkHandler handler) {
      // The target is also used as the link name, so both are the same string.
      this(label, hyperlinkText, target, target, handler);
    }

    /**
     * Gibt den anzuzeigenden Text der Verankerung des Hyperlinks zurück, nie <code>null</code>.
     *
     * @return der Text der Verankerung
     */
    @NotNull
    public Data getHyperlinkText() {
      return (Data) getValue();
    }

    /**
     * @return Name des Links
     */
    public String getName() {
      return name;
    }

    public String getTarget() {
      return this.target;
    }

    @Override
    public JComponent createGUI(ProcessLogger logger) {
      // Without a target nothing is rendered, not even the anchor text, because this override
      // never falls back to the base representation.
      if (StringUtil.isEmpty(getTarget())) {
        return null;
      }
      final LNHyperlink hyperlink = new LNHyperlink(Name.valueOf(getName()), getHyperlinkText());
      hyperlink.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // A null handler makes the click a no-op, and no process logger is opened then.
          if (handler != null) {
            ProcessLogger handlingLogger;
            try {
              // An abort while opening the process logger cannot leave actionPerformed as a
              // checked exception, so it is rethrown as an IllegalStateException.
              handlingLogger = logger.logProcess(UIText.DE("Anzeige eingescannter Belege"));
            } catch (UserAbortedException ex) {
              throw new IllegalStateException(ex);
            }
            handlingLogger.start();
            // The finally stops the logger even when the handler throws, so a started process is
            // not left running.
            try {
              handler.handleLinkPressed(handlingLogger, HyperlinkProperty.this);
            } finally {
              handlingLogger.stop();
            }
          }
        }
      });
      return hyperlink;
    }

  }

  /**
   * Datumsproperty eines Belegs.
   */
  public static class DayProperty extends Property {
    private final Date date;

    /**
     * Erzeugt ein neues Datumsproperty.
     *
     * @param label Beschreibung des Datums, darf nicht <code>null</code> sein
     * @param date  Wert des Datums
     */
    public DayProperty(@NotNull Data label, Date date) {
      // The date is stored in formatted form, using the data format context current at
      // construction. A null date fails here because format is called on it.
      super(label, date.format(BaseLocaleManager.getDataFormatContext()));
      this.date = date;
    }

    /**
     * @return Das in diesem Property hinterlegte Datum, nie <code>null</code>.
     */
    public Date getDayValue() {
      return date;
    }
  }

  /**
   * Ankerzeichnung des Belegs.
   */
  private Object bookingID;

  /**
   * Sichtbare Properties.
   */
  private Map<Integer, Property> viewProperties = new TreeMap<Integer, Property>();

  /**
   * Unsichtbare Properties.
   */
  private Map<String, Property> nonViewProperties = new TreeMap<String, Property>();

  /**
   * Wiederholte Eigenschaften (z.B. eine Art "Ledger")
   */
  private SimpleTableReport table;

  /**
   * Titel des Formulars.
   */
  private UIText formPanelTitle;

  /**
   * Berechtigung für den Beleg fehlt.
   */
  private boolean permissionMissing;

  /**
   * Erzeugt einen neuen Beleg mit Namen formPanelTitle und der technischen
   * Ankerzeichnung bookingID).
   *
   * @param formPanelTitle der Anzeigename des Belegs (Titel des Details), nicht <code>null</code>
   * @param bookingID      technische Ankerzeichnung des Belegs, darf <code>null</code> sein,
   *                       was aber nie für einen Beleg, der schon angezeigt worden ist/werden soll,
   *                       erlaubt sein darf.
   */
  public ExternalBooking(@NotNull UIText formPanelTitle, Object bookingID) {
    this.formPanelTitle = formPanelTitle;
    this.bookingID = bookingID;
  }

  /**
   * Fügt einen String dem Beleg anzuzeigen hinzu.
   *
   * @param propertyLabel Beschreibung, darf nicht <code>null</code> sein
   * @param propertyValue Wert, darf <code>null</code> sein
   * @param priority      Anzeigepriorität in der GUI
   */
  public void addStringProperty(@NotNull Data propertyLabel, String propertyValue, int priority) {
    // This goes through putViewProperty, so it must not be called on the event dispatch thread.
    putViewProperty(new StringProperty(propertyLabel, propertyValue), priority);
  }

  /**
   * Fügt dem Beleg anzuzeigendes Datum hinzu.
   *
   * @param label    Beschreibung, darf nicht <code>null</code> sein
   * @param day      Wert, darf nicht <code>null</code> sein
   * @param priority Anzeigepriorität
   */
  public void addDayProperty(@NotNull Data label, Date day, int priority) {
    putViewProperty(new DayProperty(label, day), priority);
  }

  /**
   * Fügt dem Beleg einen anzuzeigenden Hyperlink hinzu.
   *
   * @param label          Beschreibung, darf nicht <code>null</code> sein
   * @param hyperlinkText  Anzeigename des Hyperlinks, darf nicht <code>null</code> sein
   * @param name Name und Ziel des Hyperlinks, darf <code>null</code> oder leer sein, dann wird keine Anzeige hergestellt
   * @param priority       Anzeigepriorität
   * @param handler der Behandler des Hyperlinks, darf <code>null</code> sein, dann bleibt das Betätigen
   *                des Links ohne Wirkung
   */
  public void addHyperlinkProperty(@NotNull Data label, @NotNull Data hyperlinkText, String name, int priority,
                                   HyperlinkProperty.HyperLinkHandler handler) {
    // This overload uses name as both link name and target, so an empty name suppresses the link.
    putViewProperty(new HyperlinkProperty(label, hyperlinkText, name, handler), priority);
  }

  public void addHyperlinkProperty(@NotNull Data label, @NotNull Data hyperlinkText, String name, String target, int priority,
                                   HyperlinkProperty.HyperLinkHandler handler) {
    // Here name is only displayed, and target alone decides whether a link is shown.
    putViewProperty(new HyperlinkProperty(label, hyperlinkText, name, target, handler), priority);
  }

  /**
   * Fügt unsichtbare (i.d.R. auswertbare) Properties hinzu.
   *
   * @param propertyKey key der Property (nicht <code>null</code>)
   * @param property    Wert der Property (nicht <code>null</code>)
   */
  public void addNonViewProperty(String propertyKey, Property property) {
    // A later call with the same key replaces the earlier property. The TreeMap uses natural
    // ordering, so a null key throws NullPointerException.
    putNonViewProperty(propertyKey, property);
  }

  /**
   * Gibt unsichtbare (i.d.R. auswertbare) Propety zurück.
   *
   * @param propertyKey Schlüssel der Property, darf nicht <code>null</code> sein
   * @return Property oder <code>null</code>, wenn keine unter dem Schlüssel abgelegt ist
   */
  public Object getNonViewProperty(String propertyKey) {
    // This returns the stored Property typed as Object. A null key throws NullPointerException, as
    // on insertion.
    return nonViewProperties.get(propertyKey);
  }

  /**
   * Setzt die detaillierten Properties des Belegs aus der Transaktionstabelle
   * dieses Belegs.
   *
   * @param transactionTable die Tabelle
   */
  public void setTable(SimpleTableReport transactionTable) {
    // Like all mutators, this is refused on the event dispatch thread. Passing null makes
    // isDetailsLoaded false again.
    if (LNSwingUtilities.isEventDispatchThread()) {
      throw new IllegalStateException("do not call in EventDispatcherThread!");
    }
    this.table = transactionTable;
  }

  /**
   * Das virtuelle Dataobject dieses Belegs scheitert.
   *
   * @param permissionMissing <code>true</code> bedeutet Fehler.
   */
  public void setPermissionMissing(boolean permissionMissing) {
    this.permissionMissing = permissionMissing;
  }

  /**
   * Liest alle Properties des Belegs (Datenfelder (anzahlmäßig), Links).
   *
   * @return alle Properties
   */
  public Property[] getViewProperties() {
    // Values come out of the TreeMap in ascending priority, e.g. priorities 30, 10, 20 give the
    // order 10, 20, 30. With no properties the array is empty.
    return this.viewProperties.values().toArray(new Property[this.viewProperties.values().size()]);
  }

  /**
   * Liest alle buchungstabellarischen bzw. detaillierten Properties des Belegs.
   *
   * @return die Tabelle oder <code>null</code>, wenn sie noch nicht gesetzt ist.
   */
  public SimpleTableReport getTable() {
    return table;
  }

  /**
   * Liefert, ob die Berechtigung für den Beleg fehlt.
   * <code>true</code> bedeutet Fehler.
   *
   * @return ob die Berechtigung fehlt.
   */
  public boolean isPermissionMissing() {
    return permissionMissing;
  }

  /**
   * Die Ankerzeichnung des Belegs.
   *
   * @return technische ID
   */
  public Object getID() {
    return bookingID;
  }

  /**
   * Liefert den Titel der Darstellung dieses Belegs, nie <code>null</code>.
   *
   * @return Titel
   */
  @NotNull
  public UIText getFormPanelTitle() {
    return formPanelTitle;
  }

  /**
   * Liefert, ob die detaillierte Tabelle des Belegs schon gesetzt ist.
   *
   * @return <code>true</code>, wenn die Tabelle gesetzt ist.
   */
  public boolean isDetailsLoaded() {
    // Only the table decides this; view properties may already be present while details are not
    // loaded.
    return this.table != null;
  }

  /**
   * Fügt einen sichtbaren Eintrag hinzu ("bekanntes Property").
   *
   * @param property das hinzuzufügende Property
   * @param priority Prioritätsschlüssel
   */
  private void putViewProperty(Property property, int priority) {
    // Filling the booking is refused with IllegalStateException on the event dispatch thread.
    if (LNSwingUtilities.isEventDispatchThread()) {
      throw new IllegalStateException("do not call in EventDispatcherThread!");
    }
    // Priorities are unique keys: a second property with the same priority replaces the first
    // instead of appearing next to it.
    viewProperties.put(priority, property);
  }

  /**
   * Fügt einen unsichtbaren Eintrag hinzu ("bekanntes Property").
   *
   * @param key Schlüssel der Property
   * @param property andere Property
   */
  private void putNonViewProperty(String key, Property property) {
    if (LNSwingUtilities.isEventDispatchThread()) {
      throw new IllegalStateException("do not call in EventDispatcherThread!");
    }
    nonViewProperties.put(key, property);
  }

  /**
   * Liefert, ob für den Beleg Details abrufbar sind, d.h. ob er eine ID hat.
   *
   * @return <code>true</code>, wenn eine ID vorhanden ist.
   * @see #getID()
   */
  public boolean detailsAvailable() {
    // Only the ID counts, so a booking without an ID never offers details, whatever its table
    // holds.
    return getID() != null;
  }

}

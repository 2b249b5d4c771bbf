package com.calnolio.adam.shared.numberedelement;

import com.calnolio.adam.shared.rfc.RFCState;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Type of a numbered element
 */
public enum NumberedElementType {
  /**
   * Display texts serve as lookup keys in statesByText. Two constants with display texts equal
   * under UIText.equals would share one entry, and the later constant wins.
   */
  SPEC(UIText.DE("Spec")), SPEC_REVISION(UIText.DE("Spec-Revision")), RFC(UIText.DE("RFC")), VIDEO(UIText.DE("Video")), TRAINING(UIText.DE("Training")), REVISION(UIText.DE("Revision")),
  /**
   * Only VALID_FROM and INVALID_FROM are allowed. Every other type allows all RFCState values.
   */
  TRANSLATION(UIText.DE("Übersetzung")) {
    @Override
    public RFCState[] getAvailableStates () {
      return new RFCState[]{RFCState.VALID_FROM, RFCState.INVALID_FROM};
    }
  };

  private final UIText displayText;
  private static final Map<UIText, RFCState[]> statesByText = new HashMap<>();

  public static synchronized RFCState[] getAvailableStatesForType(@NotNull final UIText type) {
    // filled lazily on first lookup
    if (statesByText.isEmpty()) {
      for (NumberedElementType numberedElementType : NumberedElementType.values()) {
        statesByText.put(numberedElementType.displayText, numberedElementType.getAvailableStates());
      }
    }

    // The stored arrays are returned directly, so changing one alters later lookups. An unknown
    // text gets a new empty array, never null.
    final RFCState[] states = statesByText.get(type);
    return states == null ? new RFCState[0] : states;
  }

  NumberedElementType (@NotNull final UIText displayText) {
    this.displayText = displayText;
  }

  /**
   * Get the available RFC states for this type
   *
   * @return an array of {@link RFCState}
   */
  public RFCState[] getAvailableStates () {
    // RFCState.values() returns a new copy on each call.
    return RFCState.values();
  }

  /**
   * Get the enum value as {@link UIText}
   *
   * @return the extracted {@link UIText}
   */
  @NotNull
  public UIText getDisplayText () {
    return displayText;
  }

  /**
   * Get the displayText value as display string.
   *
   * @return the display string of the displayText value
   *
   * @see #toString()
   */
  public String getTranslatedString () {
    return DisplayDataFormatContextManager.toDisplayString((Data) displayText);
  }

  /**
   * Retrieves the display string of the enum, see {@link #getTranslatedString()}
   **/
  @Override
  public String toString () {
    return getTranslatedString();
  }
}

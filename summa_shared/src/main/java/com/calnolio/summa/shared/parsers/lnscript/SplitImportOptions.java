/*
 * Holds immutable split-import settings that are read from and written to XML attributes, with
 * both name adjustments stored by persistent key. Each with-method returns this when the value is
 * unchanged, and otherwise returns a new instance with dependent settings reset. Disabling split
 * imports clears everything, and disabling name adjustment sets prefix and suffix to NONE. The
 * categorize flag rules out NAME_OF_REPORTING_ENTITY when on and CATEGORY when off.
 */
package com.calnolio.summa.shared.parsers.lnscript;

import java.io.Serializable;

import ln.base_util.Immutable;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

@Immutable
public final class SplitImportOptions implements Serializable {

  private final boolean enableSplitImports;
  private final boolean categorizeImports;
  private final boolean useFolders;
  private final boolean adjustImportedName;
  @NotNull
  private final ImportNameAdjustment prefixInformation;
  @NotNull
  private final ImportNameAdjustment suffixInformation;

  /**
   * Matches the XML fallbacks: all flags false and both adjustments NONE.
   */
  public SplitImportOptions() {
    this(false, false, false, false, ImportNameAdjustment.NONE, ImportNameAdjustment.NONE);
  }

  /**
   * Missing attributes fall back to false and key 0, which is NONE; an unknown key makes
   * ImportNameAdjustment.of throw IllegalStateException. The read adjustments are stored without
   * resolveAdjustment.
   */
  public SplitImportOptions(LNElement xmlElement) {
    this.enableSplitImports = XMLUtil.getBoolean(xmlElement, "enableSplitImports", false);
    this.categorizeImports = XMLUtil.getBoolean(xmlElement, "categorizeImports", false);
    this.useFolders = XMLUtil.getBoolean(xmlElement, "useFolders", false);
    this.adjustImportedName = XMLUtil.getBoolean(xmlElement, "adjustImportedName", false);
    this.prefixInformation = ImportNameAdjustment.of(XMLUtil.getInteger(xmlElement, "prefixInformation", 0));
    this.suffixInformation = ImportNameAdjustment.of(XMLUtil.getInteger(xmlElement, "suffixInformation", 0));
  }

  /**
   * Stores the arguments as given and applies none of the reset or resolveAdjustment rules of the
   * with-methods.
   */
  public SplitImportOptions(boolean enableSplitImports,
                            boolean categorizeImports,
                            boolean useFolders,
                            boolean adjustImportedName,
                            @NotNull ImportNameAdjustment prefixInformation,
                            @NotNull ImportNameAdjustment suffixInformation) {
    this.enableSplitImports = enableSplitImports;
    this.categorizeImports = categorizeImports;
    this.useFolders = useFolders;
    this.adjustImportedName = adjustImportedName;
    this.prefixInformation = prefixInformation;
    this.suffixInformation = suffixInformation;
  }

  public boolean isEnableSplitImports() {
    return enableSplitImports;
  }

  public SplitImportOptions withEnableSplitImports(boolean enableSplitImports) {
    if (enableSplitImports == this.enableSplitImports) {
      return this;
    }
    // Turning on keeps the other settings, while turning off resets all of them, e.g. (true, true,
    // true, true, YEAR, PERIOD) becomes the default state.
    return enableSplitImports
        ? new SplitImportOptions(true, categorizeImports, useFolders, adjustImportedName, prefixInformation, suffixInformation)
        : new SplitImportOptions(false, false, false, false, ImportNameAdjustment.NONE, ImportNameAdjustment.NONE);
  }

  public boolean isCategorizeImports() {
    return categorizeImports;
  }

  public SplitImportOptions withCategorizeImports(boolean categorizeImports) {
    if (categorizeImports == this.categorizeImports) {
      return this;
    }
    // Both adjustments are re-checked against the new flag: switching categorization on turns a
    // NAME_OF_REPORTING_ENTITY prefix into NONE, and switching it off turns a CATEGORY suffix into
    // NONE.
    return new SplitImportOptions(enableSplitImports,
        categorizeImports,
        useFolders,
        adjustImportedName,
        resolveAdjustment(categorizeImports, prefixInformation),
        resolveAdjustment(categorizeImports, suffixInformation));
  }

  public boolean isUseFolders() {
    return useFolders;
  }

  public SplitImportOptions withUseFolders(boolean useFolders) {
    if (useFolders == this.useFolders) {
      return this;
    }
    return new SplitImportOptions(enableSplitImports, categorizeImports, useFolders, adjustImportedName, prefixInformation, suffixInformation);
  }

  public boolean isAdjustImportedName() {
    return adjustImportedName;
  }

  public SplitImportOptions withAdjustImportedName(boolean adjustImportedName) {
    if (adjustImportedName == this.adjustImportedName) {
      return this;
    }
    // Switching name adjustment off sets both adjustments to NONE; switching it on keeps whatever
    // adjustments are currently stored.
    return new SplitImportOptions(enableSplitImports,
        categorizeImports,
        useFolders,
        adjustImportedName,
        adjustImportedName ? prefixInformation : ImportNameAdjustment.NONE,
        adjustImportedName ? suffixInformation : ImportNameAdjustment.NONE);
  }

  @NotNull
  public ImportNameAdjustment getPrefixInformation() {
    return prefixInformation;
  }

  public SplitImportOptions withPrefixInformation(@NotNull ImportNameAdjustment prefixInformation) {
    // Identity comparison is enough for enum constants. The new prefix is resolved against the
    // current categorize flag, so CATEGORY given while categorization is off is stored as NONE.
    if (prefixInformation == this.prefixInformation) {
      return this;
    }
    return new SplitImportOptions(enableSplitImports,
        categorizeImports,
        useFolders,
        adjustImportedName,
        resolveAdjustment(categorizeImports, prefixInformation),
        suffixInformation);
  }

  @NotNull
  public ImportNameAdjustment getSuffixInformation() {
    return suffixInformation;
  }

  public SplitImportOptions withSuffixInformation(ImportNameAdjustment suffixInformation) {
    if (suffixInformation == this.suffixInformation) {
      return this;
    }
    return new SplitImportOptions(enableSplitImports,
        categorizeImports,
        useFolders,
        adjustImportedName,
        prefixInformation,
        resolveAdjustment(categorizeImports, suffixInformation));
  }

  /**
   * Writes each field under the same attribute name the XML constructor reads, with adjustments
   * written as their persistent keys.
   */
  public LNElement getXMLElement(String tagName) {
    LNElement splitImportElement = new LNElement(tagName);
    splitImportElement.setAttribute("enableSplitImports", XMLUtil.toString(this.enableSplitImports));
    splitImportElement.setAttribute("categorizeImports", XMLUtil.toString(this.categorizeImports));
    splitImportElement.setAttribute("useFolders", XMLUtil.toString(this.useFolders));
    splitImportElement.setAttribute("adjustImportedName", XMLUtil.toString(this.adjustImportedName));
    splitImportElement.setAttribute("prefixInformation", XMLUtil.toString(this.prefixInformation.getPersistentKey()));
    splitImportElement.setAttribute("suffixInformation", XMLUtil.toString(this.suffixInformation.getPersistentKey()));
    return splitImportElement;
  }

  /**
   * Returns NONE for the one adjustment the flag excludes (NAME_OF_REPORTING_ENTITY with
   * categorization on, CATEGORY with it off) and returns any other adjustment unchanged.
   */
  private static ImportNameAdjustment resolveAdjustment(boolean isCategorizeImports, ImportNameAdjustment adjustment) {
    if ((isCategorizeImports && adjustment == ImportNameAdjustment.NAME_OF_REPORTING_ENTITY)
        || (!isCategorizeImports && adjustment == ImportNameAdjustment.CATEGORY)) {
      return ImportNameAdjustment.NONE;
    }
    return adjustment;
  }
}

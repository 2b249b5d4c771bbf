package com.calnolio.adam.shared.rfc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.io.Serializable;

import ln.base_util.StringUtil;

/**
 * Represents an 'informative reference' of an Auftrag.
 */
public class InformativeReference implements Serializable {
  
  /**
   * The reference type
   */
  private final InformativeReferenceType referenceType;
  
  /**
   * The link of the reference, e.g. a URL for an external reference
   */
  private String link;
  
  /**
   * A text that better describes the reference; may be left empty if the 
   * link already provides enough information
   */
  private String text;
  
  /**
   * A cache for the identifiable view of the reference
   */
  private IdentifiableView identifiableView;

  /**
   * Construct a reference of the given type without link and text
   */
  public InformativeReference(InformativeReferenceType referenceType) {
    this.referenceType = referenceType;
  }
  
  /**
   * Construct an InformativeReference of the given type with the
   * provided link and text.
   */
  public InformativeReference(InformativeReferenceType referenceType, String link, String text) {
    this.referenceType = referenceType;
    this.link = link;
    this.text = text;
  }
  
  public InformativeReferenceType getReferenceType() {
    return referenceType;
  }
  
  public String getLink() {
    return link;
  }
  
  public void setLink(String link) {
    this.link = link;
  }
  
  public String getText() {
    return text;
  }
  
  public void setText(String text) {
    this.text = text;
  }
  
  /**
   * ADAM_LINK and FREESTYLE show only the text and ignore the link. For EXTERNAL_LINK, text "Spec"
   * and link "x" give "Spec (x)", and equal values give one copy.
   */
  public String getFullRepresentation() {
    switch (referenceType) {
    case ADAM_LINK:
    case FREESTYLE:
      return text;
    case EXTERNAL_LINK:
      // An empty text falls back to the link, which may itself be empty or null.
      if (StringUtil.isEmpty(text)) {
        return link;
      } else if (StringUtil.isEmpty(link)) {
        return text;
      } else if (text.equals(link)) {
        return text;
      } else {
        return text + " (" + link + ")";
      }
    // Only reached by a constant added later without its own case. A null referenceType fails
    // earlier, at the switch.
    default:
      throw new IllegalStateException("unhandled referenceType: " + referenceType);
    }
  }
  
  @Override
  public String toString() {
    // Prefers the text over the link for every reference type, unlike getFullRepresentation.
    return StringUtil.isEmpty(text) ? link : text;
  }
  
  /**
   * Attach the IdentifiableView for the reference. This is a cache.
   */
  public void setIdentifiableView(IdentifiableView identifiableView) {
    // setLink and setText do not clear this cache, so callers must reattach the view after
    // changing them.
    this.identifiableView = identifiableView;
  }
  
  /**
   * @return Returns the previously attached identifiable view, null if this has not
   * yet happened.   
   */
  public IdentifiableView getIdentifiableView() {
    return this.identifiableView;
  }

}

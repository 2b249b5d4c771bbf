/*
 * Collects the data of one numbered element as a backlog entry: identity fields handled by the
 * parent container plus type, state, numbers, title, category, people lists, references and links.
 * Every setter, including the overridden parent ones, returns this, so a caller can chain the
 * calls in any order after construction. Fields left unset stay null or zero, except the date,
 * which starts as NIL. Most list setters store a copy of the given list, while the auditor and
 * decision maker lists keep the caller's own instance, and every getter hands back the stored
 * object itself.
 */
package com.calnolio.adam.shared.numberedelement;

import com.calnolio.adam.shared.develop.AbstractBackLogEntryContainer;
import com.calnolio.adam.shared.rfc.RFCState;
import com.calnolio.adam.shared.rfc.RFCStateSupplement;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Back-log entry container holding the data of a numbered element
 */
public class NumberedElementBackLogEntryContainer extends AbstractBackLogEntryContainer {

  private IdentifiableView link;

  private UIText type;
  private RFCState state;
  /**
   * Stays zero until setRootElementNumber is called.
   */
  private int rootElementNumber;
  private String title;
  private String category;
  private RFCStateSupplement stateSupplement;
  private IdentifiableView replace;
  /**
   * Starts as NIL so getDate has a non-null value when setDate is never called.
   */
  private Date date = Date.NIL;
  private String remark;

  private List<String> tags;
  private String author;
  private List<String> auditor;
  private List<String> decisionMaker;
  private List<String> coAuthors;
  private List<String> targetGroup;
  private List<String> normativeReferences;
  private List<String> informativeReferences;
  private List<String> audience;
  private int revisionNumber;
  private String language;

  /**
   * The name is cast to NameData for the parent constructor, so a non-null Name that is not also a
   * NameData fails here with a ClassCastException.
   */
  public NumberedElementBackLogEntryContainer (long objectID, Name name, boolean isNew) {
    super(objectID, (NameData) name, isNew);
  }

  /**
   * The only setter here annotated not-null; the value is stored without a check.
   */
  public NumberedElementBackLogEntryContainer setType (@NotNull final UIText type) {
    this.type = type;
    return this;
  }

  /**
   * Stores the state without checking it against the states available for the entry's type.
   */
  public NumberedElementBackLogEntryContainer setState (RFCState state) {
    this.state = state;
    return this;
  }

  /**
   * Overrides the parent setter only to narrow the return type, so chaining can continue with this
   * class's setters.
   */
  @Override
  public NumberedElementBackLogEntryContainer setObjectID (long objectID) {
    super.setObjectID(objectID);
    return this;
  }

  /**
   * Returns the same list instance given to setAuditor, or null if none was set.
   */
  public List<String> getAuditor () {
    return auditor;
  }

  /**
   * Keeps the caller's list instance, unlike the tag and co-author setters, so later changes to
   * that list show up here.
   */
  public NumberedElementBackLogEntryContainer setAuditor (List<String> auditor) {
    this.auditor = auditor;
    return this;
  }

  public List<String> getDecisionMaker () {
    return decisionMaker;
  }

  public NumberedElementBackLogEntryContainer setDecisionMaker (List<String> decisionMaker) {
    this.decisionMaker = decisionMaker;
    return this;
  }

  @Override
  public NumberedElementBackLogEntryContainer setName (Name name) {
    super.setName(name);
    return this;
  }

  @Override
  public NumberedElementBackLogEntryContainer setIsNew (boolean isNew) {
    super.setIsNew(isNew);
    return this;
  }

  public String getCategory () {
    return category;
  }

  public NumberedElementBackLogEntryContainer setCategory (String category) {
    this.category = category;
    return this;
  }

  public NumberedElementBackLogEntryContainer setRootElementNumber (int rootElementNumber) {
    this.rootElementNumber = rootElementNumber;
    return this;
  }

  public NumberedElementBackLogEntryContainer setRevisionNumber (int revisionNumber) {
    this.revisionNumber = revisionNumber;
    return this;
  }

  public NumberedElementBackLogEntryContainer setLanguage (String language) {
    this.language = language;
    return this;
  }

  public NumberedElementBackLogEntryContainer setTitle (String title) {
    this.title = title;
    return this;
  }

  public NumberedElementBackLogEntryContainer setStateSupplement (RFCStateSupplement stateSupplement) {
    this.stateSupplement = stateSupplement;
    return this;
  }

  public NumberedElementBackLogEntryContainer setDate (Date date) {
    this.date = date;
    return this;
  }

  public NumberedElementBackLogEntryContainer setRemark (String remark) {
    this.remark = remark;
    return this;
  }

  /**
   * Copies the list so later changes by the caller do not affect this entry; a null list throws
   * NullPointerException from the ArrayList constructor.
   */
  public NumberedElementBackLogEntryContainer setTags (List<String> tags) {
    this.tags = new ArrayList<>(tags);
    return this;
  }

  public NumberedElementBackLogEntryContainer setAuthor (String author) {
    this.author = author;
    return this;
  }

  public NumberedElementBackLogEntryContainer setCoAuthors (List<String> coAuthors) {
    this.coAuthors = new ArrayList<>(coAuthors);
    return this;
  }

  public NumberedElementBackLogEntryContainer setTargetGroup (List<String> targetGroup) {
    this.targetGroup = new ArrayList<>(targetGroup);
    return this;
  }

  public NumberedElementBackLogEntryContainer setNormativeReferences (List<String> normativeReferences) {
    this.normativeReferences = new ArrayList<>(normativeReferences);
    return this;
  }

  public NumberedElementBackLogEntryContainer setInformativeReferences (List<String> informativeReferences) {
    this.informativeReferences = new ArrayList<>(informativeReferences);
    return this;
  }

  public NumberedElementBackLogEntryContainer setAudience (List<String> audience) {
    this.audience = new ArrayList<>(audience);
    return this;
  }

  /**
   * Returns null until setType has been called, since the constructor leaves the type unset.
   */
  @NotNull
  public UIText getType () {
    return type;
  }

  public RFCState getState () {
    return state;
  }

  public String getLanguage () {
    return language;
  }

  public int getRevisionNumber () {
    return revisionNumber;
  }

  public int getRootElementNumber () {
    return rootElementNumber;
  }

  public String getTitle () {
    return title;
  }

  public RFCStateSupplement getStateSupplement () {
    return stateSupplement;
  }

  public Date getDate () {
    return date;
  }

  public String getRemark () {
    return remark;
  }

  /**
   * Returns the stored copy itself, so changes made through it alter this entry.
   */
  public List<String> getTags () {
    return tags;
  }

  public String getAuthor () {
    return author;
  }

  public List<String> getCoAuthors () {
    return coAuthors;
  }

  public List<String> getTargetGroup () {
    return targetGroup;
  }

  public List<String> getNormativeReferences () {
    return normativeReferences;
  }

  public List<String> getInformativeReferences () {
    return informativeReferences;
  }

  public List<String> getAudience () {
    return audience;
  }

  /**
   * Returns null until setReplace is called.
   */
  public IdentifiableView getReplace () {
    return replace;
  }

  public NumberedElementBackLogEntryContainer setReplace (IdentifiableView replace) {
    this.replace = replace;
    return this;
  }

  public IdentifiableView getLink () {
    return link;
  }

  public NumberedElementBackLogEntryContainer setLink (IdentifiableView link) {
    this.link = link;
    return this;
  }
}

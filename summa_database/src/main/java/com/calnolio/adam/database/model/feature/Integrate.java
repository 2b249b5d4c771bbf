/*
 * A persistent record of one integration run: when it finished, the branch and repository it
 * targeted, who started it, whether it was forced, and the list of Commit objects it joined. It is
 * built from explicit values, read back from an LNElement whose attribute names match what
 * toElement writes, or created by the persistence layer through the LogConstructorElement and
 * InstanceConstructorElement constructors. The persistence layer reads and writes the six fields
 * by index through the _ln_ methods, whose switch cases must stay in step with the index
 * constants, FIELD_COUNT and the field names.
 */
package com.calnolio.adam.database.model.feature;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.time.point.DateTime;
import ln.base_encode.DecodingException;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/** The aggregated joined commits into one branch of a repository. */
@Persistent
public class Integrate extends DefaultPersistentObject implements DefaultObjectGraphMember {

  /**
   * Fields are stored in index order 0 to 5: finishedDate, branchName, repositoryName, startedBy,
   * forceCommit, commits.
   */
  @NotNull private DateTime finishedDate;
  @NotNull private String branchName;
  @NotNull private String repositoryName;
  @NotNull private String startedBy;
  private boolean forceCommit;
  @NotNull private PersistentList<Commit> commits;

  // field index declarations
  private static int FINISHED_DATE_INDEX = 0;
  /**
   * Each index must equal the matching case in the _ln_ switches.
   */
  private static int BRANCH_NAME_INDEX = 1;
  private static int REPOSITORY_NAME_INDEX = 2;
  private static int STARTED_BY_INDEX = 3;
  private static int FORCE_COMMIT_INDEX = 4;
  private static int COMMITS_INDEX = 5;

  // number of fields
  private static int FIELD_COUNT = 6;

  /**
   * Parameter order differs from field order: startedBy comes before branchName and
   * repositoryName.
   */
  Integrate(
      @NotNull DateTime initFinishedDate,
      @NotNull String initStartedBy,
      @NotNull String initBranchName,
      @NotNull String initRepositoryName,
      boolean initForceCommit,
      @NotNull List<Commit> initCommits) {

    // Created before use because the addAll below needs a list to fill; the given commits are
    // added in their order.
    this.commits = new PersistentArrayList<>();

    this.finishedDate = initFinishedDate;
    this.startedBy = initStartedBy;
    this.branchName = initBranchName;
    this.repositoryName = initRepositoryName;
    this.forceCommit = initForceCommit;
    this.commits.addAll(initCommits);
  }

  Integrate(@NotNull LNElement initElem) {

    // Created before the try block so commit children can be appended while decoding.
    this.commits = new PersistentArrayList<>();

    try {
      // A DecodingException from this date is rethrown below as an IllegalStateException, so a
      // malformed element stops construction.
      finishedDate = DateTime.TYPE.decode(initElem.getAttribute("finishedDate"));
      startedBy = initElem.getAttribute("startedBy");
      branchName = initElem.getAttribute("branchName");
      repositoryName = initElem.getAttribute("repositoryName");
      // Boolean.valueOf gives true only for "true" in any letter case; any other text, or a
      // missing attribute read as null, gives false.
      forceCommit = Boolean.valueOf(initElem.getAttribute("forceCommit"));
      // Each Commit child element becomes one Commit, kept in document order.
      initElem.getChildren("Commit").stream().map(Commit::new).forEach(commits::add);
    } catch (DecodingException ex) {
      throw new IllegalStateException("snh: Can't decode: " + ex.getMessage(), ex);
    }
  }

  @NotNull
  DateTime getFinishedDate() {
    return finishedDate;
  }

  @NotNull
  String getBranchName() {
    return branchName;
  }

  @NotNull
  String getRepositoryName() {
    return repositoryName;
  }

  @NotNull
  String getStartedBy() {
    return startedBy;
  }

  boolean isForceCommit() {
    return forceCommit;
  }

  @NotNull
  PersistentList<Commit> getCommits() {
    // Returns the stored list itself, so changes through it alter this record.
    return commits;
  }

  @NotNull
  LNElement toElement(String elementName) {
    final LNElement elem = new LNElement(elementName);

    // the finished timestamp
    elem.setAttribute("finishedDate", finishedDate.encode());
    // the branch name
    elem.setAttribute("branchName", branchName);
    // the repository name
    elem.setAttribute("repositoryName", repositoryName);
    // who created the integrate
    elem.setAttribute("startedBy", startedBy);
    // was it forced?
    elem.setAttribute("forceCommit", String.valueOf(forceCommit));
    // the commits
    commits.stream().map(commit -> commit.toXml("Commit")).forEach(elem::addChild);
    return elem;
  }

  public Object _ln_getFieldValue(int fieldIndex) {
    switch (fieldIndex) {
      case 0:
        return finishedDate;
      case 1:
        return branchName;
      case 2:
        return repositoryName;
      case 3:
        return startedBy;
      case 4:
        // The primitive is boxed to a Boolean for the generic return type.
        return forceCommit;
      case 5:
        return commits;
      default:
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }
  }

  public void _ln_setFieldValue(int fieldIndex, Object newValue) {
    switch (fieldIndex) {
      case 0:
        finishedDate = (DateTime) newValue;
        break;
      case 1:
        branchName = (String) newValue;
        break;
      case 2:
        repositoryName = (String) newValue;
        break;
      case 3:
        startedBy = (String) newValue;
        break;
      case 4:
        // Unboxing means a null value for this index throws a NullPointerException.
        forceCommit = (Boolean) newValue;
        break;
      case 5:
        // Unchecked cast; the value must be a PersistentList of Commit or later reads fail.
        commits = (PersistentList<Commit>) newValue;
        break;
      default:
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }
  }

  @Override
  public int _ln_getFieldCount() {
    // Six fields, matching indices 0 to 5 in every switch.
    return FIELD_COUNT;
  }

  @Override
  public String _ln_getFieldName(int fieldIndex) {
    switch (fieldIndex) {
      case 0:
        return "finishedDate";
      case 1:
        return "branchName";
      case 2:
        return "repositoryName";
      case 3:
        return "startedBy";
      case 4:
        return "forceCommit";
      case 5:
        return "commits";
      default:
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }
  }

  @Override
  public boolean _ln_isSwappedField(int fieldIndex) {
    // No field of this class is swapped, so the swap read and write paths below are not selected
    // for any of them.
    switch (fieldIndex) {
      case 0:
        return false;
      case 1:
        return false;
      case 2:
        return false;
      case 3:
        return false;
      case 4:
        return false;
      case 5:
        return false;
      default:
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }
  }

  private Object readField(int fieldIndex, Transaction trans) {
    // Plain fields go through the transaction's change manager at their own index, with no offset.
    return _ln_getChangeManager(trans)
        .getFieldValue(this, fieldIndex + 0, trans);
  }

  private void writeField(Object newValue, int fieldIndex, Transaction trans) {
    _ln_getChangeManager(trans)
        .setFieldValue(this, fieldIndex + 0, newValue, trans);
  }

  private Object readSwapField(int fieldIndex, Transaction trans) {
    // Swap fields are addressed after the superclass's fields by adding its field count, unlike
    // readField.
    return trans.readSwapData(this, fieldIndex + super._ln_getFieldCount());
  }

  private void writeSwapField(Object newValue, int fieldIndex, Transaction trans) {
    trans.writeSwapData(
        this, fieldIndex + super._ln_getFieldCount(), (Data) newValue);
  }

  /**
   * Persistence-layer constructors delegate wholly to the superclass and assign none of this
   * class's fields here.
   */
  public Integrate(LogConstructorElement e) {
    super(e);
  }

  public Integrate(InstanceConstructorElement e) {
    super(e);
  }
}

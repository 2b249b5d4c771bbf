/*
 * Stores a newsletter as a persistent tree node whose eleven own fields follow those of
 * DescriptionNode; readField and writeField reach them through the current transaction's change
 * manager by adding the parent's field count to the local index. The no-argument constructor seeds
 * the sent flag and the receiver set, and the XML constructor reads back what fillXMLElement2
 * writes. The edit panel exchanges values through getPanelData and setPanelData, where upload keys
 * replace the three stored files through the model file manager. newsletterSent records the
 * sending, killing the node deletes its files, and copying is refused.
 */
package com.calnolio.adam.database.model.newsletter;

import com.calnolio.adam.database.model.sales.ContactAction;
import com.calnolio.adam.database.model.sales.PersistentContactFilterData;
import com.calnolio.adam.shared.ContactFilterData;
import com.calnolio.adam.shared.NewsletterContainer;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.identifiable.database.model.util.modelfile.ModelFile;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.tree.DescriptionNode;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import ln.base_data.exception.LNIOException;
import ln.base_data.i18n.UIText;
import ln.base_data.time.point.UTC;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A newsletter: subject, sender address, the text and the HTML version as uploaded files, an
 * optional attachment, the filter choosing its receivers and, once sent, who sent it when to whom.
 */
public class Newsletter extends DescriptionNode implements ContactAction, DefaultObjectGraphMember {

	/**
	 * Handed to DPSectionJavaClassNameInfo.create in getDPSectionJavaClassNames.
	 */
	private static final String[] DP_SECTION_CLASS_NAMES = {"com.calnolio.adam.client.sections.newsletter.NewsletterDPSection"};

	/**
	 * SENT and RECEIVERS are written at once because isSent unboxes the stored Boolean and
	 * getPanelData and newsletterSent use the receiver set directly; the other own fields are not
	 * written here.
	 */
	public Newsletter() {
		super();
		Transaction t = Transaction.current();
		writeField(false, SENT, t);
		writeField(new PersistentHashSet<Long>(), RECEIVERS, t);
	}

	/** Reads what fillXMLElement2 wrote. */
	public Newsletter(@NotNull LNElement xml) {
		// An absent attribute or child element gives null, except sent, which falls back to false.
		super(xml);
		Transaction t = Transaction.current();
		writeField(XMLUtil.getString(xml, "subject", null), SUBJECT, t);
		writeField(XMLUtil.getString(xml, "fromEMail", null), FROM_EMAIL, t);
		LNElement filter = xml.getChild("ContactFilter");
		writeField(filter != null ? new PersistentContactFilterData(filter) : null, CONTACT_FILTER, t);
		// Each file element is looked up by the field name at its index, so HTML_FILE (3) reads
		// the child named HTMLNewsletterModelFile, as fillXMLElement2 writes it.
		for (int index : new int[]{HTML_FILE, TEXT_FILE, ATTACHMENT}) {
			LNElement file = xml.getChild(FIELD_NAMES[index]);
			writeField(file != null ? new ModelFile(file) : null, index, t);
		}
		writeField(XMLUtil.getBoolean(xml, "sent", false), SENT, t);
		writeField(XMLUtil.getString(xml, "sendingUser", null), SENDING_USER, t);
		writeField(XMLUtil.getString(xml, "sendingEMail", null), SENDING_EMAIL, t);
		// -1 marks a missing attribute and is stored as null, matching fillXMLElement2, which
		// writes sendingTime only when a time is set.
		long sendingTime = XMLUtil.getLong(xml, "sendingTime", -1L);
		writeField(sendingTime < 0 ? null : UTC.valueOf(sendingTime), SENDING_TIME, t);
		PersistentSet<Long> receivers = new PersistentHashSet<>();
		for (Object o : xml.getChildren("Receiver")) {
			receivers.add(XMLUtil.getLong((LNElement) o, "oid"));
		}
		writeField(receivers, RECEIVERS, t);
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.NEWSLETTER;
	}

	public boolean isSent() {
		return (Boolean) readField(SENT, Transaction.current());
	}

	@Nullable
	public String getSubject() {
		return (String) readField(SUBJECT, Transaction.current());
	}

	/** The receivers it was sent to (unmodifiable). */
	public Set<Long> getReceiverOIDSet() {
		return CollectionUtil.unmodifiableSet(receivers());
	}

	/** The filter choosing the receivers; null where none is set. */
	@Nullable
	public ContactFilterData getContactFilter() {
		// The filter is stored in its persistent wrapper and unwrapped here for callers.
		PersistentContactFilterData filter = (PersistentContactFilterData) readField(CONTACT_FILTER, Transaction.current());
		return filter != null ? filter.getContactFilterData() : null;
	}

	/** The text version; null where none was uploaded. */
	@Nullable
	public RByteTunnel readTextNewsletterModelFile() {
		return read(TEXT_FILE);
	}

	/** The HTML version; null where none was uploaded. */
	@Nullable
	public RByteTunnel readHTMLNewsletterModelFile() {
		return read(HTML_FILE);
	}

	@Nullable
	public ModelFile getAttachement() {
		return file(ATTACHMENT);
	}

	/** The name the attachment is stored under; null without attachment. */
	@Nullable
	public String getAttachementModelFileName() {
		// Each call to getAttachement reads the field again through the current transaction.
		return getAttachement() != null ? getAttachement().getModelFileName() : null;
	}

	/** The name the attachment was uploaded with; null without attachment. */
	@Nullable
	public String getAttachementOriginalName() {
		return getAttachement() != null ? getAttachement().getOriginalName() : null;
	}

	/**
	 * Returns the download key the model file creates; with no HTML file stored, download throws
	 * an LNIOException instead.
	 */
	public String downloadHTMLFile() throws IOException {
		return download(HTML_FILE);
	}

	public String downloadTextFile() throws IOException {
		return download(TEXT_FILE);
	}

	public String downloadAttachmentFile() throws IOException {
		return download(ATTACHMENT);
	}

	/**
	 * Records the sending: sender, time and address only the first time, the receivers every time
	 * (as a set).
	 */
	public void newsletterSent(@NotNull Set<Long> receiverOIDs, @Nullable String sendingEMail) {
		Transaction t = Transaction.current();
		// Only the first call sets the flag, time, user and address; later calls keep them and
		// just add receivers. For example, sending to {1, 2} and then to {2, 3} leaves the
		// receivers {1, 2, 3}, and the panel status counts 3.
		if (!isSent()) {
			writeField(true, SENT, t);
			writeField(UTC.now(), SENDING_TIME, t);
			// Needs a current session with a user, since the sender is taken from it.
			writeField(SessionManager.currentSession().getSessionUser().getName(), SENDING_USER, t);
			writeField(sendingEMail, SENDING_EMAIL, t);
		}
		receivers().addAll(receiverOIDs);
		scheduleModelEditEvent();
	}

	/** Appends the text to the description on a new line. */
	public void addDescription(@NotNull String text) {
		setDescription(getDescription() + '\n' + text);
	}

	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
		// The file entries carry the names the files were uploaded with, not the names they are
		// stored under.
		Map<String, Object> data = super.getPanelData();
		data.put("subject", getSubject());
		data.put("fromEMail", readField(FROM_EMAIL, Transaction.current()));
		data.put("htmlNewsletterFile", originalName(HTML_FILE));
		data.put("textNewsletterFile", originalName(TEXT_FILE));
		data.put("attachement", originalName(ATTACHMENT));
		// no upload is pending when the panel opens; setPanelData uploads where a key comes back
		data.put("htmlNewsletterUploadKey", null);
		data.put("textNewsletterUploadKey", null);
		data.put("attachementUploadKey", null);
		data.put("newsletterContactFilter", getContactFilter());
		UTC sendingTime = (UTC) readField(SENDING_TIME, Transaction.current());
		// Before the first sending the time is UTC.NIL, and the user and address are null.
		data.put("newsletterStatus", new NewsletterContainer.State(isSent(), (String) readField(SENDING_USER, Transaction.current()),
				sendingTime != null ? sendingTime : UTC.NIL, (String) readField(SENDING_EMAIL, Transaction.current()), receivers().size()));
		return data;
	}

	@Override
	public void setPanelData(@NotNull Map<String, Object> data) {
		// A field is written only when its key is present, so a partial map leaves the other
		// fields alone, while a present null value clears the field.
		super.setPanelData(data);
		Transaction t = Transaction.current();
		if (data.containsKey("subject")) {
			writeField(data.get("subject"), SUBJECT, t);
		}
		if (data.containsKey("fromEMail")) {
			writeField(data.get("fromEMail"), FROM_EMAIL, t);
		}
		if (data.containsKey("newsletterContactFilter")) {
			ContactFilterData filter = (ContactFilterData) data.get("newsletterContactFilter");
			writeField(filter != null ? new PersistentContactFilterData(filter) : null, CONTACT_FILTER, t);
		}
		// A missing upload key reads as null and keeps the stored file; a non-null key deletes the
		// old file and stores the uploaded one.
		upload((String) data.get("htmlNewsletterUploadKey"), HTML_FILE);
		upload((String) data.get("textNewsletterUploadKey"), TEXT_FILE);
		upload((String) data.get("attachementUploadKey"), ATTACHMENT);
	}

	@Override
	protected void addToIndex() {
		super.addToIndex();
		// Registers the newsletter in the class index that removeFromIndex clears again.
		SummaIndexManager.current().getNewsletterClassIndex().getOrAdd(this);
	}

	@Override
	protected void removeFromIndex() {
		super.removeFromIndex();
		SummaIndexManager.current().getNewsletterClassIndex().remove(this);
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		// The stored files are deleted through the model file manager before the node itself is
		// killed.
		for (int index : new int[]{HTML_FILE, TEXT_FILE, ATTACHMENT}) {
			replaceFile(null, index);
		}
		super.doKill(hints);
	}

	/** A sent newsletter documents what was sent, so newsletters are not copied. */
	@Override
	public boolean isCopyable() {
		return false;
	}

	@Override
	protected HierarchyElement newInstance(CopyContext context) {
		// Copying is reported as impossible by isCopyable, so reaching this throws instead of
		// building a copy.
		throw new IllegalStateException("newsletters are not copyable");
	}

	@Override
	protected void configureNode(@NotNull CopyContext context, @NotNull Node node) {
		throw new IllegalStateException("newsletters are not copyable");
	}

	@Override
	protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		return DPSectionJavaClassNameInfo.create(DP_SECTION_CLASS_NAMES);
	}

	@Override
	protected void fillXMLElement2(@NotNull LNElement xml) {
		// Optional values are written only when set, so the XML constructor's null defaults
		// restore them; sent is always written.
		super.fillXMLElement2(xml);
		Transaction t = Transaction.current();
		if (getSubject() != null) {
			xml.setAttribute("subject", XMLUtil.toString(getSubject()));
		}
		if (readField(FROM_EMAIL, t) != null) {
			xml.setAttribute("fromEMail", XMLUtil.toString((String) readField(FROM_EMAIL, t)));
		}
		PersistentContactFilterData filter = (PersistentContactFilterData) readField(CONTACT_FILTER, t);
		if (filter != null) {
			xml.addChild(filter.getXMLElement("ContactFilter"));
		}
		for (int index : new int[]{HTML_FILE, TEXT_FILE, ATTACHMENT}) {
			if (file(index) != null) {
				xml.addChild(file(index).getXMLElement(FIELD_NAMES[index]));
			}
		}
		xml.setAttribute("sent", XMLUtil.toString(isSent()));
		if (readField(SENDING_USER, t) != null) {
			xml.setAttribute("sendingUser", XMLUtil.toString((String) readField(SENDING_USER, t)));
		}
		if (readField(SENDING_EMAIL, t) != null) {
			xml.setAttribute("sendingEMail", XMLUtil.toString((String) readField(SENDING_EMAIL, t)));
		}
		if (readField(SENDING_TIME, t) != null) {
			// Stored as epoch milliseconds; the XML constructor turns them back with UTC.valueOf.
			xml.setAttribute("sendingTime", XMLUtil.toString(((UTC) readField(SENDING_TIME, t)).toEpochMillis()));
		}
		// One Receiver element per receiver object ID, read back into a fresh set by the XML
		// constructor.
		for (Long receiver : receivers()) {
			LNElement element = new LNElement("Receiver");
			element.setAttribute("oid", XMLUtil.toString(receiver.longValue()));
			xml.addChild(element);
		}
	}

	@Nullable
	private ModelFile file(int index) {
		return (ModelFile) readField(index, Transaction.current());
	}

	@Nullable
	private String originalName(int index) {
		return file(index) != null ? file(index).getOriginalName() : null;
	}

	@Nullable
	private RByteTunnel read(int index) {
		return file(index) != null ? file(index).readModelFile() : null;
	}

	private String download(int index) throws IOException {
		if (file(index) == null) {
			throw new LNIOException(UIText.DE("Keine Datei vorhanden!"));
		}
		return file(index).createDownloadKey();
	}

	/** A null key keeps the file; else the uploaded file replaces it. */
	private void upload(@Nullable String uploadKey, int index) {
		if (uploadKey != null) {
			// The new file is created from the upload key and tied to this newsletter's object ID.
			replaceFile(ModelRoot.current().getModelFileManager().createModelFile(uploadKey, getObjectID()), index);
		}
	}

	/** Deletes the file held so far; null only deletes. */
	private void replaceFile(@Nullable ModelFile newFile, int index) {
		// Deletes the old file before the field is overwritten. With a null newFile the field ends
		// up null, as doKill relies on.
		if (file(index) != null) {
			ModelRoot.current().getModelFileManager().deleteModelFile(file(index));
		}
		writeField(newFile, index, Transaction.current());
		scheduleModelEditEvent();
	}

	@SuppressWarnings("unchecked")
	private PersistentSet<Long> receivers() {
		return (PersistentSet<Long>) readField(RECEIVERS, Transaction.current());
	}

	public Newsletter(LogConstructorElement element) {
		super(element);
	}

	public Newsletter(InstanceConstructorElement element) {
		super(element);
	}

	// *** ln: 11 fields after those of DescriptionNode
	private static final int SUBJECT = 0;
	private static final int FROM_EMAIL = 1;
	private static final int CONTACT_FILTER = 2;
	private static final int HTML_FILE = 3;
	private static final int TEXT_FILE = 4;
	private static final int ATTACHMENT = 5;
	private static final int SENT = 6;
	private static final int SENDING_USER = 7;
	private static final int SENDING_TIME = 8;
	private static final int SENDING_EMAIL = 9;
	private static final int RECEIVERS = 10;
	/** Field names; those of the files are also their XML element names. */
	private static final String[] FIELD_NAMES = {"subject", "fromEMail", "contactFilter", "HTMLNewsletterModelFile",
			"TextNewsletterModelFile", "AttachmentModelFile", "sent", "sendingUser", "sendingTime", "sendingEMail", "receiverOIDs"};

	/**
	 * Raw storage for the own fields by local index, filled and read only by the _ln_ accessors;
	 * the class's own code goes through readField and writeField.
	 */
	private final Object[] fields = new Object[FIELD_NAMES.length];

	@Override
	public int _ln_getFieldCount() {
		// The parent's field count plus one for each entry of FIELD_NAMES, which has 11.
		return super._ln_getFieldCount() + FIELD_NAMES.length;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		int base = super._ln_getFieldCount();
		// Indexes below the parent's count go to DescriptionNode; the rest are shifted down. With
		// a parent count of 20, for example, index 23 becomes local 3, HTML_FILE.
		return index < base ? super._ln_getFieldValue(index) : fields[own(index - base)];
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			super._ln_setFieldValue(index, value);
		} else {
			fields[own(index - base)] = value;
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		int base = super._ln_getFieldCount();
		return index < base ? super._ln_getFieldName(index) : FIELD_NAMES[own(index - base)];
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_isSwappedField(index);
		}
		// Called only for its range check, which throws on an index past the own fields; none of
		// the own fields is swapped.
		own(index - base);
		return false;
	}

	private static int own(int local) {
		if (local < 0 || local >= FIELD_NAMES.length) {
			throw new IllegalStateException("wrong index: " + local);
		}
		return local;
	}

	private Object readField(int index, Transaction t) {
		// Callers pass the local constants, and the parent's field count is added to reach the
		// global index the change manager uses.
		return _ln_getChangeManager(t).getFieldValue(this, index + super._ln_getFieldCount(), t);
	}

	private void writeField(Object value, int index, Transaction t) {
		_ln_getChangeManager(t).setFieldValue(this, index + super._ln_getFieldCount(), value, t);
	}
}

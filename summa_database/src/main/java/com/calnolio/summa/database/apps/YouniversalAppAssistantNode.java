package com.calnolio.summa.database.apps;

import com.calnolio.document.locale.Locale;
import com.calnolio.document.locale.TranslatableString;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.sarah.database.apps.AppFactory;
import com.calnolio.sarah.database.apps.DefaultBlueprint;
import com.calnolio.sarah.database.apps.PersistentIDEFileHeader;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.communication.servlet.imdb.AppsServlet.AppState;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.MessageType;
import com.calnolio.summa.database.model.multidimensional.ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaKeys.DPSectionParams.AssistantNodeDPSection;
import com.calnolio.summa.shared.autoexecute.SimpleAssistantAutoExecutionContext;
import com.calnolio.summa.shared.autoexecute.YouniversalAppAssistantContainer;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An assistant whose program is an app of the platform, given by its program ID: the app is
 * installed from the standard blueprint with that ID, and the node knows when that blueprint got a
 * newer program than the one installed. It keeps its configuration (the assistant model as bytes)
 * and the hints and warnings of its last run as translatable texts.
 */
public class YouniversalAppAssistantNode extends ScriptProgramNode {

	private String programId;
	/** The program file of the blueprint when the app was installed; null before installApp. */
	@Nullable
	private String installedProgramFile;
	/** The assistant model as bytes; null until configured. */
	@Nullable
	private byte[] configurationData;
	@NotNull
	private TranslatableTypeMessages translatableMessages;

	/** The app is installed by installApp once the node is in its tree. */
	public YouniversalAppAssistantNode(@NotNull String programId, @NotNull Name name) {
		super(name.stringValue());
		this.programId = programId;
		this.translatableMessages = new TranslatableTypeMessages();
	}

	public YouniversalAppAssistantNode(@NotNull LNElement xml) {
		super(xml);
		this.programId = XMLUtil.getStringOrNull(xml, "programID");
		this.installedProgramFile = XMLUtil.getStringOrNull(xml, "installedProgramFile");
		final String configuration = XMLUtil.getStringOrNull(xml, "configurationData");
		this.configurationData = configuration == null ? null : Base64.getDecoder().decode(configuration);
		this.translatableMessages = new TranslatableTypeMessages();
		final LNElement messagesXml = xml.getChild("TranslatableTypeMessages");
		if (messagesXml != null) {
			translatableMessages.fromElement(messagesXml);
		}
	}

	/** An empty node below the parent, to be filled with the values of the node it copies. */
	protected YouniversalAppAssistantNode(@NotNull Node parent) {
		super(parent);
		this.translatableMessages = new TranslatableTypeMessages();
	}

	/**
	 * Installs the app of the standard blueprint with the program ID.
	 *
	 * @throws IllegalStateException if the app is installed already or no blueprint has the ID
	 */
	public void installApp() {
		if (getApp() != null) {
			throw new IllegalStateException("the app of " + getNameAsString() + " is installed already");
		}
		final DefaultBlueprint blueprint = findBlueprint();
		setApp(AppFactory.create(this, () -> blueprint));
		getDescriptionSupport().setMediaDocument(blueprint.getBlueprintDescription());
		installedProgramFile = blueprint.getProgramFileName();
	}

	/** Marks the installed app as ready to run. */
	public void runFinalization() {
		if (getApp() == null) {
			throw new IllegalStateException("the app of " + getNameAsString() + " is not installed");
		}
		setAppState(AppState.INITIALIZED);
		scheduleEditEventsOnParents();
	}

	/** Whether the blueprint of the installed app holds another program than the one installed. */
	public boolean hasNewVersion() {
		return getApp() != null && getApp().getBlueprint() != null
				&& !getApp().getBlueprint().getProgramFileName().equals(installedProgramFile);
	}

	/**
	 * The assistant model as bytes.
	 *
	 * @throws IllegalStateException if the assistant is not configured yet
	 */
	@NotNull
	public byte[] getConfigurationData() {
		if (configurationData == null) {
			throw new IllegalStateException("the assistant " + getNameAsString() + " is not configured yet");
		}
		return configurationData.clone();
	}

	public void setConfigurationData(@NotNull byte[] configurationData) {
		this.configurationData = configurationData.clone();
		scheduleModelEditEvent();
	}

	public void addTextForMessageType(@NotNull TranslatableString text, @NotNull MessageType messageType) {
		translatableMessages.addMessage(messageType, text);
		scheduleModelEditEvent();
		scheduleEditEventsOnParents();
	}

	/** The translatable hints and warnings by type, as a copy. */
	@NotNull
	public Map<MessageType, List<TranslatableString>> getTranslatableMessages() {
		return translatableMessages.getMessages();
	}

	@Override
	public void clearWarningsAndHints() {
		super.clearWarningsAndHints();
		if (!translatableMessages.isEmpty()) {
			translatableMessages.clear();
			scheduleModelEditEvent();
			scheduleEditEventsOnParents();
		}
	}

	/** The graver of the states of the plain and the translatable messages. */
	@Override
	public ConfigurationState getCurrentConfigurationState() {
		final ConfigurationState own = translatableMessages.getConfigurationState();
		final ConfigurationState plain = super.getCurrentConfigurationState();
		return own.ordinal() > plain.ordinal() ? own : plain;
	}

	@NotNull
	@Override
	public Map<String, Object> getPanelData() {
		final Map<String, Object> data = super.getPanelData();
		data.put(AssistantNodeDPSection.APP_ID, programId);
		data.put(AssistantNodeDPSection.ASSISTANT_MODEL_BYTE_ARRAY, configurationData);
		data.put("hasNewVersion", hasNewVersion());
		data.put("warnings", withTranslatableTexts((List<Text>) data.get("warnings"), MessageType.WARNING));
		data.put("hints", withTranslatableTexts((List<Text>) data.get("hints"), MessageType.HINT));
		return data;
	}

	/** The plain texts, then the translatable ones of the type in the user interface's document language (else English, else the first given). */
	@NotNull
	private List<Text> withTranslatableTexts(@NotNull List<Text> plainTexts, @NotNull MessageType messageType) {
		final String language = UILocaleManager.getUILocale().getDocumentLanguageTag();
		final List<Text> texts = new ArrayList<>(plainTexts);
		for (TranslatableString text : translatableMessages.getMessages().getOrDefault(messageType, List.of())) {
			texts.add(Text.valueOf(text.get(language) != null ? text.get(language) : Locale.translate_en(text)));
		}
		return texts;
	}

	/** Besides the common values, the assistant model's bytes set the configuration. */
	@Override
	public void setPanelData(Map<String, Object> data) {
		super.setPanelData(data);
		if (data.get(AssistantNodeDPSection.ASSISTANT_MODEL_BYTE_ARRAY) instanceof byte[]) {
			setConfigurationData((byte[]) data.get(AssistantNodeDPSection.ASSISTANT_MODEL_BYTE_ARRAY));
		}
	}

	/** The app, configuration and the group, time level and months of the consolidated statement the assistant runs in. */
	@Override
	public SimpleAssistantAutoExecutionContext.NodeContainer getAutoExecutionNodeContainer() {
		final ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode statement = getParentConsolidatableStatementNode();
		return new YouniversalAppAssistantContainer(createIdentifiableView(), programId, null, getApp() == null,
				statement.getPersistentGroup().getObjectID(), statement.getTimeLevel().getObjectID(), statement.getMonthRange(), getConfigurationData());
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.YOUNIVERSAL_APP_ASSISTANT_NODE;
	}

	@Override
	public HierarchyElement newInstance(@NotNull CopyContext copyContext) {
		return new YouniversalAppAssistantNode((Node) copyContext.getNewParent());
	}

	@Override
	public void configureNode(@NotNull CopyContext copyContext, @NotNull Node nodeToBeConfigured) {
		super.configureNode(copyContext, nodeToBeConfigured);
		final YouniversalAppAssistantNode copy = (YouniversalAppAssistantNode) nodeToBeConfigured;
		copy.programId = programId;
		copy.installedProgramFile = installedProgramFile;
		copy.configurationData = configurationData == null ? null : configurationData.clone();
	}

	@Override
	protected void fillXMLElement2(LNElement parent) {
		super.fillXMLElement2(parent);
		parent.setAttribute("programID", programId);
		parent.setAttribute("installedProgramFile", installedProgramFile);
		if (configurationData != null) {
			parent.setAttribute("configurationData", Base64.getEncoder().encodeToString(configurationData));
		}
		parent.addChild(translatableMessages.toElement("TranslatableTypeMessages"));
	}

	@Override
	protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		return DPSectionJavaClassNameInfo.create(SummaKeys.DPSections.YOUNIVERSAL_APP_ASSISTANT_NODE_DPSECTION);
	}

	/** The standard blueprint whose program has the ID (raw or URL-encoded). */
	@NotNull
	private DefaultBlueprint findBlueprint() {
		for (FolderElement child : SummaRoot.current().getApps().getStandardBlueprintRootFolder().getChildren()) {
			if (child instanceof DefaultBlueprint) {
				final PersistentIDEFileHeader.ProgramID id = ((DefaultBlueprint) child).getIDEFileHeader().getProgramID();
				if (id.stringValue().equals(programId) || id.urlEncoded().equals(programId)) {
					return (DefaultBlueprint) child;
				}
			}
		}
		throw new IllegalStateException("no app with the program ID " + programId);
	}
}

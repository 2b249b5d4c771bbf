package com.calnolio.sarah.shared;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.shared.state.StateTypeInterface;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

/**
 * Constants shared by client and server.
 */
public final class SarahKeys {

	private SarahKeys() {
	}

	/** The attribute that marks the dimension elements an outside GMT system queries. */
	public static final class GMT {

		public static final String GMT_ATTRIBUTE_NAME = "GMT";
		public static final String GMT_ATTRIBUTE_KEY = "GMT_KEY";

		private GMT() {
		}
	}

	public static final class DPSectionParams {

		private DPSectionParams() {
		}

		public static final class WelcomeDPSection {

			private WelcomeDPSection() {
			}

			public static final UIName NAME = UIName.DE("Willkommen");
		}

		/** The configuration of the logging of the client and of the server. */
		public static final class ConfigLoggingDPSection {

			private ConfigLoggingDPSection() {
			}

			/** Names the logging of the client. */
			public static final UIText CLIENT_LABEL = UIText.DE("Client");
			/** Names the logging of the server. */
			public static final UIText SERVER_LABEL = UIText.DE("Server");
		}
	}

	/** Texts of the change event report. */
	public static final class ChangeEvent {

		private ChangeEvent() {
		}

		/** The category of changes of users, as the result table shows it. */
		public static final UIText USER_LABEL = UIText.DE("Benutzer");
		/** The category of changes of user groups, as the result table shows it. */
		public static final UIText USER_GROUP_LABEL = UIText.DE("Benutzergruppe");
	}

	public static final class Constants {

		private Constants() {
		}

		/**
		 * The state checks of this module.
		 */
		public enum StateType implements StateTypeInterface {

			ScheduledTasks {
				@Nullable
				public HelpID getHelpID() {
					return HelpID.create("StateDPSection_ScheduledTasks");
				}

				public UIText createErrorStateHeadline() {
					return UIText.DE("Folgende geplante Aktionen sind fehlgeschlagen oder stehen noch aus:");
				}

				public UIText createOkStateHeadline() {
					return UIText.DE("Sämtliche geplanten Aktionen wurden erfolgreich ausgeführt.");
				}

				public UIName getFolderName() {
					return UIName.DE("Geplante Aktionen");
				}
			}
		}

		/**
		 * The states of a scheduled (delayed) task.
		 */
		public enum ScheduledTaskState {
			SCHEDULED,
			RESCHEDULED,
			SUCCEEDED,
			SUCCEEDED_WITH_INFO,
			WARN,
			FAILED;

			/** Whether the task has run (successfully or not); scheduled and warned tasks are still waiting. */
			public boolean isExecuted() {
				return this == SUCCEEDED || this == SUCCEEDED_WITH_INFO || this == FAILED;
			}
		}
	}
}

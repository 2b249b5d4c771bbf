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

	public static final class DPSectionParams {

		private DPSectionParams() {
		}

		public static final class WelcomeDPSection {

			private WelcomeDPSection() {
			}

			public static final UIName NAME = UIName.DE("Willkommen");
		}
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
			FAILED
		}
	}
}

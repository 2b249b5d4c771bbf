package com.calnolio.summa.client.fi.fi_currency2.gui.workspace.toolbar;

import com.calnolio.http.client.ClientException;
import com.calnolio.http.client.Request;
import com.calnolio.http.client.Response;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JTextField;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Downloads the daily reference rates of the European Central Bank as CSV. The address of the CSV
 * file is a setting of the user (kept in the user preferences, no default); the file has a header
 * line "Date,USD,JPY,..." and one line per day "2024-01-31,1.0837,161.24,...", rates in units of
 * the currency per EUR.
 */
final class EZBConnector {

	static final Data EZB_PROXY_ERROR_MESSAGE = UIText.DE(
			"Die Wechselkurse konnten nicht von der Europäischen Zentralbank abgefragt werden. Bitte prüfen Sie die Adresse und die Web-Proxy-Einstellungen.");

	private static final String ADDRESS_PREFERENCE = "ezbRatesAddress";

	private final JTextField addressField;

	/** @param uiContext the context of the dialog the connector's field is shown in */
	EZBConnector(@NotNull UIContext uiContext) {
		this.addressField = new JTextField(preferences().get(ADDRESS_PREFERENCE, ""), 40);
	}

	/** Adds the field for the address of the CSV file in the given row. */
	void fillLayout(@NotNull FormLayout formLayout, int row) {
		formLayout.add(0, row, new LNLabel(UIText.DE("Adresse der Kursdatei (CSV):")));
		formLayout.add(1, row, addressField, FormLayout.HORIZONTAL_FILL);
	}

	/**
	 * Downloads the CSV file and gives its days within the month range, in file order. The address
	 * entered is kept as the setting for the next time.
	 *
	 * @throws ClientException    if the service can't be reached or answers with an error
	 * @throws IOException        if no address is set or the file can't be read
	 * @throws URISyntaxException if the address is no valid URI
	 */
	@NotNull
	Iterator<CSVLineContainer> getResult(@NotNull MonthRange range) throws ClientException, IOException, URISyntaxException {
		String address = addressField.getText().trim();
		if (address.isEmpty()) {
			throw new IOException("Es ist keine Adresse der Kursdatei eingetragen.");
		}
		URI uri = new URI(address);
		preferences().put(ADDRESS_PREFERENCE, address);

		try (Response response = Request.GET(uri).header("Accept", "text/csv").sendAndWait()) {
			if (response.statusCode() < 200 || response.statusCode() >= 300) {
				throw new ClientException(ClientException.Reason.UNEXPECTED_RESPONSE,
						"GET " + uri + " answered with status " + response.statusCode(), null);
			}
			return parse(response.bodyAsString(StandardCharsets.UTF_8), range).iterator();
		}
	}

	/** Reads the lines of the days within the range; blank rates are left out of a day's map. */
	@NotNull
	static List<CSVLineContainer> parse(@NotNull String csv, @NotNull MonthRange range) throws IOException {
		List<CSVLineContainer> result = new ArrayList<>();
		String[] header = null;
		int lineNumber = 0;
		for (String line : csv.split("\\r?\\n")) {
			lineNumber++;
			if (line.isBlank()) {
				continue;
			}
			String[] cells = line.split(",", -1);
			if (header == null) {
				header = cells;
				continue;
			}
			LocalDate day;
			try {
				day = LocalDate.parse(cells[0].trim());
			} catch (DateTimeParseException e) {
				throw new IOException("line " + lineNumber + ": no date '" + cells[0].trim() + "'", e);
			}
			if (!range.contains(Month.create(day.getYear(), day.getMonthValue()))) {
				continue;
			}
			Map<String, String> rates = new LinkedHashMap<>();
			for (int i = 1; i < cells.length && i < header.length; i++) {
				String currency = header[i].trim();
				String rate = cells[i].trim();
				if (!currency.isEmpty() && !rate.isEmpty()) {
					rates.put(currency, rate);
				}
			}
			result.add(new CSVLineContainer(Date.valueOf(day), rates));
		}
		if (header == null) {
			throw new IOException("the rate file is empty");
		}
		return result;
	}

	private static Preferences preferences() {
		return Preferences.userNodeForPackage(EZBConnector.class);
	}

	/** One day of the CSV file: the rate text per currency code. */
	static final class CSVLineContainer {

		private final Date day;
		private final Map<String, String> data;

		CSVLineContainer(@NotNull Date day, @NotNull Map<String, String> data) {
			this.day = day;
			this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
		}

		@NotNull
		Date getDay() {
			return day;
		}

		@NotNull
		Map<String, String> getData() {
			return data;
		}

		@Override
		public String toString() {
			return day + " " + data;
		}
	}
}

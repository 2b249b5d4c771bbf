/*
 * Splits one source SuSaImport into several new imports, one per split key. The key is the
 * category when categorization is on and a category is given, and otherwise the financial area.
 * Imports are created lazily on the first lookup by getImportName or getMasterCapable; each copies
 * the source's settings and is filed in the target folder or in a per-company subfolder.
 * registerCompanyName records which companies belong to each key, and finalizeImports writes those
 * companies into each new import's parser context and finishes it. setBookingPeriod has to run
 * before the first lookup, because creation and naming read the booking period.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.database.model.master_slave.MasterCapable;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.susaimport.bookinghelper.DataImportBookingContext;
import com.calnolio.summa.shared.parsers.lnscript.ImportNameAdjustment;
import com.calnolio.summa.shared.parsers.lnscript.SplitImportOptions;
import com.calnolio.summa.shared.parsers.util.ImportContextXmlAccess;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.time.interval.MonthInterval;
import ln.base_data.time.period.Months;
import ln.base_data.time.point.Month;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.FormatUtil;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImportSplitDataImportBookingContext implements DataImportBookingContext
{
	private final SuSaImport sourceImport;
	private final ImportFolder targetFolder;
	private final SplitImportOptions splitOptions;

	/**
	 * New imports per split key, filled lazily by createImport.
	 */
	private final Map<SplitImportKey, SuSaImport> importsByKey = new HashMap<>();
	/**
	 * Reverse index used to reject a company that shows up under two different keys.
	 */
	private final Map<String, SplitImportKey> keyByCompany = new HashMap<>();
	private final Map<SplitImportKey, Set<String>> companiesByKey = new HashMap<>();
	/**
	 * Subfolders of the target folder by name, seeded from existing children and extended by
	 * createFolder, so each company name maps to at most one folder.
	 */
	private final Map<String, ImportFolder> foldersByName = new HashMap<>();

	/**
	 * Both stay null until setBookingPeriod runs; bookingInterval holds the same range as a
	 * MonthInterval and is used for naming.
	 */
	private MonthRange bookingPeriod;
	private MonthInterval bookingInterval;

	public ImportSplitDataImportBookingContext(@NotNull SuSaImport sourceImport, @NotNull ImportFolder targetFolder)
	{
		this.sourceImport = sourceImport;
		this.targetFolder = targetFolder;
		// Precondition: the source's data source must be a SplittableDataSource, or this cast
		// fails.
		this.splitOptions = ((SplittableDataSource)sourceImport.getDataSource()).splitImportOptions();

		for (FolderElement folderElement : (List<FolderElement>) (List) targetFolder.getChildren())
		{
			if(folderElement instanceof ImportFolder)
			{
				// Only direct child folders are indexed; if names repeat, the first folder found
				// is kept.
				foldersByName.putIfAbsent(folderElement.getName().stringValue(), (ImportFolder) folderElement);
			}
		}
	}

	@Override
	public void setBookingPeriod(@NotNull MonthRange p_bookingPeriod)
	{
		this.bookingPeriod = p_bookingPeriod;
		this.bookingInterval = toMonthInterval(p_bookingPeriod);
	}

	@Override
	public Name getImportName(@NotNull FinancialArea p_area, @Nullable String p_category, @Nullable String p_company)
	{
		SplitImportKey key = SplitImportKey.keyFor(p_area, p_category, splitOptions);
		// The import for a key is created on the first call, named from that call's arguments, and
		// reused for later calls with the same key; the returned name comes from the new import's
		// own getImportName.
		return importsByKey.computeIfAbsent(key, importKey -> createImport(p_area, p_category, p_company))
			.getImportName(p_area, p_category, p_company);
	}

	@Override
	@NotNull
	public MasterCapable getMasterCapable(@NotNull FinancialArea p_area, @Nullable String p_category, @Nullable String p_company)
	{
		SplitImportKey key = SplitImportKey.keyFor(p_area, p_category, splitOptions);
		// Uses the same cache as getImportName, so both resolve to the same import for a given
		// area and category.
		return importsByKey.computeIfAbsent(key, importKey -> createImport(p_area, p_category, p_company));
	}

	@Override
	@Nullable
	public PersistentMediaDocument getPersistentDescriptionDocument()
	{
		return sourceImport.getPersistentDescriptionDocument();
	}

	@Override
	public void registerCompanyName(@NotNull FinancialArea area, @Nullable String category, @Nullable String companyName)
	{
		SplitImportKey key = SplitImportKey.keyFor(area, category, splitOptions);
		// The company is added to the key's set before the conflict check, so it stays there even
		// when the exception below is thrown.
		companiesByKey.computeIfAbsent(key, importKey -> new HashSet<>()).add(companyName);

		SplitImportKey previous = keyByCompany.put(companyName, key);
		// Registering the same company again under the same key is allowed; only a different key
		// fails.
		if (previous != null && !previous.equals(key))
		{
			throw new IllegalStateException("Company " + companyName + " was already associated to the SuSu import with the key "
				+ previous + ", the new key was " + key + "!");
		}
	}

	/**
	 * Must run after all companies are registered. An import whose key has none makes the throwing
	 * computeIfAbsent abort the whole pass, so imports not yet visited stay unfinished.
	 */
	void finalizeImports()
	{
		importsByKey.forEach((key, suSaImport) -> {
			try
			{
				// Each import starts from a fresh parse of the source's parser context, so only
				// its own key's companies are added.
				ImportContextXmlAccess xmlAccess = new ImportContextXmlAccess(sourceImport.getSuSaParserImportContext());
				companiesByKey.computeIfAbsent(key, companiesKey -> {
					throw new IllegalStateException("Import with key " + key + " has no companies associated to it!");
				}).forEach(xmlAccess::addCompany);
				suSaImport.setSuSaParserImportContext(xmlAccess.getModifiedString());
			}
			catch (IOException e)
			{
				// A failure to read or write the context XML is rethrown unchecked so the lambda
				// can propagate it.
				throw new IllegalStateException(e);
			}
			suSaImport.finishImport();
		});
	}

	@NotNull
	private SuSaImport createImport(FinancialArea area, @Nullable String category, @Nullable String company)
	{
		// The new import inherits the source's settings; only its booking period and name are its
		// own.
		SuSaImport suSaImport = new SuSaImport();
		suSaImport.setDataSource(sourceImport.getDataSource());
		suSaImport.setAssignmentTable(sourceImport.getAssignmentTable());
		suSaImport.setSubLedger(sourceImport.getSubLedger());
		suSaImport.setInitialConsolidation(sourceImport.isInitialConsolidation());
		suSaImport.setCarryForwardAccount(sourceImport.getCarryForwardAccount());
		suSaImport.setDescriptionDocument(sourceImport.getMediaDocument());

		// bookingPeriod must already be set, and buildImportName below also needs bookingInterval.
		suSaImport.setBookingPeriod(bookingPeriod);
		suSaImport.setName((NameData) buildImportName(area, category, company));
		suSaImport.prepareImport();

		ImportFolder folder;
		// A per-company subfolder is used only when folders are enabled and a company is given; a
		// null or empty company puts the import straight into the target folder.
		if (splitOptions.isUseFolders() && !StringUtil.isEmpty(company))
		{
			// Creates the company folder once; later imports for the same company reuse it.
			folder = foldersByName.computeIfAbsent(company, this::createFolder);
		}
		else
		{
			folder = targetFolder;
		}
		SummaRoot.current().getSuSaImportManager().addSuSaImport(suSaImport, folder);
		return suSaImport;

	}

	private ImportFolder createFolder(@NotNull String folderName)
	{
		// Named after the company and given the target folder as its parent.
		ImportFolder importFolder = new ImportFolder((NameData) Name.safeValueOf(folderName));
		importFolder.setParent(targetFolder);
		return importFolder;
	}

	private Name buildImportName(FinancialArea area, @Nullable String category, @Nullable String company)
	{
		// Without splitting or name adjustment, the source's own name is used unchanged.
		if (!splitOptions.isEnableSplitImports() || !splitOptions.isAdjustImportedName())
		{
			return sourceImport.getImportName(area, category, company);
		}

		// Otherwise the name is prefix, source name and suffix, with one space between non-empty
		// parts; for example, prefix CATEGORY with category Retail, source name Import and suffix
		// NONE gives "Retail Import".
		StringBuilder nameBuilder = new StringBuilder();
		String namePart = buildNamePart(splitOptions.getPrefixInformation(), area, category);
		if (namePart.length() > 0)
		{
			nameBuilder.append(namePart).append(" ");
		}
		nameBuilder.append(sourceImport.getImportName(area, category, company));
		namePart = buildNamePart(splitOptions.getSuffixInformation(), area, category);
		if (namePart.length() > 0)
		{
			nameBuilder.append(" ").append(namePart);
		}

		return Name.safeValueOf(nameBuilder.toString());
	}

	@NotNull
	private String buildNamePart(ImportNameAdjustment splitNameOption, FinancialArea area, @Nullable String category)
	{
		switch (splitNameOption)
		{
			case NONE:
				return "";
			case CATEGORY:
				// Empty unless categorization is on and a category is present.
				return splitOptions.isCategorizeImports() && category != null ? category : "";
			case YEAR:
				return FormatUtil.right(bookingInterval.getStart().getYear(), 4);
			case PERIOD:
				// Pads the month to two digits, so month 3 gives 03.
				return FormatUtil.right("00" + bookingInterval.getStart().getMonth(), 2);
			case YEAR_AND_PERIOD:
				return bookingInterval.getStart().format(BaseLocaleManager.getDataFormatContext()).stringValue();
			case SPACE_OF_TIME:
				// A one-month interval shows only its start month; longer ones show the start and
				// end joined by " - ".
				if (((Months) bookingInterval.toPeriod()).getPeriodLength() == 1)
				{
					return bookingInterval.getStart().format(BaseLocaleManager.getDataFormatContext()).stringValue();
				}
				else
				{
					return bookingInterval.getStart().format(BaseLocaleManager.getDataFormatContext()).stringValue()
						+ " - "
						+ bookingInterval.getEnd().format(BaseLocaleManager.getDataFormatContext()).stringValue();
				}
			case NAME_OF_REPORTING_ENTITY:
				return area.getName().stringValue();
			default:
				// Reached only if ImportNameAdjustment has a value not handled here.
				throw new ShouldNeverHappenException("enum should be exhausted!");
		}
	}

	/**
	 * Rebuilds the range's first and last months as a MonthInterval.
	 */
	private MonthInterval toMonthInterval(MonthRange p_bookingPeriod)
	{
		return MonthInterval.valueOf(Month.valueOf(p_bookingPeriod.getFirstMonth().getYear(), p_bookingPeriod.getFirstMonth().getMonthOfYear())
			, Month.valueOf(p_bookingPeriod.getLastMonth().getYear(), p_bookingPeriod.getLastMonth().getMonthOfYear()));
	}

	/**
	 * Key for one split import, with exactly one field set: companyName holds the category string
	 * when categorizing, and area is set otherwise. equals and hashCode cover both fields, so a
	 * category key never equals an area key.
	 */
	private static class SplitImportKey
	{

		@Nullable
		private final String companyName;
		@Nullable
		private final FinancialArea area;

		private static SplitImportKey keyFor(FinancialArea p_area, String p_category, SplitImportOptions p_splitOptions)
		{
			// An empty category falls back to the area key even when categorization is on.
			if (!StringUtil.isEmpty(p_category) && p_splitOptions.isCategorizeImports())
			{
				return new SplitImportKey(p_category);
			}
			else
			{
				return new SplitImportKey(p_area);
			}
		}

		private SplitImportKey(@NotNull String p_companyName)
		{
			this.companyName = p_companyName;
			this.area = null;
		}

		private SplitImportKey(@NotNull FinancialArea p_area)
		{
			this.area = p_area;
			this.companyName = null;
		}

		@Override
		public boolean equals(Object p_o)
		{
			if (this == p_o)
			{
				return true;
			}
			if (p_o == null || getClass() != p_o.getClass())
			{
				return false;
			}
			SplitImportKey that = (SplitImportKey) p_o;
			return Objects.equals(companyName, that.companyName) && Objects.equals(area, that.area);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(companyName, area);
		}

		@Override
		public String toString()
		{
			// Prints the area, or for category keys the category, as shown in the exception
			// messages.
			return area != null ? area.toString() : companyName;
		}
	}
}

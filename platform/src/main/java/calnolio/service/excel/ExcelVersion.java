package calnolio.service.excel;

/**
 * The Excel file formats: the binary one before 2007 and the XML one since.
 */
public enum ExcelVersion
{
	EXCEL_2003("xls", 65_536, 256),
	EXCEL_2007("xlsx", 1_048_576, 16_384);

	private final String fileExtension;
	private final int maxRows;
	private final int maxColumns;


	ExcelVersion(String fileExtension, int maxRows, int maxColumns)
	{
		this.fileExtension = fileExtension;
		this.maxRows = maxRows;
		this.maxColumns = maxColumns;
	}


	/** The extension without the dot, e.g. "xlsx". */
	public String getFileExtension()
	{
		return fileExtension;
	}


	/** The extension with the dot, e.g. ".xlsx". */
	public String getCompleteFileExtension()
	{
		return "." + fileExtension;
	}


	public int getMaxRows()
	{
		return maxRows;
	}


	public int getMaxColumns()
	{
		return maxColumns;
	}
}

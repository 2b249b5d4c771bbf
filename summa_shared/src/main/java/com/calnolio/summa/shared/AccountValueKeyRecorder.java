/*
 * Saves account value keys to a file and reads them back, record after record, using
 * HessianCompression for each long and for the type array. record appends to the file, so
 * successive calls accumulate records, and readFromFile returns all of them in file order. The
 * field order per record here differs from AccountValueKey's own serialization. It must stay
 * identical between record and readFromFile.
 */
package com.calnolio.summa.shared;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.text.TextBlock;
import ln.base_log.Logger;
import ln.base_util.HessianCompression;

public class AccountValueKeyRecorder
{
	private final File file;

	public AccountValueKeyRecorder(File file)
	{
		super();
		this.file = file;
	}

	public List<AccountValueKey> readFromFile() throws FileNotFoundException
	{
		List<AccountValueKey> result = new ArrayList<AccountValueKey>();
		InputStream is = null;
		try
		{
			is = new BufferedInputStream(new FileInputStream(file));

			// One holder serves every record and resetFields clears it each time. Each record gets
			// a fresh array from readLongArray, so the keys created here share no array.
			AccountValueKey.ParameterHolder holder = new AccountValueKey.ParameterHolder();
			// Reads until the end of the stream signals completion by an IOException
			while (true)
			{
				holder.resetFields();
				holder.setConsolidatableOID(HessianCompression.readNextLong(is));
				holder.setTransactionCurrencyOID(HessianCompression.readNextLong(is));
				holder.setDisplayCurrencyOID(HessianCompression.readNextLong(is));
				holder.setLegalEntityPartnerValueProviderOID(HessianCompression.readNextLong(is));
				holder.setTimeLevelOID(HessianCompression.readNextLong(is));
				holder.setValuationLevelOID(HessianCompression.readNextLong(is));
				holder.setValueHolderOID(HessianCompression.readNextLong(is));
				holder.setYearToDateOID(HessianCompression.readNextLong(is));
				holder.setTransactionTypeOIDs(HessianCompression.readLongArray(is));
				result.add(AccountValueKey.create(holder));
			}
		} catch (IOException e)
		{
			// Any IOException ends the loop and returns the complete records read so far. A record
			// cut off partway is never added, because the exception comes before result.add.
			return result;
		} finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				} catch (IOException e)
				{
				}
			}
		}
	}

	public void record(List<AccountValueKey> buffer) throws IOException
	{
		// Logged before anything is written, so the message appears even if writing then fails. An
		// empty list still opens the file and logs 0.
		Logger.info((Data) TextBlock.safeValueOf("Recorded " + buffer.size() + " values to: " + file));
		OutputStream os = null;
		try
		{
			// Append mode keeps the records that are already in the file.
			os = new BufferedOutputStream(new FileOutputStream(file, true));
			for (AccountValueKey avb : buffer)
			{
				HessianCompression.writeLong(os, avb.getConsolidatableOID());
				HessianCompression.writeLong(os, avb.getTransactionCurrencyOID());
				HessianCompression.writeLong(os, avb.getDisplayCurrencyOID());
				HessianCompression.writeLong(os, avb.getLegalEntityPartnerValueProviderOID());
				HessianCompression.writeLong(os, avb.getTimeLevelOID());
				HessianCompression.writeLong(os, avb.getValuationLevelOID());
				HessianCompression.writeLong(os, avb.getValueHolderOID());
				HessianCompression.writeLong(os, avb.getYearToDateOID());
				HessianCompression.writeLongArray(os, avb.getTransactionTypeOIDs());
			}
			os.flush();
		} finally
		{
			if (os != null)
			{
				try
				{
					os.close();
				} catch (IOException e)
				{
				}
			}
		}
	}

}

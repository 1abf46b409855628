/*
 * Parses "alias:resolvedNumber:flag", where a flag of 0 means not chargeable and any other integer
 * means chargeable. A null input leaves alias and resolvedNumber null and isChargeable false.
 */
package com.peltadex.android.horizoncall.protocol;

public class NumberTransformation
{
	protected String alias;
	protected String resolvedNumber;
	protected boolean isChargeable;
	
	public NumberTransformation(String data)
	{
		if (data != null)
		{  
			// Format: alias:resolvedNumber:isChargeable
			String[] parts = data.split(":");
			
			// Fewer than three parts throws ArrayIndexOutOfBoundsException, and a non-integer
			// third part throws NumberFormatException. For example, "a:555:1" gives alias a,
			// number 555 and chargeable true.
			alias = parts[0];
			resolvedNumber = parts[1];
			int isCharageableInteger = Integer.valueOf(parts[2]);
			
			isChargeable = (isCharageableInteger == 0 ? false : true);
		}
	}
	
	public String GetAlias()
	{
		return this.alias;
	}
	
	public String GetResolvedNumber()
	{
		return this.resolvedNumber;
	}
	
	public boolean GetIsChargeable()
	{
		return this.isChargeable;
	}
}

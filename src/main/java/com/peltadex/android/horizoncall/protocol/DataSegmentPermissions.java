package com.peltadex.android.horizoncall.protocol;

/* Each bit of the value grants the permission at that index. */
public class DataSegmentPermissions
{
	private final long permissions;
	
	private final int MAX_INDEX;
	private static final int DISALBED = 0;
			
	public DataSegmentPermissions(long permissions)
	{
		this.permissions = permissions;
		MAX_INDEX = 64;
	}
	

    /**
     * Indexes outside 0..63 return false, because Java masks long shift counts to six bits.
     * Without this, 1L << 64 would test bit 0.
     */
    public boolean HasPermission (int index)
    {
    	if (index < 0 || index >= MAX_INDEX) return false;
    
    	return ((permissions & (1L << index)) != DISALBED);
    }
	

}

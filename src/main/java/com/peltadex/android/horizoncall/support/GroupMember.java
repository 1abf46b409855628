/*
 * Holds one group member's number and status byte, built either from a numeric value (its text
 * form gets a "+" prefix) or from a number string (kept as given and also parsed to a long). The
 * Is... checks compare the status with GroupMemberStatus constants, and the lower-case getters
 * just forward to them. compareTo orders members by status alone, higher byte first.
 */
package com.peltadex.android.horizoncall.support;

import com.peltadex.android.horizoncall.protocol.GroupMemberStatus;
import com.peltadex.android.horizoncalllibrary.model.MemberRole;

public class GroupMember implements Comparable<GroupMember>
{
    protected static final String BannedString = "(Banned)";
    protected String number;
    protected long longNumber;
    protected byte status;

    public GroupMember(long number)
    {
        byte status = GroupMemberStatus.Standard;

        longNumber = number;
        this.number = "+" + String.valueOf(number).trim();

        if (this.number.contains(BannedString))
        {
            status = GroupMemberStatus.Banned;
            this.number = this.number.replace(BannedString, "");
        }

        this.status = status;
    }

    public GroupMember(long number, byte status)
    {
        longNumber = number;
        this.number = "+" + String.valueOf(number);
        this.status = status;
    }

    /**
     * A member as the library lists it: the number as given (no "+" added), with the status of its
     * role, or a standard member without one.
     */
    public GroupMember(String number, MemberRole role)
    {
        this(number, role == null ? GroupMemberStatus.Standard : role.getStatus());
    }

    public GroupMember(String number)
    {
        this(number, GroupMemberStatus.Standard);
    }

    /**
     * Long.parseLong throws NumberFormatException unless the text is a decimal long with at most a
     * leading sign; the text itself is stored untouched, so no "+" is added on this path.
     */
    protected GroupMember(String number, byte status)
    {
        this.number = number;
        longNumber = Long.parseLong(number);
        this.status = status;
    }

    public boolean IsOwner()
    {
        return (status == GroupMemberStatus.Owner);
    }

    public boolean IsAdmin()
    {
        return (status == GroupMemberStatus.Admin);
    }

    public boolean IsInvited()
    {
        return (status == GroupMemberStatus.PendingInvite);
    }

    public boolean IsBanned()
    {
        return (status == GroupMemberStatus.Banned);
    }

    public String GetNumber()
    {
        return number;
    }

    public long GetLongNumber()
    {
        return longNumber;
    }

    public byte GetStatus()
    {
        return status;
    }

    public String getNumber()
    {
        return GetNumber();
    }

    public boolean isOwner()
    {
        return IsOwner();
    }

    public boolean isAdmin()
    {
        return IsAdmin();
    }

    public boolean isPending()
    {
        return IsInvited();
    }

    public boolean isBanned()
    {
        return IsBanned();
    }

    @Override
    public int compareTo(GroupMember gm)
    {
        // Subtracting this status from the other's gives descending order: with this status 1 and
        // the other 3 the result is 2, so this member sorts after the other; equal statuses give
        // 0.
        return gm.GetStatus() - status;
    }
}

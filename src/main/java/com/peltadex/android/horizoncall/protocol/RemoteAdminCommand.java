/*
 * Byte codes 0 to 16 for remote administration commands; MAX, 17, is one past the last code and
 * equals the number of commands.
 */
package com.peltadex.android.horizoncall.protocol;

public class RemoteAdminCommand
{    
    public static final byte 
    PutUpdatePackage = 0,
    GetFile = 1,    
    RestartTerminal = 2,
    RestartApplication = 3,
    RebootMachine = 4,
    RebootMachineForced = 5,
    SetServerMode = 6,
    SetClientMode = 7,
    SetBillingId = 8,
    RegisterTerminal = 9,
    RegisterPhone = 10,
    UnregisterPhone = 11,
    UnregisterPin = 12,
    UnregisterPhoneLocaly = 13,
    RingPhone = 14,
    SetTraceParameters = 15,
    CreateDirectory = 16,
    MAX = 17;
}

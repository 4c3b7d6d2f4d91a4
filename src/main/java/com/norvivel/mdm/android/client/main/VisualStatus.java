/*
 * States shown to the user. They are stored by constant name, so renaming a constant makes saved
 * values unreadable.
 */
package com.norvivel.mdm.android.client.main;

public enum VisualStatus {

    ExecutingFileCommand,
    Connecting,
    ConnectionError,
    ConnectionSuccess,
    GatheringInventory,
    ConnectingToServer,
    SendingInventory,
    ReceivingResponse,
    Initiating,
    Deactivated,
    CheckingPolicyPeriodically,
    Offline,
    WaitingAfterError,
    Idle, 
    WithoutNetwork,
    Busy
       
}

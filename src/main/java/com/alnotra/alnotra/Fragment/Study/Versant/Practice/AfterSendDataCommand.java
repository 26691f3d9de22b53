package com.alnotra.alnotra.Fragment.Study.Versant.Practice;

/**
 * Command to execute after data has been sent.
 */

public interface AfterSendDataCommand {
    /**
     * Takes no arguments, so anything the command needs must be captured when it is built.
     */
    void execute();
}

/*
 * Checked exception whose message names the reporting class and method and the UDP target whose
 * EngineId could not be discovered.
 */
package com.elbenia.sflowtrend.discovery;

import org.snmp4j.smi.UdpAddress;

public class EngineIdException extends Exception {
    private static final long serialVersionUID = 1L;

    private String message;

    /**
     * The message is built once here, in the form "Class.method: cannot discover EngineId for
     * <target>", and getMessage returns it.
     */
    public EngineIdException(String className, String methodName, UdpAddress target) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(className).append('.').append(methodName).append(": cannot discover EngineId for ");
        buffer.append(target.toString());
        this.message = buffer.toString();
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "IllegalAddressException: " + getMessage();
    }
}

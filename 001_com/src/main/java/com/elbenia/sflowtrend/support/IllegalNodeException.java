/*
 * A checked exception whose message joins its parts as "Class.method: illegal node name: text".
 */
package com.elbenia.sflowtrend.support;

public class IllegalNodeException extends Exception {
    private static final long serialVersionUID = 0L;

    public IllegalNodeException(String className, String methodName, String nodeName, String text) {
        super(className + "." + methodName + ": illegal node " + nodeName + ": " + text);
    }
}

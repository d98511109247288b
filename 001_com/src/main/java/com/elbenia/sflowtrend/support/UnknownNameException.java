/*
 * Checked exception whose message joins class, method and name, as in "Foo.bar: name = baz".
 */
package com.elbenia.sflowtrend.support;

public class UnknownNameException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnknownNameException(String className, String method, String name) {
        super(className + '.' + method + ": name = " + name);
    }

    @Override
    public String toString() {
        // Prefixes the type's simple name to the message.
        return "UnknownNameException: " + this.getMessage();
    }

}

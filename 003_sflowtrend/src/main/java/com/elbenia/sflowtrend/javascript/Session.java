/*
 * Every public call enters a Context from one private ContextFactory and exits it in finally, so
 * each call gets the same per-context settings and the factory's instruction hook. The constructor
 * builds the scope once, and all later calls work on that shared scope. Values set with addObject,
 * classes defined with addClass, and top-level variables a script assigns therefore stay visible
 * to later scripts in the same session. Scripts are first compiled with compile and then run with
 * runScript, so one compiled script can be run many times against the scope.
 */
package com.elbenia.sflowtrend.javascript;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * One script scope with its own Rhino context settings: the class shutter, the locale, and a check
 * of the terminator every few thousand instructions that ends the script with
 * JSInterruptedException once the job is stopped.
 */
public class Session {
    /**
     * Rhino calls observeInstructionCount after about this many instructions, so a stopped job
     * ends at most this far into a script; a smaller value reacts sooner but checks more often.
     */
    private static final int INSTRUCTION_CHECK = 10000;

    private final ContextFactory factory;
    private final ScriptableObject scope;
    private final Locale locale;

    public Session(final ClassShutter shutter, final JSTerminator terminator, final Locale locale) {
        this.locale = locale;
        factory = new ContextFactory() {
            @Override
            protected void onContextCreated(Context cx) {
                super.onContextCreated(cx);
                cx.setClassShutter(shutter);
                if (locale != null) {
                    cx.setLocale(locale);
                }
                // Level -1 makes Rhino interpret scripts instead of compiling them to bytecode,
                // and the instruction observer and its threshold only take effect for interpreted
                // code.
                cx.setOptimizationLevel(-1);
                cx.setInstructionObserverThreshold(INSTRUCTION_CHECK);
            }

            @Override
            protected void observeInstructionCount(Context cx, int instructionCount) {
                // With a null terminator the check never fires, so a script runs until it finishes
                // on its own.
                if (terminator != null && terminator.isTerminated()) {
                    throw new JSInterruptedException("Session.observeInstructionCount");
                }
            }
        };
        Context cx = factory.enterContext();
        try {
            // initSafeStandardObjects sets up the standard JavaScript objects without the
            // top-level objects that reach Java packages, so scripts reach Java classes only
            // through what is put into the scope.
            scope = cx.initSafeStandardObjects();
        } finally {
            // Each enterContext must be matched by Context.exit on the same thread, even when the
            // body throws.
            Context.exit();
        }
    }

    public ScriptableObject getScope() {
        return scope;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * The public method of a class with the given name.
     */
    public static Method findMethod(Class<?> cls, String name) {
        // getMethods includes inherited public methods in no fixed order, so with overloads any
        // one of them may be returned; the result is null when no method has the name.
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        return null;
    }

    public <T extends Scriptable> void addClass(Class<T> cls)
            throws IllegalAccessException, InstantiationException, InvocationTargetException {
        Context cx = factory.enterContext();
        try {
            // The class is defined in this session's scope inside an entered context, so it is
            // only visible to scripts run in this session.
            ScriptableObject.defineClass(scope, cls);
        } finally {
            Context.exit();
        }
    }

    public void addObject(String name, Object value) {
        // Needs no entered context; the property is set directly on the shared scope and replaces
        // any earlier value of that name.
        ScriptableObject.putProperty(scope, name, value);
    }

    /**
     * A new object of a script class, e.g. "Date" or a class added with addClass.
     */
    public Scriptable newObject(String className, Object... args) {
        Context cx = factory.enterContext();
        try {
            return cx.newObject(scope, className, args);
        } finally {
            Context.exit();
        }
    }

    public Scriptable newObject() {
        Context cx = factory.enterContext();
        try {
            return cx.newObject(scope);
        } finally {
            Context.exit();
        }
    }

    public Script compile(String source, String name) {
        Context cx = factory.enterContext();
        try {
            return cx.compileString(source, name, 1, null);
        } finally {
            Context.exit();
        }
    }

    public Object runScript(Script script) {
        Context cx = factory.enterContext();
        try {
            // A JSInterruptedException thrown by the instruction check passes out of exec to the
            // caller after the finally block has exited the context.
            return Context.jsToJava(script.exec(cx, scope), Object.class);
        } finally {
            Context.exit();
        }
    }
}

package com.elbenia.sflowtrend.javascript;

import org.mozilla.javascript.ClassShutter;

/**
 * Lets scripts see only the classes of this package; all other Java classes stay hidden.
 */
public class SimpleClassShutter implements ClassShutter {
    @Override
    public boolean visibleToScripts(String fullClassName) {
        // The trailing dot keeps out packages whose names only begin with this package's name.
        return fullClassName.startsWith(SimpleClassShutter.class.getPackage().getName() + ".");
    }
}

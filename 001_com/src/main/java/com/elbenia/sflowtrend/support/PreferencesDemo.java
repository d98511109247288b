/*
 * Builds a JSON-file preferences tree at a fixed desktop path, adds node loginTokens/demo with
 * keys first and last, flushes from the root and prints the whole tree.
 */
package com.elbenia.sflowtrend.support;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class PreferencesDemo {
    public static void runDemo( String[] args) throws SecurityException, IOException, BackingStoreException {
        Preferences parent = null;
        File file = new File("/users/demo/Desktop", "jsonPrefsTest.json");
        JsonPreferencesFactory factory = new JsonPreferencesFactory(file);
        Preferences rootNode = factory.getRootNode();

        Preferences tokenNode = rootNode.node("loginTokens");
        Preferences user = tokenNode.node("demo");
        user.put("first", "Jane");
        user.put("last","Doe");
        rootNode.flush();
        printTree(rootNode);
    }

    /**
     * Depth-first walk: prints a node's name and keys, then its child names, then recurses into
     * each child in the order childrenNames returns.
     */
    private static void printTree( Preferences node) throws BackingStoreException {
        System.out.println( node.name() + " keys: " + Arrays.toString(node.keys()));
        String[] strings = node.childrenNames();
        System.out.println( "children: " + Arrays.toString(strings));
        for( String s : strings) {
            printTree(node.node(s));
        }

    }
}

package com.elbenia.sflowtrend.core;

//
// Interface for objects that can be enabled or disabled.
//

public interface Enableable {

    //
    // Return true if we are enabled, false otherwise.
    //

    boolean isEnabled();
}

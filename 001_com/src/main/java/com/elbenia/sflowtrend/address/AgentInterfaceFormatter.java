/*
 * Contract for rendering an AgentInterface as a name, an alias or free text.
 */
package com.elbenia.sflowtrend.address;

public interface AgentInterfaceFormatter
{

    String formatName(AgentInterface ifs);
    
    String formatAlias(AgentInterface ifs);

    String formatText(AgentInterface ifs);

}

/*
 * Wraps an update payload as a server-started update message addressed to the server-update
 * resource path.
 */
package com.elbenia.sflowtrend.jpow;

import com.elbenia.sflowtrend.server.api.ResourceNames;
import com.elbenia.sflowtrend.server.api.UpdatePayload;

public class JPoWUpdate extends JPoWMessage{
  public JPoWUpdate(UpdatePayload payload){
    super(JPoWMethod.update, ResourceNames.ResourceName.serverUpdate.getPath(), payload); 
  }  
}

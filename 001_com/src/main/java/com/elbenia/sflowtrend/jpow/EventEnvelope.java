/*
 * Wraps a batch of updates as a server-initiated update message, which RequestContext.send numbers
 * and turns into a request.
 */
package com.elbenia.sflowtrend.jpow;

import com.elbenia.sflowtrend.api.model.ApiOperation.ApiPath;
import com.elbenia.sflowtrend.api.model.UpdateBatch;

class EventEnvelope extends ResponseBuilder {
  EventEnvelope(UpdateBatch updateBatch) {
    super(RequestMethod.update, ApiPath.serverUpdate.getBasePath(), updateBatch);
  }
}

/*
 * Holds aggregated HTTP metrics for one flow bucket: a frame count, request and response bytes, a
 * mean duration and the number of samples behind that mean. setCounters fills a fresh sample,
 * copyFrom folds other samples in, and setScale rescales the additive totals. getRawField serves
 * the stored values to queries. write and read store the same five values in the same order.
 * validate registers the class under its id so a PersistentLoader can dispatch to read.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

/**
 * A class to describe useful HTTP metrics contained in an sFlow HTTP_FLOW_DATA counter.  Can be
 * merged using the copyFrom method.
 *
 */
public class HttpFlowData extends RecordBase { 
    /**
     * Used both as the persistence id and as the value returned by classId().
     */
    private final static int CLASS_ID = 0x2fae;

    private final static Set<ValueField> fields = ValueField.enumSetOf(
            ValueField.framesTotal,
            ValueField.httpRequestBytes,
            ValueField.httpResponseBytes,
            ValueField.httpTotalBytes,
            ValueField.httpDuration,
            ValueField.numSamples);

    /**
     * A new record stands for one sampled frame, so frames and numSamples start at 1 rather than
     * 0.
     */
    private long frames = 1;
    private long requestBytes = 0;
    private long responseBytes = 0;
    private long meanDuration = 0;
    private long numSamples = 1;
 
    public HttpFlowData() {        
        super();
    }
    
    public void setCounters(long reqBytes, long respBytes, long duration) {
        requestBytes = reqBytes;
        responseBytes = respBytes;
        meanDuration = duration;
    }
    
    @Override
    public void copyFrom(AbstractFlowData src) {        
        if (src instanceof HttpFlowData) {
            HttpFlowData hfd = (HttpFlowData)src;
            requestBytes += hfd.requestBytes;
            responseBytes += hfd.responseBytes;
            frames += hfd.frames;
            // The mean is merged through the duration unit's add, using both sample counts as
            // weights. numSamples must therefore still hold the old count here; it is only
            // increased on the next line. Sources of any other type are ignored.
            meanDuration = ValueField.httpDuration.getUnit().getBaseUnit().add(
                    meanDuration, hfd.meanDuration, numSamples, hfd.numSamples);
            numSamples += hfd.numSamples;
        }        
    }

    @Override
    public void setScale(double scale) {
        // Only the additive counts are divided; the mean duration and the sample count are left
        // unscaled. Example: frames 3 with scale 2 gives Math.round(1.5) = 2.
        frames = Math.round(frames / scale);
        requestBytes = Math.round(requestBytes / scale);
        responseBytes = Math.round(responseBytes / scale);
    }
    
    @Override
    public long getRawField(ValueField field, ValueSource source) throws QueryUnknownFieldException {
        // The source argument plays no part: each supported field comes straight from the stored
        // values, and a field outside the fields set throws.
        switch(field) {
            case framesTotal:
                return frames;

            case httpRequestBytes:
                return requestBytes;

            case httpResponseBytes:
                return responseBytes;

            case httpTotalBytes:
                return requestBytes + responseBytes;
                               
            case httpDuration:
                return meanDuration;

            case numSamples:
                return numSamples;

            default:
                throw new QueryUnknownFieldException("HttpFlowData", "getField", field);            
        }
    }

    @Override
    public long valueOf(ValueField field, ValueSource source, boolean absolute) throws QueryUnknownFieldException {
        // The absolute flag is ignored, so valueOf and getRawField return the same numbers.
        return getRawField(field, source);
    }

    @Override
    public Set<ValueField> getCounterFields() {
        return fields;
    }

    @Override
    public int classId() {
        return HttpFlowData.CLASS_ID;
    }

    @Override
    public void validate(PersistentLoader<RecordBase> loader) throws IllegalClassIDException {
        loader.register(this, HttpFlowData.CLASS_ID);
    }

    @Override
    public RecordBase read(ByteBuffer buf, int classID, PersistentLoader<RecordBase> loader) throws BufferUnderflowException {
        assert classID == HttpFlowData.CLASS_ID: 
            "HttpFlowData.loadFrom: unknown classID " + classID;
        
        // Reads the values in the order write emits them after the id: four longs, then one int.
        // The loader argument is not used.
        HttpFlowData hfd = new HttpFlowData();
        hfd.frames = buf.getLong();
        hfd.requestBytes = buf.getLong();
        hfd.responseBytes = buf.getLong();
        hfd.meanDuration = buf.getLong();
        hfd.numSamples = buf.getInt();
        return hfd;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        PersistentLoader.writeId(output, this);
        output.writeLong(frames);
        output.writeLong(requestBytes);
        output.writeLong(responseBytes);
        output.writeLong(meanDuration);
        // numSamples is stored as an int, so it survives a write and read only while it fits in 32
        // bits.
        output.writeInt((int)numSamples);
    }

    @Override
    public StringBuilder appendTo(StringBuilder sb) {
        sb.append("HttpFlowData(frames: ").append(frames)
          .append(", request bytes: ").append(requestBytes)
          .append(", response bytes: ").append(responseBytes)
          .append(", mean duration: ").append(meanDuration).append("us, ")
          .append("numSamples: ").append(numSamples).append(")\n");
        return sb;
    }

}

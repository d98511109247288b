/*
 * Holds one HTTP request and its response as a service flow record. It is filled either by
 * setFields or from a ByteBuffer by loadFiltered, which calls loadFields. write emits the same
 * layout in the same order. readValue answers the HTTP query fields; the URI, path, file and
 * extension fields come from one resolved URI that is cached on first use. withFields returns this
 * record when every requested key is an HTTP field, and otherwise hands the remaining keys to the
 * superclass.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.query.AppProtocol;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.query2.AbstractFilter;
import com.elbenia.sflowtrend.query2.Filterable;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;
import com.elbenia.sflowtrend.support.StringIo;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * HttpFlowRecord holds the fields of an HTTP request and its response.
 */
public class HttpFlowRecord extends AbstractServiceFlowRecord {
    /**
     * Maps method codes to names for display. Any code that is not in the table reads as UNKNOWN.
     */
    private enum HttpMethod {
        /**
         * UNKNOWN's code is -1 as an int. A stored method byte of 0xFF sign-extends to -1 and so
         * maps to UNKNOWN; code 2 maps to GET.
         */
        UNKNOWN(0xFFFFFFFF), OTHER(0), OPTIONS(1), GET(2), HEAD(3), POST(4), PUT(5), DELETE(6),
        TRACE(7), CONNECT(8);

        private static Map<Integer, HttpMethod> byCode = new HashMap<>();
        private int code;

        static {
            for (HttpMethod value : values()) {
                byCode.put(value.code, value);
            }
        }

        HttpMethod(int code) {
            this.code = code;
        }

        static String nameOf(int code) {
            HttpMethod method = byCode.get(code);

            return method != null ? method.name() : UNKNOWN.name();
        }
    }
    
    /**
     * These are the keys that readValue answers itself; withFields strips them before delegating.
     */
    private static final Set<SFlowField> httpFields = SFlowField.of(
        SFlowField.httpMethod,
        SFlowField.httpProtocol,
        SFlowField.httpURI,
        SFlowField.httpURIPath,
        SFlowField.httpURIFile,
        SFlowField.httpURIExtn,
        SFlowField.httpHost,
        SFlowField.httpReferrer,
        SFlowField.httpUserAgent,
        SFlowField.httpXFF,
        SFlowField.httpAuthUser,
        SFlowField.httpMimeType,
        SFlowField.httpStatus
    );
    
    private static final int CLASS_ID = 2206;

    /**
     * This set is what getFields reports.
     */
    private static final Set<SFlowField> allFields = SFlowField.unionOf(
        httpFields,
        AbstractServiceFlowRecord.getInterfaceFields() );

    static
    {
        // The static block extends the union in place, so getFields also lists the counter types
        // of ExtSocketFlowRecord.
        allFields.addAll(new ExtSocketFlowRecord().counterTypes());
    }
    
    /**
     * HTTP request method code
     */
    private byte    method;
    
    /** HTTP protocol version */
    private int     protocol;
    
    /** HTTP Request URI */
    private String  uri;

    /** HTTP HOST */
    private String  host;
    
    /** HTTP Request Header Referer */
    private String  referer;

    /**
     * HTTP Request Header User-Agent
     */
    private String  userAgent;
    
    /** HTTP Request Header X-Forwarded-For */
    private String  xff;
    
    /** HTTP authenticated user */
    private String  authUser;
    
    /** HTTP response mime-type */
    private String  mimeType;
    
    /** HTTP Status code */
    private int     status;
    
    /**
     * This constructor leaves the header and HTTP fields unset; loadFields fills them.
     */
    public HttpFlowRecord() {
        super(AppProtocol.http);
    }

    protected HttpFlowRecord(NetworkAddress agent,
            Datasrc datasrc,
            long srcIfIndex,
            short srcIfType,
            long dstIfIndex,
            short flowDir) {
        super(AppProtocol.http, agent, datasrc, srcIfIndex, srcIfType, dstIfIndex, flowDir);
    }

    /**
     * uri and referer must be non-null, because stripTrailingPercent calls lastIndexOf on both.
     */
    public void setFields(
            byte method,
            int protocol,
            String uri,
            String host,
            String referer,
            String userAgent,
            String xff,
            String authUser,
            String mimeType,
            int status) {
        this.method = method;
        this.protocol = protocol;
        this.uri = uri;
        this.host = host;
        this.referer = referer;
        this.userAgent = userAgent;
        this.xff = xff;
        this.authUser = authUser;
        this.mimeType = mimeType;
        this.status = status;
        
        stripTrailingPercent();
    }
    
    private void stripTrailingPercent()
    {
        // Error correction: remove a truncated trailing '%' sequence
        // from the URI and the referer
        int posn = uri.lastIndexOf('%');
        // The code cuts only when the last '%' sits in the final two characters, which is an
        // incomplete %XX escape. "/a%2" becomes "/a", while "/a%20" is kept.
        if (posn >= 0 && (posn >= uri.length() - 2))
            uri = uri.substring(0, posn);

        posn = referer.lastIndexOf('%');
        if (posn >= 0 && (posn >= referer.length() - 2))
            referer = referer.substring(0, posn);

    }
    /**
     * The cache is filled by the first buildUri call and reused by every URI-derived field
     * afterwards.
     */
    private URI parsedUri = null;
    
    /**
     * Build the request URI: a CONNECT request's URI is the authority,
     * otherwise it is resolved against the referer, or against the host
     * when there is no referer. The result is cached.
     */
    private final URI buildUri() throws URISyntaxException {
        if (parsedUri == null) {
            // A CONNECT request carries host:port, so uri is used as the authority of an http URI.
            if (method == HttpMethod.CONNECT.code)
                parsedUri = new URI("http", uri, null, null, null);
            else {

                URI context;

                if (referer.isEmpty())
                    context = new URI("http", host, null, null, null);
                else
                    context = new URI(referer);

                parsedUri = context.resolve(new URI(uri));
            }
        }
        
        return parsedUri;
    }
    
    /**
     * Returns the text after the last '/' of the raw path. It gives "" when there is no '/' or the
     * path ends in one; for example, "/x/" gives "".
     */
    private String fileName() throws URISyntaxException {
        String path = buildUri().getRawPath();
        String fileName;

        int posn = path.lastIndexOf('/');
        if (posn >= 0 && posn < path.length() - 1)
            fileName = path.substring(posn + 1);
        else
            fileName = "";
        
        return fileName;
    }
    
    /**
     * Returns the text after the last '.' of the file name, so "y.tar.gz" gives "gz" and "y."
     * gives "".
     */
    private String fileExtension() throws URISyntaxException {
        String path = fileName();
        String extension;

        int posn = path.lastIndexOf('.');
        if (posn >= 0 && posn < path.length() - 1)
            extension = path.substring(posn + 1);
        else
            extension = "";
        
        return extension;
    }
    
    
    /**
     * A URI that fails to parse makes every URI-derived field read as "". Keys that are not HTTP
     * fields go to the superclass.
     */
    @Override
    public Object readValue(SFlowField key) throws QueryUnknownFieldException {
        try {
            switch(key) {
                case httpMethod:
                    return HttpMethod.nameOf(this.method);

                case httpProtocol:
                    return protocol;

                case httpURI:
                    return buildUri().toASCIIString();
                    
                case httpURIPath:
                    return buildUri().getRawPath();

                case httpURIFile:
                    return fileName();

                case httpURIExtn:
                    return fileExtension();
                     
                case httpHost:
                    return host;

                case httpReferrer:
                    return referer;
                    
                case httpUserAgent:
                    return userAgent;
                    
                case httpXFF:
                    return xff;
                    
                case httpAuthUser:
                    return authUser;
                    
                case httpMimeType:
                    return mimeType;
                    
                case httpStatus:
                    return status;
                    
                default:
                    return super.readValue(key);
            }
        }
        catch(URISyntaxException exc) {
            return "";
        }
    }

    /**
     * An empty key set passes containsAll, so the else branch only ever copies a non-empty set.
     */
    @Override
    public ValueSource withFields(Set<SFlowField> keys, Filterable dataSource,
        boolean forInputGroup) {
        ValueSource returnValue;
        
        if (httpFields.containsAll(keys))
            returnValue = this;
        else {
            Set<SFlowField> appKeys = EnumSet.copyOf(keys);
            appKeys.removeAll(httpFields);
            
            returnValue = super.withFields(appKeys, dataSource, forInputGroup);
        }

        return returnValue;
    }

    @Override
    public Set<SFlowField> getFields() {
        return allFields;
    }

    @Override
    public AbstractDatasrcDescriptor getDescriptor() {
        return null;
    }

    /**
     * A null filter means every record is loaded.
     */
    @Override
    public AbstractServiceFlowRecord read(ByteBuffer buffer, int version, PersistentLoader<AbstractServiceFlowRecord> loader)
            throws BufferUnderflowException, IllegalClassIDException {
        return loadFiltered(buffer, version, null, loader);
    }
    
    /**
     * The HTTP fields must be read in the order that write emits them, followed by the extended
     * records.
     */
    protected void loadFields(ByteBuffer buffer, NetworkAddress agentAddr, Datasrc datasrc, int srcIfIndex, byte srcIfType, int destIfIndex, byte flowDir) throws BufferUnderflowException
    {
        this.agent = agentAddr;
        this.datasource = datasrc;
        this.srcIfIndex = srcIfIndex;
        this.srcIfType = srcIfType;
        this.destIfIndex = destIfIndex;
        this.flags = flowDir;

        this.method = buffer.get();
        this.protocol = buffer.getInt();
        this.uri = StringIo.readString(buffer);
        this.host = StringIo.readString(buffer);
        this.referer = StringIo.readString(buffer);
        this.userAgent = StringIo.readString(buffer);
        this.xff = StringIo.readString(buffer);
        this.authUser = StringIo.readString(buffer);
        this.mimeType = StringIo.readString(buffer);
        this.status = buffer.getInt();
        
        loadExtendedRecords(buffer);
    }

    @Override
    public <ValueType> AbstractServiceFlowRecord loadFiltered(ByteBuffer buffer, int version, AbstractFilter<AbstractServiceFlowRecord, ValueType> filter,
            PersistentLoader<AbstractServiceFlowRecord> loader) throws BufferUnderflowException, IllegalClassIDException {
        // The version argument is checked against this class's id only when assertions are
        // enabled.
        assert version == CLASS_ID : "HttpFlowRecord.loadFrom: unknown classID " + version;

        // The header is read first so the filter can reject the record before the HTTP fields are
        // parsed.
        NetworkAddress agentAddr = NetworkAddress.readFrom(buffer);
        Datasrc datasrc = new Datasrc(buffer);
        int srcIfIndex = buffer.getInt();
        byte srcIfType = buffer.get();
        int destIfIndex = buffer.getInt();
        byte flowDir = buffer.get();

        if (filter != null) {
            // The interface indexes are masked to unsigned values, so -1 becomes 4294967295. When
            // neither the source nor the destination interface matches the agent, null is returned
            // without reading the HTTP fields that follow.
            if (! filter.matchesAgentAt(agentAddr, 0xFFFFFFFFL & srcIfIndex) &&
                ! filter.matchesAgentAt(agentAddr, 0xFFFFFFFFL & destIfIndex) )
                return null;
        }
        
        HttpFlowRecord datapoint = new HttpFlowRecord();
        datapoint.loadFields(buffer, agentAddr, datasrc, srcIfIndex, srcIfType, destIfIndex, flowDir);
        
        return datapoint;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        // After the id, the layout must mirror what loadFiltered and loadFields read: the header,
        // then the method, protocol, seven strings, status and extended records.
        PersistentLoader.writeId(output, this);

        NetworkAddress.writeAddress(agent, output);
        datasource.write(output);
        output.writeInt(srcIfIndex);
        output.writeByte(srcIfType);
        output.writeInt(destIfIndex);
        output.writeByte(flags);
        
        output.writeByte(method);
        output.writeInt(protocol);
        
        StringIo.writeString(output, uri);
        StringIo.writeString(output, host);
        StringIo.writeString(output, referer);
        StringIo.writeString(output, userAgent);
        StringIo.writeString(output, xff);
        StringIo.writeString(output, authUser);
        StringIo.writeString(output, mimeType);
        output.writeInt(status);
        
        writeExtendedRecords(output);
    }

    @Override
    public int classId() {
        return CLASS_ID;
    }

    @Override
    public void validate(PersistentLoader<AbstractServiceFlowRecord> loader) throws IllegalClassIDException {
        // Registers this record's class id with the loader.
        loader.register(this, CLASS_ID);
    }
    
    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */

    @Override
    public boolean equals(Object otherValue) {
        if (otherValue instanceof HttpFlowRecord) {
            HttpFlowRecord other = (HttpFlowRecord)otherValue;
            
            // Each reference field is compared so that two nulls count as equal; the extended
            // records must match too.
            return (agent != null ? agent.equals(other.agent) : (other.agent == null)) &&
                    (datasource != null ? datasource.equals(other.datasource) : (other.datasource == null)) &&
                    srcIfIndex == other.srcIfIndex &&
                    srcIfType == other.srcIfType &&
                    destIfIndex == other.destIfIndex &&
                    flags == other.flags &&
                    
                    method == other.method &&
                    protocol == other.protocol &&
                    (uri != null ? uri.equals(other.uri) : (other.uri == null)) &&
                    (host != null ? host.equals(other.host) : (other.host == null)) &&
                    (referer != null ? referer.equals(other.referer) : (other.referer == null)) &&
                    (userAgent != null ? userAgent.equals(other.userAgent) : (other.userAgent == null)) &&
                    (xff != null ? xff.equals(other.xff) : (other.xff == null)) &&
                    (authUser != null ? authUser.equals(other.authUser) : (other.authUser == null)) &&
                    (mimeType != null ? mimeType.equals(other.mimeType) : (other.mimeType == null)) &&
                    status == other.status &&
                    
                    extendedRecordsEqual(other.extendedRecords);
                        
        }
        else
            return false;
    }

    /*
    * @see java.lang.Object#hashCode()
    */

    @Override
    public int hashCode() {
        // XORs the same fields that equals compares, and maps null fields to 0. The method and
        // type bytes are sign-extended into the int.
        return (agent != null ? agent.hashCode() : 0) ^ 
            (datasource != null ? datasource.hashCode() : 0) ^ 
            srcIfIndex ^ srcIfType ^ destIfIndex ^ flags ^
            
            method ^ protocol ^ 
            (uri != null ? uri.hashCode() : 0) ^ 
            (host != null ? host.hashCode() : 0) ^ 
            (referer != null ? referer.hashCode() : 0) ^ 
            (userAgent != null ? userAgent.hashCode() : 0) ^ 
            (xff != null ? xff.hashCode() : 0) ^ 
            (authUser != null ? authUser.hashCode() : 0) ^ 
            (mimeType != null ? mimeType.hashCode() : 0) ^ 
            status ^
            
            extendedRecordsHash();
    }

    @Override
    public StringBuilder appendTo(StringBuilder output) {
        // The indexes and bytes are masked so they print as unsigned numbers.
        output.append("HttpFlowRecord(agent: ").append(agent).append('>').append(datasource).append(",\n    if ")
            .append(0xFFFFFFFFL & srcIfIndex).append(':').append(0xFF & srcIfType).append(" -> ")
            .append(0xFFFFFFFFL & destIfIndex).append(':').append(0xFF & flags);
        // Zero numeric values and null strings are left out of the text.
        appendIfNonZero(output, ", method: ", method);
        appendIfNonZero(output, ", protocol: ", protocol);
        appendIfNotNull(output, ",\n    uri: ", uri);
        appendIfNotNull(output, ",\n    host: ", host);
        appendIfNotNull(output, ", referer: ", referer);
        appendIfNotNull(output, ",\n    userAgent: ", userAgent);
        appendIfNotNull(output, ", xff: ", xff);
        appendIfNotNull(output, ", authUser: ", authUser);
        appendIfNotNull(output, ",\n    mimeType: ", mimeType);
        appendIfNonZero(output, ", status: ", status);
        
        appendExtendedRecords(output);
        
        output.append(')');
        
        return output;
    }
}

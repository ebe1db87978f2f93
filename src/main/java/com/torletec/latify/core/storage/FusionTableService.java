/*
 * Runs Fusion Tables SQL statements and Docs ACL and document-feed requests for the current user,
 * signing them with an OAuth2 resource built from the credential store in the constructor. Each
 * public call builds a new request factory from the replaceable `transport`, puts its statement
 * into the "sql" query parameter of the query endpoint, and executes it. CSV bodies go through
 * parseResponse, whose first map always stands for the header line and is empty, so callers read
 * data from index 1 or skip empty maps. ACL and document methods wrap the same factory in a
 * DocsClient. isTablePublic alone sends requests without credentials.
 */
package com.torletec.latify.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.torletec.latify.core.data.LocationResource;
import com.torletec.latify.core.google.docs.DocsClient;
import com.torletec.latify.core.google.docs.DocsUrl;
import com.torletec.latify.core.google.docs.model.AclListEntry;
import com.torletec.latify.core.google.docs.model.AclListFeed;
import com.torletec.latify.core.google.docs.model.AclRole;
import com.torletec.latify.core.google.docs.model.AclScope;
import com.torletec.latify.core.google.docs.model.DocumentListEntry;
import com.torletec.latify.core.google.docs.model.DocumentListFeed;
import com.torletec.latify.core.google.docs.model.Entry;
import com.torletec.latify.core.oauth2.OAuth2Access;
import com.torletec.latify.core.oauth2.store.CredentialStore;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.UrlUtils;
import com.torletec.latify.core.util.Utils;
import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessProtectedResource;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson.JacksonFactory;

import org.apache.http.HttpStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

public class FusionTableService {

    private static final String QUERY_COUNT_TABLE = "SELECT COUNT() FROM ";
    private static final String QUERY_SHOW_TABLES = "SHOW TABLES";
    private static final String QUERY_SELECT_TABLE = "SELECT * FROM ";
    private final String FUSION_TABLES_API = Utils.toServiceUrl("https://www.google.com/fusiontables/api/query");
    /**
     * Matches one CSV field plus its terminator: group 1 is the raw field, group 2 the inside of a
     * quoted field with quotes still doubled, and group 4 the comma or optional-CR newline after
     * it. For `"a""b",` group 2 is `a""b` and group 4 is ",". A last field that has no terminator
     * after it is not matched.
     */
    private static final Pattern CSV_VALUE_PATTERN =
            Pattern.compile("([^,\\r\\n\"]*|\"(([^\"]*\"\")*[^\"]*)\")(,|\\r?\\n)");
    private CredentialStore store;
    /**
     * Stays null when the credential store held no token response, so requests are then built
     * without this initializer.
     */
    private GoogleAccessProtectedResource accessProtectedResource;
    private AccessTokenResponse accessTokenResponse;
    private JsonFactory jsonFactory;
    /**
     * Only used inside the OAuth2 resource for token work; setTransport does not replace it.
     */
    private HttpTransport httpTransport;

    /**
     * Cap on data rows turned into LocationResource objects per getFusionTableData call.
     */
    private static final int NUMBER_OF_LOCATIONS_TO_RETURN = 200;
    private Context context;
    private LatifyPreferences latifyPreferences;
    /**
     * Transport for every API request; each call reads it afresh, so setTransport takes effect on
     * the next call.
     */
    private HttpTransport transport;

    /**
     * Creates the FusionTableServce tied to the supplied context
     * 
     * @param context
     */
    public FusionTableService(Context context, LatifyPreferences latifyPreferences) {

        transport = new ApacheHttpTransport();
        Utils.logDebugMsg(this, "Creating the fusion table service....");
        this.context = context;
        this.latifyPreferences = latifyPreferences;
        this.store = latifyPreferences.getCredentialStore();

        jsonFactory = new JacksonFactory();
        httpTransport = new ApacheHttpTransport();

        // read() may return null when nothing is stored, which leaves accessProtectedResource
        // unset below.
        this.accessTokenResponse = store.read();
        if (accessTokenResponse != null) {

            Utils.logDebugMsg(this, "Creating a accessProtectedResource");
        } else {
            Utils.logDebugMsg(this,
                    "Unable to create a accessProtectedResource as tokenResponse is null");
        }
        // Client id and secret are combined with both the access and refresh tokens so the
        // resource can refresh an expired token.
        OAuth2Access oAuth2Access = Utils.getOAuth2Access(context);
        if (accessTokenResponse != null) {
            accessProtectedResource = new GoogleAccessProtectedResource(
                    accessTokenResponse.accessToken, httpTransport, jsonFactory,
                    oAuth2Access.getClientId(), oAuth2Access.getClientSecret(),
                    accessTokenResponse.refreshToken);
        }

    }

    /**
     * Replaces the transport used for the requests
     * @param transport
     */
    public void setTransport(HttpTransport transport) {
        // Only affects factories built after this call; requests already built keep the old
        // transport.
        this.transport = transport;
    }

    /**
     * Get total number of records in the fusion table
     * 
     * @param fusionTableId
     * @return
     * @throws Exception
     */
    public int getFusionTableCount(String fusionTableId) throws Exception {
        Utils.logDebugMsg(this, "Start getFusionTableCount for " + fusionTableId);
        HttpRequestFactory requestFactory = createRequestFactory(transport);
        HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(FUSION_TABLES_API));
        // The table id is appended unquoted, so it must already be a valid Fusion Tables
        // identifier.
        final String query = QUERY_COUNT_TABLE + fusionTableId;
        request.getUrl().put("sql", query);
        HttpResponse httpResponse = request.execute();
        String rawLocationData = httpResponse.parseAsString();
        List<Map<String, String>> response = parseResponse(rawLocationData);
        int totalFusionRecords = 0;
        // Index 0 is the empty map for the header line, so index 1 is the single result row. For
        // the body "count()\n42\n" the list is [{}, {count()=42}] and the method returns 42. With
        // only a header line it returns 0. A non-numeric value throws NumberFormatException.
        if (response.size() > 1) {
            String count = response.get(1).get("count()");
            totalFusionRecords = Integer.parseInt(count);
        }
        return totalFusionRecords;
    }

    /**
     * Get Latify data from the supplied table from the supplied timestamp ordered by timestamp DESC
     * 
     * @param fusionTableId
     * @param timestamp
     * @return
     * @throws Exception
     */
    public List<LocationResource> getFusionTableData(String fusionTableId, String timestamp)
            throws Exception {
        Utils.logDebugMsg(this, "Start getFusionTableData for " + fusionTableId);
        List<LocationResource> locationResources = new ArrayList<LocationResource>();
        HttpRequestFactory requestFactory = createRequestFactory(transport);
        HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(FUSION_TABLES_API));
        String query = QUERY_SELECT_TABLE + fusionTableId;

        // A non-null timestamp must parse as a long, or the logging line throws
        // NumberFormatException before any request is sent.
        if (timestamp != null) {

            Utils.logDebugMsg(this, "Get Fusion Table data for table " + fusionTableId
                    + " and timestamp " + timestamp + "("
                    + Utils.getDateFormatted(Long.parseLong(timestamp)) + ")");
            // Only rows strictly newer than the timestamp are returned; with null the whole table
            // is read.
            query += " WHERE timestamp > " + timestamp;
        } else {
            Utils.logDebugMsg(this, "Get Fusion Table data for table " + fusionTableId
                    + " and timestamp " + timestamp);
        }

        // Newest rows come first, so the cap below keeps the most recent locations.
        query += " ORDER BY timestamp DESC";
        Utils.logDebugMsg(this, "Querying fusion tables with " + query);
        request.getUrl().put("sql", query);
        HttpResponse httpResponse = request.execute();
        String rawLocationData = httpResponse.parseAsString();
        List<Map<String, String>> response = parseResponse(rawLocationData);
        // Counts the empty header map as well as data rows.
        int locationCount = 0;
        String lng = "0";
        String lat = "0";
        String timestampMs = "0";
        Map<String, String> data = null;
        for (Iterator<Map<String, String>> iterator = response.iterator(); iterator.hasNext();) {

            data = iterator.next();
            locationCount++;

            // The header row counts too, so one extra entry is allowed
            if (locationCount > NUMBER_OF_LOCATIONS_TO_RETURN + 1) {
                // With the cap of 200 the loop stops when the counter reaches 202, so at most the
                // header map and 200 rows are looked at.
                break;
            }
            // Skips the empty map that stands for the header line.
            if (data.size() > 0) {
                String latlng = data.get("geometry");
                // The geometry column holds KML such as
                // "<Point><coordinates>4.5,52.1</coordinates></Point>"; stripping the tags leaves
                // "4.5,52.1", longitude first.
                latlng = latlng.replace("<Point><coordinates>", "");
                latlng = latlng.replace("</coordinates></Point>", "");

                // A row without a geometry value throws NullPointerException at the replace calls,
                // and one without a comma throws ArrayIndexOutOfBoundsException here.
                String[] latlngArray = latlng.split(",");
                lng = latlngArray[0];
                lat = latlngArray[1];
                timestampMs = data.get("timestamp");

                // Latitude comes before longitude in the constructor, the reverse of the stored
                // order.
                LocationResource locationResource =
                        new LocationResource(timestampMs, Double.parseDouble(lat),
                                Double.parseDouble(lng));
                locationResources.add(locationResource);
            }
        }

        Utils.logDebugMsg(this, "End getFusionTableData for " + fusionTableId + " with "
                + locationResources.size() + " records.");
        return locationResources;
    }

    /**
     * Create a geo table with the supplied name
     * 
     * @param tableName the name of the table to create
     * @return the id of the created table
     * @throws IOException
     */
    public String createGeoTable(String tableName) throws IOException {
        Utils.logDebugMsg(this, "Creating table " + tableName);
        HttpRequestFactory requestFactory = createRequestFactory(transport);
        HttpRequest request =
                requestFactory.buildPostRequest(new GenericUrl(FUSION_TABLES_API), null);

        // The name is wrapped in single quotes with no escaping, so a quote inside tableName ends
        // the string early.
        request.getUrl()
                .put("sql",
                        "CREATE TABLE '"
                                + tableName
                                + "' (description: STRING,"
                                + "kind: STRING,"
                                + "name: STRING,"
                                + "placeId: STRING,"
                                + "info1: STRING,"
                                + "info2: STRING,"
                                + "info3: STRING,"
                                + "info4: STRING,"
                                + "accuracy: NUMBER, speed: NUMBER, heading: NUMBER, altitude: NUMBER, altitudeAccuracy: NUMBER, timestamp: NUMBER, geometry: LOCATION)");
        HttpResponse httpResponse = request.execute();

        String rawLocationData = httpResponse.parseAsString();
        List<Map<String, String>> response = parseResponse(rawLocationData);
        // Reads the "tableid" column of the first data row; a reply with no data row throws
        // IndexOutOfBoundsException.
        return response.get(1).get("tableid");
    }

    /**
     * Drop the fusion table supplied - should only be used to drop user specific tables and not the
     * main latify geo table
     * 
     * @param tableId
     * @throws IOException
     */
    public void dropTable(String tableId) throws IOException {
        Utils.logDebugMsg(this, "Dropping fusion table " + tableId);
        HttpRequestFactory requestFactory = createRequestFactory(transport);
        HttpRequest request =
                requestFactory.buildPostRequest(new GenericUrl(FUSION_TABLES_API), null);

        // The server's reply is only logged; success is not checked beyond execute() returning.
        request.getUrl().put("sql", "DROP TABLE " + tableId);
        HttpResponse httpResponse = request.execute();

        String rawLocationData = httpResponse.parseAsString();
        Utils.logDebugMsg(this, "Fusion table " + tableId + "dropped : " + rawLocationData);
    }

    /**
     * @param location the location of the device
     * @throws IOException
     */
    public void insertLocationIntoGeoTable(LocationResource location) throws IOException {

        // A null table id means fusion table storage is off, and no request is sent.
        String tableId = latifyPreferences.getFusionTableId();
        if (tableId != null) {

            Utils.logDebugMsg(this, "Inserting " + location + " in fusion table " + tableId);
            HttpRequestFactory requestFactory = createRequestFactory(transport);
            HttpRequest request =
                    requestFactory.buildPostRequest(new GenericUrl(FUSION_TABLES_API), null);
            // The INSERT statement is built by the location itself; the reverse-geo flag from
            // preferences is passed along with the context.
            String sqlString =
                    location.toSqlString(context, tableId,
                            latifyPreferences.isFusionTableReverseGeoEnabled());

            request.getUrl().put("sql", sqlString);
            HttpResponse httpResponse = request.execute();

            String rawLocationData = httpResponse.parseAsString();
            Utils.logDebugMsg(this, "Data inserted into fusion table " + tableId + " : "
                    + rawLocationData);
        } else {
            Utils.logDebugMsg(this, "Fusion tables disabled");
        }
    }

    /**
     * @throws Exception
     */
    private void addAcl(DocumentListEntry document, AclRole role, String email) throws Exception {

        // Always POSTs a new entry without checking the existing ACL; updateAcl checks first.
        DocsClient client = new DocsClient(createRequestFactory(transport));

        AclListEntry aclListEntry = new AclListEntry();
        AclScope scope = new AclScope(email);
        aclListEntry.aclRole = role;
        aclListEntry.aclScope = scope;

        DocsUrl aclFeedUrl = DocsUrl.forAclListForDoc(document.getTableId());
        client.executePost(aclFeedUrl, false, aclListEntry);

    }

    /**
     * @throws Exception
     */
    public void updateAcl(DocumentListEntry document, AclRole role, String email) throws Exception {
        Utils.logDebugMsg(this, "Updating acl for user " + email + " with role " + role);
        DocsClient client = new DocsClient(createRequestFactory(transport));
        DocsUrl aclFeedUrl = DocsUrl.forAclListForDoc(document.getTableId());
        // The current ACL feed is fetched first so that an existing entry for the email can be
        // edited in place through its edit link.
        AclListFeed aclFeed = client.executeGet(aclFeedUrl, AclListFeed.class);
        AclListEntry matchedEntry = aclFeed.getAclEntryForUser(email);
        // if matches, use PUT or DELETE instead
        AclListEntry aclListEntry = new AclListEntry();
        AclScope scope = new AclScope(email);
        aclListEntry.aclRole = role;
        aclListEntry.aclScope = scope;

        // A null role with a matching entry deletes that entry. A null role with no matching entry
        // falls through to the final branch and POSTs an entry whose role is null.
        if (role == null && matchedEntry != null) {
            Utils.logDebugMsg(this, "Removing user from ACL : " + matchedEntry);
            DocsUrl editLinkUrl = new DocsUrl(matchedEntry.getEditLink());
            client.executeDelete(editLinkUrl, null);
        } else if (matchedEntry != null) {
            Utils.logDebugMsg(this, "Existing ACL found : " + matchedEntry);
            DocsUrl editLinkUrl = new DocsUrl(matchedEntry.getEditLink());
            // Replaces the matched entry's role with the new one.
            client.executePut(editLinkUrl, false, aclListEntry);
        } else {
            Utils.logDebugMsg(this, "No ACL found, creating new");
            client.executePost(aclFeedUrl, false, aclListEntry);
        }

    }

    /**
     * @throws Exception
     */
    public AclListFeed getAcl(String docId) throws Exception {
        Utils.logDebugMsg(this, "Retrieving ACL for " + docId);
        DocsClient client = new DocsClient(createRequestFactory(transport));
        DocsUrl aclFeedUrl = DocsUrl.forAclListForDoc(docId);
        // The feed is returned as the client maps it, without filtering.
        return client.executeGet(aclFeedUrl, AclListFeed.class);

    }

    /**
     * @throws Exception
     */
    public DocumentListEntry getDocument(String docId) throws Exception {
        DocsClient client = new DocsClient(createRequestFactory(transport));
        return client.executeGet(DocsUrl.forDefaultPrivateFull(docId), DocumentListEntry.class);
    }

    /**
     * @throws Exception
     */
    public List<DocumentListEntry> getFusionTableDocuments() throws Exception {
        DocsClient client = new DocsClient(createRequestFactory(transport));

        DocumentListFeed feed = client.executeGetDocumentListFeed(DocsUrl
                .forDefaultPrivateFullFusionTables());
        // Returns the feed's docs list as is.
        return feed.docs;
    }

    /**
     * @return the entry containing the meta data information for the current user
     * @throws Exception
     */
    public Entry getDocumentMetaData() throws Exception {
        Utils.logDebugMsg(this, " +++ BEGIN +++ getDocumentMetaData");
        DocsClient client = new DocsClient(createRequestFactory(transport));

        // The metadata entry is the same resource isConsumerValid fetches as a string.
        return client.executeGet(DocsUrl.forDefaultMetaData(), Entry.class);
    }

    /**
     * Returns one header-keyed map per table from SHOW TABLES. The filter drops the empty header
     * map and any row with a null or empty "name", so for "id,name\n1,foo\n2,\n" only {id=1,
     * name=foo} is kept.
     */
    public List<Map<String, String>> getFusionTables() throws Exception {

        List<Map<String, String>> fusionTablesList = new ArrayList<Map<String, String>>();

        HttpRequestFactory requestFactory = createRequestFactory(transport);
        HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(FUSION_TABLES_API));

        request.getUrl().put("sql", QUERY_SHOW_TABLES);
        HttpResponse httpResponse = request.execute();
        String rawLocationData = httpResponse.parseAsString();
        List<Map<String, String>> response = parseResponse(rawLocationData);

        for (Map<String, String> fusionTable : response) {
            if (fusionTable.get("name") != null && !"".equals(fusionTable.get("name"))) {
                // Only entries with a table name are returned
                fusionTablesList.add(fusionTable);
            }
        }

        return fusionTablesList;
    }

    /**
     * Verify that the geo table id supplied really exists by checking some data
     * 
     * @param tableId the id of the geo table to check for
     * @return true if the table was found, false if not found or an exception occurs checking
     */
    public boolean verifyGeoTable(String tableId) {
        boolean tableFound = false;
        if (tableId != null) {
            try {
                HttpRequestFactory requestFactory = createRequestFactory(transport);
                HttpRequest request =
                        requestFactory.buildPostRequest(new GenericUrl(FUSION_TABLES_API), null);
                // The listed columns must all exist in the table for the query to succeed. The
                // WHERE clause limits the rows returned.
                request.getUrl()
                        .put("sql",
                                "SELECT description, name,accuracy,timestamp,geometry,speed,heading,altitude,altitudeAccuracy FROM "
                                        + tableId + " WHERE timestamp<1");
                HttpResponse httpResponse = request.execute();
                String rawLocationData = httpResponse.parseAsString();
                Utils.logDebugMsg(this, "Verified geoTable with id : " + tableId + " - response : "
                        + rawLocationData);
                int statusCode = httpResponse.getStatusCode();
                // Only status 200 counts as found; any exception while building or executing the
                // request also yields false.
                if (statusCode == HttpStatus.SC_OK) {
                    tableFound = true;
                }

            } catch (Exception e) {
            }
        }

        return tableFound;

    }

    /**
     * Verify the supplied table is public when accessed anonymously
     * 
     * @param fusionTableToUse the table being checked
     * @return true if the table is public and readable, else false
     */
    public boolean isTablePublic(String fusionTableToUse) {

        boolean isPublic = false;
        try {

            // No credentials are attached, so success means the table can be read anonymously.
            HttpRequestFactory requestFactory = createAnonymousRequestFactory(transport);
            HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(FUSION_TABLES_API));
            String query = "SELECT ROWID FROM " + fusionTableToUse;
            request.getUrl().put("sql", query);

            // Only whether the body can be read matters; the content is discarded.
            request.execute().parseAsString();
            isPublic = true;
        } catch (IOException e) {
            // The table could not be read anonymously
        }
        return isPublic;
    }

    /**
     * Turns a CSV body into one map per line, keyed by the first line's values. The header line
     * adds an empty map, so "name,id\n\"a,b\",7\n" gives [{}, {name=a,b, id=7}].
     */
    private List<Map<String, String>> parseResponse(String response) {

        Scanner scanner = new Scanner(response);
        boolean headerRead = false;
        List<String> headers = new ArrayList<String>();
        List<Map<String, String>> fusionTableData = new ArrayList<Map<String, String>>();
        Map<String, String> fusionMap = new HashMap<String, String>();
        int columnNumber = 0;
        // The loop checks for a remaining line, but each pass consumes one field, so a line with n
        // fields takes n passes.
        while (scanner.hasNextLine()) {
            // One-based position of the current field within its line, used to pick the header
            // name.
            columnNumber++;
            // Horizon 0 lets the search run to the end of the input. If no match is found, match()
            // throws IllegalStateException.
            scanner.findWithinHorizon(CSV_VALUE_PATTERN, 0);
            MatchResult tokens = scanner.match();
            String data = tokens.group(2);

            // group 2 is only set for quoted fields; unquoted fields are taken whole from group 1,
            // and quoted ones have "" turned back into ".
            if (data == null) {
                data = tokens.group(1);
            } else {
                data = data.replaceAll("\"\"", "\"");
            }

            if (!headerRead) {

                headers.add(data);

            } else {

                // A data line with more fields than there are headers throws
                // IndexOutOfBoundsException; duplicate header names keep the last value.
                fusionMap.put(headers.get(columnNumber - 1), data);

            }
            // Any terminator other than a comma is a line break, so the map for the line is stored
            // and column counting restarts.
            if (!tokens.group(4).equals(",")) {
                // End of a CSV line: the first line holds the column names
                columnNumber = 0;
                fusionTableData.add(fusionMap);
                fusionMap = new HashMap<String, String>();

                // Set after the first line break, so only the first line is read as headers.
                headerRead = true;
            }

        }
        return fusionTableData;
    }

    private HttpRequestFactory createRequestFactory(HttpTransport transport) {
        // The access-protected resource initializes each request so that it carries the user's
        // OAuth2 token.
        return transport.createRequestFactory(accessProtectedResource);
    }

    private HttpRequestFactory createAnonymousRequestFactory(HttpTransport transport) {
        // No initializer, so requests carry no authorization.
        return transport.createRequestFactory();
    }

    /**
     * @return true if the validation of the consumeer was able to do anything at all with the
     *         google secured api
     * @throws Exception if an error occurred while attempting to validate
     */
    public boolean isConsumerValid(SharedPreferences preferences) throws Exception {
        boolean isValid = false;
        Utils.logDebugMsg(this, " +++ BEGIN +++ isConsumerValid");
        try {

            // An invalid accessToken/refresh token results in a 401 response
            DocsClient docsClient = new DocsClient(createRequestFactory(transport));
            DocsUrl metaDataUrl = DocsUrl.forDefaultMetaData();
            String metaDataEntry = docsClient.executeGetAsString(metaDataUrl);
            Utils.logDebugMsg(this, " +++ BEGIN +++ isConsumerValid = true " + metaDataEntry);
            isValid = true;
        } catch (HttpResponseException e) {
            if (e.getResponse().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {

                Utils.addErrorMsg(UrlUtils.class, "Error validating consumer : Unauthorized : "
                        + e.getResponse().getStatusMessage(), e);

            } else {
                Utils.addErrorMsg(UrlUtils.class, "Error validating consumer", e);
            }
        } catch (IOException e) {
            // Other IO failures are not treated as invalid credentials and reach the caller
            // wrapped in a plain Exception.
            throw new Exception("Error validating consumer due to IO exception ", e);
        } catch (Exception e) {
            // Any remaining exception is logged and the method returns false.
            Utils.addErrorMsg(UrlUtils.class, "Error validating consumer", e);

        }

        return isValid;

    }
}

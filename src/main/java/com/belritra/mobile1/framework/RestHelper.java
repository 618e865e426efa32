/*
 * Builds and sends HTTP requests to a REST service and wraps the reply in a WebResponse. A
 * RestHelper is configured fluently (base URL, timeout, custom headers, ignoreBaseUrl), then Get,
 * Post, postWithNoLogs or Send(UploadRequest) funnel into the private Send. That Send resolves the
 * URL, sets headers and timeouts, writes any POST body and hands the connection to
 * executeResponse, which turns the status and body into the result. SendMultipartEntity takes a
 * separate path with a full URL and only the custom headers. NetworkEnvironment and setEnvironment
 * write the chosen base URL into Settings, and new instances read it from there when constructed.
 */
package com.belritra.mobile1.framework;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.belritra.mobile1.R;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.entity.mime.MultipartEntity;

public class RestHelper {

    /**
     * Read from Settings when the instance is created, so a later setEnvironment call does not
     * reach helpers that already exist; the String constructor and setBaseUrl overwrite it.
     */
    private String baseURL = Settings.getInstance().getBaseURL();
    /**
     * In milliseconds, used as both connect and read timeout in Send: TimeoutThreeMinutes.
     */
    private int timeOut = Constants.TimeoutThreeMinutes;
    /**
     * Null until setCustomHeaders or setEvoCustomHeaders is called; its entries are applied after
     * the standard headers, so a same-named entry replaces the default value.
     */
    private Map<String, String> customHeaders;

    private final String HttpMethodPost = "POST";
    private final String HttpMethodGet = "GET";
    private final String AcceptEncoding = "Accept-Encoding";
    private final String ContentEncodingGzip = "gzip";

    /**
     * When true, the URL given to the private Send is used as a complete URL and baseURL is not
     * consulted; nothing on an instance sets it back to false.
     */
    private boolean ignoreBaseUrl;

    public RestHelper() {
        this.ignoreBaseUrl = false;
    }

    public RestHelper ignoreBaseUrl() {
        ignoreBaseUrl = true;
        return this;
    }

    // Environments the user can pick from the settings menu.
    static public class NetworkEnvironment {
        public String environmentName;
        public String environmentUrl;

        public NetworkEnvironment(){}

        private NetworkEnvironment(String environmentName, String environmentUrl) {
            this.environmentName = environmentName;
            this.environmentUrl = environmentUrl;
        }

        /**
         * Shared by all instances and reassigned on every call to getEnvironmentOptions.
         */
        private static ArrayList<NetworkEnvironment> environmentOptions;

        /**
         * Builds a fresh list on every call; the last entry, Custom, takes whatever custom URL
         * Settings holds at that moment, so the list must be rebuilt after that URL changes.
         */
        public ArrayList<NetworkEnvironment> getEnvironmentOptions() {
            environmentOptions = new ArrayList<>();
            environmentOptions.add(new NetworkEnvironment("CARRIER PROD", "https://api.carrier.example/dorestwebservice/"));
            environmentOptions.add(new NetworkEnvironment("VENDOR MOBILE", "http://10.37.1.49/dorestwebservice/"));
            environmentOptions.add(new NetworkEnvironment("CARRIER PROD Old", "https://desktop.carrier-legacy.example/dorestwebservice/"));
            environmentOptions.add(new NetworkEnvironment("CARRIER PROD New", "https://api.carrier.example/dorestwebservice/"));
            environmentOptions.add(new NetworkEnvironment("CARRIER STA OLD", "http://sta-desktop.carrier-legacy.example/dorestwebservice/"));
            environmentOptions.add(new NetworkEnvironment("CARRIER STA NEW", "http://sta-api.carrier.example/dorestwebservice/"));
            environmentOptions.add(new NetworkEnvironment("CARRIER INT_OLD", "https://int-desktop.carrier-legacy.example/dorestwebservice/"));
            environmentOptions.add(new NetworkEnvironment("CARRIER INT_NEW", "http://int-api.carrier.example/dorestwebservice/"));
            environmentOptions.add(new NetworkEnvironment("CARRIER DEV", "https://dev-desktop.carrier-legacy.example/dorestwebservice/"));
            environmentOptions.add(new NetworkEnvironment("CARRIER BOX", "http://box.demo.carrier-legacy.example/dorestwebservice/"));
            environmentOptions.add(new NetworkEnvironment("EVOLUTION NEW", "https://evoqa.carrier.example/eTrackAPI/"));
            environmentOptions.add(new NetworkEnvironment("EVOLUTION OLD", "https://sandbox.service-partner.example/eTrackAPI/"));
            environmentOptions.add(new NetworkEnvironment("VENDOR BRANCH", "http://10.37.1.36/dorestwebservicebranch/"));
            environmentOptions.add(new NetworkEnvironment("VENDOR TEST", "http://192.168.1.17/dorestwebservicetestauto/"));
            environmentOptions.add(new NetworkEnvironment("VENDOR MOCK CARRIER", "http://10.37.1.148:4567/"));
            environmentOptions.add(new NetworkEnvironment("VENDOR MOCK EVO", "http://10.37.1.148:4568/eTrackApi/"));
            environmentOptions.add(new NetworkEnvironment("VENDOR ALPHA", "http://192.168.1.69/dorestwebservice/"));
            environmentOptions.add(new NetworkEnvironment("VENDOR BETA", "http://192.168.1.67/dorestwebservice/"));
            environmentOptions.add(new NetworkEnvironment("VENDOR GAMMA", "http://192.168.1.16/dorestwebservice/"));
            environmentOptions.add(new NetworkEnvironment("CARRIER Perf", "http://per-api.carrier.example/dorestwebservice/"));
            environmentOptions.add(new NetworkEnvironment("Custom", Settings.getInstance().getCustomUrl()));
            return environmentOptions;
        }
    }

    // Stores the chosen environment in the settings and sets up the HTTPS socket factory.
    public static void setEnvironment(NetworkEnvironment env, int environmentIndex) {
        // Both the index and the URL are persisted, but RestHelper reads only the URL, and only
        // instances created after this call see it.
        Settings settings = Settings.getInstance();
        settings.setEnvironmentIndex(environmentIndex);
        settings.setBaseURL(env.environmentUrl);
        // setDefaultSSLSocketFactory is process-wide, so it affects every HttpsURLConnection
        // opened afterwards, not just those from this class.
        invalidSSLCertificateFix();
    }


    /**
     * Uses the given URL as the base instead of the one in Settings; relative paths are still
     * appended to it by getUrl.
     */
    public RestHelper(String fullBaseUrl) {
        this.ignoreBaseUrl = false;
        this.baseURL = fullBaseUrl;
    }

    public RestHelper setBaseUrl(String baseURL) {
        this.baseURL = baseURL;
        return this;
    }

    public RestHelper setTimeOut(int newTimeout) {
        this.timeOut = newTimeout;
        return this;
    }

    public RestHelper setCustomHeaders(Map<String, String> customHeaders) {
        this.customHeaders = customHeaders;
        return this;
    }

    /**
     * Replaces any map set earlier rather than adding to it, and the user id header takes the
     * driver id stored in Settings at the time of this call.
     */
    public RestHelper setEvoCustomHeaders() {
        Map<String, String> customHeaders = new HashMap<>();
        customHeaders.put("XX-CLIENT", "EVO");
        customHeaders.put("XX-USERID", Settings.getInstance().getDriverId());
        return setCustomHeaders(customHeaders);
    }

    /**
     * Uri.withAppendedPath appends relativeUrl as an already encoded path and handles the slash
     * between the parts, so a base ending in api/ plus orders/5 gives a URL ending in
     * api/orders/5.
     */
    public String getUrl(String relativeUrl) {
        Uri baseUri = Uri.parse(baseURL);
        return Uri.withAppendedPath(baseUri, relativeUrl).toString();
    }

    public WebResponse Get(String relativeURL) throws Exception {
        // Asks for gzip by default; the reply is still decompressed only when the server's
        // Content-Encoding says gzip.
        return Get(relativeURL, true);
    }

    public WebResponse Get(String relativeURL, boolean acceptEncodingGzip) throws Exception {
        // Unlike Post, exceptions from building the URL or using the connection reach the caller;
        // only error status codes are logged. A retry count of 0 leaves out the retry header.
        WebResponse result = Send(HttpMethodGet, relativeURL, null, 0, acceptEncodingGzip);
        if (result.hasError) {
            Utility.logInfo("ETrack_RequestManager", result.toString());
        }
        return result;
    }

    /**
     * Never throws: a null body and any exception from Send both become a failed WebResponse
     * carrying the message, and the URL and body are logged before sending.
     */
    public WebResponse Post(String relativeURL, String postData) {
        WebResponse result;
        if (postData == null) {
            result = WebResponse.failed(String.format("Request data not found for: '%s'", relativeURL));
        } else {

            Utility.logInfo("ETrack_RequestManager", String.format("Url: %s\nData: %s\n", relativeURL, postData));
            try {
                // gzip is not requested for POST replies, so the body comes back uncompressed
                // unless the server compresses anyway.
                result = Send(HttpMethodPost, relativeURL, postData, 0, false);
                Utility.logInfo("ETrack_RequestManager", result.toString());
            } catch (Exception ex) {
                Utility.logException("ETrack_RequestManager", ex, "There was a problem sending request");
                result = WebResponse.failed(ex.getMessage());
            }
        }
        return result;
    }

    /**
     * Same flow as Post, but the URL, body and result are not logged; only exceptions are.
     */
    public WebResponse postWithNoLogs(String relativeURL, String postData) {
        WebResponse result;
        if (postData == null) {
            result = WebResponse.failed(String.format("Request Data not found for %s", relativeURL));
        } else {
            try {
                result = Send(HttpMethodPost, relativeURL, postData, 0, false);
            } catch (Exception ex) {
                Utility.logException("ETrack_RequestManager", ex, "There was a problem sending request");
                result = WebResponse.failed(ex.getMessage());
            }
        }
        return result;
    }

    public WebResponse Send(UploadRequest request) {
        WebResponse result;
        Utility.logInfo("ETrack_RequestManager", request.toString());
        try {
            // The request's attempts are passed as the retry count, so XX-RETRY-COUNT is sent only
            // when attempts is above zero.
            result = Send(request.method, request.url, request.data, request.attempts, false);
            Utility.logInfo("ETrack_RequestManager", result.toString());
        } catch (Exception ex) {
            Utility.logException("ETrack_RequestManager", ex, "There was a problem sending request");
            result = WebResponse.failed(ex.getMessage());
        }
        return result;
    }

    /**
     * Posts a multipart body to url exactly as given, without baseURL or ignoreBaseUrl, and throws
     * on failure rather than returning a failed response.
     */
    public WebResponse SendMultipartEntity(String url, MultipartEntity reqEntity) throws Exception {
        URL requestUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
        connection.setDoInput(true);

        // Fixed two-minute timeouts apply here; setTimeOut has no effect on multipart uploads.
        connection.setConnectTimeout(Constants.TimeoutTwoMinutes);
        connection.setReadTimeout(Constants.TimeoutTwoMinutes);

        connection.setRequestMethod("POST");
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);

        // Only the custom headers are sent, not the JSON types, auth token or retry header that
        // setHttpHeaders adds.
        setCustomHeaders(connection);

        // The entity supplies its own Content-Type, which carries the multipart boundary the
        // server needs to split the parts.
        connection.addRequestProperty(reqEntity.getContentType().getName(), reqEntity.getContentType().getValue());

        OutputStream out = connection.getOutputStream();
        try {
            reqEntity.writeTo(out);
            out.close();
        } catch (IOException e) {
            // The stream is closed and the connection dropped before the original IOException is
            // rethrown; an error from close is discarded so it cannot hide the first one.
            try {
                out.close();
            } catch (IOException ignored) {
            }
            connection.disconnect();
            throw e;
        }

        // connect does nothing once getOutputStream has opened the connection; the status is read
        // in executeResponse.
        connection.connect();
        return executeResponse(connection);
    }

    private WebResponse Send(String httpMethod, String relativeURL, String stringData, int retryCount, boolean shouldAcceptGzip) throws Exception {
        // relativeURL is appended to baseURL unless ignoreBaseUrl is set, in which case it must
        // already be absolute; a malformed result makes the URL constructor throw.
        URL url = new URL(!ignoreBaseUrl ? getUrl(relativeURL) : relativeURL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);

        // Headers must be set before getOutputStream or getResponseCode opens the connection,
        // because request properties can't be changed after that.
        setHttpHeaders(retryCount, shouldAcceptGzip, connection);

        connection.setConnectTimeout(timeOut);
        connection.setReadTimeout(timeOut);

        // Any method other than POST, compared ignoring case, keeps HttpURLConnection's default
        // GET and sends no body.
        if (httpMethod.equalsIgnoreCase(HttpMethodPost)) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);

            // The writer uses the platform default charset, which is UTF-8 on Android.
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            try {
                wr.write(stringData);
                wr.flush();
                wr.close();
            } catch (IOException e) {
                try {
                    wr.close();
                } catch (IOException ignored) {
                }
                connection.disconnect();
                throw e;
            }
        }

        return executeResponse(connection);
    }

    /**
     * Only 200 and 201 count as success and have their body read; any other status sets hasError
     * and replaces the text with a localized message built from the reason phrase, so the server's
     * error body is not read.
     */
    @NonNull
    private WebResponse executeResponse(HttpURLConnection connection) throws IOException {
        // getResponseCode sends the request if it has not gone out yet and blocks for up to the
        // read timeout.
        int responseCode = connection.getResponseCode();
        WebResponse webResponse = new WebResponse();
        webResponse.responseCode = responseCode;
        if (responseCode == HttpsURLConnection.HTTP_OK || responseCode == HttpsURLConnection.HTTP_CREATED) {
            InputStream is = connection.getInputStream();
            // Because Accept-Encoding is set by hand, the stream is not unpacked automatically, so
            // it is wrapped here only when the server labels it gzip.
            if (ContentEncodingGzip.equals(connection.getContentEncoding())) {
                is = new GZIPInputStream(is);
            }
            webResponse.responseText = readStream(is);
        } else {
            webResponse.hasError = true;
            webResponse.responseText = String.format(Utility.getResourceString(R.string.error_sending_request), connection.getResponseMessage());
        }

        return webResponse;
    }

    /**
     * Sets the JSON types and auth token on every request from Send, GET included; the token is
     * read from Settings each time, so a refreshed token is used without a new helper.
     */
    private void setHttpHeaders(int retryCount, boolean shouldAcceptGzip, HttpURLConnection connection) {
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("XX-AUTH-TOKEN", Settings.getInstance().getAuthToken());
        if (shouldAcceptGzip) {
            connection.setRequestProperty(AcceptEncoding, ContentEncodingGzip);
        }
        if (retryCount > 0) {
            connection.setRequestProperty("XX-RETRY-COUNT", String.valueOf(retryCount));
        }
        // Applied last so a custom header named like one above overrides it.
        setCustomHeaders(connection);
    }

    private void setCustomHeaders(HttpURLConnection connection) {
        // A null or empty map leaves the connection unchanged.
        if (customHeaders != null && !customHeaders.isEmpty()) {
            for (String headerName : customHeaders.keySet()) {
                connection.setRequestProperty(headerName, customHeaders.get(headerName));
            }
        }
    }

    /**
     * Lines are joined with no separator, so line breaks in the body are lost; JSON still parses,
     * but multi-line text changes. An IOException mid-read is printed and the text read so far is
     * returned.
     */
    private static String readStream(InputStream inputStream) {
        BufferedReader reader = null;
        StringBuilder response = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response.toString();
    }

    // Installs a socket factory that uses the platform's default certificate checks.
    private static void invalidSSLCertificateFix() {
        try {
            // If getInstance or init throws, the error is ignored and the previous default socket
            // factory stays in place.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception ex) {
        }
    }
}

/*
 * A fluent builder that writes method, url, data and priority straight onto the UploadRequest it
 * was given. enqueue saves the request, and the builder keeps no request afterwards.
 */
package com.belritra.mobile1.model;

import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

public class UploadRequestBuilder {

    private UploadRequest request;

    public UploadRequestBuilder(UploadRequest request) {
        this.request = request;
    }

    public UploadRequestBuilder post() {
        request.method = "POST";
        return this;
    }

    public UploadRequestBuilder put() {
        request.method = "PUT";
        return this;
    }

    public UploadRequestBuilder toUrl(String url) {
        request.url = url;
        return this;
    }

    public UploadRequestBuilder withData(String data) {
        request.data = data;
        return this;
    }

    /**
     * Priority numbers fall as the named level rises: Top 10, Highest 50, High 100, Medium 200,
     * Low 300. The last priority call wins.
     */
    public UploadRequestBuilder andPriorityTop() {
        request.priority = 10;
        return this;
    }

    public UploadRequestBuilder andPriorityHighest() {
        request.priority = 50;
        return this;
    }

    public UploadRequestBuilder andPriorityHigh() {
        request.priority = 100;
        return this;
    }

    public UploadRequestBuilder andPriorityMedium() {
        request.priority = 200;
        return this;
    }

    public UploadRequestBuilder andPriorityLow() {
        request.priority = 300;
        return this;
    }

    public UploadRequestBuilder enqueue() {
        // These checks run only when Java assertions are enabled. Otherwise the request is saved
        // without them.
        assert request != null : "Upload Request 'request' object should not be null";
        assert !Utility.isNullOrEmpty(request.method) : "Upload Request 'method' should not be null";
        assert !Utility.isNullOrEmpty(request.url) : "Upload Request 'url' should not be null";

        request.save();
        // Cleared, so the builder is single-use: any later setter or enqueue call throws
        // NullPointerException.
        request = null;

        return this;
    }
}

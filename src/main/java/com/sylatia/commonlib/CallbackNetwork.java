package com.sylatia.commonlib;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Outcome of a request sent through CommonNetworkBroker; exactly one method is called.
 */
public interface CallbackNetwork {
    void success(Object response);

    void failure(int statusCode, String response);

    void networkFailure();

    void serverFailure();

    void authFailure();

    /**
     * Volley's HTTP stack over OkHttp 2. Each header goes as its own line, the request's own headers
     * first and then the body's content type, so a Content-Type set by the request and the body's
     * one both arrive (Signature V4 signs them joined with a comma).
     */
    class OkHttpStack extends BaseHttpStack {
        private final OkHttpClient client;

        public OkHttpStack(OkHttpClient client) {
            this.client = client;
        }

        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder().url(request.getUrl());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
            for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }

            String method;
            switch (request.getMethod()) {
                case Request.Method.POST:
                    method = "POST";
                    break;
                case Request.Method.PUT:
                    method = "PUT";
                    break;
                case Request.Method.DELETE:
                    method = "DELETE";
                    break;
                // Every other Volley method is sent as GET, with no body.
                default:
                    method = "GET";
            }
            RequestBody body = null;
            // Only POST and PUT carry a body. OkHttp refuses POST and PUT without one, so an empty
            // array stands in for a null body.
            if (request.getMethod() == Request.Method.POST || request.getMethod() == Request.Method.PUT) {
                byte[] content = request.getBody();
                // No media type on the body, or OkHttp would replace the request's Content-Type line.
                body = RequestBody.create(null, content == null ? new byte[0] : content);
                // Added after the request's own headers, so this is the last Content-Type line.
                builder.addHeader("Content-Type", request.getBodyContentType());
            }
            builder.method(method, body);

            // Blocks until the response arrives; Volley calls the stack off the main thread.
            Response response = client.newCall(builder.build()).execute();
            List<Header> headers = new ArrayList<>();
            // Keeps repeated response headers as separate entries rather than merging them.
            for (int i = 0; i < response.headers().size(); i++) {
                headers.add(new Header(response.headers().name(i), response.headers().value(i)));
            }
            // contentLength() is -1 when the server sends no length, and that -1 is passed on as
            // is.
            return new HttpResponse(response.code(), headers, (int) response.body().contentLength(),
                    response.body().byteStream());
        }
    }
}

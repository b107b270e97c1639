/*
 * A Volley POST whose body is multipart/form-data. getBody writes each getParams entry as a text
 * part, then each getByteData entry as a file part copied from disk, then the closing delimiter.
 * getBodyContentType announces the same boundary the body uses. The raw response goes to the
 * listener given at construction, and subclasses supply the parts by overriding getParams and
 * getByteData.
 */
package com.privitia.lecturecapturelib.networkInteraction;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * POSTs a multipart/form-data body: getParams() as text parts, then getByteData() as file parts.
 * The listener gets the raw NetworkResponse.
 */
public class MultipartRequest extends Request<NetworkResponse> {
    private static final String TAG = "MultipartRequest";
    private static final String twoHyphens = "--";
    private static final String lineEnd = "\r\n";
    /**
     * Made once per instance, so the header from getBodyContentType and the delimiters in getBody
     * always agree. The time suffix gives each request its own value.
     */
    private final String boundary = "privitia-" + System.currentTimeMillis();

    private final Response.Listener<NetworkResponse> mListener;
    /**
     * getHeaders returns this same map, so entries added after construction are sent too.
     */
    private final Map<String, String> mHeaders;

    /**
     * The file is sent through getByteData, which names its part; Volley's caller overrides it.
     */
    public MultipartRequest(String url, Map<String, String> headers, File file,
                            Response.Listener<NetworkResponse> listener,
                            Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.mListener = listener;
        this.mHeaders = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }

    /**
     * File parts by field name; none by default.
     */
    protected Map<String, DataPart> getByteData() {
        // A null return makes getBody write text parts only.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Volley's own getParams returns null, hence the null check. Without an override, no
            // text part is written.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    write(bos, twoHyphens + boundary + lineEnd);
                    write(bos, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + lineEnd);
                    write(bos, "Content-Type: text/plain; charset=UTF-8" + lineEnd);
                    write(bos, lineEnd);
                    // For example, params {title=x} with boundary B write "--B", the disposition
                    // line, the content-type line, an empty line and "x", each ended by CRLF. A
                    // null value is written as the text null.
                    write(bos, entry.getValue() + lineEnd);
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart dataPart = entry.getValue();
                    write(bos, twoHyphens + boundary + lineEnd);
                    write(bos, "Content-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + dataPart.getFileName() + "\"" + lineEnd);
                    write(bos, "Content-Type: " + dataPart.getType() + lineEnd);
                    write(bos, lineEnd);
                    // A missing or unreadable file throws an IOException here, which is handled
                    // below. The whole file is copied into memory in 8 KB reads, so the body grows
                    // with the file.
                    InputStream in = new FileInputStream(dataPart.getFile());
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            bos.write(buffer, 0, count);
                        }
                    } finally {
                        in.close();
                    }
                    // Ends the file bytes with CRLF so the next delimiter starts on its own line.
                    write(bos, lineEnd);
                }
            }
            // The closing delimiter also has two hyphens after the boundary, which marks that no
            // part follows.
            write(bos, twoHyphens + boundary + twoHyphens + lineEnd);
            return bos.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "Could not build the multipart body", e);
            // getBody may throw only AuthFailureError, so I/O failures are wrapped in it. The
            // request then fails instead of sending a partly written body.
            throw new AuthFailureError("Could not build the multipart body", e);
        }
    }

    private static void write(ByteArrayOutputStream bos, String text) throws IOException {
        bos.write(text.getBytes("UTF-8"));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // Always reports success with the raw response and a cache entry built from its headers.
        // The listener reads the status and data itself.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    /**
     * One file part: the file name sent to the server, the file whose bytes are sent, and its
     * content type.
     */
    public static class DataPart {
        private String fileName;
        private File file;
        private String type;

        public DataPart(String fileName, File file, String mimeType) {
            this.fileName = fileName;
            this.file = file;
            this.type = mimeType;
        }

        public String getFileName() {
            return fileName;
        }

        public File getFile() {
            return file;
        }

        public String getType() {
            return type;
        }
    }
}

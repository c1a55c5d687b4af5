/*
 * Encodes the parameter map as a form body, POSTs it to the given URL and reads the whole reply as
 * UTF-8 text; any IOException from connecting, writing or reading becomes a returned failure text,
 * so callers tell outcomes apart only by the reply's content.
 */
package melrara.bluestone_sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * RequestHandlerSQL
 * <p/>
 * Sends the SDK's reports to the server as form-encoded HTTP POST requests.
 */
public class RequestHandlerSQL {

    /**
     * Never returns null: a failed request gives a short text of the failure.
     *
     * @return the server's reply text.
     */
    public String sendPostRequest(String requestURL, HashMap<String, String> postDataParams) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> param : postDataParams.entrySet()) {
                if (body.length() > 0)
                    body.append('&');
                // A missing value is sent empty.
                String value = param.getValue() == null ? "" : param.getValue();
                // Keys and values are form-encoded in HashMap order, which is unspecified: "1d 7h"
                // becomes "1d+7h".
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }

            HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // For a status of 400 or more getInputStream throws an IOException, so error replies
            // also end as the failure text.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; )
                reply.write(buffer, 0, n);
            in.close();
            return reply.toString("UTF-8");
        } catch (IOException e) {
            // The exception's class and message follow, so a refused connection reads "Request
            // failed: java.net.ConnectException: ...".
            return "Request failed: " + e;
        }
    }//sendPostRequest
}//RequestHandlerSQL

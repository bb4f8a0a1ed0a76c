/*
 * Keeps one static client for the whole app, so every downloadFile call reuses its settings.
 */
package mask;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * Downloads through one shared AsyncHttpClient.
 */
public class LIRestClient {
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void downloadFile(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        // Returns at once; the handler gets the result later.
        client.get(url, params, responseHandler);
    }
}

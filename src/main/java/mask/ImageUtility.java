package mask;

import android.content.Context;
import android.net.Uri;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import org.apache.http.Header;

public class ImageUtility {
    public interface StickerJSONDownloadListener {
        void onStickerJSONDownloaded(String filePath);

        void onStickerJSONDownloadFailed();
    }

    /**
     * Saves the file at url as its last path segment in the app's files folder + folderName.
     */
    public static void downloadJSON(Context context, String url, String folderName, final StickerJSONDownloadListener listener) {
        File folder = new File(context.getFilesDir().getAbsolutePath() + folderName);
        folder.mkdirs();
        File file = new File(folder, Uri.parse(url).getLastPathSegment());

        LIRestClient.downloadFile(url, null, new FileAsyncHttpResponseHandler(file) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                listener.onStickerJSONDownloaded(file.getAbsolutePath());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                listener.onStickerJSONDownloadFailed();
            }
        });
    }
}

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
     * Saves the file at url as its last path segment in the app's files folder + folderName. It is
     * fetched into a ".part" file beside it, so a failed fetch leaves the saved one as it was.
     */
    public static void downloadJSON(Context context, String url, String folderName, final StickerJSONDownloadListener listener) {
        File folder = new File(context.getFilesDir().getAbsolutePath() + folderName);
        folder.mkdirs();
        final File target = new File(folder, Uri.parse(url).getLastPathSegment());

        LIRestClient.downloadFile(url, null, new FileAsyncHttpResponseHandler(new File(folder, target.getName() + ".part")) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File part) {
                part.renameTo(target);
                listener.onStickerJSONDownloaded(target.getAbsolutePath());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File part) {
                part.delete();
                listener.onStickerJSONDownloadFailed();
            }
        });
    }
}

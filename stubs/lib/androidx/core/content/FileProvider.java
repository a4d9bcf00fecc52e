/*
 * Stand-in for androidx.core.content.FileProvider, the AndroidX class, which the registry serves
 * only as an AAR. It has only the member that the app calls.
 */
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {

    /**
     * A content:// URI for the file under the given authority, its path kept as the URI's path.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .path(file.getAbsolutePath())
                .build();
    }
}

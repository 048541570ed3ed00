// Stand-in for pocketsphinx's Assets: syncAssets() copies no model files, it only makes sure the
// app's "sync" folder (under the external files dir, or the internal one when there is none) exists.
package edu.cmu.pocketsphinx;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class Assets {

    private final File syncDir;

    public Assets(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null)
            base = context.getFilesDir();
        syncDir = new File(base, "sync");
    }

    public File syncAssets() throws IOException {
        if (!syncDir.isDirectory() && !syncDir.mkdirs())
            throw new IOException("Cannot create " + syncDir);
        return syncDir;
    }
}

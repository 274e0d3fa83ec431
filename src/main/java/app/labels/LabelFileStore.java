/*
 * Maps a label name to a file named name + ".VRDT" in a "skylinelabels" folder under the app's
 * files directory, handing results back as tn.d_2 values. The FileStore is built lazily on first
 * use and cached in labelStore, which loadLabel, hasLabel and prepareLabel all reach through
 * storeOf. prepareLabel feeds hasLabel into LabelDownloader, so a download is requested only when
 * no label file or error marker exists, or when a reload is forced, and the request is not
 * cancelled.
 */
package app.labels;

import android.content.Context;

import java.io.File;

import cancel.CancellationToken;
import provider.LabelProvider;
import storage.FileStore;
import tn.j_2;

public class LabelFileStore implements LabelProvider {

    public static FileStore storeOf(LabelFileStore storage) {
        return storage.getOrCreateStore();
    }

    public FileStore labelStore = null;

    /**
     * Returns null and leaves labelStore unset while LabelManager has no context, so a later call
     * tries again.
     */
    private FileStore getOrCreateStore() {
        if (labelStore == null) {
            Context context = LabelManager.getInstance().getContext();
            if (context == null) {
                return null;
            }

            String rootPath = context.getFilesDir().getAbsolutePath() + "/skylinelabels/";
            if (rootPath != null) {
                labelStore = new FileStore(rootPath);
            }
        }

        return labelStore;
    }

    @Override
    public void clear() {
        // Clears only a store that was already created; it never creates one.
        if (labelStore != null) {
            labelStore.clear();
        }
    }

    @Override
    public tn.d_2<LabelFile> loadLabel(
            final String name,
            final double  latitude,
            final double  longitude,
            final CancellationToken cancellation) {
        return tn.d_2.k(new tn.d_2.a_2<LabelFile>() {
            @Override
            public void a(j_2<? super LabelFile> emitter) {
                // A cancelled request gives null just as a missing file does, so callers can't
                // tell the two apart.
                if (cancellation != null && cancellation.isCancelled()) {
                    emitter.d(null);
                    emitter.b();
                    return;
                }

                // For example, the name "alps" looks for "alps.VRDT".
                String filename = name + ".VRDT";
                FileStore fileStore = storeOf(LabelFileStore.this);
                if (fileStore != null) {
                    File file = fileStore.getFile(filename);
                    if (file != null && file.exists()) {
                        emitter.d(new LabelFile(name, file.getAbsolutePath()));
                        emitter.b();
                        return;
                    }
                }

                emitter.d(null);
                emitter.b();
            }
        });
    }


    public tn.d_2<Boolean> hasLabel(final String id) {
        return tn.d_2.k(new tn.d_2.a_2<Boolean>() {
            @Override
            public void a(j_2<? super Boolean> emitter) {
                FileStore fileStore = storeOf(LabelFileStore.this);
                // A ".VRDT.error" file counts as present, so prepareLabel won't download that
                // label again unless doReload is true.
                emitter.d((fileStore != null) && (fileStore.hasFile(id + ".VRDT") || fileStore.hasFile(id + ".VRDT.error")));
                emitter.b();
            }
        }).a0(eo.a_2.d());
    }


    public tn.d_2<Boolean> prepareLabel(
            final String name,
            boolean doReload,
            final CancellationToken cancellation) {
        // With doReload the file check is skipped by starting from false, which leads straight to
        // the download path.
        tn.d_2<Boolean> check = doReload ? tn.d_2.A(false) : hasLabel(name);
        return check.v(new xn.e_2<Boolean, tn.d_2<Boolean>>() {
            @Override
            public tn.d_2<Boolean> a(Boolean hasLabel) {
                if (hasLabel) {
                    return tn.d_2.A(true);
                } else if (cancellation != null && cancellation.isCancelled()) {
                    return tn.d_2.A(false);
                }

                return LabelDownloader.getInstance()
                          .download(name, storeOf(LabelFileStore.this), cancellation);
            }
        });
    }
}

/*
 * Shows an alert dialog that counts saved images, starts the download in the view model and
 * follows its progress LiveData. The ids travel to the dialog in its arguments. When the progress
 * reports that the download is no longer busy, the dialog dismisses itself.
 */
package app.gallery;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

import app.dialog.BaseDialogFragment2;
import app.viewmodel.ImageDownloadViewModel;
import de.alpstein.alpregio.HistorischesWeserbergland.R;

/**
 * Saves the images with the given ids to the device and shows how many are done. The download
 * runs in an ImageDownloadViewModel, so it survives a configuration change of the dialog.
 */
public class ImageDownloadDialog extends BaseDialogFragment2 {

    private static final String ARG_IMAGE_IDS = "image_ids";

    public static ImageDownloadDialog newInstance(List<String> imageIds) {
        Bundle args = new Bundle();
        // putStringArrayList needs an ArrayList, so any list the caller passes is copied into one.
        args.putStringArrayList(ARG_IMAGE_IDS, new ArrayList<>(imageIds));
        ImageDownloadDialog dialog = new ImageDownloadDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        List<String> imageIds = requireArguments().getStringArrayList(ARG_IMAGE_IDS);
        ImageDownloadViewModel viewModel = new ViewModelProvider(this).get(ImageDownloadViewModel.class);

        // The message starts at 0 done out of the number of ids, for example 0 and 5 for five ids,
        // and a missing list counts as 0. Cancel has no listener, so it only closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setMessage(getString(R.string.image_download_progress, 0, imageIds != null ? imageIds.size() : 0))
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // The fragment is the observer's lifecycle owner, so updates stop once the dialog fragment
        // is destroyed.
        viewModel.getProgress().observe(this, progress -> {
            // A null progress is ignored and leaves the current message unchanged.
            if (progress == null) {
                return;
            }
            if (!progress.getBusy()) {
                // All images are saved.
                dismissAllowingStateLoss();
                return;
            }
            // For example, after 2 of 5 images the message is formatted with 2 and 5.
            dialog.setMessage(getString(R.string.image_download_progress, progress.getDoneCount(), progress.getTotalCount()));
        });

        // A missing id list is replaced by an empty one.
        viewModel.downloadImages(imageIds != null ? imageIds : new ArrayList<>());
        return dialog;
    }
}

/*
 * Puts an Image into the arguments through BundleUtils and reads it back when the dialog is
 * created. The message is then built from label strings, each formatted with one of the image's
 * values, and appendLine joins them with newlines. A missing image or missing metadata gives an
 * empty message under the title and OK button.
 */
package app.gallery;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.BundleUtils;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import app.dialog.BaseDialogFragment2;

/**
 * Shows what is known about one image: its caption, author, licence and source, one per line.
 * Lines without a value are left out. Opened from the info button of the image viewer.
 */
public class ImageInfoDialog extends BaseDialogFragment2 {

    private static final String ARG_IMAGE = "image";

    public static ImageInfoDialog newInstance(@NonNull Image image) {
        Bundle args = new Bundle();
        BundleUtils.put(args, ARG_IMAGE, image);
        ImageInfoDialog dialog = new ImageInfoDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The image is read from the arguments rather than a field, so it is there again after
        // recreation. A null result skips every line.
        Image image = BundleUtils.getImage(getArguments(), ARG_IMAGE);
        StringBuilder text = new StringBuilder();
        if (image != null) {
            appendLine(text, R.string.image_info_caption, image.getTitle());
            // Each metadata part is checked for null before its name is read, so a missing author,
            // licence or source only drops that one line.
            if (image.getMeta() != null) {
                if (image.getMeta().getAuthor() != null) {
                    appendLine(text, R.string.image_info_author, image.getMeta().getAuthor().getName());
                }
                if (image.getMeta().getLicense() != null) {
                    // The licence title comes first. A null or empty title falls back to the
                    // licence's short form.
                    String license = image.getMeta().getLicense().getTitle();
                    appendLine(text, R.string.image_info_license,
                            TextUtils.isEmpty(license) ? image.getMeta().getLicense().getShort() : license);
                }
                if (image.getMeta().getSource() != null) {
                    appendLine(text, R.string.image_info_source, image.getMeta().getSource().getName());
                }
            }
        }
        // The positive button has no listener, so it only closes the dialog.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.image_info_title)
                .setMessage(text.toString())
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    private void appendLine(StringBuilder text, int labelRes, @Nullable String value) {
        // TextUtils.isEmpty is true for both null and "", so neither adds a line.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // A newline goes only between two lines, never before the first one. For example, a
        // caption and an author give the caption line, a newline, then the author line.
        if (text.length() > 0) {
            text.append('\n');
        }
        // The value is formatted into the label string as its only argument.
        text.append(getString(labelRes, value));
    }
}

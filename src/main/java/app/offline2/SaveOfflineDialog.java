/*
 * Shows the progress of the running SaveOfflineService in a dialog, driven by local broadcasts.
 * onCreateView binds the views and builds a DownloadProgressReceiver whose overrides update them
 * or close the dialog. onResume registers the receiver and contacts the service, and onPause
 * unregisters it, so updates arrive only while the dialog is resumed. If the service is not
 * running on resume, the dialog closes at once. The positive button just closes the dialog, while
 * the negative button first sends the service a cancel request.
 */
package app.offline2;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.framework.views.DialogButtonBar;
import com.zendelix.showcase.offline.DownloadState;
import com.zendelix.showcase.offline.SaveOfflineService;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import app.dialog.BaseDialogFragment2;
import formatting.TextFormatter;
import app.ui.binding.LayoutHolder;
import inappreview.ReviewDialogs;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SaveOfflineDialog
        extends BaseDialogFragment2
{

    /**
     * Created in onCreateView, which runs before onResume registers it; it is replaced each time
     * the view is recreated.
     */
    public BroadcastReceiver progressReceiver;

    public ProgressBar progressBar;
    public TextView titleView;
    public TextView subtitleView;
    public TextView messageView;
    public TextView percentView;

    /**
     * Creates a new instance of this dialog.
     *
     * @return A new instance of SaveOfflineDialog.
     */
    @NonNull
    public static SaveOfflineDialog newInstance()
    {
        return new SaveOfflineDialog();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_save_offline_dialog, inflater, container);
        progressBar = (ProgressBar) layoutHolder.findView(R.id.activity_saveoffline_progressbar);
        titleView = (TextView) layoutHolder.findView(R.id.activity_saveoffline_textview_title);
        subtitleView = (TextView) layoutHolder.findView(R.id.activity_saveoffline_textview_subtitle);
        messageView = (TextView) layoutHolder.findView(R.id.activity_saveoffline_textview_message);
        percentView = (TextView) layoutHolder.findView(R.id.activity_saveoffline_textview_percent);

        DialogButtonBar buttonBar = (DialogButtonBar) layoutHolder.findView(R.id.dialog_button_bar);
        buttonBar.setPositiveButtonClickListener(this::onPositiveClicked);
        buttonBar.setNegativeButtonClickListener(this::onNegativeClicked);

        progressReceiver = new DownloadProgressReceiver()
        {
            @Override
            public void onDownloadProgress(DownloadState state)
            {
                // A negative progress means unknown: the bar spins and the label shows 0. For
                // example, progress -1 shows 0 with an indeterminate bar, while 42 shows 42 and
                // fills the bar to 42.
                final boolean indeterminate = state.getProgress() < 0;
                progressBar.setIndeterminate(indeterminate);
                titleView.setText(state.getTitle());
                final String subtitleText = state.getSubtitle();
                // A null subtitle hides the row; otherwise the row is made visible again, since an
                // earlier update may have hidden it.
                if (subtitleText == null) {
                    subtitleView.setVisibility(View.GONE);
                } else {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(subtitleText);
                }
                messageView.setText(state.getMessage());
                int percentage = indeterminate ? 0 : state.getProgress();
                percentView.setText(TextFormatter.getInstance(requireContext())
                        .percent()
                        .format(percentage)
                        .getText());
                progressBar.setProgress(percentage);
            }

            @Override
            public void onDownloadSuccess(DownloadState state)
            {
                // On success the dialog shows the state's message, offers the review dialog from
                // the hosting activity, then closes.
                Toast.makeText(getContext(), state.getMessage(), Toast.LENGTH_LONG)
                        .show();
                ReviewDialogs.showDialog(getActivity());
                dismiss();
            }

            @Override
            public void onDownloadCancel(DownloadState state)
            {
                // Cancel closes silently, unlike success and failure, which show a toast first.
                dismiss();
            }

            @Override
            public void onDownloadFail(DownloadState state)
            {
                Toast.makeText(getContext(), state.getMessage(), Toast.LENGTH_LONG)
                        .show();
                dismiss();
            }
        };
        return layoutHolder.getView();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Unregistering here balances the register in onResume, so the receiver never updates the
        // views of a paused dialog.
        LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(progressReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(progressReceiver, DownloadProgressReceiver.downloadActionFilter());
        // The receiver is registered before the service is contacted, so any broadcast the service
        // sends after the broadcast_progress intent can already reach it.
        if (SaveOfflineService.isRunning()) {
            requireContext().startService(new Intent(getContext(), SaveOfflineService.class).putExtra("broadcast_progress", true));
        } else {
            // There is nothing to show without a running service, so the dialog closes.
            dismiss();
        }
    }

    private void onPositiveClicked(final View view)
    {
        // Only closes the dialog; nothing here stops the service.
        dismiss();
    }

    private void onNegativeClicked(final View view)
    {
        // The context is null once the fragment is detached; in that case only dismiss runs and no
        // cancel request is sent.
        if (getContext() != null) {
            getContext().startService(new Intent(getContext(), SaveOfflineService.class).putExtra("cancel", true));
            // Clears the notification with id 900 together with the cancel request.
            androidx.core.app.NotificationManagerCompat.from(getContext())
                    .cancel(900);
        }
        dismiss();
    }
}

package app.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;

/**
 * Lets the user pick a date between an optional earliest and latest one, and tells the parent fragment (or
 * the activity) which implements {@link DatePickerListener}. The chosen date is given as the start of that day,
 * in epoch milliseconds.
 */
public class DatePickerFragment extends BaseDialogFragment2 implements DatePickerDialog.OnDateSetListener {

    private static final String ARG_DATE = "date";
    private static final String ARG_MIN_DATE = "min_date";
    private static final String ARG_MAX_DATE = "max_date";

    /** Told of the picked date; implement the method that fits. */
    public interface DatePickerListener {
        default void onDateSelected(DatePickerFragment fragment, long date) {
        }

        default void onDateSet(DatePickerFragment fragment, long date) {
        }

        default void onBirthdayChanged(DatePickerFragment fragment, long date) {
        }
    }

    /** Starts at {@code date} and allows no date after {@code maxDate}. */
    public static DatePickerFragment newInstance(long date, long maxDate) {
        return newInstance(date, 0L, maxDate);
    }

    /** Starts at {@code date} and allows dates from {@code minDate} to {@code maxDate}; 0 means no limit. */
    public static DatePickerFragment newInstance(long date, long minDate, long maxDate) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DATE, date);
        args.putLong(ARG_MIN_DATE, minDate);
        args.putLong(ARG_MAX_DATE, maxDate);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        Calendar calendar = Calendar.getInstance();
        long date = args.getLong(ARG_DATE, 0L);
        if (date != 0L) {
            calendar.setTimeInMillis(date);
        }
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        long minDate = args.getLong(ARG_MIN_DATE, 0L);
        long maxDate = args.getLong(ARG_MAX_DATE, 0L);
        if (minDate != 0L) {
            dialog.getDatePicker().setMinDate(minDate);
        }
        if (maxDate != 0L) {
            dialog.getDatePicker().setMaxDate(maxDate);
        }
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, dayOfMonth);
        long date = calendar.getTimeInMillis();
        DatePickerListener listener = getParentFragment() instanceof DatePickerListener
                ? (DatePickerListener) getParentFragment()
                : getContext() instanceof DatePickerListener ? (DatePickerListener) getContext() : null;
        if (listener != null) {
            listener.onDateSelected(this, date);
            listener.onDateSet(this, date);
            listener.onBirthdayChanged(this, date);
        }
    }
}

/*
 * Wraps a DatePickerDialog. newInstance records the start date, and onCreateDialog opens the
 * picker on that year, month and day, limiting the selectable range from Lollipop on. The picked
 * date is handed to the listener set through setListener. setListener has to be called before the
 * user confirms a date, because onDateSet throws when no listener is present.
 */
package com.melrodex.lunisolar;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Implements the Date Picker Dialog.
 */

public final class DatePickerFragment extends DialogFragment {


    public interface DateSelectListener {
        void onDateSelected(Calendar date);
    }

    /**
     * Holds the factory and the tag, in place of static methods on the fragment.
     */
    public static final Statics Companion = new Statics();
    private DateSelectListener listener;
    /**
     * Static, so newInstance sets the start date for every instance; it is also kept in the
     * arguments, which outlive the process when the system restores the dialog.
     */
    private static Calendar date;
    private static String tag = "DateDialogFragment";
    private HashMap cache;

    private final DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public final void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // Calendar.getInstance starts from the current moment, so the returned date
                    // keeps the present time of day and the default time zone; month is
                    // zero-based, as in Calendar.
                    Calendar newDate = Calendar.getInstance();
                    newDate.set(year, month, dayOfMonth);
                    if (listener == null) {
                        throw new NullPointerException();
                    }
                    listener.onDateSelected(newDate);
                }
            };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCache();
    }

    public final void setListener(DateSelectListener listener) {
        this.listener = listener;
    }

    public void clearCache() {
        if (cache != null) {
            cache.clear();
        }
    }

    @Override
    @SuppressLint({"NewApi"})
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        DatePickerDialog dialog;
        DatePicker dPicker;
        Context context = getContext();

        if (context == null) {
            throw new NullPointerException();
        }

        // The argument copy is read only when the static field is empty, so a date set by a later
        // newInstance call wins over this fragment's own argument.
        if (date == null) date = (Calendar) getArguments().getSerializable("date");
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DAY_OF_MONTH);

        dialog = new DatePickerDialog(context, dateSetListener, year, month, day);
        // The date range can only be limited from Lollipop on; below that the picker keeps its
        // defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dPicker = dialog.getDatePicker();
            // Both bounds are milliseconds since the epoch, as setMinDate and setMaxDate expect.
            dPicker.setMinDate(-62167400000000L);
            dPicker.setMaxDate(32503680000000L);
        }
        return dialog;
    }

    public static final class Statics {

        private Statics() {
        }

        /**
         * Returns the class-wide tag string, which is separate from the fragment's own getTag.
         */
        public final String getTag() {
            return DatePickerFragment.tag;
        }

        public final DatePickerFragment newInstance(int titleID, Calendar initDate) {

            DatePickerFragment fragment = new DatePickerFragment();
            DatePickerFragment.date = initDate;
            Bundle bundle = new Bundle();
            bundle.putInt("title", titleID);
            // Calendar is Serializable, which lets it travel in the Bundle.
            bundle.putSerializable("date", initDate);
            fragment.setArguments(bundle);
            return fragment;
        }
    }

    
}

/*
 * Edits the opening periods of one day of a Node: each row shows a from and a to time, opens a
 * 24-hour time picker on tap, and writes the chosen time back into that Period. Rows come from
 * node.getPeriodsOfDay(day) and are read again from the node after a removal. Three Handlers from
 * the caller receive events: removeHandler on every remove tap, warningHandler when a removal is
 * refused or the day ends up empty, and dataHandler each time a row is bound or a time is set,
 * with what 1 while the to field is empty.
 */
package com.lanvavik.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.lanvavik.app.model.Node;
import com.lanvavik.app.model.periods.Period;

import io.fluenzity.app.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PeriodsListAdapter extends BaseAdapter implements View.OnClickListener {

    private Activity activity;
    private Context context;
    private LayoutInflater inflater;
    private Node node;
    /**
     * Rows shown for the day, stored as given; replaced by setPeriods or re-read from the node
     * after a removal.
     */
    private List<Period> periods;
    private int day;
    private Handler warningHandler;
    private Handler dataHandler;
    private Handler removeHandler;

    public PeriodsListAdapter(Activity activity, Context context, LayoutInflater inflater, Node node, int day, Handler warningHandler, Handler dataHandler, Handler removeHandler) {
        this.activity = activity;
        this.context = context;
        this.inflater = inflater;
        this.node = node;
        this.periods = node.getPeriodsOfDay(day);
        this.day = day;
        this.warningHandler = warningHandler;
        this.dataHandler = dataHandler;
        this.removeHandler = removeHandler;
    }

    /**
     * Does not notify the list, so notifyDataSetChanged has to be called afterwards for the new
     * rows to appear.
     */
    public void setPeriods(List<Period> periods) {
        this.periods = periods;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // Row views are recycled, so every field and listener below is set again on each call, and
        // setOnClickListener replaces the listener of the row previously shown.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_period, null);
        }

        // Store the position in the layout (in order to extract it later)
        convertView.setTag(position);

        final EditText eEditTextFrom = (EditText) convertView.findViewById(R.id.from);
        final EditText eEditTextTo = (EditText) convertView.findViewById(R.id.to);

        final Period period = periods.get(position);

        eEditTextFrom.setText(period.getOpen().getTimeUserFormat());
        // A close time of 00:00 is shown as 23:59, and the Period itself is changed to close at
        // 2359 on its opening day, so binding a row can change the model.
        if (period.getClose().getTimeUserFormat().equals("00:00")) {
            eEditTextTo.setText("23:59");
            period.getClose().setTime("2359");
            period.getClose().setDay(period.getOpen().getDay());
        } else {
            eEditTextTo.setText(period.getClose().getTimeUserFormat());
        }

        ImageView removeImage = (ImageView) convertView.findViewById(R.id.removeImage);
        removeImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                removeHandler.sendEmptyMessage(0);
                // Removal is allowed only while the node holds more than one period across all
                // days; when just one is left, warning 1 is sent and nothing is removed.
                if (node.getPeriods().size() > 1) {
                    node.removePeriod(period);
                    periods = node.getPeriodsOfDay(day);
                    notifyDataSetChanged();
                } else {
                    warningHandler.sendEmptyMessage(1);
                }
                // Checked after the removal attempt, so warning 0 is sent whenever the day's list
                // ends up empty.
                if (periods.size() == 0) {
                    warningHandler.sendEmptyMessage(0);
                }
            }
        });

        eEditTextFrom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showTimePicker(true, eEditTextFrom, eEditTextTo, period);
            }
        });
        eEditTextTo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showTimePicker(false, eEditTextFrom, eEditTextTo, period);
            }
        });

        // This reads the text set above, so a 00:00 to 00:00 period first becomes 00:00 to 23:59;
        // on any row but the first, such a full-day period is then shown with both fields empty.
        if (eEditTextTo.getText().toString().equals("23:59") && eEditTextFrom.getText().toString().equals("00:00")) {
            if (position > 0) {
                eEditTextTo.setText("");
                eEditTextFrom.setText("");
            }
        }
        // Sent on every bind, including rebinds after scrolling or notifyDataSetChanged.
        dataHandler.sendEmptyMessage(0);
        return convertView;
    }

    /**
     * isFrom picks which field seeds the picker and which end of the Period gets updated; both
     * fields are passed so the callback can check whether the to field is empty.
     */
    private void showTimePicker(final Boolean isFrom, final EditText eEditTextFrom, final EditText eEditTextTo, final Period period) {
        final EditText display;
        if (isFrom) {
            display = eEditTextFrom;
        } else {
            display = eEditTextTo;
        }

        try {
            String time = display.getText().toString();
            // An empty field, such as one left by the full-day clearing in getView, starts the
            // picker at 00:00.
            if (time.isEmpty()) {
                time = "00:00";
            }
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            final Calendar calendar = Calendar.getInstance();
            // Only the hour and minute are taken from the parsed text; text that does not parse
            // throws, the catch below logs it, and no picker is shown.
            calendar.setTime(sdf.parse(time));

            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            TimePickerDialog tpd = TimePickerDialog.newInstance(
                    new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minute);
                            // The field shows 24-hour HH:mm, whatever the device's time format, as
                            // the picker and getTimeUserFormat read it. The stored value drops ':' and
                            // is padded to four digits, e.g. "17:30" becomes "1730".
                            String formatTime = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(calendar.getTime());

                            display.setText(formatTime);

                            String time = formatTime.replace(":", "");
                            if (time.length() == 3) {
                                time = "0" + time;
                            }
                            if (isFrom) {
                                period.getOpen().setTime(time);
                            } else {
                                period.getClose().setTime(time);
                            }
                            // The to field is checked after the update, so dataHandler gets 1
                            // while the period still has no shown close time and 0 otherwise.
                            if (eEditTextTo.getText().toString().isEmpty()) {
                                dataHandler.sendEmptyMessage(1);
                            } else {
                                dataHandler.sendEmptyMessage(0);
                            }
                        }
                    }, hour, minute, true);

            // Shown through the Activity's framework FragmentManager under the tag tp.
            tpd.show(activity.getFragmentManager(), "tp");
        } catch (Exception e) {
            Log.e("TAG", e.toString(), e);
        }
    }

    public int getCount() {
        // Logged on every call, and the list calls this often.
        Log.i("TAG", "PeriodsListAdapter.count: " + periods.size());
        return periods.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public void onClick(View v) {
    }
}

/*
 * Pairs a day's punches into rows by reading the flat list as alternating punch-in and punch-out
 * entries. Each row shows one pair, and the row count is half the list rounded up.
 */
package in.soldatia.attendance.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.soldatia.attendance.R;
import in.soldatia.attendance.models.HistoryModel;

import java.util.ArrayList;

public class HistoryTimeAdapter extends RecyclerView.Adapter<HistoryTimeAdapter.TimeHolder> {
    private ArrayList<HistoryModel> historyModelArrayList;
    private Context context;
    public HistoryTimeAdapter(final Context context, final ArrayList<HistoryModel> historyModelArrayList) {
        this.context = context;
        this.historyModelArrayList = historyModelArrayList;
    }

    @NonNull
    @Override
    public TimeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.single_row_time, null);
        return new TimeHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TimeHolder holder, int position) {
        // Row n reads entries 2n and 2n+1, and the out time is also taken from getInTime of the
        // odd entry.
        final HistoryModel historyModel = this.historyModelArrayList.get(position * 2);
        holder.punchIn.setText(historyModel.getInTime());
        // With an odd count, the last row has no partner; for example, 5 entries give row 2 index
        // 4 and no index 5, so Not Marked shows.
        if (this.historyModelArrayList.size() > (position * 2) + 1) {
            final HistoryModel punchOutModel = this.historyModelArrayList.get((position * 2) + 1);
            holder.punchOut.setText(punchOutModel.getInTime());
        } else {
            holder.punchOut.setText("Not Marked");
        }
    }

    @Override
    public int getItemCount() {
        // Rounds half the size up: 4 entries give 2 rows, 5 give 3, and an empty list gives 0.
        if (this.historyModelArrayList.size() % 2 == 0) {
            return this.historyModelArrayList.size() / 2;
        } else {
            return (this.historyModelArrayList.size() / 2) + 1;
        }
    }

    public class TimeHolder extends RecyclerView.ViewHolder {
        private TextView punchIn;
        private TextView punchOut;

        public TimeHolder(@NonNull View itemView) {
            super(itemView);
            this.punchIn = itemView.findViewById(R.id.in_time_text);
            this.punchOut = itemView.findViewById(R.id.out_time_text);
        }
    }
}

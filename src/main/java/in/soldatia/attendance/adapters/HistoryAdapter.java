/*
 * Lists one card per day of attendance history, showing the date, total duration, in-time and
 * out-time. Tapping a card opens AttendanceDetailActivity for that day. The context given to the
 * constructor is used both to inflate rows and to start the detail screen.
 */
package in.soldatia.attendance.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.soldatia.attendance.R;
import in.soldatia.attendance.activity.AttendanceDetailActivity;
import in.soldatia.attendance.models.HistoryModel;

import java.util.ArrayList;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryHolder> {
    private ArrayList<HistoryModel> historyData;
    private Context context;

    public HistoryAdapter(final Context context, final ArrayList<HistoryModel> historyData) {
        this.historyData = historyData;
        this.context = context;
    }

    @NonNull
    @Override
    public HistoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the constructor's context rather than the parent's.
        View view = LayoutInflater.from(this.context).inflate(R.layout.single_row_history, null);
        return new HistoryHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryHolder holder, int position) {
        final HistoryModel historyModel = this.historyData.get(position);
        holder.dateText.setText(historyModel.getDate());
        holder.totalHours.setText(historyModel.getDuration());
        holder.inTimeText.setText(historyModel.getInTime());
        // An out-time of "0", in any letter case, marks a day with no punch-out; getOutTime is
        // called directly here, so it must not return null.
        if (historyModel.getOutTime().equalsIgnoreCase("0")) {
            holder.outTimeText.setText("Not Marked");
        } else {
            holder.outTimeText.setText(historyModel.getOutTime());
        }

        // The listener closes over this row's model, so rebinding a recycled holder replaces it
        // with the new day.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AttendanceDetailActivity.class);
                // Only the date travels with the intent, under the "date" key; no other field of
                // the model is passed.
                intent.putExtra("date", historyModel.getDate());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.historyData.size();
    }

    public class HistoryHolder extends RecyclerView.ViewHolder {
        private TextView totalHours;
        private TextView inTimeText;
        private TextView outTimeText;
        private TextView dateText;
        private CardView cardView;

        public HistoryHolder(@NonNull View itemView) {
            super(itemView);
            this.inTimeText = itemView.findViewById(R.id.in_time_text);
            this.outTimeText = itemView.findViewById(R.id.out_time_text);
            this.totalHours = itemView.findViewById(R.id.hours);
            this.dateText = itemView.findViewById(R.id.date_text);
            this.cardView = itemView.findViewById(R.id.card_view);
        }
    }
}

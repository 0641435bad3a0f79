/*
 * Lists reporting entries with name, total hours, in-time and out-time. Tapping a row opens
 * ReportingDetails with that entry's own list. The context is captured when view holders are
 * created and used later by the click handler.
 */
package in.soldatia.attendance.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.soldatia.attendance.R;
import in.soldatia.attendance.activity.ReportingDetails;
import in.soldatia.attendance.models.ReportingModel;

import java.util.ArrayList;

public class ReportingAdapter extends RecyclerView.Adapter<ReportingAdapter.ReportingHolder> {
    private ArrayList<ReportingModel> reportingModels;
    private Context context;

    public ReportingAdapter(final ArrayList<ReportingModel> reportingModels) {
        this.reportingModels = reportingModels;
    }

    @NonNull
    @Override
    public ReportingHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Saved here because the constructor receives no context; onCreateViewHolder runs before
        // any bind, so it is set before any click can happen.
        this.context = parent.getContext();
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_row_reporting, null);
        return new ReportingHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReportingHolder holder, int position) {
        final ReportingModel reportingModel = this.reportingModels.get(position);
        holder.name.setText(reportingModel.getName());
        holder.hours.setText(reportingModel.getTotalHours());
        // "0", in any letter case, means the time was not marked; in and out are checked
        // separately, so either side can show Not Marked alone.
        if (reportingModel.getInTime().equalsIgnoreCase("0")) {
            holder.inTime.setText("Not Marked");
        } else {
            holder.inTime.setText(reportingModel.getInTime());
        }
        if (reportingModel.getOutTime().equalsIgnoreCase("0")) {
            holder.outTime.setText("Not Marked");
        } else {
            holder.outTime.setText(reportingModel.getOutTime());
        }
        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows whose list is null or empty do nothing on tap, so the details screen never
                // opens with no entries.
                if (reportingModel.getList() != null && reportingModel.getList().size() > 0) {
                    final Intent intent = new Intent(context, ReportingDetails.class);
                    // The whole list goes in one extra under the "rd" key.
                    intent.putExtra("rd", reportingModel.getList());
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.reportingModels.size();
    }

    class ReportingHolder extends RecyclerView.ViewHolder {
        private TextView name, hours, inTime, outTime;
        private LinearLayout parent;

        public ReportingHolder(@NonNull View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.name);
            this.hours = itemView.findViewById(R.id.hours);
            this.inTime = itemView.findViewById(R.id.in_time_text);
            this.outTime = itemView.findViewById(R.id.out_time_text);
            this.parent = itemView.findViewById(R.id.parent);
        }
    }
}

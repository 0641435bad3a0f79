/*
 * Shows a list of attendance punches, one row each, with the time labelled as in or out and the
 * coordinates beside it. Tapping the location opens those coordinates in the maps app. The list is
 * held by reference from the constructor, not copied.
 */
package in.soldatia.attendance.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.soldatia.attendance.R;
import in.soldatia.attendance.storage.dao.AttendanceModel;

import java.util.ArrayList;

public class AttendanceAdapter extends RecyclerView.Adapter<AttendanceAdapter.AttendanceHolder> {
    private ArrayList<AttendanceModel> list;
    /**
     * Taken from the parent in onCreateViewHolder, which always runs before any bind, so the click
     * handlers can start activities with it.
     */
    private Context context;

    public AttendanceAdapter(final ArrayList<AttendanceModel> attendanceModels) {
        this.list = attendanceModels;
    }

    @NonNull
    @Override
    public AttendanceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_row_reporting_details, null);
        return new AttendanceHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AttendanceHolder holder, int position) {
        final AttendanceModel attendanceModel = this.list.get(position);
        // Type 0 is labelled In-Time, and every other value, not just 1, is labelled Out-Time.
        if (attendanceModel.getType() == 0) {
            holder.time.setText(attendanceModel.getTime() + " (In-Time)");
        } else {
            holder.time.setText(attendanceModel.getTime() + " (Out-Time)");
        }
        holder.location.setText(attendanceModel.getLat() + "," + attendanceModel.getLng());
        holder.location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A geo URI centred at 0,0 with the point as its query; for example, lat 12.9 and
                // lng 77.6 give geo:0,0?q=12.9,77.6(location), which pins the point with the label
                // location.
                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + attendanceModel.getLat() + "," + attendanceModel.getLng() + "(location) ");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Restricts the intent to that one maps package instead of letting any map handler
                // take it.
                mapIntent.setPackage("com.google.android.apps.maps");
                context.startActivity(mapIntent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.list.size();
    }

    class AttendanceHolder extends RecyclerView.ViewHolder {
        private TextView time;
        private TextView location;

        AttendanceHolder(@NonNull View itemView) {
            super(itemView);
            this.time = itemView.findViewById(R.id.in_time_text);
            this.location = itemView.findViewById(R.id.location);
        }

    }
}

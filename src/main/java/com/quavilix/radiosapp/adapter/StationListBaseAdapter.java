/*
 * List adapter for station rows with name search. It shows mStationItemsFiltered, which starts as
 * the list given to the constructor; getFilter searches the full cached station list, moves
 * stations of the current region to the front and swaps in the result on publish. Rows reuse views
 * through a ViewHolder and load icons with Picasso, except the more-stations entry, which gets a
 * local icon and a shorter description. EventBus events mark when a search starts and whether it
 * found anything.
 */
package com.quavilix.radiosapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.quavilix.radiosapp.R;
import com.quavilix.radiosapp.event.onFilterList;
import com.quavilix.radiosapp.event.onLoading;
import com.quavilix.radiosapp.model.Station;
import com.quavilix.radiosapp.service.StationList;
import com.quavilix.radiosapp.util.CacheManager;
import com.quavilix.radiosapp.util.Const;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class StationListBaseAdapter extends BaseAdapter implements  Filterable{
    private final LayoutInflater mInflater;

    /**
     * Starts as the same list object as mStationItemsFiltered, so clearAdapter before any
     * filtering empties this list too.
     */
    private final List<Station> mStationItems;

    private List<Station> mStationItemsFiltered;

    private Context mContext;
    /**
     * Region whose matching stations go to the top of search results; null or empty means no
     * reordering.
     */
    private String regionCode = "";

    public StationListBaseAdapter(Context context, List<Station> items) {
        mContext=context;
        this.mStationItems = items;
        this.mStationItemsFiltered = items;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    @Override
    public int getCount() {
        return mStationItemsFiltered.size();
    }

    @Override
    public Station getItem(int position) {
        return mStationItemsFiltered.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift whenever the filtered list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        ViewHolder holder;

        // Views are inflated and looked up only for a new row; a recycled row brings its holder in
        // its tag.
        if (row == null) {
            row = mInflater.inflate(R.layout.lv_row_station, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView)row.findViewById(R.id.name);
            holder.description = (TextView)row.findViewById(R.id.description);
            holder.icon = (CircleImageView)row.findViewById(R.id.icon);
            row.setTag(holder);
        } else {
            holder = (ViewHolder)row.getTag();
        }

        Station station = getItem(position);
        if (station != null) {
            holder.name.setText(station.getName());
            // The entry whose id equals the more_stations string shows only its region line and
            // a local icon.
            boolean isMoreStations = mContext.getString(R.string.more_stations).equals(station.getId());
            String description;
            if (isMoreStations) {
                description = station.getRn();
            } else {
                // For example dial 101.5, type FM and region X give "101.5 FM - X".
                description = station.getDial() + " "
                        + station.getType() + " - "
                        + station.getRn();
            }
            holder.description.setText(description);

            // The more_stations entry gets a local icon instead of a downloaded image.
            if (isMoreStations) {
                Picasso.with(mContext).load(R.drawable.ic_solutions_icon_more).into(holder.icon);
            } else {
                // The headphones drawable shows both while the image loads and if it fails.
                Picasso.with(mContext).load(Const.getStationImage(station.getImage()))
                        .placeholder(R.drawable.ic_headphones)
                        .error(R.drawable.ic_headphones)
                        .into(holder.icon);
            }

        }

        return row;
    }

    public void clearAdapter(){
        // Clears the current filtered list in place and redraws.
        mStationItemsFiltered.clear();
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // performFiltering runs on a Filter worker thread, so these EventBus posts come
                // from that thread.
                EventBus.getDefault().post(new onLoading());
                StationList stationList = CacheManager.getInstance().getStationsCached();

                FilterResults oReturn = new FilterResults();
                List<Station> results = new ArrayList<>();
                // Non-empty text does a case-insensitive substring match on names over the whole
                // cached list. Region matches are inserted at index 0, so later ones come first:
                // cached A (region 1), B (region 2), C (region 1) with region 1 gives C, A, B.
                if (constraint != null && constraint.length() != 0) {
                    for ( Station g: stationList.getStationList()) {
                        if (g.getName().toLowerCase().contains(constraint.toString().toLowerCase())){
                            if (regionCode != null && !regionCode.equals("") && regionCode.equals(g.getRn())) {
                                results.add(0, g);
                            } else {
                                results.add(g);
                            }
                        }
                    }
                    oReturn.values = results;
                    oReturn.count = results.size();
                } else {
                    // Null or empty text restores the original list.
                    oReturn.values = mStationItems;
                    oReturn.count = mStationItems.size();
                }
                // Reports whether anything is shown; also true when empty text restores a
                // non-empty list.
                EventBus.getDefault().post(new onFilterList(oReturn.count > 0));
                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mStationItemsFiltered = (ArrayList<Station>) results.values;
                notifyDataSetChanged();

            }
        };
    }

    public static class ViewHolder {
        public TextView name;
        public TextView description;
        public CircleImageView icon;
    }


}

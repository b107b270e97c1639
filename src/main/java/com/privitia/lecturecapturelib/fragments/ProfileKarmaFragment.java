/*
 * Shows the user's karma ranks and a score chart. onCreate reads the department and institute
 * names from the local database, and onActivityCreated then calls loadData. loadData requests
 * karma from the server and, in the callback, fills three rank labels with the names, sets an up
 * or down arrow per rank, and draws the user's score history against the average. Every failure
 * while reading the response is only logged.
 */
package com.privitia.lecturecapturelib.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;
import com.privitia.lecturecapturelib.models.UserProfile;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.NetworkUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileKarmaFragment extends Fragment {
    private static final String TAG = "KarmaFragment";
    /**
     * These default to empty, and onCreate also turns null values from the profile into empty, so
     * the labels never show "null".
     */
    private String departmentName = "";
    private String instituteName = "";

    public static ProfileKarmaFragment newInstance() {
        return new ProfileKarmaFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database is opened, read once and closed before the values are used.
        DBAdapter dbAdapter = new DBAdapter();
        dbAdapter.createDb();
        UserProfile userProfile = dbAdapter.getUserProfile();
        dbAdapter.closeDb();
        if (userProfile!=null) {
            departmentName = userProfile.getDepartmentName();
            instituteName = userProfile.getInstituteName();
        }
        if (departmentName==null) {
            departmentName = "";
        }
        if (instituteName==null) {
            instituteName = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_karma, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // loadData runs here because its callback looks up views through getView().
        loadData();
    }

    private void loadData() {
        NetworkUtils.getInstance().getKarma(new JSONObjectResponseHandler() {
            @Override
            public void onResponse(JSONObject data) {
                try {
                    // JSONObject.get returns the stored object. A value that is not an Integer
                    // throws ClassCastException, which the last catch logs, leaving the later
                    // views unset.
                    int departmentRankToday = (int) data.get("departmentRankToday");
                    int departmentRankYesterday = (int) data.get("departmentRankYesterday");
                    int instituteRankToday = (int) data.get("instituteRankToday");
                    int instituteRankYesterday = (int) data.get("instituteRankYesterday");
                    int overallRankToday = (int) data.get("OverallRankToday");
                    int overallRankYesterday = (int) data.get("OverallRankYesterday");

                    ((PrivitiaTextView)getView().findViewById(R.id.departmentRank)).setText(departmentName + ": " + String.valueOf(departmentRankToday));
                    ((PrivitiaTextView)getView().findViewById(R.id.collegeRank)).setText(instituteName + ": " + String.valueOf(instituteRankToday));
                    ((PrivitiaTextView)getView().findViewById(R.id.overallRank)).setText(getString(R.string.overall) + ": " + String.valueOf(overallRankToday));

                    // A smaller rank number counts as better, and a tie counts as up. For example,
                    // yesterday 5 and today 3 shows the green up arrow, while today 7 shows the
                    // red down arrow.
                    if(departmentRankToday <= departmentRankYesterday){
                        ((CircleImageView)getView().findViewById(R.id.departmentRankDirection)).setImageResource(R.drawable.ic_arrow_upward_green_24dp);
                    }else{
                        ((CircleImageView)getView().findViewById(R.id.departmentRankDirection)).setImageResource(R.drawable.ic_arrow_downward_red_24dp);
                    }
                    if(instituteRankToday <= instituteRankYesterday){
                        ((CircleImageView)getView().findViewById(R.id.collegeRankDirection)).setImageResource(R.drawable.ic_arrow_upward_green_24dp);
                    }else{
                        ((CircleImageView)getView().findViewById(R.id.collegeRankDirection)).setImageResource(R.drawable.ic_arrow_downward_red_24dp);
                    }
                    if(overallRankToday <= overallRankYesterday){
                        ((CircleImageView)getView().findViewById(R.id.overallRankDirection)).setImageResource(R.drawable.ic_arrow_upward_green_24dp);
                    }else{
                        ((CircleImageView)getView().findViewById(R.id.overallRankDirection)).setImageResource(R.drawable.ic_arrow_downward_red_24dp);
                    }

                    // get throws JSONException for a missing key. The chart is drawn only when
                    // both arrays have entries; otherwise it is left untouched.
                    JSONArray history = (JSONArray) data.get("history");
                    JSONArray average = (JSONArray) data.get("average");
                    if(history != null && average != null && history.length() > 0 && average.length() > 0){

                        List<Entry> historyScore = new ArrayList<>(); //Score of 'You'
                        // Each point uses the array index as x and the element's "score" as y, so
                        // three history items give x values 0, 1 and 2.
                        for(int j = 0; j < history.length(); j++)
                            historyScore.add(new Entry(j, ((JSONObject)history.get(j)).getInt("score")));

                        List<Entry> avgScore = new ArrayList<>(); //Average scores
                        for(int j = 0; j < average.length(); j++)
                            avgScore.add(new Entry(j, ((JSONObject) average.get(j)).getInt("score")));

                        // The chart is set up as display only: no description text, touch and
                        // pinch zoom off, legend centred, no right axis, and left axis values
                        // shortened by LargeValueFormatter.
                        LineChart chart = getView().findViewById(R.id.karmaChart);
                        Description d = new Description();
                        d.setText("");
                        chart.setDescription(d);
                        chart.setPinchZoom(false);
                        chart.setTouchEnabled(false);
                        chart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
                        chart.getAxisRight().setEnabled(false);
                        chart.getAxisLeft().setValueFormatter(new LargeValueFormatter());

                        // The user's line and the average line differ only in colour and label;
                        // both have width 2 and hide the values on points.
                        LineDataSet set1 = new LineDataSet(historyScore, getString(R.string.you));
                        set1.setDrawValues(false);
                        set1.setCircleColor(getResources().getColor(R.color.your_karma_color));
                        set1.setCircleColorHole(getResources().getColor(R.color.your_karma_color));
                        set1.setLineWidth(2f);
                        set1.setColor(getResources().getColor(R.color.your_karma_color));

                        LineDataSet set2 = new LineDataSet(avgScore, getString(R.string.others));
                        set2.setDrawValues(false);
                        set2.setLineWidth(2f);
                        set2.setCircleColor(getResources().getColor(R.color.others_karma_color));
                        set2.setColor(getResources().getColor(R.color.others_karma_color));
                        set2.setCircleColorHole(getResources().getColor(R.color.others_karma_color));

                        List<ILineDataSet> allData = new ArrayList<>();
                        allData.add(set1);
                        allData.add(set2);

                        LineData lineData = new LineData(allData);

                        chart.setData(lineData);
                        // The x axis is hidden because its values are only array indices.
                        chart.getXAxis().setEnabled(false);
                        chart.invalidate();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                } catch (IndexOutOfBoundsException e) {
                    Log.e(TAG, e.toString());
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }

            // Network errors are ignored, so the views keep what the layout defines.
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }

            @Override
            public void onResponseHeader(Map<String, String> headerFields) {

            }

        });
    }
}

/*
 * Shows an enterprise's usage: library and member counts, total and used space, and a pie chart of
 * member roles. Roles with non-zero size are sorted largest first, and at most ten become slices.
 * Slice sizes come from the fixed SLICE_VALUES ranking rather than the real sizes, and the tenth
 * slice is labelled other. If every role is zero-sized, up to ten roles are shown as equal slices
 * in their original order. Tapping a slice shows a toast built from the items list that
 * buildChartData left behind.
 */
package com.velvovik.cloud.activitys;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.data.MemberRole;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class UsageStatisticsActivity extends BaseActivity implements OnChartValueSelectedListener {
    private PieChart pieChart;
    private TextView libCountView;
    private TextView libDesView;
    private TextView libMemberView;
    private TextView libMemberDesView;
    private TextView totalSpaceView;
    private TextView usedSpaceView;

    private EnterpriseData entData;
    /**
     * Holds the roles behind the slices, in slice order. onValueSelected indexes into this list by
     * the slice's x index, so it must be the same list the chart was built from.
     */
    private ArrayList<MemberRole> items;

    /**
     * Ten colours, one for each possible slice, applied to the data set in order.
     */
    public final static int[] SLICE_COLORS = new int[]{
            Color.rgb(178, 226, 248),
            Color.rgb(192, 238, 231),
            Color.rgb(255, 236, 189),
            Color.rgb(252, 110, 81),
            Color.rgb(189, 240, 251),
            Color.rgb(114, 188, 223),
            Color.rgb(255, 123, 124),
            Color.rgb(57, 135, 200),
            Color.rgb(255, 204, 255),
            Color.rgb(205, 205, 205),
    };

    /**
     * Fixed slice weights by rank, largest first. With percent values on, three roles get 80, 70
     * and 50, so their slices cover 40%, 35% and 25% of the circle.
     */
    public final static int[] SLICE_VALUES = new int[]{
            80,
            70,
            50,
            40,
            30,
            20,
            9,
            7,
            5,
            3,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usage_statistics_activity);

        entData = getIntent().getParcelableExtra("ent_data");

        if (entData != null) {
            setTitle(entData.getEntName());
        }

        initViews();

        // The chart is built only when the enterprise lists at least one role; otherwise the pie
        // is left without data.
        if (entData.getMemberRoles() != null && entData.getMemberRoles().size() > 0) {
            PieData chartData = buildChartData();
            setupChart(pieChart, chartData);
        }
    }

    private void initViews() {
        pieChart = (PieChart) findViewById(R.id.pie_chart);
        libCountView = (TextView) findViewById(R.id.usage_lib_count_tv);
        libDesView = (TextView) findViewById(R.id.usage_lib_des_tv);
        libMemberView = (TextView) findViewById(R.id.usage_lib_member_tv);
        libMemberDesView = (TextView) findViewById(R.id.usage_lib_member_des_tv);
        totalSpaceView = (TextView) findViewById(R.id.usage_total_space_tv);
        usedSpaceView = (TextView) findViewById(R.id.usage_used_space_tv);

        libCountView.setText(entData.getOrgCount() + "");
        libDesView.setText(String.format(getResources().getString(R.string.usage_lib_count_des), entData.getOrgCount()));
        int entMemberCount = entData.getMemberCount();
        libMemberView.setText(entMemberCount + "");
        libMemberDesView.setText(String.format(getResources().getString(R.string.usage_lib_member_des), entMemberCount));
        totalSpaceView.setText(DateUtil.formatSize(UsageStatisticsActivity.this, entData.getTotalSpace()));
        usedSpaceView.setText(String.format(getResources().getString(R.string.usage_size_des), DateUtil.formatSize(UsageStatisticsActivity.this, entData.getUsedSpace())));
    }

    private void setupChart(PieChart chart, PieData data) {
        chart.setHoleColorTransparent(true);
        chart.setTransparentCircleRadius(0);
        chart.setHoleRadius(60);
        chart.setTransparentCircleRadius(60);
        chart.setHoleRadius(0);
        chart.setDescription(getString(R.string.space_usage_rate));
        chart.setDescriptionTextSize(12);
        chart.setDrawCenterText(false);
        chart.setDrawHoleEnabled(true);
        chart.setRotationAngle(90);
        chart.setRotationEnabled(true);
        // Percent mode makes each slice its share of the summed weights. Value drawing is turned
        // off in buildChartData, so no numbers appear on the slices.
        chart.setUsePercentValues(true);
        chart.setOnChartValueSelectedListener(this);
        chart.setTouchEnabled(true);
        chart.setDrawSliceText(false);
        chart.setData(data);
        chart.getLegend().setEnabled(true);
        Legend legend = chart.getLegend();

        legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);
        legend.setForm(Legend.LegendForm.CIRCLE);
        legend.setXEntrySpace(7);
        legend.setYEntrySpace(5);
        chart.animateXY(1000, 1000);
    }

    private PieData buildChartData() {
        // Index 9 is the tenth slice, the one labelled other. The count below is capped at
        // otherIndex + 1 = 10, which matches the length of SLICE_VALUES and SLICE_COLORS.
        int otherIndex = 9;
        ArrayList<String> xValues = new ArrayList<String>();
        ArrayList<Entry> yValues = new ArrayList<Entry>();

        ArrayList<MemberRole> data = entData.getMemberRoles();
        // Works on a shallow copy, so removing zero-size roles and sorting leave the enterprise's
        // own list unchanged.
        ArrayList<MemberRole> sortList = (ArrayList<MemberRole>) data.clone();
        items = new ArrayList<>();
        Iterator<MemberRole> iterator = sortList.iterator();

        while (iterator.hasNext()) {
            MemberRole item = iterator.next();
            if (item.getSize() == 0) {
                iterator.remove();
            }
        }

        if(sortList.size() > 0){
            Collections.sort(sortList, new SizeComparator());
            items = sortList;
            // For example, 12 non-zero roles give a count of 10. Slices 0 to 8 take the nine
            // largest role names, and slice 9 is labelled other with weight 3; the two smallest
            // roles get no slice.
            int count = items.size() > otherIndex + 1 ? otherIndex + 1 : items.size();
            for (int i = 0; i < count; i++) {
                if (i == otherIndex) {
                    xValues.add(getString(R.string.space_usage_other));
                }else {
                    xValues.add(items.get(i).getName());
                }
                yValues.add(new Entry(SLICE_VALUES[i], i));
            }
        }else{
            // When every role has size zero, the unfiltered list is used in its original order
            // with each slice weighted 1, so up to ten slices share the circle equally.
            items = data;
            int count = data.size() > otherIndex + 1 ? otherIndex + 1 : data.size();
            for (int i = 0; i < count; i++) {
                if (i == otherIndex) {
                    xValues.add(getString(R.string.space_usage_other));
                }else {
                    xValues.add(items.get(i).getName());
                }
                yValues.add(new Entry(1, i));
            }
        }

        PieDataSet ds1 = new PieDataSet(yValues, entData.getEntName());
        ds1.setSliceSpace(0);
        ds1.setColors(SLICE_COLORS);
        // A 3 dp shift converted to pixels, since densityDpi / 160 is the density factor. A 320
        // dpi screen therefore gives 6 px.
        ds1.setSelectionShift(3f * (getResources().getDisplayMetrics().densityDpi / 160f));

        PieData chartData = new PieData(xValues, ds1);
        chartData.setValueTextSize(14f);
        chartData.setDrawValues(false);

        return chartData;
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight highlight) {
        // The x index equals the position in items, because both loops give entry i the x index i.
        // Index 9 shows only the other label instead of a single role's details.
        int index = e.getXIndex();
        String memberName = items.get(index).getName();
        int memberCount;
        long memberSize;

        if(index == 9){
            ToastUtils.showToastRes(R.string.space_usage_other);
        }else{
            memberCount = items.get(index).getCount();
            memberSize = items.get(index).getSize();
            ToastUtils.showToast(String.format(getString(R.string.usage_pie_des_toast), memberName, memberCount, DateUtil.formatSize(UsageStatisticsActivity.this, memberSize)));
        }
    }

    @Override
    public void onNothingSelected() {
    }

    /**
     * Sorts by size, descending. A larger size returns -1 and so sorts first, while equal sizes
     * return 0 and keep their relative order because Collections.sort is stable.
     */
    private class SizeComparator implements Comparator<Object> {
        /*
        * int compare(Object o1, Object o2) 返回一个基本类型的整型，
        * 返回负数表示：o1 小于o2，
        * 返回0 表示：o1和o2相等，
        * 返回正数表示：o1大于o2。
        */
        @Override
        public int compare(Object o1, Object o2) {
            MemberRole m1 = (MemberRole) o1;
            MemberRole m2 = (MemberRole) o2;
            if (m1.getSize() < m2.getSize()) {
                return 1;
            } else if (m1.getSize() > m2.getSize()) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}

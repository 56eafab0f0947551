// Stand-in for com.cocosw.bottomsheet.BottomSheet (a bottom dialog listing a menu's visible items)
package com.cocosw.bottomsheet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

public class BottomSheet extends Dialog {
    private final Builder builder;
    private final ArrayList<MenuItem> shown = new ArrayList<MenuItem>();
    private TextView titleView;
    private BaseAdapter adapter;

    BottomSheet(Builder builder) {
        super(builder.context);
        this.builder = builder;
    }

    public Menu getMenu() {
        return builder.menu;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Context context = getContext();
        final int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // A plain white background and 16sp text are fixed here; the library styles its sheet
        // through theme attributes.
        root.setBackgroundColor(0xffffffff);
        titleView = new TextView(context);
        titleView.setPadding(pad, pad, pad, pad / 2);
        titleView.setTextSize(16);
        root.addView(titleView);

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return shown.size();
            }

            @Override
            public MenuItem getItem(int position) {
                return shown.get(position);
            }

            @Override
            public long getItemId(int position) {
                return shown.get(position).getItemId();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
                MenuItem item = getItem(position);
                view.setText(item.getTitle());
                view.setTextSize(16);
                view.setPadding(pad, pad, pad, pad);
                view.setCompoundDrawablePadding(pad);
                view.setEnabled(item.isEnabled());
                if (builder.grid) {
                    view.setGravity(Gravity.CENTER);
                    view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
                } else {
                    view.setGravity(Gravity.CENTER_VERTICAL);
                    view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
                }
                return view;
            }
        };
        AbsListView list;
        if (builder.grid) {
            GridView grid = new GridView(context);
            // Always three columns here; the library takes its grid column count from a resource.
            grid.setNumColumns(3);
            list = grid;
        } else {
            list = new ListView(context);
        }
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuItem item = shown.get(position);
                if (!item.isEnabled()) {
                    return;
                }
                if (builder.listener != null) {
                    builder.listener.onClick(BottomSheet.this, item.getItemId());
                }
                dismiss();
            }
        });
        root.addView(list);
        setContentView(root);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        titleView.setText(builder.title);
        titleView.setVisibility(builder.title != null ? View.VISIBLE : View.GONE);
        shown.clear();
        for (int i = 0; i < builder.menu.size(); i++) {
            MenuItem item = builder.menu.getItem(i);
            if (item.isVisible()) {
                shown.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public static class Builder {
        private final Context context;
        private final Menu menu;
        private CharSequence title;
        private boolean grid;
        private DialogInterface.OnClickListener listener;

        public Builder(Activity context) {
            this.context = context;
            this.menu = new PopupMenu(context, new View(context)).getMenu();
        }

        public Builder title(int titleRes) {
            title = context.getText(titleRes);
            return this;
        }

        public Builder sheet(int menuRes) {
            new MenuInflater(context).inflate(menuRes, menu);
            return this;
        }

        public Builder listener(DialogInterface.OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder grid() {
            grid = true;
            return this;
        }

        public BottomSheet build() {
            return new BottomSheet(this);
        }

        public BottomSheet show() {
            BottomSheet dialog = build();
            dialog.show();
            return dialog;
        }
    }
}

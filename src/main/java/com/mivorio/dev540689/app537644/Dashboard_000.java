/*
 * Builds a two-column grid of sections from three parallel resource arrays of class names, titles
 * and icon ids that share positions. onCreate loads the arrays and attaches the adapter, which
 * binds a title and an icon for each position. A tap on a holder passes its adapter position to
 * openEntry. openEntry resolves the class name inside the app's package and either starts it as an
 * activity or creates an instance and calls its runIntent(Context) method.
 */
package com.mivorio.dev540689.app537644;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The app's home: a grid of its sections, each opened by a tap. Activities are started by class
 * name; the store links run their intent.
 */
public class Dashboard_000 extends MivorioActivity {

    private String[] classNames;
    private String[] titles;
    private int[] icons;

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Dashboard_000_activity_title);

        // The three arrays must have the same length: getItemCount counts classNames, and binding
        // indexes titles and icons by the same position.
        classNames = getResources().getStringArray(R.array.Dashboard_000_classes);
        titles = getResources().getStringArray(R.array.Dashboard_000_titles);
        TypedArray iconArray = getResources().obtainTypedArray(R.array.Dashboard_000_icons);
        icons = new int[iconArray.length()];
        for (int i = 0; i < icons.length; i++) {
            // An entry that is not a resource yields 0.
            icons[i] = iconArray.getResourceId(i, 0);
        }
        // The ids are copied into icons first because the TypedArray must be recycled after
        // reading.
        iconArray.recycle();

        RecyclerView grid = (RecyclerView) findViewById(R.id.dashboard_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(new EntryAdapter());
    }

    /** Opens the entry at position: starts its activity or runs its store link. */
    void openEntry(int position) {
        try {
            // Example: class name X resolves to the class X in the app's package.
            Class<?> target = Class.forName(getPackageName() + "." + classNames[position]);
            if (Activity.class.isAssignableFrom(target)) {
                startActivity(new Intent(this, target));
            } else {
                // A non-activity entry needs a public no-argument constructor and a public
                // runIntent(Context) method.
                target.getMethod("runIntent", Context.class).invoke(target.newInstance(), this);
            }
        } catch (Exception e) {
            // An unknown class, a missing method, a failed invocation or an unresolved activity
            // all end in this same toast.
            Toast.makeText(this, R.string.unable_to_open_section, Toast.LENGTH_SHORT).show();
        }
    }

    private class EntryAdapter extends RecyclerView.Adapter<EntryHolder> {

        @Override
        public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EntryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_entry, parent, false));
        }

        @Override
        public void onBindViewHolder(EntryHolder holder, int position) {
            holder.icon.setImageResource(icons[position]);
            holder.title.setText(titles[position]);
        }

        @Override
        public int getItemCount() {
            return classNames.length;
        }
    }

    private class EntryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TintableImageView icon;
        final TextView title;

        EntryHolder(View view) {
            super(view);
            icon = (TintableImageView) view.findViewById(R.id.entry_icon);
            title = (TextView) view.findViewById(R.id.entry_title);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // If the holder has no position (-1), the array lookup fails inside openEntry's try
            // block and the toast is shown.
            openEntry(getAdapterPosition());
        }
    }
}

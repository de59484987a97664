/*
 * Shows the app's screens as a grid and starts the one tapped. onCreate reads the class names into
 * screens, and ScreenAdapter uses that array both for the item count and for each cell; every cell
 * shows the screen's title resource, and its click listener calls openScreen. The other overrides
 * give AndromoActivity fixed answers: the app name as the title, "Launcher" as the type, and no
 * parent screen.
 */
package com.ixlerel.dev14664.app744123;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's start: a grid of the screens that R.array.activity_000_classes names, each shown by
 * its R.string.<Class>_activity_title; a tap starts that screen.
 */
public class LauncherActivity extends AndromoActivity {

    /**
     * Class names of the listed screens in resource order; grid position n shows screens[n].
     */
    private String[] screens;

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Launcher";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.launcher_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        // Filled before the adapter is attached, because getItemCount and onBindViewHolder read
        // screens.
        screens = getParentClassNamesArray();

        RecyclerView grid = (RecyclerView) findViewById(R.id.launcher_grid);
        // The column count starts from the launcher_min_columns integer resource.
        grid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.launcher_min_columns)));
        grid.setAdapter(new ScreenAdapter());
    }

    /** The title of a listed screen, from R.string.<Class>_activity_title. */
    String getScreenTitle(String screen) {
        // getIdentifier returns 0 when no string of that name exists (for example, a screen About
        // with no About_activity_title), and then the class name itself is shown.
        int id = getResources().getIdentifier(screen + "_activity_title", "string", getPackageName());
        return id != 0 ? getString(id) : screen;
    }

    /** Starts a listed screen. */
    void openScreen(String screen) {
        Intent intent = new Intent();
        // A listed name is relative to the app's package, as in openAppLink, so About starts
        // <package>.About.
        intent.setClassName(this, getPackageName() + "." + screen);
        startActivity(intent);
    }

    private final class ScreenAdapter extends RecyclerView.Adapter<ScreenHolder> {
        @Override
        public ScreenHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.launcher_item, parent, false);
            return new ScreenHolder(view);
        }

        @Override
        public void onBindViewHolder(ScreenHolder holder, int position) {
            // screen is captured on each bind and a recycled holder gets a fresh listener, so a
            // tap always opens the screen its cell currently shows.
            final String screen = screens[position];
            holder.title.setText(getScreenTitle(screen));
            holder.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScreen(screen);
                }
            });
        }

        @Override
        public int getItemCount() {
            return screens.length;
        }
    }

    private static final class ScreenHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ScreenHolder(View itemView) {
            super(itemView);
            // Looked up once per inflated view rather than on every bind.
            title = (TextView) itemView.findViewById(R.id.launcher_item_title);
        }
    }
}

/*
 * Shows device-wide memory on one screen: total RAM rounded up to whole gigabytes, the used share
 * as a percentage and a bar, the available megabytes, and a normal, moderate or low rating. It
 * also hosts MemoryUsageListFragment for the per-app rows. getMemoryStatsAndDraw re-reads
 * ActivityManager.MemoryInfo on first creation, on every onResume and after the refresh delay. The
 * refresh button swaps in a new fragment at once and greys itself out until
 * Utils.REFRESH_BUTTON_DELAY has passed.
 */
package com.garrobex.batterycenter;

import android.app.ActivityManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;

public class AppMemoryActivity extends AppCompatActivity{

    /**
     * As an int, this makes availMem / BYTE_TO_MB a whole-number division that drops the
     * remainder, while the double BYTE_TO_GB keeps the gigabyte maths fractional.
     */
    private static final int BYTE_TO_MB = 1024 * 1024;
    private static final double BYTE_TO_GB = 1024 * 1024 * 1024;
    private static final String FRAGMENT_TAG = "fragmentTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_memory);

        //use the toolbar as the action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final ImageButton refreshButton = (ImageButton)findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until the delayed task re-enables it, so repeated taps
                // cannot queue several refreshes.
                refreshButton.setEnabled(false);
                refreshButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_refresh_disabled, null));

                //disable the button for 3 seconds
                refreshButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshButton.setEnabled(true);
                        refreshButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_refresh, null));
                        //get the memory stats after the delay, so that we can get updated numbers
                        getMemoryStatsAndDraw();
                    }
                }, Utils.REFRESH_BUTTON_DELAY);

                //re-run the fragment which lists the memory statistics, again using a replace in case it has changed
                getFragmentManager().beginTransaction().replace(R.id.memory_usage_list_fragment, new MemoryUsageListFragment(), FRAGMENT_TAG).commit();
            }
        });

        //if we are just configured, use a replace rather than an "add"
        if (savedInstanceState == null) {

            // Runs only on a fresh start, because after recreation the fragment manager brings
            // back the existing list fragment; onResume also draws, so a fresh start draws the
            // stats twice.
            getMemoryStatsAndDraw();

            //replace the fragment listing all the apps
            getFragmentManager().beginTransaction().replace(R.id.memory_usage_list_fragment, new MemoryUsageListFragment(), FRAGMENT_TAG).commit();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves exactly like the back key.
                onBackPressed();
                handled = true;
                break;

            default:
                handled =  super.onOptionsItemSelected(item);
        }

        return handled;
    }


    @Override
    public void onResume() {
        super.onResume();
        getMemoryStatsAndDraw();
    }

    private void getMemoryStatsAndDraw(){
        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);

        TextView maxMemory = (TextView) findViewById(R.id.max_memory);
        // Rounds total RAM up to a whole number of gigabytes, kept in bytes: 3,800,000,000 bytes
        // is 3.54 GB, which becomes 4 GB, or 4,294,967,296 bytes, shown as 4.
        Double totalPhysicalMemory = Math.ceil(memInfo.totalMem / BYTE_TO_GB) * BYTE_TO_GB;
        String maxMemoryString = Integer.toString((int)(totalPhysicalMemory/BYTE_TO_GB)) + getString(R.string.recommend_memory_GB);

        maxMemory.setText(maxMemoryString);

        TextView avgUsedStats = (TextView) findViewById(R.id.avg_used_stats);
        // The used share is taken against the rounded-up total, not totalMem: with 1,500,000,000
        // bytes free out of that 4 GB it is 65.0754, printed as 65.08 with at most two decimals.
        Double curUsedPercent = (totalPhysicalMemory - memInfo.availMem) / totalPhysicalMemory * 100;
        String curUsedPercentString = new DecimalFormat("#0.##").format(curUsedPercent) + getString(R.string.recommend_memory_percent);
        avgUsedStats.setText(curUsedPercentString);

        TextView freeSpaceStats = (TextView) findViewById(R.id.free_space_stats);
        // 1,500,000,000 free bytes divide to 1430 MB, with the fraction dropped.
        String freeSpaceString = memInfo.availMem / BYTE_TO_MB + getString(R.string.recommend_memory_MB);

        freeSpaceStats.setText(freeSpaceString);

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.usage_bar);
        progressBar.setScaleY(3f);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(100);
        // intValue truncates, so 65.08 fills the bar to 65 of 100.
        progressBar.setProgress(curUsedPercent.intValue());

        // This is the used percentage at which free memory would fall to the system threshold,
        // computed from the unrounded totalMem: a total of 3,800,000,000 and a threshold of
        // 200,000,000 give 94.74.
        Double lowMemConsidered = (double)(memInfo.totalMem - memInfo.threshold) / memInfo.totalMem * 100;
        TextView perfomanceStats = (TextView) findViewById(R.id.perfomance_stats);

        // The tiers are offsets below that point: a share under lowMemConsidered minus
        // MEMORY_NORMAL_PERCENT is normal, under lowMemConsidered minus MEMORY_MODERATE_PERCENT is
        // moderate, and anything else is low; the same rule colours the per-app bars.
        if (curUsedPercent.intValue() < lowMemConsidered - Utils.MEMORY_NORMAL_PERCENT) {
            perfomanceStats.setText(getString(R.string.recommend_memory_normal));
            progressBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.normal)));
        }else if (curUsedPercent.intValue() < lowMemConsidered - Utils.MEMORY_MODERATE_PERCENT) {
            perfomanceStats.setText(getString(R.string.recommend_memory_moderate));
            progressBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.moderate)));
        }else {
            perfomanceStats.setText(getString(R.string.recommend_memory_low));
            progressBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.low)));
        }

    }

}

/*
 * Launcher list: the titles come from R.array.screen_titles, and a tap starts the activity whose
 * class name is at the same position in R.array.screen_classes.
 */
package com.privorix.lebih.asyik;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the audio screens by their titles and opens the one chosen. Every screen names
 * this class as its parent (R.array.activity_000_classes).
 */
public class MainActivity extends ListActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.screen_titles)));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Both arrays must share their order and length, because the tapped position indexes
        // screen_classes directly; setClassName takes the full class name of an activity in this
        // app's package.
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.screen_classes)[position]));
    }
}

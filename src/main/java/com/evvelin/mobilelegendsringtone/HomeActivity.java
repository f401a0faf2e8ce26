/*
 * Builds the home list from five string resources and routes each tap by position: the first four
 * start section activities found by class name, and the last runs the store link.
 */
package com.evvelin.mobilelegendsringtone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the four audio sections and the store link, and opens the one chosen.
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
    /**
     * Each name is joined to the package name, so these activities must sit in the package that
     * getPackageName() returns.
     */
    private static final String[] SECTION_CLASSES = {"Audio372122", "Audio372125", "Audio372127", "Audio372128"};
    /**
     * One title per list row, in order; the fifth has no entry in SECTION_CLASSES and is the store
     * row.
     */
    private static final int[] ENTRY_TITLES = {R.string.Audio372122_activity_title, R.string.Audio372125_activity_title,
            R.string.Audio372127_activity_title, R.string.Audio372128_activity_title, R.string.Market268241_title};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String[] titles = new String[ENTRY_TITLES.length];
        for (int i = 0; i < titles.length; i++)
            titles[i] = getString(ENTRY_TITLES[i]);
        ListView list = (ListView)findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.home);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Positions 0 to 3 map to SECTION_CLASSES; position 4 falls through to the store link.
        if (position < SECTION_CLASSES.length)
        {
            Intent intent = new Intent();
            intent.setClassName(this, getPackageName() + "." + SECTION_CLASSES[position]);
            startActivity(intent);
        }
        else
            new Market268241().runIntent(this);
    }
}

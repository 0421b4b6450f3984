/*
 * Shows the three screens' titles in a plain list and starts the screen at the tapped position.
 */
package com.evravel.djnyaman.nofinasia;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen, parent of the screens (R.array.activity_000_classes): lists them by title and
 * opens the one tapped.
 */
public class MainActivity extends ListActivity {

    /**
     * The order must match the titles array in onCreate, since the list position indexes both.
     */
    private static final Class<?>[] SCREENS = {Audio612888.class, Audio617648.class, Audio617650.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = {
                getString(R.string.Audio612888_activity_title),
                getString(R.string.Audio617648_activity_title),
                getString(R.string.Audio617650_activity_title)};
        // The platform's simple_list_item_1 layout shows each title as a single line of text.
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Position 0 opens Audio612888, 1 opens Audio617648 and 2 opens Audio617650.
        startActivity(new Intent(this, SCREENS[position]));
    }
}

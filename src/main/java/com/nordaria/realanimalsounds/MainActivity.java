/*
 * Builds a list view in code from two index-aligned arrays. Titles come from string resources, and
 * a tap starts the activity whose class name is the package name plus the entry at the same
 * position.
 */
package com.nordaria.realanimalsounds;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the sound screens by title and opens the tapped one. It is the parent
 * that R.array.activity_000_classes names for the screens' Up.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Must stay aligned with SCREEN_TITLES: the nth title opens the nth class, and a name that is
     * not a declared activity makes startActivity throw.
     */
    private static final String[] SCREEN_CLASSES = {
            "Audio55857", "Audio55859", "Audio55861", "Audio55864", "Audio55865", "Audio55866", "Audio55867"};
    private static final int[] SCREEN_TITLES = {
            R.string.Audio55857_activity_title, R.string.Audio55859_activity_title,
            R.string.Audio55861_activity_title, R.string.Audio55864_activity_title,
            R.string.Audio55865_activity_title, R.string.Audio55866_activity_title,
            R.string.Audio55867_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved at creation, so they follow the current locale's string resources.
        String[] titles = new String[SCREEN_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(SCREEN_TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The class is named by a string, so position 0 opens getPackageName() + ".Audio55857";
        // renaming a screen class needs the same change here.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREEN_CLASSES[position]));
    }
}

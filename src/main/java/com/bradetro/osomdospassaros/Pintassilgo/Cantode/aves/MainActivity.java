/*
 * Builds a plain list of the screens whose class names the resource array holds, shows each by its
 * manifest label, and starts the one tapped.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen ("000"): lists the audio screens that activity_000_classes names, by their
 * titles, and opens the one chosen.
 */
public class MainActivity extends AppCompatActivity {
    private String[] classes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Entries are class names that resolve against this app's package, and a title's list
        // position is its index here.
        classes = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            try {
                // This is the label the manifest gives that activity, or the application's label
                // when the activity sets none.
                titles[i] = getPackageManager().getActivityInfo(new ComponentName(this, classes[i]), 0).loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // A name with no declared activity shows as the bare class name.
                titles[i] = classes[i];
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent().setClassName(MainActivity.this, classes[position]));
            }
        });
        setContentView(list);
    }
}

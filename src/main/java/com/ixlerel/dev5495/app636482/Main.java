/*
 * Shows a plain list of screen titles from one string array and, on a tap, starts the activity
 * whose class name sits at the same position in a second array. The class name is prefixed with
 * the app's package name.
 */
package com.ixlerel.dev5495.app636482;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists activity_000_titles and starts the class at the same index of
 * activity_000_classes.
 */
public class Main extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                            final long id) {
        final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        // Both arrays must be parallel: a classes array shorter than the titles throws on a tap.
        // An entry "Player" becomes the package name plus ".Player", so each listed class must
        // live in this package.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + classes[position]));
    }
}

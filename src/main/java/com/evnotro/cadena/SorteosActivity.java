/*
 * Shows fixed HTML text from resources as styled text, using its own theme and menu. Selecting any
 * menu item closes the screen.
 */
package com.evnotro.cadena;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SorteosActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme must be set before super.onCreate so that it applies to the window and its
        // views.
        setTheme(R.style.AppTheme2);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sorteos);

        setTitle(getString(R.string.sorteos));

        String htmlString = getString(R.string.sorteos_text);
        TextView sorteos = findViewById(R.id.sorteos_text);

        // The two-argument fromHtml exists only from API 24 (N). Older devices use the
        // single-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
			sorteos.setText(Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY));
		}
		else
		{
			sorteos.setText(Html.fromHtml(htmlString));
		};
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sorteos, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every item, including the home/up button, finishes the activity.
        finish();
        return super.onOptionsItemSelected(item);
    }
}

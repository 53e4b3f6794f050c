/*
 * Toolbar activity that shows a radio info page. The page's URL comes from the launching intent
 * and is shown as a root RadioInfoFragment. Callers in the UI use navigateToWebView to push a
 * full-screen WebTab onto the back stack. The toolbar back button rebuilds the root, and close
 * finishes the activity. openMensajero returns the button's customer to the caller as an activity
 * result.
 */
package com.evnotro.cadena;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evnotro.cadena.model.RadioInfoButton;
import com.evnotro.cadena.ui.RadioInfoFragment;
import com.evnotro.cadena.ui.WebTab;

public class RadioInfoActivity extends AppCompatActivity implements View.OnClickListener
{

    private static final String TAG = RadioInfoActivity.class.getName();
    private static final String RADIO_INFO_FRAGMENT_TAG = "RADIO_INFO_FRAGMENT_TAG";
    private String radioInfoUrl;
    public final static String KEY_RADIO_INFO_URL = "KEY_RADIO_INFO_URL";

    private TextView title;
    private ImageView close, back;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_info);
        // setupUI must run first, because navigateToRadioInfo uses the back view. getRadioInfoUrl
        // must run before the fragment is built, because the fragment takes the URL.
        setupUI();
        getRadioInfoUrl();
        navigateToRadioInfo();
    }

    private void getRadioInfoUrl()
    {
        Bundle data = getIntent().getExtras();
        if (data == null)
        {
            finish();
            return;
        }
        // radioInfoUrl stays null when the extras lack KEY_RADIO_INFO_URL.
        radioInfoUrl = data.getString(KEY_RADIO_INFO_URL);
    }

    private void setupUI()
    {
        title = findViewById(R.id.toolbar_title);
        close = findViewById(R.id.toolbar_close);
        back = findViewById(R.id.toolbar_back);
        // The back view is shown only while a WebTab covers the root fragment.
        back.setVisibility(View.INVISIBLE);
        back.setOnClickListener(this);
        close.setOnClickListener(this);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    private void navigateToRadioInfo()
    {
        back.setVisibility(View.INVISIBLE);

        FragmentManager fm = getSupportFragmentManager();
        // popBackStack is asynchronous, so the count stays fixed during the loop. One pop is
        // queued per entry, clearing the stack back to the root.
        for(int i = 0; i < fm.getBackStackEntryCount(); ++i)
            fm.popBackStack();

        RadioInfoFragment infoFragment = RadioInfoFragment.newInstance(radioInfoUrl);

        FragmentTransaction rootFragmentTransaction = fm.beginTransaction();

        // This is not added to the back stack, so the info fragment is the root that the toolbar
        // back returns to.
        rootFragmentTransaction.replace(R.id.content_frame, infoFragment, RADIO_INFO_FRAGMENT_TAG);

        rootFragmentTransaction.commit();

    }

    public void navigateToWebView(RadioInfoButton button)
    {
        back.setVisibility(View.VISIBLE);
        WebTab tab = new WebTab();
        tab.setCurrentVisible(true);
        Bundle args = new Bundle();
        args.putString("data", button.getUrl());
        tab.setArguments(args);
        tab.setFullScreenWebView(true);

        try
        {
            FragmentManager fManager = getSupportFragmentManager();
            FragmentTransaction transaction = fManager.beginTransaction();
            // Putting the WebTab on the back stack lets the system back button return to the info
            // fragment.
            transaction.addToBackStack(TAG);
            transaction.replace(R.id.content_frame, tab).commit();
            // This runs the commit at once rather than on a later loop pass. Any exception from
            // these steps is logged, and the current screen stays as it was.
            fManager.executePendingTransactions();
        }
        catch (Exception ex)
        {
            Log.e(TAG, "navigateToFragment: ", ex);
        }
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.toolbar_close)
            finish();
        else if(v.getId() == R.id.toolbar_back)
            navigateToRadioInfo();
    }

    /**
     * The result is set before finish, so the caller receives RESULT_OK with the
     * MENSAJERO_CUSTOMER extra.
     */
    public void openMensajero(RadioInfoButton button)
    {
        buildOpenMensajeroIntent(button.getCustomer());
        finish();
    }

    private void buildOpenMensajeroIntent(String customer)
    {
        Intent result = new Intent();
        result.putExtra("MENSAJERO_CUSTOMER", customer);
        setResult(RESULT_OK, result);
    }
}

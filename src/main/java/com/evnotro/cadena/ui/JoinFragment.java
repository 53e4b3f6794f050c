/*
 * Loads a remote property-list XML of join entries, fills a list with them and launches the
 * matching intent when a row is tapped. init clears the list, shows the loading layout and issues
 * a Volley GET whose success is parsed by addLinks. On a network failure or a parse error, a
 * FailedTask posted on retryHandler calls fetchLinks again after 5 seconds, for as long as fetches
 * keep failing. Each item's type, app package, URL scheme and data fields decide whether a tap
 * composes an SMS, opens an installed app, views a URI or suggests installing the app. The helper
 * listeners hold plain references to the fragment, and onDestroyView clears them through their
 * destroy methods.
 */
package com.evnotro.cadena.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralvonor.commons.support.StringResponseListener;
import com.ralvonor.commons.support.VolleyFragment;
import com.ralvonor.commons.support.VolleySingleton;
import com.ralvonor.commons.utils.XMLPropertyListNoValidateConfiguration;
import com.evnotro.cadena.R;
import com.evnotro.cadena.SorteosActivity;
import com.evnotro.cadena.adapter.JoinListAdapter;
import com.evnotro.cadena.model.JoinItem;
import com.evnotro.cadena.support.ApplicationUtils;
import com.evnotro.cadena.support.ContentHeightListView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.tree.ConfigurationNode;

public class JoinFragment extends VolleyFragment implements JoinListAdapter.OnInfoClickListener {

    public static final String TAG = JoinFragment.class.getName();
    private static final String TYPE_SMS = "sms";
    /**
     * The adapter shares this list. getSectionConfigs appends to it and clickItem reads it by row
     * position, so its order must match the rows shown.
     */
    List<JoinItem> joinItems = new ArrayList<>();
    JoinItemClickListener joinItemClickListener;
    private LinearLayout loadingLayout;
    private JoinListAdapter joinItemsAdapter;
    private ContentHeightListView joinListView;
    private JoinResponseListener joinResponseListener;
    private Handler retryHandler = new Handler();
    private FailedTask retryFailHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View joinView = inflater.inflate(R.layout.fragment_join, container, false);
        joinListView = joinView.findViewById(R.id.join_list);
        loadingLayout = joinView.findViewById(R.id.join_loading);
        init();
        showPause();
        return joinView;
    }

    private void showPause() {
        if (getActivity() != null) {
            HomeActivity homeActivity = (HomeActivity) getActivity();
        }
    }

    @Override
    public void onDestroyView() {
        try {
            retryHandler.removeCallbacks(retryFailHandler);
            // Pending callbacks are removed before the task's fragment reference is cleared, so a
            // queued retry cannot run fetchLinks afterwards.
            retryFailHandler.destroyFailedTask();
            retryFailHandler = null;
            retryHandler = null;

            // With its fragment cleared, the listener's null checks turn a late response or
            // failure into a no-op.
            joinResponseListener.destroyJoinResponseListener();
            joinResponseListener = null;

            joinListView.setOnItemClickListener(null);
            joinItemClickListener.destroyJoinItemClickListener();
            joinItemClickListener = null;

            joinListView.setAdapter(null);
            joinItemsAdapter = null;
        } catch (Exception e) {
            Log.e(TAG, "onDestroyView: ", e);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    public void init() {
        Log.d(TAG, "init: ");
        // onDestroyView nulls the handler, so a view recreated from the back stack needs a new one.
        retryHandler = new Handler();
        retryFailHandler = new FailedTask(this);
        // The adapter wraps joinItems itself, so the clear below and later additions show up after
        // notifyDataSetChanged.
        joinItemsAdapter = new JoinListAdapter(getContext(), joinItems, this);
        joinListView.setAdapter(joinItemsAdapter);
        joinItemClickListener = new JoinItemClickListener(this);
        joinListView.setOnItemClickListener(joinItemClickListener);
        // Clearing stops a view recreated from the back stack from showing the entries of an
        // earlier fetch twice.
        joinItems.clear();
        loadingLayout.setVisibility(View.VISIBLE);
        joinListView.setVisibility(View.GONE);
        joinItemsAdapter.notifyDataSetChanged();
        fetchLinks();
    }

    private void fetchLinks() {
        // Each fetch, retries included, builds a new listener and replaces the field, so
        // onDestroyView detaches only the latest one.
        joinResponseListener = new JoinResponseListener(this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://static.cdn.radio.example/app/participa_2021.xml",
                new ResponseListenerInternal(joinResponseListener),
                new ResponseErrorListenerInternal(joinResponseListener));
        // Volley can cancel every queued request carrying this tag.
        stringRequest.setTag(TAG);

        VolleySingleton.getInstance(getContext()).addToRequestQueue(stringRequest);
    }

    private boolean addLinks(String joinResponse) {
        if (joinResponse != null) {
            try {
                XMLPropertyListNoValidateConfiguration joinsXml = new XMLPropertyListNoValidateConfiguration();
                joinsXml.load(new StringReader(joinResponse));
                ConfigurationNode configurationNode = joinsXml.getRoot();
                // The entries are read from the root's first child, whose value must be a
                // collection of per-entry configurations, as the cast in getSectionConfigs
                // requires.
                ConfigurationNode sections = configurationNode.getChild(0);
                if (sections != null) {
                    getSectionConfigs(sections);
                    joinItemsAdapter.notifyDataSetChanged();
                    joinListView.setListViewHeightBasedOnChildren();
                    loadingLayout.setVisibility(View.GONE);
                    joinListView.setVisibility(View.VISIBLE);
                }
            } catch (ConfigurationException e) {
                // A parse failure schedules the same 5-second retry that a network failure does.
                retryHandler.postDelayed(retryFailHandler, 5000L);
            }
        }
        return false;
    }

    private void getSectionConfigs(ConfigurationNode configurationNode) {
        Collection<XMLPropertyListNoValidateConfiguration> children = (Collection<XMLPropertyListNoValidateConfiguration>) configurationNode.getValue();
        for (XMLPropertyListNoValidateConfiguration join : children) {

            JoinItem joinItem = getJoinItem(join);
            List<Object> appParams = join.getList("android_app_parameters");
            if (appParams != null && !appParams.isEmpty()) {
                Map<String, String> appParamsMap = new HashMap<>();
                // Each parameter entry supplies a key and a value string; if a key appears twice,
                // the later value wins.
                for (XMLPropertyListNoValidateConfiguration appParam : (List<XMLPropertyListNoValidateConfiguration>) (List<?>) appParams) {
                    appParamsMap.put(appParam.getString("key"), appParam.getString("value"));
                }
                joinItem.setAppParameters(appParamsMap);
            }
            // Only entries that pass validation are kept, so list positions count valid entries
            // only.
            if (JoinItem.validate(joinItem)) {
                joinItems.add(joinItem);
            }
        }
    }

    private JoinItem getJoinItem(XMLPropertyListNoValidateConfiguration join) {
        return new JoinItem(join.getString("title"), join.getString("image"),
                join.getString("type"), join.getString("android_app_package"),
                join.getString("url_scheme_android"), join.getString("android_data"),
                join.getString("data"));
    }

    @Override
    public void onInfoClick() {
        Log.d(TAG, "onInfoClick: ****");
        startActivity(new Intent(getContext(), SorteosActivity.class));
    }

    private void clickItem(int position) {
        JoinItem item = joinItems.get(position);
        // The item is checked again before it is launched.
        if (item != null && JoinItem.validate(item)) {
            runOtherItems(item);
        }
    }

    private void runOtherItems(JoinItem item) {
        Intent intent = generateRunIntent(item);
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (Exception e) {
                ApplicationUtils.showDialog(getContext());
            }
        }
    }

    private Intent generateRunIntent(JoinItem item) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Type "sms" builds an SMS intent; any other type goes through the package and data rules
        // in getRunIntent.
        if (item.getType().equals(TYPE_SMS)) {
            sendSMS(item, intent);
        } else {
            intent = this.getRunIntent(item, intent);
        }
        return intent;
    }

    private Intent getRunIntent(JoinItem item, Intent intent) {
        // The app package takes priority. Without one, data becomes the URI, and with neither the
        // intent stays a bare ACTION_VIEW.
        if (item.getAppPackage() != null) {
            intent = getIntentSpecificApp(item, intent);
        } else if (item.getData() != null) {
            intent.setData(Uri.parse(item.getData()));
        }
        return intent;
    }

    private Intent getIntentSpecificApp(JoinItem item, Intent intent) {
        // Fallback order: installed app, then androidData, then data. For example, a missing app
        // with androidData "" and data "x" views "x"; if both are empty, a suggestion dialog
        // appears and null is returned, so nothing is started.
        if (ApplicationUtils.isAppInstalled(getActivity(), item.getAppPackage())) {
            intent = getIntentInstalledApp(item, intent);
        } else if (isValidString(item.getAndroidData())) {
            intent.setData(Uri.parse(item.getAndroidData()));
        } else if (isValidString(item.getData())) {
            intent.setData(Uri.parse(item.getData()));
        } else {
            ApplicationUtils.suggestDialog(getActivity(), getString(R.string.app_not_install), item.getAppPackage());
            intent = null;
        }
        return intent;
    }

    private boolean isValidString(String dataValue) {
        return dataValue != null && !dataValue.isEmpty();
    }

    private Intent getIntentInstalledApp(JoinItem item, Intent intent) {
        if (item.getUrlSchemeAndroid() != null && !item.getUrlSchemeAndroid().isEmpty()) {
            intent.setData(Uri.parse(item.getUrlSchemeAndroid()));
        } else {
            // Without a scheme, the package's launch intent replaces the ACTION_VIEW intent, so
            // the flags set in generateRunIntent do not apply to it.
            intent = getActivity().getPackageManager().getLaunchIntentForPackage(item.getAppPackage());
            intentParameters(item, intent);
        }
        return intent;
    }

    private void intentParameters(JoinItem item, Intent intent) {
        if (item.getAppParameters() != null) {
            // Each app parameter is passed to the launched app as a string extra.
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            for (Map.Entry<String, String> entry : item.getAppParameters().entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
    }

    private void sendSMS(JoinItem item, Intent intent) {
        // For example, data "12345" becomes "sms:12345", while "sms:12345" is used unchanged.
        String data = item.getData();
        // Prefix the "sms:" scheme only when it is missing
        String smsAndroid = !data.startsWith("sms:") ? "sms:" + data : data;
        intent.setType("vnd.android-dir/mms-sms");
        intent.setData(Uri.parse(smsAndroid));
    }

    private static class JoinItemClickListener implements AdapterView.OnItemClickListener {

        private JoinFragment joinFragment;

        JoinItemClickListener(JoinFragment joinFragment) {
            this.joinFragment = joinFragment;
        }

        void destroyJoinItemClickListener() {
            this.joinFragment = null;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row position indexes joinItems directly, because the adapter shows that same
            // list.
            joinFragment.clickItem(position);
        }
    }

    private static class JoinResponseListener implements StringResponseListener {

        private JoinFragment joinFragment;

        JoinResponseListener(JoinFragment joinFragment) {
            this.joinFragment = joinFragment;
        }

        void destroyJoinResponseListener() {
            this.joinFragment = null;
        }

        @Override
        public void onSuccess(String response) {
            // The adapter is null once the view has been torn down, so a late response is dropped.
            if (joinFragment != null && joinFragment.joinItemsAdapter != null) {
                joinFragment.addLinks(response);
            }
        }

        @Override
        public void onFailure(VolleyError error) {
            // retryFailHandler is null after onDestroyView, so a failure arriving after teardown
            // does not schedule another retry.
            if (joinFragment != null && !joinFragment.isDetached() && joinFragment.retryFailHandler != null) {
                try {
                    joinFragment.retryHandler.postDelayed(joinFragment.retryFailHandler, 5000L);
                } catch (Exception e) {
                    Log.e(TAG, "onFailure: ", e);
                }
            }
        }
    }

    private static class FailedTask implements Runnable {

        private JoinFragment joinFragment;

        FailedTask(JoinFragment joinFragment) {
            this.joinFragment = joinFragment;
        }

        void destroyFailedTask() {
            this.joinFragment = null;
        }

        @Override
        public void run() {
            // Starts a new request with a new JoinResponseListener, repeating the whole fetch and
            // parse cycle.
            joinFragment.fetchLinks();
        }
    }
}

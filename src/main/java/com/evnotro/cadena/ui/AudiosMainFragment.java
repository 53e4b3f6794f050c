/*
 * Shows a list of programs fetched over Volley and, when one is tapped, opens that program's audio
 * list in place of the tab content. onCreateView wires a RecyclerView to the fragment's programs
 * list and builds the retry runnable. It starts a fetch only while that list is empty, so a view
 * rebuilt after returning from a program reuses the loaded programs. ProgramsListener parses the
 * JSON reply, keeps entries Program.validate accepts, sorts them and refreshes the adapter.
 * Failures reschedule fetchPrograms through retryHandler until onDestroyView nulls the runnable.
 */
package com.evnotro.cadena.ui;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evnotro.cadena.R;
import com.evnotro.cadena.adapter.AudiosMainAdapter;
import com.evnotro.cadena.config.Endpoints;
import com.evnotro.cadena.model.Program;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ralvonor.commons.support.StringResponseListener;
import com.ralvonor.commons.support.VolleySingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The audios tab: lists the programs and opens a program's audios on the tab's child back stack.
 */
public class AudiosMainFragment extends EmbedTabFragment {

    /**
     * A field of the fragment, so it outlives each view; the adapter is built over this list
     * object, and the listener clears and refills it in place rather than replacing it.
     */
    private final List<Program> programs = new ArrayList<>();
    private AudiosMainAdapter audiosMainAdapter;
    private final Handler retryHandler = new Handler();
    private Runnable retryFailHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audios_main, container, false);
        RecyclerView list = view.findViewById(R.id.audios_main_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        audiosMainAdapter = new AudiosMainAdapter(getContext(), programs);
        audiosMainAdapter.setOnItemClickListener(new AudiosMainAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                openProgram(programs.get(position));
            }
        });
        list.setAdapter(audiosMainAdapter);
        // Set before the first fetch so that a failing first request can already schedule a retry;
        // retry does nothing while this is null.
        retryFailHandler = this::fetchPrograms;
        // Skips the network when programs survived from an earlier view, for example after Back
        // from a program's detail screen.
        if (programs.isEmpty()) fetchPrograms();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A pending retry goes with the view it would fill.
        retryHandler.removeCallbacks(retryFailHandler);
        // With the runnable gone, retry becomes a no-op for replies that arrive after the view is
        // destroyed.
        retryFailHandler = null;
    }

    /** As in AudiosProgramFragment: a failed feed is fetched again after 5 s, malformed JSON after 15 s. */
    private void retry(long delayMillis) {
        if (retryFailHandler != null) retryHandler.postDelayed(retryFailHandler, delayMillis);
    }

    private void fetchPrograms() {
        ProgramsListener listener = new ProgramsListener();
        StringRequest request = new StringRequest(Request.Method.GET, Endpoints.PROGRAMS_AGILE,
                new ResponseListenerInternal(listener), new ResponseErrorListenerInternal(listener));
        // Same tag as the requests in AudiosProgramFragment, so Volley can cancel both kinds
        // together by tag.
        request.setTag("VOLLEY_REQUEST");
        VolleySingleton.getInstance(getContext()).addToRequestQueue(request);
    }

    private void openProgram(Program program) {
        Bundle args = new Bundle();
        args.putString(AudiosProgramFragment.ARGUMENT_IMAGE, program.getImage());
        args.putString(AudiosProgramFragment.ARGUMENT_HOST, program.getHost());
        args.putString(AudiosProgramFragment.ARGUMENT_PROGRAM_TITLE, program.getTitle());
        args.putString(AudiosProgramFragment.ARGUMENT_HOURS, program.getHours());
        // Marks the detail fragment as embedded, so its init leaves the activity toolbar as it is.
        args.putBoolean(AudiosProgramFragment.ARGUMENT_IS_EMBED, true);
        // The uid is what AudiosProgramFragment appends to its audios endpoint, so it selects this
        // program's episodes.
        args.putString(AudiosProgramFragment.ARGUMENT_TAXONOMY_UID, program.getTaxonomy().getUid());
        AudiosProgramFragment fragment = new AudiosProgramFragment();
        fragment.setArguments(args);
        // Replaces whatever sits in contentResourceId (content_frame unless setContentResourceId
        // changed it) and records the step on the back stack, so Back returns to this list.
        getParentFragmentManager().beginTransaction()
                .replace(contentResourceId, fragment)
                .addToBackStack(null)
                .commit();
    }

    private class ProgramsListener implements StringResponseListener {
        @Override
        public void onSuccess(String response) {
            try {
                Program[] data = new Gson().fromJson(response, Program[].class);
                // Gson returns null for an empty body; the current list is then kept unchanged.
                if (data == null) return;
                // The list is cleared only after parsing succeeded, so a malformed reply leaves
                // the earlier programs on screen.
                programs.clear();
                for (Program program : data) {
                    if (Program.validate(program)) {
                        Program.parseHeader(program);
                        programs.add(program);
                    }
                }
                // Order comes from Program's natural ordering, which it must provide for this
                // sort.
                Collections.sort(programs);
                if (audiosMainAdapter != null) audiosMainAdapter.notifyDataSetChanged();
            } catch (JsonSyntaxException e) {
                Log.e(TAG, "ProgramsListener: ", e);
                // Malformed JSON waits 15 s before refetching, three times the 5 s used after a
                // network error.
                retry(15000);
            }
        }

        @Override
        public void onFailure(VolleyError error) {
            Log.e(TAG, "ProgramsListener onFailure: ", error);
            retry(5000);
        }
    }
}

/*
 * Shows a RecyclerView list of audio programs below one header row, and lets the user search it,
 * play items and see download progress. Position 0 is always the header, bound from the adapter's
 * own fields, and every other position binds the mData element at the same index, so element 0 of
 * mData is never shown as a row. The adapter registers with the PlayerManager singleton when built
 * and rebinds everything on each player state change, which moves the playing-row highlight and
 * updates the header's play control. It also holds a default Realm instance for the header's
 * saved-audio count, so owners should call removePlayerManager and closeRealm when done with it.
 */
package com.evnotro.cadena.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralvonor.commons.helpers.AutoResizeTextView;
import com.ralvonor.commons.utils.AnalyticsHelper;
import com.ralvonor.playermanager.main.interfaces.PlayerStateListener;
import com.ralvonor.playermanager.main.support.PlayerItem;
import com.ralvonor.playermanager.main.support.PlayerManager;
import com.ralvonor.playermanager.main.support.PlayerState;
import com.evnotro.cadena.R;
import com.evnotro.cadena.asynctask.DownloadProgressTask;
import com.evnotro.cadena.config.Constants;
import com.evnotro.cadena.listeners.AudioProgramClickListener;
import com.evnotro.cadena.listeners.PlaylistClickListener;
import com.evnotro.cadena.model.AudioProgramItem;
import com.evnotro.cadena.support.ApplicationUtils;
import com.evnotro.cadena.ui.HomeContentFragment;
import com.evnotro.cadena.ui.YourListFragment;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Serves as its own click listener only for the header's saved-count text, and as a player state
 * listener for the whole list.
 */
public class AudioProgramsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener,
    PlayerStateListener {

  public static final String TAG = "com.evnotro.cadena.adapter.AudioProgramsAdapter";
  /**
   * View types returned by getItemViewType: HEADER_TYPE for position 0 and PROGRAM_TYPE for every
   * other position.
   */
  private static final int PROGRAM_TYPE = 0;
  private static final int HEADER_TYPE = 1;
  /**
   * Stored as the header play button's tag to record its icon: PLAY_STATE with the play icon, and
   * STOP_STATE while buffering or playing.
   */
  private static final String PLAY_STATE = "play";
  private static final String STOP_STATE = "stop";
  private final Context mContext;
  /**
   * Passed to each row's AudioProgramClickListener for the actions button.
   */
  private int menuResource;

  /**
   * Opened when the adapter is created and used by the header count and its change listener. Realm
   * instances work only on the thread that opened them, so the adapter must be built on the thread
   * that binds it.
   */
  private Realm realm = Realm.getDefaultInstance();

  /** The header's saved-audio count listener; a rebound header replaces it. */
  private RealmChangeListener<Realm> myListCountListener;

  /**
   * Optional: when null, a row click still starts playback.
   */
  private OnItemClickListener mOnItemClickListener;

  /**
   * Called with no null check by both search handlers, so it must be set before the user can
   * search.
   */
  private OnLensSearchListener mOnLensSearchListener;

  /**
   * Selects the header mode. True shows the saved-count panel and hides the player controls and
   * the title. False shows the playlist controls. It is also passed to each row's click listener
   * and download task.
   */
  private boolean isInAudios = false;
  /**
   * Kept as the given list, not a copy, so later changes by the caller show up on the next bind.
   * Index 0 is the header slot.
   */
  private List<AudioProgramItem> mData;
  /**
   * The header's image and texts. The second constructor leaves image, host, programTitle and date
   * null, so that header hides its host block.
   */
  private String image;
  private String host;
  private String programTitle;
  private String date;
  private String title;
  /**
   * Set only by the second constructor and handed to the delete-list listener.
   */
  private YourListFragment yourListFragment;

  /**
   * Builds a header from a program's image, host, title and date. A null data list becomes an
   * empty one, which gives zero items, so not even the header is shown.
   */
  public AudioProgramsAdapter(final Context context, List<AudioProgramItem> data, int menuResource,
      String image, String host, String programTitle, String date, String title, boolean isInAudios) {
    this.mContext = context;

    if (data != null) {
      this.mData = data;
    } else {
      this.mData = new ArrayList<>();
    }

    this.menuResource = menuResource;
    this.image = image;
    this.host = host;
    this.programTitle = programTitle;
    this.date = date;
    this.title = title;
    this.isInAudios = isInAudios;
    initPlayerManager(context);
  }

  /**
   * Builds a header with only a title, used with a YourListFragment whose delete action the header
   * forwards.
   */
  public AudioProgramsAdapter(final Context context, List<AudioProgramItem> data, int menuResource, String title,
      boolean isInAudios, YourListFragment yourListFragment) {

    this.mContext = context;

    if (data != null) {
      this.mData = data;
    } else {
      this.mData = new ArrayList<>();
    }

    this.menuResource = menuResource;
    this.title = title;

    this.isInAudios = isInAudios;

    initPlayerManager(context);

    this.yourListFragment = yourListFragment;
  }

  /**
   * Keeps this adapter registered with the singleton until removePlayerManager runs, and
   * stateChanged is called on every state change until then.
   */
  private void initPlayerManager(Context context) {
    PlayerManager.getInstance(context).addPlayerStateListener(this);
  }

  public void removePlayerManager() {
    PlayerManager.getInstance(mContext).removePlayerStateListener(this);
  }

  public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
    this.mOnItemClickListener = mOnItemClickListener;
  }

  /**
   * A position of -1 appends: with 5 elements the item goes in at index 5 and row 5 is announced.
   * Inserting at 0 puts the item in the hidden header slot and shifts the old element 0 into row
   * 1.
   */
  public void add(AudioProgramItem item, int position) {
    if (position == -1) {
      position = getItemCount();
    }
    mData.add(position, item);
    notifyItemInserted(position);
  }

  /**
   * The header count and its change listener use this instance, so call this only once the header
   * will not be bound again.
   */
  public void closeRealm() {
    realm.close();
  }

  /**
   * Reached only from the header's saved-count text, which is wired in audios mode.
   */
  @Override
  public void onClick(View view) {
    transitionToYourList(mContext);
  }

  /**
   * Rebinds every row so the playing-row highlight and the header's play control follow the
   * player. Each rebind also re-runs the download check and re-registers the header count
   * listener.
   */
  @Override
  public void stateChanged(PlayerState playerState) {
    this.notifyDataSetChanged();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == HEADER_TYPE) {
      View view =
          LayoutInflater.from(this.mContext).inflate(R.layout.search_audio_item, parent, false);
      return new HeaderViewHolder(view);
    } else {
      View view =
          LayoutInflater.from(this.mContext).inflate(R.layout.audio_program_item, parent, false);
      return new AudioProgramsViewHolder(view);
    }
  }

  /**
   * Hides the view on null or empty text, so no blank line is left.
   */
  private void setTextAndVisibility(@Nullable String text, @NonNull TextView view) {
    if (isValidString(text)) {
      view.setText(text);
    } else {
      view.setVisibility(View.GONE);
    }
  }

  /**
   * Returns the separator and a coloured font span, or an empty string, so a missing part leaves
   * no stray separator. For example, section "News", no date and hour "10:00" join to the News
   * span, then " | ", then the 10:00 span.
   */
  private String appendSectionDateHourText(@Nullable String textToAppend, String separator) {
    return isValidString(textToAppend) ? (separator + htmlTextFromColorResource(textToAppend,
        R.color.sections_active_color, false)) : "";
  }

  private boolean isValidString(String text) {
    return text != null && !text.isEmpty();
  }

  /**
   * The cast is sound because getItemViewType gives position 0 the header layout.
   */
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (position == 0) {
      setHeader((HeaderViewHolder) holder);
    } else {
      setAudioItem((AudioProgramsViewHolder) holder, position);
    }
  }

  /**
   * Reads mData at the same index as the adapter position, so row 1 shows element 1.
   */
  private void setAudioItem(AudioProgramsViewHolder holder, int position) {
    AudioProgramItem audioProgram = mData.get(position);

    setSectionDateHourText(holder, audioProgram);

    setAudioDuration(holder, audioProgram);

    holder.text.setText(audioProgram.getTitle());

    checkIsDownloading(holder, audioProgram);

    setItemBackgroundColor(holder, audioProgram);

    // The action menu gets this bind's item and holder, so it is rebuilt on every bind.
    holder.actions.setOnClickListener(
        new AudioProgramClickListener(mContext, audioProgram, menuResource, holder, isInAudios));

    // The click plays the item at the holder's position then, not at bind time: an add shifts
    // rows without rebinding them.
    holder.itemView.setOnClickListener(new ItemViewListener(position, holder));
  }

  private void setAudioDuration(AudioProgramsViewHolder holder, AudioProgramItem audioProgram) {
    // The duration is in milliseconds. For example, 125000 shows as "02:05". Durations of an hour
    // or more show only the minutes and seconds past the hour, and zero hides the label. In UTC,
    // so a zone's offset of half an hour does not shift the minutes.
    SimpleDateFormat df = new SimpleDateFormat("mm:ss");
    df.setTimeZone(TimeZone.getTimeZone("UTC"));
    if (audioProgram.getDuration() == 0) {
      holder.length.setVisibility(View.GONE);
    } else {
      String formattedDuration = df.format(new Date(audioProgram.getDuration()));
      holder.length.setText(formattedDuration);
    }
  }

  /**
   * Picks the same source playAudio would play: the local file if it still exists, otherwise the
   * remote URL. A row is highlighted only when that string equals the player's current source.
   */
  private void setItemBackgroundColor(AudioProgramsViewHolder holder, AudioProgramItem audioProgram) {
    PlayerManager mPlayerManager = PlayerManager.getInstance(mContext);
    String url = getDownloadedPath(audioProgram);
    if (url == null) {
      url = audioProgram.getUrl();
    }

    if (mPlayerManager.getCurrentSource() != null &&
        mPlayerManager.getCurrentSource().equals(url)) {
      holder.itemView.setBackgroundResource(R.color.playlist_current_audio);
    } else {
      // Padding is saved and restored around the background change, because setting a drawable
      // background with its own padding replaces the view's padding.
      int paddingLeft = holder.itemView.getPaddingLeft();
      int paddingTop = holder.itemView.getPaddingTop();
      int paddingRight = holder.itemView.getPaddingRight();
      int paddingBottom = holder.itemView.getPaddingBottom();
      holder.itemView.setBackgroundResource(R.drawable.border_botom_list_item);
      holder.itemView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
  }

  /**
   * Starts a progress task for this item only when cancelPotentialWork reports that the progress
   * bar has no task for the same download.
   */
  private void checkIsDownloading(AudioProgramsViewHolder holder, AudioProgramItem audioProgram) {
    if (cancelPotentialWork(audioProgram, holder.progressBar)) {
      DownloadProgressTask downloadProgressTask = new DownloadProgressTask(mContext, holder.progressBar, holder.image,
          audioProgram.audioId, isInAudios);
      AsyncProgress asyncProgress = new AsyncProgress(downloadProgressTask);
      // The tag is set before execute so the next bind of this holder can find and compare the
      // task.
      holder.progressBar.setTag(asyncProgress);
      downloadProgressTask.execute();
    }
  }

  /**
   * Joins section, date and hour with " | " separators and hides the line when all three are null
   * or empty. VISIBLE is set again because a recycled holder may have been hidden before.
   */
  private void setSectionDateHourText(AudioProgramsViewHolder holder,
                                      AudioProgramItem audioProgram) {
    StringBuilder text = new StringBuilder();
    text.append(appendSectionDateHourText(audioProgram.getSection(), ""));
    text.append(appendSectionDateHourText(audioProgram.getDate(), " | "));
    text.append(appendSectionDateHourText(audioProgram.getHour(), " | "));

    if (text.toString().isEmpty()) {
      holder.sectionDateHour.setVisibility(View.GONE);
    } else {
      holder.sectionDateHour.setText(Html.fromHtml(text.toString()), TextView.BufferType.SPANNABLE);
      holder.sectionDateHour.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Binds the whole header. Its mode, image, host block, title, search listeners and count are all
   * reapplied on each bind.
   */
  private void setHeader(final HeaderViewHolder holder) {
    setHeaderViewHolder(holder);

    Glide.with(this.mContext)
        .load(this.image)
        .apply(new RequestOptions()
            .placeholder(R.drawable.radio_panel_placeholder))
        .into(holder.image);

    this.setReporterProgramAndDate(holder);

    holder.audioTitle.setText(this.title);

    if (isInAudios) {
      holder.audioTitle.setVisibility(View.GONE);
    }

    // New listeners are attached per bind and detached again in onViewRecycled.
    holder.searchLens.setOnClickListener(new SearchLensListeners(holder));

    SearchFieldListeners mSearchFieldListeners = new SearchFieldListeners(holder);

    holder.searchField.setOnKeyListener(mSearchFieldListeners);

    holder.searchField.setOnFocusChangeListener(mSearchFieldListeners);

    myListCount(holder);
  }

  private void myListCount(final HeaderViewHolder headerViewHolder) {

    // Counts every saved AudioProgramItem in the default Realm, not the rows of this list. The
    // change listener refreshes the count after any write to that Realm; each rebind replaces it.
    RealmResults resultItems = realm.where(AudioProgramItem.class).findAll();

    headerViewHolder.myListCountTextView.setText(mContext.getString(R.string.AUDIOS_MAIN_COUNT) + " " + resultItems.size());

    // Without this removal every rebind would add one more listener, each updating a holder that
    // may already be recycled.
    if (myListCountListener != null) {
      realm.removeChangeListener(myListCountListener);
    }
    myListCountListener = new RealmChangeListener<Realm>() {
      @Override
      public void onChange(Realm realm) {

        RealmResults resultItems = AudioProgramsAdapter.this.realm.where(AudioProgramItem.class).findAll();

        headerViewHolder.myListCountTextView.setText(mContext.getString(R.string.AUDIOS_MAIN_COUNT) + " " + resultItems.size());
      }
    };
    realm.addChangeListener(myListCountListener);
  }

  /**
   * The host block shows when either the program title or the host is non-empty, and then each of
   * its three texts hides on its own if missing. A date alone, with no title or host, hides the
   * whole block.
   */
  private void setReporterProgramAndDate(final HeaderViewHolder holder) {
    if ((this.programTitle != null && !this.programTitle.isEmpty()) ||
        (this.host != null && !this.host.isEmpty())) {
      this.setTextAndVisibility(this.host, holder.reporter);
      this.setTextAndVisibility(this.programTitle, holder.programName);
      this.setTextAndVisibility(this.date, holder.date);

      holder.relativeLayout.setBackground(ContextCompat.getDrawable(this.mContext, R.drawable.border_bottom_section_title));
    } else {
      holder.relativeLayout.setVisibility(View.GONE);
    }
  }

  /**
   * In audios mode, only the saved-count panel is shown and tapping it navigates. Otherwise the
   * playlist buttons are wired and reflect the player's state.
   */
  private void setHeaderViewHolder(HeaderViewHolder holder) {
    if(isInAudios){
      holder.playerLayout.setVisibility(View.GONE);
      holder.deleteList.setVisibility(View.GONE);
      holder.myListCount.setVisibility(View.VISIBLE);
      holder.myListCountTextView.setOnClickListener(this);
    } else {
      holder.myListCount.setVisibility(View.GONE);
      holder.playerLayout.setVisibility((View.VISIBLE));
      // More than one element means at least one row besides the header slot. A list of size 1
      // shows only the header, so delete is hidden.
      holder.deleteList.setVisibility(mData.size() > 1 ? View.VISIBLE:View.GONE);
      holder.prevTrack.setOnClickListener(new PlaylistClickListener(mContext, holder.prevTrack));
      holder.nextTrack.setOnClickListener(new PlaylistClickListener(mContext, holder.nextTrack));
      holder.playTrack.setOnClickListener(new PlaylistClickListener(mContext, holder.playTrack));

      // The delete action gets the play button view and the owning fragment.
      holder.deleteList.setOnClickListener(new PlaylistClickListener(mContext, holder.playTrack, this.yourListFragment));
      updatePlaylistControls(holder);
    }
  }

  /**
   * Resets the button to visible and the spinner to hidden first, because a holder last bound
   * while buffering would otherwise keep its button hidden.
   */
  private void updatePlaylistControls(HeaderViewHolder holder) {

    holder.playTrack.setVisibility(View.VISIBLE);
    holder.progressBar.setVisibility(View.GONE);

    if (PlayerManager.getInstance(mContext).isPlayList()) {
      updateHeaderViewHolder(holder);
    } else {
      holder.playTrack.setImageResource(R.drawable.player_play);
      holder.playTrack.setTag(PLAY_STATE);
    }
  }

  /**
   * Maps the player state to the header button. Any state other than buffering, playing or stopped
   * only logs, leaving the icon and tag as the previous bind set them.
   */
  private void updateHeaderViewHolder(HeaderViewHolder holder) {
    PlayerManager mPlayerManager = PlayerManager.getInstance(this.mContext);
    if (mPlayerManager != null) {
      PlayerState playerState = mPlayerManager.getState();
      switch (playerState) {
        case buffering: {
          Log.d(TAG, "updateHeaderViewHolder: STATE_BUFFERING");
          handlePlayerBufferingState(holder);
          break;
        }
        case playing: {
          Log.d(TAG, "updateHeaderViewHolder: STATE_READY");
          handlePlayerReadyState(holder);
          break;
        }
        case stopped: {
          Log.d(TAG, "updateHeaderViewHolder: STATE_ENDED");
          handlePlayerEndedState(holder);
          break;
        }
        default: {
          Log.d(TAG, "updateHeaderViewHolder: DEFAULT?");
          break;
        }
      }
    }
  }

  private void handlePlayerIdleState(HeaderViewHolder holder) {
    holder.playTrack.setImageResource(R.drawable.player_play);
    holder.playTrack.setTag(PLAY_STATE);
  }

  /**
   * Swaps the button for the spinner and still tags STOP_STATE, just as in the playing state.
   */
  private void handlePlayerBufferingState(HeaderViewHolder holder) {
    holder.playTrack.setVisibility(View.GONE);
    holder.progressBar.setVisibility(View.VISIBLE);
    holder.playTrack.setTag(STOP_STATE);
  }

  private void handlePlayerReadyState(HeaderViewHolder holder) {
    holder.playTrack.setImageResource(R.drawable.player_pause);
    holder.playTrack.setTag(STOP_STATE);
  }

  /**
   * Plays the local file when it exists, else the remote URL. The item carries the title and four
   * analytics strings, each made from a resource prefix and the title passed through
   * AnalyticsHelper.beautifyString. Rebinding right away moves the highlight without waiting for a
   * player callback.
   */
  private void playAudio(AudioProgramItem audioProgram) {
    String url = getDownloadedPath(audioProgram);
    if (url == null) {
      url = audioProgram.getUrl();
    }

    PlayerItem playerItem =
        new PlayerItem(audioProgram.getTitle(),
            mContext.getResources()
            .getString(R.string.EVENT_ACTION_AUDIO_PLAY) + "." + AnalyticsHelper.
            beautifyString(audioProgram.getTitle()),
            mContext.getResources()
                .getString(R.string.EVENT_LABEL_PLAY_AUDIO) + " " + AnalyticsHelper.
                beautifyString(audioProgram.getTitle()),
            mContext.getResources()
                .getString(R.string.EVENT_ACTION_AUDIO_STOP) + "." + AnalyticsHelper.
                beautifyString(audioProgram.getTitle()),
            mContext.getResources()
                .getString(R.string.EVENT_LABEL_STOP_AUDIO) + " " + AnalyticsHelper.
                beautifyString(audioProgram.getTitle()), url);

    PlayerManager.getInstance(mContext).play(playerItem);
    notifyDataSetChanged();
  }

  /**
   * Uses a short-lived Realm of its own and copies the path string out before closing it, since a
   * managed object cannot be read after its Realm closes. The id match ignores case. The stored
   * path must be an absolute file URI for new File(URI) to accept it. Returns null when there is
   * no stored item, no path or no file.
   */
  private String getDownloadedPath(AudioProgramItem audioItem) {
    Realm realm = Realm.getDefaultInstance();
    RealmQuery<AudioProgramItem> query = realm.where(AudioProgramItem.class);
    query.equalTo("audioId", audioItem.getAudioId(), Case.INSENSITIVE);
    AudioProgramItem audioProgramsItem = query.findFirst();

    String downloadedPath = null;

    if (audioProgramsItem != null) {
      downloadedPath = audioProgramsItem.getDownloadedPath();
      if (downloadedPath != null) {
        File file = new File(URI.create(downloadedPath));
        if (!file.exists()) {
          downloadedPath = null;
        }
      }
    }
    realm.close();

    return downloadedPath;
  }

  private void handlePlayerEndedState(HeaderViewHolder holder) {
    holder.playTrack.setImageResource(R.drawable.player_play);
    holder.playTrack.setTag(PLAY_STATE);
  }

  /**
   * Detaches listeners so a recycled view holds no reference to its old item or holder. Clearing
   * the progress tag makes the next bind of this holder start a new task.
   */
  @Override
  public void onViewRecycled(RecyclerView.ViewHolder holder) {
    if (holder instanceof HeaderViewHolder) {
      HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
      headerHolder.searchField.setOnKeyListener(null);
      headerHolder.searchField.setOnFocusChangeListener(null);
      headerHolder.searchLens.setOnClickListener(null);
    } else {
      AudioProgramsViewHolder audioHolder = (AudioProgramsViewHolder) holder;
      audioHolder.actions.setOnClickListener(null);
      audioHolder.itemView.setOnClickListener(null);
      audioHolder.progressBar.setTag(null);
    }
  }

  /**
   * Returns null when the bar is null, its tag is not an AsyncProgress, or the weakly held task
   * has been collected.
   */
  private static DownloadProgressTask getDownloadProgressTask(ProgressBar progressBar) {
    if (progressBar != null) {
      Object object = progressBar.getTag();
      if (object instanceof AsyncProgress) {
        AsyncProgress asyncProgress = (AsyncProgress) object;
        return asyncProgress.getDownloadProgressTask();
      }
    }
    return null;
  }

  /**
   * Returns true when the caller should start a new task. If the bar tracks a task for another
   * download, or for a null id, that task is cancelled and the tag cleared first. For example, a
   * bar tracking download 7 and bound again to download 7 returns false and keeps its task, while
   * the same bar bound to download 9 cancels the old task and returns true.
   */
  public static boolean cancelPotentialWork(AudioProgramItem data, ProgressBar progressBar) {
    final DownloadProgressTask downloadProgressTask = getDownloadProgressTask(progressBar);

    if (downloadProgressTask != null) {
      final Long downloadId = downloadProgressTask.getDownloadId();
      if (downloadId == null || !downloadId.equals(data.getDownloadId())) {
        downloadProgressTask.cancel(true);
        progressBar.setTag(null);
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * Includes the header slot, so the count equals mData's size.
   */
  @Override
  public int getItemCount() {
    return this.mData.size();
  }

  /**
   * Receives the adapter position of a clicked row after its playback has started.
   */
  public interface OnItemClickListener {
    void onItemClick(int position);
  }

  /**
   * The mask drops the alpha byte, so 0xFF1E88E5 gives "#1E88E5". The text is wrapped in a font
   * tag with size "16dp" and that colour, and also in b tags when bold is true.
   */
  private String htmlTextFromColorResource(String text, int colorResource, boolean bold) {
    int color = ContextCompat.getColor(mContext, colorResource) & 0xFFFFFF;
    return String.format("<font size=\"%s\" color=\"%s\">%s</font>",
        "16dp",
        String.format("#%06X", color),
        bold ? String.format("<b>%s</b>", text) : text);
  }


  /**
   * Receives the raw search text when the lens is tapped or Enter is pressed. The field is cleared
   * after the call.
   */
  public interface OnLensSearchListener {
    void onSearch(String data);
  }

  public void setOnLensSearchListener(OnLensSearchListener listener) {
    mOnLensSearchListener = listener;
  }

  /**
   * Held in a progress bar's tag. The weak reference keeps the view from holding the task alive,
   * and once it is collected the bar counts as having no task.
   */
  public static class AsyncProgress {
    private final WeakReference<DownloadProgressTask> downloadProgressTaskReference;

    public AsyncProgress(DownloadProgressTask downloadProgressTask) {
      downloadProgressTaskReference = new WeakReference<>(downloadProgressTask);
    }

    DownloadProgressTask getDownloadProgressTask() {
      return downloadProgressTaskReference.get();
    }
  }

  /**
   * Row views looked up once per inflated audio_program_item layout.
   */
  public static class AudioProgramsViewHolder extends RecyclerView.ViewHolder {
    final TextView sectionDateHour;
    final TextView length;
    public final TextView text;
    final ImageButton actions;
    public final ImageView image;
    public final ProgressBar progressBar;


    AudioProgramsViewHolder(View itemView) {
      super(itemView);

      sectionDateHour = itemView.findViewById(R.id.audio_program_section_date_hour);
      length = itemView.findViewById(R.id.audio_program_length);
      text = itemView.findViewById(R.id.audio_program_text);
      actions = itemView.findViewById(R.id.audio_program_actions);
      image = itemView.findViewById(R.id.audio_program_image);
      progressBar = itemView.findViewById(R.id.audio_program_download_pb);
    }
  }

  /**
   * Header views looked up once per inflated search_audio_item layout. Their visibility is then
   * adjusted on each bind.
   */
  static class HeaderViewHolder extends RecyclerView.ViewHolder {
    public ImageView image;
    AutoResizeTextView reporter;
    AutoResizeTextView programName;
    public AutoResizeTextView date;
    RelativeLayout relativeLayout;
    ImageView searchLens;
    EditText searchField;
    TextView audioTitle;
    TextView deleteList;
    LinearLayout playerLayout;
    ImageView prevTrack;
    ImageView playTrack;
    ImageView nextTrack;
    ProgressBar progressBar;
    LinearLayout myListCount;
    TextView myListCountTextView;


    HeaderViewHolder(View itemView) {
      super(itemView);

      image = itemView.findViewById(R.id.audio_main_image);
      reporter = itemView.findViewById(R.id.program_host);
      programName = itemView.findViewById(R.id.program_title);
      date = itemView.findViewById(R.id.program_hours);
      relativeLayout = itemView.findViewById(R.id.audios_program_main);
      // Visible by default. setReporterProgramAndDate hides it when neither a host nor a program
      // title is set.
      relativeLayout.setVisibility(View.VISIBLE);
      itemView.findViewById(R.id.audio_main_arrow_container).setVisibility(View.GONE);

      searchLens = itemView.findViewById(R.id.audios_search_lens);
      searchField = itemView.findViewById(R.id.audios_search_field);

      audioTitle = itemView.findViewById(R.id.title);

      deleteList = itemView.findViewById(R.id.delete_list);
      playerLayout = itemView.findViewById(R.id.audios_player);
      prevTrack = itemView.findViewById(R.id.previous_track);
      playTrack = itemView.findViewById(R.id.play_track);
      // Starts in the play state until the player state is applied on bind.
      playTrack.setTag(PLAY_STATE);
      nextTrack = itemView.findViewById(R.id.next_track);
      progressBar = itemView.findViewById(R.id.buffering_track);

      myListCount = itemView.findViewById(R.id.my_list_count_layout);
      myListCountTextView = itemView.findViewById(R.id.my_list_audios_count);
    }
  }

  @Override
  public int getItemViewType(int position) {
    if (position == 0) {
      return HEADER_TYPE;
    } else {
      return PROGRAM_TYPE;
    }
  }

  /**
   * Sends the field's text, then clears the field and hides the keyboard.
   */
  private class SearchLensListeners implements View.OnClickListener {
    private HeaderViewHolder headerViewHolder;

    SearchLensListeners(HeaderViewHolder headerViewHolder) {
      this.headerViewHolder = headerViewHolder;
    }

    @Override
    public void onClick(View view) {
      mOnLensSearchListener.onSearch(this.headerViewHolder.searchField.getText().toString());

      this.headerViewHolder.searchField.setText("");
      ApplicationUtils.hideKeyboard(mContext, this.headerViewHolder.searchField.getWindowToken());
    }
  }

  /**
   * Handles the header's search field: gaining focus asks for the panel to hide, and Enter submits
   * the search the same way the lens does.
   */
  private class SearchFieldListeners implements View.OnKeyListener, View.OnFocusChangeListener {

    private HeaderViewHolder headerViewHolder;

    SearchFieldListeners(HeaderViewHolder headerViewHolder) {
      this.headerViewHolder = headerViewHolder;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
      if (hasFocus) {
        // Sends a local "panel-event" broadcast carrying PANEL_HIDE. Losing focus sends nothing.
        Intent intent = new Intent("panel-event");
        intent.putExtra("panel-show-hide", HomeContentFragment.PANEL_HIDE);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
      }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
      // Only the key-down of Enter is consumed. The key-up and all other keys return false, so the
      // field still processes them.
      if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
          (keyCode == KeyEvent.KEYCODE_ENTER)) {
        mOnLensSearchListener.onSearch(this.headerViewHolder.searchField.getText().toString());

        this.headerViewHolder.searchField.setText("");
        ApplicationUtils.hideKeyboard(mContext, this.headerViewHolder.searchField.getWindowToken());
        return true;
      }
      return false;
    }
  }

  /**
   * Plays the clicked row and then reports its position to the optional item click listener.
   */
  private class ItemViewListener implements View.OnClickListener {
    private int position;
    private AudioProgramsViewHolder audioProgramsViewHolder;

    ItemViewListener(int position, AudioProgramsViewHolder audioProgramsViewHolder) {
      this.position = position;
      this.audioProgramsViewHolder = audioProgramsViewHolder;
    }

    @Override
    public void onClick(View v) {
      this.position = audioProgramsViewHolder.getAdapterPosition();
      // NO_POSITION means the holder has no adapter position, as while its row is being removed,
      // so the click is ignored.
      if (this.position == RecyclerView.NO_POSITION) {
        return;
      }
      AudioProgramItem audioProgram = mData.get(this.position);

      playAudio(audioProgram);
      if (mOnItemClickListener != null) {
        mOnItemClickListener.onItemClick(this.position);
      }
    }
  }

  /**
   * Sends a local "navigation-event" broadcast carrying NAVIGATE_YOUR_LIST_EVT.
   */
  private static void transitionToYourList(Context context){
    Intent intentYourList = new Intent("navigation-event");
    intentYourList.putExtra("event", Constants.NAVIGATE_YOUR_LIST_EVT);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intentYourList);
  }

}

/*
 * Shows radio stations on an Android for Cars screen as a list template with three states:
 * loading, loaded and error. Each start enqueues a Volley request for the station property list;
 * the response is parsed into validated AutoItems, each item's image is loaded with Glide, and
 * once every image callback has run, the items and images are swapped in together on the main
 * thread and the screen redraws. Tapping a row plays that stream through PlayerManager or stops it
 * if it is already playing, and player state changes redraw the rows so the pause icon and
 * buffering text follow playback. One station flagged for autoplay starts once per load.
 */
package com.evnotro.cadena.car;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ralvonor.commons.support.ResponseErrorListener;
import com.ralvonor.commons.support.ResponseListener;
import com.ralvonor.commons.support.StringResponseListener;
import com.ralvonor.commons.support.VolleySingleton;
import com.ralvonor.commons.utils.AnalyticsHelper;
import com.ralvonor.commons.utils.XMLPropertyListNoValidateConfiguration;
import com.ralvonor.playermanager.main.interfaces.PlayerStateListener;
import com.ralvonor.playermanager.main.support.PlayerItem;
import com.ralvonor.playermanager.main.support.PlayerManager;
import com.ralvonor.playermanager.main.support.PlayerState;
import com.evnotro.cadena.R;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.configuration.tree.ConfigurationNode;

public class CarScreen extends Screen implements DefaultLifecycleObserver, PlayerStateListener {

    /**
     * Also tags the Volley request.
     */
    private static final String TAG = "CarScreen";
    private String autoURL = "https://static.cdn.radio.example/app/auto.asp";
    /**
     * Index-aligned with loadedImages; both lists are replaced together in processNewAutoItems.
     */
    private List<AutoItem> autoItems = new ArrayList<>();
    private List<Bitmap> loadedImages = new ArrayList<>();
    /**
     * Lets image callbacks publish the new lists and state on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Decides which template onGetTemplate builds; changed by fetch, publish and failure paths.
     */
    private CarScreenState carScreenState = CarScreenState.LOADING;

    /**
     * Set when a load is published, so its autoplay station starts once and not on every redraw.
     */
    private boolean autoPlayPending = false;

    /**
     * Registers for lifecycle callbacks, so onStart fetches content, and for player state changes;
     * onDestroy removes both registrations.
     */
    public CarScreen(CarContext carContext) {
        super(carContext);
        getLifecycle().addObserver(this);
        PlayerManager.getInstance(carContext).addPlayerStateListener(this);
    }

    /**
     * Any state other than LOADING and LOADED, which here means ERROR, shows the error template.
     */
    @NonNull
    @Override
    public Template onGetTemplate() {

        // Construimos el Template de acuerdo al estado actual...
        switch (carScreenState) {
            case LOADING:
                return getLoadingTemplate();

            case LOADED:
                return getLoadedTemplate();

            default:
                return getErrorTemplate();
        }
    }

    /**
     * A single row with no click action, shown while the request or the image loads are in
     * progress.
     */
    private Template getLoadingTemplate() {

        // Creamos la fila...
        Row.Builder row = new Row.Builder()
                .setTitle("Cargando contenido...");

        // Creamos el Item List...
        ItemList.Builder itemList = new ItemList.Builder()
                .addItem(row.build());   // Entregamos el Row a la Lista

        // La añadimos al ListTemplate...
        return new ListTemplate.Builder()
                .setSingleList(itemList.build())
                .setTitle("Radio Uno")
                .build();
    }

    /**
     * The whole error row is the retry button and starts a new fetch.
     */
    private Template getErrorTemplate() {
        // Creamos el Item List...
        ItemList.Builder itemList = new ItemList.Builder();

        // Llenamos la fila con el error...
        Row.Builder row = new Row.Builder()
                .setTitle("Error al cargar contenido")
                .addText("Presiona para reintentar")
                .setOnClickListener(this::fetchContentAndUpdateScreen);

        // Cargarmos el icono...
        IconCompat warningIcon = IconCompat.createWithResource(getCarContext(), R.drawable.ic_warning);
        row.setImage(
                new CarIcon.Builder(warningIcon).build(),
                Row.IMAGE_TYPE_LARGE);

        itemList.addItem(row.build()); // Resultado

        // La añadimos al ListTemplate...
        return new ListTemplate.Builder()
                .setSingleList(itemList.build())
                .setTitle("Radio Uno")
                .build();
    }

    /**
     * Builds one row per station plus a trailing reload row, so 3 stations give 4 rows; the row of
     * the current stream shows a pause icon while playing, or "Cargando ..." with its own image
     * while buffering.
     */
    private Template getLoadedTemplate() {
        // Creamos una lista con todos nuestros rows...
        ItemList.Builder itemList = new ItemList.Builder();

        // La recorremos y creamos cada uno de nuestros rows...
        for (int x = 0; x < autoItems.size(); x++) {

            // Obtenemos cada elemento...
            AutoItem autoItem = autoItems.get(x);
            // Guards the index, so a station without a matching bitmap simply gets no image.
            Bitmap image = loadedImages.size() > x ? loadedImages.get(x) : null;

            // Creamos la fila...
            Row.Builder row = new Row.Builder()
                    .setTitle(autoItem.getTitle())
                    .setOnClickListener(() -> playAudioFromUrl(autoItem.getStream()));

            // Cargamos la imagen...
            if (image != null) {
                row.setImage(
                        new CarIcon.Builder(IconCompat.createWithBitmap(image)).build(),
                        Row.IMAGE_TYPE_LARGE);
            }

            // Objects.equals lets a null current source compare without throwing, so no row is
            // marked as current.
            boolean currentPlayerStream = Objects.equals(
                    PlayerManager.getInstance(getCarContext()).getCurrentSource(),
                    autoItem.getStream());

            // The pause icon replaces the station image set just above for the stream that is
            // playing.
            if (currentPlayerStream && PlayerManager.getInstance(getCarContext()).getState().equals(PlayerState.playing)) {

                IconCompat pauseIcon = IconCompat.createWithResource(getCarContext(), R.mipmap.pausa_ico);
                row.setImage(
                        new CarIcon.Builder(pauseIcon).build(),
                        Row.IMAGE_TYPE_LARGE);
                row.addText(autoItem.getDescription());

            } else if (currentPlayerStream && PlayerManager.getInstance(getCarContext()).getState().equals(PlayerState.buffering)) {

                row.addText("Cargando ...");
                if (image != null) {
                    row.setImage(
                            new CarIcon.Builder(IconCompat.createWithBitmap(image)).build(),
                            Row.IMAGE_TYPE_LARGE);
                }

            } else {
                row.addText(autoItem.getDescription());
            }


            // Añadimos el row a nuestra lista...
            itemList.addItem(row.build());
        }

        // Creamos una acción para recargar los canales...
        Row.Builder reloadRow = new Row.Builder()
                .setTitle("Recargar")
                .setOnClickListener(this::fetchContentAndUpdateScreen);

        // Cargamos el drawable para la acción de recarga...
        IconCompat reloadIcon = IconCompat.createWithResource(getCarContext(), R.drawable.ic_refresh_24);
        reloadRow.setImage(
                new CarIcon.Builder(reloadIcon).build(),
                Row.IMAGE_TYPE_ICON);

        // Añadimos dicha acción a nuestra lista...
        itemList.addItem(reloadRow.build());

        // Revisamos, una vez por carga, si el reproductor está apagado y hay un autoplay...
        boolean autoPlay = autoPlayPending;
        // The flag is cleared before playing, because playAudioFromUrl invalidates the screen and
        // the next build must not start the stream again.
        autoPlayPending = false;
        // Only the first station with autoplay set is started, and only when the player is not
        // already playing.
        if (autoPlay && PlayerManager.getInstance(getCarContext()).getState() != PlayerState.playing) {
            for (AutoItem autoItem : autoItems) {
                if (autoItem.isAutoPlay()) {
                    playAudioFromUrl(autoItem.getStream());
                    break;
                }
            }
        }

        // Creamos el ListTemplate...
        return new ListTemplate.Builder()
                .setSingleList(itemList.build())
                .setTitle("Radio Uno")
                .build();
    }

    /**
     * A tap during buffering is ignored; tapping the stream that is playing stops it; any other
     * tap builds a PlayerItem whose name is the last path segment of the address, so
     * "a/live/radio.mp3" gives "radio.mp3", and starts it.
     */
    private void playAudioFromUrl(String url) {

        if (PlayerManager.getInstance(getCarContext()).getState() == PlayerState.buffering) {
            return;
        }

        if (PlayerManager.getInstance(getCarContext()).getState() == PlayerState.playing &&
                PlayerManager.getInstance(getCarContext()).getCurrentSource().equals(url)) {

            PlayerManager.getInstance(getCarContext()).stop();

        } else {
            // Player Item
            PlayerItem playerItem = new PlayerItem(
                    url.split("/")[url.split("/").length - 1],
                    getCarContext().getString(R.string.EVENT_ACTION_AUDIO_PLAY) + "." + AnalyticsHelper.beautifyString(url),
                    getCarContext().getString(R.string.EVENT_LABEL_PLAY_AUDIO) + " " + AnalyticsHelper.beautifyString(url),
                    getCarContext().getString(R.string.EVENT_ACTION_AUDIO_STOP) + "." + AnalyticsHelper.beautifyString(url),
                    getCarContext().getString(R.string.EVENT_LABEL_STOP_AUDIO) + " " + AnalyticsHelper.beautifyString(url),
                    url);

            // Player Manager
            PlayerManager.getInstance(getCarContext()).play(playerItem);

            // Redraws at once so the tapped row can show its new state.
            refreshContent();
        }
    }

    /**
     * A failed load reports null, so every item reports exactly once and the counter in
     * processNewAutoItems still reaches zero.
     */
    private void loadImageAsync(String img, CarScreenOnImageLoadedListener listener) {
        Glide.with(getCarContext())
                .asBitmap()
                .load(img)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        listener.onImageLoaded(resource);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        listener.onImageLoaded(null);
                    }
                });
    }

    /**
     * Sets LOADING and redraws at once, while the new thread only builds and enqueues the request;
     * the result arrives later through AutoItemsResponseListener.
     */
    public void fetchContentAndUpdateScreen() {
        carScreenState = CarScreenState.LOADING;
        new Thread(this::getRadioItems).start();  // Donde se carga el auto.asp
        refreshContent();
    }

    /**
     * Invalidates only while the screen is at least STARTED; skipped redraws are covered because
     * onStart fetches and redraws again.
     */
    private void refreshContent() {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            invalidate();
        }
    }

    /**
     * Each time the screen starts, the station list is fetched again.
     */
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        fetchContentAndUpdateScreen();
    }

    /**
     * Unregisters from the lifecycle and the player, so this screen gets no more player callbacks.
     */
    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        getLifecycle().removeObserver(this);
        PlayerManager.getInstance(getCarContext()).removePlayerStateListener(this);
    }

    /**
     * The listener keeps only a weak reference, so a request still pending does not keep the
     * screen alive.
     */
    private void getRadioItems() {

        // Request Success and Error Listeners...
        AutoItemsResponseListener listener =
                new AutoItemsResponseListener(this);

        // Request
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                autoURL,
                new ResponseListener(listener),
                new ResponseErrorListener(listener));

        // Request Tag...
        stringRequest.setTag(TAG);

        // Enqueue...
        VolleySingleton.getInstance(getCarContext().getApplicationContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Parses the property list and hands the entries under the root's first child to
     * getNewAutoItems; a parse error, a missing child or any exception in processing sets the
     * error state, while a null response changes nothing.
     */
    private void handleAutoItemsResponse(String streamsString) {

        // Validate...
        if (streamsString != null) {
            try {
                //Load configuration...
                XMLPropertyListNoValidateConfiguration streamsConfiguration =
                        new XMLPropertyListNoValidateConfiguration();

                //Try and parse...
                streamsConfiguration.load(new StringReader(streamsString));

                // Get Root...
                ConfigurationNode streamsConfigurationRoot =
                        streamsConfiguration.getRoot().getChild(0);

                // Check Nodes...
                if (streamsConfigurationRoot != null) {
                    //Validate and Bridge...
                    processNewAutoItems(getNewAutoItems(streamsConfigurationRoot));

                } else {
                    //Manage error
                    handleGetAutoItemsFailed();
                }
            } catch (Exception e) {
                //Manage error
                handleGetAutoItemsFailed();
            }
        }
    }

    /**
     * The root value is cast to a collection of configurations; entries that fail
     * AutoItem.validate are logged and dropped, so 5 entries with one missing stream give 4 items.
     */
    private List<AutoItem> getNewAutoItems(ConfigurationNode streamsConfigurationRoot) throws NullPointerException {

        // Configurations...
        Collection<XMLPropertyListNoValidateConfiguration> configurations =
                (Collection<XMLPropertyListNoValidateConfiguration>) streamsConfigurationRoot.getValue();

        // Streams...
        List<AutoItem> newAutoItems = new ArrayList<>();

        // Parse...
        for (XMLPropertyListNoValidateConfiguration configuration : configurations) {
            //Parse from configuration...
            AutoItem newAutoItem = new AutoItem(configuration);
            //Validate...
            if (AutoItem.validate(newAutoItem)) {
                //Add to streams list...
                newAutoItems.add(newAutoItem);
            } else {
                Log.e(TAG, "getNewAutoItems - Error loading auto item: " + newAutoItem);
            }
        }
        return newAutoItems;
    }

    /**
     * Publishes the new list only after every image callback has run. With 3 items the counter
     * goes 3, 2, 1, 0, and only the callback reaching 0 swaps autoItems and loadedImages and sets
     * LOADED on the main thread. An empty list is an error.
     */
    private void processNewAutoItems(List<AutoItem> newAutoItems) {

        // Check for emptiness...
        if (!newAutoItems.isEmpty()) {

            // Starts at the item count and reaches zero only after the last image callback.
            AtomicInteger imageLoadCounter = new AtomicInteger(newAutoItems.size());
            // One null per item lets each callback set its own index in any completion order,
            // keeping images aligned with the items. Each load fills its own list, published with
            // its items, so a reload does not resize the list an earlier load still fills.
            List<Bitmap> images = new ArrayList<>();

            // Reservamos un lugar por elemento para mantener el orden...
            for (int x = 0; x < newAutoItems.size(); x++) {
                images.add(null);
            }

            // Cargamos todas asíncronamente...
            for (int x = 0; x < newAutoItems.size(); x++) {
                int index = x;
                // Each callback captures its own index, so images land in their item's slot
                // whatever order the loads finish in.
                loadImageAsync(newAutoItems.get(x).getImg(), image -> {

                    // Añadimos la imagen cargada...
                    images.set(index, image);

                    // Contamos una carga...
                    if (imageLoadCounter.decrementAndGet() == 0) {

                        // Volvemos a el Thread Principal...
                        mainHandler.post(() -> {
                            // The items, images, autoplay flag and state are all set in the same
                            // posted task, so a redraw never sees new items paired with old
                            // images.
                            autoItems = newAutoItems;
                            loadedImages = images;
                            autoPlayPending = true;
                            carScreenState = CarScreenState.LOADED;
                            refreshContent();
                        });
                    }
                });
            }

        } else {
            // Manejar errores...
            handleGetAutoItemsFailed();
        }
    }

    /**
     * Any failed fetch, parse or empty list lands here; the error template then offers a retry.
     */
    private void handleGetAutoItemsFailed() {
        carScreenState = CarScreenState.ERROR;
        refreshContent();
    }

    /**
     * Redraws so the icons and texts of the rows follow the player.
     */
    @Override
    public void stateChanged(PlayerState playerState) {
        refreshContent();
    }

    /**
     * Static, with a weak reference, so callbacks arriving after the screen is collected are
     * dropped instead of touching it.
     */
    private static class AutoItemsResponseListener implements StringResponseListener {

        private final WeakReference<CarScreen> carScreen;

        AutoItemsResponseListener(CarScreen carScreen) {
            this.carScreen = new WeakReference<>(carScreen);
        }

        @Override
        public void onSuccess(String response) {
            CarScreen screen = carScreen.get();
            if (screen != null)
                screen.handleAutoItemsResponse(response);
        }

        @Override
        public void onFailure(VolleyError error) {
            CarScreen screen = carScreen.get();
            if (screen != null)
                screen.handleGetAutoItemsFailed();
        }
    }
}

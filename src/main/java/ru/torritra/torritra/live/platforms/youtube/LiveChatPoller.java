/*
 * Polls a YouTube live chat on a background scheduler and forwards each new message, formatted as
 * a Notification string, to the registered MessageListeners. Construction starts listening to the
 * Firebase database root for a Route that sets the lower bounds on the polling period.
 * startPolling then builds a YouTube client, reports onConnected to the observer and schedules the
 * fixed-rate poll. Each poll advances the page token and picks a new period from the server's
 * suggested interval and those bounds, restarting the scheduler when the period changes. stop
 * shuts the scheduler down, drops listeners and detaches the route listener.
 */
package ru.torritra.torritra.live.platforms.youtube;

import android.content.Context;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.torritra.torritra.auth.Route;
import ru.torritra.torritra.live.overlay.MessageListener;
import ru.torritra.torritra.live.overlay.Notification;
import ru.torritra.torritra.live.overlay.ResultListener;

public final class LiveChatPoller {

    private final Context context;
    private final ArrayList<MessageListener> listeners;
    private final ResultListener observer;
    private final String liveChatId;
    private ScheduledExecutorService executor;
    private ValueEventListener routeListener;
    private String pageToken;
    private long pollingInterval; // lower bound while messages arrive
    private long currentInterval; // used for polling
    private long emptyPollingInterval; // lower bound while the chat is empty

    public LiveChatPoller(String liveChatId, Context context, ResultListener observer) {
        this.liveChatId = liveChatId;
        this.context = context;
        this.observer = observer;
        this.listeners = new ArrayList<>();
        // Replaced by each response's next-page token, so the following poll continues where the
        // last one stopped.
        this.pageToken = "";
        this.emptyPollingInterval = 60000; // defaults until the route config arrives
        this.pollingInterval = 30000;
        this.currentInterval = pollingInterval;
        listenForRoute();
    }

    private void listenForRoute() {
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference databaseReference = firebaseDatabase.getReference();

        // attaches the listener to the database root
        routeListener = databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The whole database root is mapped onto Route; a snapshot that maps to null
                // leaves the current bounds unchanged.
                Route route = dataSnapshot.getValue(Route.class);
                if (route == null) {
                    return;
                }

                try {
                    // A missing value resets its bound to the default (30000 or 60000 ms). A
                    // non-numeric value throws before its assignment: if the first parse fails,
                    // neither bound changes; if only the second fails, the first is already
                    // applied. New bounds take effect at the next poll's updateInterval and do not
                    // restart the scheduler themselves.
                    setPollingInterval(route.getPollingIntervalMillis() != null ? Long.parseLong(route.getPollingIntervalMillis()) : 30000);
                    setEmptyPollingInterval(route.getEmptyPollingIntervalMillis() != null ? Long.parseLong(route.getEmptyPollingIntervalMillis()) : 60000);
                } catch (NumberFormatException ignored) {
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Takes the larger of the server's suggested interval and the bound for the current state.
     * Example: with messages present, a suggestion of 5000 ms and pollingInterval 30000 gives
     * 30000; with an empty chat, a suggestion of 90000 and emptyPollingInterval 60000 gives 90000.
     */
    private void updateInterval(long intervalMillis, boolean isEmpty) {
        if (isEmpty) {
            intervalMillis = intervalMillis > emptyPollingInterval ? intervalMillis : emptyPollingInterval;
        } else {
            intervalMillis = intervalMillis > pollingInterval ? intervalMillis : pollingInterval;
        }
        updateCurrentInterval(intervalMillis);
    }

    private void dispatchMessage(LiveChatMessage liveChatMessage) {
        for (int i = 0, size = listeners.size(); i < size; i++) {
            MessageListener listener = listeners.get(i);
            // Each listener receives a separately built Notification string, stamped with the
            // current time rather than any time taken from the message.
            listener.onMessage(new Notification(
                    liveChatMessage.getAuthorDetails().getDisplayName(),
                    liveChatMessage.getSnippet().getDisplayMessage(),
                    System.currentTimeMillis()
            ).toString());
        }
    }

    private void dispatchMessages(List<LiveChatMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        for (LiveChatMessage liveChatMessage : messages) {
            dispatchMessage(liveChatMessage);
        }
    }

    public void setPollingInterval(long pollingInterval) {
        this.pollingInterval = pollingInterval;
    }

    public void setEmptyPollingInterval(long emptyPollingInterval) {
        this.emptyPollingInterval = emptyPollingInterval;
    }

    /**
     * Restarts only when the period actually changes, so a steady period does not interrupt
     * polling on every tick. Each restart goes through startPolling, which builds a new YouTube
     * client and calls the observer's onConnected again.
     */
    private void updateCurrentInterval(long proposedInterval) {
        if (currentInterval != proposedInterval) {
            currentInterval = proposedInterval;
            restartPolling();
        }
    }

    private void restartPolling() {
        if (executor != null) {
            executor.shutdownNow();
        }
        startPolling();
    }

    /**
     * If no YouTube client can be built, this returns without polling and without calling onConnected.
     */
    public void startPolling() {
        YouTube.Builder builder = YoutubeManager.instance.createYouTubeBuilder(context);
        if (builder == null) {
            return;
        }

        final YouTube youTube = builder.build();
        if (youTube == null) {
            return;
        }

        observer.onConnected();

        // The first poll runs only after one full period. The period is fixed for the life of this
        // executor, so a changed interval needs a new executor through restartPolling.
        executor = Executors.newSingleThreadScheduledExecutor();
        if (executor != null) {
            executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // YouTubeService query and get messages list
                    LiveChatMessageListResponse liveChatMessages;
                    try {
                        liveChatMessages = youTube
                                .liveChatMessages()
                                .list(liveChatId, java.util.Arrays.asList("snippet", "authorDetails"))
                                .setPageToken(pageToken)
                                .execute();
                    } catch (IOException e) {
                        // a failed poll is skipped; the next tick tries again
                        return;
                    }
                    if (liveChatMessages == null) {
                        return;
                    }

                    // The token is stored before dispatch so the next tick continues after this
                    // page.
                    pageToken = liveChatMessages.getNextPageToken();
                    long intervalMillis = liveChatMessages.getPollingIntervalMillis();
                    // A null or empty item list selects the empty-chat bound in updateInterval.
                    boolean isEmpty = liveChatMessages.getItems() == null || liveChatMessages.getItems().isEmpty();
                    updateInterval(intervalMillis, isEmpty);

                    // Dispatch messages
                    dispatchMessages(liveChatMessages.getItems());
                }
            }, currentInterval, currentInterval, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * add this {@link MessageListener} in observable list
     *
     * @param listener MessageListener to add in observable list
     */
    public void addListener(MessageListener listener) {
        // Duplicates are rejected by an equals check, so each listener receives each message once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Listeners are cleared as well, so a later startPolling dispatches nothing until listeners
     * are added again. The route listener is removed for good.
     */
    public void stop() {
        if (executor != null) {
            executor.shutdownNow();
        }
        executor = null;
        listeners.clear();
        FirebaseDatabase.getInstance().getReference().removeEventListener(routeListener);
    }
}

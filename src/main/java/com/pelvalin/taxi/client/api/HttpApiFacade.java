/*
 * Implements the driver-side server API by sending HTTP GET requests with query parameters and
 * turning each JSON reply into a response object delivered through a Promise. Each request runs on
 * an AsyncTask. A transport failure is retried in place, and if it still fails the server address
 * is fetched again from an init endpoint and the request is repeated once. Successful state polls
 * from sendState fill the cached fields that the getters read: driver state, messages, questions
 * and the two km/hour settings with their option lists. Orders from a poll go into the in-memory
 * repository only after routes to them have been worked out. A separate path downloads an update
 * package to a file and reports download progress through the promise.
 */
package com.pelvalin.taxi.client.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.pelvalin.taxi.client.api.json.DateTimeDeserializer;
import com.pelvalin.taxi.client.api.json.DateTimeSerializer;
import com.pelvalin.taxi.client.api.response.ApiResponse;
import com.pelvalin.taxi.client.api.response.AppUpdateResponse;
import com.pelvalin.taxi.client.api.response.BalanceResponse;
import com.pelvalin.taxi.client.api.response.CompleteCloseOrderResponse;
import com.pelvalin.taxi.client.api.response.DispatcherMessagesResponse;
import com.pelvalin.taxi.client.api.response.InitializeResponse;
import com.pelvalin.taxi.client.api.response.LoginResponse;
import com.pelvalin.taxi.client.api.response.PrepareCloseOrderResponse;
import com.pelvalin.taxi.client.api.response.ResponseCode;
import com.pelvalin.taxi.client.api.response.StateResponse;
import com.pelvalin.taxi.client.infrastructure.geo.LocationProvider;
import com.pelvalin.taxi.client.map.Router;
import com.pelvalin.taxi.client.model.DispatcherMessage;
import com.pelvalin.taxi.client.model.DispatcherQuestion;
import com.pelvalin.taxi.client.model.DriverState;
import com.pelvalin.taxi.client.model.Order;
import com.pelvalin.taxi.client.model.OrderCommand;
import com.pelvalin.taxi.client.model.OrderState;
import com.pelvalin.taxi.client.model.Preferences;
import com.pelvalin.taxi.client.util.IOUtils;
import com.pelvalin.taxi.client.util.ProgressCallback;
import com.pelvalin.taxi.client.util.URIBuilder;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Promises are resolved from onPostExecute, so response callbacks run on the main thread. The
 * cached fields are written from those callbacks.
 */
public class HttpApiFacade implements ApiFacade {

    /**
     * In milliseconds, as HttpURLConnection expects; it applies to each attempt separately.
     */
    private static final int CONNECTION_TIMEOUT = 5000;

    /**
     * In milliseconds, and it applies to each blocking read, not to the whole body.
     */
    private static final int READ_TIMEOUT = 5000;

    /**
     * Counts the attempts in a single round. When reinitialization follows, the init request gets
     * its own round of 3 and the repeated request another round of 3.
     */
    private static final int ATTEMPTS = 3;

    private final Context context;

    private final Preferences preferences;

    private final Router router;

    private final LocationProvider locationProvider;

    private final Gson gson;

    /**
     * Replaced as a whole only after a successful sendState, once route estimation has finished.
     */
    private final MemoryOrderRepository orderRepository = new MemoryOrderRepository();

    /**
     * Stays null until a successful sendState or changeDriverState; getDriverState reports Free
     * while it is null.
     */
    private DriverState driverState;

    /**
     * Overwritten by each successful sendState and served without a network call by
     * getUnreadMessages; it can be null before the first poll.
     */
    private List<DispatcherMessage> unreadMessages;

    /**
     * Same lifecycle as unreadMessages, and it is served by getUnansweredQuestions.
     */
    private List<DispatcherQuestion> unansweredQuestions;

    /**
     * Any value of 0 or below reads as disabled. Only sendState writes it; the enable and disable
     * calls do not change it locally.
     */
    private int yandexOrdersKms;

    /**
     * Keeps its previous value when a state reply has no list, so it is only ever replaced, never
     * cleared.
     */
    private List<String> yandexOrdersKmsList;

    /**
     * Any value of 0 or below reads as disabled. Like the km value, only sendState updates it.
     */
    private int advanceOrdersHours;

    /**
     * Kept when a state reply has no list, in the same way as the km list.
     */
    private List<String> advanceOrdersHoursList;

    private boolean canEditServices;

    /**
     * Called from onPostExecute when a reply carries the invalid-token error code, after the token
     * has been cleared.
     */
    private AuthenticationErrorListener authenticationErrorListener;

    /**
     * Called from onPostExecute of every non-retried reply that reports an update.
     */
    private AppUpdateListener appUpdateListener;

    /**
     * All replies are parsed through the Gson built here. DateTime has both directions registered,
     * so timestamps in the JSON go through the project's own (de)serializers.
     */
    public HttpApiFacade(Context context, Preferences preferences, Router router, LocationProvider locationProvider) {
        this.context = context;
        this.preferences = preferences;
        this.router = router;
        this.locationProvider = locationProvider;

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeSerializer());
        gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeDeserializer());
        gson = gsonBuilder.create();
    }

    /**
     * Origin is always the last known location. For Arriving and Free orders the target is the
     * pickup point, and for every other state it is the destination. An order whose target is
     * missing gets a null route, which overwrites any route it had before. A null orders list or a
     * null order state throws here; sendState runs this in a try block, so the orders are still
     * published.
     */
    private void calculatedEstimatedTimeAndDistance(List<Order> orders, LocationProvider.Location lastLocation) {
        if (lastLocation == null) {
            return;
        }
        for (Order order: orders) {
            Router.Route route = null;
            //noinspection ConstantConditions
            switch (order.getOrderState()) {
                case Arriving:
                case Free:
                    if (order.getFromLocation() != null) {
                        route = router.getRoute(lastLocation.getLatitude(), lastLocation.getLongitude(),
                                order.getFromLocation().getLatitude(), order.getFromLocation().getLongitude());
                    }
                    break;
                default:
                    if (order.getToLocation() != null) {
                        route = router.getRoute(lastLocation.getLatitude(), lastLocation.getLongitude(),
                                order.getToLocation().getLatitude(), order.getToLocation().getLongitude());
                    }
                    break;
            }
            order.setRoute(route);
        }
    }

    /**
     * Starts a fresh promise; the four-argument overload is given an existing promise only when a
     * request is repeated after reinitialization.
     */
    private <T extends ApiResponse> Promise<T> executeRequest(@NonNull final URIBuilder builder,
                                                              final boolean reinitializeOnFail,
                                                              @NonNull final Class<T> classOfResponse) {
        return executeRequest(builder, reinitializeOnFail, classOfResponse, null);
    }

    /**
     * Passing the caller's promise back in lets the repeated request resolve the same object the
     * caller already holds. Example: three attempts return -1, initialize() succeeds, the builder
     * is pointed at the new host and port, and one more round runs with reinitializeOnFail false,
     * so the chain can reinitialize at most once.
     */
    private <T extends ApiResponse> Promise<T> executeRequest(@NonNull final URIBuilder builder,
                                                              final boolean reinitializeOnFail,
                                                              @NonNull final Class<T> classOfResponse,
                                                              Promise<T> promise) {
        final Promise<T> resultPromise;

        if (promise == null) {
            resultPromise = new Promise<>();
        } else {
            resultPromise = promise;
        }
        //noinspection unchecked
        new AsyncTask<Void, Void, T>() {

            @Override
            protected T doInBackground(Void... params) {
                // Holds the reply from the last attempt, so after three transport failures the
                // caller gets the third failure.
                T result = null;

                int attempts = 0;
                // Retry only while the request fails at the transport level (error code -1)
                while (attempts < ATTEMPTS) {
                    attempts++;

                    result = executeRequest(builder, classOfResponse);

                    // Any reply parsed from the server stops the loop, even one that carries a
                    // different error code; only the -1 fallback is retried.
                    if (result.getErrorCode() != ResponseCode.ERROR_CONNECTION) {
                        break;
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(@NonNull T result) {
                // Reinitialization is only tried when the caller asked for it. The init request
                // and the repeated request both pass false, so they cannot start it again.
                if (result.getErrorCode() == ResponseCode.ERROR_CONNECTION && reinitializeOnFail) {
                    initialize().response(response -> {
                        if (response.isSuccess()) {
                            // The same builder is reused, so the path and query stay the same;
                            // only host and port are reloaded from preferences, where initialize
                            // stores the address it receives.
                            builder.setHost(preferences.getServerHost());
                            builder.setPort(preferences.getServerPort());

                            executeRequest(builder, false, classOfResponse, resultPromise);
                        } else {
                            // If the init request fails, the caller gets the original connection
                            // failure, not the init reply.
                            resultPromise.receiveResponse(result);
                        }
                    });
                } else {
                    // && binds tighter than ||, so this reads as required OR (exists AND not
                    // delayed). Example: required=false, exists=true, delayed=true gives no call;
                    // required=true fires even when delayed. The listener is told whether the
                    // update is mandatory.
                    if ((result.isUpdateRequired() || result.isUpdateExists() && !preferences.isAppUpdateDelayed()) && appUpdateListener != null) {
                        appUpdateListener.updateAvailable(result.isUpdateRequired());
                    }
                    // Error code 5: the token is no longer valid
                    if (ResponseCode.ERROR_INVALID_TOKEN == result.getErrorCode()) {
                        // Clearing the token makes isAuthorized false. The reply is still
                        // delivered to the caller after the listener runs.
                        getPreferences().setToken(null);
                        if (null != authenticationErrorListener) {
                            authenticationErrorListener.onAuthenticationError();
                        }
                    }
                    resultPromise.receiveResponse(result);
                }
            }
        }.execute();
        return resultPromise;
    }

    /**
     * Pairs keys and values by index up to the shorter array. For example, 3 keys with 2 values
     * sends only the first two. A pair is skipped when its key or value is null, so null Doubles
     * in sendState are simply left out. Values are turned to text with String.valueOf; "version"
     * is always appended, and "token" is added when the flag is set.
     */
    private <T extends ApiResponse> Promise<T> executeRequest(String method, String[] keys,
                                                              Object[] values,
                                                              boolean token, Class<T> classOfResponse) {
            URIBuilder builder = new URIBuilder();

        builder.setHost(preferences.getServerHost());
        builder.setPort(preferences.getServerPort());
        builder.setPath(method);

        if (keys != null && values != null) {
            for (int i = 0; i < Math.min(keys.length, values.length); i++) {
                String key = keys[i];
                Object value = values[i];
                if (key != null && value != null) {
                    builder.addQueryParameter(key, String.valueOf(value));
                }
            }
        }

        // Any failure to read the version leaves an empty string here, and it is still sent.
        builder.addQueryParameter("version", getAppVersion());

        if (token) {
            builder.addQueryParameter("token", preferences.getToken());
        }

        // Every named-method request may reinitialize on transport failure.
        return executeRequest(builder, true, classOfResponse);
    }

    /**
     * Blocking; it is only called from doInBackground. Any exception ends up as a -1 reply, and so
     * does a null parse result. That includes HTTP error statuses, for which getInputStream
     * throws, and an empty body. The fallback needs the response class to have an accessible
     * no-argument constructor.
     */
    @NonNull
    private <T extends ApiResponse> T executeRequest(@NonNull URIBuilder builder, @NonNull Class<T> classOfResponse)
    {
        HttpURLConnection connection = null;
        T result = null;
        try {
            connection = (HttpURLConnection) builder.toURL().openConnection();
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setRequestMethod("GET");
            connection.connect();

            // Reads the whole body as UTF-8 before parsing, so a body that is cut off fails in
            // Gson and becomes -1.
            String json = IOUtils.toString(connection.getInputStream(), Charsets.UTF_8);

            result = gson.fromJson(json, classOfResponse);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                // Runs whether parsing succeeded or not, so the connection is released on every
                // path.
                connection.disconnect();
            }
        }

        if (result == null) {
            try {
                // A synthetic reply is built so that callers always get an object with an error
                // code, never an exception.
                result = classOfResponse.newInstance();
                result.setErrorCode(ResponseCode.ERROR_CONNECTION);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return result;
    }

    /**
     * For calls without parameters; the token is still attached.
     */
    private <T extends ApiResponse> Promise<T> executeRequestWithToken(String method, Class<T> classOfResponse) {
        return executeRequest(method, null, null, true, classOfResponse);
    }

    /**
     * The token-bearing variant used by almost every operation; login is the one caller that sends
     * no token.
     */
    private <T extends ApiResponse> Promise<T> executeRequestWithToken(String method, String[] keys,
                                                                       Object[] values, Class<T> classOfResponse) {
        return executeRequest(method, keys, values, true, classOfResponse);
    }

    private Preferences getPreferences() {
        return preferences;
    }

    /**
     * Read only by isAuthorized; requests read the token from preferences directly.
     */
    private String getToken() {
        return preferences.getToken();
    }

    /**
     * Asks the separately configured init server for the working server address. It passes false
     * for reinitialization, so a failing init cannot recurse. On success the address is saved in
     * preferences, and every request built afterwards uses it.
     */
    private Promise<InitializeResponse> initialize() {
        URIBuilder builder = new URIBuilder();
        builder.setHost(preferences.getInitServerHost());
        builder.setPort(preferences.getInitServerPort());
        builder.setPath(preferences.getInitServerPath());

        return executeRequest(builder, false, InitializeResponse.class)
                .response(response -> {
                    if (response.isSuccess()) {
                        preferences.setServerHost(response.getServer());
                        preferences.setServerPort(response.getPort());
                    }
                });
    }

    @Override
    public boolean isAuthorized() {
        // A null, empty or whitespace-only token counts as logged out; logout and the
        // invalid-token path both set it to null.
        return StringUtils.isNotBlank(getToken());
    }

    @Override
    public Promise<LoginResponse> login(String login, String password) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        Promise<LoginResponse> promise = executeRequest(
                "/driver/login",
                new String[]{"login", "password", "deviceId", "deviceName", "resolution", "sdk", "android"},
                new Object[]{login, password, getPreferences().getInstallationUUID(),
                            String.format("%s %s", Build.MANUFACTURER, Build.DEVICE),
                            String.format(Locale.ENGLISH, "%dx%d", displayMetrics.widthPixels, displayMetrics.heightPixels),
                            String.format(Locale.ENGLISH, "%d", Build.VERSION.SDK_INT),
                            Build.VERSION.RELEASE},
                false,
                LoginResponse.class);

        return promise.response(response -> {
            if (response.isSuccess()) {
                getPreferences().setToken(response.getToken());
            }
        });
    }

    @Override
    public void logout() {
        // Local only: no request is sent, and the server is not told.
        getPreferences().setToken(null);
    }

    @Override
    public Promise<ApiResponse> changeOrderState(int orderId, OrderState orderState) {
        return executeRequestWithToken(
                "/order/updateState",
                new String[]{"orderId", "state"},
                new String[]{Integer.toString(orderId), orderState.toString()},
                ApiResponse.class);
    }

    @Override
    public Promise<ApiResponse> takeOrder(int orderId) {
        return executeRequestWithToken(
                "/order/take",
                new String[]{"orderId"},
                new String[]{Integer.toString(orderId)},
                ApiResponse.class);
    }

    @Override
    public Promise<ApiResponse> confirmOrderAssignment(int orderId) {
        // The boxed int goes through String.valueOf, which gives the same decimal text as
        // Integer.toString elsewhere.
        return executeRequestWithToken(
                "/driver/confirmOrderAssignment",
                new String[]{"orderId"},
                new Object[]{orderId},
                ApiResponse.class);
    }

    @Override
    public Promise<ApiResponse> confirmOrderChange(int orderId) {
        return executeRequestWithToken(
                "/driver/confirmOrder",
                new String[]{"orderId"},
                new Object[]{orderId},
                ApiResponse.class);
    }

    @Override
    public Promise<ApiResponse> newOrder(double latitude, double longitude) {
        // Doubles are written with String.valueOf. For example 55.75 becomes "55.75", while values
        // below 0.001 come out in E notation, such as "1.0E-4".
        return executeRequestWithToken(
                "/driver/roadOrder",
                new String[]{"latitude", "longitude"},
                new Object[]{latitude, longitude},
                ApiResponse.class);
    }

    /**
     * Uses its own promise because a successful reply is handed over only after route estimation
     * on a second AsyncTask. A failed reply is handed over at once and leaves all cached state as
     * it was. Null arguments are left out of the query.
     */
    @Override
    public Promise<ApiResponse> sendState(Double latitude, Double longitude, Double speed,
                                          Double distanceKmCity, Double distanceKmRegion,
                                          Double distanceKmWithSpeedLowerThenThresholdSpeed,
                                          Double distanceKmWithSpeedHigherThenThresholdSpeed,
                                          Double serveDistanceKmRegion) {
        final Promise<ApiResponse> promise = new Promise<>();

        executeRequestWithToken(
                "/driver/getState",
                new String[]{"latitude", "longitude", "speed", "version",
                "distanceKmCity", "distanceKmRegion", "distanceKmWithSpeedLowerThenThresholdSpeed",
                "distanceKmWithSpeedHigherThenThresholdSpeed", "serveDistanceKmRegion"},
                new Object[]{latitude, longitude, speed, getAppVersion(),
                        distanceKmCity, distanceKmRegion,
                        distanceKmWithSpeedLowerThenThresholdSpeed,
                        distanceKmWithSpeedHigherThenThresholdSpeed,
                        serveDistanceKmRegion},
                StateResponse.class)
            .response(response -> {
                if (response.isSuccess()) {
                    // The option lists are kept when the reply leaves them out, but the scalar
                    // settings below are overwritten every time, including with 0.
                    if (response.getYandexRadiuses() != null) {
                        setYandexOrdersKmsList(response.getYandexRadiuses());
                    }
                    if (response.getYandexTimes() != null) {
                        setAdvanceOrdersHoursList(response.getYandexTimes());
                    }
                    setYandexOrdersKms(response.getYandexRadius());
                    setAdvanceOrdersHours(response.getYandexTime());
                    setDriverState(response.getDriverState());
                    unreadMessages = response.getMessages();
                    unansweredQuestions = response.getQuestions();
                    canEditServices = response.canEditServices();
                    // Stored in preferences, so unlike the other fields it lasts beyond this
                    // object.
                    preferences.setForceSignIn(response.isForceSignIn());

                    // Routes are calculated in the background before the orders are published
                    new AsyncTask<Void, Void, List<Order>>() {
                        @Override
                        protected List<Order> doInBackground(Void... params) {
                            try {
                                // Route lookups run off the main thread. Any exception is
                                // swallowed, so the orders are published anyway, possibly with
                                // only some routes set.
                                calculatedEstimatedTimeAndDistance(response.getOrders(), locationProvider.getLastLocation());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(List<Order> routes) {

                            // The repository is replaced before the promise resolves, so callbacks
                            // on the state reply already see the new orders; the task's result is
                            // unused.
                            orderRepository.setOrders(response.getOrders());
                            promise.receiveResponse(response);
                        }
                    }.execute();
                } else {
                    promise.receiveResponse(response);
                }
            });

        return promise;
    }

    @Override
    public Promise<ApiResponse> changeDriverState(DriverState driverState) {
        // The caller gets the same promise that the callback below is attached to.
        final Promise<ApiResponse> promise = executeRequestWithToken(
                "/driver/updateState",
                new String[]{"state"},
                new String[]{driverState.toString()},
                ApiResponse.class);

        promise.response(response -> {
            if (response.isSuccess()) {
                // The cached state changes only after the server accepts the change, and it uses
                // the requested value, not one taken from the reply.
                setDriverState(driverState);
            }
        });

        return promise;
    }

    @Override
    public Promise<ApiResponse> enableYandexOrders(String radius) {
        // The radius string is passed through as given, usually one of the options from
        // getYandexOrdersKmsList. The cached km value only changes on the next sendState.
        return executeRequestWithToken("/driver/setYandexOrders",
                new String[]{"enabled", "radius"},
                new Object[]{true, radius},
                ApiResponse.class);
    }

    @Override
    public Promise<ApiResponse> disableYandexOrders() {
        // Disabling is the same request with enabled=false and radius 0.
        return executeRequestWithToken("/driver/setYandexOrders",
                new String[]{"enabled", "radius"},
                new Object[]{false, 0},
                ApiResponse.class);
    }

    @Override
    public Promise<ApiResponse> enableAdvancedOrders(String interval) {
        // The interval string is passed through unchanged, and the cached hours value only follows
        // on the next sendState.
        return executeRequestWithToken("/driver/setAdvancedOrders",
                new String[]{"enabled", "interval"},
                new Object[]{true, interval},
                ApiResponse.class);
    }

    @Override
    public Promise<ApiResponse> disableAdvancedOrders() {
        // Disabling is the same request with enabled=false and interval 0.
        return executeRequestWithToken("/driver/setAdvancedOrders",
                new String[]{"enabled", "interval"},
                new Object[]{false, 0},
                ApiResponse.class);
    }

    @Override
    public synchronized boolean isYandexOrdersEnabled() {
        return yandexOrdersKms > 0;
    }

    @Override
    public synchronized int getYandexOrdersKms() {
        return yandexOrdersKms;
    }

    @Override
    @NonNull
    public synchronized List<String> getYandexOrdersKmsList() {
        // Never returns null, so callers can iterate without a check.
        return yandexOrdersKmsList == null ? Collections.<String>emptyList() : yandexOrdersKmsList;
    }

    @Override
    public synchronized boolean isAdvanceOrdersEnabled() {
        return advanceOrdersHours > 0;
    }

    @Override
    public synchronized int getAdvanceOrdersHours() {
        return advanceOrdersHours;
    }

    @Override
    @NonNull
    public synchronized List<String> getAdvanceOrdersHoursList() {
        // Never returns null, matching the km list getter.
        return advanceOrdersHoursList == null ? Collections.<String>emptyList() : advanceOrdersHoursList;
    }

    @Override
    public Promise<ApiResponse> answerQuestion(DispatcherQuestion question, int answerIndex) {
        // answerIndex picks from the question's answer list, and only the answer id is sent. An
        // index out of range throws before any request is made.
        return executeRequestWithToken(
                "/driver/answerQuestion",
                new String[]{"answerId"},
                new String[]{Integer.toString(question.getAnswers().get(answerIndex).getId())},
                ApiResponse.class);
    }

    @Override
    public Promise<ApiResponse> cancelQuestion(DispatcherQuestion question) {
        return executeRequestWithToken(
                "/driver/cancelQuestion",
                new String[]{"questionId"},
                new String[]{Integer.toString(question.getId())},
                ApiResponse.class);
    }

    @Override
    public Promise<ApiResponse> readMessage(int messageId) {
        return executeRequestWithToken("/driver/readMessage",
                    new String[]{"messageId"},
                    new String[]{Integer.toString(messageId)},
                    ApiResponse.class);
    }

    @Override
    public Promise<ApiResponse> requestDispatcherCall() {
        // Shares the command endpoint with orderCommand but sends only the type code, with no
        // order id.
        return executeRequestWithToken("/driver/command",
                new String[]{"type"},
                new Object[]{OrderCommand.CallBack.getCode()},
                ApiResponse.class);
    }

    @Override
    public Promise<DataResponse<List<DispatcherMessage>>> getUnreadMessages() {
        // No network call: the promise is resolved at once with the list from the last state poll,
        // which may be null.
        final Promise<DataResponse<List<DispatcherMessage>>> promise = new Promise<>();
        promise.receiveResponse(new DataResponse<>(unreadMessages));
        return promise;
    }

    @Override
    public Promise<DataResponse<List<DispatcherQuestion>>> getUnansweredQuestions() {
        // Like getUnreadMessages, it returns the cached list from the last poll without a request.
        final Promise<DataResponse<List<DispatcherQuestion>>> promise = new Promise<>();
        promise.receiveResponse(new DataResponse<>(unansweredQuestions));
        return promise;
    }

    @Override
    public Promise<ApiResponse> orderCommand(int orderId, OrderCommand orderCommand, String comment) {
        // A null comment leaves out the body parameter, because executeRequest skips null values.
        return executeRequestWithToken(
                "/driver/command",
                new String[]{"type", "orderId", "body"},
                new Object[]{orderCommand.getCode(), orderId, comment},
                ApiResponse.class);
    }

    @Override
    public Promise<PrepareCloseOrderResponse> prepareCloseOrder(int orderId) {
        return executeRequestWithToken(
                "/order/prepareClose",
                new String[]{"orderId"},
                new String[]{Integer.toString(orderId)},
                PrepareCloseOrderResponse.class);
    }

    @Override
    public Promise<CompleteCloseOrderResponse> completeCloseOrder(int orderId, int sum, int kmSum,
                                                                  double distanceKmCity,
                                                                  double distanceKmRegion,
                                                                  double paidDistanceKm,
                                                                  double distanceKmWithSpeedLowerThenThresholdSpeed,
                                                                  double distanceKmWithSpeedHigherThenThresholdSpeed,
                                                                  double serveDistanceKmRegion,
                                                                  List<CloseOrderServiceDto> services) {
        // Each service becomes "id=<code>;sum=<price>;". For example, codes 3 and 7 with prices
        // 100 and 50 give "id=3;sum=100;id=7;sum=50;". An empty list gives "", which is still sent
        // because it is not null.
        StringBuilder servicesString = new StringBuilder();
        for (CloseOrderServiceDto serviceDto : services) {
            servicesString
                    .append("id=")
                    .append(serviceDto.getCode())
                    .append(";sum=")
                    .append(serviceDto.getPrice())
                    .append(";");
        }

        return executeRequestWithToken(
                "/order/completeClose",
                new String[]{"orderId", "sum", "sumkm", "distanceKmCity", "distanceKmRegion",
                        "paidDistanceKm", "distanceKmWithSpeedLowerThenThresholdSpeed",
                        "distanceKmWithSpeedHigherThenThresholdSpeed",
                        "serveDistanceKmRegion", "services"},
                new Object[]{orderId, sum, kmSum, distanceKmCity, distanceKmRegion, paidDistanceKm,
                        distanceKmWithSpeedLowerThenThresholdSpeed,
                        distanceKmWithSpeedHigherThenThresholdSpeed,
                        serveDistanceKmRegion, servicesString.toString()},
                CompleteCloseOrderResponse.class);
    }

    @Override
    public Promise<BalanceResponse> getBalance() {
        return executeRequestWithToken("/driver/getBalance", BalanceResponse.class);
    }

    @Override
    public Promise<BalanceResponse> getTotalBalance() {
        return executeRequestWithToken("/driver/getTotalBalance", BalanceResponse.class);
    }

    @Override
    public Promise<DispatcherMessagesResponse> getDispatcherMessages() {
        return executeRequestWithToken(
                "/driver/messages",
                DispatcherMessagesResponse.class);
    }

    @Override
    public String getCarClass() {
        // Always null.
        return null;
    }

    @Override
    public OrderRepository getOrderRepository() {
        // The same instance for the object's whole life; sendState replaces its contents instead
        // of the object.
        return orderRepository;
    }

    /**
     * The setters share the object's monitor with the synchronized getters, so a reader never sees
     * a half-finished update.
     */
    private synchronized void setDriverState(DriverState driverState) {
        this.driverState = driverState;
    }

    private synchronized void setYandexOrdersKms(int radius) {
        yandexOrdersKms = radius;
    }

    private synchronized void setYandexOrdersKmsList(List<String> yandexOrdersKmsList) {
        this.yandexOrdersKmsList = yandexOrdersKmsList;
    }

    private synchronized void setAdvanceOrdersHours(int advanceOrdersHours) {
        this.advanceOrdersHours = advanceOrdersHours;
    }

    private synchronized void setAdvanceOrdersHoursList(List<String> advanceOrdersHoursList) {
        this.advanceOrdersHoursList = advanceOrdersHoursList;
    }

    @Override
    public void setAppUpdateListener(AppUpdateListener listener) {
        appUpdateListener = listener;
    }

    @Override
    public void setAuthenticationErrorListener(AuthenticationErrorListener listener) {
        authenticationErrorListener = listener;
    }

    @Override
    @NonNull
    public synchronized DriverState getDriverState() {
        // A null state (nothing received yet) is reported as Free.
        return driverState == null ? DriverState.Free : driverState;
    }

    @Override
    public boolean canEditServices() {
        return canEditServices;
    }

    /**
     * Downloads the update package to the path from preferences, with no retry, no
     * reinitialization and no listener calls. The file is deleted first and created again empty.
     * The query carries the token when logged in and the version otherwise, never both. Progress
     * goes to the promise as (bytes copied, content length), and the length is -1 when the server
     * does not send one.
     */
    @Override
    public Promise<AppUpdateResponse> getAppUpdate() {
        final Promise<AppUpdateResponse> promise = new Promise<>();
        new AsyncTask<File, Long, AppUpdateResponse>() {

            @Override
            protected AppUpdateResponse doInBackground(File... params) {

                AppUpdateResponse appUpdateResponse = new AppUpdateResponse();

                InputStream is = null;
                FileOutputStream fos = null;

                // The file comes from the execute argument, which is the update package path
                // stored in preferences.
                File file = params[0];

                if (file.exists()) {
                    FileUtils.deleteQuietly(file);
                }

                URIBuilder builder = new URIBuilder();
                builder.setHost(preferences.getServerHost());
                builder.setPort(preferences.getServerPort());
                builder.setPath("/driver/getAppUpdate");
                if (isAuthorized()) {
                    builder.addQueryParameter("token", preferences.getToken());
                } else {
                    builder.addQueryParameter("version", getAppVersion());
                }

                try {
                    // mkdirs returns false when the folder already exists, so isDirectory covers
                    // that case. If the folder cannot be made or createNewFile returns false, no
                    // download takes place and the reply ends up as -1.
                    if (file.getParentFile().mkdirs() || file.getParentFile().isDirectory()) {
                        if (file.createNewFile()) {
                            final URLConnection urlConnection = new URL(builder.toURI().toASCIIString()).openConnection();
                            urlConnection.setRequestProperty("Accept", "application/xml");

                            is = urlConnection.getInputStream();
                            fos = new FileOutputStream(file, false);

                            // URLConnection returns -1 when the length is unknown, and that value
                            // is passed on to progress reports unchanged.
                            final long total = urlConnection.getContentLength();

                            // Inside the anonymous callback, this means the callback, so the task
                            // is captured here to expose its cancelled flag to the copy.
                            final AsyncTask<File, Long, AppUpdateResponse> self = this;

                            IOUtils.copy(is, fos, new ProgressCallback() {

                                @Override
                                public boolean isCancelled() {
                                    return self.isCancelled();
                                }

                                @Override
                                public void setTotal(long total) {

                                }

                                @Override
                                public void reportProgress(long progress) {
                                    // publishProgress hands the pair to onProgressUpdate on the
                                    // main thread: first the bytes so far, then the total.
                                    publishProgress(progress, total);
                                }
                            });

                            // The file is set only if the copy returns without throwing, so a
                            // non-null file is the only sign of success.
                            appUpdateResponse.setFile(file);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A partly written file is removed so it cannot be taken for a complete
                    // package.
                    FileUtils.deleteQuietly(file);
                } finally {
                    // Both streams are closed on every path, and errors while closing are ignored.
                    if (is != null) {
                        try { is.close(); } catch (IOException ignored) { }
                    }
                    if (fos != null) {
                        try { fos.close(); } catch (IOException ignored) { }
                    }
                }

                // Any path that did not set the file, whether it threw or skipped the download, is
                // reported with the transport error code.
                if (appUpdateResponse.getFile() == null) {
                    appUpdateResponse.setErrorCode(ResponseCode.ERROR_CONNECTION);
                }

                return appUpdateResponse;
            }

            @Override
            protected void onPostExecute(AppUpdateResponse result) {
                promise.receiveResponse(result);
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                // Reads back the pair from publishProgress: index 0 is bytes copied and index 1 is
                // the total.
                promise.reportProgress(values[0], values[1]);
            }

        }.execute(preferences.getUpdatePackagePath());
        return promise;
    }

    /**
     * Called each time a request is built, and returns the versionName of the installed package.
     * If the lookup fails it returns an empty string, which requests still send as the version.
     */
    private String getAppVersion() {
        String version;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            version = "";
        }
        return version;
    }
}

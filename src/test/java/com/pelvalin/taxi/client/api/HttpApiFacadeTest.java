/*
 * Exercises RealHttpApiFacade against the StandInServer rule. Each test builds a facade through
 * facade(), makes a call that returns a Promise, and blocks in answer() until the response
 * callback fires. It then checks the response and the Application's shared preferences or order
 * repository. A login as driver1 decides by its password whether a token is stored. sendState
 * follows a login and fills the repository, with routes fetched from the same server through a
 * GoogleDirections client. The last test uses the application's own facade to check that unread
 * messages do not succeed before any state is sent.
 */
package com.pelvalin.taxi.client.api;

import static com.pelvalin.taxi.client.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.StandInServer;
import com.pelvalin.taxi.client.api.response.ApiResponse;
import com.pelvalin.taxi.client.api.response.DispatcherMessagesResponse;
import com.pelvalin.taxi.client.api.response.LoginResponse;
import com.pelvalin.taxi.client.infrastructure.geo.LocationProvider;
import com.pelvalin.taxi.client.infrastructure.geo.TestLocations;
import com.pelvalin.taxi.client.map.GoogleDirectionsRouter;
import com.pelvalin.taxi.client.model.Order;
import com.pelvalin.taxi.client.model.OrderState;

import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.lorvalia.common.google.directions.GoogleDirections;
import ru.lorvalia.common.http.client.DefaultHttpClient;
import ru.lorvalia.common.http.client.JsonObjectHttpClient;

@RunWith(RobolectricTestRunner.class)
public class HttpApiFacadeTest {

    @Rule
    public StandInServer standIn = new StandInServer();

    /**
     * Application singleton whose preferences the test facades share, so a token stored through
     * one of them is visible to application.getApiFacade(), as loginStoresTheToken relies on.
     */
    private final Application application = Application.getInstance();

    /**
     * Built as Application builds it, with the directions client on the stand-in's port.
     */
    private HttpApiFacade facade(LocationProvider.Location location) {
        // The location argument is what TestLocations.lastLocation reports to the facade; tests
        // that need no position pass null. Directions JSON is parsed with
        // lower-case-with-underscores field naming.
        return new RealHttpApiFacade(
                application,
                application.getPreferences(),
                new GoogleDirectionsRouter(new GoogleDirections(
                        standIn.url("/maps/api/directions/json"),
                        application.getString(R.string.google_api_key),
                        new JsonObjectHttpClient(
                                new GsonBuilder().setFieldNamingStrategy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create(),
                                new DefaultHttpClient(10000, 20000)))),
                TestLocations.lastLocation(() -> location));
    }

    /**
     * Turns the callback-style Promise into a blocking call: the callback stores its argument in
     * an AtomicReference, because it may arrive on another thread, and await polls until it is
     * non-null. Rejected answers such as a wrong password also arrive here, so callers check
     * isSuccess themselves.
     */
    private static <T extends ApiResponse> T answer(Promise<T> promise) throws InterruptedException {
        AtomicReference<T> response = new AtomicReference<>();
        promise.response(response::set);
        await(() -> response.get() != null);
        return response.get();
    }

    @Test
    public void loginStoresTheToken() throws Exception {
        // driver1 with 1111 is the login the StandInServer accepts; the token lands in the shared
        // preferences, so the application's own facade also counts as authorized.
        LoginResponse response = answer(facade(null).login("driver1", "1111"));

        assertTrue(response.isSuccess());
        assertNotNull(application.getPreferences().getToken());
        assertTrue(application.getApiFacade().isAuthorized());
    }

    @Test
    public void wrongPasswordGetsTheServersError() throws Exception {
        // A rejected login still answers through the response callback, carrying the server's
        // message text, and leaves no token in the preferences.
        LoginResponse response = answer(facade(null).login("driver1", "0000"));

        assertFalse(response.isSuccess());
        assertEquals("Неверный логин или пароль", response.getServiceMessage());
        assertNull(application.getPreferences().getToken());
    }

    @Test
    public void stateFillsTheRepositoryWithRoutesFromTheDirectionsPath() throws Exception {
        // The same coordinates go to the facade's last location and to sendState below.
        HttpApiFacade facade = facade(TestLocations.at(55.7558, 37.6173, 0));
        // sendState needs the token from this login, so the login is awaited before the state is
        // sent.
        answer(facade.login("driver1", "1111"));

        assertTrue(answer(facade.sendState(55.7558, 37.6173, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)).isSuccess());

        // After the state answer, every order in the repository must carry a route, and the own
        // order's route must have positive length and more than one point from the directions
        // path.
        OrderRepository repository = facade.getOrderRepository();
        assertFalse(repository.getFreeOrders().isEmpty());
        Order own = repository.getMyFirstOrder();
        assertEquals(OrderState.Arriving, own.getOrderState());
        assertTrue(own.getRoute().getDistanceMeters() > 0);
        assertTrue(own.getRoute().getPoints().size() > 1);
        for (Order order : repository.getAllOrders()) {
            assertNotNull(order.getRoute());
        }
    }

    @Test
    public void messageTimesArriveAsDates() throws Exception {
        HttpApiFacade facade = facade(null);
        answer(facade.login("driver1", "1111"));
        // The message is added on the server after login and is read back as the first entry of
        // the fetched list.
        standIn.server.addMessage("driver1", "Проверка");

        DispatcherMessagesResponse response = answer(facade.getDispatcherMessages());

        DateTime sendTime = response.getMessages().get(0).getSendTime();
        // Being within 60000 ms of the current time shows the server's send time was turned into a
        // date on the correct scale.
        assertTrue(Math.abs(sendTime.getMillis() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void unreadMessagesBeforeTheFirstStateAreNoSuccess() throws Exception {
        // The application's own facade has sent no state in this test, so the call must not report
        // success.
        DataResponse<?> response = answer(application.getApiFacade().getUnreadMessages());

        assertFalse(response.isSuccess());
    }
}

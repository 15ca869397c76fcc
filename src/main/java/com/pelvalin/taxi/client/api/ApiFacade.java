/*
 * Declares every operation the client performs against the order and dispatcher server. Each
 * remote call returns a Promise that passes a typed ApiResponse to handlers registered with
 * response(). Driver state, authorization and order-source settings are returned directly as plain
 * values. Listeners for app updates and authentication errors are set once through setters rather
 * than passed with each call. Order data is read through the OrderRepository returned by
 * getOrderRepository.
 */
package com.pelvalin.taxi.client.api;

import android.support.annotation.NonNull;

import com.pelvalin.taxi.client.api.response.ApiResponse;
import com.pelvalin.taxi.client.api.response.AppUpdateResponse;
import com.pelvalin.taxi.client.api.response.BalanceResponse;
import com.pelvalin.taxi.client.api.response.CompleteCloseOrderResponse;
import com.pelvalin.taxi.client.api.response.DispatcherMessagesResponse;
import com.pelvalin.taxi.client.api.response.LoginResponse;
import com.pelvalin.taxi.client.api.response.PrepareCloseOrderResponse;
import com.pelvalin.taxi.client.model.DispatcherMessage;
import com.pelvalin.taxi.client.model.DispatcherQuestion;
import com.pelvalin.taxi.client.model.DriverState;
import com.pelvalin.taxi.client.model.OrderCommand;
import com.pelvalin.taxi.client.model.OrderState;

import java.util.List;

public interface ApiFacade {

    void setAppUpdateListener(AppUpdateListener appUpdateListener);

    void setAuthenticationErrorListener(AuthenticationErrorListener authenticationErrorListener);

    /**
     * The parameters are boxed Doubles, so a caller may pass null here, unlike the primitive
     * coordinates of newOrder; how a null is sent depends on the implementation.
     */
    Promise<ApiResponse> sendState(Double latitude, Double longitude, Double speed, Double distanceKmCity,
                                   Double distanceKmRegion, Double distanceKmWithSpeedLowerThenThresholdSpeed,
                                   Double distanceKmWithSpeedHigherThenThresholdSpeed, Double serveDistanceKmRegion);

    Promise<ApiResponse> orderCommand(int orderId, OrderCommand orderCommand, String comment);

    Promise<ApiResponse> newOrder(double latitude, double longitude);

    Promise<LoginResponse> login(String login, String password);

    void logout();

    Promise<DispatcherMessagesResponse> getDispatcherMessages();

    Promise<BalanceResponse> getBalance();

    Promise<BalanceResponse> getTotalBalance();

    Promise<ApiResponse> readMessage(int id);

    Promise<ApiResponse> changeDriverState(DriverState driverState);

    Promise<ApiResponse> changeOrderState(int id, OrderState orderState);

    Promise<ApiResponse> requestDispatcherCall();

    boolean isAuthorized();

    /**
     * Callers may rely on a non-null state even before login or after logout.
     */
    @NonNull
    DriverState getDriverState();

    /**
     * The kms argument is a String, matching the element type of getYandexOrdersKmsList, while
     * getYandexOrdersKms reports the current value as an int.
     */
    Promise<ApiResponse> enableYandexOrders(String kms);

    Promise<ApiResponse> disableYandexOrders();

    boolean isYandexOrdersEnabled();

    int getYandexOrdersKms();

    @NonNull
    List<String> getYandexOrdersKmsList();

    /**
     * The hours argument is a String, matching the element type of getAdvanceOrdersHoursList,
     * while getAdvanceOrdersHours reports the current value as an int.
     */
    Promise<ApiResponse> enableAdvancedOrders(String hours);

    Promise<ApiResponse> disableAdvancedOrders();

    boolean isAdvanceOrdersEnabled();

    int getAdvanceOrdersHours();

    @NonNull
    List<String> getAdvanceOrdersHoursList();

    Promise<AppUpdateResponse> getAppUpdate();

    Promise<ApiResponse> takeOrder(int orderId);

    Promise<ApiResponse> confirmOrderAssignment(int orderId);

    Promise<ApiResponse> confirmOrderChange(int orderId);

    Promise<PrepareCloseOrderResponse> prepareCloseOrder(int orderId);
    /**
     * Sums are ints, distances doubles. Each service line carries an int code and an int price,
     * as declared by CloseOrderServiceDto.
     */
    Promise<CompleteCloseOrderResponse> completeCloseOrder(int orderId, int sum, int kmSum, double distanceKmCity, double distanceKmRegion,
                                              double paidDistanceKm, double distanceKmWithSpeedLowerThenThresholdSpeed,
                                              double distanceKmWithSpeedHigherThenThresholdSpeed, double serveDistanceKmRegion, List<CloseOrderServiceDto> services);

    String getCarClass();

    /**
     * The list results are wrapped in DataResponse so they can travel through a Promise, which
     * accepts only ApiResponse subtypes.
     */
    Promise<DataResponse<List<DispatcherQuestion>>> getUnansweredQuestions();
    /**
     * answerIndex selects one of the answer options carried by the given question.
     */
    Promise<ApiResponse> answerQuestion(DispatcherQuestion question, int answerIndex);
    Promise<ApiResponse> cancelQuestion(DispatcherQuestion question);

    boolean canEditServices();

    Promise<DataResponse<List<DispatcherMessage>>> getUnreadMessages();

    /**
     * The repository is read synchronously and is not refreshed by this call.
     */
    OrderRepository getOrderRepository();
}

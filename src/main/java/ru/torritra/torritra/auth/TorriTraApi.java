package ru.torritra.torritra.auth;

import androidx.annotation.Keep;

import j.j0;

import java.util.List;

import l.a0.e_2;
import l.a0.h_2;
import l.a0.l_2;
import l.a0.q;
import l.d_2;

/**
 * Torritra API interface
 */
@Keep
public interface TorriTraApi {

    /**
     * Get the widgets token of the user
     * @param userAgent value of the User-Agent header
     * @param deviceId   device id
     * @param userId user_id
     * @param sign request sign
     * @return widgets token
     */
    @e_2("api/mobile/user")
    d_2<WidgetsToken> getWidgetsToken(@h_2("User-Agent") String userAgent,
                                @h_2("device-id") String deviceId,
                                @q("user_id") String userId,
                                @q("sign") String sign);

    /**
     * Get the list of statistics widgets
     * @param userAgent value of the User-Agent header
     * @param deviceId   device id
     * @param userId user_id
     * @param sign request sign
     * @return List of statistic widgets
     */
    @e_2("api/mobile/statistic_widgets")
    d_2<List<StatisticsWidgetsPOJO>> getStatisticsWidgetsList(@h_2("User-Agent") String userAgent,
                                                            @h_2("device-id") String deviceId,
                                                            @q("user_id") String userId,
                                                            @q("sign") String sign);

    /**
     * Get the list of fundraising widgets
     * @param userAgent value of the User-Agent header
     * @param deviceId   device id
     * @param userId user_id
     * @param sign request sign
     * @return List of fundraising widgets
     */
    @e_2("api/mobile/fundraising_widgets")
    d_2<List<FundraisingWidgetsPOJO>> getFundraisingWidgets(@h_2("User-Agent") String userAgent,
                                                              @h_2("device-id") String deviceId,
                                                              @q("user_id") String userId,
                                                              @q("sign") String sign);
    /**
     * Log in the user.
     *
     * @param userAgent value of the User-Agent header
     * @param deviceId   device id
     * @param userId    User id
     * @param sign      request sign
     * @return auth data
     */
    @l_2("/mobile/auth")
    d_2<AuthModel> getLogInData(@h_2("User-Agent") String userAgent,
                                @h_2("device-id") String deviceId,
                          @q("user_id") String userId,
                          @q("sign") String sign);

    @l_2("/report")
    d_2<j0> sendCrashReport(@q("type") String type,
                          @q("user_id") String userId);

    @l_2("/mobile/logout")
    d_2<j0> sendLogOutData(@h_2("User-Agent") String userAgent,
                                   @h_2("device-id") String deviceId,
                                   @q("user_id") String userId,
                                   @q("sign") String sign);
}

package ru.torritra.torritra.settings;

import androidx.annotation.Keep;

import j.j0;

import l.a0.e_2;
import l.a0.h_2;
import l.a0.q;
import l.d_2;

@Keep
public interface SettingsRequest {
    @e_2("/mobile/push/settings/save")
    d_2<j0> sendNotificationSettings(@h_2("device-id") String deviceId,
                                     @q("user_id") String userId, @q("service_id") String serviceId,
                                     @q("type") String type, @q("value") String value,
                                     @q("sign") String sign);
}

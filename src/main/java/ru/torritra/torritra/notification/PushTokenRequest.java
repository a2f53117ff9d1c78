package ru.torritra.torritra.notification;

import j.j0;

import l.a0.h_2;
import l.a0.l_2;
import l.a0.q;
import l.d_2;

public interface PushTokenRequest {
    @l_2("/mobile/push/saveToken")
    d_2<j0> saveToken(
            @h_2("device-id") String deviceId, @q("system") String system, @q("token") String token);
}

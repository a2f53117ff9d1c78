package ru.torritra.torritra.live.settings.data;

import androidx.annotation.Keep;

import j.j0;

import l.a0.i_2;
import l.a0.l_2;
import l.a0.q;

/**
 * Both calls send a form-urlencoded body.
 */
@Keep
public interface GoogleApi {
  
  @i_2({"Content-type:application/x-www-form-urlencoded"})
  @l_2("/token")
  l.d_2<j0> refreshToken(@q("client_id") String clientId, @q("client_secret") String clientSecret, @q("refresh_token") String refreshToken, @q("grant_type") String grantType);
  
  @i_2({"Content-type:application/x-www-form-urlencoded"})
  @l_2("/revoke")
  l.d_2<j0> revokeToken(@q("token") String token);
}

package ru.torritra.torritra.account;

import j.j0;

import l.d_2;
import l.f_2;
import l.t;

/**
 * The result of the logout request is ignored.
 */
public final class LogoutCallback implements f_2<j0> {

    /**
     * Package-private constructor: only classes in this package can create it.
     */
    LogoutCallback() {
    }

    @Override
    public void a(d_2<j0> call, Throwable t) {
    }

    @Override
    public void a(d_2<j0> call, t<j0> response) {
    }
}

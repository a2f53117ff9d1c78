package ru.torritra.torritra.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.i_2;
import androidx.fragment.app.n;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import d.h.a.c0;
import d.h.a.e_2;
import d.h.a.p;
import d.h.a.q;
import d.h.a.t;
import d.h.a.x;

import j.j0;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import l.d_2;
import l.u;

import ru.torritra.torritra.MainActivity;
import ru.torritra.torritra.R;
import ru.torritra.torritra.R;
import ru.torritra.torritra.auth.AuthFragment;
import ru.torritra.torritra.auth.TorriTraApi;
import ru.torritra.torritra.utils.AppPreferences;
import ru.torritra.torritra.utils.BitmapUtils;
import ru.torritra.torritra.utils.UiUtils;

/**
 * Вкладка пользовательского аккаунта.
 */
public final class AccountFragment extends Fragment {

    /**
     * Edge length in pixels of the square avatar. It is also the resize size for loaded images.
     */
    private int avatarSize = 120;
    private c0 target;
    /**
     * Maps a view id to the View found for it. Emptied in g0 so no views outlive the fragment's
     * view.
     */
    private HashMap viewCache;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        Resources resources = view.getResources();
        int screenLayout = resources.getConfiguration().screenLayout;
        int xlarge = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Size classes below SCREENLAYOUT_SIZE_XLARGE (4), including large, get 120. Only xlarge
        // screens get 240.
        if (xlarge < 4) {
            avatarSize = 120;
        } else {
            avatarSize = 240;
        }
    }

    @Override
    public void g0() {
        super.g0();
        // Listeners are detached and the target reference dropped. Each lookup is null-checked
        // because findCachedView returns null once S() does.
        target = null;
        TextView menuBtn = (MaterialTextView) findCachedView(R.id.fragment_account_statistics_btn);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(null);
        }
        menuBtn = (MaterialTextView) findCachedView(R.id.fragment_account_transactions_btn);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(null);
        }
        menuBtn = (MaterialTextView) findCachedView(R.id.fragment_account_donates_btn);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(null);
        }
        menuBtn = (MaterialTextView) findCachedView(R.id.fragment_account_withdrawal_btn);
        if (menuBtn != null) {
            menuBtn.setOnClickListener(null);
        }
        Button button = (MaterialButton) findCachedView(R.id.fragment_account_logout_btn);
        if (button != null) {
            button.setOnClickListener(null);
        }
        // Cleared last, because the detaching above still goes through the cache. The next view
        // starts with fresh lookups.
        clearViewCache();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        i_2 fragmentManager = D();
        if (fragmentManager != null) {
            n fragmentTransaction = fragmentManager.a();
            if (fragmentTransaction != null) {
                fragmentTransaction.b(AccountFragment.this);
                fragmentTransaction.a();
            }
        }
        // The superclass handles the new configuration between the two transactions on this
        // fragment, each committed on its own.
        super.onConfigurationChanged(newConfig);
        fragmentManager = D();
        if (fragmentManager != null) {
            n fragmentTransaction = fragmentManager.a();
            if (fragmentTransaction != null) {
                fragmentTransaction.a(AccountFragment.this);
                fragmentTransaction.a();
            }
        }
    }

    @Override
    public void j0() {
        super.j0();
        Activity activity = r();
        if (activity != null) {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).setToolbarTitle(R.string.menu_user_account);
            }
        }
        // Runs on every j0, so credentials are re-checked each time and a logout elsewhere takes
        // effect here.
        refreshContent();
    }

    private void refreshContent() {
        ImageView imageView = (ImageView) findCachedView(R.id.fragment_account_avatar_img);
        // Layout params are in pixels. They are set before the avatar load so the view matches the
        // requested resize.
        imageView.getLayoutParams().width = avatarSize;
        imageView.getLayoutParams().height = avatarSize;
        boolean hasCrendentials = AppPreferences.INSTANCE.hasUserCredentials(y());
        if (hasCrendentials) {
            LinearLayout root = (LinearLayout) findCachedView(R.id.fragment_account_root);
            root.setVisibility(View.VISIBLE);
            populateProfile();
        } else {
            LinearLayout root = (LinearLayout) findCachedView(R.id.fragment_account_root);
            // INVISIBLE keeps the layout's space, unlike GONE, so the screen does not reflow while
            // the auth screen is shown.
            root.setVisibility(View.INVISIBLE);
            i_2 fragmentManager = D();
            if (fragmentManager != null) {
                n ft = fragmentManager.a();
                if (ft != null) {
                    // 4097: fragment open transition
                    ft.a(4097);
                    ft.b(R.id.fragment_main, new AuthFragment());
                    ft.a((String) null);
                    ft.a();
                }
            }
        }
    }

    private void populateProfile() {
        loadAvatar();
        setupStatisticsButtons();
        TextView tv = (TextView) findCachedView(R.id.fragment_account_user_id_tv);
        if (tv != null) {
            Context context = y();
            Resources resources;
            String idText;
            // Without an attached context the text is null, which a TextView shows as empty.
            if (context != null && (resources = context.getResources()) != null) {
                idText = resources.getString(R.string.title_id_template, AppPreferences.INSTANCE.getUserId(y()));
            } else {
                idText = null;
            }
            tv.setText(idText);
        }
        // If both names are known, the username goes in the username view and the name view shows
        // the name. If only one is known, it goes in the username view and the name view is
        // hidden. If neither is known, both views keep what they had.
        if (AppPreferences.INSTANCE.getUserUsername(y()) != null && AppPreferences.INSTANCE.getUserName(y()) != null) {
            TextView usernameTv = (TextView) findCachedView(R.id.fragment_account_username_tv);
            usernameTv.setText(AppPreferences.INSTANCE.getUserUsername(y()));

            TextView nameTv = (TextView) findCachedView(R.id.fragment_account_name_tv);
            nameTv.setVisibility(View.VISIBLE);
            nameTv = (TextView) findCachedView(R.id.fragment_account_name_tv);
            nameTv.setText(AppPreferences.INSTANCE.getUserName(y()));
        } else if (AppPreferences.INSTANCE.getUserName(y()) != null) {
            TextView usernameTv = (TextView) findCachedView(R.id.fragment_account_username_tv);
            usernameTv.setText(AppPreferences.INSTANCE.getUserName(y()));

            TextView nameTv = (TextView) findCachedView(R.id.fragment_account_name_tv);
            nameTv.setVisibility(View.GONE);
        } else if (AppPreferences.INSTANCE.getUserUsername(y()) != null) {
            TextView usernameTv = (TextView) findCachedView(R.id.fragment_account_username_tv);
            usernameTv.setText(AppPreferences.INSTANCE.getUserUsername(y()));

            TextView nameTv = (TextView) findCachedView(R.id.fragment_account_name_tv);
            nameTv.setVisibility(View.GONE);
        }
        // Set on every refresh, replacing the previous listener, so there is never more than one.
        Button button = (MaterialButton) findCachedView(R.id.fragment_account_logout_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The press shrinks the button by 4% over 100 ms. The restore animation and the
                // logout both start only after that shrink ends.
                view.animate().setDuration(100).scaleXBy(-0.04f).scaleYBy(-0.04f).withEndAction(
                        new Runnable() {
                            @Override
                            public void run() {
                                view.animate().setDuration(100).scaleX(1).scaleY(1).start();
                                logoutUser(view.getContext());
                            }
                        }
                ).start();
            }
        });
    }

    /**
     * All four entries open PersonalInfoActivity. Only the title resource id under "title"
     * differs.
     */
    private void setupStatisticsButtons() {
        TextView menuBtn = (MaterialTextView) findCachedView(R.id.fragment_account_statistics_btn);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPersonalInfoActivity(R.string.title_account_statistics);
            }
        });
        menuBtn = (MaterialTextView) findCachedView(R.id.fragment_account_transactions_btn);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPersonalInfoActivity(R.string.title_account_transactions);
            }
        });
        menuBtn = (MaterialTextView) findCachedView(R.id.fragment_account_donates_btn);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPersonalInfoActivity(R.string.title_account_donates);
            }
        });
        menuBtn = (MaterialTextView) findCachedView(R.id.fragment_account_withdrawal_btn);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPersonalInfoActivity(R.string.title_account_withdrawals);
            }
        });
    }

    private void startPersonalInfoActivity(int titleResId) {
        Activity activity = r();
        Intent intent = new Intent(activity != null ? activity.getApplicationContext() : null, PersonalInfoActivity.class);
        intent.putExtra("title", titleResId);
        intent.setFlags(0);
        i(intent);
    }

    /**
     * Local logout never depends on the server. The logout request is sent only when the network
     * is up, its result is ignored, and stored user data is cleared and the auth screen shown
     * either way.
     */
    private void logoutUser(Context context) {
        if (context == null) {
            return;
        }
        boolean isOnline = UiUtils.INSTANCE.isNetworkAvailable(context);
        if (isOnline) {
            u.b_2 builder = new u.b_2();
            builder.a(AppPreferences.INSTANCE.getApiEndpoint(context));
            u retrofit = builder.a();
            TorriTraApi service = retrofit.a(TorriTraApi.class);
            d_2<j0> call = service.sendLogOutData(UiUtils.INSTANCE.getUserAgent(),
                            AppPreferences.INSTANCE.getFirebaseInstanceToken(),
                            AppPreferences.INSTANCE.getUserId(context),
                            AppPreferences.INSTANCE.getAuthSignature(context));
            call.a(new LogoutCallback());
        }
        // Clearing must stay after the logout call is built, because its arguments read the user
        // id and signature from preferences; clearing first would send emptied values.
        AppPreferences.INSTANCE.clearUserData(context);
        navigateToLogin();
    }

    /**
     * The nav header is refreshed first, after user data was cleared, so it no longer shows the
     * old account.
     */
    private void navigateToLogin() {
        Activity activity = r();
        if (activity != null) {
            if (activity instanceof MainActivity)
                ((MainActivity) activity).setupNavHeader();
        }
        i_2 fragmentManager = D();
        if (fragmentManager != null) {
            n fragmentTransaction = fragmentManager.a();
            if (fragmentTransaction != null) {
                // 4097: fragment open transition
                fragmentTransaction.a(4097);
                fragmentTransaction.b(R.id.fragment_main, new AuthFragment());
                fragmentTransaction.a((String) null);
                fragmentTransaction.b();
            }
        }
    }

    /**
     * Shows avatar.png from the private "assets" directory as an avatarSize square with a circle
     * crop and the default image as placeholder. The callback passed with the view calls
     * loadAvatarFromUrl.
     */
    private void loadAvatar() {
        Activity activity = r();
        Context applicationContext;
        File assetsDir;
        if (activity != null && (applicationContext = activity.getApplicationContext()) != null) {
            // getDir creates the directory if needed. With no activity, new File(null,
            // "avatar.png") is just the relative path "avatar.png".
            assetsDir = applicationContext.getDir("assets", Context.MODE_PRIVATE);
        } else {
            assetsDir = null;
        }
        File dir = new File(assetsDir, "avatar.png");
        x requestCreator = t.a(y()).b(dir);
        requestCreator.a(R.drawable.img_default_avatar);
        requestCreator.a(avatarSize, avatarSize);
        requestCreator.a(new BitmapUtils.CircleTransform());
        requestCreator.a((ImageView) findCachedView(R.id.fragment_account_avatar_img), new e_2.a() {
            @Override
            public void a() {
                loadAvatarFromUrl();
            }
        });
    }

    public final int getAvatarSize() {
        return avatarSize;
    }

    public final void loadAvatarFromUrl() {
        Activity activity = r();
        Context applicationContext;
        File assetsDir;
        if (activity != null && (applicationContext = activity.getApplicationContext()) != null) {
            assetsDir = applicationContext.getDir("assets", Context.MODE_PRIVATE);
        } else {
            assetsDir = null;
        }
        final File dir = new File(assetsDir, "avatar.png");
        if (dir.exists()) {
            t.a(y()).a(dir);
        }
        String avatarUrl = AppPreferences.INSTANCE.getAvatarUrl(y());
        // Nothing is fetched when the stored URL is null or empty.
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            // The target is kept in a field until the bitmap is written. setTarget(null) and g0
            // drop it.
            target = new c0() {
                @Override
                public void a(Bitmap bitmap, t.e_2 from) {
                    try {
                        // The bytes are JPEG at quality 100 even though the name ends in .png.
                        // Readers decode by content, so the extension has no effect.
                        dir.createNewFile();
                        FileOutputStream stream = new FileOutputStream(dir);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        stream.close();
                        // After saving, the avatar view is reloaded from the file with the same
                        // size and circle crop, and MainActivity reloads the nav avatar so both
                        // show the new picture.
                        setTarget(null);

                        x requestCreator = t.a(y()).b(dir);
                        requestCreator.b(R.drawable.img_default_avatar);
                        requestCreator.a(R.drawable.img_default_avatar);
                        requestCreator.a(getAvatarSize(), getAvatarSize());
                        requestCreator.a(new BitmapUtils.CircleTransform());
                        requestCreator.a();
                        requestCreator.a((ImageView) findCachedView(R.id.fragment_account_avatar_img));
                        Activity activity = r();
                        if (activity != null) {
                            if (activity instanceof MainActivity)
                                ((MainActivity) activity).loadNavAvatar();
                        }
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void a(Drawable errorDrawable) {
                }

                @Override
                public void b(Drawable placeHolderDrawable) {
                }
            };
            x requestCreator = t.a(y()).b(AppPreferences.INSTANCE.getAvatarUrl(y()));
            requestCreator.b(R.drawable.img_default_avatar);
            requestCreator.a(R.drawable.img_default_avatar);
            // NO_CACHE values are passed so each call goes back to the URL rather than reusing an
            // earlier copy.
            requestCreator.a(q.NO_CACHE);
            requestCreator.a(p.NO_CACHE);
            requestCreator.a(target);
        }
    }

    public final void setTarget(c0 target) {
        this.target = target;
    }

    /**
     * Looks each id up once and reuses the View afterwards. Returns null when S() returns null. A
     * null lookup result is stored but reads back as null, so it is looked up again on the next
     * call.
     */
    public View findCachedView(int viewResId) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(viewResId);
        if (view == null) {
            View sView;
            if ((sView = S()) == null) {
                return null;
            }
            view = sView.findViewById(viewResId);
            viewCache.put(viewResId, view);
        }
        return view;
    }

    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }
}

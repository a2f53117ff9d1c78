/*
 * Shows the signed-in user's account screen: avatar, user id, names, four menu entries and a
 * logout button. Each onResume calls refreshContent, which either fills the profile from
 * AppPreferences or replaces this fragment with AuthFragment when no credentials are stored. The
 * avatar is first read from avatar.png in a private app directory. If Picasso fails on that file,
 * loadAvatarFromUrl downloads the image from the stored URL, writes it to the same file and loads
 * it again. Views are reached through findCachedView, whose cache is emptied in onDestroyView
 * after the click listeners are removed.
 */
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import com.squareup.picasso.Target;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Retrofit;

import ru.torritra.torritra.MainActivity;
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
     * Edge in pixels of the square avatar, used both for the ImageView's layout params and for
     * every Picasso resize. onViewCreated sets it to 120 or 240.
     */
    private int avatarSize = 120;
    /**
     * Reference to the Target of a pending avatar download from loadAvatarFromUrl. It is null when
     * no download is waiting.
     */
    private Target target;
    /**
     * Maps a view id to the View found for it. Emptied in onDestroyView so no views outlive the fragment's
     * view.
     */
    private HashMap<Integer, View> viewCache;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Resources resources = view.getResources();
        int screenLayout = resources.getConfiguration().screenLayout;
        // Masking screenLayout leaves only the size class. Small, normal, large and undefined all
        // compare below XLARGE and get 120; only an xlarge screen gets 240.
        int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize < Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            avatarSize = 120;
        } else {
            avatarSize = 240;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners are detached and the target reference dropped. Each lookup is null-checked
        // because findCachedView returns null once getView() does.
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
        // Cleared last because the lookups above still read from the cache. Dropping the entries
        // releases the destroyed views, so the next view hierarchy is looked up fresh.
        clearViewCache();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Detaching and reattaching destroys the view and inflates it again with resources for the
        // new configuration, which also reruns onViewCreated and so recomputes avatarSize. commit
        // only schedules each transaction, so both run later, in this order.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (fragmentTransaction != null) {
                fragmentTransaction.detach(AccountFragment.this);
                fragmentTransaction.commit();
            }
        }
        super.onConfigurationChanged(newConfig);
        fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (fragmentTransaction != null) {
                fragmentTransaction.attach(AccountFragment.this);
                fragmentTransaction.commit();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            // The toolbar title is set only when the host is MainActivity; any other host keeps
            // its own title.
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).setToolbarTitle(R.string.menu_user_account);
            }
        }
        // Runs on every onResume, so credentials are re-checked each time and a logout elsewhere takes
        // effect here.
        refreshContent();
    }

    private void refreshContent() {
        ImageView imageView = (ImageView) findCachedView(R.id.fragment_account_avatar_img);
        // The layout params are changed in place, so the new size takes effect on the view's next
        // layout pass, before Picasso draws into it.
        imageView.getLayoutParams().width = avatarSize;
        imageView.getLayoutParams().height = avatarSize;
        boolean hasCredentials = AppPreferences.INSTANCE.hasUserCredentials(getContext());
        if (hasCredentials) {
            LinearLayout root = (LinearLayout) findCachedView(R.id.fragment_account_root);
            root.setVisibility(View.VISIBLE);
            populateProfile();
        } else {
            LinearLayout root = (LinearLayout) findCachedView(R.id.fragment_account_root);
            root.setVisibility(View.INVISIBLE);
            // Without credentials, AuthFragment replaces whatever is in fragment_main. Because the
            // transaction is put on the back stack, pressing Back brings this fragment back, and
            // its onResume checks credentials again.
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                if (ft != null) {
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.replace(R.id.fragment_main, new AuthFragment());
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        }
    }

    private void populateProfile() {
        // The avatar load starts first and finishes asynchronously, while the texts and listeners
        // below are set at once.
        loadAvatar();
        setupStatisticsButtons();
        TextView tv = (TextView) findCachedView(R.id.fragment_account_user_id_tv);
        if (tv != null) {
            Context context = getContext();
            Resources resources;
            String idText;
            // If there is no context, idText stays null, and setText(null) empties the view
            // instead of showing the template.
            if (context != null && (resources = context.getResources()) != null) {
                idText = resources.getString(R.string.title_id_template, AppPreferences.INSTANCE.getUserId(getContext()));
            } else {
                idText = null;
            }
            tv.setText(idText);
        }
        // Both username and name stored: the username goes in the main line and the name is shown
        // below it. Only a name: the name moves into the main line and the second line is hidden.
        // Only a username: it is shown alone. Neither: both views keep whatever they showed
        // before.
        if (AppPreferences.INSTANCE.getUserUsername(getContext()) != null && AppPreferences.INSTANCE.getUserName(getContext()) != null) {
            TextView usernameTv = (TextView) findCachedView(R.id.fragment_account_username_tv);
            usernameTv.setText(AppPreferences.INSTANCE.getUserUsername(getContext()));

            TextView nameTv = (TextView) findCachedView(R.id.fragment_account_name_tv);
            nameTv.setVisibility(View.VISIBLE);
            nameTv.setText(AppPreferences.INSTANCE.getUserName(getContext()));
        } else if (AppPreferences.INSTANCE.getUserName(getContext()) != null) {
            TextView usernameTv = (TextView) findCachedView(R.id.fragment_account_username_tv);
            usernameTv.setText(AppPreferences.INSTANCE.getUserName(getContext()));

            TextView nameTv = (TextView) findCachedView(R.id.fragment_account_name_tv);
            nameTv.setVisibility(View.GONE);
        } else if (AppPreferences.INSTANCE.getUserUsername(getContext()) != null) {
            TextView usernameTv = (TextView) findCachedView(R.id.fragment_account_username_tv);
            usernameTv.setText(AppPreferences.INSTANCE.getUserUsername(getContext()));

            TextView nameTv = (TextView) findCachedView(R.id.fragment_account_name_tv);
            nameTv.setVisibility(View.GONE);
        }
        Button button = (MaterialButton) findCachedView(R.id.fragment_account_logout_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The press shrinks the button by 4% over 100 ms (scale 1 to 0.96). The end action
                // restores scale 1 and only then logs out, so the shrink is visible before the
                // screen changes.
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

    private void setupStatisticsButtons() {
        // Each of the four entries opens PersonalInfoActivity and differs only in the title
        // resource id it passes.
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
        Activity activity = getActivity();
        // The intent uses the application context when an activity is present. The fragment's own
        // startActivity launches it through the host.
        Intent intent = new Intent(activity != null ? activity.getApplicationContext() : null, PersonalInfoActivity.class);
        // The extra holds the string resource id as an int, not the text, so the receiver has to
        // resolve it itself.
        intent.putExtra("title", titleResId);
        // setFlags(0) replaces any existing flags, so the activity starts with default launch
        // behaviour.
        intent.setFlags(0);
        startActivity(intent);
    }

    /**
     * The server is told about the logout only when a network is available. Local user data is
     * cleared in every case, even offline, and before any response arrives.
     */
    private void logoutUser(Context context) {
        if (context == null) {
            return;
        }
        boolean isOnline = UiUtils.INSTANCE.isNetworkAvailable(context);
        if (isOnline) {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppPreferences.INSTANCE.getApiEndpoint(context));
            Retrofit retrofit = builder.build();
            TorriTraApi service = retrofit.create(TorriTraApi.class);
            // The request is built from the user id and signature read before clearUserData runs,
            // so it still carries the credentials that are wiped right after.
            Call<ResponseBody> call = service.sendLogOutData(UiUtils.INSTANCE.getUserAgent(),
                            AppPreferences.INSTANCE.getFirebaseInstanceToken(),
                            AppPreferences.INSTANCE.getUserId(context),
                            AppPreferences.INSTANCE.getAuthSignature(context));
            // enqueue runs the request asynchronously. LogoutCallback ignores the outcome, so a
            // failed request does not stop the local logout.
            call.enqueue(new LogoutCallback());
        }
        AppPreferences.INSTANCE.clearUserData(context);
        navigateToLogin();
    }

    private void navigateToLogin() {
        Activity activity = getActivity();
        if (activity != null) {
            if (activity instanceof MainActivity)
                ((MainActivity) activity).setupNavHeader();
        }
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (fragmentTransaction != null) {
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.replace(R.id.fragment_main, new AuthFragment());
                fragmentTransaction.addToBackStack(null);
                // Logout is reached from an animation end action that can fire after the activity
                // has saved its state. A plain commit would throw at that point, and
                // commitAllowingStateLoss does not.
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Tries the saved avatar file first, with only a placeholder and no error image. If Picasso
     * reports an error, for example because avatar.png has not been written yet, the download
     * fallback runs.
     */
    private void loadAvatar() {
        Activity activity = getActivity();
        Context applicationContext;
        File assetsDir;
        if (activity != null && (applicationContext = activity.getApplicationContext()) != null) {
            // getDir creates the directory if needed and returns it, so the file path below can be
            // built before the file itself exists.
            assetsDir = applicationContext.getDir("assets", Context.MODE_PRIVATE);
        } else {
            assetsDir = null;
        }
        File avatarFile = new File(assetsDir, "avatar.png");
        RequestCreator requestCreator = Picasso.with(getContext()).load(avatarFile);
        requestCreator.placeholder(R.drawable.img_default_avatar);
        requestCreator.resize(avatarSize, avatarSize);
        requestCreator.transform(new BitmapUtils.CircleTransform());
        requestCreator.into((ImageView) findCachedView(R.id.fragment_account_avatar_img), new Callback.EmptyCallback() {
            @Override
            public void onError() {
                loadAvatarFromUrl();
            }
        });
    }

    /**
     * The download Target calls this, so the resize uses the value of avatarSize at the time the
     * bitmap arrives.
     */
    public final int getAvatarSize() {
        return avatarSize;
    }

    public final void loadAvatarFromUrl() {
        Activity activity = getActivity();
        Context applicationContext;
        File assetsDir;
        if (activity != null && (applicationContext = activity.getApplicationContext()) != null) {
            assetsDir = applicationContext.getDir("assets", Context.MODE_PRIVATE);
        } else {
            assetsDir = null;
        }
        final File avatarFile = new File(assetsDir, "avatar.png");
        if (avatarFile.exists()) {
            // A file already on disk is evicted from Picasso's memory cache, so the later reload
            // of the same path reads the new bytes instead of a cached old bitmap.
            Picasso.with(getContext()).invalidate(avatarFile);
        }
        String avatarUrl = AppPreferences.INSTANCE.getAvatarUrl(getContext());
        // A null or empty URL skips the download, and the ImageView keeps the placeholder from
        // loadAvatar.
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            // The target is kept in a field until the bitmap is written. setTarget(null) and onDestroyView
            // drop it.
            target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    try {
                        // createNewFile only returns false if the file already exists; the
                        // FileOutputStream replaces its contents either way.
                        avatarFile.createNewFile();
                        FileOutputStream stream = new FileOutputStream(avatarFile);
                        // The bitmap is stored as JPEG at quality 100, whatever the file name
                        // says.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        stream.close();
                        // The target is released once the bytes are on disk, since Picasso will
                        // not call it again.
                        setTarget(null);

                        RequestCreator requestCreator = Picasso.with(getContext()).load(avatarFile);
                        requestCreator.error(R.drawable.img_default_avatar);
                        requestCreator.placeholder(R.drawable.img_default_avatar);
                        requestCreator.resize(getAvatarSize(), getAvatarSize());
                        requestCreator.transform(new BitmapUtils.CircleTransform());
                        requestCreator.noFade();
                        // This reload goes through the cache-backed file path with noFade, so the
                        // fresh image replaces the placeholder without an animation.
                        requestCreator.into((ImageView) findCachedView(R.id.fragment_account_avatar_img));
                        Activity activity = getActivity();
                        if (activity != null) {
                            if (activity instanceof MainActivity)
                                ((MainActivity) activity).loadNavAvatar();
                        }
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            RequestCreator requestCreator = Picasso.with(getContext()).load(AppPreferences.INSTANCE.getAvatarUrl(getContext()));
            requestCreator.error(R.drawable.img_default_avatar);
            requestCreator.placeholder(R.drawable.img_default_avatar);
            // Skipping both the network cache and the memory cache forces a fresh fetch, so a
            // changed avatar at the same URL is picked up.
            requestCreator.networkPolicy(NetworkPolicy.NO_CACHE);
            requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE);
            // Picasso delivers the bitmap to the target field, which the field keeps reachable
            // until setTarget(null) runs.
            requestCreator.into(target);
        }
    }

    public final void setTarget(Target target) {
        this.target = target;
    }

    /**
     * Looks each id up once and reuses the View afterwards. Returns null when getView() returns null. A
     * null lookup result is stored but reads back as null, so it is looked up again on the next
     * call.
     */
    public View findCachedView(int viewResId) {
        if (viewCache == null) {
            // The map is created lazily on the first lookup and reused after clearViewCache, which
            // only empties it.
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(viewResId);
        if (view == null) {
            View rootView;
            if ((rootView = getView()) == null) {
                return null;
            }
            view = rootView.findViewById(viewResId);
            // If findViewById finds nothing, null is stored here, and the check above treats that
            // as a miss on the next call.
            viewCache.put(viewResId, view);
        }
        return view;
    }

    public void clearViewCache() {
        // Does nothing if no lookup has ever created the map.
        if (viewCache != null) {
            viewCache.clear();
        }
    }
}

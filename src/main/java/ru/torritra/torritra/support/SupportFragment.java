/*
 * Support screen that inflates the contacts layout and wires two controls: an email text and a
 * social button that uses the shared SocialButtonListener. After a press animation, the email text
 * opens a mail app addressed to the support address from resources. Views are looked up through a
 * lazy id-to-view cache, which onDestroyView empties, so lookups after a new view is created reach
 * the fresh hierarchy. onDestroy removes both click listeners, and onResume sets the toolbar title
 * when the host is MainActivity.
 */
package ru.torritra.torritra.support;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;

import java.util.HashMap;

import ru.torritra.torritra.MainActivity;
import ru.torritra.torritra.R;

public final class SupportFragment extends Fragment {
    /**
     * Maps a view id to the view found for it. It is created on first lookup and emptied in onDestroyView.
     */
    private HashMap viewCache;

    /**
     * Checks the cache first and falls back to findViewById on the current root view. An id absent
     * from the layout is stored as null, so each call searches for it again.
     */
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }

        // The int id is boxed to an Integer key for the raw map.
        View cachedView = (View) viewCache.get(id);
        if (cachedView == null) {
            // When getView() returns null the result is null and nothing is cached, so a later call can
            // still find the view.
            View view = getView();
            if (view == null) {
                cachedView = null;
            }
            else {
                cachedView = view.findViewById(id);
                viewCache.put(id, cachedView);
            }
        }
        return cachedView;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) this.findCachedView(R.id.support_email_textview)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {

                // Same 100 ms shrink-and-restore press effect as SocialButtonListener; the mail
                // intent is only built once the shrink has finished.
                v.animate().setDuration(100L).scaleXBy(-0.04F).scaleYBy(-0.04F).withEndAction(new Runnable() {
                    @Override
                    public final void run() {
                        v.animate().setDuration(100L).scaleX(1.0F).scaleY(1.0F).start();
                            // ACTION_SENDTO with a mailto: URI targets email apps. The recipient
                            // goes in EXTRA_EMAIL as a one-element array.
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setType("text/plain");
                            intent.setData(Uri.parse("mailto:"));
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{SupportFragment.this.getResources().getString(R.string.support_email)});
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Tipora support");
                            // NEW_TASK starts the mail app in a task of its own.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The fragment may have been detached when the animation ends, so
                        // getActivity() can be null. If resolveActivity finds no app for the
                        // intent, the tap does nothing instead of throwing.
                        Activity activity = SupportFragment.this.getActivity();
                        if (activity != null) {
                            PackageManager packageManager = activity.getPackageManager();
                            if (packageManager != null) {
                                if (intent.resolveActivity(packageManager) != null) {
                                    SupportFragment.this.startActivity(intent);
                                }
                            }
                        }
                    }
                }).start();
            }
        });
        ((MaterialButton) this.findCachedView(R.id.support_social_button)).setOnClickListener(SocialButtonListener.INSTANCE);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lifecycle callbacks run onDestroyView before onDestroy, so the cache is empty here and
        // each lookup goes through getView(). When that returns null, the lookup yields null, and
        // the null checks skip the listener reset.
        Button socialButton = (MaterialButton) this.findCachedView(R.id.support_social_button);
        if (socialButton != null) {
            socialButton.setOnClickListener(null);
        }
        TextView emailView = (TextView) this.findCachedView(R.id.support_email_textview);
        if (emailView != null) {
            emailView.setOnClickListener(null);
        }

    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Emptying the cache drops references to the old view hierarchy. Without this, a recreated
        // view would be served stale views from the previous layout.
        this.clearViewCache();
    }

    public void clearViewCache() {
        HashMap viewCache = this.viewCache;
        if (viewCache != null) {
            viewCache.clear();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The title is set only when the host is a MainActivity; no other host is changed.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).setToolbarTitle(R.string.menu_support);
            }
        }

    }
}

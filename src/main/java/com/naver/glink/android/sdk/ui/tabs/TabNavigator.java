package com.naver.glink.android.sdk.ui.tabs;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.ui.GlinkActivity;
import com.naver.glink.android.sdk.ui.article.WebViewArticleFragment;
import com.naver.glink.android.sdk.ui.profile.ProfileFragment;

import java.lang.ref.WeakReference;

/**
 * Shows the SDK's screens in the host activity's container: the first one as its root, the next
 * ones on the back stack.
 */
public class TabNavigator {

    private static WeakReference<GlinkActivity> activityRef = new WeakReference<>(null);

    public static void attach(GlinkActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public static void detach(GlinkActivity activity) {
        if (activityRef.get() == activity) {
            activityRef = new WeakReference<>(null);
        }
    }

    public static boolean isAttached() {
        return activityRef.get() != null;
    }

    /**
     * Back to the previous screen; from the root screen the host activity closes.
     */
    public static void goBack() {
        GlinkActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        FragmentManager fragmentManager = activity.getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            activity.finish();
        }
    }

    public static void showLoading() {
        setLoadingVisibility(View.VISIBLE);
    }

    public static void hideLoading() {
        setLoadingVisibility(View.GONE);
    }

    private static void setLoadingVisibility(int visibility) {
        GlinkActivity activity = activityRef.get();
        if (activity != null) {
            activity.findViewById(R.id.gl_loading).setVisibility(visibility);
        }
    }

    public static void showArticle(int articleId) {
        show(WebViewArticleFragment.newInstance(articleId));
    }

    public static void showProfile(String userId, boolean isWriter) {
        show(ProfileFragment.newInstance(userId, isWriter));
    }

    /**
     * Clears the back stack and shows the tab's screen as the root.
     */
    public static void selectTab(Tab.Type type) {
        GlinkActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        FragmentManager fragmentManager = activity.getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.gl_container, ProfileFragment.newInstance(null, false)).commit();
    }

    /**
     * Shows a screen: the root when the container is empty, else over the current one on the back stack.
     */
    public static void show(Fragment fragment) {
        GlinkActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction().replace(R.id.gl_container, fragment);
        if (fragmentManager.findFragmentById(R.id.gl_container) != null) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}

/*
 * Base fragment that links a fragment to shared activity chrome (toolbar title, a top and a bottom
 * floating action button, a bottom container, a drawer toggle) and to back navigation. Setters and
 * show/hide calls store their state in fields, and update methods push it to the views both at
 * once and again in onResume, so the chrome is rebuilt whenever the fragment returns. Once a
 * container id is set, the fragment hosts children: the child in that container becomes its
 * OnBackPressedListener, back presses go to it, and its failures come back through onBackFailed to
 * this fragment's own fail listener. Other fragments go back by popping their own
 * FragmentManager's back stack.
 */
package ru.lorvalia.common.android.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Proxy;

public class BaseFragment extends Fragment implements OnBackPressedListener, OnBackPressedListener.OnBackFailListener {

    /**
     * Requested FAB; a null fabInfo means neither button is shown, and isTop picks the topFabId
     * button over the bottomFabId one.
     */
    private static class FabInfo {
        int iconResId;
        View.OnClickListener clickListener;
        boolean isTop;
    }

    /**
     * Same key is read from saved state and from the arguments when restoring parentContainerId.
     */
    public static String EXTRA_PARENT_CONTAINER_ID = "EXTRA_PARENT_CONTAINER_ID";

    /**
     * Zero means this fragment is not a container (see isContainer).
     */
    private int containerId;
    /**
     * Id of the view holding this fragment's view, taken in onViewCreated; navigateTo replaces
     * content in it.
     */
    private int parentContainerId;
    private int bottomViewId;
    private OnBackPressedListener.OnBackFailListener onBackFailListener;
    private FabInfo fabInfo;
    private int topFabId;
    private int bottomFabId;
    private DrawerLayout drawer;
    private CharSequence title;
    private int toolbarTitleId;
    private View bottomView;
    private OnBackPressedListener onBackPressedListener;
    private ActionBar actionBar;
    /**
     * The toggle's own navigation click listener, restored when the child back stack empties.
     */
    private View.OnClickListener originalNavigationListener;
    private ActionBarDrawerToggle toggle;
    /**
     * Kept as one instance so updateContainer can remove and re-add it; after each child back
     * stack change it re-points onBackPressedListener at the child now in the container.
     */
    private final FragmentManager.OnBackStackChangedListener containerBackStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            updateOnBackPressedListener();
        }
    };

    private FloatingActionButton findFAB(int id) {
        return ((FloatingActionButton) getActivity().findViewById(id));
    }

    /**
     * Null when detached or when the activity has no view with bottomViewId.
     */
    private FrameLayout getBottomViewContainer() {
        FrameLayout container = null;
        Activity activity = getActivity();
        if (activity != null) {
            container = (FrameLayout) activity.findViewById(bottomViewId);
        }
        return (container);
    }

    private boolean isContainer() {
        return (containerId != 0);
    }

    /**
     * With child back stack entries, the drawer icon gives way to an arrow whose click runs
     * onBackPressed; for example, count 1 shows the arrow and popping to 0 brings back the drawer
     * icon and the original listener.
     */
    private void syncToggleState() {
        if (toggle != null) {
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                toggle.setDrawerIndicatorEnabled(false);
                toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            } else {
                toggle.setDrawerIndicatorEnabled(true);
                toggle.setToolbarNavigationClickListener(originalNavigationListener);
            }
        }
    }

    private void updateBottomView() {
        FrameLayout container = getBottomViewContainer();
        // Nothing happens without a container; otherwise it holds at most bottomView, and a null
        // bottomView hides it with GONE.
        if (container != null) {
            container.removeAllViews();
            if (bottomView != null) {
                // Provide correct width
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                container.addView(bottomView, params);
                container.setVisibility(View.VISIBLE);
            } else {
                container.removeAllViews();
                container.setVisibility(View.GONE);
            }
        }
    }

    private void updateContainer() {
        if (isContainer()) {
            updateOnBackPressedListener();
            // Removed first so that repeated calls don't register it more than once
            getChildFragmentManager().removeOnBackStackChangedListener(containerBackStackListener);
            getChildFragmentManager().addOnBackStackChangedListener(containerBackStackListener);
        } else {
            getChildFragmentManager().removeOnBackStackChangedListener(containerBackStackListener);
        }
    }

    private void updateFAB() {
        // Fragments whose user-visible hint is false leave the buttons untouched.
        if (this.getUserVisibleHint()) {
            FloatingActionButton fabTop = findFAB(topFabId);
            FloatingActionButton fabBottom = findFAB(bottomFabId);
            // Both buttons must exist; both are hidden and their clicks cleared, then at most one
            // is shown from fabInfo.
            if ((fabTop != null) && (fabBottom != null)) {
                fabTop.setVisibility(View.GONE);
                fabTop.setOnClickListener(null);
                fabBottom.setVisibility(View.GONE);
                fabBottom.setOnClickListener(null);
                if (fabInfo != null) {
                    if (fabInfo.isTop) {
                        fabTop.setImageResource(fabInfo.iconResId);
                        fabTop.setVisibility(View.VISIBLE);
                        fabTop.setOnClickListener(fabInfo.clickListener);
                    } else {
                        fabBottom.setImageResource(fabInfo.iconResId);
                        fabBottom.setVisibility(View.VISIBLE);
                        fabBottom.setOnClickListener(fabInfo.clickListener);
                    }
                }
            }
        }
    }

    private void updateOnBackPressedListener() {
        // Looks up whichever child currently occupies containerId.
        updateOnBackPressedListener(getChildFragmentManager().findFragmentById(containerId));
    }

    private void updateOnBackPressedListener(Fragment f) {
        // Unhooks the old child first, so it no longer reports back failures to this fragment; a
        // new child that isn't an OnBackPressedListener leaves the field null.
        if (onBackPressedListener != null) {
            onBackPressedListener.setOnBackFailListener(null);
            onBackPressedListener = null;
        }
        if (f instanceof OnBackPressedListener) {
            onBackPressedListener = (OnBackPressedListener) f;
            onBackPressedListener.setOnBackFailListener(this);
        }
    }

    private void updateTitle() {
        // No-op until a title is set or when no TextView has toolbarTitleId.
        if (title != null) {
            Activity activity = getActivity();
            if (activity != null) {
                TextView tv = (TextView) activity.findViewById(toolbarTitleId);
                if (tv != null) {
                    tv.setText(title);
                }
            }
        }
    }

    public ActionBar getActionBar() {
        // Null unless the activity is an AppCompatActivity with a support action bar.
        ActionBar actionBar = null;
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        }
        return (actionBar);
    }

    public OnBackPressedListener.OnBackFailListener getOnBackFailListener() {
        return (onBackFailListener);
    }

    public int getParentContainerId() {
        return (parentContainerId);
    }

    public void hideBottomView() {
        bottomView = null;
        updateBottomView();
    }

    public void hideFAB() {
        fabInfo = null;
        updateFAB();
    }

    /**
     * Скрывает клавиатуру
     */
    public void hideKeyboard() {
        Activity activity = getActivity();
        if (activity != null) {
            View v = activity.getCurrentFocus();
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    /**
     * Navigates to previous state;
     */
    public boolean navigateBack() {
        // Hides the keyboard before popping so it doesn't linger over the previous screen.
        hideKeyboard();
        FragmentManager fragmentManager = getFragmentManager();
        // Pops one entry of the manager this fragment lives in; with no manager or an empty stack
        // it reports to onBackFailListener and returns false.
        if ((fragmentManager != null) && (fragmentManager.getBackStackEntryCount() > 0)) {
            // Return back normally
            fragmentManager.popBackStack();
            return (true);
        } else {
            if (onBackFailListener != null) {
                onBackFailListener.onBackFailed();
            }
            return (false);
        }
    }

    public void navigateTo(Fragment fragment) {
        // The new fragment gets this one as target with code 1; the back stack entry lets
        // navigateBack pop it.
        fragment.setTargetFragment(this, 1);
        getFragmentManager().beginTransaction().replace(parentContainerId, fragment).addToBackStack(fragment.getClass().getName()).commit();
    }

    @Override
    public void onBackFailed() {
        // Called by a child that could not go back; forwarding it makes the failure climb the
        // chain of hosts.
        if (getOnBackFailListener() != null) {
            getOnBackFailListener().onBackFailed();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Order matters: an open drawer is closed first; a container defers to its current child,
        // returning false with none; any other fragment pops its own back stack.
        if ((drawer != null) && drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
            return (true);
        } else {
            if (isContainer()) {
                return ((onBackPressedListener != null) ? onBackPressedListener.onBackPressed() : false);
            } else {
                return (navigateBack());
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores from saved state, falling back to arguments and then 0; onViewCreated later
        // overwrites it when the view has a parent view.
        if (savedInstanceState != null) {
            Bundle args = getArguments();
            parentContainerId = savedInstanceState.getInt(EXTRA_PARENT_CONTAINER_ID, (args != null) ? args.getInt(EXTRA_PARENT_CONTAINER_ID) : 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is consumed only when a drawer is set; otherwise default handling applies.
        if (item.getItemId() == android.R.id.home) {
            if (drawer != null) {
                onBackPressed();
                return (true);
            }
        }
        return (super.onOptionsItemSelected(item));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies all stored chrome state, since another fragment may have changed the shared
        // views while this one was paused.
        updateTitle();
        updateFAB();
        updateBottomView();
        updateContainer();
        syncToggleState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(EXTRA_PARENT_CONTAINER_ID, parentContainerId);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A parent without an id yields View.NO_ID here.
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            parentContainerId = ((View) parent).getId();
        }
    }

    public void requestInput(View v) {
        // Focuses the view first so the keyboard attaches to it.
        v.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Creates a proxy that always forwards calls to the first implementation and, while this fragment is resumed,
     * also to the second one, returning its result;
     */
    @SuppressWarnings("unchecked")
    public <T> T resumedFragmentProxy(final T fragment, final T defaultImpl, Class<T> fragmentClass) {
        // The proxy implements only fragmentClass, so it must be an interface. For example, when
        // resumed both objects are called and defaultImpl's result returned; when not resumed only
        // fragment's result is returned; with both null the result is null.
        return ((T) Proxy.newProxyInstance(fragmentClass.getClassLoader(), new Class[]{fragmentClass}, (proxy, method, args) -> {
            Object res = null;
            if (fragment != null) {
                res = method.invoke(fragment, args);
            }
            if (isResumed()) {
                if (defaultImpl != null) {
                    return (method.invoke(defaultImpl, args));
                }
            }
            return (res);
        }));
    }

    /**
     * Устанавливает кнопку FAB, расположенную в нижнем контейнере;
     */
    public void setBottomFabId(int id) {
        bottomFabId = id;
    }

    /**
     * Устанавливает нижний контейнер;
     */
    public void setBottomViewId(int id) {
        bottomViewId = id;
    }

    /**
     * Устанавливает id контейнера для фрагментов, чтобы активировать поддержку OnBackPressedListener для дочерних фрагментов;
     */
    public void setContainerId(int containerViewId) {
        // Takes effect immediately; passing 0 unregisters the child back stack listener.
        containerId = containerViewId;
        updateContainer();
    }

    /**
     * Устанавливает идентификатор DrawerLayout;
     */
    public void setDrawerLayoutId(int drawerLayoutId) {
        // Needs this fragment's view to exist, as the drawer is searched inside it.
        drawer = (DrawerLayout) getView().findViewById(drawerLayoutId);
    }

    /**
     * Устанавливает слушатель неудачной обработки нажатия кнопки "назад";
     */
    @Override
    public void setOnBackFailListener(OnBackPressedListener.OnBackFailListener onBackFailListener) {
        this.onBackFailListener = onBackFailListener;
    }

    /**
     * Устанавливает заголовок фрагмента;
     */
    public void setTitle(int resId) {
        setTitle(getString(resId));
    }

    /**
     * Устанавливает заголовок фрагмента;
     */
    public void setTitle(CharSequence title) {
        this.title = title;
        updateTitle();
    }

    /**
     * Устанавливает Toolbar;
     */
    public void setToolbarId(int toolbarId) {
        // Does nothing unless the activity is an AppCompatActivity and the view exists, leaving
        // actionBar as it was.
        final View v = getView();
        FragmentActivity activity = getActivity();
        if ((activity instanceof AppCompatActivity) && (v != null)) {
            Toolbar toolbar = (Toolbar) v.findViewById(toolbarId);
            ((AppCompatActivity) activity).setSupportActionBar(toolbar);
            actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        }
    }

    /**
     * Устанавливает идентификатор TextView для заголовка тулбара;
     */
    public void setToolbarTitleId(int id) {
        toolbarTitleId = id;
    }

    /**
     * Устанавливает FAB, расположенную над нижним контейнером;
     */
    public void setTopFabId(int id) {
        topFabId = id;
    }

    /**
     * Устанавливает кнопку навигации;
     */
    public void setupDrawerLayout(@IdRes int toolbarId, @IdRes int drawerLayoutId, @StringRes int openDrawerContentDescRes, @StringRes int closeDrawerContentDescRes) {
        // Order matters: the toolbar sets actionBar before it is used, and the drawer must be
        // found before the toggle is built.
        setToolbarId(toolbarId);
        setDrawerLayoutId(drawerLayoutId);
        actionBar.setDisplayHomeAsUpEnabled(true);
        FragmentActivity activity = getActivity();
        Toolbar toolbar = (Toolbar) getView().findViewById(toolbarId);
        toggle = new ActionBarDrawerToggle(activity, drawer, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // Captured after the toggle is built, so syncToggleState can restore it.
        originalNavigationListener = toggle.getToolbarNavigationClickListener();
        // Adds a new listener on each call, keeping the toggle matched to the child back stack.
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                syncToggleState();
            }
        });
    }

    /**
     * Устанавливает кнопку навигации для фрагмента без бокового меню
     */
    public void setupNoDrawerLayout(@IdRes int toolbarId) {
        setToolbarId(toolbarId);
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The up arrow shows only while the child back stack has entries.
                actionBar.setDisplayHomeAsUpEnabled(getChildFragmentManager().getBackStackEntryCount() > 0);
            }
        });
    }

    /**
     * Инфлейтит view из layout и размещает ее в нижнем контейнере
     */
    public View showBottomView(int id) {
        View v = null;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ViewGroup container = getBottomViewContainer();
            if (container != null) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                // Inflated with the container for layout params but not attached; showBottomView
                // attaches it. Returns null without an activity or container.
                v = inflater.inflate(id, container, false);
                showBottomView(v);
            }
        }
        return (v);
    }

    /**
     * Показывает view в нижнем контейнере
     */
    public void showBottomView(View view) {
        bottomView = view;
        updateBottomView();
    }

    public void showDialogFragment(DialogFragment fragment) {
        showDialogFragment(fragment, null);
    }

    public void showDialogFragment(DialogFragment fragment, String tag) {
        fragment.setTargetFragment(this, 1);
        fragment.show(getFragmentManager(), tag);
    }

    /**
     * Отображает FAB в нижнем контейнере
     *
     * @param resId           иконка FAB
     * @param clickListener   обработчик нажатия на FAB
     */
    public void showFAB(int resId, View.OnClickListener clickListener) {
        showFAB(resId, clickListener, false);
    }

    /**
     * Отображает FAB
     *
     * @param resId           иконка FAB
     * @param clickListener   обработчик нажатия на FAB
     * @param top             расположение (true - над нижним контейнером, false - в нижнем контейнере)
     */
    public void showFAB(int resId, View.OnClickListener clickListener, boolean top) {
        // Replaces any previous FAB request.
        fabInfo = new FabInfo();
        fabInfo.iconResId = resId;
        fabInfo.clickListener = clickListener;
        fabInfo.isTop = top;
        updateFAB();
    }

    /**
     * Разместить фрагмент в контейнере с удалением BackStack;
     */
    public void showFragment(Fragment fragment) {
        showFragment(fragment, null);
    }

    /**
     * Разместить фрагмент в контейнере с удалением BackStack;
     */
    public void showFragment(Fragment fragment, String tag) {
        // Clears the whole child back stack, then replaces without adding an entry, so back from
        // the new fragment can't return to older ones.
        getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getChildFragmentManager().beginTransaction().replace(containerId, fragment, tag).commit();
        // Given the fragment directly, since the commit is scheduled and findFragmentById would
        // not yet see it.
        updateOnBackPressedListener(fragment);
        if (drawer != null) {
            drawer.closeDrawers();
        }
    }

    /**
     * Разместить фрагмент в контейнере, если он еще не показан; Возвращает статус размещения фрагмента;
     */
    public boolean showFragmentIfNotShown(Fragment fragment) {
        return (showFragmentIfNotShown(fragment, null));
    }

    /**
     * Разместить фрагмент в контейнере, если он еще не показан; Возвращает статус размещения фрагмента;
     */
    public boolean showFragmentIfNotShown(Fragment fragment, String tag) {
        Fragment f = getChildFragmentManager().findFragmentById(containerId);
        // Compared by identity: the same instance returns false with no transaction.
        if (f != fragment) {
            showFragment(fragment, tag);
            return (true);
        } else {
            return (false);
        }
    }
}

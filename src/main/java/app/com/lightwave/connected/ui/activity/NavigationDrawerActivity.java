/*
 * Gives screens a navigation drawer with a toolbar, a header showing the signed-in user's name and
 * email, and menu entries that open other screens or log out. After the subclass's own onCreate
 * has set the layout, onPostCreate wires up the toolbar, the drawer toggle and the chat head. Each
 * onResume rebuilds the header and tints it and the menu icons with the main color of the current
 * skin. Every touch is screened first: while the drawer is open, the chat head container is taken
 * out of the drawer layout, and it is put back in afterwards.
 */
package app.com.lightwave.connected.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.FlavorApp.FlavorAppFactory;
import app.com.lightwave.connected.utils.AuthenticationManager;

import ca.rallador.mybrandedapplib.managers.MBAThemeManager;
import ca.rallador.mybrandedapplib.models.ApplicationSkin;

/**
 * This Class provides the default layout for all screens that must show a menu drawer.
 */
public abstract class NavigationDrawerActivity extends SmartControlActivity implements NavigationView.OnNavigationItemSelectedListener {

    //region Properties

    /**
     * Drawer layout
     */
    private DrawerLayout drawerLayout;
    /**
     * Drawer menu header image
     */
    private ImageView menuHeaderImageView;

    /**
     * Chat head container, kept while it is detached from the drawer layout
     */
    private View chatHeadContainer;

    //endregion

    //region Life Cycle Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both flags are set, and the no-action-bar theme applied, before super.onCreate, because
        // a theme has to be in place before any view is inflated.
        requestForTheme = false;
        requestForCustomActionBar = false;
        /**
         * No default Action Bar for screens that have a Navigation Menu
         */
        applyNoActionBarTheme();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        // This runs after the subclass's onCreate, so the layout set there already holds
        // drawer_layout and toolbar.
        super.onPostCreate(savedInstanceState);

        this.drawerLayout = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.astronaut));
        setSupportActionBar(toolbar);

        // The remote control screen hides the toolbar and gets no drawer toggle, so the drawer can
        // only be opened from a menu_icon view if that layout has one.
        if (this instanceof RemoteControlScreenActivity) {
            toolbar.setVisibility(View.GONE);
        } else {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, this.drawerLayout, toolbar, R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close);
            this.drawerLayout.addDrawerListener(toggle);
            // Syncs the hamburger indicator with the drawer's current open or closed state.
            toggle.syncState();
        }

        // add chat head  if there is not
        addChatHeadView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just once, so the header text and tint follow the current user
        // and selected system when the user returns to the screen.
        setUpNavigationView();
    }

    //endregion

    //region Private Methods

    private void applyNoActionBarTheme() {
        setTheme(R.style.AutomobilityTheme_NoActionBar);
    }

    /**
     * Set up the navigation view, its header and the menu icon.
     */
    private void setUpNavigationView() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View headerView = navigationView.getHeaderView(0);
        this.menuHeaderImageView = headerView.findViewById(R.id.menu_header_image_view);

        TextView tvName = headerView.findViewById(R.id.account_name_text_view);
        TextView tvEmail = headerView.findViewById(R.id.account_email_text_view);

        tvName.setText(AuthenticationManager.getInstance().getCurrentUser().getName());
        tvEmail.setText(AuthenticationManager.getInstance().getCurrentUser().getEmail());

        // Set the appropriate image with tint
        applyApplicationSkin(navigationView);

        ImageView menuImage = findViewById(R.id.menu_icon);

        // Only some layouts have a separate menu_icon view, so a missing one is skipped.
        if (menuImage != null) {
            menuImage.setOnClickListener(this::openNavigationDrawer);
        }
    }

    /**
     * Open the navigation drawer on click of "Menu" image button.
     */
    private void openNavigationDrawer(View v) {
        this.drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Apply application skin to the activity UI
     */
    private void applyApplicationSkin(final NavigationView navigationView) {

        // The skin is chosen in order: the skin for this user and the saved system, or the
        // manager's default skin when no system is saved, and then the flavor's default skin if
        // either of those returns null.
        ApplicationSkin applicationSkin;
        SharedPreferences sp = getSharedPreferences();
        String systemId = sp.getString("currentSystemId", null);
        if (systemId != null) {
            applicationSkin = MBAThemeManager.getInstance().getApplicationSkin(this, AuthenticationManager.getInstance().getCurrentUser().getEmail(), systemId);
        } else {
            applicationSkin = MBAThemeManager.getInstance().getDefaultSkin(this);
        }

        ApplicationSkin skin = (applicationSkin == null) ? FlavorAppFactory.makeFlavorApp().defaultApplicationSkin(this) : applicationSkin;

        int color = skin.getMainColor();

        // MULTIPLY keeps the header image's shading and colours it, while the menu icons use
        // SRC_IN, which replaces their colour and keeps only their shape.
        this.menuHeaderImageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        tintMenuIcons(navigationView, color);
    }

    /**
     * Tint the menu item icons.
     */
    private void tintMenuIcons(final NavigationView navigationView, final int mainColor) {
        final Menu menu = navigationView.getMenu();

        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            Drawable icon = menuItem.getIcon();
            // Resource drawables share state, so without mutate the filter would also change every
            // other user of the same icon.
            icon.mutate();
            icon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
            menu.getItem(i).setIcon(icon);
        }
    }

    //endregion

    //region Interface's Method

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        handleMenuItem(item.getItemId());
        // Returning true marks the item as the selected one in the drawer.
        return true;
    }

    //endregion

    //region Helper Methods

    /**
     * Handle the item selected in the menu.
     *
     * @param itemId id of the item selected.
     */
    private void handleMenuItem(int itemId) {
        // Ids not listed here are ignored, although the drawer has already been closed.
        switch (itemId) {
            case R.id.nav_account:
                openAccountConfiguration();
                break;

            case R.id.nav_cars:
                openSystemsList(false, null);
                break;

            case R.id.nav_help:
                openHelpHub();
                break;

            case R.id.nav_about:
                openAboutApp();
                break;

            case R.id.nav_disconnect:
                AuthenticationManager.getInstance().onLogout(this);
                break;
        }
    }

    /**
     * When system is null, the screen's own system is forwarded, as the Systems menu entry does.
     * finish() takes this screen off the back stack, so back from the list does not return here.
     */
    public void openSystemsList(boolean hideBackButton, BleSystem system) {
        Intent intent = new Intent(this, SystemsListActivity.class);
        intent.putExtra("hideBackButton", hideBackButton);
        if (system == null) {
            intent.putExtra("system", this.system);
        } else {
            intent.putExtra("system", system);
        }
        startActivity(intent);
        finish();
    }

    public void openHelpHub() {
        Intent intent = new Intent(this, HelpHubActivity.class);
        startActivity(intent);
    }

    public void openAccountConfiguration() {
        Intent intent = new Intent(this, AccountConfigurationActivity.class);
        startActivity(intent);
    }

    public void openAboutApp() {
        Intent intent = new Intent(this, AboutAppActivity.class);
        startActivity(intent);
    }
    //endregion

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // This check runs before the event reaches any view, so a touch on an open drawer, other
        // than a finger lift, first detaches the chat head. A lift, or any touch while the drawer
        // is closed, reattaches it.
        if (((DrawerLayout) findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START) && ev.getAction() != MotionEvent.ACTION_UP)
            removeChatHeadView();
        else
            addChatHeadView();

        return super.dispatchTouchEvent(ev);
    }

    private void removeChatHeadView() {
        if (findViewById(R.id.chat_head_container) != null) {
            // The removed view is kept in the field so addChatHeadView can put the same instance
            // back later.
            chatHeadContainer = findViewById(R.id.chat_head_container);
            ((ViewGroup) findViewById(R.id.drawer_layout)).removeView(chatHeadContainer);
        }
    }

    private void addChatHeadView() {
        // Adds the view only when it is absent from the layout and a detached instance is stored,
        // so it is never added twice, and nothing happens before the first removal.
        if (findViewById(R.id.chat_head_container) == null && chatHeadContainer != null)
            ((ViewGroup) findViewById(R.id.drawer_layout)).addView(chatHeadContainer);
    }
}

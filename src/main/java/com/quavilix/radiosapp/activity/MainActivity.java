/*
 * Hosts the station list, navigation drawer, search bar and a playback bar, and drives playback
 * through the radio service that onStart binds. Selecting a station flows from onStationSelected
 * to startService, playStation and runRadio, then through changeStation to playAction, which
 * starts a PlayAction AsyncTask guarded by a timeout Timer. That task completes the shared
 * tcsPlayAction, and runRadio's continuation then closes the dialog and pauses on cancel or fault.
 * Fields such as isPlaying, cancelStation, dialog, timer and tcsPlayAction are shared across these
 * steps, and runRadio must create tcsPlayAction before playAction runs. EventBus events toggle the
 * loading, no-results and list layouts while registered between onStart and onStop; an
 * interstitial ad is gated by a play counter, and an AlarmManager broadcast is set on pause and
 * cancelled on resume.
 */
package com.quavilix.radiosapp.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.TaskCompletionSource;

import com.quavilix.radiosapp.R;
import com.quavilix.radiosapp.RadioApp;
import com.quavilix.radiosapp.callback.NavigationDrawerCallbacks;
import com.quavilix.radiosapp.event.onFilterList;
import com.quavilix.radiosapp.event.onLoading;
import com.quavilix.radiosapp.fragment.NavigationDrawerFragment;
import com.quavilix.radiosapp.fragment.StationListFragment;
import com.quavilix.radiosapp.model.Station;
import com.quavilix.radiosapp.service.AlarmReceiver;
import com.quavilix.radiosapp.service.RadioService;
import com.quavilix.radiosapp.util.CacheManager;
import com.quavilix.radiosapp.util.Const;
import com.quavilix.radiosapp.util.PreferencesManager;
import com.quavilix.radiosapp.util.RateThisApp;
import com.quavilix.radiosapp.util.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends BaseActivity implements
        NavigationDrawerCallbacks,
        StationListFragment.OnStationSelectListener {

    public static final String TAG = "Main";
    /**
     * Bundle key under which mStation is saved in onSaveInstanceState and restored in onCreate.
     */
    public static final String STATION = "station";
    private RelativeLayout mLayoutLoading;
    private RelativeLayout mLayoutNoResults;
    private LinearLayout mParentLayout;
    private AudioManager audioManager = null;
    /**
     * Toggle read by playStation: true makes the next playStation call pause, false makes it
     * connect. PlayAction.onPostExecute clears it on failure or cancellation and, when still true,
     * counts the play toward the ad threshold.
     */
    private boolean isPlaying = false;
    /**
     * Station last chosen by the user; it drives the favorite icon and the progress dialog title
     * and survives activity recreation through STATION.
     */
    private Station mStation;
    private Toolbar mToolbar;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private ImageView mPhoto;
    private ImageView mDegrade = null;
    /**
     * Current drawer selection, passed to the list fragment for filtering and refreshing;
     * "Favoritos" and "top_listened_stations" get special handling in changeToolbarTitle. After a
     * successful play it is overwritten with the playing station's getRn() value.
     */
    private String mRegionCode = "";
    private MaterialSearchView mSearchView;
    private MenuItem mFavoriteMenuItem;
    /**
     * Lets the interstitial show on the first counted play only once per activity instance; after
     * that a count of 3 or more is needed.
     */
    private Boolean firstTime = true;
    /**
     * Rebuilt on every setAlarm and cancelAlarm call; cancelling works because an equal Intent
     * with request code 0 matches the PendingIntent that setAlarm registered.
     */
    public AlarmManager alarmManager;
    public Intent alarmIntent;
    public PendingIntent pendingIntent;
    /**
     * Single shared progress dialog, created lazily by showDialog or PlayAction.onPreExecute and
     * set to null whenever it is dismissed, so the next use builds a fresh one.
     */
    private ProgressDialog dialog;
    /**
     * Set when a connect attempt is cancelled, either by the dialog's cancel listener or by the
     * timeout, and cleared in onPreExecute; onPostExecute pauses the radio while it is true.
     */
    private boolean cancelStation = false;
    /**
     * True from PlayAction.onPreExecute until the end of onPostExecute.
     */
    private boolean isLoading = false;
    /**
     * Completion source for the current connect attempt. runRadio creates it; onPostExecute or
     * onCancelled completes it with null, or the dialog's cancel listener cancels it. Each
     * completing path checks isCompleted first or uses trySetCancelled, so it is finished only
     * once.
     */
    TaskCompletionSource tcsPlayAction = null;
    /**
     * Most recent connect task; playAction starts a new one only when this is null, cancelled or
     * finished.
     */
    private PlayAction playAction = null;
    /**
     * Watchdog for the connection timeout, replaced per attempt because a cancelled
     * java.util.Timer rejects any new schedule call.
     */
    private Timer timer = new Timer();
    private TextView mRadioTitle;
    private TextView mRadioDescription;
    private ImageView mIcon;
    private ImageView mButtonPlay;
    private TextView mLabelPlay;
    private RelativeLayout mLayoutPlay;
    private LinearLayout mContainerLayoutPlay;
    private InterstitialAd mInterstitialAd;

    private static RadioApp mApp;

    private FrameLayout mLayoutContainer;

    private AppBarLayout mHeader;

    /**
     * Builds the UI: restores mStation, loads a banner ad, binds views, sets up the drawer, header
     * image, search callbacks and rate prompt, then creates the interstitial and requests its
     * first ad. The service is not bound here; onStart binds it.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {

        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main );

        // mStation is restored before the menu exists, so showFavoriteIcon in onCreateOptionsMenu
        // already reflects the saved station.
        if ( savedInstanceState != null )
        {
            if ( savedInstanceState.containsKey( STATION ) )
            {
                mStation = savedInstanceState.getParcelable( STATION );
            }
        }

        mApp = ( RadioApp )getApplication();

        AdView mAdView = ( AdView )findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);

        mToolbar = ( Toolbar ) findViewById( R.id.toolbar_actionbar );
        setSupportActionBar( mToolbar );

        // getSupportActionBar() may return null; the catch keeps onCreate running in that case.
        try
        {
            getSupportActionBar().setDisplayShowTitleEnabled( false );
            getSupportActionBar().setTitle( null );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        mHeader             = ( AppBarLayout ) findViewById( R.id.app_bar_layout );
        mLayoutContainer    = ( FrameLayout )findViewById( R.id.container );
        mParentLayout       = ( LinearLayout ) findViewById( R.id.parentLayout );
        mButtonPlay         = ( ImageView ) findViewById( R.id.button_play );
        mLabelPlay          = ( TextView ) findViewById( R.id.label_play );
        mRadioTitle         = ( TextView ) findViewById( R.id.label_radio_title );
        mRadioDescription   = ( TextView ) findViewById( R.id.label_radio_description );
        mLayoutPlay         = ( RelativeLayout ) findViewById( R.id.layout_play );
        mLayoutNoResults    = ( RelativeLayout ) findViewById( R.id.layout_no_results );
        mLayoutLoading      = ( RelativeLayout ) findViewById( R.id.layout_loading );
        mContainerLayoutPlay= ( LinearLayout )findViewById( R.id.layout_container_play );
        mPhoto              = ( ImageView )findViewById( R.id.iv_photo );
        mDegrade            = ( ImageView )findViewById( R.id.iv_photo_degrade );
        mSearchView         = ( MaterialSearchView )findViewById( R.id.search_view );
        mIcon               = ( ImageView ) findViewById( R.id.icon );
        // The drawer fragment is declared in the layout, so it can be found by id right after
        // setContentView and set up with the drawer and toolbar.
        mNavigationDrawerFragment = ( NavigationDrawerFragment )getFragmentManager().findFragmentById( R.id.fragment_drawer );

        mNavigationDrawerFragment.setup( R.id.fragment_drawer, (DrawerLayout) findViewById( R.id.drawer ), mToolbar );
        audioManager = (AudioManager) getSystemService( Context.AUDIO_SERVICE );

        // Flag para definir si el boton de volver cierra la barra de búsqueda, dependiendo de las vistas posibles en el app.
        mSearchView.flagCloseKeyBoardAndSearchBarBackButton = true;

        // A non-empty cached header URI is tried first; the bundled default background is used
        // when none is cached or when loading the cached one fails.
        String headerURI = CacheManager.getInstance().getStringCached( "cache_file_header" );
        if ( !headerURI.equals( "" ) )
        {
            Picasso.with( this ).load( headerURI ).into( mPhoto, new com.squareup.picasso.Callback()
            {
                @Override
                public void onSuccess()
                {
                }

                @Override
                public void onError()
                {
                    Picasso.with( MainActivity.this ).load( R.drawable.default_background ).into( mPhoto );
                }
            } );
        }
        else
        {
            Picasso.with( this ).load( R.drawable.default_background ).into( mPhoto );
        }



        // Tapping the background dismisses the soft keyboard.
        mParentLayout.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick( View view)
            {
                hideKeyboard(view);
            }
        });

        if ( mToolbar != null ){
            mToolbar.setTitle( getString( R.string.top_listened_stations ) );
        }

        // Submitting a query filters the list by text within the current mRegionCode and hides the
        // keyboard. Typing alone does nothing here; returning false leaves that to the search
        // view's default handling.
        mSearchView.setOnQueryTextListener( new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit( String query )
            {
                StationListFragment.filterList( query, mRegionCode );
                hideKeyboardOfCurrentFocus();
                mSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange( String newText )
            {
                return false;
            }
        } );

        // While search is open the list is cleared and the player bar and header images are
        // hidden. Closing restores them, reloads the list for mRegionCode, and hides the loading
        // and no-results overlays that search events may have shown.
        mSearchView.setOnSearchViewListener( new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown()
            {
                clearListViewRadios();
                mContainerLayoutPlay.setVisibility( View.GONE );
                mDegrade.setVisibility( View.GONE );
                mPhoto.setVisibility( View.GONE );
            }

            @Override
            public void onSearchViewClosed() {
                refreshListViewRadios();
                mLayoutContainer.setVisibility( View.VISIBLE );
                mContainerLayoutPlay.setVisibility( View.VISIBLE );
                mDegrade.setVisibility( View.VISIBLE );
                mPhoto.setVisibility( View.VISIBLE );
                mLayoutLoading.setVisibility( View.GONE );
                mLayoutNoResults.setVisibility( View.GONE );
            }
        } );

        RateThisApp.onStart( this );
        RateThisApp.showRateDialogIfNeeded( this );

        handleIntent( getIntent() ); // Controla si se ha iniciado una busqueda
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // The radio is muted while the interstitial is on screen and, when it closes, set back to
        // the current music stream volume. A new ad is requested on close so the next show has one
        // ready.
        mInterstitialAd.setAdListener( new AdListener()
        {
            @Override
            public void onAdOpened()
            {
                super.onAdOpened();

                if ( mRadioService.getRadio() != null )
                {
                    mRadioService.getRadio().setVolume(0);
                    mRadioService.getRadio().setVolume(0);
                }
            }

            @Override
            public void onAdClosed()
            {
                float vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                if ( mRadioService.getRadio() != null )
                {
                    mRadioService.getRadio().setVolume( vol );
                    mRadioService.getRadio().setVolume( vol );
                }

                requestNewInterstitial();
            }

            @Override
            public void onAdFailedToLoad( int errorCode )
            {
                Log.i( "Ads", "onAdFailedToLoad" );
            }
        } );

        // Preloads the first interstitial so that onResume or a later play can show it.
        requestNewInterstitial();

    }

    private void requestNewInterstitial()
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd( adRequest );
    }

    /**
     * Finds the list fragment by its tag and reloads it for the current region; does nothing if
     * the fragment is not attached.
     */
    private void refreshListViewRadios()
    {
        StationListFragment listFragment = ( StationListFragment )getFragmentManager().findFragmentByTag("StationListFragment");
        if ( listFragment != null )
        {
            listFragment.refreshListView(mRegionCode, true, 0);
        }
    }

    /**
     * Empties the list fragment's adapter while search is open.
     */
    private void clearListViewRadios()
    {
        StationListFragment listFragment = ( StationListFragment )getFragmentManager().findFragmentByTag("StationListFragment");
        if ( listFragment != null )
        {
            listFragment.clearAdapter();
        }
    }

    /**
     * Toggles mStation in the favorites cache, then reads the cache back to choose both the icon
     * and the toast text, so both reflect the resulting state; the drawer's favorites are
     * refreshed last. With no station it does nothing.
     */
    private void actionFavorite()
    {
        if ( mStation != null ){
            CacheManager.getInstance().addOrRemoveFavorites( mStation );
            showFavoriteIcon();
            Integer nResourceId = ( CacheManager.getInstance().getFavorite( mStation.getId() ) != null ) ? R.string.radio_station_added_to_favorites : R.string.radio_station_removed_from_favorites;
            Toast.makeText( this, nResourceId, Toast.LENGTH_LONG ).show();
            refreshFavorites();
        }
    }

    /**
     * Only the favorite action is handled here; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() )
        {
            case R.id.action_favorite:
                actionFavorite();
                return true;
        }

        return super.onOptionsItemSelected( item );
    }

    /**
     * mFavoriteMenuItem exists only once the menu is inflated, so showFavoriteIcon runs again
     * here; earlier calls skip the icon while the item is null.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem item = menu.findItem( R.id.action_search );
        mFavoriteMenuItem = menu.findItem( R.id.action_favorite );
        showFavoriteIcon();
        mSearchView.setMenuItem( item );

        if ( !mNavigationDrawerFragment.isDrawerOpen() ){
        }

        return true;
    }

    /**
     * Stores the selection and updates the title; the fragment is swapped through
     * Utils.changeFragment unless changeToolbarTitle reports that the existing list was reused.
     */
    @Override
    public void onNavigationDrawerItemSelected(String id)
    {
        mRegionCode = id;
        Boolean changeFragment = changeToolbarTitle();

        if ( changeFragment )
        {
            Utils.changeFragment(this, id );
        }
    }

    /**
     * Sets the toolbar title from mRegionCode and returns whether the caller should swap
     * fragments. For example, "top_listened_stations" shows the top list in the existing fragment
     * and returns false, while "Favoritos" or any region name returns true. If mToolbar is null
     * the title is skipped and true is returned.
     */
    private Boolean changeToolbarTitle()
    {
        Boolean changeFragment = true;
        // Changes the title on the Toolbar
        if ( mToolbar != null ) {
            if (mRegionCode.equals("Favoritos")) {
                mToolbar.setTitle( getString( R.string.favorite ) );
            } else if (mRegionCode.equals("top_listened_stations")) {
                changeFragment = false;
                mToolbar.setTitle( getString( R.string.top_listened_stations ) );
                StationListFragment listFragment = ( StationListFragment )getFragmentManager().findFragmentByTag("StationListFragment");
                if ( listFragment != null )
                {
                    listFragment.showTopListenedStations();
                }
            }else {
                mToolbar.setTitle(mRegionCode);
            }
        }
        return changeFragment;
    }

    /**
     * Back closes the search view first, then the drawer, and finishes the activity only when
     * neither is open.
     */
    @Override
    public void onBackPressed()
    {
        if ( !mSearchView.isSearchOpen() && !mNavigationDrawerFragment.isDrawerOpen() )
        {
            finish();
        }
        else if ( mSearchView.isSearchOpen() )
        {
            mSearchView.closeSearch();
        }
        else if( mNavigationDrawerFragment.isDrawerOpen() )
        {
            mNavigationDrawerFragment.closeDrawer();
        }
        else
        {
            finish();
        }
    }

    /**
     * Builds a yes/no confirmation: yes ends the whole process with System.exit(0), no just
     * dismisses the dialog.
     */
    private void dialogExitApp()
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        System.exit(0);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setMessage( getString( R.string.dialog_are_you_sure_exit ) )
                .setPositiveButton( getString( R.string.dialog_yes ), dialogClickListener )
                .setNegativeButton( getString( R.string.dialog_no ), dialogClickListener ).show();
    }

    public void refreshFavorites()
    {
        mNavigationDrawerFragment.refreshFavorites();
    }

    /**
     * Search intents delivered to a running activity go through the same handler as the launch
     * intent.
     */
    @Override
    protected void onNewIntent( Intent intent ) {
        handleIntent( intent );
    }

    /**
     * Reads the query extra only for ACTION_SEARCH intents; any other action is ignored.
     */
    private void handleIntent( Intent intent )
    {
        if ( Intent.ACTION_SEARCH.equals( intent.getAction() ) )
        {
            intent.getStringExtra( SearchManager.QUERY );
        }
    }

    /**
     * A tap while the drawer is open only closes the drawer. A station whose id equals the
     * more_stations string opens the drawer instead of playing; any other station becomes mStation
     * and is started.
     */
    @Override
    public void onStationSelected(Station station)
    {

        if ( mNavigationDrawerFragment.isDrawerOpen() )
        {
            mNavigationDrawerFragment.closeDrawer();
        }
        else if ( getString( R.string.more_stations ).equals(station.getId() ) )
        {

            mNavigationDrawerFragment.openDrawer();
        }
        else
        {

            mStation = station;

            startService();
        }
    }

    /**
     * If the service is already playing a station with the same name (stations are matched by
     * getName()), it only sets isPlaying to true. Otherwise it pauses the current state (errors
     * are only logged), starts the service with mStation and lets playStation connect. When
     * nothing is playing the pause step is skipped.
     */
    private void startService()
    {
        // Reset so that both calls to playStation below take its connect branch rather than its
        // pause branch.
        isPlaying = false;

        if ( mRadioService.isPlaying() )
        {
            if ( mStation.getName().equals( mRadioService.getStation().getName() ) )
            {
                isPlaying = true;
            }
            else
            {
                try
                {
                    mRadioService.pauseRadioState();
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }

                mRadioService.start(mStation);

                playStation();
            }
        }
        else
        {

            mRadioService.start(mStation);

            playStation();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState )
    {
        super.onSaveInstanceState(outState);

        outState.putParcelable(STATION, mStation);
    }

    /**
     * Results for request code 100 refresh the drawer favorites; other results are ignored.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if ( requestCode == 100 )
        {
            mNavigationDrawerFragment.refreshFavorites();
        }
    }

    /**
     * Once the play counter reaches 3, a loaded interstitial is shown and the count is reset to 0
     * even if no ad was ready. The alarm set in onPause is then cancelled.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if ( PreferencesManager.getInstance().getCount() >= 3 )
        {
            if ( mInterstitialAd.isLoaded() )
            {
                mInterstitialAd.show();
            }

            PreferencesManager.getInstance().setCount( 0 );
        }

        cancelAlarm();
    }

    /**
     * Schedules the AlarmReceiver broadcast as the activity leaves the foreground; onResume
     * cancels it.
     */
    @Override
    protected void onPause()
    {
        setAlarm();
        super.onPause();
    }

    /**
     * Wraps the base context with Calligraphy so its font handling applies to this activity's
     * views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Base-activity hook; it refreshes the player UI from the service's current state.
     */
    @Override
    void onBackendConnected()
    {
        backendConnected();
    }

    /**
     * Syncs the player bar with the service. While playing, it shows the station name and a
     * description built from dial, type and getRn() (dial D, type T and Rn R give "D T - R"), sets
     * the pause icon and label, and installs a play/pause click listener. When not playing, the
     * bar and favorite item are hidden only if the service has no last station; otherwise the UI
     * is left as it is.
     */
    private void backendConnected()
    {
        if ( mRadioService.isPlaying() )
        {
            if ( mFavoriteMenuItem != null )
            {
                mFavoriteMenuItem.setVisible( true );
            }

            mLayoutPlay.setVisibility( View.VISIBLE );

            mRadioTitle.setText( mRadioService.getStation().getName() );
            String text = mRadioService.getStation().getDial() + " " + mRadioService.getStation().getType() + " - " + mRadioService.getStation().getRn();
            mRadioDescription.setText( text );
            Drawable iconPause = getResources().getDrawable( R.drawable.ic_av_pause_white );
            mButtonPlay.setImageDrawable( iconPause );

            mLabelPlay.setText( getString( R.string.pause ) );

            showFavoriteIcon();

            // The listener is replaced on every call. Pausing calls the radio directly and shows
            // the play icon; resuming goes through runRadio, so it gets the same dialog, timeout
            // and ad flow as a new selection.
            mContainerLayoutPlay.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v )
                {
                    // Ignores taps made before the service is bound or before a radio exists.
                    if ( mRadioService == null || mRadioService.getRadio() == null )
                    {
                        return;
                    }

                    if ( mRadioService.getRadio().isPlaying() )
                    {
                        mRadioService.getRadio().pause();

                        Drawable iconPause = getResources().getDrawable( R.drawable.ic_av_play_arrow_white );
                        mButtonPlay.setImageDrawable( iconPause );
                        mLabelPlay.setText( getString( R.string.now_playing ) );
                    }
                    else
                    {
                        runRadio();

                        Drawable iconPause = getResources().getDrawable( R.drawable.ic_av_pause_white );
                        mButtonPlay.setImageDrawable( iconPause );
                        mLabelPlay.setText( getString( R.string.pause ) );

                        showFavoriteIcon();
                    }
                }
            } );
        }
        else
        {
            if ( mRadioService.getLastStation() == null )
            {
                mLayoutPlay.setVisibility( View.INVISIBLE );
                if ( mFavoriteMenuItem != null )
                {
                    mFavoriteMenuItem.setVisible( false );
                }
            }
        }
    }

    /**
     * True once the service is bound and has a current station.
     */
    public boolean isPlayerVisible()
    {
        return mRadioService != null && mRadioService.getStation() != null;
    }

    /**
     * A filled or outline icon shows whether mStation is in the favorites cache. With no station
     * the item is hidden; only backendConnected makes it visible again, and only while the service
     * is playing.
     */
    private void showFavoriteIcon()
    {
        if ( mStation != null && mFavoriteMenuItem != null )
        {
            Station station = CacheManager.getInstance().getFavorite( mStation.getId() );
            if ( station != null )
            {
                mFavoriteMenuItem.setIcon( R.drawable.ic_action_favorite_white );
            }
            else
            {
                mFavoriteMenuItem.setIcon( R.drawable.ic_action_favorite_outline_white );
            }
        }
        else
        {
            if ( mFavoriteMenuItem != null ){
                mFavoriteMenuItem.setVisible( false );
            }
        }
    }

    /**
     * Delegates to the list fragment's own keyboard handling; the View overload below hides the
     * keyboard directly.
     */
    public void hideKeyboard()
    {
        StationListFragment listFragment = ( StationListFragment )getFragmentManager().findFragmentByTag("StationListFragment");
        if ( listFragment != null )
        {
            listFragment.hideKeyboard();
        }
    }

    /**
     * Hides the soft keyboard attached to the given view's window.
     */
    public void hideKeyboard( View view )
    {
        InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE );
        imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
    }

    /**
     * Needs a focused view, as on search submit, because getCurrentFocus() supplies the window
     * token; HIDE_NOT_ALWAYS keeps a keyboard that was shown with SHOW_FORCED.
     */
    private void hideKeyboardOfCurrentFocus()
    {
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Registers a repeating RTC broadcast to AlarmReceiver that starts one minute from now and
     * repeats every getInterval() ms. RTC does not wake the device, so an alarm that falls due
     * during sleep fires at the next wake.
     */
    public void setAlarm()
    {
        alarmManager = ( AlarmManager)getSystemService( Context.ALARM_SERVICE );
        alarmIntent = new Intent( this, AlarmReceiver.class );
        pendingIntent = PendingIntent.getBroadcast( this, 0, alarmIntent, 0 );

        // Configuramos la hora a la que se disparara la alarma
        Calendar alarmStartTime = Calendar.getInstance();

        alarmStartTime.add( Calendar.MINUTE, 1 );

        // Programtamos la alarma para que se repita diariamente
        alarmManager.setRepeating( AlarmManager.RTC, alarmStartTime.getTimeInMillis(), getInterval(), pendingIntent );

        Log.i( TAG, "Alarms set every two minutes." );
    }

    /**
     * Recreates the same PendingIntent (same receiver, request code 0) so that AlarmManager
     * matches it and removes the alarm from setAlarm; with no alarm set, nothing happens.
     */
    public void cancelAlarm()
    {
        alarmManager = ( AlarmManager)getSystemService( Context.ALARM_SERVICE );
        alarmIntent = new Intent( this, AlarmReceiver.class );
        pendingIntent = PendingIntent.getBroadcast( this, 0, alarmIntent, 0 );
        alarmManager.cancel( pendingIntent );
    }

    /**
     * 86400 seconds times 1000 gives 86,400,000 ms, one day, which fits well within an int's limit
     * of about 2.1 billion.
     */
    private int getInterval()
    {
        int milliseconds = 1000;

        int repeatMS = ( 86400 * milliseconds );

        return repeatMS;
    }

    /**
     * Posts the toast to the UI thread, so callers need not be on the main thread.
     */
    private void showToastOnUiThread( final String msg )
    {
        runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText( MainActivity.this, msg, Toast.LENGTH_LONG ).show();
            }
        } );
    }

    /**
     * Reuses the existing dialog or creates one. The dialog is not cancelable, so stopDialog or a
     * PlayAction callback must dismiss it.
     */
    private void showDialog( String text )
    {
        if ( dialog == null )
        {
            dialog = new ProgressDialog( this );
        }

        dialog.setMessage( text );
        dialog.setIndeterminate( true );
        dialog.setCancelable( false );
        dialog.show();
    }

    /**
     * Dismisses the dialog and drops it so the next show creates a new one; a dialog that exists
     * but is not showing is kept.
     */
    private void stopDialog()
    {
        if ( dialog != null && dialog.isShowing() )
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Paired with the registration in onStart; events posted while stopped do not reach this
     * activity.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Registers for EventBus and binds RadioService with BIND_AUTO_CREATE, which creates the
     * service if needed; mConnection receives the connection callbacks.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        EventBus.getDefault().register(this);

        Intent intent = new Intent( this, RadioService.class );
        bindService( intent, mConnection, Context.BIND_AUTO_CREATE );
    }

    /**
     * Dismisses a dialog still open at destruction so it does not outlive the activity's window.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if ( dialog != null )
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    // Called on the main thread when an onFilterList event is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFilterList(onFilterList event)
    {
        // Filtering has finished: the spinner is hidden and either the list or the no-results view
        // is shown, depending on whether any item matched.
        mLayoutLoading.setVisibility( View.GONE );

        if ( event.getHasItems() )
        {
            mLayoutNoResults.setVisibility( View.GONE );
            mLayoutContainer.setVisibility( View.VISIBLE );
        }
        else
            {
            mLayoutContainer.setVisibility( View.GONE );
            mLayoutNoResults.setVisibility( View.VISIBLE );
        }
    }

    // Called on the main thread when an onLoading event is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoading(onLoading event)
    {
        // Only the loading overlay stays visible while the list is rebuilt.
        mLayoutNoResults.setVisibility( View.GONE );
        mLayoutContainer.setVisibility( View.GONE );
        mLayoutLoading.setVisibility( View.VISIBLE );
    }

    /**
     * If isPlaying is true, it pauses and clears the flag; if false, it sets the flag and connects
     * through runRadio. startService resets isPlaying to false before calling this, so its calls
     * always connect.
     */
    public void playStation()
    {
        if ( isPlaying )
        {
            isPlaying = false;

            try
            {
                mRadioService.pauseRadioState();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }
        else
        {
            isPlaying = true;
            runRadio();
        }
    }

    /**
     * Starts a new PlayAction only when none exists or the previous one was cancelled or finished;
     * while one is pending it starts nothing and returns tcsPlayAction. Callers read getTask()
     * from the result, so tcsPlayAction must be assigned first, as runRadio does.
     */
    public TaskCompletionSource playAction()
    {
        try
        {
            Boolean run = false;
            if ( playAction != null )
            {
                if ( playAction.isCancelled() || playAction.getStatus() == AsyncTask.Status.FINISHED )
                {
                    run = true;
                }
            }
            else
            {
                run = true;
            }

            if ( run)
            {
                // The old Timer is cancelled and replaced because a cancelled Timer throws on any
                // new schedule call.
                timer.cancel();
                timer = new Timer();
                // The 30 s watchdog runs on the Timer's own thread, and
                // cancel(true) makes AsyncTask deliver onCancelled on the main thread instead of
                // onPostExecute. onPostExecute cancels the timer, so a task that finishes in time
                // is not cancelled.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        playAction.cancel(true);
                        timer.cancel();
                    }
                }, Const.TIME_OUT_RADIO_CONNECTION);

                playAction = new PlayAction(this);
                playAction.execute();

                Log.d(TAG, "playAction");
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return tcsPlayAction;
    }

    /**
     * Wraps the single play task in whenAll, so the returned task finishes when tcsPlayAction does
     * and is cancelled if that source was cancelled.
     */
    public bolts.Task changeStation()
    {
        ArrayList<bolts.Task<Void>> tasks = new ArrayList<>();

        tasks.add( playAction().getTask() );

        return bolts.Task.whenAll( tasks );
    }

    /**
     * Connects the service off the main thread behind a blocking progress dialog, then updates the
     * player UI, the ad counter and tcsPlayAction on the main thread.
     */
    private class PlayAction extends AsyncTask< String, Void, Boolean >
    {

        private Context mContext;

        public PlayAction( Context context )
        {
            mContext = context;
        }

        @Override
        protected void onPreExecute()
        {
            // Each new attempt starts with no cancellation recorded.
            isLoading = true;
            cancelStation = false;

            if ( dialog == null )
            {
                dialog = new ProgressDialog( mContext );
            }

            dialog.setTitle( mStation.getName() );
            dialog.setMessage( getString( R.string.connecting ) );
            dialog.setIndeterminate( true );
            dialog.setCancelable( false );
            // Runs when the dialog is cancelled in code; since the dialog is not cancelable, back
            // and outside touches do not trigger it. It marks the attempt cancelled, cancels the
            // completion source and interrupts the task.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                @SuppressWarnings("unchecked")
                public void onCancel(DialogInterface dialogInterface) {
                    cancelStation = true;

                    tcsPlayAction.trySetCancelled();
                    cancel(true);
                }
            });

            // Consuming every key, back included, keeps the dialog up until the task ends.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    return true;
                }
            });
            dialog.show();
        }

        /**
         * Runs playRadioState off the main thread; any exception becomes a false result, so
         * onPostExecute shows the error toast.
         */
        @Override
        protected Boolean doInBackground(String... params)
        {
            try
            {
                mRadioService.playRadioState();
                return true;
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute( Boolean result )
        {
            timer.cancel();

            // onDestroy() clears the dialog when the activity goes while connecting.
            if ( dialog != null && dialog.isShowing() )
            {
                dialog.dismiss();
                dialog = null;
            }

            // A false result means playRadioState threw.
            if ( !result )
            {
                isPlaying = false;
                Toast.makeText( MainActivity.this, getString( R.string.error4 ), Toast.LENGTH_LONG ).show();
            }
            else
            {
                backendConnected();
            }

            // If cancelStation was set during the attempt, the connected radio is paused and
            // isPlaying cleared, which also skips the ad counting below.
            if ( cancelStation )
            {
                isPlaying = false;
                try
                {
                    if ( mRadioService.getRadio() != null )
                    {
                        mRadioService.getRadio().pause();
                    }
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }

            // Counts each successful play. The ad shows on the first counted play once per
            // activity instance (count 1 with firstTime) or whenever the count reaches 3, and the
            // count resets to 0 either way. Example: first play, count 1, ad shown and reset; the
            // next plays give 1, 2, 3 and the ad shows again at 3.
            if ( isPlaying )
            {
                PreferencesManager.getInstance().addCount();

                Boolean show = false;

                if ( PreferencesManager.getInstance().getCount() == 1 && firstTime )
                {
                    firstTime = false;
                    show = true;
                }
                else if ( PreferencesManager.getInstance().getCount() >= 3 )
                {
                    show = true;
                }

                if ( show )
                {
                    if ( mInterstitialAd.isLoaded() )
                    {
                        mInterstitialAd.show();
                    }
                    PreferencesManager.getInstance().setCount( 0 );
                }
            }

            isLoading = false;
            // Skipped if the dialog's cancel listener already cancelled the source. Otherwise the
            // title switches to the playing station's getRn() region and any open search closes
            // before the result is set, so runRadio's continuation sees a normal completion.
            if ( !tcsPlayAction.getTask().isCompleted() )
            {
                mRegionCode = mRadioService.getStation().getRn();
                changeToolbarTitle();
                if ( mSearchView.isSearchOpen() )
                {
                    mSearchView.closeSearch();
                }
                tcsPlayAction.setResult( null );
            }
        }

        /**
         * Runs on the main thread instead of onPostExecute once the task has been cancelled by the
         * watchdog or by the dialog listener. It completes the source with null rather than
         * cancelling it, so runRadio's continuation takes its plain branch, and the
         * pauseRadioState call here is what stops playback after a timeout.
         */
        @Override
        protected void onCancelled()
        {
            Log.d( TAG, "onCancelled: " );

            super.onCancelled();
            cancelStation = true;
            // onDestroy() clears the dialog when the activity goes while connecting.
            if ( dialog != null && dialog.isShowing() )
            {
                dialog.dismiss();
                dialog = null;
            }
            showToastOnUiThread( getString( R.string.error5 ) );
            try
            {
                mRadioService.pauseRadioState();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
            if ( !tcsPlayAction.getTask().isCompleted() )
            {
                tcsPlayAction.setResult( null );
            }
        }

    }

    /**
     * Entry point for connecting: it checks connectivity, creates the completion source that
     * playAction and PlayAction use, and attaches a continuation that closes any remaining dialog
     * and pauses the service if the task was cancelled or faulted. When offline, only a toast is
     * shown and no task starts.
     */
    private void runRadio()
    {
        if ( Utils.isOnline(getBaseContext() ) )
        {
            // A fresh source for each attempt, assigned before changeStation reads it. If an older
            // PlayAction is still running, playAction starts nothing, and that older task's
            // callbacks complete this new source because they read the field when they run.
            tcsPlayAction = new TaskCompletionSource();
            changeStation().continueWith(new Continuation() {
                @Override
                public Object then(bolts.Task task) throws Exception {
                    stopDialog();

                    if (task.isCancelled()) {
                        Log.d(TAG, "then: isCancelled");
                        mRadioService.pauseRadioState();
                    } else if (task.isFaulted()) {
                        mRadioService.pauseRadioState();
                        Log.d(TAG, "then: isFaulted");
                    } else {
                        Log.d(TAG, "then: else");
                    }
                    return null;
                }
            });
        }
        else
        {
            Toast.makeText( this, getString( R.string.no_internet_connection ), Toast.LENGTH_LONG ).show();
        }

    }

}

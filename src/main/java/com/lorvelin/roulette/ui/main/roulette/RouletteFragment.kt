/*
 * Runs a random video-chat roulette screen. It binds to a socket service, joins the roulette once
 * an auth token exists, and builds a WebRTC peer connection with each matched opponent. Server
 * callbacks (opponent found, remote SDP, remote ICE) feed the peer connection client. The client's
 * own SDP and ICE callbacks go back out through the service binder. The current opponent, its
 * roulette id and the initiator flag decide which signaling messages are accepted. The call
 * counter and ad flags decide when anonymous users see banner and fullscreen ads. onStart builds
 * the renderers, audio, peer client and socket binding in that order, and onStop tears them down.
 */
package com.lorvelin.roulette.ui.main.roulette

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.graphics.drawable.Drawable
import android.hardware.Camera
import android.os.Bundle
import android.os.IBinder
import android.support.annotation.MenuRes
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.lorvelin.roulette.R
import com.lorvelin.roulette.auth.AuthManager
import com.lorvelin.roulette.domain.User
import com.lorvelin.roulette.domain.UserManager
import com.lorvelin.roulette.domain.sendAdShown
import com.lorvelin.roulette.domain.sendConnectedToCall
import com.lorvelin.roulette.domain.sendOfflineOpponentShown
import com.lorvelin.roulette.network.node.NodeService
import com.lorvelin.roulette.network.node.NodeService.RouletteBinder
import com.lorvelin.roulette.network.rest.EmptyApiResponse
import com.lorvelin.roulette.network.rest.RouletteService
import com.lorvelin.roulette.ui.debugToast
import com.lorvelin.roulette.ui.analyticsTracker
import com.lorvelin.roulette.ui.getDrawable
import com.lorvelin.roulette.ui.main.MainActivity
import com.lorvelin.roulette.ui.onUiThread
import com.lorvelin.roulette.ui.requireView
import com.lorvelin.roulette.ui.setTitle
import com.lorvelin.roulette.ui.toast
import com.lorvelin.roulette.ui.views.loadUrl
import com.lorvelin.roulette.utils.networkAvailable
import com.lorvelin.roulette.webrtc.roulette.PeerConnectionEvents
import com.lorvelin.roulette.webrtc.roulette.RouletteEvents
import com.lorvelin.roulette.webrtc.roulette.RoulettePeerConnectionClient
import com.lorvelin.roulette.webrtc.utils.RtcAudioManager
import com.revmob.RevMob
import com.revmob.RevMobAdsListener
import com.revmob.ads.banner.RevMobBanner
import com.revmob.ads.interstitial.RevMobFullscreen

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Timer
import java.util.TimerTask

import org.jetbrains.anko.onClick
import org.jetbrains.anko.setMargin
import org.jetbrains.anko.toast
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer

import pl.droidsonroids.gif.GifImageView

import rx.Subscription

import timber.log.Timber

/**
 * Implements both the server signaling callbacks (RouletteEvents) and the local WebRTC callbacks
 * (PeerConnectionEvents), so this fragment is the only bridge between the socket service and the
 * peer connection client.
 */
class RouletteFragment : Fragment(), RouletteEvents, PeerConnectionEvents {

    /**
     * Both managers are built lazily from the fragment context, so they can only be touched once
     * the fragment is attached.
     */
    private val authManager: AuthManager by lazy { AuthManager(context) }
    private val userManager: UserManager by lazy { UserManager(context) }
    /**
     * White icons mark the vote the user has cast for the current opponent; dark blue icons mark
     * an unselected vote; the enable/disable voting helpers swap between them.
     */
    private val whiteThumbUpIcon: Drawable? by lazy { getDrawable(R.drawable.thumb_up_white) }
    private val darkBlueThumbUpIcon: Drawable? by lazy { getDrawable(R.drawable.thumb_up_dark_blue) }
    private val whiteThumbDownIcon: Drawable? by lazy { getDrawable(R.drawable.thumb_down_white) }
    private val darkBlueThumbDownIcon: Drawable? by lazy { getDrawable(R.drawable.thumb_down_dark_blue) }
    /**
     * Built lazily from the activity; init is called in onStart and close in onStop, so each
     * start/stop cycle reuses the same instance.
     */
    private val rtcAudioManager by lazy { RtcAudioManager.create(activity) }


    /**
     * Set on every match; decides whether the local SDP goes out as an offer or an answer, and
     * whether an answer is created when a remote description arrives.
     */
    private var initiator: Boolean = false
    /**
     * A non-null opponent means a call (or an offline opponent card) is active; leaveRoulette does
     * nothing while it is null.
     */
    private var opponent: User? = null
    /**
     * Roulette id of the current match; incoming SDP and ICE messages carrying any other id are
     * dropped.
     */
    private var opponentId: String? = null
    /**
     * Flipped on every camera switch and used to mirror the local preview only for the front
     * camera.
     */
    private var isUsingFrontalCamera = true
    /**
     * Tracks whether the service connection is live, so unbindSocket only unbinds a bound
     * connection.
     */
    private var socketBound: Boolean = false
    private var dislikeSubscription: Subscription? = null
    private var likeSubscription: Subscription? = null
    /**
     * Assigned in onCreateOptionsMenu; any icon or visibility change before the menu exists hits
     * an uninitialized lateinit, which is why hide and show wrap the access in try blocks.
     */
    private lateinit var likeButton: MenuItem
    private lateinit var dislikeButton: MenuItem
    private lateinit var roulettePeerConnectionClient: RoulettePeerConnectionClient
    /**
     * Filled when NodeService connects; until then every rouletteBinder?. call is silently
     * skipped.
     */
    internal var rouletteBinder: RouletteBinder? = null
    /**
     * True for five seconds after each match; while true the skip button click is ignored and the
     * button is drawn at half opacity.
     */
    internal var waitingForOpponentConnected: Boolean = false
    internal var mRevMobClient: RevMob? = null
    /**
     * Set in onAttach and cleared in onDestroyView; every posted UI update checks it first so
     * nothing is posted after the view is gone.
     */
    internal var mActivity: Activity? = null
    private var mRevMobFullScreen: RevMobFullscreen? = null
    /**
     * Incremented once per found opponent and read with justWatchedAd to decide when a fullscreen
     * ad is due.
     */
    private var callsCount = 0
    private var justWatchedAd: Boolean = false
    private var mRevMobBanner: RevMobBanner? = null
    /**
     * Ensures the layout margins for the banner are adjusted only once, whether from initRevmob or
     * from the first loadBanner.
     */
    private var spaceForBannerFree = false
    /**
     * Kept so releaseRenderers can free the shared EGL context after both renderers are released.
     */
    private var rootEglBase: EglBase? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this the fragment never receives onCreateOptionsMenu, and the like, dislike and
        // camera items would not exist.
        setHasOptionsMenu(true)
        setTitle(R.string.roulette)
        return inflater.inflate(R.layout.fragment_main_roulette, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // Skip is ignored during the five-second lock set in onOpponentFound, which stops a double
        // tap from skipping a just-found opponent.
        requireView().findViewById<FloatingActionButton>(R.id.skipOpponentButton).onClick {
            if (!waitingForOpponentConnected) {
                searchNextOpponent()
                if (checkNeedToShowBanner()) {
                    loadBanner()
                }
                // Hides any offline-opponent card left from onNeedToShowOffline so it does not
                // cover the search screen.
                requireView().findViewById<RelativeLayout>(R.id.opponentOfflineContainer).visibility = View.GONE
            }
        }
        initRevmob()
    }

    /**
     * The session callback loads the fullscreen ad and, for anonymous users, the banner once the
     * ad session is up. The banner margins are freed immediately so the layout is ready before the
     * banner arrives.
     */
    private fun initRevmob() {
        mRevMobClient = RevMob.startWithListener(activity,  object : RevMobAdsListener() {
            override fun onRevMobSessionStarted() {
                super.onRevMobSessionStarted()
                loadFullScreen()
                if (checkNeedToShowBanner()) {
                    loadBanner()
                }
            }
        })

        if (checkNeedToShowBanner()) {
            freeSpaceForBanner()
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Assumes the host context is an Activity; any other context would throw a
        // ClassCastException here.
        mActivity = context as Activity
    }

    /**
     * Creates the fullscreen ad on the UI thread. Its dismiss callback asks the server for the
     * next opponent, resuming the search that searchNextOpponent paused to show the ad. showAd
     * calls this again after each show so the next ad is preloaded.
     */
    private fun loadFullScreen() {
        if (mActivity != null) {
            mActivity!!.runOnUiThread {
                mRevMobFullScreen = mRevMobClient?.createFullscreen(mActivity,
                        object : RevMobAdsListener() {
                            override fun onRevMobAdDismissed() {
                                Timber.d("onRevMobAdDismissed")
                                rouletteBinder?.nextOpponent()
                            }
                        })
            }
        }
    }

    /**
     * The banner is reloaded on every resume for anonymous users, replacing any previous one.
     */
    override fun onResume() {
        super.onResume()
        if (checkNeedToShowBanner()) {
            loadBanner()
        }
    }

    /**
     * Converts dp margins to pixels with the screen density. For example, density 2.0 gives a 140
     * px bottom margin under the skip button and 100 px under the remote video, leaving room for
     * the banner at the bottom.
     */
    private fun freeSpaceForBanner() {
        val density = context.resources.displayMetrics.density
        val layoutParams = requireView().findViewById<FloatingActionButton>(R.id.skipOpponentButton).layoutParams
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            layoutParams.bottomMargin = Math.round(70 * density)
            requireView().findViewById<FloatingActionButton>(R.id.skipOpponentButton).setLayoutParams(layoutParams)
        }
        val layoutParamsVideo = requireView().findViewById<SurfaceViewRenderer>(R.id.remoteVideoView).layoutParams
        if (layoutParamsVideo is ViewGroup.MarginLayoutParams) {
            // All remote-video margins are zeroed first, so only the bottom margin remains after
            // the next line.
            layoutParamsVideo.setMargin(0)
            layoutParamsVideo.bottomMargin = Math.round(50 * density)
            requireView().findViewById<SurfaceViewRenderer>(R.id.remoteVideoView).setLayoutParams(layoutParamsVideo)
        }
        spaceForBannerFree = true
    }

    /**
     * Hides and releases the previous banner before preloading a new one, and empties the
     * container, so at most one banner sits in bannerContainer. Frees layout space on first use.
     */
    private fun loadBanner() {
        if (mActivity != null) {
            mActivity!!.runOnUiThread {
                mRevMobBanner?.hide()
                mRevMobBanner?.release()
                mRevMobBanner = mRevMobClient?.preLoadBanner(activity)
                requireView().findViewById<RelativeLayout>(R.id.bannerContainer).removeAllViews()
                requireView().findViewById<RelativeLayout>(R.id.bannerContainer).addView(mRevMobBanner)
                mRevMobBanner?.setAutoReload(true)
                mRevMobBanner?.show()
                if (!spaceForBannerFree) {
                    freeSpaceForBanner()
                }
            }
        }
    }

    /**
     * Ends the current match and does nothing when no opponent is set. The old peer connection is
     * released before the server is notified through notifyServer. A fresh connection is created
     * afterwards, so it is ready when the next match arrives.
     */
    private fun leaveRoulette(notifyServer: () -> Unit) {
        if (opponent != null) {
            opponent = null
            opponentId = null
            hideOpponentInfo()
            if (mActivity != null) {
                mActivity!!.runOnUiThread {
                    context.toast(getString(R.string.searching_next_opponent))
                    requireView().findViewById<SurfaceViewRenderer>(R.id.remoteVideoView).visibility = View.GONE
                }
            }
            disableVotingButtons()
            roulettePeerConnectionClient.releasePeerConnection()
            notifyServer()
            roulettePeerConnectionClient.createPeerConnection()
        }
    }

    private fun searchNextOpponent() {
        leaveRoulette {
            // The normal case (no ad due, or no fullscreen ad loaded yet) asks the server straight
            // away for the next opponent.
            if (!checkNeedToShowAd() || mRevMobFullScreen == null) {
                rouletteBinder?.nextOpponent()
            } else {
                // When an ad is due and loaded, the server is told to leave the roulette instead
                // of asking for the next opponent; searching resumes through nextOpponent when the
                // fullscreen ad is dismissed.
                rouletteBinder?.leaveRoulette()
                showAd()
            }
        }
    }

    /**
     * Shows the loaded ad and immediately preloads the next one. justWatchedAd blocks another ad
     * until onOpponentFound resets it.
     */
    private fun showAd() {
        mRevMobFullScreen?.show()
        loadFullScreen()
        justWatchedAd = true
        (activity as MainActivity).analyticsTracker.sendAdShown()
    }

    /**
     * Used when ICE drops while the network is up: the local side leaves the match and tells the
     * server the opponent lost connection.
     */
    private fun notifyOpponentLostConnection() {
        leaveRoulette {
            rouletteBinder?.opponentLostConnection()
        }
    }

    /**
     * Anonymous users see an ad when the call counter is 1, 4, 7, and so on. For example, after
     * the first match callsCount is 1 and 1 % 3 == 1, so an ad is due; at 2 or 3 it is not. A
     * just-watched ad suppresses it until the next match.
     */
    private fun checkNeedToShowAd() : Boolean {
        val me = userManager.getMe()
        return me != null && me.isAnonymous &&
                callsCount % 3 == 1 && !justWatchedAd
    }

    /**
     * A missing user (null) or a non-anonymous user never gets a banner.
     */
    private fun checkNeedToShowBanner() : Boolean {
        val me = userManager.getMe()
        return me != null && me.isAnonymous
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater?) {
        try {
            // Inflates through the activity's inflater rather than the parameter. The voting items
            // start hidden and appear only when a match or offline opponent is shown.
            activity.menuInflater.inflate(getMenuLayout(), menu)
            likeButton = menu.findItem(R.id.action_like)
            dislikeButton = menu.findItem(R.id.action_dislike)
            hideVotingButtons()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    @MenuRes
    private fun getMenuLayout(): Int {
        return if (Camera.getNumberOfCameras() > 1) {
            R.menu.fragment_main_roultte_several_cameras
        } else {
            R.menu.fragment_main_roulette_one_camera
        }
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_like -> {
                likeOpponent()
                true
            }
            R.id.action_dislike -> {
                dislikeOpponent()
                true
            }
            R.id.action_switch_camera -> {
                switchCamera()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }


    /**
     * Renderers must be initialized before the peer client receives them. Binding comes last, so
     * server events can only arrive once the client exists.
     */
    override fun onStart() {
        super.onStart()
        initRenderers()
        initAudioManager()
        initPeerConnectionClient()
        bindSocket()
    }


    private fun initAudioManager() {
        rtcAudioManager.init()
    }


    private fun bindSocket() {
        Timber.d("Binding socket")
        // The result arrives asynchronously in socketServiceConnection, which stores the binder
        // and starts it.
        NodeService.bindTo(this.activity, socketServiceConnection)
    }


    /**
     * Unbinding a connection that was never bound throws an IllegalArgumentException on Android,
     * so the socketBound flag guards the call.
     */
    private fun unbindSocket() {
        if (socketBound) {
            context.unbindService(socketServiceConnection)
        }
    }


    private fun initRenderers() {
        // Both renderers share one EGL context, released with them.
        val rootEglBase = EglBase.create().also { this.rootEglBase = it }
        requireView().findViewById<SurfaceViewRenderer>(R.id.remoteVideoView).init(rootEglBase.eglBaseContext, null)
        requireView().findViewById<SurfaceViewRenderer>(R.id.localVideoView).init(rootEglBase.eglBaseContext, null)
        // Only the local preview is mirrored, matching the front camera that isUsingFrontalCamera
        // starts with.
        requireView().findViewById<SurfaceViewRenderer>(R.id.localVideoView).setMirror(true)
        // Puts the small local preview surface above the remote video surface.
        requireView().findViewById<SurfaceViewRenderer>(R.id.localVideoView).setZOrderMediaOverlay(true)
    }


    private fun initPeerConnectionClient() {
        val localRenderer = requireView().findViewById<SurfaceViewRenderer>(R.id.localVideoView)
        val remoteRenderer = requireView().findViewById<SurfaceViewRenderer>(R.id.remoteVideoView)
        // Must run after initRenderers, because it hands over the renderers that were just bound
        // to the EGL context.
        roulettePeerConnectionClient = RoulettePeerConnectionClient(context, this, true, localRenderer, remoteRenderer)
    }


    /**
     * Pending vote requests are cancelled and the server is told this user leaves the roulette
     * before the socket is unbound. The peer connection, renderers and audio are then closed,
     * undoing what onStart set up.
     */
    override fun onStop() {
        super.onStop()
        dislikeSubscription?.unsubscribe()
        likeSubscription?.unsubscribe()
        rouletteBinder?.leaveRoulette()
        unbindSocket()
        roulettePeerConnectionClient.close()
        releaseRenderers()
        rtcAudioManager.close()
    }


    /**
     * Renderers are released before the EGL context they share.
     */
    private fun releaseRenderers() {
        requireView().findViewById<SurfaceViewRenderer>(R.id.localVideoView).release()
        requireView().findViewById<SurfaceViewRenderer>(R.id.remoteVideoView).release()
        rootEglBase?.release()
    }

    /**
     * Requires both an opponent and an auth token, otherwise nothing is sent. On a successful
     * response the like icon is highlighted. Errors are only logged. The subscription is kept so
     * onStop can cancel it.
     */
    private fun likeOpponent() {
        opponent?.let { opponent ->
            authManager.token?.let { token ->
                likeSubscription = RouletteService
                        .like(token, opponent.id)
                        .subscribe({ response: EmptyApiResponse ->
                            Timber.d("Like request response: %s", response)
                            if (response.isSuccess()) {
                                enableLikeButton()
                            }
                        }, { throwable: Throwable ->
                            Timber.e(throwable, "Error while liking opponent: %s", throwable.message)
                        })
            }
        }
    }

    private fun enableLikeButton() {
        if (mActivity != null) {
            mActivity!!.runOnUiThread {
                likeButton.icon = whiteThumbUpIcon
                dislikeButton.icon = darkBlueThumbDownIcon
            }
        }
    }

    private fun enableDislikeButton() {
        if (mActivity != null) {
            mActivity!!.runOnUiThread {
                likeButton.icon = darkBlueThumbUpIcon
                dislikeButton.icon = whiteThumbDownIcon
            }
        }
    }

    /**
     * Resets both icons to unselected and also hides the items, so the user cannot vote while no
     * opponent is set.
     */
    private fun disableVotingButtons() {
        if (mActivity != null) {
            mActivity!!.runOnUiThread {
                likeButton.icon = darkBlueThumbUpIcon
                dislikeButton.icon = darkBlueThumbDownIcon
            }
        }
        hideVotingButtons()
    }

    /**
     * Uses the onUiThread helper rather than mActivity, and swallows the failure when the menu
     * items are not yet initialized.
     */
    private fun hideVotingButtons() {
        onUiThread {
            try {
                likeButton.isVisible = false
                dislikeButton.isVisible = false
            } catch (e: Exception) {
                Timber.d("Error on hiding voting buttons")
                e.printStackTrace()
            }
        }
    }

    private fun showVotingButtons() {
        if (mActivity != null) {
            mActivity!!.runOnUiThread {
                try {
                    likeButton.isVisible = true
                    dislikeButton.isVisible = true
                } catch (e: Exception) {
                    Timber.d("Error on showing voting buttons")
                    e.printStackTrace()
                }
            }
        }
    }


    /**
     * Mirror of likeOpponent for the dislike endpoint; success highlights the dislike icon.
     */
    private fun dislikeOpponent() {
        opponent?.let { opponent ->
            authManager.token?.let { token ->
                dislikeSubscription = RouletteService
                        .dislike(token, opponent.id)
                        .subscribe({ response: EmptyApiResponse ->
                            Timber.d("Dislike request response: %s", response)
                            if (response.isSuccess()) {
                                enableDislikeButton()
                            }
                        }, { throwable: Throwable ->
                            Timber.e(throwable, "Error while disliking opponent : %s", throwable.message)
                        })
            }
        }
    }


    /**
     * The switch is toggled locally without checking the client's result, so the flag and the
     * mirroring assume every switch succeeds.
     */
    private fun switchCamera() {
        roulettePeerConnectionClient.switchCamera()
        isUsingFrontalCamera = !isUsingFrontalCamera
        requireView().findViewById<SurfaceViewRenderer>(R.id.localVideoView).setMirror(isUsingFrontalCamera)
    }


    /**
     * If no token exists yet, this re-runs itself after 500 ms on a new Timer thread until a token
     * appears. With a token, the socket is initialized before joining the roulette.
     */
    override fun onSocketConnected() {
        Timber.d("On socket connected")
        authManager.token?.let {
            initSocket(it)
            joinRoulette()
        }
        if (authManager.token == null) {
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    onSocketConnected()
                }
            }, 500)
        }
    }


    private fun initSocket(token: String) {
        rouletteBinder?.initSocket(token)
    }


    private fun joinRoulette() {
        rouletteBinder?.joinRoulette()
    }


    /**
     * Stores the match, then the initiator creates the offer while the other side waits for it in
     * onRemoteDescription. The call counter and ad flag are updated for checkNeedToShowAd.
     */
    override fun onOpponentFound(opponent: User, opponentRouletteId: String, initiator: Boolean, rating: String) {
        this.initiator = initiator
        roulettePeerConnectionClient.initiator = initiator
        this.opponent = opponent
        this.opponentId = opponentRouletteId

        showOpponentInfo(opponent, rating)

        if (initiator) {
            Timber.d("I am initiator, creating offer")
            roulettePeerConnectionClient.createOffer()

            (activity as MainActivity).analyticsTracker.sendConnectedToCall()
        }

        callsCount++
        justWatchedAd = false
        showVotingButtons()

        if (mActivity != null) {
            mActivity!!.runOnUiThread {
                requireView().findViewById<RelativeLayout>(R.id.opponentOfflineContainer).visibility = View.GONE
                requireView().findViewById<FloatingActionButton>(R.id.skipOpponentButton).alpha = 0.5f
                waitingForOpponentConnected = true
                // After 5000 ms the skip lock is lifted on the UI thread; the timer task skips the
                // update if the view was destroyed in between.
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        if (mActivity != null) {
                            mActivity!!.runOnUiThread {
                                waitingForOpponentConnected = false
                                requireView().findViewById<FloatingActionButton>(R.id.skipOpponentButton).alpha = 1.0f
                            }
                        }
                    }
                }, 5000)
            }
        }
    }

    /**
     * Shows an offline opponent card and sets opponent so voting works. opponentId is left
     * unchanged and no peer connection is started.
     */
    override fun onNeedToShowOffline(opponent: User, rating: String) {
        this.opponent = opponent
        if (mActivity != null) {
            mActivity!!.runOnUiThread {
                requireView().findViewById<RelativeLayout>(R.id.opponentOfflineContainer).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.opponentOfflineAvatar).loadUrl(opponent.avatar)
                requireView().findViewById<TextView>(R.id.opponentOfflineName).text =
                        "${opponent.firstName} ${opponent.lastName}"

                enableOpponentRating(rating)

                showVotingButtons()
                (activity as MainActivity).analyticsTracker.sendOfflineOpponentShown()
            }
        }
    }


    private fun showOpponentInfo(opponent: User, rating: String) {
        Timber.d("Opponent: %s", opponent)
        if (mActivity != null) {
            mActivity!!.runOnUiThread {
                showOpponentFoundMessage(opponent)
                enableOpponentRating(rating)
            }
        }
    }


    /**
     * The server rating string selects the icon state: "like" highlights like, "dislike"
     * highlights dislike. Any other value resets both icons and hides the items.
     */
    private fun enableOpponentRating(rating: String) {
        when (rating) {
            "like" -> {
                enableLikeButton()
            }
            "dislike" -> {
                enableDislikeButton()
            }
            else -> {
                disableVotingButtons()
            }
        }
    }


    /**
     * Resets the loading overlay to its searching state and clears the previous opponent's name
     * and avatar.
     */
    private fun showOpponentSearchMessageAndAnimation() {
        if (mActivity != null) {
            mActivity!!.runOnUiThread {
                requireView().findViewById<RelativeLayout>(R.id.loadingAnimationLayout).visibility = View.VISIBLE
                requireView().findViewById<GifImageView>(R.id.gifAnimationView).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.loadingHeader).text = getString(R.string.loading_opponent_header)
                requireView().findViewById<TextView>(R.id.loadingMsg).text = getString(R.string.loading_opponent_msg)
                requireView().findViewById<CircleImageView>(R.id.opponentImageView).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.opponentNameView).text = ""
                requireView().findViewById<TextView>(R.id.opponentNameView).visibility = View.GONE
            }
        }
    }


    /**
     * The GIF is made INVISIBLE rather than GONE, so its space stays reserved and the text does
     * not jump.
     */
    private fun showOpponentFoundMessage(opponent: User) {
        if (mActivity != null) {
            mActivity!!.runOnUiThread {
                requireView().findViewById<CircleImageView>(R.id.opponentImageView).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.opponentNameView).visibility = View.VISIBLE
                requireView().findViewById<CircleImageView>(R.id.opponentImageView).loadUrl(opponent.avatar)
                requireView().findViewById<TextView>(R.id.opponentNameView).text =
                        "${opponent.firstName} ${opponent.lastName}"
                requireView().findViewById<TextView>(R.id.loadingHeader).text = getString(R.string.found_opponent_header)
                requireView().findViewById<TextView>(R.id.loadingMsg).text = getString(R.string.found_opponent_msg)
                requireView().findViewById<GifImageView>(R.id.gifAnimationView).visibility = View.INVISIBLE
            }
        }
    }

    private fun hideLoadingMessageAndIndicator() {
        if (mActivity != null) {
            mActivity!!.runOnUiThread {
                requireView().findViewById<RelativeLayout>(R.id.loadingAnimationLayout).visibility = View.GONE
            }
        }
    }

    /**
     * Hides the loading overlay; exceptions from the nested call are ignored.
     */
    private fun hideOpponentInfo() {
        if (mActivity != null) {
            mActivity!!.runOnUiThread {
                try {
                    hideLoadingMessageAndIndicator()
                } catch (e: Exception) {
                }
            }
        }
    }


    /**
     * Messages for any roulette id other than the current one are logged and dropped. The
     * non-initiator answers after applying the remote offer, while the initiator only applies the
     * answer.
     */
    override fun onRemoteDescription(opponentRouletteId: String, sdp: SessionDescription) {
        Timber.d("On Remote Description")
        if (opponentRouletteId == opponentId) {
            roulettePeerConnectionClient.setRemoteDescription(sdp)
            if (!initiator) {
                roulettePeerConnectionClient.createAnswer()
            }
        } else {
            Timber.d("Current opponent id %s does not match received %s", opponentId, opponentRouletteId)
        }
    }


    override fun onRemoteIceCandidate(opponentRouletteId: String, candidate: IceCandidate) {
        // Same id filter as onRemoteDescription, so ICE candidates from a previous opponent are
        // never added to the new connection.
        if (opponentRouletteId == opponentId) {
            if (mActivity != null) {
                mActivity!!.runOnUiThread {
                    debugToast("Received ice candidate")
                }
            }
            roulettePeerConnectionClient.addRemoteIceCandidate(candidate)
        } else {
            Timber.d("Current opponent id %s does not match received %s", opponentId, opponentRouletteId)
        }
    }


    override fun onChannelClose() {
        Timber.e("Channel closing")
    }


    override fun onChannelError(description: String) {
        Timber.e("Channel error: %s", description)
    }


    /**
     * The server-initiated counterpart of leaveRoulette: the server already knows, so it is not
     * notified. The search animation is shown, the peer connection is recreated even when no
     * opponent was set, and an ad is shown if one is due.
     */
    override fun onOpponentLeft() {
        opponent = null
        opponentId = null
        hideOpponentInfo()
        if (mActivity != null) {
            mActivity!!.runOnUiThread {
                toast(getString(R.string.opponent_left))
                requireView().findViewById<SurfaceViewRenderer>(R.id.remoteVideoView).visibility = View.GONE
                if (checkNeedToShowBanner()) {
                    loadBanner()
                }
            }
        }
        disableVotingButtons()
        showOpponentSearchMessageAndAnimation()
        roulettePeerConnectionClient.releasePeerConnection()
        roulettePeerConnectionClient.createPeerConnection()
        if (checkNeedToShowAd()) {
            showAd()
        }
    }


    /**
     * Routes the local SDP by role: the initiator's description is sent as an offer, the other
     * side's as an answer.
     */
    override fun onLocalDescription(sdp: SessionDescription) {
        if (initiator) {
            rouletteBinder?.sendOfferSdp(sdp)
        } else {
            rouletteBinder?.sendAnswerSdp(sdp)
        }
    }


    override fun onIceCandidate(candidate: IceCandidate) {
        rouletteBinder?.sendLocalIceCandidate(candidate)
    }


    /**
     * The remote video becomes visible only once ICE connects; leaving or losing the opponent
     * hides it again.
     */
    override fun onIceConnected() {
        if (mActivity != null) {
            mActivity!!.runOnUiThread {
                debugToast("Ice connected")
                requireView().findViewById<SurfaceViewRenderer>(R.id.remoteVideoView).visibility = View.VISIBLE
            }
        }
    }


    /**
     * If the device still has network, the drop is blamed on the opponent and reported to the
     * server. Otherwise it is handled locally like the opponent leaving, and the host activity is
     * told the network was lost.
     */
    override fun onIceDisconnected() {
        if (mActivity != null) {
            mActivity!!.runOnUiThread {
                debugToast("Ice disconnected")
                if (networkAvailable) {
                    debugToast("Network available")
                    notifyOpponentLostConnection()
                } else {
                    debugToast("Network not available")
                    onOpponentLeft()
                    toast(getString(R.string.you_have_internet_connection_problem))
                    (activity as NetworkConnectivityListener).onNetworkLost()
                }
            }
        }
    }


    override fun onRatingChanged(newRating: Int) {
        (activity as RatingListener).onRatingChanged(newRating)
    }


    override fun onPeerConnectionClosed() {
        Timber.d("Peer connection closed")
    }


    override fun onPeerConnectionError(description: String) {
        Timber.e("Peer connection error: %s", description)
    }


    /**
     * On connect, the binder is stored, this fragment is registered for signaling events, and
     * start is called. Events are registered before start so no callback is missed.
     */
    private val socketServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, binder: IBinder?) {
            Timber.d("node service bound")
            socketBound = true
            rouletteBinder = binder as RouletteBinder
            rouletteBinder?.setSignalingEvents(this@RouletteFragment)
            rouletteBinder?.start()
        }


        override fun onServiceDisconnected(componentName: ComponentName?) {
            // Only the flag is cleared; the stale binder reference stays in rouletteBinder.
            socketBound = false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing mActivity makes every pending posted UI update skip its work.
        mActivity = null
    }

    /**
     * Implemented by the host activity to receive the user's updated rating from the server.
     */
    interface RatingListener {
        fun onRatingChanged(newRating: Int)
    }


    /**
     * Implemented by the host activity to react when a call drops because the device has no
     * network.
     */
    interface NetworkConnectivityListener {
        fun onNetworkLost()
    }
}

/*
 * Plays a local video full screen in landscape and, as playback reaches certain whole seconds,
 * sends matching command strings through Utils.sendData. A VideoViewModel holds the MediaPlayer
 * and publishes LiveData: size, buffer, status and controller visibility. init() observes these to
 * drive the seek bar, the play icon and the controller panel, and binds the player to the
 * SurfaceView whenever the surface changes. A coroutine polls the player position, moves the seek
 * bar, and calls setAction once per new whole second; setAction picks the command by that second
 * and by surfaceNo. onCreate must set surfaceNo and the window style before init() runs.
 */
package com.lordetor.rmcontrol.activity

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.lordetor.rmcontrol.tools.ByteUtils
import cn.com.heaton.blelibrary.ble.utils.ThreadUtils
import com.teltevan.solar.utils.BleUtil
import com.lordetor.myapplication.PlayerStatus
import com.lordetor.myapplication.VideoViewModel
import com.lordetor.rmcontrol.R
import com.lx.permission.LogUtil
import com.lordetor.rmcontrol.tools.ScreenUtils
import com.lordetor.rmcontrol.tools.Utils
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Full-screen player activity whose playback clock, not a timer, decides when each device command
 * is sent.
 */
class VideoActivity : AppCompatActivity() {

    /**
     * Read by the polling coroutine that updatePlayerProgress launches before init assigns this
     * field; that coroutine waits one second before its first read, so the field is set by then.
     */
    private lateinit var playerViewModel: VideoViewModel
    /**
     * Last player position, in milliseconds, seen by the poll loop; starting at -1 makes a first
     * reading of 0 count as a change.
     */
    private var currentPosition = -1
    /**
     * Last whole second handed to setAction; starting at -1 lets second 0 fire setAction(0) on the
     * first poll.
     */
    private var currentSecond = -1
    private var sendFlag = true;
    /**
     * Compared against "Z2RM" in setAction to choose between two command sets; it is always
     * assigned in onCreate before init() runs.
     */
    lateinit var surfaceNo: String;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uppercased with Locale.ROOT, so the comparison with "Z2RM" does not depend on the device
        // language.
        var surface = intent.getStringExtra("SURFACE_NO")?.uppercase(Locale.ROOT);
        if (surface != null) {
            surfaceNo = surface
            LogUtil.e(surfaceNo);
        }
        // If there is no extra, surfaceNo is the first four characters of the stored interface
        // number.
        if (!this::surfaceNo.isInitialized) {
            // take(4) returns the whole string when it is shorter than four characters.
            surfaceNo =
                Utils.getInstance().mOriginalInterfaceNo.take(4).uppercase(Locale.getDefault())
        }
        // Must come before setContentView: Android throws if a window feature is requested after
        // the content is set.
        setScreenStyle()
        setContentView(R.layout.activity_video)
        init()
    }

    /**
     * 页面样式设置
     */
    fun setScreenStyle() {
        //隐藏标题
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        // 强制为横屏
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        //隐藏状态
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        //保持屏幕常亮
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        //全屏
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = View.GONE
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            window.decorView.systemUiVisibility = uiOptions
        }

        //隐藏状态栏及虚拟按钮
        hideSystemUI()
    }

    /**
     * 初始化
     */
    private fun init() {
        // The loop starts here, but it suspends on its initial delay before touching
        // playerViewModel.
        updatePlayerProgress()
        // ViewModelProvider returns the same VideoViewModel after a configuration change, so the
        // MediaPlayer and its isInit flag outlive a rotated activity.
        playerViewModel = ViewModelProvider(this).get(VideoViewModel::class.java)
        playerViewModel.progressBarVisibility.observe(this) {
        }
        // The seek bar max is set to the duration in milliseconds, so its progress and the player
        // position share units. The resize is posted to the frame so it runs after the layout
        // pass.
        playerViewModel.videoResolution.observe(this) { size ->
            val seekbar = findViewById<AppCompatSeekBar>(R.id.seekBar)
            seekbar.max = playerViewModel.mediaPlayer.duration
            findViewById<FrameLayout>(R.id.playerFrame).post {
                resizePlayer(size.first, size.second)
            }
        }
        playerViewModel.controllerFrameVisibility.observe(this) {
            val controllerFrame = findViewById<LinearLayout>(R.id.controllerFrame)
            controllerFrame.visibility = it
        }
        playerViewModel.bufferPercent.observe(this) {
            val seekbar = findViewById<AppCompatSeekBar>(R.id.seekBar)
            // Converts a percentage to seek-bar units; e.g. 40 percent of a 200000 ms max gives 40
            // * 200000 / 100 = 80000.
            seekbar.secondaryProgress = it * seekbar.max / 100                    //Buffer 更新 SeekBar 第二进度

        }
        // Each status first makes the play button clickable again; only NotReady turns it off.
        // Playing and any other status show the pause icon.
        playerViewModel.playerStatus.observe(this) { status ->
            findViewById<ImageView>(R.id.ivPlay).isClickable = true
            when (status) {
                PlayerStatus.Paused -> {
                    //暂停状态
                    findViewById<ImageView>(R.id.ivPlay).setImageResource(R.drawable.svg_play) //播放图标
                }
                PlayerStatus.Complted -> {
                    //结束状态
                    findViewById<ImageView>(R.id.ivPlay).setImageResource(R.drawable.svg_replay) //重播图标
                }
                PlayerStatus.NotReady -> {
                    //未准备
                    findViewById<ImageView>(R.id.ivPlay).isClickable = false
                }
                else -> findViewById<ImageView>(R.id.ivPlay).setImageResource(R.drawable.svg_pause) //暂停图标
            }
        }

        // Registering the player as a lifecycle observer lets it receive this activity's lifecycle
        // events.
        lifecycle.addObserver(playerViewModel.mediaPlayer)
        // Tapping either the frame or the video shows or hides the controller panel.
        findViewById<FrameLayout>(R.id.playerFrame).setOnClickListener {
            playerViewModel.toggleControllerVisibility()
        }
        findViewById<SurfaceView>(R.id.surfaceView).setOnClickListener {
            playerViewModel.toggleControllerVisibility()
        }
        // Play/pause is delegated to the ViewModel; the icon then changes through the playerStatus
        // observer above.
        findViewById<ImageView>(R.id.ivPlay).setOnClickListener {
            sendFlag = false;
            TimeUnit.MILLISECONDS.sleep(300)
            playerViewModel.togglePlayerStatus()
        }

        // isInit is stored in the ViewModel, so after recreation the already loaded player only
        // resumes.
        if (playerViewModel.isInit) {       //只在首次启动时对播放器进行配置
            playerViewModel.isInit = false

            playerViewModel.loadVideo(this)

        } else {                            //如果非首次启动 只需要开始播放
            playerViewModel.mediaPlayer.start()
        }

            // The player is bound in surfaceChanged, which follows creation of each new surface,
            // including after the activity is recreated; create and destroy do nothing.
            findViewById<SurfaceView>(R.id.surfaceView).holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) = Unit
                override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                    playerViewModel.mediaPlayer.setDisplay(
                        holder
                    )
                    playerViewModel.mediaPlayer.setScreenOnWhilePlaying(true)
                }

            })

        // Progress values are milliseconds, because max was set to the video duration.
        findViewById<AppCompatSeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags seek. Programmatic progress updates from the polling loop have
                // fromUser false, so they don't cause a seek. Playback goes on once the seek
                // completes.
                if (fromUser) {
                    playerViewModel.playerSeekToProgress(progress)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // Only an Int tag of 0 turns looping on. Any other tag, including none, switches to single
        // playback and stores 0, so the next tap enables looping.
        findViewById<TextView>(R.id.tvIsLoop).setOnClickListener {
            if (it != null) {
                if (it.tag == 0) {
                    (it as TextView).text = "循环播放"
                    it.tag = 1;
                    playerViewModel.mediaPlayer.setLooping(true)
                } else {
                    (it as TextView).text = "单次播放"
                    it.tag = 0;
                    playerViewModel.mediaPlayer.setLooping(false)
                }
            }
        }
    }

    /**
     * 监听播放进度
     */
    private fun updatePlayerProgress() {
        // lifecycleScope runs on the main thread, so the loop may read and set views directly.
        lifecycleScope.launch {
            delay(1000L)
            // This loop polls the player four times a second for as long as lifecycleScope lives.
            // It ends only when the activity's lifecycle is destroyed.
            while (true) {
                // A paused or stalled player keeps the same position, so nothing below runs and no
                // command is repeated.
                if (currentPosition != playerViewModel.mediaPlayer.currentPosition) {
                    currentPosition = playerViewModel.mediaPlayer.currentPosition
                    findViewById<AppCompatSeekBar>(R.id.seekBar).progress =
                        currentPosition                //根据当前Position改变seekBar.progress
                    // Progress is in milliseconds, so integer division gives whole seconds; e.g.
                    // progress 32500 gives 32. setAction runs once each time the whole second
                    // changes; polling faster than once a second keeps a late poll from skipping one.
                    val second = findViewById<AppCompatSeekBar>(R.id.seekBar).progress / 1000
                    // A seek that jumps past a listed second skips its command, and seeking back
                    // onto one sends it again, because only a changed whole second is checked.
                    if (second != currentSecond) {
                        currentSecond = second
                        setAction(second)
                    }
                }
                delay(250L)
            }
        }
    }


    /**
     * 校验
     */
    private fun calcBytes(code: String?): ByteArray? {
        BleUtil.instance().bytes[0] = 0x6E.toByte()
        BleUtil.instance().bytes[1] = 0x01
        BleUtil.instance().bytes[2] = 0x00
        BleUtil.instance().bytes[3] = ByteUtils.hexStr2Bytes(code)[0]
        //校验位
        BleUtil.instance().bytes[4] = 0x00
        BleUtil.instance().totalByte = 0
        for (item in BleUtil.instance().bytes) {
            BleUtil.instance().totalByte = BleUtil.instance().totalByte + item
        }
        BleUtil.instance().bytes[4] = (BleUtil.instance().totalByte).toByte()
        return BleUtil.instance().bytes
    }


    /**
     * Maps a playback second to a command resource. The end command is sent with 0 as the first
     * argument; every other command uses 2. Each send runs off the main thread, so resource lookup
     * and transmission do not block the poll loop.
     */
    private fun setAction(time: Int) {
        LogUtil.e(time.toString() + "时间")
        // Each branch fires on one whole second of playback and queues one command on a background
        // thread through ThreadUtils. Seconds with no branch send nothing.
        when (time) {
            // Second 0 sends the same end command that the back key sends.
            0 -> {
                LogUtil.e("0秒 6e")
                ThreadUtils.submit {
                    //生成指令
                    if (surfaceNo == "Z2RM") {
                        LogUtil.e("我是z2rm")
                        Utils.getInstance().sendData(
                            0,
                            Utils.hexStringToBytes(getString(R.string.com_end))
                        )
                    } else {
                        Utils.getInstance().sendData(
                            0,
                            Utils.hexStringToBytes(getString(R.string.com_end))
                        )
                    }

                }
            }

            1 -> {
                LogUtil.e("1秒 31")
                ThreadUtils.submit {
                    //生成指令
                    if (surfaceNo == "Z2RM") {
                        LogUtil.e("我是z2rm")
                        Utils.getInstance().sendData(
                            2,
                            Utils.hexStringToBytes(getString(R.string.com_flat))
                        )
                    } else {
                        Utils.getInstance().sendData(
                            2,
                            Utils.hexStringToBytes(getString(R.string.com_flat))
                        )
                    }

                }
            }
            // At 32 s the two surfaces get different commands: Z2RM uses com_tv_return, others
            // com_m1_return.
            32 -> {
                LogUtil.e("32秒 2e")
                ThreadUtils.submit {
                    //生成指令
                    if (surfaceNo == "Z2RM") {
                        LogUtil.e("我是z2rm")
                        Utils.getInstance().sendData(
                            2,
                            Utils.hexStringToBytes(getString(R.string.com_tv_return))
                        )

                    } else {
                        Utils.getInstance().sendData(
                            2,
                            Utils.hexStringToBytes(
                                getString(R.string.com_m1_return)
                            )
                        )
                    }

                }
            }

            65 -> {
                LogUtil.e("65秒 59")
                ThreadUtils.submit {
                    //生成指令
                    if (surfaceNo == "Z2RM") {
                        LogUtil.e("我是z2rm2")
                        Utils.getInstance().sendData(
                            2,
                            Utils.hexStringToBytes(getString(R.string.com_lounge_return))
                        )

                    } else {
                        Utils.getInstance().sendData(
                            2,
                            Utils.hexStringToBytes(getString(R.string.com_lounge_return))
                        )
                    }

                }
            }
            104 -> {
                LogUtil.e("104秒 30")
                ThreadUtils.submit {
                    //生成指令
                    if (surfaceNo == "Z2RM") {
                        Utils.getInstance().sendData(
                            2,
                            Utils.hexStringToBytes(getString(R.string.com_snore_return))
                        )

                    } else {
                        Utils.getInstance().sendData(
                            2,
                            Utils.hexStringToBytes(
                                getString(R.string.com_m3_return)
                            )
                        )
                    }

                }
            }
            // Only non-Z2RM surfaces act here, so they receive com_m3_return at both 104 s and 105
            // s, while Z2RM gets com_snore_return once at 104 s.
            105 -> {
                LogUtil.e("105秒 30")
                ThreadUtils.submit {
                    //生成指令
                    if (surfaceNo != "Z2RM") {
                        Utils.getInstance().sendData(
                            2,
                            Utils.hexStringToBytes(
                                getString(R.string.com_m3_return)
                            )
                        )
                    }

                }
            }
            116 -> {
                LogUtil.e("116秒 45")
                ThreadUtils.submit {
                    //生成指令
                    if (surfaceNo == "Z2RM") {
                        Utils.getInstance().sendData(
                            2,
                            Utils.hexStringToBytes(getString(R.string.com_zg_return))
                        )

                    } else {
                        Utils.getInstance().sendData(
                            2,
                            Utils.hexStringToBytes(getString(R.string.com_zg_return))
                        )
                    }

                }
            }
            // Sent the same way for every surfaceNo, with no branch.
            155 -> {
                LogUtil.e("155秒 31")
                ThreadUtils.submit {
                    //生成指令
                    Utils.getInstance().sendData(
                        2,
                        Utils.hexStringToBytes(getString(R.string.com_flat))
                    )

                }
            }
            // For Z2RM two commands go out 150 ms apart; the sleep holds only the background
            // worker, not the UI.
            190 -> {
                LogUtil.e("190秒 48")
                ThreadUtils.submit {
                    //生成指令
                    if (surfaceNo == "Z2RM") {
                        Utils.getInstance().sendData(
                            2,
                            Utils.hexStringToBytes(getString(R.string.com_msg1_intensity_inc))
                        )
                        TimeUnit.MILLISECONDS.sleep(150)
                        Utils.getInstance().sendData(
                            2,
                            Utils.hexStringToBytes(getString(R.string.com_msg2_intensity_inc))
                        )

                    } else {
                        Utils.getInstance().sendData(
                            2,
                            Utils.hexStringToBytes(getString(R.string.com_msg_mode))
                        )
                    }

                }
            }
            // At 198, 208 and 216 s both surface types repeat com_msg_mode, about every 8 to 10
            // seconds.
            198 -> {
                LogUtil.e("198秒 48")
                ThreadUtils.submit {
                    //生成指令
                    if (surfaceNo == "Z2RM") {
                        Utils.getInstance().sendData(
                            2,
                            Utils.hexStringToBytes(getString(R.string.com_msg_mode))
                        )

                    } else {
                        Utils.getInstance().sendData(
                            2,
                            Utils.hexStringToBytes(getString(R.string.com_msg_mode))
                        )
                    }

                }
            }
            208 -> {
                LogUtil.e("208秒 48")
                ThreadUtils.submit {
                    //生成指令
                    if (surfaceNo == "Z2RM") {
                        Utils.getInstance().sendData(
                            2,
                            Utils.hexStringToBytes(getString(R.string.com_msg_mode))
                        )

                    } else {
                        Utils.getInstance().sendData(
                            2,
                            Utils.hexStringToBytes(getString(R.string.com_msg_mode))
                        )
                    }

                }
            }
            216 -> {
                LogUtil.e("216秒 48")
                ThreadUtils.submit {
                    //生成指令
                    if (surfaceNo == "Z2RM") {
                        Utils.getInstance().sendData(
                            2,
                            Utils.hexStringToBytes(getString(R.string.com_msg_mode))
                        )

                    } else {
                        Utils.getInstance().sendData(
                            2,
                            Utils.hexStringToBytes(getString(R.string.com_msg_mode))
                        )
                    }

                }
            }
            // Z2RM turns the message function off with com_msg_off; other surfaces get
            // com_msg_10min.
            225 -> {
                LogUtil.e("225秒 5f")
                ThreadUtils.submit {
                    //生成指令
                    if (surfaceNo == "Z2RM") {
                        Utils.getInstance().sendData(
                            2,
                            Utils.hexStringToBytes(getString(R.string.com_msg_off))
                        )

                    } else {
                        Utils.getInstance().sendData(
                            2,
                            Utils.hexStringToBytes(getString(R.string.com_msg_10min))
                        )
                    }

                }
            }
            232 -> {
                LogUtil.e("232秒 31")
                ThreadUtils.submit {
                    //生成指令
                    if (surfaceNo == "Z2RM") {
                        Utils.getInstance().sendData(
                            2,
                            Utils.hexStringToBytes(getString(R.string.com_flat))
                        )

                    } else {
                        Utils.getInstance().sendData(
                            2,
                            Utils.hexStringToBytes(getString(R.string.com_flat))
                        )
                    }

                }
            }
            // The last scripted second repeats the end command for every surface type.
            254 -> {
                LogUtil.e("254秒 6e")
                ThreadUtils.submit {
                    Utils.getInstance().sendData(
                        0,
                        Utils.hexStringToBytes(getString(R.string.com_end))
                    )
                }
            }
        }
    }

    /**
     * Skips the call when either video dimension is zero. Otherwise it sizes the SurfaceView to
     * the screen, one pixel short in width and height and centred; the video's own size does not
     * set the result.
     */
    internal fun resizePlayer(width: Int, height: Int) {      //视频尺寸变化时 调整SurfaceView的显示尺寸
        if (width == 0 || height == 0) return
        findViewById<SurfaceView>(R.id.surfaceView).layoutParams = FrameLayout.LayoutParams(
            ScreenUtils.getScreenSize(this)[0] - 1, ScreenUtils.getScreenSize(this)[1] - 1,
            Gravity.CENTER
        )
    }

    /**
     * Sticky immersive mode hides both bars and lets them reappear only briefly after a swipe from
     * the edge; the layout flags keep content from shifting when they do.
     */
    private fun hideSystemUI() {
        val decorView: View = window.decorView
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is released when the activity is destroyed for good; across a configuration
        // change the ViewModel keeps it for the new activity.
        if (!isChangingConfigurations) playerViewModel.mediaPlayer.release()
    }


    /**
     * 返回键监听
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Runs only on the first press, not on auto-repeat; the end command is sent directly on
        // this thread before the key goes to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            sendFlag = false;
            TimeUnit.MILLISECONDS.sleep(300)
            Utils.getInstance().sendData(
                0,
                Utils.hexStringToBytes(getString(R.string.com_end))
            )
            LogUtil.e("取消发送了")
        }
        return super.onKeyDown(keyCode, event)
    }

}

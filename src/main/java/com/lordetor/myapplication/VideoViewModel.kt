/*
 * Drives looping playback of a bundled raw video and exposes its state to a UI through LiveData.
 * loadVideo must run first: it sets the data source, wires the listeners and prepares
 * asynchronously, and the prepared callback hides the progress bar and starts playback. A seek
 * shows the bar again until the seek-complete listener restarts playback. Play/pause toggling
 * follows the status LiveData, and the controller frame hides itself three seconds after being
 * shown. onCleared releases the player, so no player calls may follow it.
 */
package com.lordetor.myapplication

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lordetor.rmcontrol.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VideoViewModel : ViewModel() {
    val mediaPlayer = VideoMediaPlayer()
    private val _progressBarVisibility = MutableLiveData<Int>(View.VISIBLE) // 播放进度条显示状态
    val progressBarVisibility: LiveData<Int> get() = _progressBarVisibility
    private val _videoResolution = MutableLiveData<Pair<Int, Int>>(Pair(0, 0)) // 视频宽高
    val videoResolution: LiveData<Pair<Int, Int>> get() = _videoResolution
    private val _controllerFrameVisibility = MutableLiveData<Int>(View.INVISIBLE) // 控制器显示状态
    val controllerFrameVisibility: MutableLiveData<Int> get() = _controllerFrameVisibility
    private val _bufferPercent = MutableLiveData<Int>(0) // 缓冲百分比
    val bufferPercent: LiveData<Int> get() = _bufferPercent
    private val _playerStatus = MutableLiveData<PlayerStatus>(PlayerStatus.NotReady) // 播放状态
    val playerStatus: LiveData<PlayerStatus> get() = _playerStatus
    /**
     * Marks the latest time the controller was shown, so an older pending hide can tell that it is
     * stale. Example: the controller is shown at 0 ms, hidden, then shown again at 2000 ms. The
     * first coroutine wakes at about 3000 ms, sees about 1000 ms elapsed and leaves the frame
     * visible. The second coroutine hides it at about 5000 ms.
     */
    private var controllerShowTime: Long = 0
    var isInit = true
    /**
     * 初始化播放器
     */
    fun loadVideo(context: Context) {
        val mp = this.mediaPlayer
        _playerStatus.value = PlayerStatus.NotReady
        // MediaPlayer accepts setDataSource only in the idle state, so calling loadVideo twice on
        // this player throws.
        mp.setDataSource(context, Uri.parse("android.resource://" + context.packageName + "/" + R.raw.ind_fire))
        //准备播放完成监听器
        mp.setOnPreparedListener {
            _progressBarVisibility.value = View.INVISIBLE
            mp.isLooping = true
            mp.start()
            _playerStatus.value = PlayerStatus.Playing
        }
        //设置视频图像大小监听器
        mp.setOnVideoSizeChangedListener(object : MediaPlayer.OnVideoSizeChangedListener {
            override fun onVideoSizeChanged(mp: MediaPlayer, width: Int, height: Int) {
                _videoResolution.value =  Pair(width, height)
            }
        })
        //播放完成监听器
        mp.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer) {
                _playerStatus.value = PlayerStatus.Complted
            }
        })
        //seek结束监听器
        mp.setOnSeekCompleteListener(object : MediaPlayer.OnSeekCompleteListener {
            override fun onSeekComplete(mp: MediaPlayer) {
                // Restarts playback after every seek, even if the player was paused before the
                // seek.
                mediaPlayer.start()
                _playerStatus.value = PlayerStatus.Playing
                _progressBarVisibility.value = View.INVISIBLE
            }
        })
        mp.prepareAsync()
    }


    /**
     * 切换控制器可见性状态
     */
    fun toggleControllerVisibility(){
        // Any value other than INVISIBLE, including null, counts as shown and hides the frame.
        if (_controllerFrameVisibility.value != View.INVISIBLE){
            _controllerFrameVisibility.value = View.INVISIBLE
        }else{
            _controllerFrameVisibility.value = View.VISIBLE
            controllerShowTime = System.currentTimeMillis()
            //3s之后消失
            viewModelScope.launch {
                delay(3000)
                if (System.currentTimeMillis() - controllerShowTime > 3000) {
                    _controllerFrameVisibility.value = View.INVISIBLE
                }
            }
        }
    }

    /**
     * 滚动条进度
     */
     fun playerSeekToProgress(progress:Int){
            _progressBarVisibility.value = View.VISIBLE
            mediaPlayer.seekTo(progress)
     }

    /**
     * 切换播放状态
     */
    fun togglePlayerStatus(){
        // NotReady and null fall to the empty branch, so toggling before preparation finishes does
        // nothing.
        when(_playerStatus.value){
            PlayerStatus.Playing -> {
                mediaPlayer.pausePlayer()
                _playerStatus.value = PlayerStatus.Paused
            }
            PlayerStatus.Paused -> {
                mediaPlayer.start()
                _playerStatus.value = PlayerStatus.Playing
            }
            // With looping set in the prepared listener this state is rarely reached; start()
            // after completion plays from the beginning.
            PlayerStatus.Complted -> {
                mediaPlayer.start()
                _playerStatus.value = PlayerStatus.Playing
            }
            else->{}
        }
    }

    override fun onCleared() {
        Log.e("alex","onCleared")
        super.onCleared()
        // The release runs after super.onCleared(), and the player must not be touched afterward.
        mediaPlayer.release()
    }
}

/*
 * Plays a video from a URL or an asset path in a full-screen SurfaceView that native code drives
 * through a handle. It tracks the player's actual state alongside the state the caller asked for.
 * This is needed because play() and pause() may arrive before the surface or the player is ready.
 * The player is only opened once a surface exists and a URL is set, and onPrepared then honours
 * any pending play request. Completion, errors and surface loss report back to native code through
 * the handle. An optional caption TextView sits at the bottom of the screen.
 */
package com.g5e;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

@SuppressLint("ViewConstructor")
public class KDNativeVideoWindow extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
  /**
   * The MediaPlayer is not created here. It waits for surfaceCreated, which this holder callback
   * registration makes possible.
   */
  public KDNativeVideoWindow(KDNativeContext _context, long _nativeHandle)
  {
    super(_context.getActivity());
    setFocusableInTouchMode(true);

    setZOrderMediaOverlay(true); //^ place surface above the window's main surface

    m_NativeContext = _context;
    m_NativeHandle = _nativeHandle;

    SurfaceHolder holder = getHolder();
    holder.addCallback(this);

    //^ init default state for player
    mCurrentState = STATE_IDLE;
    mTargetState  = STATE_IDLE;
  }

  /**
   * Throws an Error on a second call. It adds the caption if one already exists, and takes focus
   * so key and touch events reach this view.
   */
  public void realize()
  {
    if(null!=getParent())
      throw new Error( "Window already realized" );

    Activity activity = (Activity) getContext();
    activity.addContentView( this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER) );
    realizeText();

    requestFocus();
  }

  /**
   * Called from both realize and setText, so the caption is attached by whichever of the two runs
   * second.
   */
  private void realizeText()
  {
    if( null!=getParent() && null!=m_TextView )
    {
      //^ m_TextView can be initialized after realizing
      Activity activity = (Activity) getContext();
      activity.addContentView( m_TextView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM) );
    }
  }

  public void destroy()
  {
    // Cleared first so that release below, and any finish notification still queued by stop, skip
    // the native call.
    m_NativeHandle = 0;

    if(null!=getParent())
    {
      if(null!=m_TextView)
      {
        ((ViewGroup) m_TextView.getParent()).removeView(m_TextView);
      }
      ((ViewGroup) getParent()).removeView(this);
    }

    release(true);
  }

  public String getURL()
  {
    return m_URL;
  }

  /**
   * An unchanged URL does nothing. Otherwise the URL is reopened, or stored until surfaceCreated
   * if there is no surface yet. The target state survives the reopen, so an earlier play() still
   * starts the new video once it is prepared.
   */
  public void setURL( String _url )
  {
    if ( ! m_URL.equals( _url ) )
    {
      m_URL = _url;
      openVideo();
      requestLayout();
      invalidate();
    }
  }

  public String getText()
  {
    return null == m_TextView ? null : m_TextView.getText().toString();
  }

  public void setText( String _text )
  {
    // Empty text with no caption creates nothing. Once the caption exists it is kept, and empty
    // text only blanks it.
    if ( null == m_TextView )
    {
      if ( _text.isEmpty() )
      {
        return;
      }

      m_TextView = new TextView( getContext() );
      m_TextView.setGravity(Gravity.CENTER);
      m_TextView.setTextColor(Color.WHITE);
      m_TextView.setTypeface(null, Typeface.BOLD);
      // Tablet displays get 32 sp text, all others 18 sp.
      m_TextView.setTextSize( KDUtils.isTabletDisplay( getContext() ) ? 32 : 18 );
      m_TextView.setShadowLayer(2, 0, 0, Color.BLACK);
      realizeText();
    }

    m_TextView.setText(_text);
  }

  public int getPlaybackTime()
  {
    return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
  }

  /**
   * Playback starts at once only when the player is prepared, paused or completed. Otherwise only
   * the wish is recorded, and onPrepared acts on it.
   */
  public void play()
  {
    if( isInPlaybackState() )
    {
      mMediaPlayer.start();
      mCurrentState = STATE_PLAYING;
    }
    mTargetState = STATE_PLAYING;
  }

  /**
   * Releases the player and clears the target, then posts the finish notice. The handle is read
   * when the runnable runs, so a destroy in between suppresses the notice.
   */
  public void stop()
  {
    release( true );

    KDNativeContext.dispatchMainQueue.post
    (
      new Runnable()
      {
        public void run()
        {
          if( 0 != m_NativeHandle )
          {
            KDNativeVideoWindow.kdHandlePlaybackFinished(m_NativeHandle);
          }
        }
      }
    );
  }

  public void pause()
  {
    if( isPlaying() )
    {
      mMediaPlayer.pause();
      mCurrentState = STATE_PAUSED;
    }
    // Set even when not yet playing, so a later onPrepared does not start playback on its own.
    mTargetState = STATE_PAUSED;
  }

  public boolean isPlaying()
  {
    return isInPlaybackState() && mMediaPlayer.isPlaying();
  }

  private void openVideo()
  {
    // Without a surface nothing is opened; surfaceCreated calls this again.
    if( null == mSurfaceHolder ) return; //^ not ready yet

    // Passing false keeps mTargetState, so a pending play request outlives the reopen.
    release( false );
    try
    {
      mMediaPlayer = new MediaPlayer();
      mMediaPlayer.setOnPreparedListener(this);
      mMediaPlayer.setOnVideoSizeChangedListener(this);
      mMediaPlayer.setOnCompletionListener(this);
      mMediaPlayer.setOnErrorListener(this);

      //^ URLs with a scheme go to the player, anything else is an asset path
      if ( m_URL.indexOf(":") >= 0 )
      {
        mMediaPlayer.setDataSource( getContext(), Uri.parse( m_URL ) );
      }
      else
      {
        AssetFileDescriptor fd = m_NativeContext.openAssetFd( m_URL );

        try
        {
          mMediaPlayer.setDataSource( fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength() );
        } finally
        {
          // The descriptor is closed whether or not setDataSource succeeds.
          fd.close();
        }
      }

      mMediaPlayer.setDisplay( mSurfaceHolder );
      mMediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
      mMediaPlayer.setScreenOnWhilePlaying( true );
      mMediaPlayer.prepareAsync();

      // we don't set the target state here either, but preserve the
      // target state that was there before.
      mCurrentState = STATE_PREPARING;
    }
    catch( Throwable t )
    {
      Log.w( "KDVideoWindow", "Unable to open '" + m_URL + "', " + t.toString() );
      // Any failure while opening is reported like a player error: the state becomes STATE_ERROR
      // and native code is notified.
      onError( mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0 );
    }
  }

  private void release( boolean cleartargetstate )
  {
    if( null != mMediaPlayer )
    {
      mMediaPlayer.reset();
      mMediaPlayer.release();
      mMediaPlayer = null;

      mCurrentState = STATE_IDLE;
      // Only stop and destroy clear the target; a reopen keeps it.
      if( cleartargetstate )
      {
        mTargetState  = STATE_IDLE;
      }
    }
  }

  private boolean isInPlaybackState()
  {
    // True only in the prepared, playing, paused and completed states.
    return (mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING);
  }

  //^ MediaPlayer.OnVideoSizeChangedListener
  @Override
  public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
  {
    // A zero width or height leaves the holder size alone. A real size fixes the buffer size and
    // remeasures, so onMeasure applies the new aspect ratio.
    mVideoWidth = mp.getVideoWidth();
    mVideoHeight = mp.getVideoHeight();

    if (mVideoWidth != 0 && mVideoHeight != 0)
    {
      getHolder().setFixedSize(mVideoWidth, mVideoHeight);
      requestLayout();
    }
  }

  //^ MediaPlayer.OnPreparedListener
  @Override
  public void onPrepared(MediaPlayer mp)
  {
    mCurrentState = STATE_PREPARED;

    // Starts playback asked for while the player was still preparing.
    if (mTargetState == STATE_PLAYING)
      play();
  }

  //^ MediaPlayer.OnCompletionListener
  @Override
  public void onCompletion(MediaPlayer mp)
  {
    // Both states are set to completed so nothing restarts by itself. Native code is told directly
    // here, while stop posts the notice instead.
    mCurrentState = STATE_PLAYBACK_COMPLETED;
    mTargetState  = STATE_PLAYBACK_COMPLETED;

    if( 0 != m_NativeHandle )
    {
      kdHandlePlaybackFinished(m_NativeHandle);
    }
  }

  //^ MediaPlayer.OnErrorListener
  @Override
  public boolean onError(MediaPlayer mp, int framework_err, int impl_err)
  {
    mCurrentState = STATE_ERROR;
    mTargetState  = STATE_ERROR;

    if( 0 != m_NativeHandle )
    {
      kdHandleError(m_NativeHandle);
    }

    // Returning true marks the error as handled, so the player does not go on to call
    // onCompletion.
    return true;
  }

  //^ SurfaceHolder.Callback
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
  {
    boolean isValidState = (mTargetState == STATE_PLAYING);
    // Playback resumes only when the surface already matches the fixed video size, that is, after
    // setFixedSize from onVideoSizeChanged has taken effect.
    boolean hasValidSize = (mVideoWidth == w && mVideoHeight == h);
    if (mMediaPlayer != null && isValidState && hasValidSize)
    {
      play();
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder)
  {
    //^ surface already created by this point
    mSurfaceHolder = holder;
    openVideo();
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder)
  {
    //^ after we return from this we can't use the surface any more
    mSurfaceHolder = null;

    //^ playback can't continue without a surface, so stop and report it finished
    stop();
  }

  /**
   * The video is scaled uniformly to fit the space it is offered. For example, 1280x720 in
   * 1920x1200 gives kX 1.5 and kY 1.67, so kMin is 1.5 and the result is 1920x1080. For 1800x1000
   * in the same space, kMin is 1.067 and snaps to 1, keeping 1800x1000. Downscaling always
   * applies.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int width  = getDefaultSize(mVideoWidth,  widthMeasureSpec);
    int height = getDefaultSize(mVideoHeight, heightMeasureSpec);

    if (mVideoWidth > 0 && mVideoHeight > 0)
    {
      float kX = (float) width  / (float) mVideoWidth;
      float kY = (float) height / (float) mVideoHeight;
      float kMin = Math.min(kX, kY);

      //^ keep native size instead of upscaling by less than 10%
      if(kMin > 1 && kMin < 1.1f)
        kMin = 1;

      width  = (int) (mVideoWidth  * kMin);
      height = (int) (mVideoHeight * kMin);
    }

    setMeasuredDimension(width, height);
  }

  @Override
  public void onWindowFocusChanged( boolean hasWindowFocus )
  {
    // Losing focus records whether the video was playing and pauses it. Regaining focus resumes
    // only if that flag is set.
    if ( !hasWindowFocus )
    {
      m_WasPlayingWhenFocusLost = isPlaying();
      if( m_WasPlayingWhenFocusLost )
      {
        pause();
      }
    }
    else if ( m_WasPlayingWhenFocusLost )
    {
      play();
    }

    super.onWindowFocusChanged( hasWindowFocus );
  }

  /**
   * Keys and touches go to native code with the current handle, which is 0 after destroy.
   */
  @Override
  public boolean onKeyDown( int keyCode, KeyEvent event )
  {
    //^ forward key events to native code
    return KDNativeWindow.nativeOnKeyEvent( m_NativeHandle, event.getAction(), event.getKeyCode(), event );
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    //^ forward touch events to native code
    return KDNativeWindow.nativeOnPointerEvent( m_NativeHandle, event );
  }

  static native void kdHandlePlaybackFinished( long nativeHandle );
  static native void kdHandleError( long nativeHandle );

  /**
   * Zero means native code no longer listens; set to 0 by destroy.
   */
  protected long m_NativeHandle;
  protected KDNativeContext m_NativeContext;
  /**
   * Starts empty, so the first setURL with any other value opens a video.
   */
  protected String m_URL = "";
  protected TextView m_TextView;
  protected boolean m_WasPlayingWhenFocusLost;

  //^ all possible internal states
  private static final int STATE_ERROR              = -1;
  private static final int STATE_IDLE               =  0;
  private static final int STATE_PREPARING          =  1;
  private static final int STATE_PREPARED           =  2;
  private static final int STATE_PLAYING            =  3;
  private static final int STATE_PAUSED             =  4;
  private static final int STATE_PLAYBACK_COMPLETED =  5;

  /**
   * Zero until the player reports a size; onMeasure treats zero as unknown.
   */
  private int mVideoWidth;
  private int mVideoHeight;
  private SurfaceHolder mSurfaceHolder;
  private MediaPlayer mMediaPlayer;
  /**
   * mCurrentState is what the player is doing; mTargetState is what the caller last asked for.
   */
  private int mCurrentState;
  private int mTargetState;
}

/*
 * Shows web content as an overlay window controlled by native code through a handle. It is
 * optionally wrapped in a semi-transparent RelativeLayout backdrop with percentage margins and a
 * close button. Page start, finish and error events, link loads, close and back presses, and
 * script results are all forwarded to native code. realize attaches the outermost view, either as
 * an application panel window for a NativeActivity or as a content view. destroy detaches it, and
 * the base WebView is torn down on detach, or directly if the view never got a window. Splash
 * readiness waits for the first real draw, which is held back for one second on xpromo pages.
 */
package com.g5e;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class KDNativeWebWindow extends WebView implements KDActivity.SplashDelayer
{
  /**
   * Enables DOM storage and JavaScript, and disables file-URL cross access from Jelly Bean on. It
   * routes client callbacks to the native handle and exposes this object to page scripts as
   * "external".
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public KDNativeWebWindow(Context _context)
  {
    super(_context);
    setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
    {
      // Below Jelly Bean MR1 the background is made fully transparent.
      setBackgroundColor(0x0);
    }

    WebSettings settings = getSettings();
    settings.setDomStorageEnabled(true);
    // The database directory is the parent folder of the app's "web" database path.
    settings.setDatabasePath(_context.getDatabasePath("web").getParent());
    settings.setJavaScriptEnabled(true);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    {
      settings.setAllowFileAccessFromFileURLs(false);
      settings.setAllowUniversalAccessFromFileURLs(false);
    }

    if(KDUtils.isTabletDisplay(_context))
    {
      //^ report as a tablet to the loaded pages
      String userAgent = settings.getUserAgentString();
      // The regex "\\)" matches the first ')' and the replacement's "\\)" writes a literal ')'.
      // The suffix is therefore inserted just before the first closing parenthesis.
      settings.setUserAgentString(userAgent.replaceFirst("\\)", " like Xoom\\)"));
    }

    setWebViewClient
    (
      new WebViewClient()
      {
        @Override
        public void onPageStarted( WebView view, String url, Bitmap favicon )
        {
          handlePageStarted(m_NativeHandle);
        }

        @Override
        public void onPageFinished( WebView view, String url )
        {
          handlePageFinished(m_NativeHandle);
        }

        public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
        {
          handleReceivedError(m_NativeHandle);
        }

        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url )
        {
          // When native code returns true the navigation is consumed; otherwise the WebView loads
          // the URL itself.
          if(handleUrlLoad(m_NativeHandle, url)) return true;

          return false;
        }
      }
    );
    addJavascriptInterface(this, "external");
  }

  /**
   * Without the backdrop constructor, m_Background stays this, so realize and destroy act on the
   * WebView alone.
   */
  public KDNativeWebWindow(Context _context, long _nativeHandle)
  {
    this(_context);
    m_NativeHandle = _nativeHandle;
  }

  public KDNativeWebWindow(Context _context, long _nativeHandle, int _marginpercent, String _closebuttonurl)
  {
    this(_context, _nativeHandle);

    DisplayMetrics dm = KDUtils.getDisplayMetrics(_context);

    m_Background = new Background(_context);

    RelativeLayout.LayoutParams args = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    // Each margin is half the percentage. On a 1080-pixel-tall display with 10%, that is
    // 1080*10/200 = 54 pixels top and 54 bottom, 10% in total.
    args.bottomMargin = args.topMargin = (dm.heightPixels * _marginpercent) / 200;
    args.rightMargin = args.leftMargin = (dm.widthPixels * _marginpercent) / 200;
    ((ViewGroup) m_Background).addView(this, args);

    m_CloseButtonURL = _closebuttonurl;
    // An empty close URL counts as no close button.
    if ( null != m_CloseButtonURL && m_CloseButtonURL.isEmpty() )
    {
      m_CloseButtonURL = null;
    }

    if ( null != m_CloseButtonURL )
    {
      if ( null == m_CloseButtonImage )
      {
        // Fetched once at the rounded density and shared by all windows through the static field.
        m_CloseButtonImage = getClosePng( Math.round( dm.density ) );
      }

      ImageButton imageButton = new ImageButton( getContext() );
      imageButton.setImageBitmap( m_CloseButtonImage );
      imageButton.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
      imageButton.setBackgroundDrawable(null);
      imageButton.setPadding(0, 0, 0, 0);
      imageButton.setFocusable(false);
      imageButton.setOnClickListener
      (
        new View.OnClickListener()
        {
          @Override
          public void onClick( View v )
          {
            handleUrlLoad( m_NativeHandle, m_CloseButtonURL );
          }
        }
      );

      // Copies the WebView's margins, then fixes the size at 32 dp.
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) args);
      params.width = params.height = Math.round( 32 * dm.density );

      if ( 0 != _marginpercent )
      {
        //^ extend over margin so outside edge coincides with webview
        params.leftMargin -= params.width / 2;
        params.topMargin  -= params.height / 2;
        params.rightMargin -= params.width / 2;
        params.bottomMargin -= params.height / 2;
      }

      //^ put at upper left position
      params.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
      ((ViewGroup) m_Background).addView( imageButton, params );
    }
  }

  /**
   * Throws an Error if the backdrop already has a parent. For a NativeActivity it copies the decor
   * view's system UI flags and adds a transparent full-screen panel through the WindowManager.
   * Otherwise it adds a filling content view.
   */
  public void realize()
  {
    if( null != m_Background.getParent() )
      throw new Error( "Window already realized" );

    Activity activity = (Activity) getContext();
    if(activity instanceof android.app.NativeActivity)
    {
      m_Background.setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
      activity.getWindowManager().addView(m_Background,new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
        WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSPARENT));
    } else
      activity.addContentView( m_Background, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.FILL) );

    requestFocus();
  }

  @Override
  public void destroy()
  {
    //^ a window that was never attached gets no detach to destroy its WebView (see onDetachedFromWindow)
    boolean attached = null != getWindowToken();
    m_NativeHandle = 0;
    //^ hide the soft keyboard if this view holds the focus
    if( hasFocus() )
    {
      InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(getWindowToken(), 0, null);
    }
    Activity activity = (Activity) getContext();
    if(activity instanceof android.app.NativeActivity)
    {
      // A view added through the WindowManager has a window token but no ViewGroup parent, so each
      // branch tests what its own realize path set.
      IBinder parent = m_Background.getWindowToken();
      if ( null != parent )
      {
        activity.getWindowManager().removeView( m_Background );
      }
    } else
    {
      ViewGroup parent = (ViewGroup) m_Background.getParent();
      if( null != parent )
      {
        parent.removeView( m_Background );
      }
    }
    //^ not ready to show again until drawn
    m_IsRealized = false;
    // An attached view reaches super.destroy through onDetachedFromWindow once it is removed
    // above.
    if( !attached )
      super.destroy();
  }

  /**
   * Runs on any detach, not only one caused by destroy.
   */
  @Override
  protected void onDetachedFromWindow()
  {
    //^ run base WebView destroy only once the view is detached from the window
    super.onDetachedFromWindow();
    super.destroy();
  }

  public boolean setScrollingEnabled( boolean _enabled )
  {
    setHorizontalScrollBarEnabled( _enabled );
    setVerticalScrollBarEnabled( _enabled );
    setOverScrollMode( _enabled ? View.OVER_SCROLL_IF_CONTENT_SCROLLS : View.OVER_SCROLL_NEVER );
    // Returns the argument itself, which callers can use as the new setting.
    return _enabled; // WebView has no 'isScrollingEnabled'
  }

  public void loadHtml( final String _html )
  {
    // A page linking to ui:close with no configured close URL makes the back key report
    // "ui:close".
    if ( null == m_CloseButtonURL && _html.contains( "href='ui:close'" ) )
    {
      m_CloseButtonURL = "ui:close";
    }

    if ("Amazon".equals(Build.MANUFACTURER) && "saturn".equals(Build.BOARD) )
    {
      // One device model, matched by manufacturer and board, is switched to software rendering.
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    // Uri.encode percent-encodes the markup so characters such as '#' and '%' survive loadData.
    loadData( Uri.encode(_html), "text/html;charset=UTF-8", null );
  }

  /**
   * Before KitKat it loads a javascript: URL that evals the escaped code; with a callback, the
   * result or null on an exception reaches external.onScriptResult. From KitKat on,
   * evaluateJavascript delivers the value to onScriptResult. A callback of 0 means no result is
   * wanted.
   */
  @TargetApi(Build.VERSION_CODES.KITKAT)
  public void runScript( final String _code, final long _nativeCallback ) throws InterruptedException
  {
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
    {
      StringBuilder sb = new StringBuilder();

      sb.append( "javascript:" );

      if ( 0 != _nativeCallback )
      {
        sb.append( "try{external.onScriptResult(" + _nativeCallback + ", " );
      }

      //^ embed the script in a single-quoted string: escape backslashes, quotes
      //  and line breaks, so eval gets the script's own lines
      sb.append( "eval('" );
      // Backslashes are escaped first so the escapes added by the later replacements are not
      // doubled. For example, a='x' becomes a=\'x\'.
      sb.append( _code.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("'", "\\'") );
      sb.append( "')" );

      if ( 0 != _nativeCallback )
      {
        sb.append( ");}catch(e){console.log(e);external.onScriptResult(" + _nativeCallback + ", null);}" );
      }

      // Calling super skips this class's loadUrl, so the xpromo flag is left untouched.
      super.loadUrl( sb.toString() );
    } else
    {
      ValueCallback<String> callback = (_nativeCallback != 0) ? new ValueCallback<String>() {
         @Override
         public void onReceiveValue(String value) {
             onScriptResult(_nativeCallback, value);
         }
       } : null;

      evaluateJavascript(_code, callback);
    }
  }

  @Override
  public void loadUrl( String _url )
  {
    if(null!=_url)
    {
      //^ xpromo page loaded before the first draw: delay drawing (see onDraw)
      m_IsXPHackNeeded = (!m_IsRealized && Pattern.matches(".*xpromo/.*\\.html$", _url)) ? 1L : 0L;
    }
    super.loadUrl( _url );
  }

  @Override
  public boolean onKeyDown( int keyCode, KeyEvent event )
  {
    //^ swallow back press, it is handled in onKeyUp
    if(keyCode == KeyEvent.KEYCODE_BACK)
      return true;

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp( int keyCode, KeyEvent event )
  {
    if(keyCode == KeyEvent.KEYCODE_BACK)
    {
      //^ back acts like the close button if there is one, otherwise reports 'ui:back'
      return handleUrlLoad( m_NativeHandle, m_CloseButtonURL != null ? m_CloseButtonURL : "ui:back" );
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  protected void onDraw( Canvas canvas )
  {
    // 0 is off, 1 is armed, and any other value is the time of the first draw. During that second
    // nothing is drawn and m_IsRealized stays false, so isReadyToShow stays false too.
    if(0 != m_IsXPHackNeeded)
    {
      //^ hack: init xpromo time on first draw following loadUrl
      if(1 == m_IsXPHackNeeded) m_IsXPHackNeeded = System.currentTimeMillis();

      //^ hack: skip drawing and keep invalidating for a full second
      if(System.currentTimeMillis() - m_IsXPHackNeeded < 1000)
      {
        invalidate();
        return;
      }
      //^ process next draw normal (i.e. stop hack)
      m_IsXPHackNeeded = 0;
    }
    m_IsRealized = true;

    super.onDraw(canvas);
  }

  /**
   * Requires a settled layout, visibility and at least one completed draw.
   */
  public boolean isReadyToShow()
  {
    return !isLayoutRequested() && isShown() && m_IsRealized;
  }

  /**
   * Pages call this as external.notify.
   */
  @JavascriptInterface
  public native void notify( String data );

  /**
   * Called from page script on the pre-KitKat path, and from Java on the evaluateJavascript path.
   */
  @JavascriptInterface
  public native void onScriptResult( long nativeCallback, String result );

  static native Bitmap getClosePng( int density ); //static, not passing in 'this'
  static native void handlePageStarted( long nativeHandle );
  static native void handlePageFinished( long nativeHandle );
  static native void handleReceivedError( long nativeHandle );
  static native boolean handleUrlLoad( long nativeHandle, String url );

  protected long m_NativeHandle;
  protected boolean m_IsRealized;
  /**
   * Holds a state flag or a timestamp in milliseconds, as onDraw reads it.
   */
  protected long m_IsXPHackNeeded;
  protected String m_CloseButtonURL;

  /**
   * Points to the backdrop when one is built; otherwise to the WebView itself.
   */
  protected View m_Background = this;
  private static Bitmap m_CloseButtonImage;

  /**
   * A translucent backdrop that absorbs taps outside the WebView and reports readiness from its
   * children.
   */
  private static class Background extends RelativeLayout implements KDActivity.SplashDelayer
  {
    public Background( Context _context )
    {
      super( _context );

      //^ semi-transparent backdrop around the webview
      setBackgroundColor( 0xBF000000 );

      setClickable(true); //^ consume touches on the backdrop
    }

    @Override
    public boolean isReadyToShow()
    {
      // The ImageButton is not a SplashDelayer, so in effect only the WebView decides readiness.
      for( int i = 0 ; i != getChildCount() ; ++i )
      {
        View v = getChildAt(i);
        if( v instanceof KDActivity.SplashDelayer && !((KDActivity.SplashDelayer) v).isReadyToShow() )
        {
          return false;
        }
      }
      return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
      super.onAttachedToWindow();
      //^ block focus for the focusable sibling groups below this view, remembering them
      //  so it can be restored on detach
      if( !(getParent() instanceof ViewGroup) ) return;
      ViewGroup parent = (ViewGroup) getParent();

      // Children before this one in the parent are drawn beneath it. Only focusable ViewGroups
      // that are not yet blocked get blocked and recorded; focusable plain views are left as they
      // are.
      for( int i = 0 ; i != parent.getChildCount() ; ++i )
      {
        View sibling = parent.getChildAt(i);
        if( sibling == this )
          return; //^ only siblings below this view

        if( !sibling.hasFocusable() ) continue;

        if( sibling instanceof ViewGroup )
        {
          ViewGroup group = (ViewGroup) sibling;
          if( group.getDescendantFocusability() == FOCUS_BLOCK_DESCENDANTS )
          {
            //^ already blocked, skip
          } else
          {
            group.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            m_BlockedSiblings.add(group);
          }
        }
      }
    }

    @Override
    protected void onDetachedFromWindow()
    {
      super.onDetachedFromWindow();

      //^ set all siblings in registry back to enabled
      for(ViewGroup group : m_BlockedSiblings)
      {
        group.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
      }
      m_BlockedSiblings.clear();
    }

    private final ArrayList<ViewGroup> m_BlockedSiblings = new ArrayList<ViewGroup>();
  }
}
